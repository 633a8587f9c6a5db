/*
 * Writes the installer's answers into the on-disk Common.cfg under the install directory.
 * install() reads the setup type and application server from wizard panels, then sends every key
 * through set(), which resolves InstallShield variable references and writes the result into the
 * parsed ConfigFile. Problems from set() and from ConfigFile are collected in the shared errors
 * list rather than stopping the run. The file is saved at the end, and only afterwards is a
 * ProductException raised if any error was collected. build() packages the helper classes this
 * step needs at install time.
 */
package com.ibm.wsaa.install.pbeans;

import com.ibm.wsaa.util.ConfigFile;
import com.ibm.wsaa.util.ConfigRuntimeException;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
* <p>This main purpose of this java bean is to update the on-disk copy of the Common.cfg file.
* This file, located in the installation directory, contains configuration information about
* the installation.
**/
public class CommonCfgUpdateAction extends ProductAction
{
  /**
   * The InstallShield directory variable reference to the install location (base) directory.
   */
  public String installDir;

  /**
   * None-GUI representation of the parsed Common.cfg file (in the installation directory).
   */
  private ConfigFile commonCfg;

  /**
   * A <code>java.util.List</code> containing any errors encountered during the execution of this java bean
   */
  private List errors = new LinkedList();

  public void install(ProductActionSupport support) throws ProductException {
    // The setup type ("demo", "runtime", "wdaa", "scanner" or another value) drives most of the
    // branches below; a value matching none of them falls into the else arms, which use the
    // existing-database panels.
    String setupType = resolveString("$W(setupTypePanel.setupType)");
    logEvent(this, "msg1", "CommonCfgUpdateAction called.  setupType=["+setupType+"].");

    try {
      // The field is overwritten with the resolved path, so after install() getInstallDir()
      // returns the resolved directory rather than the variable reference.
      installDir = resolveString(installDir);
      // commonCfg must be assigned before any set() call, because set() writes through this field;
      // a ConfigRuntimeException raised here or later is caught at the end and recorded as an
      // error.
      commonCfg = new ConfigFile(installDir + "/config/Common.cfg");

      if (commonCfg==null)
        errors.add("Could not locate Common.cfg in search path [" + installDir + "/config]");
      else {

        /**
        * Determine app-server being used,
        * web protocol and web port
        */
        String appServer = resolveString("$W(appServerPanel.value)");
        // Read once and reused for Site.httpIpName and for the web-app and help web-app host
        // names.
        String hostName = resolveString("$W(hostPanel.hostName)");
        String webPort = null;
        String webProtocol = null;
        // The server code is matched case-insensitively. For wasce2 the protocol is fixed to
        // "http". An unmatched code leaves port and protocol null and only prints to stderr; it
        // adds nothing to errors.
        if (appServer.equalsIgnoreCase("was5")) {
          webPort = resolveString("$W(was5PropsPanel.port)");
          webProtocol = resolveString("$W(was5PropsPanel.protocol)");
        } else if (appServer.equalsIgnoreCase("was6")) {
          webPort = resolveString("$W(was6PropsPanel.port)");
          webProtocol = resolveString("$W(was6PropsPanel.protocol)");
        } else if (appServer.equalsIgnoreCase("wasce2")) {
          webPort = resolveString("$W(wasce2PropsPanel.port)");
          webProtocol = "http";
        } else if (appServer.equalsIgnoreCase("other")) {
          webPort = resolveString("$W(appServerOtherPropsPanel.port)");
          webProtocol = resolveString("$W(appServerOtherPropsPanel.protocol)");
        }
        else
          System.err.println("ERROR - AppServer doesn't match any known values!!! appServer=["+appServer+"]");


        /**
        * Installation directories
        */
        set("wsaaHome", "$N($P(installLocation))");
        set("wsaaConfig", "$N($P(installLocation))/config");
        // The demo setup puts log and temp under the install location, and every other setup takes
        // them from the directories panel.
        if (setupType.equals("demo")) {
          set("logDir", "$N($P(installLocation)/log)");
          set("tempDir", "$N($P(installLocation)/temp)");
        }
        else {
          set("logDir", "$N($W(miscDirsPanel.logDir))");
          set("tempDir", "$N($W(miscDirsPanel.tempDir))");
        }


        /* distribution assets: user's choice for runtime, always enabled otherwise */
        if (setupType.equals("runtime"))
          set("isDistEnabled", resolveString("$W(distAssetsPanel.enableDistAssets)", "false"));
        else
          set("isDistEnabled", "true");


        /**
        * administrators
        */
        if (setupType.equals("demo"))
          set("administrators", "*");
        else if (setupType.equals("wdaa"))
          set("administrators", "$W(createDb2PropsPanel.administrators)");
        else
          set("administrators", "$W(existingDb2PropsPanel.administrators)");


        /**
        * hostName
        */
        set("hostName", hostName);


        /**
        * Prereq Paths
        */
        set("PrereqPaths.javaHome","$N($W(prereqSoftwareDirsPanel.javaHome))");
        set("PrereqPaths.db2Home","$N($W(prereqSoftwareDirsPanel.db2Home))");


        /**
        * Site name and description
        */
        if (setupType.equals("demo")) {
          set("Site.name","TrialVersionSite");
          set("Site.description","Trial version site");
        }
        else {
          set("Site.name","$W(sitePanel.name)");
          set("Site.description","$W(sitePanel.desc)");
        }

        set("Site.httpIpName","http://" + hostName + ":" + webPort);


        /**
        * Database parameters
        */
        if (setupType.equals("demo")) {
          set("Database.name", "DMHDB");
          set("Database.schema", "DMH");
          set("Database.url", "jdbc:db2:DMHDB");
          set("Database.username", "");
          set("Database.password", "");
          set("Database.encoding", "UTF-8");
        }
        else if (setupType.equals("wdaa")) {
          set("Database.name", "$W(createDb2PropsPanel.dbName)");
          set("Database.schema", "$W(createDb2PropsPanel.dbSchema)");
          set("Database.url", "jdbc:db2:$W(createDb2PropsPanel.dbName)");
          set("Database.username", "$W(createDb2PropsPanel.username)");
          set("Database.password", "$W(createDb2PropsPanel.password)");
          set("Database.encoding", "$W(createDb2PropsPanel.encoding)");
        }
        else {
          set("Database.name", "$W(existingDb2PropsPanel.dbName)");
          set("Database.schema", "$W(existingDb2PropsPanel.dbSchema)");
          set("Database.url", "jdbc:db2:$W(existingDb2PropsPanel.dbName)");
          set("Database.username", "$W(existingDb2PropsPanel.username)");
          set("Database.password", "$W(existingDb2PropsPanel.password)");
          set("Database.encoding", "$W(existingDb2PropsPanel.encoding)");
        }
        set("Database.driver", "COM.ibm.db2.jdbc.app.DB2Driver");
        set("Database.escapeChar", "$L{escapeChar}");
        set("Database.dataSource", "jdbc/$C{Common.Database.name}");


        /**
        * Http Server Parameters
        */
        set("HttpServer.home", "n/a");
        set("HttpServer.service", "n/a");
        set("HttpServer.port", "n/a");
        set("HttpServer.protocol", "n/a");


        /**
        * App server parameters
        */
        set("AppServer.productCode",appServer);
        set("AppServer.port",webPort);
        set("AppServer.protocol",webProtocol);
        // Only was5, was6 and wasce2 write the home, service and WAS keys. For "other" these keys
        // keep whatever Common.cfg already held. On non-Windows hosts the service key receives the
        // literal text "<windows-only>".
        if (appServer.equalsIgnoreCase("was5")) {
          set("AppServer.home","$N($W(was5PropsPanel.home))");
          set("AppServer.service", isWindowsPlatform() ? "$W(was5PropsPanel3.service)" : "<windows-only>");
          set("AppServer_WAS.nodeName","$W(was5PropsPanel2.nodeName)");
          set("AppServer_WAS.appServerName","$W(was5PropsPanel2.appServerName)");
          set("AppServer_WAS.username","$W(was5PropsPanel2.username)");
          set("AppServer_WAS.password","$W(was5PropsPanel2.password)");
        } else if (appServer.equalsIgnoreCase("was6")) {
          set("AppServer.home","$N($W(was6PropsPanel.home))");
          set("AppServer.service", isWindowsPlatform() ? "$W(was6PropsPanel3.service)" : "<windows-only>");
          set("AppServer_WAS.nodeName","$W(was6PropsPanel2.nodeName)");
          set("AppServer_WAS.appServerName","$W(was6PropsPanel2.appServerName)");
          set("AppServer_WAS.username","$W(was6PropsPanel2.username)");
          set("AppServer_WAS.password","$W(was6PropsPanel2.password)");
        } else if (appServer.equalsIgnoreCase("wasce2")) {
          set("AppServer.home","$N($W(wasce2PropsPanel.home))");
          set("AppServer.service","");
          set("AppServer_WAS.nodeName","");
          set("AppServer_WAS.appServerName","");
          set("AppServer_WAS.username","");
          set("AppServer_WAS.password","");
        }


        /**
        * Remote request parameters
        */
        if (setupType.equals("runtime")) {
          set("RemoteRequest.hostname","$W(remoteRemoteRequestPanel.hostName)");
          set("RemoteRequest.protocol","$W(remoteRemoteRequestPanel.protocol)");
          set("RemoteRequest.port","$W(remoteRemoteRequestPanel.port)");
          set("RemoteRequest.webPath","$W(remoteRemoteRequestPanel.webPath)");
        } else if (setupType.equals("demo") || setupType.equals("wdaa")) {
          set("RemoteRequest.hostname","");
          set("RemoteRequest.protocol","");
          set("RemoteRequest.port","");
          set("RemoteRequest.webPath","");
        }


        /**
        * WebApp parameters
        */
        if (setupType.equals("scanner")) {
          set("WsaaWebApp.hostname", "$W(runtimeHostPropsPanel.hostName)");
          set("WsaaWebApp.protocol", "$W(runtimeHostPropsPanel.protocol)");
          set("WsaaWebApp.port", "$W(runtimeHostPropsPanel.port)");
        } else {
          set("WsaaWebApp.hostname", hostName);
          set("WsaaWebApp.protocol", webProtocol);
          set("WsaaWebApp.port", webPort);
        }


        /**
        * WSAA Online Help WebApp parameters
        */
        if (setupType.equals("demo") || setupType.equals("runtime") || setupType.equals("wdaa")) {
          set("WsaaHelpWebApp.hostname", hostName);
          set("WsaaHelpWebApp.protocol", webProtocol);
          set("WsaaHelpWebApp.port", webPort);
        }


        /**
        * HLQ - needs to be saved in CAPS
        */
        if (setupType.equals("runtime"))
          set("MVS.HLQ", "$W(remoteRemoteRequestPanel.mvsHlq)", true);
        else
          set("MVS.HLQ", "n/a");



        /**
        * License.key=<40 random hex chars><expiration time in hex><29 random hex chars>
        * expiration for demo=90 days, others=30 years
        */
        Calendar calendar = Calendar.getInstance();
        // The expiry counts from the current time: 90 days ahead for demo, 30 years ahead for
        // every other setup type.
        if (setupType.equals("demo"))
          calendar.add(Calendar.DAY_OF_MONTH, 90);
        else
          calendar.add(Calendar.YEAR, 30);
        
        // The key is 40 random hex digits, then the expiry in epoch milliseconds written in
        // lowercase hex without padding, then 29 random hex digits. This write bypasses set(), so
        // it skips the "ERROR" check and the errors list.
        commonCfg.setValue("License.key",randHex(40)+Long.toHexString(calendar.getTimeInMillis())+randHex(29),true);
        

        /**
        * After writing out the License.key property, remove obsolete config records
        */
        commonCfg.removeValue("PrereqPaths.httpServerHome");
        // Each removal drops a key from the in-memory file; nothing reaches disk until save() runs
        // below.
        commonCfg.removeValue("PrereqPaths.wasHome");
        commonCfg.removeValue("PrereqServices.httpService");
        commonCfg.removeValue("PrereqServices.wasService");
        commonCfg.removeValue("WAS.appServerName");
        commonCfg.removeValue("WAS.classpathPrepend");
        commonCfg.removeValue("WAS.majorVersion");
        commonCfg.removeValue("WAS.minorVersion");
        commonCfg.removeValue("WAS.nodeName");
        commonCfg.removeValue("WAS.password");
        commonCfg.removeValue("WAS.username");
      

        /**
        * Write out the updated Common.cfg now
        */
        commonCfg.save();
      }
    }

    catch (ConfigRuntimeException e) { errors.add(e.getMessage()); }

    // Errors recorded by set() do not stop the save above, so Common.cfg is written with the good
    // keys before this exception is thrown. Each message is numbered from 1 and sent to both the
    // install log and stderr.
    if (errors.size() > 0) {
      logEvent(this, "err", "Errors occurred while trying to update Common.cfg: ");
      System.err.println("Errors occurred while trying to update Common.cfg: ");
      for (int i=0;i<errors.size();i++) {
        logEvent(this, "err", "["+(i+1)+"]-"+errors.get(i));
        System.err.println("["+(i+1)+"]-"+errors.get(i));
      }

      throw new ProductException(601, "Errors occurred while trying to update Common.cfg");
    }

  }


  /**
   * Builds a string of len lowercase hex digits from Math.random(); len 0 returns an empty string.
   */
  public static String randHex(int len) {
    StringBuffer sb = new StringBuffer(len);
    int num;
    for (int i=0; i<len; i++) {
      // Flooring random()*16 gives an integer from 0 to 15.
      num = (int)Math.floor(Math.random()*16);
      // Digits 0 to 9 map to '0' to '9' through code 48+num, and 10 to 15 map to 'a' to 'f'
      // through 97+num-10; for example num 12 gives 99, which is 'c'.
      if (num < 10)
        sb.append((char)(48+num));
      else
        sb.append((char)(97+num-10));
    }
    return sb.toString();
  }
  

  /**
   * A replace reruns the full install, so every key is written again from the current wizard
   * answers.
   */
  public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException { install( support ); }


  /**
  * Adds the classes this bean needs at install time to the package
  */
  public void build(ProductBuilderSupport support) {
    // Both items are bundled so the ConfigFile classes and the error logger can be loaded when the
    // action runs.
    try {
      support.putPackage("com.ibm.wsaa.util");
      support.putClass("com.ibm.wsaa.install.wbeans.ErrorLoggerAction");
    }
    catch (Exception e) {
      // A packaging failure is logged but not rethrown, so the build continues without these
      // classes.
      support.logEvent(this, "err", "Unable to build " + getClass().getName() + ": exception=[" +e.getMessage()+ "]");
    }
  }


  /**
  *  Default value for toUpperCase is 'false'
  */
  public void set(String key, String val) { set(key, val, false); }


  /**
  * This method is used to set the runtime value for a given key (e.g., Common.Database.username).
  * IT ASSUMES THAT VALUE IS OBTAINED AT RUNTIME FROM SOME ISS STRING VARIABLE REFERENCE ($W())
  */
  public void set(String key, String val, boolean toUpperCase) {
    // The variable reference is resolved before anything else, so upper-casing acts on the
    // resolved text and not on the $W name.
    String resolvedVal = resolveString(val);

    try {
      // Only the MVS.HLQ key passes true here, which stores it in capitals.
      if (toUpperCase) resolvedVal = resolvedVal.toUpperCase();
      // A resolved value that contains "ERROR" anywhere is recorded in errors with both the raw
      // and the resolved text, and that key is left unwritten.
      if (resolvedVal.indexOf("ERROR")!=-1)
        errors.add("Error detected:  ["+key+"]=["+val+"], ["+resolvedVal+"]");
      else
        commonCfg.setValue(key, resolvedVal, false);
    }
    catch (Exception e) {
      // Any failure, whether from upper-casing or from setValue, is recorded rather than thrown,
      // so the keys that follow are still written.
      e.printStackTrace(System.err);
      errors.add("Could not locate key ["+key+"].  Exception=["+e+", "+e.getLocalizedMessage()+"]");
    }
  }


  /**
   * Falls back to defaultVal when the resolved text is null, empty or only whitespace; for
   * example, a blank distribution-assets answer gives isDistEnabled "false".
   */
  public String resolveString(String value, String defaultVal) {
    value = resolveString(value);
    if (value==null || value.trim().equals(""))
      return defaultVal;
    return value;
  }


  public String getInstallDir() { return installDir; }
  public void setInstallDir( String dir ) {  installDir = dir; }

  public static boolean isWindowsPlatform() {
    String name = System.getProperty("os.name");
    // The check is a case-insensitive "win" prefix on os.name, and a missing property counts as
    // not Windows.
    return (name != null) && name.toLowerCase().startsWith("win");
  }

}

package com.ibm.wsaa.install.pbeans;

import com.ibm.wsaa.util.ConfigFile;
import com.ibm.wsaa.util.ConfigRuntimeException;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.util.LinkedList;
import java.util.List;

public class DmhUrlUpdateAction extends ProductAction
{
  /**
   * The InstallShield directory variable reference to the install location (base) directory.
   */
  public String installDir;

  /**
   * None-GUI representation of the parsed dmh.url file (in the installation directory).
   */
  private ConfigFile dmhUrlCfg;

  /**
   * A <code>java.util.List</code> containing any errors encountered during the execution of this java bean
   */
  private List errors = new LinkedList();



  public void install(ProductActionSupport support) throws ProductException {
    String setupType = resolveString("$W(setupTypePanel.setupType)");
    logEvent(this, "msg1", "DmhUrlUpdateAction called.  setupType=["+setupType+"].");

    try {
      // installDir is resolved only for this path, so the field keeps its variable reference.
      dmhUrlCfg = new ConfigFile(resolveString(installDir)+"/bin/dmh.url");

      if (dmhUrlCfg==null)
        errors.add("Could not locate dmh.url in search path [" + installDir + "/bin]");
      else {
      
        String url = null;
        if (setupType.equals("scanner")) {
          String hostName = resolveString("$W(runtimeHostPropsPanel.hostName)");
          String hostProtocol = resolveString("$W(runtimeHostPropsPanel.protocol)");
          String hostPort = resolveString("$W(runtimeHostPropsPanel.port)");
          url = hostProtocol + "://" + hostName + ":" + hostPort + "/dmh/index.jsp";
        } else {
          String hostName = resolveString("$W(hostPanel.hostName)");
          String hostProtocol = null;
          String hostPort = null;
          String appServer = resolveString("$W(appServerPanel.value)");
          // The server branching matches the Common.cfg action, with wasce2 fixed to "http".
          if (appServer.equalsIgnoreCase("was5")) {
            hostProtocol = resolveString("$W(was5PropsPanel.protocol)");
            hostPort = resolveString("$W(was5PropsPanel.port)");
          } else if (appServer.equalsIgnoreCase("was6")) {
            hostProtocol = resolveString("$W(was6PropsPanel.protocol)");
            hostPort = resolveString("$W(was6PropsPanel.port)");
          } else if (appServer.equalsIgnoreCase("wasce2")) {
            hostProtocol = "http";
            hostPort = resolveString("$W(wasce2PropsPanel.port)");
          } else if (appServer.equalsIgnoreCase("other")) {
            hostProtocol = resolveString("$W(appServerOtherPropsPanel.protocol)");
            hostPort = resolveString("$W(appServerOtherPropsPanel.port)");
          }
          url = hostProtocol + "://" + hostName + ":" + hostPort + "/dmh/index.jsp";
        }
        
        set("DEFAULT.BASEURL",url);
        set("InternetShortcut.URL",url);
        // Saved even when set() recorded errors, so the exception below is raised only after the
        // file has been written.
        dmhUrlCfg.save();
      }
    }
    catch (ConfigRuntimeException e) { errors.add(e.toString()); }

    // Each error is numbered from 1 and sent to both the install log and stderr before install
    // fails with code 601.
    if (errors.size() > 0) {
      logEvent(this, "err", "Errors occurred while trying to update dmh.url: ");
      System.err.println("Errors occurred while trying to update dmh.url: ");
      for (int i=0;i<errors.size();i++) {
        logEvent(this, "err", "["+(i+1)+"]-"+errors.get(i));
        System.err.println("["+(i+1)+"]-"+errors.get(i));
      }

      throw new ProductException(601, "Errors occurred while trying to update dmh.url");
    }
  }

  /**
   * A replace reruns install, so the URL is rebuilt from the current answers.
   */
  public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException { install( support ); }
 
  /**
  * Adds the classes this bean needs at install time to the package
  */
  public void build(ProductBuilderSupport support) {
    try {
      support.putPackage("com.ibm.wsaa.util");
      support.putClass("com.ibm.wsaa.install.wbeans.ErrorLoggerAction");
    }
    catch (Exception e) {
      // Failures are only logged, and the build goes on.
      support.logEvent(this, "err", "Unable to build " + getClass().getName() + ": exception=[" +e.getMessage()+ "]");
    }
  }


  /**
  * This method is used to set the runtime value for a given key (e.g., DEFAULT.BASEURL).
  * IT ASSUMES THAT VALUE HAS ALREADY BEEN CAPTURED IN SOME ISS GUI PANEL
  */
  public void set(String key, String val) { 
    // Unlike the Common.cfg set(), there is no upper-casing and no "ERROR" check here.
    val = resolveString(val);
    
    try {
      // Any exception is recorded with only the key name, and the remaining keys are still
      // written.
      dmhUrlCfg.setValue(key, val, false);
    }
    catch (Exception e) { errors.add("Could not locate key ["+key+"]"); }
  }


  /**
   * Returns defaultVal when the resolved text is null or blank.
   */
  public String resolveString(String value, String defaultVal) {
    value = resolveString(value);
    if (value==null || value.trim().equals(""))
      return defaultVal;
    return value;
  }


  public String getInstallDir() { return installDir; }
  public void setInstallDir( String dir ) {  installDir = dir; }
}

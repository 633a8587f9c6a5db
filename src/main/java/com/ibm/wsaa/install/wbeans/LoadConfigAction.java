/*
 * Gathers install settings into propMap from Windows registry lookups, fixed install paths, the
 * local host and values loaded through ConfigMgr from installDir/config. It then publishes them
 * three ways: a string resolver method that reads propMap, a "propMap" property on the
 * SaveConfigAction bean in /product.xml, and values pushed into wizard panel fields.
 * setWizardField records missing panels or fields in errors, and execute reports them at the end.
 * installDir must be set before execute runs.
 */
package com.ibm.wsaa.install.wbeans;

import com.ibm.wsaa.util.ConfigMgr;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputPanel;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A bean for loading all sorts of information from ConfigMgr so that it can be loaded into the wizard.
 */

public class LoadConfigAction extends WizardAction {

    /**
     * A TreeMap keeps keys sorted, so the logged and saved listings come out in key order;
     * ConfigMgrStringResolverMethod reads this map directly by key.
     */
    protected Map propMap=new TreeMap();
    /**
     * Resolved with "/config" appended to find the configuration directory; string concatenation
     * turns a null into the text "null".
     */
    protected String installDir;
    /**
     * Only setWizardField adds to this list and only the end of execute reports it; the list is
     * never cleared, so a second execute on the same instance reports the earlier entries again.
     */
    List errors = new LinkedList();

    public void execute(WizardBeanEvent event) {
        logEvent(this, "msg1", "LoadConfigAction.execute() called.");

        try {
            StringBuffer logBuffer = new StringBuffer("LoadConfigAction:\n");

            // The directory is created when absent before its path is handed to ConfigMgr.load.
            String configPath = resolveString(installDir+"/config");
            File configDir = new File( configPath );
            if (!configDir.exists()) {
                configDir.mkdirs();
            }

            ConfigMgr.load(configPath);

            logBuffer.append("configSearchPath=["+configPath+"]");


            //****ALWAYS MAKE SURE THE PRODUCT HAS BEEN CONFIGURED WITHIN ISMP TO USE THE CORRECT PRODUCT NAME
            String productName = resolveString("$P(Wsaa.name)");




            // A ServiceException from any registry call ends the lookups in this block, leaving
            // any later keys unset in propMap, but execute goes on to the ConfigMgr values.
            try {
                Win32RegistryService registry=null;
                try {
                    // The service lookup and a trial keyExists call are wrapped in a Throwable
                    // catch, so any failure leaves registry null and every later branch skips its
                    // registry reads.
                    if (getServices().isServiceAvailable( "win32RegistryService" ))
                    {
                        registry = (Win32RegistryService)getService( "win32RegistryService" );
                        registry.keyExists(4,"Software\\IBM\\DB2");
                    }
                }
                catch (Throwable t){
                    logEvent(this, "msg1", "Win32RegistryService not available.  Assuming non-Windows platform.");
                    registry=null;
                }





                //**************************************************************************
                //***********Get Information From The DB2 Registry
                //**************************************************************************
                final String DB2_REG_KEY="Software\\IBM\\DB2";

                String db2Home = "";
                // The fixed install path takes precedence over the registry's "DB2 Path Name"
                // value; when neither is found, db2Home stays empty but is still put into propMap.
                if (new File("C:/Program Files/IBM/SQLLIB").exists()) {
                    db2Home = "C:/Program Files/IBM/SQLLIB";
                }
                else if( registry!=null && registry.keyExists( 4, DB2_REG_KEY ) ) {
                    if( registry.valueExists( 4, DB2_REG_KEY, "DB2 Path Name" ) ) {
                        db2Home = registry.getStringValue( 4, DB2_REG_KEY, "DB2 Path Name", false );
                    }
                }
                propMap.put("Common.PrereqPaths.db2Home",db2Home);
                //**************************************************************************
                //**************************************************************************



                //**************************************************************************
                //***********Get Information From The HTTP Server Registry
                //**************************************************************************
                final String HTTP_REG_KEY="Software\\IBM\\HTTP Server";

                String httpServerHome = "";
                String httpService = "";
                // Only the first subkey under the HTTP Server key is read, and its name is parsed
                // as a dotted version.
                if (registry!=null && registry.keyExists( 4, HTTP_REG_KEY ) ) {
                    httpServerInfo: try {
                        String home="";
                        String majorVersion="";
                        String minorVersion="";
                        String maintenanceVersion="";
                        String serviceName="";

                        String[] subkeys = registry.getSubkeyNames( 4, HTTP_REG_KEY );
                        // With no subkeys, home and service stay empty and execute goes on.
                        if (subkeys.length<1) break httpServerInfo;

                        String subKey = subkeys[0];

                        // For example, subkey "6.0" gives major 6, minor 0 and maintenance 0, and
                        // "1.3.12" gives 1, 3 and 12. A name with no period makes indexOf return
                        // -1, substring then throws, and the catch below logs it, leaving home and
                        // service empty.
                        int periodIndex1 = subKey.indexOf('.');
                        int periodIndex2 = subKey.indexOf('.',periodIndex1+1);
                        majorVersion = subKey.substring(0,periodIndex1);
                        if (periodIndex2==-1) {
                            minorVersion = subKey.substring(periodIndex1+1);
                            maintenanceVersion = "0";
                        }
                        else {
                            minorVersion = subKey.substring(periodIndex1+1,periodIndex2);
                            maintenanceVersion = subKey.substring(periodIndex2+1);
                        }

                        // The home comes from the first of the three value names that exists, in
                        // the order shown; when none exists, home stays empty.
                        if (registry.valueExists( 4, HTTP_REG_KEY+"\\"+subKey, "ServerRoot" ))
                            home = registry.getStringValue( 4, HTTP_REG_KEY+"\\"+subKey, "ServerRoot", false );
                        else if (registry.valueExists( 4, HTTP_REG_KEY+"\\"+subKey, "installPath" ))
                            home = registry.getStringValue( 4, HTTP_REG_KEY+"\\"+subKey, "installPath", false );
                        else if (registry.valueExists( 4, HTTP_REG_KEY+"\\"+subKey, "installPath(1)" ))
                            home = registry.getStringValue( 4, HTTP_REG_KEY+"\\"+subKey, "installPath(1)", false );

                        // Version 1.3.12 gets the bare service name, and any other version appends
                        // the subkey, as in "IBM HTTP Server 6.0".
                        if (majorVersion.equals("1") && minorVersion.equals("3") && maintenanceVersion.equals("12"))
                             serviceName = "IBM HTTP Server";
                        else
                             serviceName = "IBM HTTP Server "+subKey;

                        httpServerHome = home;
                        httpService = serviceName;
                    }
                    catch (Exception e) {
                        // The exception is logged without being rethrown, so the empty home and
                        // service are still stored below.
                        logEvent(this,"err",getBeanId()+": Unexpected exception caught while trying to retrieve HTTP Server info from registry. "+e);
                    }
                }
                propMap.put("Common.HttpServer.home",httpServerHome);
                propMap.put("Common.HttpServer.service",httpService);
                //**************************************************************************
                //**************************************************************************




                //**************************************************************************
                //***********Get Information From The WAS Registry
                //**************************************************************************

                String appServerProductCode = "was5";
                // The product name sets the default code, "was5" or "wasce2" for WsaaDemoInstall;
                // a registry MajorVersion value below overrides it.
                if (productName.equals("WsaaDemoInstall")) {
                    appServerProductCode = "wasce2";
                }

                String wasHome = "";
                String javaHome = "";
                String wasNodeName = "";
                String wasAppServerName = "";
                String hostName = "";

                if (registry!=null) {

                    String wasKeys[] = findWasKeys( registry );
                    if( wasKeys.length==0 ){
                        logEvent(this, "wrn", "Could not locate any WAS installations in the windows registry." );
                    }
                    else {
                        logBuffer.append("Found the following WAS keys:\n");
                        for( int i=0;i<wasKeys.length; i++ ){
                            logBuffer.append( "\t" + wasKeys[i] + "\n" );
                        }
                        // Keys are tried in findWasKeys order. Each MajorVersion or
                        // InstallLocation value found overwrites the previous one, and the loop
                        // stops after the first key whose wasHome exists on disk; when none
                        // exists, the values from the last keys read remain.
                        String wasKey = wasKeys[0];
                        for( int i=0;i<wasKeys.length; i++ ){
                            wasKey = wasKeys[i];
                            if( registry.valueExists( 4, wasKey, "MajorVersion" ) ){
                                appServerProductCode = "was" + registry.getStringValue( 4, wasKey, "MajorVersion", false );
                            }
                            if( registry.valueExists( 4, wasKey, "InstallLocation" ) ){
                                wasHome = registry.getStringValue( 4, wasKey, "InstallLocation", false );
                            }
                            //keep checking keys until we find one which has a good wasHome
                            if( new File( wasHome ).exists() ){
                                // Setting i to the length ends the loop after this pass, keeping
                                // this key's values.
                                i=wasKeys.length;
                            }
                        }

                        try {
                            // hostName holds the IP address text, not the name. The node name is
                            // set only for the code "was5", in any letter case, and is the host
                            // name cut at its first period, so "myhost.domain" gives "myhost".
                            hostName = InetAddress.getLocalHost().getHostAddress();
                            if (appServerProductCode.equalsIgnoreCase("was5")) {
                              wasNodeName = InetAddress.getLocalHost().getHostName();
                              // The test is > 0 rather than >= 0, so a name that begins with a
                              // period is kept whole.
                              if (wasNodeName.indexOf('.')>0) {
                                  wasNodeName = wasNodeName.substring(0,wasNodeName.indexOf('.'));
                              }
                            }
                        }
                        catch (UnknownHostException ex) {
                            logEvent(this, "err", getBeanId()+": Cannot locate WAS node name. "+ex );
                        }


                        // Any code starting with "was", such as "was6" from MajorVersion, gets
                        // "server1"; this branch is reached only when WAS keys were found.
                        if (appServerProductCode.startsWith("was")) {
                            wasAppServerName = "server1";
                        }

                        // Derived even when wasHome is empty, which gives just the separator
                        // followed by "java".
                        javaHome = wasHome+File.separator+"java";
                    }
                }

                // These fallbacks fill only values still empty after the registry pass, for
                // example on a platform without the registry service or when no WAS keys exist.
                if (javaHome.equals("") && new File("C:/Program Files/IBM/Java50").exists()) javaHome = "C:/Program Files/IBM/Java50";
                // UnknownHostException here is not a ServiceException, so only the outer Throwable
                // handler catches it, and that skips everything after this point in execute except
                // the error report.
                if (hostName.equals("")) hostName = InetAddress.getLocalHost().getHostAddress();
                if (wasHome.equals("") && new File("C:/Program Files/IBM/WebSphere/AppServerCommunityEdition").exists()) wasHome = "C:/Program Files/IBM/WebSphere/AppServerCommunityEdition";

                // All six keys are stored even when empty, so the resolver returns "" for them
                // instead of its fallback token.
                propMap.put("Common.AppServer.home",wasHome);
                propMap.put("Common.PrereqPaths.javaHome",javaHome);
                propMap.put("Common.AppServer.productCode",appServerProductCode);
                propMap.put("Common.AppServer_WAS.nodeName",wasNodeName);
                propMap.put("Common.AppServer_WAS.appServerName",wasAppServerName);
                propMap.put("Common.hostName",hostName);


            }
            catch( ServiceException e ){
                // Printed to standard error as well as logged; the values already put into propMap
                // are kept.
                e.printStackTrace();
                logEvent( this, "err", e );
            }



            try {

                ConfigMgr.get("Runtime.Dummy.dummy","");
                // ConfigMgr values are copied after the detected ones, so a ConfigMgr key with the
                // same name overwrites the detected value.
                Hashtable ht = ConfigMgr.getAllValues(false);
                Iterator i = ht.keySet().iterator();
                String key;
                String value;
                while ( i.hasNext() ){
                    key = (String) i.next();
                    // The cast expects String values; any other type throws, the catch below logs
                    // it, and the remaining entries are not copied.
                    value = (String) ht.get( key );
                    propMap.put( key, value );
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
                logEvent(this, "err", e );
            }


            // This first log holds only the header and config path. The second log, after the
            // loop, repeats them followed by every propMap entry on its own key=value line.
            logEvent(this, "msg1", logBuffer.toString() );

            Iterator i = propMap.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                String value = (String) propMap.get(key);
                logBuffer.append(key+"="+value+"\n");
            }
            logEvent(this, "msg1", logBuffer.toString() );

            // Registered only after propMap is complete, so strings resolved through the method
            // named "C" see every entry gathered above.
            getWizard().getServices().addStringResolverMethod(new ConfigMgrStringResolverMethod(this));


            // Serializes propMap as newline-separated key=value lines and stores that text as the
            // propMap property of the SaveConfigAction bean in /product.xml; a ServiceException is
            // printed and execute continues.
            ProductService productService = (ProductService) getService("productService");
            try {
                StringBuffer props = new StringBuffer();
                Iterator propIterator = propMap.keySet().iterator();
                while (propIterator.hasNext()) {
                    String key = (String) propIterator.next();
                    String value = (String) propMap.get(key);
                    props.append( key + "=" + value + "\n" );
                }
                productService.setProductBeanProperty("/product.xml", "SaveConfigAction", "propMap", props.toString());
            }
            catch (ServiceException se) {
                System.err.println( se.getMessage() );
                se.printStackTrace(System.err);
            }


            // The WsaaDemoInstall product always gets "demo". For any other product, a saved
            // "demo" is cleared to "" and other saved values are kept.
            String setupType = ConfigMgr.get("Ismp.setupTypePanel.setupType", "" );
            if (productName.equalsIgnoreCase("WsaaDemoInstall")) {
                setupType = "demo";
            }
            else if (setupType.equals("demo")) setupType = "";
            setWizardField( "setupTypePanel", "setupType", setupType );



            // Each field gets a ConfigMgr value with a fixed default; the app server panel passes
            // the product code detected above as its default.
            setWizardField( "appServerPanel", "value", ConfigMgr.get("Common.AppServer.productCode", (String)propMap.get("Common.AppServer.productCode")) );
            setWizardField( "was5PropsPanel", "protocol", ConfigMgr.get("Common.AppServer.protocol", "http") );
            setWizardField( "was6PropsPanel", "protocol", ConfigMgr.get("Common.AppServer.protocol", "http") );
            setWizardField( "appServerOtherPropsPanel", "protocol", ConfigMgr.get("Common.AppServer.protocol", "http") );

            setWizardField( "distAssetsPanel", "enableDistAssets", ConfigMgr.get("Common.isDistEnabled", "true") );

            setWizardField( "remoteRemoteRequestPanel", "protocol", ConfigMgr.get("Common.RemoteRequest.protocol", "http") );

            setWizardField( "runtimeHostPropsPanel", "protocol", ConfigMgr.get("Common.WsaaWebApp.protocol", "http") );
        }
        catch (Throwable t){
            // Catches everything thrown above, so an early failure leaves the later propMap
            // entries, the resolver and the panel fields unset, and execute itself never throws.
            logEvent(this,"err",t);
            t.printStackTrace(System.err);
        }

        // Missing panels or fields recorded by setWizardField go to both the wizard log and
        // standard error, numbered from 1, even when a Throwable cut execute short.
        if (errors.size()>0) {
            logEvent(this, "err", "Errors occurred while trying to run LoadConfigAction.java: ");
            System.err.println( "Errors occurred while trying to run LoadConfigAction.java: ");
            for (int i=0;i<errors.size();i++) {
                logEvent(this, "err","["+(i+1)+"]-"+errors.get(i));
                System.err.println("["+(i+1)+"]-"+errors.get(i));
            }
        }
    }



    /**
     * Sets the first field named fieldName on the UserInputPanel bean beanId. A missing panel or
     * field is added to errors instead of thrown, so execute carries on; a bean that is not a
     * UserInputPanel makes the cast throw.
     */
    public void setWizardField( String beanId, String fieldName, String value )
    {
        UserInputPanel uip = (UserInputPanel) this.getWizardTree().getBean(beanId);
        if (uip==null)
        {
            errors.add("Could not find wizard panel ["+beanId+"]");
            return;
        }

        UserInputField uif[] = uip.getFields();
        boolean foundIt = false;
        // The !foundIt condition stops the loop at the first match, so when several fields share a
        // name, only the first is set.
        for (int i=0;i<uif.length && !foundIt;i++) {
            if (uif[i].getName().equals(fieldName)) {
                uif[i].setValue(value);
                foundIt = true;
            }
        }
        if (!foundIt) {
            errors.add("Could not find field ["+fieldName+"] on wizard panel ["+beanId+"]" );
        }
    }

    /**
     * Returns the registry keys for any versions of WAS which are found, or an empty array if none are found.
     * @throws ServiceException
     */
    public static String[] findWasKeys( Win32RegistryService reg ) throws ServiceException {
        List l = new LinkedList();
        String subkeys[] = reg.getSubkeyNames( 4, "Software\\IBM");
        // Matches IBM subkeys whose lower-cased name starts with "websphere application server"
        // and returns the full path of each of their child keys, such as "Software\\IBM\\WebSphere
        // Application Server\\6.0"; a matching key with no children adds nothing.
        for( int i=0; i<subkeys.length; i++ ){
            String subkey = subkeys[i];
            if( subkey.toLowerCase().startsWith("websphere application server")){
                String subsubkeys[] = reg.getSubkeyNames( 4, "Software\\IBM\\" + subkey);
                for( int j=0; j<subsubkeys.length; j++ ){
                    l.add( "Software\\IBM\\" + subkey + "\\" + subsubkeys[j] );
                }
            }
        }
        return (String[]) l.toArray( new String[l.size()]);
    }
    
    /**
     * Declares the registry and product services and packages the resolver class and the
     * com.ibm.wsaa.util package that execute uses; any exception is logged, not rethrown.
     */
    public void build(WizardBuilderSupport support) {
        try
        {
            //
            // Tell Installshield how to add services that this bean depends on.
            //
            support.putRequiredService("win32RegistryService");
            support.putRequiredService("productService");

            //
            // Tell Installshield how to add classes and resources.
            //
            support.putClass( "com.ibm.wsaa.install.wbeans.ConfigMgrStringResolverMethod" );
            support.putPackage( "com.ibm.wsaa.util" );
        }
        catch( Exception e )
        {
            support.logEvent( this, "err", "Unable to build " + getClass().getName() );
        }
    }

    public String getInstallDir() {
        return installDir;
    }


    public void setInstallDir(String string) {
        installDir = string;
    }

}

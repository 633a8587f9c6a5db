/*
 * Reads two install locations from the Windows registry while the wizard runs and keeps them in
 * bean properties that other wizard code can read. build declares the registry service as
 * required, and execute later fetches it by that same name. For each key, execute checks that it
 * exists, reads its "location" value, turns null into an empty string and adds it to a summary
 * that is logged at the end. A ServiceException stops execute at that point and is logged with the
 * bean id instead of the summary.
 */
package com.ibm.wsaa.install.wbeans;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;

public class WdzInfoAction extends WizardAction {

    /**
     * Both fields start empty and keep their current value when the matching key is absent, since
     * execute assigns them only inside the keyExists checks.
     */
    public String home = "";
    public String installManagerHome = "";

    /**
     * Registry paths read by execute; each must hold a "location" string value for the matching
     * field to be filled.
     */
    private String WDZ_REG_KEY = "Software\\IBM\\Rational\\Software Development Platform\\products\\com.ibm.websphere.developer.zseries";
    private String INSTALL_MANAGER_KEY = "SOFTWARE\\IBM\\Installation Manager";
    
    public void execute(WizardBeanEvent be) {
        StringBuffer sb = new StringBuffer();
        sb.append("WDz info retrieved:\n");
        
        try {
            Win32RegistryService win32RegistryService = (Win32RegistryService) 
                    getService("win32RegistryService");
            
            // Testing for the key first means a missing product key leaves home unchanged and adds
            // no line to the summary.
            if (win32RegistryService.keyExists(
                    4, WDZ_REG_KEY)) {
                home = win32RegistryService.getStringValue(
                        4, WDZ_REG_KEY, "location", false);
                // A null read is stored as an empty string, so a successful read never leaves home
                // null.
                if (home == null) {
                    home = "";
                }
                sb.append("home='" + home + "'\n");
            }
            
            if (win32RegistryService.keyExists(
                    4, INSTALL_MANAGER_KEY)) {
                installManagerHome = win32RegistryService.getStringValue(
                        4, INSTALL_MANAGER_KEY, "location", false);
                if (installManagerHome == null) {
                    installManagerHome = "";
                }
                sb.append("installManagerHome='" + installManagerHome + "'\n");
            }

            logEvent(this, "msg1", sb.toString());
        } catch (ServiceException se) {
            logEvent(this, "err", getBeanId() + ": " + se.toString());
        }            
    }
    
    public void build(WizardBuilderSupport support) {
        try {
            support.putRequiredService("win32RegistryService");
        } catch (Exception e) {
            support.logEvent(this, "err", "Unable to build " + this.getClass().getName());
        }
        
    }

    /**
     * @return Returns the home.
     */
    public String getHome() {
        return home;
    }

    /**
     * @param home The home to set.
     */
    public void setHome(String home) {
        this.home = home;
    }

    /**
     * @return Returns the installManagerHome.
     */
    public String getInstallManagerHome() {
        return installManagerHome;
    }

    /**
     * @param installManagerHome The installManagerHome to set.
     */
    public void setInstallManagerHome(String installManagerHome) {
        this.installManagerHome = installManagerHome;
    }

}

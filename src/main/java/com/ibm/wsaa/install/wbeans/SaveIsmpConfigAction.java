/*
 * Writes the resolved values of the wizard fields listed in savedWizardFields to a fresh Ismp.cfg
 * file in installDir/config. execute rebuilds the file from nothing on each run, and build
 * declares the same services, resolver class and utility package as LoadConfigAction.
 */
package com.ibm.wsaa.install.wbeans;

import com.ibm.wsaa.util.ConfigFile;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;

/**
 * A bean for saving ISMP installation information to a configuration.
 */

public class SaveIsmpConfigAction extends WizardAction {

    /**
     * Resolved with "/config" appended to locate the directory that holds Ismp.cfg; it must be set
     * before execute runs.
     */
    protected String installDir;

    // Wizard fields ("panel.field") whose values are saved to Ismp.cfg.
    private static String savedWizardFields[] = {
        "setupTypePanel.setupType"
    };



    /**
     * Saves the values of the listed wizard fields to Ismp.cfg in the config directory.
     */
    public void execute(WizardBeanEvent event) {
        logEvent(this, "msg1", "SaveIsmpConfigAction.execute() called.");
        try {
            String configDirPath = resolveString(installDir+"/config");
            File configDir = new File( configDirPath );
            // Called without checking whether the directory exists, so the directory is in place
            // before the file is written.
            configDir.mkdirs();


            File ismpConfigFile = new File( configDirPath + "/Ismp.cfg" );
            // The old file is deleted before the ConfigFile is created, so no earlier file is
            // there to carry keys over from a previous run.
            if( ismpConfigFile.exists()) ismpConfigFile.delete();
            ConfigFile cf = new ConfigFile( ismpConfigFile.getAbsolutePath() );
            for( int i=0; i<savedWizardFields.length; i++ ){
                String field = savedWizardFields[i];
                // Each value is read through the "$W(panel.field)" syntax, such as
                // "$W(setupTypePanel.setupType)", and stored under the same panel.field key.
                cf.setValue( field, resolveString("$W(" + field + ")"),true);
            }
            cf.save();
        }
        catch (Throwable t){
            // Any failure, including a directory or save error, is only logged, so the wizard
            // continues without the file.
            logEvent(this,"err",t);
        }
    }

    public void build(WizardBuilderSupport support) {
        try
        {
            support.putRequiredService("win32RegistryService");
            support.putRequiredService("productService");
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

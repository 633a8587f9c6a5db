package com.ibm.wsaa.install.validators;

import com.installshield.wizardx.panels.UserInputFieldValidator;

import java.io.File;

/**
 * This class is used to perform client-side validation to make
 * sure the selected WAS_HOME is valid.
 */
public class IsValidWasHomeValidator extends UserInputFieldValidator {
    /**
     * Constructor.
     */
    public IsValidWasHomeValidator() {
        super();
    }

    /**
     * Checks that the directory exists and contains a 'bin' directory; otherwise shows an error message.
     * @return boolean True if this field is valid.
     */
    public boolean validate() {
        // Wizard variables in the entered path are expanded before the path is checked on disk.
        String wasHome = resolveString( getField().getValue() );
        String errorMsg= null;

        File homeDir = new File(wasHome);
        if (!homeDir.exists()) {
            errorMsg = "The specified WAS home directory does not appear to exist.  Please reenter.  wasHome=["+wasHome+"]";
        }
        else {
            // 'bin' is looked up under the absolute path, so a relative entry is resolved against
            // the working directory.
            File binDir = new File( homeDir.getAbsolutePath()+"/bin");
            if (!binDir.exists()) {
                errorMsg = "The specified WAS home directory does not appear to be correct.  The directory chosen must contain a 'bin' directory.";
            }
        }

        // Without a user interface this always returns true, even when an error message was built.
        if (errorMsg != null && getUserInterface()!=null) {
            getUserInterface().displayUserMessage( "Validation error", errorMsg, 3 );
            selectField();
            return false;
        }
        return true;
    }
}

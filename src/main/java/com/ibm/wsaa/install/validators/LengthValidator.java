package com.ibm.wsaa.install.validators;

import com.installshield.wizardx.panels.UserInputFieldValidator;

/**
 * This class is used to perform client-side validation to make
 * sure the selected text field is not too long or too short.
 * The allowed range is given in the validator data as "min-max".
 */
public class LengthValidator extends UserInputFieldValidator {
    /**
     * Constructor.
     */
    public LengthValidator() {
        super();
    }

    /**
     * Checks that the field length lies within the configured range; otherwise shows an error message.
     * @return boolean True if this field is valid.
     */
    public boolean validate() {
        String validatorData = getField().getValidatorData();
        // The validator data must be "min-max", and both bounds are inclusive. For example, "1-8"
        // accepts lengths 1 through 8. Data without a '-' or with non-numeric bounds throws
        // instead of failing validation.
        int min = Integer.parseInt(validatorData.substring(0,validatorData.indexOf('-')).trim());
        int max = Integer.parseInt(validatorData.substring(validatorData.indexOf('-')+1).trim());
        // The length is measured after wizard variables are resolved, not on the raw text.
        String val = resolveString( getField().getValue() );
        int len = val.length();

        // Without a user interface the field always passes.
        if ( len>=min && len<=max || getUserInterface()==null) {
            return true;
        } else {
            getUserInterface().displayUserMessage( "Validation error", "The field '" + getField().getName() + "' must be between " + min + " and " + max + " characters in length.", 3 );
            selectField();
            return false;
        }
    }
}

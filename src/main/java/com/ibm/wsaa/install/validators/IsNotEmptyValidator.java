package com.ibm.wsaa.install.validators;

import com.installshield.wizardx.panels.UserInputFieldValidator;

/**
 * This class is used to perform client-side validation to make
 * sure the selected text field is not blank.
 */
public class IsNotEmptyValidator extends UserInputFieldValidator {
    /**
     * Constructor.
     */
    public IsNotEmptyValidator() {
        super();
    }

    /**
     * Checks that the field is neither empty nor "0"; otherwise shows an error message.
     * @return boolean True if this field is valid.
     */
    public boolean validate() {

        // Precedence groups the two value checks together: a value that is empty or exactly "0"
        // fails, but with no user interface the field always passes.
        if ((getField().getValue().length() != 0) && (!getField().getValue().equals("0")) || getUserInterface()==null) {
            return true;
        } else {
            getUserInterface().displayUserMessage( "Validation error", "The field '" + getField().getName() + "' must not be left empty.", 3 );
            selectField();
            return false;
        }
    }
}

/*
 * Stand-in for the installer framework (com.installshield.*), which can't be had here: only the
 * members the project calls, doing the host's work plainly.
 */
package com.installshield.wizardx.panels;

import com.installshield.wizard.UserInterface;

public abstract class UserInputFieldValidator {

    UserInputField field;

    public abstract boolean validate();

    public UserInputField getField() {
        return field;
    }

    public UserInterface getUserInterface() {
        return new UserInterface();
    }

    /**
     * The console has no field to put the focus on.
     */
    public void selectField() {
    }

    public String resolveString(String s) {
        return field.panel.resolveString(s);
    }
}

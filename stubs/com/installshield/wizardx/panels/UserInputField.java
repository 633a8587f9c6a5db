/*
 * Stand-in for the installer framework (com.installshield.*), which can't be had here: only the
 * members the project calls, doing the host's work plainly.
 */
package com.installshield.wizardx.panels;

/**
 * A panel field with its default, resolved when the panel is shown, and its validator.
 */
public class UserInputField {

    private String name;
    private String value;
    String defaultValue;
    UserInputFieldValidator validator;
    private String validatorData;
    UserInputPanel panel;

    public UserInputField(String name, String defaultValue, UserInputFieldValidator validator, String validatorData) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.validator = validator;
        this.validatorData = validatorData;
        if (validator != null) {
            validator.field = this;
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValidatorData() {
        return validatorData;
    }
}

/*
 * Stand-in for the installer framework (com.installshield.*), which can't be had here: only the
 * members the project calls, doing the host's work plainly.
 */
package com.installshield.wizardx.panels;

import com.installshield.wizard.WizardBean;

import java.util.Map;

public class UserInputPanel extends WizardBean {

    private UserInputField[] fields;

    public UserInputPanel(UserInputField[] fields) {
        this.fields = fields;
        for (int i = 0; i < fields.length; i++) {
            fields[i].panel = this;
        }
    }

    public UserInputField[] getFields() {
        return fields;
    }

    /**
     * Shows the panel on the console: a field takes the entry given for "panelId.field", else
     * keeps a value already set, else its resolved default. Returns false when a validator
     * refuses a field.
     */
    public boolean show(Map entries) {
        System.out.println("Panel " + getBeanId() + ":");
        for (int i = 0; i < fields.length; i++) {
            String key = getBeanId() + "." + fields[i].getName();
            if (entries.containsKey(key)) {
                fields[i].setValue((String) entries.get(key));
            } else if (fields[i].getValue() == null) {
                fields[i].setValue(resolveString(fields[i].defaultValue));
            }
            System.out.println("  " + fields[i].getName() + " = [" + fields[i].getValue() + "]");
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].validator != null && !fields[i].validator.validate()) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Stand-in for the installer framework (com.installshield.*), which can't be had here: only the
 * members the project calls, doing the host's work plainly.
 */
package com.installshield.wizard;

import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

/**
 * What wizard actions and panels share: their id and the wizard that Wizard.add gives them.
 */
public class WizardBean {

    String beanId;
    Wizard wizard;

    public String getBeanId() {
        return beanId;
    }

    public Wizard getWizard() {
        return wizard;
    }

    /**
     * The wizard holds the beans, so it serves as the tree.
     */
    public Wizard getWizardTree() {
        return wizard;
    }

    public WizardServices getServices() {
        return wizard.getServices();
    }

    public Object getService(String name) throws ServiceException {
        return getServices().getService(name);
    }

    public String resolveString(String s) {
        return getServices().resolveString(s);
    }

    public void logEvent(Object source, String type, Object message) {
        getServices().logEvent(source, type, message);
    }
}

/*
 * Stand-in for the installer framework (com.installshield.*), which can't be had here: only the
 * members the project calls, doing the host's work plainly.
 */
package com.installshield.wizard;

import com.installshield.wizard.service.WizardServices;

import java.util.HashMap;
import java.util.Map;

/**
 * The wizard's beans by id, and its services.
 */
public class Wizard {

    private Map beans = new HashMap();
    private WizardServices services = new WizardServices(this);

    public WizardServices getServices() {
        return services;
    }

    public void add(String beanId, WizardBean bean) {
        bean.beanId = beanId;
        bean.wizard = this;
        beans.put(beanId, bean);
    }

    /**
     * Returns the bean with that id, or null.
     */
    public Object getBean(String beanId) {
        return beans.get(beanId);
    }
}

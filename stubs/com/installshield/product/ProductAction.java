/*
 * Stand-in for the installer framework (com.installshield.*), which can't be had here: only the
 * members the project calls, doing the host's work plainly.
 */
package com.installshield.product;

import com.installshield.wizard.service.WizardServices;

public class ProductAction {

    private WizardServices services;

    /**
     * The host hands the product beans the wizard's services.
     */
    public void setServices(WizardServices services) {
        this.services = services;
    }

    public WizardServices getServices() {
        return services;
    }

    public void install(ProductActionSupport support) throws ProductException {
    }

    public void replace(ProductAction oldBean, ProductActionSupport support) throws ProductException {
    }

    public void uninstall(ProductActionSupport support) throws ProductException {
    }

    public void build(ProductBuilderSupport support) {
    }

    public String resolveString(String s) {
        return services.resolveString(s);
    }

    public void logEvent(Object source, String type, Object message) {
        services.logEvent(source, type, message);
    }
}

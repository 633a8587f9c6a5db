/*
 * Stand-in for the installer framework (com.installshield.*), which can't be had here: only the
 * members the project calls, doing the host's work plainly.
 */
package com.installshield.product.service.product;

import com.installshield.product.ProductAction;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The product's properties ($P) and its beans by id.
 */
public class ProductService {

    private WizardServices services;
    private Map beans = new HashMap();
    private Properties properties = new Properties();

    public ProductService(WizardServices services) {
        this.services = services;
    }

    public void addProductBean(String beanId, ProductAction bean) {
        bean.setServices(services);
        beans.put(beanId, bean);
    }

    public void setProductProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    public String getProductProperty(String name) {
        return properties.getProperty(name);
    }

    /**
     * Sets the property of the product bean with that id through its setter.
     */
    public void setProductBeanProperty(String productTree, String beanId, String property, Object value) throws ServiceException {
        Object bean = beans.get(beanId);
        if (bean == null) {
            throw new ServiceException("No product bean [" + beanId + "] in " + productTree);
        }
        WizardServices.setBeanProperty(bean, property, value);
    }

    public boolean hasProductBean(String beanId) {
        return beans.containsKey(beanId);
    }
}

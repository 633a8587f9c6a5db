/*
 * Stand-in for the installer framework (com.installshield.*), which can't be had here: only the
 * members the project calls, doing the host's work plainly.
 */
package com.installshield.wizard.service;

import com.installshield.product.service.product.ProductService;
import com.installshield.util.StringResolverMethod;
import com.installshield.wizard.UserInterface;
import com.installshield.wizard.Wizard;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputPanel;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The services the beans reach by name, string resolution, the log and the console dialogs.
 */
public class WizardServices {

    private Wizard wizard;
    private Map services = new HashMap();
    private Map resolverMethods = new HashMap();
    private UserInterface userInterface = new UserInterface();

    public WizardServices(Wizard wizard) {
        this.wizard = wizard;
    }

    //========================================================================
    // Services
    //========================================================================
    public void putService(String name, Object service) {
        services.put(name, service);
    }

    public boolean isServiceAvailable(String name) {
        return services.containsKey(name);
    }

    public Object getService(String name) throws ServiceException {
        if (!services.containsKey(name)) {
            throw new ServiceException("Service [" + name + "] is not available on this platform");
        }
        return services.get(name);
    }

    public void addStringResolverMethod(StringResolverMethod method) {
        resolverMethods.put(method.getName(), method);
    }

    public void displayUserMessage(String title, String message, int type) throws ServiceException {
        userInterface.displayUserMessage(title, message, type);
    }

    public void logEvent(Object source, String type, Object message) {
        System.out.println("[" + type + "] " + source.getClass().getName() + ": " + message);
    }

    //========================================================================
    // resolveString
    //========================================================================
    /**
     * Resolves each $Name(...) innermost first: $W(bean.property) a wizard bean's property or a
     * panel's field, $P(name) a product property, $N(path) the path with this platform's
     * separator, and any other Name the resolver method registered under it, with the
     * comma-separated tokens. An unknown bean or property gives an "ERROR" text; an unknown
     * method stays as it is.
     */
    public String resolveString(String s) {
        if (s == null) {
            return null;
        }
        int start = lastMarker(s, s.length() - 1);
        while (start != -1) {
            int open = s.indexOf('(', start);
            int close = s.indexOf(')', open);
            String value = close == -1 ? null : invoke(s.substring(start + 1, open), s.substring(open + 1, close));
            if (value != null) {
                s = s.substring(0, start) + value + s.substring(close + 1);
            }
            start = lastMarker(s, start - 1);
        }
        return s;
    }

    /**
     * Returns the index of the last "$Name(" at or before from, or -1.
     */
    private static int lastMarker(String s, int from) {
        for (int i = from; i >= 0; i--) {
            int j = i + 1;
            while (j < s.length() && Character.isLetter(s.charAt(j))) {
                j++;
            }
            if (s.charAt(i) == '$' && j > i + 1 && j < s.length() && s.charAt(j) == '(') {
                return i;
            }
        }
        return -1;
    }

    private String invoke(String name, String args) {
        if (name.equals("N")) {
            return args.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        }
        if (name.equals("P")) {
            String value = services.containsKey("productService")
                    ? ((ProductService) services.get("productService")).getProductProperty(args) : null;
            return value != null ? value : "ERROR: no product property [" + args + "]";
        }
        if (name.equals("W")) {
            return wizardProperty(args);
        }
        StringResolverMethod method = (StringResolverMethod) resolverMethods.get(name);
        return method == null ? null : method.invoke(args.split(",", -1));
    }

    private String wizardProperty(String ref) {
        int dot = ref.indexOf('.');
        Object bean = dot == -1 ? null : wizard.getBean(ref.substring(0, dot));
        String property = ref.substring(dot + 1);
        if (bean instanceof UserInputPanel) {
            UserInputField[] fields = ((UserInputPanel) bean).getFields();
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getName().equals(property)) {
                    return fields[i].getValue() == null ? "" : fields[i].getValue();
                }
            }
        } else if (bean != null) {
            try {
                return String.valueOf(getter(bean, property).invoke(bean));
            } catch (Exception e) {
                // reported below
            }
        }
        return "ERROR: cannot resolve $W(" + ref + ")";
    }

    //========================================================================
    // Bean properties
    //========================================================================
    private static Method getter(Object bean, String property) throws NoSuchMethodException {
        String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        try {
            return bean.getClass().getMethod("get" + suffix);
        } catch (NoSuchMethodException e) {
            return bean.getClass().getMethod("is" + suffix);
        }
    }

    /**
     * Sets a bean's property through its setter. Text is turned into the setter's int, boolean
     * or String[] (parts separated by ';').
     */
    public static void setBeanProperty(Object bean, String property, Object value) throws ServiceException {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        Method[] methods = bean.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(setter) && methods[i].getParameterTypes().length == 1) {
                Class type = methods[i].getParameterTypes()[0];
                Object arg = value;
                try {
                    if (value instanceof String && type == int.class) {
                        arg = Integer.valueOf(((String) value).trim());
                    } else if (value instanceof String && type == boolean.class) {
                        arg = Boolean.valueOf(((String) value).trim());
                    } else if (value instanceof String && type == String[].class) {
                        arg = ((String) value).length() == 0 ? new String[0] : ((String) value).split(";");
                    }
                    methods[i].invoke(bean, arg);
                    return;
                } catch (Exception e) {
                    throw new ServiceException("Cannot set [" + property + "] on " + bean.getClass().getName() + ": " + e);
                }
            }
        }
        throw new ServiceException("No property [" + property + "] on " + bean.getClass().getName());
    }
}

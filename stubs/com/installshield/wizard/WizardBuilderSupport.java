/*
 * Stand-in for the installer framework (com.installshield.*), which can't be had here: only the
 * members the project calls, doing the host's work plainly.
 */
package com.installshield.wizard;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Records what the installer must carry. A class or package that can't be found is an error.
 */
public class WizardBuilderSupport {

    private Set services = new TreeSet();
    private Set classes = new TreeSet();
    private Set packages = new TreeSet();

    public void putRequiredService(String name) {
        services.add(name);
    }

    public void putClass(String className) throws IOException {
        try {
            Class.forName(className, false, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IOException("Class not found: " + className);
        }
        classes.add(className);
    }

    public void putPackage(String packageName) throws IOException {
        if (getClass().getClassLoader().getResource(packageName.replace('.', '/')) == null) {
            throw new IOException("Package not found: " + packageName);
        }
        packages.add(packageName);
    }

    public void logEvent(Object source, String type, Object message) {
        System.out.println("[" + type + "] " + source.getClass().getName() + ": " + message);
    }

    public String toString() {
        return "services=" + services + "\nclasses=" + classes + "\npackages=" + packages;
    }
}

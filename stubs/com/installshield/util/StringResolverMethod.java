/*
 * Stand-in for the installer framework (com.installshield.*), which can't be had here: only the
 * members the project calls, doing the host's work plainly.
 */
package com.installshield.util;

/**
 * A method that resolveString calls for each $Name(token,...) whose Name is getName().
 */
public abstract class StringResolverMethod {

    public abstract String getName();

    public abstract String invoke(String[] tokens);
}

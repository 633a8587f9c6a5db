package com.ibm.wsaa.util.vars;

/**
 * Resolves the variables in a text. FileContents.insertVars(VarResolver) hands it the whole
 * contents; the library's caller supplies the implementation.
 */
public interface VarResolver {

    String resolveString(String s) throws Exception;
}

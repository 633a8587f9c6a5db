package com.ibm.wsaa.install.wbeans;

import com.installshield.util.StringResolverException;
import com.installshield.util.StringResolverMethod;

/**
 * String resolver that looks up tokens[0] in the property map of the LoadConfigAction it was
 * created with. tokens[1], when present, is the fallback value.
 */
public class ConfigMgrStringResolverMethod extends StringResolverMethod {

    private LoadConfigAction loadConfigAction;

    /**
     * Not usable at buildtime; instances must be created at runtime with a LoadConfigAction.
     */
    public ConfigMgrStringResolverMethod(){
        // Always throws, so the builder cannot create this class. LoadConfigAction creates and
        // registers it during the install.
        super();
        throw new Error("This string resolver method cannot be added at buildtime. It must be added at runtime by the wizard.");
    }


    /**
     * Constructor.
     */
    public ConfigMgrStringResolverMethod(LoadConfigAction loadConfigAction) {
        super();
        this.loadConfigAction = loadConfigAction;
    }

    /**
     * The name of this method.
     */
    public String getName() {
        // Identifier under which this method is used in resolvable strings.
        return "C";
    }

    /**
     * Invokes the method and returns the results, or the exception message on failure.
     *
     * @param tokens The string tokens parsed by Installshield.
     * @return The results of the method.
     */
    public String invoke(String[] tokens) {
        try {
            return invokeWithValidation(tokens);
        }
        catch( StringResolverException ex ){
            // A failure is returned as the resolved text instead of being propagated.
            return ex.getMessage();
        }
    }

    public String invokeWithValidation(String[] tokens) throws StringResolverException {

        // An absent key gives the second token or "unknown". A key that is present always gives
        // the mapped value.
        if (!loadConfigAction.propMap.containsKey(tokens[0])) {
            return (tokens.length>1 ? tokens[1] : "unknown");
        } else {
            return (String) loadConfigAction.propMap.get(tokens[0]);
        }
    }
}

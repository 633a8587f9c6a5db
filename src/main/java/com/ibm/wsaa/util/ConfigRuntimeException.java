package com.ibm.wsaa.util;

/**
 * Thrown by ConfigFile and ConfigMgr when a configuration can't be read, changed or written.
 */
public class ConfigRuntimeException extends RuntimeException {

    public ConfigRuntimeException(String message) {
        super(message);
    }

    public ConfigRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}

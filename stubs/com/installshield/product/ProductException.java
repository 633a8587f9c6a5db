/*
 * Stand-in for the installer framework (com.installshield.*), which can't be had here: only the
 * members the project calls, doing the host's work plainly.
 */
package com.installshield.product;

public class ProductException extends Exception {

    private int code;

    public ProductException(int code, String message) {
        super(message);
        this.code = code;
    }

    public String toString() {
        return "ProductException " + code + ": " + getMessage();
    }
}

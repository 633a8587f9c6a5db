/*
 * Stand-in for the installer framework (com.installshield.*), which can't be had here: only the
 * members the project calls, doing the host's work plainly.
 */
package com.installshield.product;

public class ProductActionSupport {

    private OperationState operationState = new OperationState();

    public OperationState getOperationState() {
        return operationState;
    }
}

/*
 * Stand-in for the installer framework (com.installshield.*), which can't be had here: only the
 * members the project calls, doing the host's work plainly.
 */
package com.installshield.product;

/**
 * The progress of the running operation, in the beans' time units.
 */
public class OperationState {

    private double progress;

    public void setStatusDetail(String detail) {
        System.out.println("Status: " + detail);
    }

    /**
     * Moves the bar by done of a bean's scale steps, out of its total time.
     */
    public void updatePercentComplete(long total, long done, long scale) {
        progress += (double) total * done / scale;
    }

    public long getProgress() {
        return Math.round(progress);
    }
}

/*
 * Stand-in for the installer framework (com.installshield.*), which can't be had here: only the
 * members the project calls, doing the host's work plainly.
 */
package com.installshield.wizard;

/**
 * The console stands in for the installer's dialogs.
 */
public class UserInterface {

    public void displayUserMessage(String title, String message, int type) {
        System.out.println(title + ": " + message);
    }
}

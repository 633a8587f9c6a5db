/*
 * Compares the running JRE's java.version with prereqVersion and ends the process with exit code 1
 * when the running JRE is older. Both strings go through split, and their numeric parts are
 * compared left to right until one part differs.
 */
package com.ibm.wsaa.install.wbeans;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A bean for checking that you have the right version of Java to do the install.
 */

public class JavaVersionValidationAction extends WizardAction {
    
    /**
     * Set through setPrereqVersion; it must be non-null before execute runs, because split
     * tokenizes it directly.
     */
    protected String prereqVersion; 


    public void execute(WizardBeanEvent event) {
        logEvent(this, "msg1", "javaVersionValidationAction.execute() called.  Verifying that we're running Java " + prereqVersion );
        String[] currentParts = split( System.getProperty("java.version"));
        String[] prereqParts  = split( prereqVersion);
        // Only the parts both versions have are compared, so when every compared part matches,
        // execute returns normally; for example, a running "1.8" passes a prereq of "1.8.0".
        int count = Math.min( currentParts.length, prereqParts.length );
        for( int i=0; i<count; i++ ){
            int ci = Integer.parseInt( currentParts[i] );
            int pi = Integer.parseInt( prereqParts[i] );
            // The first differing part decides: a running 1.8 against a prereq of 1.6 returns at
            // index 1 without looking at later parts.
            if( ci>pi ){
                return;
            }
            if( ci<pi ){
                System.err.println( "JRE version: " + System.getProperty("java.version"));
                System.err.println( "This install must be run with JRE version " + prereqVersion + " or later. ");
                // Ends the whole JVM instead of returning a result, after writing both versions to
                // standard error.
                System.exit(1);
            }
        }
    }
    
    /**
     * Splits on '.' and keeps each part's leading digits, so "1.8.0_292" gives ["1","8","0"] and
     * "17-ea" gives ["17"]. StringTokenizer drops empty segments, so "1..5" gives ["1","5"].
     */
    private String[] split( String s ){
        List parts = new LinkedList();
        StringTokenizer st = new StringTokenizer( s, ".");
        while( st.hasMoreTokens() ){
            parts.add( st.nextToken().replaceFirst( "\\D.*", ""));
        }
        return (String[]) parts.toArray( new String[parts.size()]);
    }
    
    
    public String getPrereqVersion() {
        return prereqVersion;
    }

    public void setPrereqVersion(String string) {
        prereqVersion = string;
    }

}

/*
 * Keeps error messages in one static list shared by every instance, so any code can add a message
 * through addErrorMsg and a wizard bean can later ask whether errors occurred and render them.
 */
package com.ibm.wsaa.install.wbeans;

import com.installshield.wizard.WizardAction;

import java.util.LinkedList;

/**
 * A bean for logging errors that have occured during the install.
 */

public class ErrorLoggerAction extends WizardAction {

    private static LinkedList errorMsgs = new LinkedList();

    public static void addErrorMsg( String errorMsg ){
        errorMsgs.add( errorMsg );
    }

    /**
     * Builds an HTML fragment numbered from 1; two messages a and b give "\n<br><b>(1):</b>
     * a<br><b>(2):</b> b".
     */
    public String getErrorsString(){
        StringBuffer sb = new StringBuffer( "\n" );
        for( int i=0; i<errorMsgs.size(); i++ ){
            sb.append( "<br><b>(" + (i+1) + "):</b> " + errorMsgs.get(i) );
        }
        return sb.toString();
    }
    
    public boolean getErrorOccurred(){
        return errorMsgs.size()>0;
    }
}

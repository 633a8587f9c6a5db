/*
 * Checks that ConfigMgr resolves dotted names, with optional section parts, to the values in the
 * configuration loaded from the test folder under the working directory, including backslash
 * escapes. Loading happens in the constructor, which JUnit 3 runs for every test method. A load
 * failure is rethrown unchecked, so it surfaces when the test is created.
 */
package com.ibm.wsaa.util;

import java.io.File;

import junit.framework.Assert;
import junit.framework.TestCase;

public class CT_ConfigMgr extends TestCase {
    
    //========================================================================
    // Constructors
    //========================================================================
    public CT_ConfigMgr(String name) {
        super(name);
        try {
            ConfigMgr.load(new File(".").getAbsolutePath() + "/test");
            // Loading the same folder a second time means every check below must hold after a
            // repeated load.
            ConfigMgr.load(new File(".").getAbsolutePath() + "/test");
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    //========================================================================
    // testConfigMgr
    //========================================================================
    public void testConfigMgr() {
        checkStep(1, ConfigMgr.get("Test.prop1"),                  "val1");
        checkStep(2, ConfigMgr.get("Test.Section1.prop2"),         "val2");
        // In Java source "\\" is one backslash, so the expected value here is val3val3val3\val3,
        // and step 5 expects a lone backslash.
        checkStep(3, ConfigMgr.get("Test.Section1.prop3"),         "val3val3val3\\val3");
        checkStep(4, ConfigMgr.get("Test.Section1.prop4"),         "val4");
        checkStep(5, ConfigMgr.get("Test.Section1.escapeTest1"),   "\\");
        checkStep(6, ConfigMgr.get("Test.Section1.escapeTest2"),   "asdf\\asdf\\asdf");
        checkStep(7, ConfigMgr.get("Test.Section1.escapeTest3"),   "asdf\\asdf\\asdf");
    }
    
    //========================================================================
    // checkStep
    //========================================================================
    private void checkStep(int i, String actVal, String expVal) {
        // Calling equals on the expected value lets a null lookup fail the step rather than throw.
        if (!expVal.equals(actVal)) {
            String msg = "Step #" + i + " failed: Expected=[" + expVal + "] Actual=[" + actVal + "]";
            System.err.println(msg);
            Assert.fail(msg);
        } else {
            System.out.println("Step #" + i + " passed: [" + expVal + "]->[" + actVal + "]");
        }
    }
    
}

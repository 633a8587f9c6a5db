/*
 * Table-driven tests for StringUtils covering apostrophe escaping, unescaping chosen characters,
 * delimiter replacement with two option flags, joining arrays and iterators with and without
 * escaping, and splitting then joining back. Each case goes through a private helper that calls
 * one StringUtils method, compares the result with the null-aware isEqual and fails with the
 * inputs and result; exceptions are printed and become failures. Expected values are Java
 * literals, so each \\ in the source is a single backslash when the test runs.
 */
package com.ibm.wsaa.util;

import java.util.Arrays;
import java.util.Iterator;

import junit.framework.Assert;
import junit.framework.TestCase;

public class CT_StringUtils extends TestCase {
    
    //========================================================================
    // Constructors
    //========================================================================
    public CT_StringUtils(String name) {
        super(name);
    }
    
    //========================================================================
    // testEscapeApostrophes
    //========================================================================

    public void testEscapeApostrophes() {
        // A lone apostrophe inside a word is escaped as \' and one already escaped is left alone,
        // but with spaces around it the call is expected to throw.
        doEscapeApostrophes("asdf",                      "asdf",                        false);
        doEscapeApostrophes("as'df",                     "as\\'df",                     false);
        doEscapeApostrophes("as\\'df",                   "as\\'df",                     false);
        doEscapeApostrophes("as ' df",                   "notvalid",                    true);
        doEscapeApostrophes("as \\' df",                 "as \\' df",                   false);
        
        // A pair of apostrophes around text is kept as quotes; a third one between them is
        // expected to make the call throw.
        doEscapeApostrophes("'asdf asdf'",               "'asdf asdf'",                 false);
        doEscapeApostrophes("'asdf ' asdf'",             "notvalid",                    true);
        
        // Inside double quotes an apostrophe is escaped even with spaces around it.
        doEscapeApostrophes("\"asdf ' asdf\"",           "\"asdf \\' asdf\"",           false);
        doEscapeApostrophes("\"asdf ' asdf\"",           "\"asdf \\' asdf\"",           false);
        
        // The outer pair of the same quote character is kept and any repeat inside is escaped: """
        // becomes "\"", ''' becomes '\'' and '''' becomes '\'\''.
        doEscapeApostrophes("\"\"\"",                    "\"\\\"\"",                    false);
        doEscapeApostrophes("'''",                       "'\\''",                       false);
        doEscapeApostrophes("''''",                      "'\\'\\''",                    false);
        
        // Quoting is tracked per token: two quoted words stay as they are, and x's inside either
        // kind of quote becomes x\'s.
        doEscapeApostrophes("'x' 'x'",                   "'x' 'x'",                     false);
        doEscapeApostrophes("\"x's\" 'x's'",             "\"x\\'s\" 'x\\'s'",           false);
        
        // Apostrophes already escaped inside double quotes are not escaped again, and strings
        // joined with + are each handled on their own.
        doEscapeApostrophes("\"\\'asdf\\'\"",            "\"\\'asdf\\'\"",              false);
        doEscapeApostrophes("\" \\' asdf \\' \"",        "\" \\' asdf \\' \"",          false);
        doEscapeApostrophes("\"'asdf'\" +\"'asdf'\"",    "\"\\'asdf\\'\" +\"\\'asdf\\'\"",false);
        
        System.out.println("testEscapeApostrophes passed.");
    }
    
    private void doEscapeApostrophes(String input, String expected, boolean expectFailure) {
        try {
            String actual = StringUtils.escapeApostrophes(input);
            if (!isEqual(actual, expected)) {
                Assert.fail("doEscapeApostrophes: " + input + " -> " + actual + ", expected " + expected);
            }
        } catch (Exception e) {
            // Only a RuntimeException counts as the expected failure; if no exception is thrown,
            // the result is compared with "notvalid" and the case fails.
            if (expectFailure && e instanceof RuntimeException) {
                return;
            }
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    
    //========================================================================
    // testUnEscapeChars
    //========================================================================
    
    public void testUnEscapeChars() {
        // With "*" as the character to unescape, only a backslash that directly escapes a * is
        // removed: \* becomes *, the pair \\ is kept, and \\\* becomes \\*.
        doUnEscapeChars("asdf",          "asdf",          "");
        doUnEscapeChars("*\\\\*",        "*\\\\*",        "*");     // input == output
        doUnEscapeChars("*\\*",          "**",            "*");     // output escaped once
        doUnEscapeChars("*\\\\\\*",      "*\\\\*",        "*");     // output escaped once
        
        System.out.println("testUnEscapeChars passed.");
    }
    
    private void doUnEscapeChars(String input, String expected, String charsStr) {
        try {
            char [] chars = charsStr.toCharArray();
            String actual = StringUtils.unEscapeChars(input, chars);
            if (!isEqual(actual, expected)) {
                Assert.fail("doUnEscapeChars: " + input + " -> " + actual + ", expected " + expected);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    
    //========================================================================
    // testReplace
    //========================================================================
    
    public void testReplace() {
        //                                 #  input                 expected              delim   new     qsd?   rqc?
        doReplace(                         1, "1.2.3.4",            "1,2,3,4",            '.',    ',',    false, false); // simple
        // Cases 1 and 2 show plain text is the same under either flag setting. Cases 3 and 4 show
        // an escaped delimiter \. is replaced, keeping the backslash, with both flags off, but
        // left as \. with both on.
        doReplace(                         2, "1.2.3.4",            "1,2,3,4",            '.',    ',',    true,  true); // simple
        doReplace(                         3, "1.2.3\\.4",          "1,2,3\\,4",          '.',    ',',    false, false); // simple escape
        doReplace(                         4, "1.2.3\\.4",          "1,2,3\\.4",          '.',    ',',    true,  true); // simple escape
        // With both flags on, a delimiter inside apostrophe quotes stays; with both off it is
        // replaced, as case 6 gives 'asdf,asdf'.
        doReplace(                         5, "1.2.3.'asdf.asdf'",  "1,2,3,'asdf.asdf'",  '.',    ',',    true,  true); // honour quotes
        doReplace(                         6, "1.2.3.'asdf.asdf'",  "1,2,3,'asdf,asdf'",  '.',    ',',    false, false); // honour quotes
        doReplace(                         7, "1.2.3.'asdf\\.asdf'","1,2,3,'asdf\\.asdf'",'.',    ',',    true,  false); // honour escapes
        doReplace(                         8, "1.2.3.'asdf\\.asdf'","1,2,3,'asdf\\.asdf'",'.',    ',',    true,  true); // honour both
        doReplace(                         9, "1.2.3.'asdf\\.asdf'","1,2,3,'asdf\\.asdf'",'.',    ',',    false, true); // fail both
        // Only the given delimiter is replaced: in case 11 the existing dots stay, and the
        // underscore inside quotes stays too.
        doReplace(                         10, "1_2_3_4",            "1.2.3.4",             '_',    '.',   true,  true); // different chars, simple
        doReplace(                         11, "1.2_3.'asdf_.asdf'", "1.2.3.'asdf_.asdf'",  '_',    '.',    true,  true); // different chars, honour quotes
        System.out.println("testReplace passed.");
    }
    
    /**
     * qsd and rqc are passed unchanged as the last two arguments of StringUtils.replace.
     */
    private void doReplace(int i, String input, String expected, char delimiter, char newDelim, boolean qsd, boolean rqc) {
        try {
            String actual = StringUtils.replace(input, delimiter, newDelim, qsd, rqc);
            if (!isEqual(actual, expected)) {
                Assert.fail("doReplace[" + i + "]: " + input + " -> " + actual + ", expected " + expected);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    
    //========================================================================
    // testJoin
    //========================================================================
    
    public void testJoin() {
        //                       #                 parts                      delim  expected
        doJoin1(                 1,                new String [] {"A","B","C"}, ",",  "A,B,C");
        // Joining with a String delimiter does no escaping, so a part holding the delimiter is
        // joined as is, null parts appear as "null", and a null array gives null.
        doJoin1(                 2,                new String [] {"A,A","B","C"},",",  "A,A,B,C");
        doJoin1(                 3,                new String [] {null,"B","C"}, ",",  "null,B,C");
        doJoin1(                 4,                new String [] {null,null,null},",",  "null,null,null");
        doJoin1(                 5,                null,                        ",",  null);
        
        //                        #                parts                  defined by iterator delim  expected
        doJoin2(                 11,              Arrays.asList(     new String [] {"A","B","C"}).iterator(), ",",  "A,B,C");
        // The iterator form must give the same text as the array form for the same parts, both
        // without and with escaping.
        doJoin2(                 12,              Arrays.asList(     new String [] {"A,A","B","C"}).iterator(),",",  "A,A,B,C");
        doJoin2(                 13,              Arrays.asList(     new String [] {null,"B","C"}).iterator(), ",",  "null,B,C");
        doJoin2(                 14,              Arrays.asList(     new String [] {null,null,null}).iterator(),",",  "null,null,null");
        
        //                        #           parts                  delim escape,expected
        doJoin3(                 21,         new String [] {"A","B","C"}, ',',  false,  "A,B,C");
        // With escaping off, the char-delimiter form matches the String-delimiter form case for
        // case.
        doJoin3(                 22,         new String [] {"A,A","B","C"},',', false,  "A,A,B,C");
        doJoin3(                 23,         new String [] {null,"B","C"}, ',', false,  "null,B,C");
        doJoin3(                 24,         new String [] {null,null,null},',', false,  "null,null,null");
        doJoin3(                 25,         null,                        ',', false,  null);
        
        // With escaping on, a delimiter inside a part gets a backslash, and an existing backslash
        // is doubled: A\,A becomes A\\ plus \, which gives the three backslashes noted below.
        doJoin3(                 31,         new String [] {"A","B","C"}, ',',  true,   "A,B,C");
        doJoin3(                 32,         new String [] {"A,A","B","C"}, ',',true,  "A\\,A,B,C");       // 0 backslashes in input, 1 in output
        doJoin3(                 32,         new String [] {"A\\,A","B","C"},',',true, "A\\\\\\,A,B,C");   // 1 backslashes in input, 3 in output
        // Null parts are still written as "null", with no escaping.
        doJoin3(                 33,         new String [] {null,"B","C"}, ',', true,  "null,B,C");
        doJoin3(                 34,         new String [] {null,null,null},',', true,  "null,null,null");
        doJoin3(                 35,         null,                        ',', true,  null);
        
        //                        #           parts                  defined by iterator delim escape expected
        doJoin4(                 41,         Arrays.asList(new String [] {"A","B","C"}).iterator(), ',', true,  "A,B,C");
        doJoin4(                 42,         Arrays.asList(new String [] {"A,A","B","C"}).iterator(),',', true,  "A\\,A,B,C");
        doJoin4(                 42,         Arrays.asList(new String [] {"A\\,A","B","C"}).iterator(),',', true,"A\\\\\\,A,B,C");
        doJoin4(                 43,         Arrays.asList(new String [] {null,"B","C"}).iterator(), ',', true,  "null,B,C");
        doJoin4(                 44,         Arrays.asList(new String [] {null,null,null}).iterator(),',', true,  "null,null,null");
        
        System.out.println("testJoin passed.");
    }
    
    private void doJoin1(int i, String [] parts, String delim, String expected) {
        try {
            String actual = StringUtils.join(parts, delim);
            if (!isEqual(actual, expected)) {
                Assert.fail("doReplace[" + i + "]: " + parts + " -> " + actual + ", expected " + expected);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }
    
    private void doJoin2(int i, Iterator parts, String delim, String expected) {
        try {
            String actual = StringUtils.join(parts, delim);
            if (!isEqual(actual, expected)) {
                Assert.fail("doReplace[" + i + "]: " + parts + " -> " + actual + ", expected " + expected);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    private void doJoin3(int i, String [] parts, char delim, boolean escape, String expected) {
        try {
            String actual = StringUtils.join(parts, delim, escape);
            if (!isEqual(actual, expected)) {
                Assert.fail("doReplace[" + i + "]: " + parts + " -> " + actual + ", expected " + expected);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    private void doJoin4(int i, Iterator parts, char delim, boolean escape, String expected) {
        try {
            String actual = StringUtils.join(parts, delim, escape);
            if (!isEqual(actual, expected)) {
                Assert.fail("doReplace[" + i + "]: " + parts + " -> " + actual + ", expected " + expected);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }
    
    //========================================================================
    // testSplitAndJoin
    //========================================================================
    
    public void testSplitAndJoin() {
        //                    i  input       expected parts
        doSplitAndJoin(      1, "A,B,C",     new String[] {"A","B","C"});
        // split with escaping on treats \, as a comma inside a part, so A\,B,C gives "A,B" and
        // "C".
        doSplitAndJoin(      2, "A\\,B,C",   new String[] {"A,B","C"});
        // \\ is an escaped backslash, so in A\\,B,C the comma after it still splits, giving "A\".
        doSplitAndJoin(      3, "A\\\\,B,C", new String[] {"A\\","B","C"});
        doSplitAndJoin(      4, "A\\\\,B\\\\,C", new String[] {"A\\","B\\","C"});
        // Three backslashes are one escaped backslash followed by an escaped comma, so A\\\,B,C
        // gives "A\,B" and "C".
        doSplitAndJoin(      5, "A\\\\\\,B,C", new String[] {"A\\,B","C"});
        // n commas give n+1 parts, so ",," gives three empty strings, but an empty string gives no
        // parts at all and null gives null.
        doSplitAndJoin(      6, ",,",        new String[] {"","",""});
        doSplitAndJoin(      7, "",          new String[] {});
        doSplitAndJoin(      8, null,        null);
        System.out.println("testSplitAndJoin passed.");
    }
    
    private void doSplitAndJoin(int i, String input, String [] expectedParts) {
        try {
            // Both part lists are joined with | and escaping before comparing, so a case passes
            // only if the parts themselves match: for case 2 both sides become "A,B|C".
            String [] actualParts = StringUtils.split(input, ',', true);
            String actualStr = StringUtils.join(actualParts, '|', true);    // put them together in different format to avoid false equality
            // A null expectedParts joins to null, which isEqual treats as equal to a null result,
            // as case 8 needs.
            String expectedStr = StringUtils.join(expectedParts, '|', true);
            if (!isEqual(actualStr, expectedStr)) {
                Assert.fail("doSplitAndJoin[" + i + "]: actual tokens=[" + actualStr + "], expected tokens=[" + expectedStr + "]");
            }
            // Joining the parts back with ',' and escaping must give the input exactly, so split
            // and the escaped join have to be inverses: for case 3 the part "A\" is written as A\\
            // again.
            String out = StringUtils.join(actualParts, ',', true);
            if (!isEqual(out, input)) {
                Assert.fail("doSplitAndJoin[" + i + "]: out=[" + out + "], expected=[" + input + "]");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }
    
    
    //========================================================================
    // isEqual
    //========================================================================
    private boolean isEqual(String s1, String s2) {
        // The reference check makes two nulls equal; otherwise both must be non-null and equal by
        // content.
        return (s1 == s2 || (s1 != null && s2 != null && s1.equals(s2)));
    }
}

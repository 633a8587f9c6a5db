/*
 * Tests ExpressionSolver's boolean, integer and float evaluation of expression strings. Each test
 * method runs a list of cases through a helper that calls the matching solver method and fails on
 * a wrong result; any exception is printed and turned into a failure with its message. The boolean
 * cases fix that AND/OR and &&/|| are interchangeable, that operators work with or without spaces,
 * and that parentheses group.
 */
package com.ibm.wsaa.util;

import junit.framework.Assert;
import junit.framework.TestCase;

public class CT_ExpressionSolver extends TestCase {

    //========================================================================
    // Constructors
    //========================================================================
    public CT_ExpressionSolver(String name) {
        super(name);
    }


    //========================================================================
    // testSolveBoolean
    //========================================================================
    public void testSolveBoolean() {
        // The cases show that ! applies to the operand right after it before && or || combine:
        // "true && ! true" is true && false, giving false.
        doBoolean("true && ! false",                     true);
        doBoolean("true AND ! false",                    true);
        doBoolean("true || ! false",                     true);
        doBoolean("true OR ! false",                     true);
        doBoolean("true && ! true",                      false);
        doBoolean("true AND ! true",                     false);
        doBoolean("true || ! true",                      true);
        doBoolean("true OR ! true",                      true);
        // Comparison with > is strict, so equal numbers give false.
        doBoolean("1 > 2",                               false);
        doBoolean("2 > 1",                               true);
        doBoolean("1 > 1",                               false);
        // Bare words are compared as text, and a # at the start, end or middle stays part of the
        // word, so "#asdf == #asdfg" is false.
        doBoolean("asdf == asdf",                        true);
        doBoolean("asdf != asdf",                        false);
        doBoolean("asdf == asdfg",                       false);
        doBoolean("#asdf == #asdf",                      true);
        doBoolean("asdf# == asdf#",                      true);
        doBoolean("as#df == as#df",                      true);
        doBoolean("#asdf == #asdfg",                     false);
        // Comparisons bind tighter than && and ||: "asdf != asdf || asdf == asdf" is false ||
        // true, giving true.
        doBoolean("asdf == asdf && asdf == asdf",        true);
        doBoolean("asdf == asdf && asdf != asdf",        false);
        doBoolean("asdf != asdf && asdf == asdf",        false);
        doBoolean("asdf != asdf && asdf != asdf",        false);
        doBoolean("asdf == asdf || asdf != asdf",        true);
        doBoolean("asdf != asdf || asdf == asdf",        true);
        doBoolean("asdf != asdf || asdf != asdf",        false);
        // Without spaces the same results are expected, so ==, !=, && and || must be picked out of
        // the text on their own.
        doBoolean("asdf==asdf&&asdf==asdf",              true);
        doBoolean("asdf==asdf&&asdf!=asdf",              false);
        doBoolean("asdf!=asdf&&asdf==asdf",              false);
        doBoolean("asdf!=asdf&&asdf!=asdf",              false);
        doBoolean("asdf==asdf||asdf!=asdf",              true);
        doBoolean("asdf!=asdf||asdf==asdf",              true);
        doBoolean("asdf!=asdf||asdf!=asdf",              false);
        // Parentheses are evaluated first: "true && (false || false)" becomes true && false,
        // giving false.
        doBoolean("true && (false || true)",             true);
        doBoolean("true && (false || false)",            false);
        doBoolean("true && (true && true)",              true);
        doBoolean("true && (false && true)",             false);
        doBoolean("true&&(false||true)",                 true);
        doBoolean("true&&(false||false)",                false);
        doBoolean("true&&(true&&true)",                  true);
        doBoolean("true&&(false&&true)",                 false);
        doBoolean("! false",                             true);
        doBoolean("! true",                              false);
        doBoolean("!false",                              true);
        doBoolean("!true",                               false);
    }
    
    private void doBoolean(String expr, boolean expected) {
        try {
            boolean actual = ExpressionSolver.solveBoolean(expr);
            if (actual != expected) {
                Assert.fail(expr + " -> " + actual + ", expected " + expected);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    //========================================================================
    // testSolveMath
    //========================================================================
    public void testSolveMath() {
        // Integer cases check precedence: "1 + 3/3" is 1 + 1 = 2, and "100 * 100 - 3" is 9997,
        // while "100 * (100 - 3)" is 100 * 97 = 9700.
        doMath("1+2+3",         6);
        doMath("1 + 2 + 3",     6);
        doMath("1 + 3/3",       2);
        doMath("100 * 100 - 3", 9997);
        doMath("100 * (100 - 3)",9700);
    }
    
    private void doMath(String expr, int expected) {
        try {
            int actual = ExpressionSolver.solveMath(expr);
            if (actual != expected) {
                Assert.fail(expr + " -> " + actual + ", expected " + expected);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    //========================================================================
    // testSolveFloatMath
    //========================================================================
    public void testSolveFloatMath() {
        // Here 1/10 must give 0.1, so this form divides in floating point.
        doFloatMath("1/10",             0.1F);
        doFloatMath("1 + 2 + 3 + 1/10", 6.1F);
    }
    
    private void doFloatMath(String expr, float expected) {
        try {
            float actual = ExpressionSolver.solveFloatMath(expr);
            // Floats are compared with != and no tolerance, so the solver's result must be exactly
            // the same float as the literal.
            if (actual != expected) {
                Assert.fail(expr + " -> " + actual + ", expected " + expected);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }
}

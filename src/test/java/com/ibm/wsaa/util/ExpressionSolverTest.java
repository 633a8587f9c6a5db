package com.ibm.wsaa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ExpressionSolverTest {

    @Test
    public void malformedExpressionsThrowNamingTheExpression() {
        String[] bad = {"(true && false", "true &&", "== a", "a = b", "true & false", "1 +", "(1 + 2", "1 2"};
        for (int i = 0; i < bad.length; i++) {
            try {
                if (bad[i].startsWith("1") || bad[i].startsWith("(1")) {
                    ExpressionSolver.solveMath(bad[i]);
                } else {
                    ExpressionSolver.solveBoolean(bad[i]);
                }
                fail("no exception for [" + bad[i] + "]");
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().indexOf("[" + bad[i] + "]") != -1);
            }
        }
    }

    @Test
    public void comparesNumbersNumericallyAndWordsAsText() throws Exception {
        assertTrue(ExpressionSolver.solveBoolean("10 > 9"));
        assertFalse(ExpressionSolver.solveBoolean("b10 > b9"));
        assertTrue(ExpressionSolver.solveBoolean("1.50 == 1.5"));
        assertTrue(ExpressionSolver.solveBoolean("2 >= 2 && 1 <= 1 && 1 < 2"));
    }

    @Test
    public void andBindsTighterThanOr() throws Exception {
        assertTrue(ExpressionSolver.solveBoolean("true || false && false"));
        assertFalse(ExpressionSolver.solveBoolean("(true || false) && false"));
        assertEquals(3, ExpressionSolver.solveMath("7 / 2 + 0"));
        assertEquals(3.5F, ExpressionSolver.solveFloatMath("7 / 2"), 0F);
    }
}

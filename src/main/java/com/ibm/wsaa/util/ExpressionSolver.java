/*
 * Evaluates an expression string by splitting it into tokens and then running a recursive-descent
 * parser over that list, with pos as the cursor shared by all parse methods. Each solve method
 * builds a new instance, starts at the lowest precedence level and calls expectEnd, so leftover
 * tokens are an error. Boolean parsing passes intermediate results as strings, so a comparison
 * operand stays text until a logical operator needs a truth value. Math parsing works in double,
 * rounding to float after each step in float mode and truncating the operands of integer division.
 * Syntax errors are plain Exceptions whose message contains the whole expression.
 */
package com.ibm.wsaa.util;

import java.util.LinkedList;
import java.util.List;

/**
 * Solves boolean, integer and float expressions given as text.
 * 
 * Boolean: operands are words or numbers, with true and false as truth values. '!' binds
 * tightest, then the comparisons ==, !=, <, >, <=, >=, then && (AND), then || (OR). A comparison
 * is numeric when both sides are numbers, else it compares text.
 * 
 * Math: + - * / with the usual precedence and brackets.
 */
public class ExpressionSolver {

    /**
     * A character in the active set ends a word. So "a-b" is one boolean operand, and "1.5" stays
     * one math token because '.' is in neither set.
     */
    private static final String BOOLEAN_OPERATOR_CHARS = "!=<>&|()";
    private static final String MATH_OPERATOR_CHARS = "+-*/()";

    private String expr;
    private List tokens;
    /**
     * Moved forward only by next and the operator loops; each instance parses once.
     */
    private int pos = 0;

    /**
     * Tokenizing happens in the constructor, so an unknown operator fails before any parsing
     * starts.
     */
    private ExpressionSolver(String expr, String operatorChars) throws Exception {
        this.expr = expr;
        this.tokens = tokenize(operatorChars);
    }

    //========================================================================
    // Public entry points
    //========================================================================
    public static boolean solveBoolean(String expr) throws Exception {
        ExpressionSolver solver = new ExpressionSolver(expr, BOOLEAN_OPERATOR_CHARS);
        // parseOr is the lowest precedence level, so it covers the whole expression.
        String result = solver.parseOr();
        solver.expectEnd();
        return solver.toBoolean(result);
    }

    public static int solveMath(String expr) throws Exception {
        ExpressionSolver solver = new ExpressionSolver(expr, MATH_OPERATOR_CHARS);
        double result = solver.parseSum(false);
        solver.expectEnd();
        // Only integer operands are accepted, and division truncates: "7/2*2" gives 3*2 = 6.
        return (int) result;
    }

    public static float solveFloatMath(String expr) throws Exception {
        ExpressionSolver solver = new ExpressionSolver(expr, MATH_OPERATOR_CHARS);
        double result = solver.parseSum(true);
        solver.expectEnd();
        // The same text gives other results than solveMath: "7/2*2" gives 3.5*2 = 7.0.
        return (float) result;
    }

    //========================================================================
    // Tokenizer
    //========================================================================
    /**
     * Splits the expression into operands and operators, with or without spaces between them.
     */
    private List tokenize(String operatorChars) throws Exception {
        // For example, "a>=1&&!b" becomes a, >=, 1, &&, !, b.
        List list = new LinkedList();
        int i = 0;
        while (i < expr.length()) {
            char c = expr.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (operatorChars.indexOf(c) != -1) {
                String two = i + 1 < expr.length() ? expr.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=")
                        || two.equals("&&") || two.equals("||")) {
                    list.add(two);
                    i += 2;
                } else if (c == '=' || c == '&' || c == '|') {
                    throw error("unknown operator '" + c + "'");
                } else {
                    list.add(String.valueOf(c));
                    i++;
                }
            } else {
                // An operand runs until whitespace or an operator character, so in boolean mode
                // "x+1" is one operand.
                int start = i;
                while (i < expr.length() && !Character.isWhitespace(expr.charAt(i))
                        && operatorChars.indexOf(expr.charAt(i)) == -1) {
                    i++;
                }
                list.add(expr.substring(start, i));
            }
        }
        return list;
    }

    private String peek() {
        // Returns null at the end, so the operator loops stop there without throwing.
        return pos < tokens.size() ? (String) tokens.get(pos) : null;
    }

    private String next() throws Exception {
        if (pos >= tokens.size()) {
            // Raised when an operand is expected after the last token, as in "a ==".
            throw error("missing operand");
        }
        return (String) tokens.get(pos++);
    }

    private void expectEnd() throws Exception {
        if (pos < tokens.size()) {
            throw error("unexpected '" + tokens.get(pos) + "'");
        }
    }

    private Exception error(String reason) {
        return new Exception("Invalid expression [" + expr + "]: " + reason);
    }

    //========================================================================
    // Boolean expressions
    //========================================================================
    private String parseOr() throws Exception {
        String left = parseAnd();
        while ("||".equals(peek()) || "OR".equals(peek())) {
            pos++;
            // Both sides are always parsed and converted, so "true || x" still throws because 'x'
            // is not true or false.
            boolean right = toBoolean(parseAnd());
            left = String.valueOf(toBoolean(left) | right);
        }
        return left;
    }

    private String parseAnd() throws Exception {
        String left = parseComparison();
        while ("&&".equals(peek()) || "AND".equals(peek())) {
            pos++;
            // Like OR, both sides are evaluated, and the words AND and OR must be uppercase.
            boolean right = toBoolean(parseComparison());
            left = String.valueOf(toBoolean(left) & right);
        }
        return left;
    }

    private String parseComparison() throws Exception {
        String left = parseNot();
        String op = peek();
        // At most one comparison per level: "1 < 2 < 3" yields true after the first comparison,
        // and expectEnd then throws on the second '<'.
        if (!"==".equals(op) && !"!=".equals(op) && !"<".equals(op) && !">".equals(op)
                && !"<=".equals(op) && !">=".equals(op)) {
            return left;
        }
        pos++;
        String right = parseNot();
        int cmp;
        try {
            // Numeric only when both sides parse as doubles: "10 < 9" is false, while "10 < 9x"
            // compares text and is true because '1' sorts before '9'.
            cmp = Double.compare(Double.parseDouble(left), Double.parseDouble(right));
        } catch (NumberFormatException e) {
            cmp = left.compareTo(right);
        }
        boolean result;
        if (op.equals("==")) {
            result = cmp == 0;
        } else if (op.equals("!=")) {
            result = cmp != 0;
        } else if (op.equals("<")) {
            result = cmp < 0;
        } else if (op.equals(">")) {
            result = cmp > 0;
        } else if (op.equals("<=")) {
            result = cmp <= 0;
        } else {
            result = cmp >= 0;
        }
        return String.valueOf(result);
    }

    private String parseNot() throws Exception {
        String token = next();
        // '!' takes only the next operand, so "! true == false" compares "false" with "false" and
        // gives true.
        if (token.equals("!")) {
            return String.valueOf(!toBoolean(parseNot()));
        }
        if (token.equals("(")) {
            String value = parseOr();
            if (!")".equals(next())) {
                throw error("missing ')'");
            }
            return value;
        }
        // An operator or AND/OR where an operand is expected is rejected: "== 1" fails here, and
        // "()" fails at ')'.
        if (BOOLEAN_OPERATOR_CHARS.indexOf(token.charAt(0)) != -1 || token.equals("AND") || token.equals("OR")) {
            throw error("missing operand before '" + token + "'");
        }
        return token;
    }

    private boolean toBoolean(String value) throws Exception {
        // Only lowercase true and false are truth values; "TRUE" throws.
        if (value.equals("true")) {
            return true;
        }
        if (value.equals("false")) {
            return false;
        }
        throw error("'" + value + "' is not true or false");
    }

    //========================================================================
    // Math expressions
    //========================================================================
    private double parseSum(boolean isFloat) throws Exception {
        double left = parseProduct(isFloat);
        while ("+".equals(peek()) || "-".equals(peek())) {
            String op = next();
            double right = parseProduct(isFloat);
            left = op.equals("+") ? left + right : left - right;
            // In float mode each intermediate result is rounded to float, so results match float
            // arithmetic step by step.
            left = isFloat ? (float) left : left;
        }
        return left;
    }

    private double parseProduct(boolean isFloat) throws Exception {
        double left = parseFactor(isFloat);
        while ("*".equals(peek()) || "/".equals(peek())) {
            String op = next();
            double right = parseFactor(isFloat);
            if (op.equals("*")) {
                left = left * right;
            } else if (isFloat) {
                left = left / right;
            } else {
                // Both operands are cast to int before dividing. A zero divisor throws
                // ArithmeticException here, while float mode gives an infinity.
                left = (int) left / (int) right;
            }
            left = isFloat ? (float) left : left;
        }
        return left;
    }

    private double parseFactor(boolean isFloat) throws Exception {
        String token = next();
        // Brackets restart at parseSum. There is no unary minus: "-1" fails because '-' is not a
        // number.
        if (token.equals("(")) {
            double value = parseSum(isFloat);
            if (!")".equals(next())) {
                throw error("missing ')'");
            }
            return value;
        }
        try {
            // Integer.parseInt in integer mode, so "2.5" is rejected as not a number there.
            return isFloat ? Float.parseFloat(token) : Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw error("'" + token + "' is not a number");
        }
    }
}

/*
 * Each test runs a formula through calc: Parse2RPN parses it, its expression tree is initialized
 * against an Evaluator and then calculated. The Evaluator is given the shared function factory and
 * a mock data reader, and init must run before calc. Numeric results are compared through
 * BigDecimal compareTo, so scale does not matter.
 */
package kd.epm.eb.business.expr.parse;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.MockDataReader;
import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.business.expr.face.IExpress;

/** Formulas of examine checks and rules: parsed to reverse Polish order, built to a tree and calculated. */
class Parse2RPNTest {

    private static Object calc(String formula) {
        Parse2RPN parse = new Parse2RPN();
        parse.parse(formula);
        IExpress expr = parse.getExpr();
        Evaluator evaluator = new Evaluator();
        evaluator.setFunCalcFactory(FunCalcFactory.getInstance());
        evaluator.setDataReader(new MockDataReader());
        expr.init(evaluator);
        return expr.calc(evaluator);
    }

    private static void assertNumber(String expected, String formula) {
        Object value = calc(formula);
        // compareTo ignores scale, so an expected "7" matches a result printed as "7.0".
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(value))), formula + " = " + value);
    }

    @Test
    void arithmeticKeepsPrecedenceLeftToRightOrderAndParentheses() {
        assertNumber("7", "1+2*3");
        // Subtraction groups from the left: (10-4)-3 = 3, not 10-(4-3) = 9.
        assertNumber("3", "10-4-3");
        assertNumber("9", "(1+2)*3");
        // The minus after the operator is unary, giving 2*(-3).
        assertNumber("-6", "2*-3");
        // Division binds tighter than the comparison: 8/2 = 4, and 4 > 3 gives a Boolean, not a
        // number.
        assertEquals(Boolean.TRUE, calc("8/2>3"));
    }

    @Test
    void conditionTakesTheBranchItsTestChooses() {
        // The IF result joins later arithmetic: 2>1 picks 5, then 5+1 = 6.
        assertNumber("6", "IF(2>1,5,6)+1");
        assertNumber("6", "IF(1>2,5,6)");
        assertNumber("6", "IF(false,5,6)");
    }

    @Test
    void divisionByZeroGivesNoValue() {
        // Division by zero yields null instead of throwing.
        assertNull(calc("1/0"));
    }

    @Test
    void blankFormulaAndSingleAmpersandAreRefused() {
        assertThrows(ParseException.class, () -> new Parse2RPN().parse("  "));
        // A lone "&" is refused, and the message names "&&".
        ParseException e = assertThrows(ParseException.class, () -> new Parse2RPN().parse("2>1&3>4"));
        assertTrue(e.getMessage().contains("&&"), e.getMessage());
        // an unmatched closing bracket is refused, not read forever
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(ParseException.class, () -> new Parse2RPN().parse("1+2]")));
    }

    @Test
    void quotedTextWithoutItsDimensionIsNoMemberGroup() {
        // an examine formula's quoted "Dimension|Member" is a member group; text without the "|" is read as any other operand
        assertDoesNotThrow(() -> new Parse2RPN().parse("@MGE(A01)>0"));
    }
}

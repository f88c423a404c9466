/*
 * Turns formula text into a tree of lambdas in one recursive-descent pass, and the tree is
 * evaluated later against one row. parseSum handles + and -, parseProduct handles * and /, and
 * parseFactor handles signs, parentheses, numbers and field keys. As a result, * and / bind
 * tighter than + and -, and operators of equal rank group from the left. setContext must be called
 * before calculate, and calling it again evaluates the same parsed tree on another row.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Parses the formula of a calculated column: numbers, field keys of the same row, + - * /, unary
 * minus and parentheses, e.g. {@code (price - discount) * qty / 100}. A field key may be written
 * in square brackets.
 */
public class ExpressionParseHelper {

    private ExpressionParseHelper() {
    }

    /**
     * Parsing stops at the first character that cannot be used, so leftover text such as the ')'
     * in "a+b)" counts as a format error.
     */
    public static Iexpression parse(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("公式为空。", "ExpressionParseHelper_0", "epm-eb-common"));
        }
        Parser parser = new Parser(formula);
        Node node = parser.parseSum();
        parser.skipSpaces();
        if (parser.pos < formula.length()) {
            throw parser.error();
        }
        return new Expression(node);
    }

    private interface Node {
        BigDecimal eval(ExpressionContext context);
    }

    private static final class Expression implements Iexpression {
        private final Node root;
        private ExpressionContext context;

        Expression(Node root) {
            this.root = root;
        }

        @Override
        public void setContext(ExpressionContext context) {
            this.context = context;
        }

        @Override
        public BigDecimal calculate() {
            // Field nodes read from the last context that was set. A formula made only of numbers,
            // such as 2*3, never touches the context.
            return root.eval(context);
        }
    }

    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Node parseSum() {
            Node left = parseProduct();
            // Re-wrapping the left node on each pass groups to the left: 8 - 3 - 2 becomes (8 - 3)
            // - 2 = 3, not 7.
            while (true) {
                skipSpaces();
                if (eat('+')) {
                    Node l = left, r = parseProduct();
                    left = c -> l.eval(c).add(r.eval(c));
                } else if (eat('-')) {
                    Node l = left, r = parseProduct();
                    left = c -> l.eval(c).subtract(r.eval(c));
                } else {
                    return left;
                }
            }
        }

        Node parseProduct() {
            Node left = parseFactor();
            while (true) {
                skipSpaces();
                if (eat('*')) {
                    Node l = left, r = parseFactor();
                    left = c -> l.eval(c).multiply(r.eval(c));
                } else if (eat('/')) {
                    Node l = left, r = parseFactor();
                    // Division by zero is checked at evaluation time, so a / b parses fine and
                    // fails only on rows where b is 0. DECIMAL128 keeps 34 significant digits, so
                    // 1 / 3 is rounded instead of throwing.
                    left = c -> {
                        BigDecimal divisor = r.eval(c);
                        if (divisor.signum() == 0) {
                            throw new KDBizException(ResManager.loadKDString("公式除数为零。", "ExpressionParseHelper_1", "epm-eb-common"));
                        }
                        return l.eval(c).divide(divisor, MathContext.DECIMAL128);
                    };
                } else {
                    return left;
                }
            }
        }

        Node parseFactor() {
            skipSpaces();
            // Signs recurse into parseFactor, so they stack: --5 is 5 and -(2+3) is -5. A sign
            // binds only to its own factor, so -2*3 is (-2)*3.
            if (eat('-')) {
                Node inner = parseFactor();
                return c -> inner.eval(c).negate();
            }
            if (eat('+')) {
                return parseFactor();
            }
            if (eat('(')) {
                Node inner = parseSum();
                skipSpaces();
                if (!eat(')')) {
                    throw error();
                }
                return inner;
            }
            int start = pos;
            // A run of digits and dots is passed whole to BigDecimal, so ".5" reads as 0.5.
            // Because digits are read as a number first, a key cannot start with a digit.
            if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                BigDecimal number = new BigDecimal(text.substring(start, pos));
                return c -> number;
            }
            String key;
            // Brackets allow any characters in a key, for example [unit price]. The text up to the
            // first ']' is trimmed and used as the key.
            if (eat('[')) {
                int end = text.indexOf(']', pos);
                if (end < 0) {
                    throw error();
                }
                key = text.substring(pos, end).trim();
                pos = end + 1;
            } else {
                // An unbracketed key is a run of letters, digits and underscores. An empty run, as
                // at the start of "*2", is a format error.
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                    pos++;
                }
                key = text.substring(start, pos);
            }
            if (key.isEmpty()) {
                throw error();
            }
            return c -> c.getValue(key);
        }

        boolean eat(char ch) {
            if (pos < text.length() && text.charAt(pos) == ch) {
                pos++;
                return true;
            }
            return false;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Returns the exception rather than throwing it, so callers write "throw error()". The
         * message includes the whole formula text.
         */
        KDBizException error() {
            return new KDBizException(ResManager.loadResFormat("公式格式错误：%1", "ExpressionParseHelper_2", "epm-eb-common", text));
        }
    }
}

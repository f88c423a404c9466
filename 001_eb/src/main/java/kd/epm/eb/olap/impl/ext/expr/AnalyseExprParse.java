/*
 * Turns a calculated column's expression into a tree of IAnalyseExpr lambdas by recursive descent.
 * parse builds one parser per expression: sum handles + and -, product handles * and /, and factor
 * handles parentheses, unary minus, numbers and [dim].[member] references. As a result, * and /
 * bind tighter than + and -, and operators of one level group from the left. The parser's only
 * state is the read position pos, which every step moves past whitespace through peek. An
 * IllegalArgumentException while parsing, or text left over after the top sum, yields an
 * EmptyExpr. Values are worked out later, when calc runs the built lambdas against one cell's key.
 */
package kd.epm.eb.olap.impl.ext.expr;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.EmptyExpr;
import kd.epm.eb.olap.impl.metadata.DataRow;

/**
 * Parses the expression of a calculated column of an analysis grid: numbers, + - * /, parentheses
 * and member references [Dimension].[Member] (the cell with that member in place of its own). An
 * expression with anything else (e.g. column variables) gives an EmptyExpr.
 */
public class AnalyseExprParse {

    private final String text;
    private final IModelCacheHelper modelCache;
    /**
     * Index of the next unread character; peek, expect and bracket only move it forward.
     */
    private int pos;

    private AnalyseExprParse(String text, IModelCacheHelper modelCache) {
        this.text = text;
        this.modelCache = modelCache;
    }

    public static IAnalyseExpr parse(DataRow dataRow, IModelCacheHelper modelCache, Map<String, IDataRow> dataRowMap, Map<String, String> dimMembers) {
        String expression = dataRow == null ? null : dataRow.getExpression();
        // A null row or a null or blank expression gives EmptyExpr without parsing.
        if (expression == null || expression.trim().isEmpty()) {
            return new EmptyExpr();
        }
        AnalyseExprParse parser = new AnalyseExprParse(expression, modelCache);
        try {
            IAnalyseExpr expr = parser.sum();
            parser.skipBlank();
            // A parse must consume the whole text: "1 + 2 )" stops after 2 and leaves ")" unread,
            // so it gives EmptyExpr.
            return parser.pos == parser.text.length() ? expr : new EmptyExpr();
        } catch (IllegalArgumentException e) {
            return new EmptyExpr();
        }
    }

    /**
     * Each pass folds the next product into left, so "10 - 3 - 2" becomes (10 - 3) - 2 = 5.
     */
    private IAnalyseExpr sum() {
        IAnalyseExpr left = product();
        while (true) {
            char oper = peek();
            if (oper != '+' && oper != '-') {
                return left;
            }
            pos++;
            left = binary(left, product(), oper);
        }
    }

    private IAnalyseExpr product() {
        IAnalyseExpr left = factor();
        while (true) {
            char oper = peek();
            if (oper != '*' && oper != '/') {
                return left;
            }
            pos++;
            left = binary(left, factor(), oper);
        }
    }

    private IAnalyseExpr factor() {
        char c = peek();
        if (c == '(') {
            pos++;
            IAnalyseExpr inner = sum();
            expect(')');
            return inner;
        }
        // Unary minus applies to one factor, so "-2 * 3" is (-2) * 3 and "--4" is 4.
        if (c == '-') {
            pos++;
            IAnalyseExpr operand = factor();
            return (key, dataMap, dimIndexMap) -> toDecimal(operand.calc(key, dataMap, dimIndexMap)).negate();
        }
        if (c == '[') {
            String dim = bracket();
            expect('.');
            String member = bracket();
            // Names are checked against the model only when a cache is given; without one, any
            // name is accepted here and one that finds no cell at calc time yields null, which
            // arithmetic reads as 0.
            if (modelCache != null && (modelCache.getDimension(dim) == null || modelCache.getMember(dim, member) == null)) {
                throw new IllegalArgumentException("unknown member " + dim + "." + member);
            }
            return (key, dataMap, dimIndexMap) -> memberValue(key, dataMap, dimIndexMap, dim, member);
        }
        // Digits and dots are collected without checking their shape; new BigDecimal then rejects
        // text such as "1..2".
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        if (start == pos) {
            throw new IllegalArgumentException("unexpected text at " + pos);
        }
        BigDecimal number = new BigDecimal(text.substring(start, pos));
        return (key, dataMap, dimIndexMap) -> number;
    }

    /**
     * Reads one bracketed name, trimmed; the first ']' closes it, so a name cannot itself hold
     * ']'.
     */
    private String bracket() {
        expect('[');
        int end = text.indexOf(']', pos);
        if (end < 0) {
            throw new IllegalArgumentException("unclosed [");
        }
        String name = text.substring(pos, end).trim();
        pos = end + 1;
        return name;
    }

    private void expect(char c) {
        if (peek() != c) {
            throw new IllegalArgumentException("expected " + c + " at " + pos);
        }
        pos++;
    }

    /**
     * Returns '\0' at the end of the text, so no operator or bracket test matches there.
     */
    private char peek() {
        skipBlank();
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void skipBlank() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Both operands are evaluated on every calc call, and null or "" counts as 0, so
     * "[Period].[Q1] + 5" gives 5 for a cell with no Q1 value.
     */
    private static IAnalyseExpr binary(IAnalyseExpr left, IAnalyseExpr right, char oper) {
        return (key, dataMap, dimIndexMap) -> {
            BigDecimal a = toDecimal(left.calc(key, dataMap, dimIndexMap));
            BigDecimal b = toDecimal(right.calc(key, dataMap, dimIndexMap));
            switch (oper) {
                case '+':
                    return a.add(b);
                case '-':
                    return a.subtract(b);
                case '*':
                    return a.multiply(b);
                default:
                    // Division by zero throws when calc runs, not while parsing, so parse cannot
                    // turn it into EmptyExpr.
                    if (b.signum() == 0) {
                        throw new ArithmeticException("/ by zero");
                    }
                    return a.divide(b, MathContext.DECIMAL128);
            }
        };
    }

    /**
     * The value of the cell of the key with the member in place of the key's member of its
     * dimension.
     */
    private static Object memberValue(MembersKey key, Map<MembersKey, IKDCell> dataMap, Map<String, Integer> dimIndexMap, String dim, String member) {
        Integer index = dimIndexMap.get(dim);
        if (index == null || key == null || key.getKeys() == null) {
            return null;
        }
        // The key is copied before a slot is replaced, so the caller's key keeps its own members.
        Object[] keys = key.getKeys().clone();
        // positions count from 1; keys without a leading slot hold the first dimension at 0
        int position = keys.length > dimIndexMap.size() ? index : index - 1;
        if (position < 0 || position >= keys.length) {
            return null;
        }
        // Example: three dimensions mapped to positions 1 to 3 and a three-slot key [E1, Q2,
        // Sales]; a reference to the dimension at position 2 with member Q1 looks up [E1, Q1,
        // Sales].
        keys[position] = member;
        IKDCell cell = dataMap.get(new MembersKey(keys));
        return cell == null || cell.getValue() == null ? null : cell.getValue().getValue();
    }

    /**
     * BigDecimal values pass through; anything else goes through its trimmed text, so a
     * non-numeric string throws NumberFormatException when calc runs.
     */
    private static BigDecimal toDecimal(Object value) {
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}

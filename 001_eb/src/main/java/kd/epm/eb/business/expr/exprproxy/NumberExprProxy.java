/*
 * Recognizes plain decimal literals with an optional leading minus sign and wraps the trimmed text
 * in a NumberExpr; check is get followed by a null test.
 */
package kd.epm.eb.business.expr.exprproxy;

import kd.epm.eb.business.expr.expr.NumberExpr;

public class NumberExprProxy {
    /**
     * 验证是否是数字表达式
     *
     * @param numericStr
     * @return
     */
    public static boolean check(String numericStr) {
        NumberExpr expr = get(numericStr);
        return (expr != null);
    }

    /**
     * 获取数字表达式
     *
     * @param numericStr
     * @return
     */
    public static NumberExpr get(String numericStr) {
        if (numericStr == null) {
            return null;
        }
        String _numericStr = numericStr.trim();
        if (_numericStr.length() == 0) {
            return null;
        }
        // parse receives the untrimmed text and trims it again itself.
        return parse(numericStr);
    }

    private static NumberExpr parse(String numericStr) {
        if (numericStr == null) {
            return null;
        }
        String _numericStr = numericStr.trim();
        if (_numericStr.length() == 0) {
            return null;
        }
        boolean isMinus = false;
        if (_numericStr.startsWith("-")) {
            isMinus = true;
        }
        // Scanning starts after a leading -, so -12.5 checks 12.5. A +, an inner space or an
        // exponent such as 1e3 makes it return null.
        int index = isMinus ? 1 : 0;
        int in = _numericStr.length();
        char _char;
        for (int i = index; i < in; i++) {
            _char = _numericStr.charAt(i);
            if (!Character.isDigit(_char) && '.' != _char) {
                return null;
            }
        }
        return new NumberExpr(_numericStr);
    }
}

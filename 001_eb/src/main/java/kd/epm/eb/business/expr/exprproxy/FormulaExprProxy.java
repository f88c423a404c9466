/*
 * Placeholder for formula expressions: check always answers false and get always returns null,
 * whatever the input.
 */
package kd.epm.eb.business.expr.exprproxy;

import kd.epm.eb.business.expr.expr.FormulaExpr;

/**
 * 公式
 */
@Deprecated
public class FormulaExprProxy {
    /**
     * 验证是否是
     *
     * @param functionStr
     * @return
     */
    public static boolean check(String functionStr) {
        return false;
    }

    public static FormulaExpr get(String functionStr) {
        return null;
    }
}

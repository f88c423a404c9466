/*
 * Accepts any non-empty text as a member set expression tagged MSE and returns a new MemberSetExpr
 * that carries nothing from the text.
 */
package kd.epm.eb.business.expr.exprproxy;

import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.expr.AbstractProxy;
import kd.epm.eb.business.expr.expr.MemberSetExpr;
import kd.epm.eb.common.utils.StringUtils;

public class MemberSetExprProxy extends AbstractProxy {

    public final static String TAG = "MSE";

    /**
     * 验证是否是
     *
     * @param exprStr
     * @return
     */
    public static boolean check(String exprStr) {
        // Calls parse directly, so empty text throws here, and every other text answers true.
        MemberSetExpr expr = parse(exprStr);
        return expr != null;
    }

    public static MemberSetExpr get(String exprStr) {
        MemberSetExpr expr = null;
        try {
            // Empty text is logged and gives null; any other text gives an empty MemberSetExpr.
            expr = parse(exprStr);
        } catch (Exception ex) {
            logger.error("parse function error:" + exprStr, ex);
        }
        return expr;
    }

    private static MemberSetExpr parse(String exprStr) throws ParseException {
        if (StringUtils.isEmpty(exprStr)) {
            throw new ParseException("exprStr is null.");
        }
        MemberSetExpr memberSetExpr = new MemberSetExpr();

        return memberSetExpr;
    }
}

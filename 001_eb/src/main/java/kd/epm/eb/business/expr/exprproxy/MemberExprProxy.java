/*
 * Wraps member expressions tagged ME, but parse builds nothing: it throws for empty text and
 * returns null for anything else.
 */
package kd.epm.eb.business.expr.exprproxy;

import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.expr.AbstractProxy;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.common.utils.StringUtils;

public class MemberExprProxy extends AbstractProxy {
    private static final String TAG = "ME";

    public static String getTag() {
        return TAG;
    }

    /**
     * 验证是否是
     *
     * @param exprStr
     * @return
     */
    public static boolean check(String exprStr) {
        // Calls parse directly, so empty text raises the exception instead of returning false, and
        // any other text gives false.
        MemberExpr expr = parse(exprStr);
        return expr != null;
    }

    public static MemberExpr get(String exprStr) {
        MemberExpr expr = null;
        try {
            // Empty text is logged; every input yields null.
            expr = parse(exprStr);
        } catch (Exception ex) {
            logger.error("parse MemberExpr error:" + exprStr, ex);
        }
        return expr;
    }

    private static MemberExpr parse(String exprStr) throws ParseException {
        if (StringUtils.isEmpty(exprStr)) {
            throw new ParseException("error MemberExpr or MemberExpr is null.");
        }
        return null;
    }
}

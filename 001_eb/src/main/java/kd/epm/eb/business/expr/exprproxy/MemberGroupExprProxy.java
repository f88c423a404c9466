/*
 * Turns a tagged member group such as @MGE(tpl|1001#Entity|E01,Account|A01) into a
 * MemberGroupExpr. The result holds an optional template id and one MemberExpr per
 * dimension|member pair. check calls get, which calls parse and turns any exception into a logged
 * null.
 */
package kd.epm.eb.business.expr.exprproxy;

import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.expr.AbstractProxy;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.common.utils.StringUtils;

public class MemberGroupExprProxy extends AbstractProxy {

    public static final String TAG = "MGE";

    /**
     * 验证是否是
     *
     * @param exprStr
     * @return
     */
    public static boolean check(String exprStr) {
        MemberGroupExpr expr = get(exprStr);
        return expr != null;
    }

    public static MemberGroupExpr get(String exprStr) {
        MemberGroupExpr expr = null;
        try {
            expr = parse(exprStr);
        } catch (Exception ex) {
            logger.error("parse MemberGroupExpr error:" + exprStr, ex);
        }
        return expr;
    }

    public static MemberGroupExpr parse(String exprStr) throws ParseException {
        if (StringUtils.isEmpty(exprStr)) {
            return null;
        }
        String _exprStr = exprStr.trim();
        int index = _exprStr.indexOf("(");
        // index < 1 covers both a missing ( and a ( at the very start, where no tag can sit before
        // it.
        if (index < 1) {
            return null;
        }
        // The first character is skipped without being checked; the rest up to ( must be exactly
        // MGE.
        String exprTag = _exprStr.substring(1, index);
        if (!(exprTag.equals(TAG) && _exprStr.endsWith(")"))) {
            return null;
        }
        MemberGroupExpr memberGroupExpr = new MemberGroupExpr();
        String membStr = _exprStr.substring(index + 1, _exprStr.length() - 1);
        int templateEnd = membStr.indexOf('#');
        // Text before the first # is the template part, and its second |-separated piece is read
        // as a long, so tpl|1001 gives 1001. A piece that is not a number makes Long.parseLong
        // throw.
        if (templateEnd != -1) {
            String templateString = membStr.substring(0, templateEnd);
            long templateId = Long.parseLong(templateString.split("\\|")[1]);
            memberGroupExpr.setTemplateId(templateId);
            membStr = membStr.substring(templateEnd + 1);
        }
        // Each comma-separated item is dimension|member, and pieces after a second | are ignored,
        // so A|B|C gives dimension A and member B. An empty list such as @MGE() also fails at the
        // [1] lookup.
        String[] dimGrops = membStr.split(",");
        for (String dimMembStr : dimGrops) {
            // Each pair needs a "|". Without one, indexing [1] throws
            // ArrayIndexOutOfBoundsException, which get() logs and turns into null.
            String dimNum = dimMembStr.split("\\|")[0];
            String membNum = dimMembStr.split("\\|")[1];
            MemberExpr membExpr = new MemberExpr();
            membExpr.setDimNumber(dimNum);
            membExpr.setNumber(membNum);
            memberGroupExpr.addMember(membExpr);
        }
        return memberGroupExpr;
    }
}

/*
 * Reads the form IF[condition]{trueExpr} with an optional ELSE{falseExpr} into a ConditionExpr.
 * get trims the text and checks it against the pattern. parse then makes three passes that share
 * one running index. They take the text between the first [ and the first {, then the first
 * balanced {...} block, then the next balanced {...} block. Each part is parsed by
 * ScriptParseUtils.
 */
package kd.epm.eb.business.expr.exprproxy;

import java.util.List;

import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.expr.AbstractProxy;
import kd.epm.eb.business.expr.expr.ConditionExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;

/**
 * IF[condationExpr]{TrueExpr}ELSE{FalseExpr}
 */
@Deprecated
public class ConditionExprProxy extends AbstractProxy {
    /**
     * Case-sensitive and anchored by matches(). Spaces are allowed between the parts, and the ELSE
     * block may be left out.
     */
    public static final String CONDITION_KEY = "^IF\\s*\\[.+\\]\\s*\\{.*\\}(\\s*ELSE\\s*\\{.*\\})?";

    /**
     * 验证是否是
     *
     * @param formulaStr
     * @return
     * @throws ParseException
     */
    public static boolean check(String formulaStr) throws ParseException {
        ConditionExpr expr = get(formulaStr);
        return expr != null;
    }

    public static ConditionExpr get(String formulaStr) throws ParseException {
        if (formulaStr == null || formulaStr.trim().length() == 0) {
            return null;
        }
        String _formulaStr = formulaStr.trim();
        if (!_formulaStr.matches(CONDITION_KEY)) {
            return null;
        }
        return parse(_formulaStr);
    }

    private static ConditionExpr parse(String formulaStr) throws ParseException {
        if (formulaStr == null) {
            return null;
        }
        int index = 0;
        int _char;
        int count = formulaStr.length();
        int bracket = 0;
        int brace = 0;
        StringBuilder conditionStr = new StringBuilder();
        StringBuilder leftStr = new StringBuilder();
        StringBuilder rightStr = new StringBuilder();
        ScriptParseUtils utils = new ScriptParseUtils();
        ConditionExpr expr = new ConditionExpr();
        // Collects the condition up to the first {. A ] lowers the depth before the check and a [
        // raises it after, so the outer brackets are not copied while nested ones are. A { inside
        // the condition would end this pass early.
        for (; index < count; index++) {
            _char = formulaStr.charAt(index);
            if (_char == ']') {
                bracket--;
            }
            if (_char == '{') {
                break;
            }
            if (bracket > 0) {
                conditionStr.append((char) _char);
            }
            if (_char == '[') {
                bracket++;
            }
        }
        // An empty parse result leaves the condition unset rather than failing.
        List<IExpress> exprs = utils.prase(conditionStr.toString().trim());
        if (exprs != null && !exprs.isEmpty()) {
            expr.setCondition(exprs.get(0));
        }
        // index still points at the first {, so brace becomes 1 on it. The pass stops at the }
        // that brings brace back to 0, and nested braces are copied. For IF[a>1]{b}ELSE{c} this
        // collects b.
        for (; index < count; index++) {
            _char = formulaStr.charAt(index);
            if (_char == '}' && --brace == 0) {
                break;
            }
            if (brace > 0) {
                leftStr.append((char) _char);
            }
            if (_char == '{') {
                brace++;
            }
        }
        exprs = utils.prase(leftStr.toString().trim());
        if (exprs == null || exprs.isEmpty()) {
            throw new ParseException("error left express : " + leftStr);
        }
        expr.setLefts(exprs);
        // Steps past the closing } so the next pass starts at depth 0.
        index++;
        //剩余部分
        brace = 0;
        // Characters before the next {, such as ELSE, are skipped because brace is still 0. For
        // IF[a>1]{b}ELSE{c} this collects c.
        for (; index < count; index++) {
            _char = formulaStr.charAt(index);
            if (_char == '}' && --brace == 0) {
                break;
            }
            if (brace > 0) {
                rightStr.append((char) _char);
            }
            if (_char == '{') {
                brace++;
            }
        }
        // With no ELSE block, rightStr stays empty and the rights are left unset.
        if (rightStr.length() > 0) {
            exprs = utils.prase(rightStr.toString().trim());
            if (exprs == null || exprs.isEmpty()) {
                throw new ParseException("error else express : " + rightStr);
            }
            expr.setRights(exprs);
        }
        return expr;
    }
}

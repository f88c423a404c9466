/*
 * Recognizes the case-insensitive form IF(condition, trueExpr, falseExpr) and turns it into a
 * ConditionExpr. get trims and pattern-checks the text, then parse walks the inner text and cuts
 * it at commas outside parentheses. The first piece becomes the condition and the second becomes
 * the left (true) list. The text after the last comma becomes the right (false) list, and each
 * piece is parsed by ScriptParseUtils. check is get followed by a null test.
 */
package kd.epm.eb.business.expr.exprproxy;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.expr.AbstractProxy;
import kd.epm.eb.business.expr.expr.ConditionExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;

/**
 * IF(condationExpr,true_Expr, false_Expr)
 */
public class ConditionExpr2Proxy extends AbstractProxy {
    /**
     * Must match the whole trimmed text. Only the IF( prefix and the closing ) are checked here;
     * parse checks the argument count.
     */
    public static final String CONDITION_KEY = "^(?i)IF\\(.*?\\)$";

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
        // Strips IF( and the final ), so IF(a>1,b,c) leaves a>1,b,c.
        formulaStr = formulaStr.substring(3, formulaStr.length() - 1);
        ConditionExpr conexpr = new ConditionExpr();
        int _char;
        int count = formulaStr.length();
        int bracket = 0;
        int brace = 0;
        StringBuilder conditionStr = new StringBuilder();
        ScriptParseUtils utils = new ScriptParseUtils();
        // Counts the top-level commas seen so far, which also tells which argument the current
        // piece is: 0 is the condition, 1 the true branch and 2 the false branch.
        int tag = 0;
        for (int index = 0; index < count; index++) {
            _char = formulaStr.charAt(index);
            if (_char == '(') {
                bracket++;
            }
            if (_char == ')') {
                bracket--;
            }
            // Negative depth means a ")" closed more than was opened inside the arguments, so the
            // text is not a single IF call and null is returned.
            if (bracket < 0) {
                return null;
            }
            if (bracket == 0 && _char == ',') {
                if (conditionStr.length() > 0) {
                    List<IExpress> exprs = utils.prase(conditionStr.toString().trim());
                    // Only the first parsed expression becomes the condition, and an empty result
                    // leaves it unset rather than failing. The true branch keeps the whole list.
                    if (tag == 0) {
                        if (exprs != null && !exprs.isEmpty()) {
                            conexpr.setCondition(exprs.get(0));
                        }
                    } else if (tag == 1) {
                        if (exprs == null || exprs.isEmpty()) {
                            throw new ParseException("error left express : " + conditionStr);
                        }
                        conexpr.setLefts(exprs);
                    } else {
                        // A non-empty piece that ends at a third top-level comma is a fourth
                        // argument and fails here.
                        throw new kd.epm.eb.business.expr.ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查", "ConditionProxy_0", "epm-eb-olap"));
                    }
                }
                tag++;
                conditionStr.setLength(0);
            } else {
                conditionStr.append((char) _char);
            }
        }
        // Exactly two top-level commas are needed, as in IF(a>1,b,c). An empty piece, such as the
        // middle of IF(a,,c), still counts its comma but leaves that branch unset.
        if (tag != 2) {
            throw new kd.epm.eb.business.expr.ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查", "ConditionProxy_0", "epm-eb-olap"));
        }
        // What follows the second comma is the false branch; if it is empty, the rights stay
        // unset.
        if (conditionStr.length() > 0) {
            List<IExpress> exprs = utils.prase(conditionStr.toString().trim());
            if (exprs == null || exprs.isEmpty()) {
                throw new ParseException("error right express : " + conditionStr);
            }
            conexpr.setRights(exprs);
        }
        return conexpr;
    }
}

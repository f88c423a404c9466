/*
 * Recognizes a case-insensitive OR(x,y) call and builds a FunctionExpr named OR from it. check
 * delegates to get, which trims the text and rejects it when it is blank or not shaped like
 * OR(...). get then hands the text to parse, which cuts the inner text at commas outside
 * parentheses. Each piece is turned into an expression through ScriptParseUtils, and exactly two
 * arguments are required.
 */
package kd.epm.eb.business.expr.exprproxy;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;

public class OrExprProxy {
    /**
     * The pattern must match the whole trimmed text. (?i) also admits or(...), but parse always
     * names the built expression OR.
     */
    public static final String CONDITION_KEY = "^(?i)OR\\(.*?\\)$";

    /**
     * 验证是否是OR表达式
     *
     * @param formulaStr
     * @return
     * @throws ParseException
     */
    public static boolean check(String formulaStr) throws ParseException {
        FunctionExpr expr = get(formulaStr);
        return expr != null;
    }

    /**
     * 获取OR表达式
     *
     * @param formulaStr
     * @return
     * @throws ParseException
     */
    public static FunctionExpr get(String formulaStr) throws ParseException {
        if (formulaStr == null || formulaStr.trim().length() == 0) {
            return null;
        }
        String _formulaStr = formulaStr.trim();
        if (!_formulaStr.matches(CONDITION_KEY)) {
            return null;
        }
        return parse(_formulaStr);
    }

    private static FunctionExpr parse(String formulaStr) throws ParseException {
        if (formulaStr == null) {
            return null;
        }
        // Drops the three characters of OR( and the final ), so OR(a>1,f(b,c)) leaves a>1,f(b,c).
        formulaStr = formulaStr.substring(3, formulaStr.length() - 1);
        FunctionExpr expr = new FunctionExpr();
        expr.setFunctionName("OR");
        expr.setParams(Lists.newArrayListWithExpectedSize(2));
        int _char;
        int count = formulaStr.length();
        int bracket = 0;
        int brace = 0;
        StringBuilder paramStr = new StringBuilder();
        ScriptParseUtils utils = new ScriptParseUtils();
        int paramSize = 0;
        for (int index = 0; index < count; index++) {
            _char = formulaStr.charAt(index);
            if (_char == '(') {
                bracket++;
            }
            if (_char == ')') {
                bracket--;
            }
            // A ")" with no matching "(" closes the OR call before the end of the text, so the
            // text is not a single OR expression.
            if (bracket < 0) {
                return null;
            }
            // Only a comma at depth 0 ends an argument, so in a>1,f(b,c) the pieces are a>1 and
            // f(b,c). Only parentheses are counted, not [] or {}. An empty piece is skipped, but
            // its comma still counts.
            if (bracket == 0 && _char == ',') {
                if (paramStr.length() > 0) {
                    List<IExpress> exprs = utils.prase(paramStr.toString().trim());
                    expr.getParams().add(exprs.get(0));
                }
                paramSize++;
                paramStr.setLength(0);
            } else {
                paramStr.append((char) _char);
            }

        }
        // One top-level comma means exactly two arguments. No comma, or two or more, raises the
        // localized parse error.
        if (paramSize != 1) {
            throw new kd.epm.eb.business.expr.ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查", "ConditionProxy_0", "epm-eb-olap"));
        }
        // The text after the last comma is the second argument. Only the first expression parsed
        // from each piece is kept as a parameter.
        if (paramStr.length() > 0) {
            List<IExpress> exprs = utils.prase(paramStr.toString().trim());
            expr.getParams().add(exprs.get(0));
        }
        return expr;
    }
}

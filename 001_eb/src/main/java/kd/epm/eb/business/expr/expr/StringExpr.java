/*
 * Holds a quoted text literal of a formula. The constructor strips one pair of outer quotes.
 * doCalc returns the bare text, while toString, toOlap, getCacheKey and the panel all use the text
 * quoted again.
 */
package kd.epm.eb.business.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.utils.ExprUtils;

/**
 * 字符串表达式：公式中用单引号括起的文本，如 'abc'。
 */
public class StringExpr extends AbstractExpr {

    /**
     * 引号内的文本
     */
    private String value;

    public StringExpr() {
        super();
    }

    /**
     * @param text 公式中的写法；两端的单引号去掉后保存
     */
    public StringExpr(String text) {
        super();
        // The length check keeps a lone quote as it is. Only the outer pair goes: 'abc' gives abc,
        // '' gives an empty string, and abc stays abc.
        if (text != null && text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            text = text.substring(1, text.length() - 1);
        }
        this.value = text;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null value prints as '', so the no-argument instance and StringExpr("''") share a
        // cache key, though doCalc returns null for the first and "" for the second.
        return "'" + (value == null ? "" : value) + "'";
    }

    @Override
    public String toOlap() {
        return toString();
    }

    @Override
    public Type getReturnType() {
        return Type.String;
    }

    @Override
    public Object doCalc(Evaluator evaluator) {
        return value;
    }

    @Override
    public String getCacheKey() {
        return toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprUtils.appendStringPanel(env, panels, toString());
        return panels;
    }
}

/*
 * Helpers that build display panels from parsed expressions and choose a metric's value type. The
 * panel helpers add to a list the caller owns, and each new panel takes a fresh key from the
 * shared PanelEnvironment.
 */
package kd.epm.eb.business.expr.utils;

import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * @Title ExprUtils
 * @Description 解析辅助类
 */
public class ExprUtils {

    public static void appendStringPanel(PanelEnvironment env, List<ExprPanel> panels, String showString) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelTypeEnum.String, false);
        panel.setShowString(showString);
        panels.add(panel);
    }

    /**
     * When brackets are requested, they are separate String panels placed around the operand's
     * panels, so the list receives '(', then every panel left produces, then ')'.
     */
    public static void appendPartPanel(PanelEnvironment env, List<ExprPanel> panels, boolean addParenthesis, IExpress left) {
        // 生成（XX+YY）-> 可能left过 value panel后需要加（包括起来）
        if (addParenthesis) {
            ExprUtils.appendStringPanel(env, panels, "(");
        }

        // 生成面板
        panels.addAll(left.toPanel(env));
        if (addParenthesis) {
            ExprUtils.appendStringPanel(env, panels, ")");
        }
    }

    // 获取指标的返回类型
    public static Type analyzeReturnType(Member member) {
        String datatype = member.getDatatype();
        // Any data type that MetricDataTypeEnum does not treat as a number falls back to
        // Type.String.
        if (MetricDataTypeEnum.isNumber(datatype)) {
            return Type.Number;
        }
        return Type.String;
    }
}

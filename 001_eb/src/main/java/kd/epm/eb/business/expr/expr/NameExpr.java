/*
 * Holds a bare name, such as a variable name, as a string-valued expression. Evaluation returns
 * the name text itself, and parse wraps any given text in a new instance. The panel view shows the
 * name as plain text.
 */
package kd.epm.eb.business.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.utils.ExprUtils;

/**
 * 名称表达式
 *
 */
public class NameExpr extends AbstractExpr {


    /**
     * 名称，特指变量之类
     */
    private String name = null;

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }


    public NameExpr(){

    }

    public NameExpr(String name){
        this.name = name;
    }
    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public IExpress parse(String express) {
        return new NameExpr(express);
    }


    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {

        List<ExprPanel> panels = Lists.newLinkedList();
        ExprUtils.appendStringPanel(env, panels, this.name);
        return panels;
    }

    /**
     * No lookup happens here; the name is the value, which matches the String return type.
     */
    @Override
    public Object doCalc(Evaluator evaluator) {
        return this.name;
    }

    @Override
    public Type getReturnType() {
        return Type.String;
    }




}

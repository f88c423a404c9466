/*
 * Holds the parts of a conditional expression: one condition and two lists of expressions for the
 * left and right branches. It only stores them through getters and setters and adds no evaluation
 * or rendering of its own.
 */
package kd.epm.eb.business.expr.expr;

import java.util.List;

import kd.epm.eb.business.expr.face.IExpress;

/**
 * 三元操作表达式
 *
 */
public class TernaryOperExpr extends AbstractExpr {

    private IExpress condition = null;

    private List<IExpress> lefts = null;

    private List<IExpress> rights = null;


    public IExpress getCondition() {
        return condition;
    }
    public void setCondition(IExpress condition) {
        this.condition = condition;
    }


    public List<IExpress> getLefts() {
        return lefts;
    }
    public void setLefts(List<IExpress> lefts) {
        this.lefts = lefts;
    }


    public List<IExpress> getRights() {
        return rights;
    }
    public void setRights(List<IExpress> rights) {
        this.rights = rights;
    }









}

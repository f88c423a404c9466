/*
 * Base for expression nodes that supplies defaults for the IExpress members many nodes do not
 * need: toOlap throws a KDBizException, fromJson does nothing and parse returns null. It also
 * keeps a top flag written by setTop.
 */
package kd.epm.eb.business.expr.expr;

import java.io.Serializable;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.face.IExpress;

public abstract class AbstractExpr implements IExpress, Cloneable, Serializable {

    private boolean top;

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public String toOlap() {
        throw new KDBizException("unused method [kd.epm.eb.business.expr.expr.AbstractExpr.toOlap]. ");
    }

    @Override
    public void fromJson(String json) {
    }

    @Override
    public IExpress parse(String express) {
        return null;
    }

    @Override
    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean getTop() {
        return this.top;
    }
}

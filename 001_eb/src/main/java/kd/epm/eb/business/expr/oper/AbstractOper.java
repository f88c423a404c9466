/*
 * Base for operator tokens: each one gives its OperationType id and its source symbol.
 */
package kd.epm.eb.business.expr.oper;

public abstract class AbstractOper extends OperationType{

    public abstract int getSID();

    public abstract String getOper();
}

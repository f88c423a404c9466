/*
 * Base for expressions built around an operator, holding that operator and deriving the return
 * type from its SID through AbstractOper.
 */
package kd.epm.eb.business.expr.expr;

import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.oper.AbstractOper;

/**
 * 操作表达式
 *
 */
public abstract class OperationExpr extends AbstractExpr{

    private AbstractOper operType;

    public AbstractOper getOperType() {
        return operType;
    }
    public void setOperType(AbstractOper operType) {
        this.operType = operType;
    }

    public OperationExpr(AbstractOper operType){
        this.operType = operType;
    }

    @Override
    public Type getReturnType() {
        // The return type depends only on the operator's SID, not on the operands.
        AbstractOper operType = this.operType;

        return AbstractOper.getReturnType(this.operType.getSID());
    }

}

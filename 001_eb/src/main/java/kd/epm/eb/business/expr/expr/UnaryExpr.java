/*
 * Applies one operator to a single operand and prints it as the operator symbol followed by the
 * operand.
 */
package kd.epm.eb.business.expr.expr;

import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.oper.AbstractOper;
import kd.epm.eb.business.expr.oper.OperationType;

/**
 * 一元表达式
 *
 */
public class UnaryExpr extends OperationExpr {

    public UnaryExpr(AbstractOper operType){
        super(operType);
    }

    /**
     * 表达式
     */
    private IExpress expr;

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();

        // 优先级低于自己时，才加括号
        str.append(this.getOperType().getOper());
        // Only a binary operand can get parentheses, when comparePRI of this operator against the
        // operand's operator is zero or less; any other operand prints bare. The operand must be
        // set before toString.
        if (this.expr instanceof BinaryExpr) {
            BinaryExpr binary = (BinaryExpr) this.expr;
            if (OperationType.comparePRI(this.getOperType().getSID(), binary.getOperType().getSID()) <= 0) {
                str.append("(").append(this.expr.toString()).append(")");
            } else {
                str.append(this.expr.toString());
            }
        } else {
            str.append(this.expr.toString());
        }

        return str.toString();
    }


    public IExpress getExpr(){
        return this.expr;
    }

    public void setExpr(IExpress expr){
        this.expr = expr;
    }




}

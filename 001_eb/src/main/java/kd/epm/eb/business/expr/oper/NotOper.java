/*
 * Operator token for "NOT" carrying LOGIC_NOT_OP, the same id and symbol as LogicNotOper.
 */
package kd.epm.eb.business.expr.oper;

/**
 * 逻辑非运算符（NOT） Logical NOT Operator
 */
public class NotOper extends AbstractOper{

	public static final int sid = LOGIC_NOT_OP;
	
	public static final String OPER="NOT";

	@Override
	public int getSID() {
		return sid;
	}

	@Override
	public String getOper() {
		return OPER;
	}

    @Override
    public String toString() {
        return "NOT";
    }

}

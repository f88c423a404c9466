/*
 * Operator token for "||"; LOGIC_OR_OP ranks 1, just above assignment, and returns Boolean.
 */
package kd.epm.eb.business.expr.oper;

/**
* 逻辑或运算符（||） Logical OR Operator
*/
public class LogicOrOper extends AbstractOper{

	public static final int sid = LOGIC_OR_OP;
	
	public static final String OPER="||";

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
        return getOper();
    }

}

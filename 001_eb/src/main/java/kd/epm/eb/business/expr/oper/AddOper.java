/*
 * Operator token for "+"; its ADD_OP id ranks with subtraction in OperationType and yields a
 * Number.
 */
package kd.epm.eb.business.expr.oper;

/**
* 加号 +
*/
public class AddOper extends AbstractOper{

	public static final int sid = ADD_OP;
	
	public static final String OPER="+";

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
        return "+";
    }

}

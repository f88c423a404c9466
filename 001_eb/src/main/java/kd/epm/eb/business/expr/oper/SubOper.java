/*
 * Operator token for "-"; SUB_OP ranks 4 alongside addition and yields a Number.
 */
package kd.epm.eb.business.expr.oper;

/**
* 减号 -
*/
public class SubOper extends AbstractOper{

	public static final int sid = SUB_OP;
	
	public static final String OPER="-";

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
        return "-";
    }

}

/*
 * Operator token for "*"; MULTIPLY_OP ranks 5, above addition, so comparePRI against ADD_OP is
 * positive.
 */
package kd.epm.eb.business.expr.oper;

/**
* 乘号 *
*/
public class MultiplyOper extends AbstractOper{

	public static final int sid = MULTIPLY_OP;
	
	public static final String OPER="*";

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
        return "*";
    }

}

/*
 * Operator token for "^" with POWER_OP, ranked 7, just below parentheses, and returning Number.
 */
package kd.epm.eb.business.expr.oper;

/**
* 乘方运算符
*/
public class PowerOper extends AbstractOper{

	public static final int sid = POWER_OP;
	
	public static final String OPER="^";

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
        return "^";
    }

}

/*
 * Operator token for "/"; its DIV_OP id shares rank 5 with multiply and mod and returns Number.
 */
package kd.epm.eb.business.expr.oper;

/**
* 除号 /
*/
public class DivOper extends AbstractOper{

	public static final int sid = DIV_OP;
	
	public static final String OPER="/";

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
        return "/";
    }

}

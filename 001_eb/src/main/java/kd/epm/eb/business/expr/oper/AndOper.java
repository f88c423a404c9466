/*
 * Operator token for "&"; it carries the LOGIC_AND_OP id, so it ranks and types exactly like "&&".
 */
package kd.epm.eb.business.expr.oper;

/**
* 按位与运算符（&）
*/
public class AndOper extends AbstractOper{

	public static final int sid = LOGIC_AND_OP;
	
	public static final String OPER="&";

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
        return "&";
    }

}

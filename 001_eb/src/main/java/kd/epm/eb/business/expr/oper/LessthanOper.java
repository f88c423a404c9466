/*
 * Operator token for "<"; LESSTHAN_OP is ranked with the comparisons at 3 and returns Boolean.
 */
package kd.epm.eb.business.expr.oper;

/**
* 小于运算符 less than(operator)
*/
public class LessthanOper extends AbstractOper{

	public static final int sid = LESSTHAN_OP;
	
	public static final String OPER="<";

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
        return "<";
    }

}

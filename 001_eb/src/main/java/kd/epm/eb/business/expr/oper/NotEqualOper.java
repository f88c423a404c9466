/*
 * Operator token for "<>"; NOTEQUAL_OP is ranked with the comparisons at 3 and returns Boolean.
 */
package kd.epm.eb.business.expr.oper;

/**
* 不等于运算符 Not equal(operator)
*/
public class NotEqualOper extends AbstractOper{

	public static final int sid = NOTEQUAL_OP;
	
	public static final String OPER="<>";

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
        return "<>";
    }

}

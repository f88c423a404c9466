/*
 * Operator token for "<="; LESSEQUAL_OP is ranked with the comparisons at 3 and returns Boolean.
 */
package kd.epm.eb.business.expr.oper;

/**
* 小于或等于运算符 Less Than Or Equal To Operator
*/
public class LessEqualOper extends AbstractOper{

	public static final int sid = LESSEQUAL_OP;
	
	public static final String OPER="<=";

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
        return "<=";
    }

}

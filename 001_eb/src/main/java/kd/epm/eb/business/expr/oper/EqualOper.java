/*
 * Operator token for "=="; EQUAL_OP ranks with the other comparisons at 3 and returns Boolean.
 */
package kd.epm.eb.business.expr.oper;

/**
* 相等运算符 Equal(Operator)
*/
public class EqualOper extends AbstractOper{

	public static final int sid = EQUAL_OP;
	
	public static final String OPER="==";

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
        return "==";
    }

}

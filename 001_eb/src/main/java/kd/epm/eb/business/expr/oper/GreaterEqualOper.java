/*
 * Operator token for ">="; GREATEREQUAL_OP sits in the comparison rank, below arithmetic, and
 * yields a Boolean result.
 */
package kd.epm.eb.business.expr.oper;

/**
* 大于或等于运算符 Greater Than Or Equal To Operator
*/
public class GreaterEqualOper extends AbstractOper{

	public static final int sid = GREATEREQUAL_OP;
	
	public static final String OPER=">=";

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
        return ">=";
    }

}

/*
 * Operator token for ">"; GREATERTHAN_OP shares comparison rank 3 with the other relational
 * operators and returns Boolean.
 */
package kd.epm.eb.business.expr.oper;

/**
* 大于运算符 Greater Than Operator
*/
public class GreaterThanOper extends AbstractOper{

	public static final int sid = GREATERTHAN_OP;
	
	public static final String OPER=">";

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
        return ">";
    }

}

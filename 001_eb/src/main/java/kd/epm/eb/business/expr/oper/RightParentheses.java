/*
 * Token for ")"; RIGHT_PARENTHESES_OP shares the top rank, 8, with the opening parenthesis.
 */
package kd.epm.eb.business.expr.oper;

/**
* 右圆括号)
*/
public class RightParentheses extends AbstractOper{

	public static final int sid = RIGHT_PARENTHESES_OP;
	
	public static final String OPER=")";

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
        return ")";
    }

}

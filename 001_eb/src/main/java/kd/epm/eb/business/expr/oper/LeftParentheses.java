/*
 * Token for "("; LEFT_PARENTHESES_OP shares the top precedence rank, 8, with the closing
 * parenthesis.
 */
package kd.epm.eb.business.expr.oper;

/**
* 左圆括号(
*/
public class LeftParentheses extends AbstractOper{

	public static final int sid = LEFT_PARENTHESES_OP;
	
	public static final String OPER="(";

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
        return "(";
    }
	
	

}

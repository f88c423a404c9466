/*
 * Token for "{"; LEFT_BRACE_OP has no precedence rank, so getPRI returns PRI_ERROR for it.
 */
package kd.epm.eb.business.expr.oper;

/**
* 左大括号{
*/
public class LeftBraceOper extends AbstractOper{

	public static final int sid = LEFT_BRACE_OP;
	
	public static final String OPER="{";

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
        return "{";
    }
	
	

}

/*
 * Operator token for "|"; it carries the LOGIC_OR_OP id, so it ranks and types exactly like "||".
 */
package kd.epm.eb.business.expr.oper;

/**
 * 按位或运算符（|）
 * 需要用LOGIC_OR_OP
 */
public class OrOper extends AbstractOper{

	public static final int sid = LOGIC_OR_OP;
	
	public static final String OPER="|";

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
        return "|";
    }

}

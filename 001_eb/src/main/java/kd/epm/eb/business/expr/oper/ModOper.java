/*
 * Operator token written "^" with the MOD_OP id, so it ranks 5 alongside multiply and divide.
 */
package kd.epm.eb.business.expr.oper;

/**
* 模运算符 ^
*/
public class ModOper extends AbstractOper{

	public static final int sid = MOD_OP;
	
	public static final String OPER="^";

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
        return "^";
    }

}

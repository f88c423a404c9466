/*
 * Operator token for "&&"; LOGIC_AND_OP ranks 2, above OR and below the comparisons, and returns
 * Boolean.
 */
package kd.epm.eb.business.expr.oper;

/**
* 逻辑与运算符（&&）Logical AND Operator
*/
public class LogicAndOper extends AbstractOper{

	public static final int sid = LOGIC_AND_OP;
	
	public static final String OPER="&&";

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
        return getOper();
    }

}

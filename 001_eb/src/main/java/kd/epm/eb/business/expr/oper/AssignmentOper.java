/*
 * Operator token for "="; ASSIGNMENT_OP has the lowest precedence rank, 0, and a Boolean result
 * type.
 */
package kd.epm.eb.business.expr.oper;

/**
* 赋值运算符 
*/
public class AssignmentOper extends AbstractOper{

	public static final int sid = ASSIGNMENT_OP;
	
	public static final String OPER="=";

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
        return "=";
    }

}

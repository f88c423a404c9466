/*
 * Defines numeric ids for expression operators, which the AbstractOper subclasses inherit, plus
 * two lookups keyed by id: a precedence rank and a result type. comparePRI turns the ranks into an
 * ordering in which a positive result means the first operator binds tighter. Ids that have no
 * rank fall back to PRI_ERROR.
 */
package kd.epm.eb.business.expr.oper;

import kd.epm.eb.business.expr.Type;

public class OperationType {

    /**
     * These ids serve here only as keys for getPRI and getReturnType; their numeric order does not
     * set precedence.
     */
    public static final int               LEFT_PARENTHESES_OP     = 1;          //左括号
    public static final int               RIGHT_PARENTHESES_OP    = 2;          //右括号
    public static final int               LEFT_BRACKET_OP         = 3;          //左中括号
    public static final int               RIGHT_BRACKET_OP        = 4;          //右中括号
    public static final int               LEFT_BRACE_OP           = 5;         //左大括号
    public static final int               RIGHT_BRACE_OP          = 6;         //右大括号
    public static final int				  POWER_OP 				  =	7;			  //乘方 POWER OF(^)
    public static final int               MULTIPLY_OP             = 8;		  //乘
    public static final int               DIV_OP                  = 9;		  //除
    public static final int               MOD_OP                  = 10;		  //求模
    public static final int               ADD_OP                  = 11;		  //加
    public static final int               SUB_OP                  = 12;		  //减
    public static final int				  EQUAL_OP                = 13;	      //相等运算符 Equal(Operator)
    public static final int               GREATEREQUAL_OP         = 14;		  //大于或等于运算符 Greater Than Or Equal To Operator
    public static final int 			  GREATERTHAN_OP          = 15;       //大于运算符 Greater Than Operator
    public static final int				  LESSEQUAL_OP            = 16;	      //小于或等于运算符 Less Than Or Equal To Operator
    public static final int				  LESSTHAN_OP             = 17;	      //小于运算符 less than(operator)
    public static final int				  NOTEQUAL_OP             = 18;	      //不等于运算符 Not equal(operator)
    public static final int	              ASSIGNMENT_OP           = 20;	      //赋值运算符 
    public static final int				  LOGIC_NOT_OP            = 21;		  //逻辑非运算符（NOT） Logical NOT Operator
    public static final int				  LOGIC_AND_OP            = 22;		  //逻辑与运算符（&&）Logical AND Operator
    public static final int				  LOGIC_OR_OP             = 23;		  //逻辑或运算符（||） Logical OR Operator


	/**
	 * Rank for every id the switch in getPRI does not list, such as the bracket and brace ids 3 to
	 * 6.
	 */
	private static final int PRI_ERROR      =   -1;
    /**
     * Ranks run downward: parentheses bind tightest at 8, then power, NOT, multiplicative,
     * additive, comparison, AND and OR, with assignment at 0.
     */
    private static final int PRI0=8;
    private static final int PRI1=7;
    private static final int PRI2=6;
    private static final int PRI3=5;
    private static final int PRI4=4;
    private static final int PRI5=3;
    private static final int PRI6=2;
    private static final int PRI7=1;
    private static final int PRI8=0;

    /**
     * Equal ids give 0 without a lookup; otherwise the result is the rank difference. For example,
     * MULTIPLY_OP against ADD_OP gives 5 - 4 = 1, so multiply goes first, while MULTIPLY_OP
     * against DIV_OP gives 5 - 5 = 0.
     */
    public static int comparePRI(int oper1, int oper2){
        if(oper1==oper2)
            return 0;
        return getPRI(oper1)-getPRI(oper2);
    }

    /**
     * Ids missing from the switch keep PRI_ERROR, so comparing LEFT_BRACKET_OP with ADD_OP gives
     * -1 - 4 = -5.
     */
    private static int getPRI(int oper){
        int PRI = PRI_ERROR;
        switch(oper){
            case LEFT_PARENTHESES_OP:
            case RIGHT_PARENTHESES_OP:
				PRI = PRI0;
				break;
            case POWER_OP:
                PRI = PRI1;
                break;
            case MULTIPLY_OP:
            case DIV_OP:
            case MOD_OP:
                PRI = PRI3;
                break;
			case ADD_OP:
			case SUB_OP:
				PRI = PRI4;
				break;
			case EQUAL_OP:
			case GREATEREQUAL_OP:
			case GREATERTHAN_OP:
			case LESSEQUAL_OP:
			case LESSTHAN_OP:
			case NOTEQUAL_OP:
				PRI = PRI5;
				break;
			case LOGIC_NOT_OP:
				PRI = PRI2;
				break;
			case LOGIC_AND_OP:
				PRI = PRI6;
				break;
			case LOGIC_OR_OP:
				PRI = PRI7;
				break;
			case ASSIGNMENT_OP:
				PRI = PRI8;
				break;
        }
        return PRI;
    }

    /**
     * 操作符返回数据类型
     */
    public static Type getReturnType(int oper){
        // Number is the default, so unlisted ids such as parentheses and brackets also report
        // Number; comparisons, assignment and the logical operators report Boolean.
        Type type = Type.Number;
        switch(oper){
            case POWER_OP:
            case MULTIPLY_OP:
            case DIV_OP:
            case MOD_OP:
            case ADD_OP:
            case SUB_OP:
                type = Type.Number;
                break;
            case EQUAL_OP:
            case GREATEREQUAL_OP:
            case GREATERTHAN_OP:
            case LESSEQUAL_OP:
            case LESSTHAN_OP:
            case NOTEQUAL_OP:
            case ASSIGNMENT_OP:     //赋值
            case LOGIC_NOT_OP:
            case LOGIC_AND_OP:
            case LOGIC_OR_OP:
                type = Type.Boolean;
                break;
        }
        return type;
    }

}

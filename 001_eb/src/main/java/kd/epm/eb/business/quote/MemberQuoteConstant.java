package kd.epm.eb.business.quote;

/**
 * 维度、成员引用信息表<br/>
 * 
 */
public class MemberQuoteConstant {

    /**
     * 维度、成员引用信息表表名<br/>
     * 须存储被引用成员的信息
     */
    public static final String QUOTE_TABLE = "t_eb_memberquote";

    /**
     * 维度、成员引用信息分录表<br/>
     */
    public static final String QUOTE_ENTRY_TABLE = "t_eb_memberquoteentry";
}

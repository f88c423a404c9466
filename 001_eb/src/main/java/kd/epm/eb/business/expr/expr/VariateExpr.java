/*
 * Formula variable that can be bound to a resolved member; once bound, its text is the member's
 * text instead of the variable name.
 */
package kd.epm.eb.business.expr.expr;

/**
 * 公式变量
 *
 */
public class VariateExpr extends NameExpr {


    /**
     * 当前变量对应的解析成员
     */
    private MemberExpr member = null;

    public void setMember(MemberExpr member){
        this.member = member;
    }
    public MemberExpr getMember(){
        return this.member;
    }



    @Override
    public String toString() {
        return getMember() != null ? getMember().toString() : super.toString();
    }



}

/*
 * Holds one dimension number and member number pair, as read by ScriptAccParse from a
 * dimension@member or dimension.member item inside a v('...') reference.
 */
package kd.epm.eb.business.expr.command.entity;

/**
 * @Description 描述一个成员的信息，含维度，成员
 */
public class FormulaMemberInfo {


    /**
     * 维度
     */
    private String dimNumber;

    /**
     * 成员
     */
    private String memberNumber;

    public FormulaMemberInfo() {
    }

    /**
     * With the no-argument constructor both fields stay null until the setters are called.
     */
    public FormulaMemberInfo(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }
}

package kd.epm.eb.common.orm;

import java.io.Serializable;

/**
 * A member item of a rule formula of table t_eb_bizruleformulaacc.
 * A column fX is held in the field X + its Java type (fnumber -> numberString), as OrmBuilder maps them.
 */
public class EbBizruleformulaacc implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The table this class maps to.
     */
    public static final String TABLE_NAME = "t_eb_bizruleformulaacc";

    /**
     * Per the naming rule above, each field name decides its column, so renaming a field changes
     * the column it maps to.
     */
    private Long pkidLong;
    private Long ruleidLong;
    private String memberkeyString;
    private Long memberidLong;
    /**
     * Kept as spelled so it still follows the naming rule; the rule ties the field name to its
     * column.
     */
    private String dimenstionjsonfixString;

    public Long getPkidLong() {
        return pkidLong;
    }

    public void setPkidLong(Long pkidLong) {
        this.pkidLong = pkidLong;
    }

    public Long getRuleidLong() {
        return ruleidLong;
    }

    public void setRuleidLong(Long ruleidLong) {
        this.ruleidLong = ruleidLong;
    }

    public String getMemberkeyString() {
        return memberkeyString;
    }

    public void setMemberkeyString(String memberkeyString) {
        this.memberkeyString = memberkeyString;
    }

    public Long getMemberidLong() {
        return memberidLong;
    }

    public void setMemberidLong(Long memberidLong) {
        this.memberidLong = memberidLong;
    }

    public String getDimenstionjsonfixString() {
        return dimenstionjsonfixString;
    }

    public void setDimenstionjsonfixString(String dimenstionjsonfixString) {
        this.dimenstionjsonfixString = dimenstionjsonfixString;
    }
}

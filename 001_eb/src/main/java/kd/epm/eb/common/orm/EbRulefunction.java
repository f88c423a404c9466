/*
 * Carries one row of t_eb_rulefunction in memory: the rule the function belongs to, a key and a
 * type for the function, and two text forms of it. It has no id field of its own, and every field
 * is null until set and holds whatever value a caller gives it.
 */
package kd.epm.eb.common.orm;

import java.io.Serializable;

/**
 * A function used in a rule formula of table t_eb_rulefunction.
 * A column fX is held in the field X + its Java type (fnumber -> numberString), as OrmBuilder maps them.
 */
public class EbRulefunction implements Serializable {

    /**
     * Fixed so that serialized function rows can still be read back while the fields keep the same
     * names and types.
     */
    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "t_eb_rulefunction";

    /**
     * Boxed, so a row with no rule id keeps null instead of 0.
     */
    private Long ruleidLong;
    private String functionkeyString;
    private String functiontypeString;
    private String functioninfostrString;
    private String functionshowstrString;

    public Long getRuleidLong() {
        return ruleidLong;
    }

    public void setRuleidLong(Long ruleidLong) {
        this.ruleidLong = ruleidLong;
    }

    public String getFunctionkeyString() {
        return functionkeyString;
    }

    public void setFunctionkeyString(String functionkeyString) {
        this.functionkeyString = functionkeyString;
    }

    public String getFunctiontypeString() {
        return functiontypeString;
    }

    public void setFunctiontypeString(String functiontypeString) {
        this.functiontypeString = functiontypeString;
    }

    public String getFunctioninfostrString() {
        return functioninfostrString;
    }

    public void setFunctioninfostrString(String functioninfostrString) {
        this.functioninfostrString = functioninfostrString;
    }

    public String getFunctionshowstrString() {
        return functionshowstrString;
    }

    public void setFunctionshowstrString(String functionshowstrString) {
        this.functionshowstrString = functionshowstrString;
    }
}

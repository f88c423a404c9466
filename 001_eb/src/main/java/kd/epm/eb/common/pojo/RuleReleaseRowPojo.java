/*
 * Plain serializable holder with one getter and one setter per field. Every field starts as null,
 * and setters store values as given without checks, so a reader must handle any field that was
 * never set.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * A row of the rule release dialog: the edited rule and the origin rule it replaces.
 */
public class RuleReleaseRowPojo implements Serializable {

    /**
     * A fixed serial version keeps rows serialized earlier readable after fields are added; any
     * added field then reads back as null.
     */
    private static final long serialVersionUID = 1L;

    private Long idLong;
    private String ruleNumberString;
    private String ruleNameString;
    private String ruleFormulashowString;
    /**
     * BigInteger holds a multiplier of any size without overflow; this class only stores it and
     * never reads or checks it.
     */
    private BigInteger magnificationTimesBigInteger;
    /**
     * Stored independently of idLong, so nothing here ties the two ids together or checks that
     * they differ.
     */
    private Long originRuleIdLong;
    /**
     * Counterpart of ruleFormulashowString for the origin rule; the two are set separately and can
     * hold the same or different text.
     */
    private String originRuleFormulashowString;

    public Long getIdLong() {
        return idLong;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    public String getRuleNumberString() {
        return ruleNumberString;
    }

    public void setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
    }

    public String getRuleNameString() {
        return ruleNameString;
    }

    public void setRuleNameString(String ruleNameString) {
        this.ruleNameString = ruleNameString;
    }

    public String getRuleFormulashowString() {
        return ruleFormulashowString;
    }

    public void setRuleFormulashowString(String ruleFormulashowString) {
        this.ruleFormulashowString = ruleFormulashowString;
    }

    public BigInteger getMagnificationTimesBigInteger() {
        return magnificationTimesBigInteger;
    }

    public void setMagnificationTimesBigInteger(BigInteger magnificationTimesBigInteger) {
        this.magnificationTimesBigInteger = magnificationTimesBigInteger;
    }

    public Long getOriginRuleIdLong() {
        return originRuleIdLong;
    }

    public void setOriginRuleIdLong(Long originRuleIdLong) {
        this.originRuleIdLong = originRuleIdLong;
    }

    public String getOriginRuleFormulashowString() {
        return originRuleFormulashowString;
    }

    public void setOriginRuleFormulashowString(String originRuleFormulashowString) {
        this.originRuleFormulashowString = originRuleFormulashowString;
    }
}

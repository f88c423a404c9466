package kd.epm.eb.common.orm;

import java.io.Serializable;

/**
 * A detail line of a rule run, pointing at its run of table t_eb_ruleinstancedetail.
 * A column fX is held in the field X + its Java type (fnumber -> numberString), as OrmBuilder maps them.
 */
public class EbRuleInstanceDetail implements Serializable {

    /**
     * Fixed so that serialized instances still deserialize after field changes.
     */
    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "t_eb_ruleinstancedetail";

    private Long idLong;
    /**
     * Column flogid. It holds the idLong of the EbRuleInstance run this line belongs to.
     */
    private Long logidLong;

    public Long getIdLong() {
        return idLong;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    public Long getLogidLong() {
        return logidLong;
    }

    public void setLogidLong(Long logidLong) {
        this.logidLong = logidLong;
    }
}

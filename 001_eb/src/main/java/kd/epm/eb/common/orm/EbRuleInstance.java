package kd.epm.eb.common.orm;

import java.io.Serializable;

/**
 * One run of rules, with its relation graph log of table t_eb_ruleinstance.
 * A column fX is held in the field X + its Java type (fnumber -> numberString), as OrmBuilder maps them.
 */
public class EbRuleInstance implements Serializable {

    /**
     * Fixed so that serialized instances still deserialize after field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Table of these fields. idLong is column fid and exegraphString is fexegraph.
     */
    public static final String TABLE_NAME = "t_eb_ruleinstance";

    private Long idLong;
    private String exegraphString;

    public Long getIdLong() {
        return idLong;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    public String getExegraphString() {
        return exegraphString;
    }

    public void setExegraphString(String exegraphString) {
        this.exegraphString = exegraphString;
    }
}

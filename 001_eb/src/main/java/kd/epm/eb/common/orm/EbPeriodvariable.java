package kd.epm.eb.common.orm;

import java.io.Serializable;

/**
 * A period variable of a model of table t_eb_periodvariable.
 * A column fX is held in the field X + its Java type (fnumber -> numberString), as OrmBuilder maps them.
 */
public class EbPeriodvariable implements Serializable {

    /**
     * Fixed so that serialized instances still deserialize after field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Table of these fields. dimensionidLong is column fdimensionid and grouptypeString is
     * fgrouptype.
     */
    public static final String TABLE_NAME = "t_eb_periodvariable";

    private Long idLong;
    private String numberString;
    private Long dimensionidLong;
    private Long modelidLong;
    /**
     * Stored group type, compared with the values of EbPeriodvariableGroupTypeEnum, e.g. "2" for
     * year variables.
     */
    private String grouptypeString;

    public Long getIdLong() {
        return idLong;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public Long getDimensionidLong() {
        return dimensionidLong;
    }

    public void setDimensionidLong(Long dimensionidLong) {
        this.dimensionidLong = dimensionidLong;
    }

    public Long getModelidLong() {
        return modelidLong;
    }

    public void setModelidLong(Long modelidLong) {
        this.modelidLong = modelidLong;
    }

    public String getGrouptypeString() {
        return grouptypeString;
    }

    public void setGrouptypeString(String grouptypeString) {
        this.grouptypeString = grouptypeString;
    }
}

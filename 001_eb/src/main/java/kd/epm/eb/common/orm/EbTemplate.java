/*
 * Carries one row of t_eb_template in memory: a report template's id, number and name, its data
 * text and the id of its dataset. There are no checks and no defaults, so every field starts null
 * and keeps exactly the value last set.
 */
package kd.epm.eb.common.orm;

import java.io.Serializable;

/**
 * A report template of table t_eb_template.
 * A column fX is held in the field X + its Java type (fnumber -> numberString), as OrmBuilder maps them.
 */
public class EbTemplate implements Serializable {

    /**
     * Fixed so that serialized template rows can still be read back while the fields keep the same
     * names and types.
     */
    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "t_eb_template";

    private Long idLong;
    private String numberString;
    private String nameString;
    private String dataString;
    /**
     * Boxed Long, so a row whose dataset id is empty keeps null here instead of 0.
     */
    private Long datasetidLong;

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

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getDataString() {
        return dataString;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }

    public Long getDatasetidLong() {
        return datasetidLong;
    }

    public void setDatasetidLong(Long datasetidLong) {
        this.datasetidLong = datasetidLong;
    }
}

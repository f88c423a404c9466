package kd.epm.eb.common.orm;

import java.io.Serializable;

/**
 * The variable values set for a task of table t_eb_taskvariableset.
 * A column fX is held in the field X + its Java type (fnumber -> numberString), as OrmBuilder maps them.
 */
public class EbTaskvariableset implements Serializable {

    /**
     * Fixed so that serialized instances still deserialize after field changes.
     */
    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "t_eb_taskvariableset";

    private Long idLong;
    /**
     * Column fdimension has no id suffix, so the field is dimensionLong, not dimensionidLong.
     */
    private Long dimensionLong;
    /**
     * Column fvariablejsontext, held as one string.
     */
    private String variablejsontextString;

    public Long getIdLong() {
        return idLong;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    public Long getDimensionLong() {
        return dimensionLong;
    }

    public void setDimensionLong(Long dimensionLong) {
        this.dimensionLong = dimensionLong;
    }

    public String getVariablejsontextString() {
        return variablejsontextString;
    }

    public void setVariablejsontextString(String variablejsontextString) {
        this.variablejsontextString = variablejsontextString;
    }
}

/*
 * Holds a dimension's id, number and name as fields that start null and are set and read without
 * checks, so callers must handle any of them being missing.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * A dimension as the front end shows it.
 */
public class DimensionPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A Long rather than long, so an unset id stays null instead of 0.
     */
    private Long dimensionIdLong;
    private String dimensionNumberString;
    private String dimensionNameString;

    public Long getDimensionIdLong() {
        return dimensionIdLong;
    }

    public void setDimensionIdLong(Long dimensionIdLong) {
        this.dimensionIdLong = dimensionIdLong;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public String getDimensionNameString() {
        return dimensionNameString;
    }

    public void setDimensionNameString(String dimensionNameString) {
        this.dimensionNameString = dimensionNameString;
    }
}

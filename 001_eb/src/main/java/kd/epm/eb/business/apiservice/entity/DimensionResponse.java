/*
 * Serializable holder for a dimension number and the value in the getDimensionName field, each
 * with a plain getter and setter.
 */
package kd.epm.eb.business.apiservice.entity;

import java.io.Serializable;

public class DimensionResponse implements Serializable {

    private String dimensionNumber;

    private String getDimensionName;

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    /**
     * The accessor names are built from the field name getDimensionName, which gives the doubled
     * get prefix.
     */
    public String getGetDimensionName() {
        return getDimensionName;
    }

    public void setGetDimensionName(String getDimensionName) {
        this.getDimensionName = getDimensionName;
    }
}

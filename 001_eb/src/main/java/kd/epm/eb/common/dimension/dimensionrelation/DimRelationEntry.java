package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;

/**
 * One dimension of a dimension relation: the dimension (id and number), the view its members come
 * from and, when the column takes property values instead of members, the property id (0 or null
 * otherwise).
 */
public class DimRelationEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long dimensionId;
    private final Long viewId;
    /**
     * A value of 0 or null means the column takes dimension members, not property values.
     */
    private final Long propertyId;
    /**
     * This is the only field that can change; it is null until setDimNumber is called.
     */
    private String dimNumber;

    public DimRelationEntry(Long dimensionId, Long viewId, Long propertyId) {
        this.dimensionId = dimensionId;
        this.viewId = viewId;
        this.propertyId = propertyId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getViewId() {
        return viewId;
    }

    public Long getPropertyId() {
        return propertyId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }
}

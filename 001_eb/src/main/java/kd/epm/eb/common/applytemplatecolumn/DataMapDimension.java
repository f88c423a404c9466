/*
 * Holds two long dimension ids that have no setters here, so a new instance reports 0 for both.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

public class DataMapDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private long dimensionId;
    private long dimensionRememberId;

    public long getDimensionId() {
        return dimensionId;
    }

    public long getDimensionRememberId() {
        return dimensionRememberId;
    }
}

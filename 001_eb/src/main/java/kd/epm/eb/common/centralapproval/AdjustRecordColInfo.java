/*
 * Holds one column of an adjustment record: its key, its column type, and the values before and
 * after the adjustment. It has plain accessors and no checks or defaults.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

public class AdjustRecordColInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private AppRecordColType type;
    /**
     * Both values are typed as Object, so a reader casts them according to the column type. Either
     * value may be null, because nothing sets them at construction.
     */
    private Object preAdjust;
    private Object afterAdjust;

    public String getKey() {
        return key;
    }

    public AppRecordColType getType() {
        return type;
    }

    public Object getPreAdjust() {
        return preAdjust;
    }

    public Object getAfterAdjust() {
        return afterAdjust;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setType(AppRecordColType type) {
        this.type = type;
    }

    public void setPreAdjust(Object preAdjust) {
        this.preAdjust = preAdjust;
    }

    public void setAfterAdjust(Object afterAdjust) {
        this.afterAdjust = afterAdjust;
    }
}

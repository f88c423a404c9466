package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

public class AdjustRecordColInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private AppRecordColType type;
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
}

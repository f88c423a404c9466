package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class DimensionColumnObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object dimNumber; // TYPE? UNKNOWN
    private Object dimName; // TYPE? UNKNOWN
    private Object colName; // TYPE? UNKNOWN

    public Object getDimNumber() {
        return dimNumber;
    }

    public Object getDimName() {
        return dimName;
    }

    public Object getColName() {
        return colName;
    }
}

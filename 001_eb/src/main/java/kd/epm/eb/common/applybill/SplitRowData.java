package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.Map;

public class SplitRowData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object currentSplitDim; // TYPE? UNKNOWN
    private Object subData; // TYPE? UNKNOWN
    private Object notDetailDimColumn; // TYPE? UNKNOWN
    private Object splitedData; // TYPE? UNKNOWN
    private Map<String, Object> splitedRows; // TYPE? UNKNOWN

    public Object getCurrentSplitDim() {
        return currentSplitDim;
    }

    public Object getSubData() {
        return subData;
    }

    public Object getNotDetailDimColumn() {
        return notDetailDimColumn;
    }

    public Object getSplitedData() {
        return splitedData;
    }

    public Map<String, Object> getSplitedRows() {
        return splitedRows;
    }
}

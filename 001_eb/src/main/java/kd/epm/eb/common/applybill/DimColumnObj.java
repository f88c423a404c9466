package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class DimColumnObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean selected;
    private Object columnKey; // TYPE? UNKNOWN
    private Object dimName; // TYPE? UNKNOWN

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Object getColumnKey() {
        return columnKey;
    }

    public Object getDimName() {
        return dimName;
    }
}

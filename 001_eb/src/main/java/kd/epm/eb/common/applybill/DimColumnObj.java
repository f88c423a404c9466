/*
 * Describes a dimension column by its column key and dimension name, plus a selected flag. Only
 * selected has a setter, so key and name start null.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class DimColumnObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean selected;
    private String columnKey;
    private String dimName;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getColumnKey() {
        return columnKey;
    }

    public String getDimName() {
        return dimName;
    }
}

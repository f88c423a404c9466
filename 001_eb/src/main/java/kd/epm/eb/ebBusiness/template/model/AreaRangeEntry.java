/*
 * Carries one data area of a template as a serializable bean: the cell range as text and the row
 * and column dimension lists, which TemplateModel fills from the template's JSON.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.util.ArrayList;
import java.util.List;
import java.io.Serializable;

/** A data area of a template: its range ("B3:F12") and its row and column dimensions. */
public class AreaRangeEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String areaRange;
    /**
     * Both lists start empty, so a new area has lists rather than null.
     */
    private List<RowDimensionEntry> rowDimEntries = new ArrayList<>(4);
    private List<ColDimensionEntry> colDimEntries = new ArrayList<>(4);

    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    public List<RowDimensionEntry> getRowDimEntries() {
        return rowDimEntries;
    }

    public void setRowDimEntries(List<RowDimensionEntry> rowDimEntries) {
        this.rowDimEntries = rowDimEntries;
    }

    public List<ColDimensionEntry> getColDimEntries() {
        return colDimEntries;
    }

    public void setColDimEntries(List<ColDimensionEntry> colDimEntries) {
        this.colDimEntries = colDimEntries;
    }
}

/*
 * Holds one selected report cell: its row and column position, the dimension members that locate
 * it, and its value as read from the sheet.
 */
package kd.epm.eb.formplugin.decompose.plugin.adjust.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

public class SpreadCell {
    /**坐标-行*/
    private Integer rowPosIndex;
    /**坐标-列*/
    private Integer colPosIndex;
    /**
     * Starts as an empty LinkedHashMap so that callers can putAll into getDimInfo() right after
     * construction. The getter returns this live map, and setDimInfo replaces it outright.
     */
    private Map<String,CellDimMember> dimInfo = new LinkedHashMap<>();
    private Object value;

    /**
     * Leaves the positions and the value null, and the dimension map empty.
     */
    public SpreadCell() {
    }

    public SpreadCell(Integer rowPosIndex, Integer colPosIndex) {
        this.rowPosIndex = rowPosIndex;
        this.colPosIndex = colPosIndex;
    }

    public Integer getRowPosIndex() {
        return rowPosIndex;
    }

    public void setRowPosIndex(Integer rowPosIndex) {
        this.rowPosIndex = rowPosIndex;
    }

    public Integer getColPosIndex() {
        return colPosIndex;
    }

    public void setColPosIndex(Integer colPosIndex) {
        this.colPosIndex = colPosIndex;
    }

    public Map<String, CellDimMember> getDimInfo() {
        return dimInfo;
    }

    public void setDimInfo(Map<String, CellDimMember> dimInfo) {
        this.dimInfo = dimInfo;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

/*
 * Holds the split state of one row, with a getter and setter for every field. subData and
 * splitedData are typed Object, so their shape is set by whoever fills them. splitedRows nests by
 * split dimension column key, then by Long row id, down to SplitedDataInfo.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 申报单一行的拆分状态（以 JSON 存于 t_eb_splitedrowdata.fsplitdimpart）：当前拆分的维度列、聚焦的拆分维度列、
 * 非明细维度列、是否拆分完成、拆分的子数据和结果；以及各拆分维度列已拆出的行（存于 t_eb_spliteddimrowdata）。
 */
public class SplitRowData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String currentSplitDim;
    private String currentFocusSplitDim;
    /**
     * Typed Object, so readers must cast, and a wrong cast fails only at runtime.
     */
    private Object subData;
    private String notDetailDimColumn;
    /**
     * Starts false until setFinishSplit(true).
     */
    private boolean finishSplit;
    private Object splitedData;
    /**
     * Starts as an empty map, but setSplitedRows can replace it with any map or null, which the
     * getter then returns as is.
     */
    private Map<String, Map<Long, SplitedDataInfo>> splitedRows = new HashMap<>(4);

    public String getCurrentSplitDim() {
        return currentSplitDim;
    }

    public void setCurrentSplitDim(String currentSplitDim) {
        this.currentSplitDim = currentSplitDim;
    }

    public String getCurrentFocusSplitDim() {
        return currentFocusSplitDim;
    }

    public void setCurrentFocusSplitDim(String currentFocusSplitDim) {
        this.currentFocusSplitDim = currentFocusSplitDim;
    }

    public Object getSubData() {
        return subData;
    }

    public void setSubData(Object subData) {
        this.subData = subData;
    }

    public String getNotDetailDimColumn() {
        return notDetailDimColumn;
    }

    public void setNotDetailDimColumn(String notDetailDimColumn) {
        this.notDetailDimColumn = notDetailDimColumn;
    }

    public boolean isFinishSplit() {
        return finishSplit;
    }

    public void setFinishSplit(boolean finishSplit) {
        this.finishSplit = finishSplit;
    }

    public Object getSplitedData() {
        return splitedData;
    }

    public void setSplitedData(Object splitedData) {
        this.splitedData = splitedData;
    }

    public Map<String, Map<Long, SplitedDataInfo>> getSplitedRows() {
        return splitedRows;
    }

    public void setSplitedRows(Map<String, Map<Long, SplitedDataInfo>> splitedRows) {
        this.splitedRows = splitedRows;
    }
}

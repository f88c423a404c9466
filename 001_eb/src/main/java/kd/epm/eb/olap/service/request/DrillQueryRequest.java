/*
 * A serializable, mutable bean for a difference analysis read. Every field starts null, is filled
 * only through its setter, and nothing checks that it was set.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.olap.api.metadata.IDataRow;

/**
 * A difference analysis read: the row, column and common dimensions with the members to read,
 * and the data rows (analysis columns) each member combination gets a value for.
 */
public class DrillQueryRequest implements Serializable {

    /**
     * Fixed at 1 so serialized requests stay readable while the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long bizModelId;
    private Long datasetId;
    /**
     * Held as passed and never read here; it may stay null.
     */
    private Map<String, Long> viewMap;
    private List<Dimension> rowDims;
    private List<Dimension> colDims;
    private List<Dimension> commDims;
    /**
     * One entry per analysis column. Each member combination of the row, column and common
     * dimensions gets a value for each of them.
     */
    private List<IDataRow> dataRows;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public List<Dimension> getRowDims() {
        return rowDims;
    }

    public void setRowDims(List<Dimension> rowDims) {
        this.rowDims = rowDims;
    }

    public List<Dimension> getColDims() {
        return colDims;
    }

    public void setColDims(List<Dimension> colDims) {
        this.colDims = colDims;
    }

    public List<Dimension> getCommDims() {
        return commDims;
    }

    public void setCommDims(List<Dimension> commDims) {
        this.commDims = commDims;
    }

    public List<IDataRow> getDataRows() {
        return dataRows;
    }

    public void setDataRows(List<IDataRow> dataRows) {
        this.dataRows = dataRows;
    }

    @Override
    public String toString() {
        // Data rows are printed as a count, 0 when the list is null. bizModelId, viewMap and
        // commDims are left out of the text.
        return "DrillQueryRequest{modelId=" + modelId + ", datasetId=" + datasetId + ", rowDims=" + rowDims
                + ", colDims=" + colDims + ", dataRows=" + (dataRows == null ? 0 : dataRows.size()) + "}";
    }
}

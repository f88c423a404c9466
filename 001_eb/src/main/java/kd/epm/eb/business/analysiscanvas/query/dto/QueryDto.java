/*
 * Holds one data-fetch request and the place its answer is written. The identifiers and view map
 * come from the constructor or the setters. Cells are appended one at a time with addCell. Whoever
 * runs the query fills the result map in place, because getResult returns the live map.
 */
package kd.epm.eb.business.analysiscanvas.query.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一次取数请求：一个组件（配置）在一个数据集上要取的单元格（每个单元格是 维度编码 -> 成员编码），
 * 查询后结果按单元格键（数据集维度顺序的成员编码以 ! 连接）写回。
 */
public class QueryDto {

    private String itemId;
    private long modelId;
    private long datasetId;
    private Map<String, Long> viewMap;
    /**
     * Both collections are created once and never replaced. getCells and getResult return these
     * same instances, so callers' changes to them show up here.
     */
    private final List<Map<String, String>> cells = new ArrayList<>(16);
    private final Map<String, Object> result = new HashMap<>(16);

    public QueryDto() {
    }

    public QueryDto(String itemId, long modelId, long datasetId, Map<String, Long> viewMap) {
        this.itemId = itemId;
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.viewMap = viewMap;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public List<Map<String, String>> getCells() {
        return cells;
    }

    /**
     * Appends the map as given, with no check for a duplicate or null cell.
     */
    public void addCell(Map<String, String> cell) {
        cells.add(cell);
    }

    public Map<String, Object> getResult() {
        return result;
    }
}

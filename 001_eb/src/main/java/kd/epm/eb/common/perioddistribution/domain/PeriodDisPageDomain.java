/*
 * Holds the inputs of the period split page as a serializable bean: model, template and data set
 * ids, the decimal scale of each metric, the split type, the selected cells and the period
 * members. The collection fields start empty, and only plain getters and setters touch them.
 */
package kd.epm.eb.common.perioddistribution.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 期间拆分界面的参数：所选的明细单元格（维度编码 - 成员编码）及模型、模板、数据集、指标精度、拆分方式。
 */
public class PeriodDisPageDomain implements Serializable {

    /**
     * The version is fixed, so a serialized copy still reads back after changes that keep the
     * fields compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These three ids have no default and stay null until they are set.
     */
    private Long modelId;
    private Long templateId;
    private Long dataSetId;
    /** 指标编码 - 小数位数 */
    private Map<String, Integer> metricScale = new HashMap<>(16);
    /** average 或 rate */
    private String type;
    /** 参与拆分的单元格：维度编码 - 成员编码 */
    private List<Map<String, String>> cells = new ArrayList<>(16);
    /** 所选的期间成员编码 - 其下的明细期间编码 */
    private Map<String, List<String>> periodMembers = new HashMap<>(16);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    /**
     * The getter returns the field's own map, so a caller's puts change this object.
     */
    public Map<String, Integer> getMetricScale() {
        return metricScale;
    }

    /**
     * The setter replaces the map outright; passing null swaps out the empty default, and later
     * calls to getMetricScale then return null.
     */
    public void setMetricScale(Map<String, Integer> metricScale) {
        this.metricScale = metricScale;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Map<String, String>> getCells() {
        return cells;
    }

    public void setCells(List<Map<String, String>> cells) {
        this.cells = cells;
    }

    public Map<String, List<String>> getPeriodMembers() {
        return periodMembers;
    }

    public void setPeriodMembers(Map<String, List<String>> periodMembers) {
        this.periodMembers = periodMembers;
    }
}

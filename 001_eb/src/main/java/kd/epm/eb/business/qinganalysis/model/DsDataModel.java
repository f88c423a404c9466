/*
 * Holds the configuration the processors read. textFields set the dimension columns in order, and
 * valueFieldConf sets the measure columns that follow them, each config's key and name becoming a
 * column key and caption. hideFields, valueFields and dimensionViews are only stored and returned
 * here; the processors shown never read them.
 */
package kd.epm.eb.business.qinganalysis.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class DsDataModel {
    /**
     * 隐藏维度集合
     */
    private List<DimensionDto> hideFields;
    /**
     * 维度集合
     */
    private List<DimensionDto> textFields;
    /**
     * 指标数组
     */
    private List<String> valueFields;
    /**
     * 指标配置
     */
    private List<ValueFieldConfigDto> valueFieldConf;
    /**
     * 其他视图维的成员
     * <br>key: dimNumber
     * <br>value: memberNumber
     */
    private JSONObject dimensionViews;

    public List<DimensionDto> getHideFields() {
        return hideFields;
    }

    public void setHideFields(List<DimensionDto> hideFields) {
        this.hideFields = hideFields;
    }

    /**
     * The list order is the column order used by both processors, which iterate it and read its
     * size directly, so it must be set to a non-null list before a processor is built.
     */
    public List<DimensionDto> getTextFields() {
        return textFields;
    }

    public void setTextFields(List<DimensionDto> textFields) {
        this.textFields = textFields;
    }

    public List<String> getValueFields() {
        return valueFields;
    }

    public void setValueFields(List<String> valueFields) {
        this.valueFields = valueFields;
    }

    public List<ValueFieldConfigDto> getValueFieldConf() {
        return valueFieldConf;
    }

    public void setValueFieldConf(List<ValueFieldConfigDto> valueFieldConf) {
        this.valueFieldConf = valueFieldConf;
    }

    public JSONObject getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        this.dimensionViews = dimensionViews;
    }
}

/*
 * Holds one analysis data source row as plain mutable properties, with no logic of its own. Ids,
 * flags and times use wrapper types, so any of them can be null until set, and nothing here keeps
 * the text in data in step with the parsed dataModel.
 */
package kd.epm.eb.business.qinganalysis.entity;

import java.util.Date;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;

/**
 * 轻分析数据源（eb_qinganalysisds）
 */
public class QingAnalysisDS {

    private Long id;
    private String number;
    private String name;
    private String status;
    /**
     * The model and the business model are held only as ids; the referenced rows are not loaded
     * here.
     */
    private Long modelId;
    private Long bizModelId;
    /**
     * The dataset is likewise kept only as its Long id, not as a loaded object.
     */
    private Long dataset;
    /**
     * textField and valueField are kept as plain strings; nothing here checks them against the
     * dataset.
     */
    private String textField;
    private String valueField;
    /**
     * data and dataModel are two independent fields; setting one leaves the other unchanged.
     */
    private String data;
    private DsDataModel dataModel;
    /**
     * A Boolean that is null until set; unboxing it into a boolean while it is null throws
     * NullPointerException.
     */
    private Boolean filterEmpty;
    /**
     * Creator and modifier are ids only; the two times are Date objects stored by reference, not
     * copied.
     */
    private Long creatorId;
    private Date createTime;
    private Long modifierId;
    private Date modifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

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

    public Long getDataset() {
        return dataset;
    }

    public void setDataset(Long dataset) {
        this.dataset = dataset;
    }

    public String getTextField() {
        return textField;
    }

    public void setTextField(String textField) {
        this.textField = textField;
    }

    public String getValueField() {
        return valueField;
    }

    public void setValueField(String valueField) {
        this.valueField = valueField;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public DsDataModel getDataModel() {
        return dataModel;
    }

    public void setDataModel(DsDataModel dataModel) {
        this.dataModel = dataModel;
    }

    public Boolean getFilterEmpty() {
        return filterEmpty;
    }

    public void setFilterEmpty(Boolean filterEmpty) {
        this.filterEmpty = filterEmpty;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}

/*
 * Data carrier for one value point of a component: nullable Long ids for model, dataset and
 * template, a String-to-String member map and a String-to-Long view map. It only stores what it is
 * given, so any field can be null and the maps stay the caller's own.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.Map;

/**
 * 组件某个取值点的维度信息（用于联查）
 */
public class DimInfoDto {

    private Long modelId;
    private Long datasetId;
    private Long templateId;
    private Map<String,String> memberInfo;
    private Map<String,Long> viewMap;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Map<String,String> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String,String> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public Map<String,Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String,Long> viewMap) {
        this.viewMap = viewMap;
    }
}

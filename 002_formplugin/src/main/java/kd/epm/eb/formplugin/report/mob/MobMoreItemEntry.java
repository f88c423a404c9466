/*
 * Serializable holder for a mobile report's page-dimension choices and the query context around
 * them: the page dimension numbers, the tree model for each dimension, the members picked per
 * dimension and the default members, plus the model, data set, data type, version, org, period,
 * view and unit used for the query. Every accessor simply stores or returns the given reference,
 * with no copying or checks.
 */
package kd.epm.eb.formplugin.report.mob;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 报表移动端 - 分页维度选择 项
 */
public class MobMoreItemEntry implements Serializable {
    /**
     * Fixed at 1 so serialized instances stay readable across recompiles as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 页面维度编码
     */
    private List<String> pageDimNumbers;
    /**
     * 页面 维度-树形模型关联
     */
    private Map<String, String> pageDimMemberTreeModelMap;

    /* ******************************************查询项********************************************************* */
    /**
     * 页面所选择 维度 与成员
     */
    private Map<String, Set<Long>> pageDimMembers;
    /**
     * 缺省方案：维度与默认成员关系
     */
    private Map<String, Long> defaultMemberMap;
    /**
     * 模型
     */
    private Long modelId;
    /**
     * 方案
     */
    private Long dataSetId;
    /**
     * 数据类型
     */
    private Long dataTypeId;
    /**
     * 版本
     */
    private Long versionId;
    /**
     * 默认组织
     */
    private Long orgId;
    /**
     * 默认期间
     */
    private Long periodId;
    /**
     * 多视图
     */
    private Long orgViewId;
    /**
     * 默认单位
     */
    private String defaultUnit;
    /* ******************************************查询项 end********************************************************** */


    public List<String> getPageDimNumbers() {
        // Returns the held list itself, so a caller's changes to it alter this entry.
        return pageDimNumbers;
    }

    public void setPageDimNumbers(List<String> pageDimNumbers) {
        this.pageDimNumbers = pageDimNumbers;
    }

    public Map<String, String> getPageDimMemberTreeModelMap() {
        return pageDimMemberTreeModelMap;
    }

    public void setPageDimMemberTreeModelMap(Map<String, String> pageDimMemberTreeModelMap) {
        this.pageDimMemberTreeModelMap = pageDimMemberTreeModelMap;
    }

    /**
     * Each key maps to a set of member ids, so one dimension can hold several chosen members and a
     * repeated id is kept only once.
     */
    public Map<String, Set<Long>> getPageDimMembers() {
        return pageDimMembers;
    }

    public void setPageDimMembers(Map<String, Set<Long>> pageDimMembers) {
        // Stores the caller's map by reference; later edits to that map show up here.
        this.pageDimMembers = pageDimMembers;
    }

    /**
     * The id fields are boxed Longs and stay null when a caller never sets them.
     */
    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    /**
     * defaultUnit is the only query item held as text rather than as an id.
     */
    public String getDefaultUnit() {
        return defaultUnit;
    }

    public void setDefaultUnit(String defaultUnit) {
        this.defaultUnit = defaultUnit;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Map<String, Long> getDefaultMemberMap() {
        return defaultMemberMap;
    }

    public void setDefaultMemberMap(Map<String, Long> defaultMemberMap) {
        this.defaultMemberMap = defaultMemberMap;
    }

    @Override
    public String toString() {
        // Prints every field except serialVersionUID in declaration order; null fields print as
        // "null", and only defaultUnit is wrapped in single quotes.
        return "MobMoreItemEntry{" +
                " pageDimNumbers=" + pageDimNumbers +
                ", pageDimMemberTreeModelMap=" + pageDimMemberTreeModelMap +
                ", pageDimMembers=" + pageDimMembers +
                ", defaultMemberMap=" + defaultMemberMap +
                ", modelId=" + modelId +
                ", dataSetId=" + dataSetId +
                ", dataTypeId=" + dataTypeId +
                ", versionId=" + versionId +
                ", orgId=" + orgId +
                ", periodId=" + periodId +
                ", orgViewId=" + orgViewId +
                ", defaultUnit='" + defaultUnit + '\'' +
                '}';
    }
}

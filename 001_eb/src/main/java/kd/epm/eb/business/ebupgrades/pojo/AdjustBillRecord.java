/*
 * Plain mutable holder for one adjustment record: the record id together with the model, business
 * model, year and metric ids.
 */
package kd.epm.eb.business.ebupgrades.pojo;

public class AdjustBillRecord {
    private Long fid; // 调整查询记录表记录Id
    /**
     * All ids are boxed Long with no validation, so any getter returns null for an id that was
     * never set.
     */
    private Long modelId;
    private Long bizModelId;
    private Long yearId;
    private Long metricId;

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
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

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getMetricId() {
        return metricId;
    }

    public void setMetricId(Long metricId) {
        this.metricId = metricId;
    }
}

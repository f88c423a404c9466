/*
 * Serializable record of one scheme assignment. It holds the scheme, year, data type, version,
 * assigner, model and business-range ids, an order number, an assignment time, an apply-scope
 * string and a creation date. The three constructors differ in which fields they fill: the first
 * leaves id and applyscope null, the second adds applyscope, and the third sets id but leaves
 * applyscope null. None of them sets createdate, which only its setter assigns, and the assignment
 * time is stored as the given Date reference without a copy.
 */
package kd.epm.eb.business.reportscheme.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据收集方案分配
 */

public class TebSchemeAssign implements Serializable {
    /**
     * A fixed value, so serialized instances stay readable after compatible field changes.
     * Changing the number makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 7903769822319147532L;
    private Long id;

    private Long schemeId;
    /**
     * 年份
     */
    private Long year;
    /**
     * 类型
     */
    private Long dataType;
    /**
     * 版本
     */
    private Long version;

    /**
     * 分配人
     */
    private Long assignerId;
    /**
     * 模型
     */
    private Long modelId;

    /**
     * 业务核算体系
     */
    private Long bizrangeId;
    /**
     * 顺序号
     */
    private int seq;

    /**
     * 分配时间
     */
    private Date assignTime;

    /**
     * 数据录入范围
     */
    private String applyscope;

    /**
     * 创建时间
     */
    private Date createdate;

    public TebSchemeAssign() {
    }

    /**
     * Used for a record that has no id yet; both id and applyscope stay null until their setters
     * are called.
     */
    public TebSchemeAssign( Long schemeId, Long year, Long dataType, Long version, Long assignerId, Long modelId, Long bizrangeId, int seq, Date assignTime) {
        this.schemeId = schemeId;
        this.year = year;
        this.dataType = dataType;
        this.version = version;
        this.assignerId = assignerId;
        this.modelId = modelId;
        this.bizrangeId = bizrangeId;
        this.seq = seq;
        this.assignTime = assignTime;
    }

    /**
     * Same as the nine-argument form plus the apply scope, and id is still left null.
     */
    public TebSchemeAssign( Long schemeId, Long year, Long dataType, Long version, Long assignerId, Long modelId, Long bizrangeId, int seq, Date assignTime, String applyscope) {
        this.schemeId = schemeId;
        this.year = year;
        this.dataType = dataType;
        this.version = version;
        this.assignerId = assignerId;
        this.modelId = modelId;
        this.bizrangeId = bizrangeId;
        this.seq = seq;
        this.assignTime = assignTime;
        this.applyscope = applyscope;
    }

    /**
     * Fills the id directly, for a record that already has one, but applyscope stays null here.
     */
    public TebSchemeAssign( Long id, Long schemeId, Long year, Long dataType, Long version, Long assignerId, Long modelId, Long bizrangeId, int seq, Date assignTime) {
        this.id =id;
        this.schemeId = schemeId;
        this.year = year;
        this.dataType = dataType;
        this.version = version;
        this.assignerId = assignerId;
        this.modelId = modelId;
        this.bizrangeId = bizrangeId;
        this.seq = seq;
        this.assignTime = assignTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getYear() {
        return year;
    }

    public void setYear(Long year) {
        this.year = year;
    }

    public Long getDataType() {
        return dataType;
    }

    public void setDataType(Long dataType) {
        this.dataType = dataType;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getAssignerId() {
        return assignerId;
    }

    public void setAssignerId(Long assignerId) {
        this.assignerId = assignerId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizrangeId() {
        return bizrangeId;
    }

    public void setBizrangeId(Long bizrangeId) {
        this.bizrangeId = bizrangeId;
    }

    /**
     * Because seq is a primitive int, it reads 0 rather than null when no constructor or setter
     * has set it, unlike the boxed id fields.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Date getAssignTime() {
        return assignTime;
    }

    public void setAssignTime(Date assignTime) {
        this.assignTime = assignTime;
    }

    public String getApplyscope() {
        return applyscope;
    }

    public void setApplyscope(String applyscope) {
        this.applyscope = applyscope;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }
}

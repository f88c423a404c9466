/*
 * Mutable holder for a report scheme, with its identity, scope, enabled flag, order and audit
 * fields, plus two attached lists: the variable rows as a platform DynamicObjectCollection and the
 * template allocation records. The setters store the references they are given and the getters
 * hand back those same objects. A change made through a returned list or collection therefore
 * changes this scheme too. It does not implement Serializable.
 */
package kd.epm.eb.business.reportscheme.entity;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 编报方案（eb_rptscheme）及其变量与模板分配记录
 */
public class TebScheme {

    private Long id;
    private String number;
    private String name;
    private String applyscope;
    /**
     * A primitive, so an unset scheme reads as false rather than null.
     */
    private boolean status;
    private String description;
    private Long modelId;
    private Long bizRangeId;
    private Long orgViewId;
    /**
     * A primitive int, so a scheme whose order was never set reports 0.
     */
    private int seq;
    private Long creatorId;
    private Date createTime;
    private Long modifierId;
    private Date modifyTime;
    /**
     * Null until setVar is called; after that it is the caller's collection itself, and rows added
     * to or removed from it show up here.
     */
    private DynamicObjectCollection var;
    /**
     * Null until set. The list is not copied, so whoever built it can still change it.
     */
    private List<TebTemplateAssignOrg> allocateRecords;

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

    public String getApplyscope() {
        return applyscope;
    }

    public void setApplyscope(String applyscope) {
        this.applyscope = applyscope;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizRangeId() {
        return bizRangeId;
    }

    public void setBizRangeId(Long bizRangeId) {
        this.bizRangeId = bizRangeId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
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

    /**
     * Returns the stored collection itself, so edits made through it change this scheme.
     */
    public DynamicObjectCollection getVar() {
        return var;
    }

    public void setVar(DynamicObjectCollection var) {
        this.var = var;
    }

    /**
     * Returns the stored list itself, not a snapshot.
     */
    public List<TebTemplateAssignOrg> getAllocateRecords() {
        return allocateRecords;
    }

    public void setAllocateRecords(List<TebTemplateAssignOrg> allocateRecords) {
        this.allocateRecords = allocateRecords;
    }
}

/*
 * Serializable record of assigning a template within a scheme to an organization, with the
 * organization range, allocator, time, order, an applying template id and a template type. Four
 * constructors decide which of these are filled. The no-argument one fills nothing. The
 * eight-argument one leaves applyTemplateID and templateType null. The nine-argument one ending in
 * a String sets templateType but not applyTemplateID. The other nine-argument one sets
 * applyTemplateID and templateType but leaves templateId null. Code reading this object must
 * therefore check which template id was actually filled.
 */
package kd.epm.eb.business.reportscheme.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据收集方案下分配模板
 */
public class TebTemplateAssignOrg implements Serializable {
    /**
     * Fixed so that serialized instances stay readable; changing it breaks the deserialization of
     * instances written earlier.
     */
    private static final long serialVersionUID = -7119423327695062418L;

    private Long id;
    /**
     * 模板id
     */
    private Long templateId;

    private Long orgId;
    // 组织范围
    private String orgRange;
    // 分配人
    private Long allocatorId;
    // 分配时间
    private Date allocateTime;

    private Long schemeId;

    /**
     * seq is a primitive int, so it defaults to 0 when a constructor or setter never assigns it.
     */
    private int seq;
    // 适用报表模板id
    private Long applyTemplateID;
    // 模板类型
    private String templateType;

    public TebTemplateAssignOrg(){}

    public TebTemplateAssignOrg(Long id, Long templateId, Long orgId, String orgRange, Long allocatorId, Date allocateTime, Long schemeId, int seq) {
        this.id = id;
        this.templateId = templateId;
        this.orgId = orgId;
        this.orgRange = orgRange;
        this.allocatorId = allocatorId;
        this.allocateTime = allocateTime;
        this.schemeId = schemeId;
        this.seq = seq;
    }

    /**
     * A static accessor that returns the constant above; it reads no instance state.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgRange() {
        return orgRange;
    }

    public void setOrgRange(String orgRange) {
        this.orgRange = orgRange;
    }

    public Long getAllocatorId() {
        return allocatorId;
    }

    public void setAllocatorId(Long allocatorId) {
        this.allocatorId = allocatorId;
    }

    public Date getAllocateTime() {
        return allocateTime;
    }

    public void setAllocateTime(Date allocateTime) {
        this.allocateTime = allocateTime;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Like the eight-argument constructor, but also records the template type.
     */
    public TebTemplateAssignOrg(Long id, Long templateId, Long orgId, String orgRange, Long allocatorId, Date allocateTime, Long schemeId, int seq, String templateType) {
        this.id = id;
        this.templateId = templateId;
        this.orgId = orgId;
        this.orgRange = orgRange;
        this.allocatorId = allocatorId;
        this.allocateTime = allocateTime;
        this.schemeId = schemeId;
        this.seq = seq;
        this.templateType = templateType;
    }

    /**
     * Takes no templateId and instead stores the applying template id. Argument order also shifts
     * here, with orgId in second position and applyTemplateID eighth.
     */
    public TebTemplateAssignOrg(Long id, Long orgId, String orgRange, Long allocatorId, Date allocateTime, Long schemeId, int seq, Long applyTemplateID, String templateType) {
        this.id = id;
        this.orgId = orgId;
        this.orgRange = orgRange;
        this.allocatorId = allocatorId;
        this.allocateTime = allocateTime;
        this.schemeId = schemeId;
        this.seq = seq;
        this.applyTemplateID = applyTemplateID;
        this.templateType = templateType;
    }

    public Long getApplyTemplateID() {
        return applyTemplateID;
    }

    public void setApplyTemplateID(Long applyTemplateID) {
        this.applyTemplateID = applyTemplateID;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }
}

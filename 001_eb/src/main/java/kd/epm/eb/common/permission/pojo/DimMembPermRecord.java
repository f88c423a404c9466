package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * The member permissions of one user (or user group) on one dimension of a model, within one
 * business model (control range; 0 for all), in one permission group: the main record and its
 * detail records by member id.
 */
public class DimMembPermRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long modelId;
    private Long dimId;
    private Long userId;
    /**
     * 0 stands for all business models; a management record built by SamePermRecordCheck always
     * has 0.
     */
    private Long bizCtrlRangeId;
    private PermGroupEnum permGroup;
    private Long modifierId;
    private Timestamp modifyTime;
    /**
     * Keyed by member id, so a record holds at most one detail per member.
     */
    private Map<Long, DimMembPermDetailRecord> detailRecords = new HashMap<>(16);

    public DimMembPermRecord(Long id, Long modelId, Long dimId, Long userId, Long bizCtrlRangeId, PermGroupEnum permGroup,
            Long modifierId, Timestamp modifyTime) {
        this.id = id;
        this.modelId = modelId;
        this.dimId = dimId;
        this.userId = userId;
        this.bizCtrlRangeId = bizCtrlRangeId;
        this.permGroup = permGroup;
        this.modifierId = modifierId;
        this.modifyTime = modifyTime;
    }

    public Long getId() {
        return id;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimId() {
        return dimId;
    }

    public Long getUserId() {
        return userId;
    }

    /** The user (or user group) id. */
    public Long getUid() {
        // Same field as getUserId; setUid changes both.
        return userId;
    }

    public void setUid(Long userId) {
        this.userId = userId;
    }

    public Long getDimensionId() {
        // Same field as getDimId.
        return dimId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public PermGroupEnum getPermGroup() {
        return permGroup;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public Timestamp getModifyTime() {
        return modifyTime;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public void setModifytime(Timestamp modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * A copy with copies of the details; the copy (and its details) has no id yet, so it is
     * saved as a new record.
     */
    public DimMembPermRecord cloneObj() {
        // Modifier and modify time are carried over, and the map keys stay the member ids.
        DimMembPermRecord copy = new DimMembPermRecord(null, modelId, dimId, userId, bizCtrlRangeId, permGroup, modifierId, modifyTime);
        for (Map.Entry<Long, DimMembPermDetailRecord> entry : detailRecords.entrySet()) {
            DimMembPermDetailRecord detail = entry.getValue();
            copy.detailRecords.put(entry.getKey(), new DimMembPermDetailRecord(null, null, detail.getMemberId(), detail.getPermVal(), detail.getSeq()));
        }
        return copy;
    }

    public Map<Long, DimMembPermDetailRecord> getDetailRecords() {
        return detailRecords;
    }

    public void setDetailRecords(Map<Long, DimMembPermDetailRecord> detailRecords) {
        // Replaces the map itself; the record then shares the caller's map.
        this.detailRecords = detailRecords;
    }
}

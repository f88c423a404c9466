package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.membpermlog.MembPermOpType;

/**
 * A batch save of member permission records (e.g. a copy to several users): the main records the
 * target users already have (replaced), the records to save, and the users, dimensions and control
 * ranges concerned, for the operation log.
 */
public class BatchPermSaveArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<Long> refMainRecordIds;
    private final List<DimMembPermRecord> toSaveRecords;
    private final Set<Long> userIds;
    private final Set<Long> dimIds;
    private final Set<Long> bizCtrlRangeIds;
    private final Long modelId;
    private final MembPermOpType opType;
    /**
     * The only mutable field: the log text can be set after the args are built.
     */
    private String logInfo;

    public BatchPermSaveArgs(Set<Long> refMainRecordIds, List<DimMembPermRecord> toSaveRecords, Set<Long> userIds,
            Set<Long> dimIds, Set<Long> bizCtrlRangeIds, Long modelId, MembPermOpType opType) {
        // The collections are kept as passed, not copied, so later changes by the caller show
        // through here.
        this.refMainRecordIds = refMainRecordIds;
        this.toSaveRecords = toSaveRecords;
        this.userIds = userIds;
        this.dimIds = dimIds;
        this.bizCtrlRangeIds = bizCtrlRangeIds;
        this.modelId = modelId;
        this.opType = opType;
    }

    public Set<Long> getRefMainRecordIds() {
        return refMainRecordIds;
    }

    public List<DimMembPermRecord> getToSaveRecords() {
        return toSaveRecords;
    }

    public Set<Long> getUserIds() {
        return userIds;
    }

    public Set<Long> getDimIds() {
        return dimIds;
    }

    public Set<Long> getBizCtrlRangeIds() {
        return bizCtrlRangeIds;
    }

    public Long getModelId() {
        return modelId;
    }

    public MembPermOpType getOpType() {
        return opType;
    }

    public String getLogInfo() {
        return logInfo;
    }

    public void setLogInfo(String logInfo) {
        this.logInfo = logInfo;
    }
}

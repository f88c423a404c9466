package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The save of the member permission page: the conditions the rows were loaded under (model,
 * dimension, control range, target user), who saves, what the save checks found (error messages,
 * confirm boxes, whether to cancel or roll the condition back) and, once checked, the record to
 * save and the stored main records (and their control ranges) it replaces.
 */
public class PermSaveArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The condition the save was for; ModifiedCheck appends it to "overwriteToSave_", and null
     * appends nothing.
     */
    private String callBackKey;
    private boolean cancel;
    private boolean rollbackCondition;
    private String callBackActionKey;
    private Long modelId;
    private String dimNum;
    private Long targetUserId;
    private Long bizCtrlRangeId;
    private Long currentUserId;
    /**
     * True selects the management group and false the data group in the checks.
     */
    private boolean managerForm;
    private Map<Long, Long> deledRowsInfo = new HashMap<>(16);
    /**
     * These lists are final and only appended to, so several checks can leave messages in one
     * save.
     */
    private final List<String> checkErrorMsg = new ArrayList<>(2);
    private final List<ShowConfirmInfo> confirmMsg = new ArrayList<>(2);
    /**
     * Null until SamePermRecordCheck passes; its id is the stored record's, or null for a new
     * record.
     */
    private DimMembPermRecord toSavePermRecrod;
    /**
     * Filled by SamePermRecordCheck only when it passes; being sets, a repeated id is kept once.
     */
    private Set<Long> refBizCtrlRangeIds = new HashSet<>(4);
    private Set<Long> refMainRecordIds = new HashSet<>(4);

    public String getCallBackKey() {
        return callBackKey;
    }

    public void setCallBackKey(String callBackKey) {
        this.callBackKey = callBackKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isRollbackCondition() {
        return rollbackCondition;
    }

    public void setRollbackCondition(boolean rollbackCondition) {
        this.rollbackCondition = rollbackCondition;
    }

    /** The action the page runs after a failed check (e.g. reload the dimensions). */
    public String getCallBackActionKey() {
        return callBackActionKey;
    }

    public void setCallBackActionKey(String callBackActionKey) {
        this.callBackActionKey = callBackActionKey;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public Long getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(Long targetUserId) {
        this.targetUserId = targetUserId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    public Long getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(Long currentUserId) {
        this.currentUserId = currentUserId;
    }

    public boolean isManagerForm() {
        return managerForm;
    }

    public void setManagerForm(boolean managerForm) {
        this.managerForm = managerForm;
    }

    /** The deleted member rows of the page: entry id to member id. */
    public Map<Long, Long> getDeledRowsInfo() {
        return deledRowsInfo;
    }

    public void setDeledRowsInfo(Map<Long, Long> deledRowsInfo) {
        // Replaces the map; the args then share the caller's map.
        this.deledRowsInfo = deledRowsInfo;
    }

    public List<String> getCheckErrorMsg() {
        return checkErrorMsg;
    }

    public List<ShowConfirmInfo> getConfirmMsg() {
        return confirmMsg;
    }

    public DimMembPermRecord getToSavePermRecrod() {
        return toSavePermRecrod;
    }

    public void setToSavePermRecrod(DimMembPermRecord toSavePermRecrod) {
        this.toSavePermRecrod = toSavePermRecrod;
    }

    public Set<Long> getRefBizCtrlRangeIds() {
        return refBizCtrlRangeIds;
    }

    public void setRefBizCtrlRangeIds(Set<Long> refBizCtrlRangeIds) {
        this.refBizCtrlRangeIds = refBizCtrlRangeIds;
    }

    public Set<Long> getRefMainRecordIds() {
        return refMainRecordIds;
    }

    public void setRefMainRecordIds(Set<Long> refMainRecordIds) {
        this.refMainRecordIds = refMainRecordIds;
    }
}

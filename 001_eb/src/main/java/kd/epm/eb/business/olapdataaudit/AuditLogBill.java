/*
 * Carries one audit log record of a multidimensional data change as plain mutable properties, with
 * no validation or defaults, so every field is null until set. Each getter returns the stored
 * reference itself, so the user object, the date and the member map are shared with whoever set
 * them.
 */
package kd.epm.eb.business.olapdataaudit;

import java.util.Date;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 多维数据审计日志的一条记录
 */
public class AuditLogBill {

    private String eventId;
    private String dataDocId;
    private String traceId;
    private DynamicObject userDy;
    private String ip;
    private String operateType;
    private String transactionType;
    /**
     * Stored as given, so a caller that later changes this Date also changes the record.
     */
    private Date operateTime;
    /**
     * Keys are strings, each mapped to a DynamicObject; the map is kept by reference, not copied,
     * and may be null.
     */
    private Map<String,DynamicObject> dimMemberToDojMap;
    /**
     * Both values are kept as strings; no conversion or comparison between them is done here.
     */
    private String oldValue;
    private String newValue;
    /**
     * Typed as Object, so readers must check and cast it themselves.
     */
    private Object typeChange;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getDataDocId() {
        return dataDocId;
    }

    public void setDataDocId(String dataDocId) {
        this.dataDocId = dataDocId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public DynamicObject getUserDy() {
        return userDy;
    }

    public void setUserDy(DynamicObject userDy) {
        this.userDy = userDy;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public Map<String,DynamicObject> getDimMemberToDojMap() {
        return dimMemberToDojMap;
    }

    public void setDimMemberToDojMap(Map<String,DynamicObject> dimMemberToDojMap) {
        this.dimMemberToDojMap = dimMemberToDojMap;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public Object getTypeChange() {
        return typeChange;
    }

    public void setTypeChange(Object typeChange) {
        this.typeChange = typeChange;
    }
}

/*
 * Keeps one business-index audit document as eight plain string fields with a getter and setter
 * each, so a bean or JSON mapper such as Jackson can fill and read it. The class-level annotation
 * lets a stored document that carries more fields than these still be read, because the unknown
 * ones are skipped instead of failing.
 */
package kd.epm.eb.common.elasticsearch;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A document of the business index: one operation that wrote cube data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OlapDataBusinessEvent implements Serializable {

    /**
     * Fixed serial version for Java serialization; keep it while the field layout stays compatible
     * with copies already serialized.
     */
    private static final long serialVersionUID = 1L;

    private String eventId;
    private String traceId;
    private String userId;
    private String ip;
    /**
     * Free text: nothing here ties the value to an enum or checks it.
     */
    private String operateType;
    private String formId;
    private String cubeNumber;
    /**
     * Kept as text, so its format is whatever the writer puts in; this class neither parses nor
     * checks it.
     */
    private String operateTime;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public String getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(String operateTime) {
        this.operateTime = operateTime;
    }
}

/*
 * Request to check examines for one report: the executor, the model, a single ReportCheckRange,
 * variable values and the triggering event. All are reached through plain accessors, and it
 * mirrors MultiExamineCheckRequest except that it holds one range rather than a list.
 */
package kd.epm.eb.common.examine.request;

import java.util.Map;
import java.io.Serializable;

import kd.epm.eb.common.enums.TriggerEventEnum;

public class SingleExamineCheckRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long executorId;
    private Long modelId;
    /**
     * The single report range. Like every field here it stays null until its setter is called,
     * since the class declares no constructor that sets anything.
     */
    private ReportCheckRange reportCheckRange;
    private Map<String, Map<String, String>> varValues;
    private TriggerEventEnum triggerEvent;

    public Long getExecutorId() {
        return executorId;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public ReportCheckRange getReportCheckRange() {
        return reportCheckRange;
    }

    public void setReportCheckRange(ReportCheckRange reportCheckRange) {
        this.reportCheckRange = reportCheckRange;
    }

    public Map<String, Map<String, String>> getVarValues() {
        return varValues;
    }

    public TriggerEventEnum getTriggerEvent() {
        return triggerEvent;
    }


    public void setVarValues(Map<String, Map<String, String>> varValues) {
        this.varValues = varValues;
    }

    public void setTriggerEvent(TriggerEventEnum triggerEvent) {
        this.triggerEvent = triggerEvent;
    }
}

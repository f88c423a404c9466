/*
 * Mutable holder for the progress of one case execution: the overall percentage, the current part,
 * log statistics, a page count, the case number, the log record object and the last progress text.
 * It has no logic of its own, so any derived values are computed and written by callers through
 * the setters.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.LogStats;

public class ExecuteLog {
    /**
     * Boxed, so it stays null until set, unlike the int fields, which start at 0.
     */
    private Double allPercent;

    private int nowPart;

    private LogStats logStats;

    private int queryPageCount;

    private String caseNumber;

    /**
     * The log record itself; whoever sets it decides when it is saved.
     */
    private DynamicObject logDoj;

    private String lastExecuteProgress;


    public void setAllPercent(Double allPercent) {
        this.allPercent = allPercent;
    }


    public Double getAllPercent() {
        return allPercent;
    }


    public void setNowPart(int nowPart) {
        this.nowPart = nowPart;
    }


    public int getNowPart() {
        return nowPart;
    }


    public void setLogStats(LogStats logStats) {
        this.logStats = logStats;
    }


    public LogStats getLogStats() {
        return logStats;
    }


    public void setQueryPageCount(int queryPageCount) {
        this.queryPageCount = queryPageCount;
    }


    public int getQueryPageCount() {
        return queryPageCount;
    }


    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }


    public String getCaseNumber() {
        return caseNumber;
    }


    public void setLogDoj(DynamicObject logDoj) {
        this.logDoj = logDoj;
    }


    public DynamicObject getLogDoj() {
        return logDoj;
    }


    public void setLastExecuteProgress(String lastExecuteProgress) {
        this.lastExecuteProgress = lastExecuteProgress;
    }


    public String getLastExecuteProgress() {
        return lastExecuteProgress;
    }
}

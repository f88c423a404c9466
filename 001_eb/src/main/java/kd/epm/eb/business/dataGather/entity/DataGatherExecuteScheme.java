/*
 * Mutable holder for one data gathering execute scheme. It groups the scheme's identity, owning
 * model, validity dates, fetch settings and linked collect schemes with a manual-call parameter
 * object. It only stores values: no field is derived from another, nothing is validated, and list
 * and date references are kept as passed in, so callers share them.
 */
package kd.epm.eb.business.dataGather.entity;

import java.util.Date;
import java.util.List;

/**
 * 数据采集执行方案：有效期、取数期间数、关联的汇总方案与手动执行参数
 */
public class DataGatherExecuteScheme {

    private String name;
    private String number;
    /**
     * A boxed Long, so it is null until set.
     */
    private Long ID;
    /**
     * Boolean wrapper with three states: null, true and false; unboxing an unset value into
     * boolean throws NullPointerException.
     */
    private Boolean status;
    private Long modelID;
    private String modelNumber;
    private String modelShowNumber;
    private String modelName;
    /**
     * Start and end dates are independent fields, and this class does not enforce their order.
     */
    private Date startDate;
    private Date endDate;
    /**
     * A primitive int, so an unset scheme reads 0 rather than null.
     */
    private int fetchPeriod;
    private Boolean remindNote;
    private String executePlan;
    /**
     * Collect scheme ids and loaded collect scheme objects are separate lists; setting one does
     * not update the other, so callers must keep them in step.
     */
    private List<Long> collectSchemeIDs;
    private List<DataGatherCollectScheme> collectSchemeInfos;
    /**
     * Parameters for a manual run, held by reference.
     */
    private DataGatherHandCallParam handCallParam;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getID() {
        return ID;
    }

    public void setID(Long ID) {
        this.ID = ID;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelShowNumber() {
        return modelShowNumber;
    }

    public void setModelShowNumber(String modelShowNumber) {
        this.modelShowNumber = modelShowNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getFetchPeriod() {
        return fetchPeriod;
    }

    public void setFetchPeriod(int fetchPeriod) {
        this.fetchPeriod = fetchPeriod;
    }

    public Boolean getRemindNote() {
        return remindNote;
    }

    public void setRemindNote(Boolean remindNote) {
        this.remindNote = remindNote;
    }

    public String getExecutePlan() {
        return executePlan;
    }

    public void setExecutePlan(String executePlan) {
        this.executePlan = executePlan;
    }

    public List<Long> getCollectSchemeIDs() {
        return collectSchemeIDs;
    }

    public void setCollectSchemeIDs(List<Long> collectSchemeIDs) {
        this.collectSchemeIDs = collectSchemeIDs;
    }

    public List<DataGatherCollectScheme> getCollectSchemeInfos() {
        return collectSchemeInfos;
    }

    public void setCollectSchemeInfos(List<DataGatherCollectScheme> collectSchemeInfos) {
        this.collectSchemeInfos = collectSchemeInfos;
    }

    public DataGatherHandCallParam getHandCallParam() {
        return handCallParam;
    }

    public void setHandCallParam(DataGatherHandCallParam handCallParam) {
        this.handCallParam = handCallParam;
    }
}

/*
 * Holds one row of the adjustment balance check as a mutable bean: callers fill it through the
 * setters and read it back through the getters, and no member computes, checks or links any of the
 * values. Every field is a wrapper or reference type, so any value left unset reads as null, not
 * as zero or false. The class defines no equals or hashCode, so two rows with the same values are
 * still distinct keys in a set or map.
 */
package kd.epm.eb.common.dao.adjust;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A member combination whose available balance would fall below zero after an adjustment, as the
 * adjustment check shows it: the members (number, name and order), the control type and group, the
 * period, the adjusted budget, occupation, execution and balance.
 */
public class AdjustCheckBalancePojo implements Serializable {

    /**
     * Kept at 1 so that adding a field stays compatible with instances already serialized; a field
     * missing from an older stream reads back as null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it is null until set, and unboxing it while unset throws a NullPointerException.
     */
    private Integer entitySeq;
    private String entityNumber;
    private String entityName;
    private String accountNumber;
    private String accountName;
    /**
     * The custom dimension members are held as one string, paired with customDimsName; nothing
     * here splits or parses either one.
     */
    private String customDimsLongNumber;
    private String customDimsName;
    private String metricNumber;
    private String metricName;
    private String periodNumber;
    private String period;
    private String controlType;
    private String groupName;
    /**
     * Kept as text, not a boolean; the class gives its values no meaning.
     */
    private String beyondFlag;
    /**
     * The four amounts are stored exactly as set, scale included, and nothing here derives the
     * balance from budget, occupation and execution, so a caller that changes one of them must
     * also set the balance. Compare amounts with compareTo, since equals also weighs scale: 1.0
     * and 1.00 are not equal.
     */
    private BigDecimal adjustCheckBudget;
    private BigDecimal adjustCheckOccupation;
    private BigDecimal execute;
    private BigDecimal adjustCheckBalance;
    /**
     * A Boolean, so besides true and false it is null when never set;
     * Boolean.TRUE.equals(getEbByModel()) reads null as false.
     */
    private Boolean ebByModel;

    public Integer getEntitySeq() {
        return entitySeq;
    }

    public void setEntitySeq(Integer entitySeq) {
        this.entitySeq = entitySeq;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getCustomDimsLongNumber() {
        return customDimsLongNumber;
    }

    public void setCustomDimsLongNumber(String customDimsLongNumber) {
        this.customDimsLongNumber = customDimsLongNumber;
    }

    public String getCustomDimsName() {
        return customDimsName;
    }

    public void setCustomDimsName(String customDimsName) {
        this.customDimsName = customDimsName;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getBeyondFlag() {
        return beyondFlag;
    }

    public void setBeyondFlag(String beyondFlag) {
        this.beyondFlag = beyondFlag;
    }

    public BigDecimal getAdjustCheckBudget() {
        return adjustCheckBudget;
    }

    public void setAdjustCheckBudget(BigDecimal adjustCheckBudget) {
        this.adjustCheckBudget = adjustCheckBudget;
    }

    public BigDecimal getAdjustCheckOccupation() {
        return adjustCheckOccupation;
    }

    public void setAdjustCheckOccupation(BigDecimal adjustCheckOccupation) {
        this.adjustCheckOccupation = adjustCheckOccupation;
    }

    public BigDecimal getExecute() {
        return execute;
    }

    public void setExecute(BigDecimal execute) {
        this.execute = execute;
    }

    public BigDecimal getAdjustCheckBalance() {
        return adjustCheckBalance;
    }

    public void setAdjustCheckBalance(BigDecimal adjustCheckBalance) {
        this.adjustCheckBalance = adjustCheckBalance;
    }

    public Boolean getEbByModel() {
        return ebByModel;
    }

    public void setEbByModel(Boolean ebByModel) {
        this.ebByModel = ebByModel;
    }
}

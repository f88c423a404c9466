/*
 * Serializable holder of scheme data: an id, a budget date, three rate values (meanParities,
 * addMeanParities, endParities) and who last changed the end value and when. It contains only
 * fields with getters and setters and has no logic of its own, so any checks on these values are
 * left to whatever code fills or reads it.
 */
package kd.epm.eb.formplugin.currencyconvert;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

class CurrencySchemEntity implements Serializable {

    private String id;
    private Date budgetDate;
    /**
     * BigDecimal keeps rate values exact; nothing here limits their scale or sign, and every field
     * stays null until its setter is called.
     */
    private BigDecimal meanParities;
    private BigDecimal addMeanParities;
    private BigDecimal endParities;
    private Long endModifier;
    private Date endModifyTime;

    public CurrencySchemEntity() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getBudgetDate() {
        return budgetDate;
    }

    public void setBudgetDate(Date budgetDate) {
        this.budgetDate = budgetDate;
    }

    public BigDecimal getMeanParities() {
        return meanParities;
    }

    public void setMeanParities(BigDecimal meanParities) {
        this.meanParities = meanParities;
    }

    public BigDecimal getAddMeanParities() {
        return addMeanParities;
    }

    public void setAddMeanParities(BigDecimal addMeanParities) {
        this.addMeanParities = addMeanParities;
    }

    public BigDecimal getEndParities() {
        return endParities;
    }

    public void setEndParities(BigDecimal endParities) {
        this.endParities = endParities;
    }

    public Long getEndModifier() {
        return endModifier;
    }

    public void setEndModifier(Long endModifier) {
        this.endModifier = endModifier;
    }

    public Date getEndModifyTime() {
        return endModifyTime;
    }

    public void setEndModifyTime(Date endModifyTime) {
        this.endModifyTime = endModifyTime;
    }
}

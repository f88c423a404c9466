package kd.epm.eb.spread.fix;

import java.io.Serializable;

/**
 * A value pasted into a float cell of a fixed report, to become a member of the float dimension: where it was
 * pasted (position, area), the dimension and its view, the text pasted and the parent a new member goes under,
 * whether a member of that text exists (checkResult), how it is dealt with (deal) and the member number it
 * ends as.
 */
public class FloatPasteInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The fields are plain values with no checks. Callers decide when each is filled.
     */
    private String dimNumber;
    private Long viewId;
    private String position;
    private String pasteValue;
    private String parentNumber;
    private int checkResult;
    private int deal;
    private String areaIndex;
    private String number;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    /**
     * The pasted cell, as the text of its point (column, then row).
     */
    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPasteValue() {
        return pasteValue;
    }

    public void setPasteValue(String pasteValue) {
        this.pasteValue = pasteValue;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public int getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(int checkResult) {
        this.checkResult = checkResult;
    }

    public int getDeal() {
        return deal;
    }

    public void setDeal(int deal) {
        this.deal = deal;
    }

    public String getAreaIndex() {
        return areaIndex;
    }

    public void setAreaIndex(String areaIndex) {
        this.areaIndex = areaIndex;
    }

    /**
     * The number of the member the pasted value stands for (existing or added).
     */
    public String getNumber() {
        // Until a number is set, the pasted text itself is taken as the member number. Setting
        // null brings that back.
        return number == null ? pasteValue : number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}

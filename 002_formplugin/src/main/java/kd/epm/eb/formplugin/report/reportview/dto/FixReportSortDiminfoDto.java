/*
 * Serializable holder for one report sort setting: the order direction, the dimension id to order
 * by, a position index, the dimension number and a custom flag. It has no logic beyond accessors
 * and a readable toString.
 */
package kd.epm.eb.formplugin.report.reportview.dto;

import java.io.Serializable;

public class FixReportSortDiminfoDto implements Serializable {


    /**
     * desc , asc
     */

    private String sortOrder;
    /**
     * dimension id
     */
    private String orderBy;
    /**
     * 0 1 2 3
     */
    private int index;

    private String dimnumber;

    private boolean custom;

    /**
     * Leaves sortOrder, orderBy and dimnumber null, index 0 and custom false until the setters
     * run.
     */
    public FixReportSortDiminfoDto() {
    }

    /**
     * Arguments follow field order and are stored without any check.
     */
    public FixReportSortDiminfoDto(String sortOrder, String orderBy, int index, String dimnumber, boolean custom) {
        this.sortOrder = sortOrder;
        this.orderBy = orderBy;
        this.index = index;
        this.dimnumber = dimnumber;
        this.custom = custom;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    @Override
    public String toString() {
        // String fields are quoted, so a null field prints as 'null'.
        return "FixReportSortDiminfoDto{" +
                "sortOrder='" + sortOrder + '\'' +
                ", orderBy='" + orderBy + '\'' +
                ", index=" + index +
                ", dimnumber='" + dimnumber + '\'' +
                ", custom=" + custom +
                '}';
    }
}

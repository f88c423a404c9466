/*
 * All fields are fixed at construction except newEdit, which setNewEdit can change later.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

/**
 * 源数据中一行的状态：是否明细行、在 allRowData 中的位置、是否新增/编辑的行。
 */
public class RowDataStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean detail;
    /**
     * Must be a valid index into allRowData, because DetailMembBillData.initRowStatusByRowId
     * fetches the row at this position.
     */
    private int rowIndex;
    private boolean newEdit;

    public RowDataStatus(boolean detail, int rowIndex, boolean newEdit) {
        this.detail = detail;
        this.rowIndex = rowIndex;
        this.newEdit = newEdit;
    }

    public boolean isDetail() {
        return detail;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isNewEdit() {
        return newEdit;
    }

    public void setNewEdit(boolean newEdit) {
        this.newEdit = newEdit;
    }
}

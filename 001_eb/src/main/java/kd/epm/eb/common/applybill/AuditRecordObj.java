/*
 * Mutable record of one changed entry row, carrying its row id, new-row and detail flags,
 * template, bill number and type, and modifier and modify time. The three maps are created once
 * and exposed directly, so callers fill them through the getters, and each keeps its insertion
 * order.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 申报单一行的改动记录：行、维度成员、各列改动前后的值，以及单据与修改人信息。
 */
public class AuditRecordObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long rowId;
    private boolean newRow;
    private boolean detail;
    private Long templateId;
    private String billNumber;
    private String billType;
    private Long modifier;
    private Timestamp modifyDate;
    /**
     * Maps a dimension key to the member id the row holds for that dimension.
     */
    private final Map<String, Long> dimMembers = new LinkedHashMap<>(8);
    /**
     * Old and new values sit in separate maps, so a column may appear in one and not the other.
     */
    private final Map<String, Object> oldValues = new LinkedHashMap<>(8);
    private final Map<String, Object> newValues = new LinkedHashMap<>(8);

    public Long getRowId() {
        return rowId;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }

    public boolean isNewRow() {
        return newRow;
    }

    public void setNewRow(boolean newRow) {
        this.newRow = newRow;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Timestamp getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Timestamp modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Map<String, Long> getDimMembers() {
        return dimMembers;
    }

    public Map<String, Object> getOldValues() {
        return oldValues;
    }

    public Map<String, Object> getNewValues() {
        return newValues;
    }
}

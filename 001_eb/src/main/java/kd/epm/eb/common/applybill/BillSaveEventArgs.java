/*
 * Carries save results between steps: a reload flag, a new-row flag, rows to insert and update,
 * per-entry source data and change records, row indexes to delete and new-row ids. Only reloadPage
 * and toDelRowIndexs can be read back here, and the other fields only have setters.
 */
package kd.epm.eb.common.applybill;

import java.util.Map;
import java.io.Serializable;
import java.util.List;

public class BillSaveEventArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean reloadPage;
    private boolean hasNewRow;
    /**
     * The row lists are stored as given, so later changes to the caller's list show through.
     */
    private List<Object[]> toSaveRowsData;
    private List<Object[]> toUpdateRowsData;
    private Map<String, DetailMembBillData> allEntitySourceData;
    private Map<String, List<AuditRecordObj>> allChangeRecord;
    /**
     * String key to a list of row indexes, and null until setToDelRowIndexs is called.
     */
    private Map<String, List<Integer>> toDelRowIndexs;
    /**
     * Two levels: a String key, then an Integer row index mapped to a Long id.
     */
    private Map<String, Map<Integer, Long>> newRowIndexMapId;

    public boolean isReloadPage() {
        return reloadPage;
    }

    public void setReloadPage(boolean reloadPage) {
        this.reloadPage = reloadPage;
    }

    public void setHasNewRow(boolean hasNewRow) {
        this.hasNewRow = hasNewRow;
    }

    public void setToSaveRowsData(List<Object[]> toSaveRowsData) {
        this.toSaveRowsData = toSaveRowsData;
    }

    public void setToUpdateRowsData(List<Object[]> toUpdateRowsData) {
        this.toUpdateRowsData = toUpdateRowsData;
    }

    public Map<String, List<Integer>> getToDelRowIndexs() {
        return toDelRowIndexs;
    }


    public void setAllEntitySourceData(Map<String, DetailMembBillData> allEntitySourceData) {
        this.allEntitySourceData = allEntitySourceData;
    }

    public void setAllChangeRecord(Map<String, List<AuditRecordObj>> allChangeRecord) {
        this.allChangeRecord = allChangeRecord;
    }

    public void setToDelRowIndexs(Map<String, List<Integer>> toDelRowIndexs) {
        this.toDelRowIndexs = toDelRowIndexs;
    }

    public void setNewRowIndexMapId(Map<String, Map<Integer, Long>> newRowIndexMapId) {
        this.newRowIndexMapId = newRowIndexMapId;
    }
}

package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.List;

public class BillSaveEventArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean reloadPage;
    private boolean hasNewRow;
    private List<Object[]> toSaveRowsData;
    private List<Object[]> toUpdateRowsData;
    private Object toDelRowIndexs; // TYPE? UNKNOWN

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

    public Object getToDelRowIndexs() {
        return toDelRowIndexs;
    }

    // TODO-MEMBERS: method setAllEntitySourceData(Map<String,DetailMembBillData>) | method setAllChangeRecord(Map<String,List<AuditRecordObj>>) | method setToDelRowIndexs(Map<String,List<Integer>>) | method setNewRowIndexMapId(Map<String,Map<Integer,Long>>)
}

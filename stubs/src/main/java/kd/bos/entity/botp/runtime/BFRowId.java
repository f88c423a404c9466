// Stand-in for the host platform: the id of a tracked bill row (its link table, entry row and bill).
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.Objects;

public class BFRowId implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long tableId;
    private Long entryId;
    private Long billId;

    public BFRowId() {
    }

    public BFRowId(Long tableId, Long entryId, Long billId) {
        this.tableId = tableId;
        this.entryId = entryId;
        this.billId = billId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getBillId() {
        return billId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BFRowId)) {
            return false;
        }
        BFRowId r = (BFRowId) o;
        return Objects.equals(tableId, r.tableId) && Objects.equals(entryId, r.entryId) && Objects.equals(billId, r.billId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableId, entryId, billId);
    }

    @Override
    public String toString() {
        return tableId + "/" + billId + "/" + entryId;
    }
}

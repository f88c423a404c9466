/*
 * Keeps an entry's rows plus two indexes over them. Callers fill allRowData and detailRowStatus
 * through the live getters, then call initRowStatusByRowId so sourceDataRowStatus can look up a
 * status by row id.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 申报单分录的源数据：所有行（行数组第 0 位是行 id），按维度成员 id 串索引的行状态，各维度成员的长编码信息，
 * 以及按行 id 索引的行状态（initRowStatusByRowId 时重建）。
 */
public class DetailMembBillData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, RowDataStatus> detailRowStatus = new HashMap<>(16);
    private final List<Object[]> allRowData = new ArrayList<>(16);
    private final Map<String, Map<String, DimMemberInfo>> longNumOfDimMemb = new HashMap<>(16);
    private final Map<Long, RowDataStatus> sourceDataRowStatus = new HashMap<>(16);

    public Map<String, RowDataStatus> getDetailRowStatus() {
        return detailRowStatus;
    }

    public List<Object[]> getAllRowData() {
        return allRowData;
    }

    public Map<String, Map<String, DimMemberInfo>> getLongNumOfDimMemb() {
        return longNumOfDimMemb;
    }

    public Map<Long, RowDataStatus> getSourceDataRowStatus() {
        return sourceDataRowStatus;
    }

    /**
     * 按各行状态所指行的行 id 重建行 id 到行状态的索引。
     */
    public void initRowStatusByRowId() {
        // Clearing first keeps ids from an earlier build from surviving after rows change.
        sourceDataRowStatus.clear();
        for (RowDataStatus status : detailRowStatus.values()) {
            // getRowIndex must be a valid index into allRowData, otherwise get throws
            // IndexOutOfBoundsException.
            Object[] row = allRowData.get(status.getRowIndex());
            // Rows that are null or whose first cell is not a Number are skipped. An Integer 7 and
            // a Long 7 both become key 7L, and if two statuses point to rows with the same id, the
            // one visited last wins.
            if (row != null && row[0] instanceof Number) {
                sourceDataRowStatus.put(((Number) row[0]).longValue(), status);
            }
        }
    }
}

package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DetailMembBillData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, RowDataStatus> detailRowStatus;
    private List<Object[]> allRowData;
    private Map<String, Map<String, DimMemberInfo>> longNumOfDimMemb;
    private Object sourceDataRowStatus; // TYPE? UNKNOWN

    public Map<String, RowDataStatus> getDetailRowStatus() {
        return detailRowStatus;
    }

    public List<Object[]> getAllRowData() {
        return allRowData;
    }

    public Map<String, Map<String, DimMemberInfo>> getLongNumOfDimMemb() {
        return longNumOfDimMemb;
    }

    public Object getSourceDataRowStatus() {
        return sourceDataRowStatus;
    }

    // TODO-MEMBERS: method initRowStatusByRowId()
}

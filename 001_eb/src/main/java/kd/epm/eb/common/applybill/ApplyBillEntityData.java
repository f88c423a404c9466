package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.List;

public class ApplyBillEntityData implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> baseDataKeys;
    private List<String> otherDataKeys;
    private List<Boolean> rowChanged;
    private List<Object> rowIds; // TYPE? UNKNOWN

    public List<String> getBaseDataKeys() {
        return baseDataKeys;
    }

    public List<String> getOtherDataKeys() {
        return otherDataKeys;
    }

    public List<Boolean> getRowChanged() {
        return rowChanged;
    }

    public List<Object> getRowIds() {
        return rowIds;
    }

    // TODO-MEMBERS: method getCellBaseData(int,String) | method getRowIndexByRowId(Long) | method getCellOtherData(int,String) | method getRowIbByIndex(int) | method setRowChanged(int,boolean) | method getRowIndexByRowId(long) | method addCellBaseData(int,String,EntityCellBaseData) | method addRowId(int,Long) | method addCellOtherData(int,String,BigDecimal) | method addCellOtherData(int,String,Object) | method addCellOtherData(int,String,<null>) | method getListDataOfColumn(String) | method getOtherDataOfColumn(String)
}

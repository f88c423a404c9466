// Stand-in for the host platform: the open parameter of a bill form, with the primary key of the record shown.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;
    private kd.bos.list.ListFilterParameter listFilterParameter = new kd.bos.list.ListFilterParameter();

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    /** The bill's state; EDIT or VIEW with a pk shows the stored record. */
    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public int getBillStatusValue() {
        return billStatus == null ? BillOperationStatus.ADDNEW.getValue() : billStatus.getValue();
    }

    public kd.bos.list.ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(kd.bos.list.ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter == null ? new kd.bos.list.ListFilterParameter() : listFilterParameter;
    }
}

// Stand-in for the host platform: the open parameter of a list form (which bill's rows, filters, lookup/multi-select).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private boolean showUsed = true;
    private boolean showApproved = true;
    private int f7Style;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    /** The bill (entity) whose rows the list shows. */
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public int getF7Style() {
        return f7Style;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter == null ? new ListFilterParameter() : listFilterParameter;
    }

    /** The rows shown as selected when the list opens. */
    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public void setSelectedRows(Object[] primaryKeys) {
        listSelectedRowCollection.clear();
        if (primaryKeys != null) {
            for (Object pk : primaryKeys) {
                listSelectedRowCollection.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
            }
        }
    }

    @Override
    public String toString() {
        return "ListShowParameter(" + getFormId() + " of " + billFormId + (getCustomParams().isEmpty() ? "" : " " + getCustomParams()) + ")";
    }

    /** Shows the row of this primary key as selected when the list opens. */
    public void setSelectedRow(Object primaryKey) {
        setSelectedRows(primaryKey == null ? null : new Object[] {primaryKey});
    }
}

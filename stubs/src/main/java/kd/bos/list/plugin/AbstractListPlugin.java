// Stand-in for the host platform: the base class of list plugins (hears the list's filters, rows, links and bill forms).
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements SetFilterListener, ListRowClickListener {
    @Override
    public void setFilter(SetFilterEvent e) {
    }

    /** The list is about to open a bill form (a row's, or a new one); a cancel keeps it closed. */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    /** The bill form the list opened closed. */
    public void billClosedCallBack(BillClosedCallBackEvent e) {
    }

    /** A hyperlink of a row was clicked; a cancel keeps the row's bill form from opening. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    /** A cell of a list row is packed for display; the plugin may change its value (e.g. a formatted text). */
    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) {
    }

    /** The list's grid of bill rows (control billlistap). */
    public kd.bos.list.BillList getBillListControl() {
        return (kd.bos.list.BillList) getView().getControl("billlistap");
    }

    /** The values chosen in the list's filter panel (control filtercontainerap); null when the list has none. */
    public kd.bos.entity.filter.ControlFilters getControlFilters() {
        kd.bos.form.control.Control container = getView().getControl("filtercontainerap");
        return container instanceof kd.bos.filter.FilterContainer
                ? ((kd.bos.filter.FilterContainer) container).getContext().getControlFilters() : null;
    }

    /** The ids chosen in the filter panel's first common column (the main organization); empty when none. */
    public java.util.List<Long> getSelectedMainOrgIds() {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        kd.bos.form.control.Control container = getView().getControl("filtercontainerap");
        if (!(container instanceof kd.bos.filter.FilterContainer)
                || ((kd.bos.filter.FilterContainer) container).getCommonFilterColumns().isEmpty()) {
            return ids;
        }
        kd.bos.filter.FilterContainer filterContainer = (kd.bos.filter.FilterContainer) container;
        String fieldName = filterContainer.getCommonFilterColumns().get(0).getFieldName();
        if (fieldName != null && (fieldName.endsWith(".name") || fieldName.endsWith(".number"))) {
            fieldName = fieldName.substring(0, fieldName.lastIndexOf('.')) + ".id";
        }
        java.util.List<Object> values = filterContainer.getContext().getControlFilters().getFilter(fieldName);
        for (Object v : values == null ? new java.util.ArrayList<>() : values) {
            if (v != null && v.toString().matches("\\d+")) {
                ids.add(Long.valueOf(v.toString()));
            }
        }
        return ids;
    }
}

// Stand-in for the host platform: the grid of a list form: the store's rows of its bill, and the rows selected.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforePackageDataListener;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterListener;

public class BillList extends Control {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private boolean clearSelection;
    private QFilter filter;
    private String orderBy;
    private String billFormId;
    private String entityId;
    private String entryEntity;
    private boolean splitPage = true;
    private final List<QFilter> dataPermQFilters = new ArrayList<>();
    private final ListFilterParameter queryFilterParameter = new ListFilterParameter();
    private final List<CreateListDataProviderListener> dataProviderListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> listColumnsListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private final List<PagerClickListener> pagerClickListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<BeforePackageDataListener> beforePackageDataListeners = new ArrayList<>();
    private final List<IListColumn> showListColumns = new ArrayList<>();

    public BillList() {
    }

    private final List<kd.bos.entity.report.CellStyle> cellStyles = new ArrayList<>();
    private kd.bos.entity.filter.FilterParameter filterParameter = new kd.bos.entity.filter.FilterParameter();

    /** Styles cells of the list (a later style of a cell is shown over an earlier one). */
    public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) {
        if (styles != null) {
            cellStyles.addAll(styles);
        }
    }

    public List<kd.bos.entity.report.CellStyle> getCellStyles() {
        return cellStyles;
    }

    private final ListContext context = new ListContext();
    private final ListModel listModel = new ListModel();

    /** What the list shows besides its bill heads: the entries (as their DTOs) its columns come from. */
    public static class ListContext {
        private final List<Object> entryEntityDtos = new ArrayList<>();

        public List<Object> getEntryEntityDtos() {
            return entryEntityDtos;
        }
    }

    /** The list's model: the result of its query (counts its data providers set). */
    public static class ListModel {
        private final kd.bos.entity.list.QueryResult queryResult = new kd.bos.entity.list.QueryResult();

        public kd.bos.entity.list.QueryResult getQueryResult() {
            return queryResult;
        }
    }

    public ListContext getContext() {
        return context;
    }

    public ListModel getListModel() {
        return listModel;
    }

    /** The list's own filters and order (applied with its other filters at the next load). */
    public kd.bos.entity.filter.FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(kd.bos.entity.filter.FilterParameter filterParameter) {
        this.filterParameter = filterParameter == null ? new kd.bos.entity.filter.FilterParameter() : filterParameter;
    }

    public BillList(String key, IFormView view) {
        super(key, view);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        if (!setFilterListeners.contains(listener)) {
            setFilterListeners.add(listener);
        }
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    /** The bill whose rows the list shows: the one set, else the list parameter's. */
    public String getBillFormId() {
        if (billFormId != null) {
            return billFormId;
        }
        return view != null && view.getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) view.getFormShowParameter()).getBillFormId() : null;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEntityId() {
        return entityId != null ? entityId : getBillFormId();
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The entry entity the list shows rows of (set by plugins that list an entry). */
    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getEntityId());
    }

    /** A filter of the list's own (applied with the list's other filters at the next load). */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }

    /** The data permission filters (applied with the list's filters). */
    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    /** The filters of the list's last query (filters added here apply at the next load). */
    public ListFilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    /** The list's columns shown (plugins may add or change them when the list makes its columns). */
    public List<IListColumn> getShowListColumns() {
        return showListColumns;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        if (!dataProviderListeners.contains(listener)) {
            dataProviderListeners.add(listener);
        }
    }

    public List<CreateListDataProviderListener> getCreateListDataProviderListeners() {
        return dataProviderListeners;
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        if (!listColumnsListeners.contains(listener)) {
            listColumnsListeners.add(listener);
        }
    }

    public List<CreateListColumnsListener> getCreateListColumnsListeners() {
        return listColumnsListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperClickListeners.contains(listener)) {
            hyperClickListeners.add(listener);
        }
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        if (!listRowClickListeners.contains(listener)) {
            listRowClickListeners.add(listener);
        }
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return listRowClickListeners;
    }

    public void addPagerClickListener(PagerClickListener listener) {
        if (!pagerClickListeners.contains(listener)) {
            pagerClickListeners.add(listener);
        }
    }

    public List<PagerClickListener> getPagerClickListeners() {
        return pagerClickListeners;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        if (!packageDataListeners.contains(listener)) {
            packageDataListeners.add(listener);
        }
    }

    public List<PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }

    public void addBeforePackageDataListener(BeforePackageDataListener listener) {
        if (!beforePackageDataListeners.contains(listener)) {
            beforePackageDataListeners.add(listener);
        }
    }

    public List<BeforePackageDataListener> getBeforePackageDataListeners() {
        return beforePackageDataListeners;
    }

    /** Every row the list shows now, as selected rows. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection out = new ListSelectedRowCollection();
        List<DynamicObject> rows = getRows();
        for (int i = 0; i < rows.size(); i++) {
            out.add(toSelectedRow(rows.get(i), i));
        }
        return out;
    }

    /** Selects again the rows of the given primary keys (comma separated) that the list shows. */
    public void restoreSelection(String pkIds) {
        selectedRows = new ListSelectedRowCollection();
        if (pkIds == null || pkIds.isEmpty()) {
            return;
        }
        List<String> ids = java.util.Arrays.asList(pkIds.replaceAll("[\\[\\]\\s]", "").split(","));
        List<DynamicObject> rows = getRows();
        for (int i = 0; i < rows.size(); i++) {
            if (ids.contains(String.valueOf(rows.get(i).getPkValue()))) {
                selectedRows.add(toSelectedRow(rows.get(i), i));
            }
        }
    }

    /** Reloads the rows (as refresh). */
    public void refreshData() {
        refresh();
    }

    /** The rows the list shows now (after its filters). */
    public List<DynamicObject> getRows() {
        return ((kd.bos.stub.FormView) view).getListRows();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    /** Selects rows by their index in the list shown. */
    public void selectRows(int[] rowIndexes) {
        List<DynamicObject> rows = getRows();
        selectedRows = new ListSelectedRowCollection();
        for (int i : rowIndexes) {
            if (i < 0 || i >= rows.size()) {
                throw new IndexOutOfBoundsException("list row " + i + " of " + rows.size());
            }
            selectedRows.add(toSelectedRow(rows.get(i), i));
        }
    }

    private static ListSelectedRow toSelectedRow(DynamicObject d, int i) {
        ListSelectedRow r = new ListSelectedRow(d.getPkValue());
        r.setRowKey(i);
        r.setNumber(d.containsProperty("number") ? d.getString("number") : null);
        r.setName(d.containsProperty("name") ? d.getString("name") : null);
        r.setBillNo(d.containsProperty("billno") ? d.getString("billno") : null);
        r.setBillStatus(d.containsProperty("billstatus") ? d.getString("billstatus") : null);
        return r;
    }

    public void selectRows(int rowIndex) {
        selectRows(new int[] {rowIndex});
    }

    /** Selects the row; with clearSelection the other rows are unselected, else it is added to them. */
    public void selectRows(int rowIndex, boolean clearSelection) {
        if (clearSelection || selectedRows == null) {
            selectRows(rowIndex);
            return;
        }
        List<DynamicObject> rows = getRows();
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            throw new IndexOutOfBoundsException("list row " + rowIndex + " of " + rows.size());
        }
        selectedRows.add(toSelectedRow(rows.get(rowIndex), rowIndex));
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    public boolean isClearSelection() {
        return clearSelection;
    }

    /** Reloads the rows through the list's filters. */
    public void refresh() {
        ((kd.bos.stub.FormView) view).loadList();
        if (clearSelection) {
            clearSelection();
        }
    }
}

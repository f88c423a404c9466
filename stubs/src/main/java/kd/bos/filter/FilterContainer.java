// Stand-in for the host platform: the filter panel of a list: its common and scheme filter columns, the values
// chosen in them, and its listeners (set up, search, F7 of a field); a search filters the form's list.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private final FilterContext context = new FilterContext();
    private String billFormId;
    private LocaleString title;

    public FilterContainer() {
    }

    public FilterContainer(String key, IFormView view) {
        super(key, view);
    }

    /** The context the container's columns share (the values chosen). */
    public FilterContext getContext() {
        return context;
    }

    public String getBillFormId() {
        return billFormId;
    }

    /** The bill whose fields the columns filter. */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        if (!initListeners.contains(listener)) {
            initListeners.add(listener);
        }
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    private List<IFormPlugin> plugins() {
        return view instanceof kd.bos.stub.FormView ? new ArrayList<>(((kd.bos.stub.FormView) view).getPlugins())
                : new ArrayList<>();
    }

    /**
     * Sets the container up: its init listeners and the form's list plugins see (and may change) its columns; each
     * column then shares the container's context.
     */
    public void init() {
        FilterContainerInitEvent e = new FilterContainerInitEvent(this, commonFilterColumns, schemeFilterColumns);
        for (FilterContainerInitListener l : new ArrayList<>(initListeners)) {
            l.filterContainerInit(e);
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, e);
        for (IFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(args);
            }
        }
        for (FilterColumn c : commonFilterColumns) {
            c.setContext(context);
            // the panel starts on a column's default value (as the plugins set it up), unless one is chosen
            if (c.getDefaultValue() != null && !c.getDefaultValue().isEmpty() && c.getFieldName() != null
                    && context.getControlFilters().getFilter(idPath(c.getFieldName())) == null) {
                context.getControlFilters().setFilter(idPath(c.getFieldName()), new ArrayList<>(List.of(c.getDefaultValue())));
            }
        }
        for (FilterColumn c : schemeFilterColumns) {
            c.setContext(context);
        }
    }

    /** The F7 of a column's field is about to open: listeners and list plugins may add filters. */
    public BeforeFilterF7SelectEvent beforeF7Select(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        for (BeforeFilterF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        for (IFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerBeforeF7Select(e);
            } else if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).filterContainerBeforeF7Select(e);
            }
        }
        return e;
    }

    /**
     * The user chooses a value (one or a list; ids for a base data column) for a common filter field and searches:
     * the value (under the field's id path, e.g. model.id for model.name) joins the values
     * chosen so far; the search listeners and list (or report) plugins hear it (and may change its filters); the
     * form's list then shows its rows through the search's filters and the quick-search filters (a report form's
     * grid queries with them as its filter's QFilters and fast filter).
     */
    public SearchClickEvent search(String fieldName, List<Object> values, List<QFilter> fastQFilters) {
        fieldName = idPath(fieldName);
        if (fieldName != null) {
            context.getControlFilters().setFilter(fieldName, values == null || values.isEmpty() ? null : values);
        }
        SearchClickEvent e = new SearchClickEvent(this);
        List<Map<String, List<Object>>> customFilter = new ArrayList<>();
        for (Map.Entry<String, List<Object>> chosen : context.getControlFilters().getFilters().entrySet()) {
            List<Object> v = chosen.getValue();
            e.getFilterValues().put(chosen.getKey(), v.size() == 1 ? v.get(0) : new ArrayList<>(v));
            Map<String, List<Object>> row = new LinkedHashMap<>();
            row.put("FieldName", new ArrayList<>(List.of(chosen.getKey())));
            row.put("Value", new ArrayList<>(v));
            customFilter.add(row);
        }
        if (!commonFilterColumns.isEmpty()) {
            List<Object> mainOrg = context.getControlFilters().getFilter(idPath(commonFilterColumns.get(0).getFieldName()));
            for (Object v : mainOrg == null ? new ArrayList<>() : mainOrg) {
                if (v != null && v.toString().matches("\\d+")) {
                    e.getSelectMainOrgIds().add(Long.valueOf(v.toString()));
                }
            }
        }
        e.getFilterParameter();
        e.getFilterValues().put("customfilter", customFilter);
        if (fastQFilters != null) {
            e.getFastQFilters().addAll(fastQFilters);
        }
        Map<String, List<Object>> current = null;
        if (fieldName != null) {
            current = new LinkedHashMap<>();
            current.put("FieldName", new ArrayList<>(List.of(fieldName)));
            current.put("Value", values == null ? new ArrayList<>() : new ArrayList<>(values));
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, e, current);
        for (SearchClickListener l : new ArrayList<>(searchClickListeners)) {
            l.search(e);
        }
        List<IFormPlugin> plugins = plugins();
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerSearchClick(args);
            } else if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).filterContainerSearchClick(args);
            }
        }
        if (view instanceof kd.bos.stub.FormView && view.getControl("reportlistap") instanceof ReportList) {
            ReportList grid = view.getControl("reportlistap");
            ReportQueryParam param = kd.bos.stub.ReportQuery.queryParam((kd.bos.stub.FormView) view, grid.getReportModel());
            param.getFilter().setQFilters(new ArrayList<>(e.getFilterParameter().getQFilters()));
            FilterInfo fast = null;
            if (!e.getFastQFilters().isEmpty()) {
                fast = new FilterInfo();
                fast.setQFilters(new ArrayList<>(e.getFastQFilters()));
            }
            param.getFilter().setFastFilter(fast);
            grid.refresh();
        } else if (view instanceof kd.bos.stub.FormView && ((kd.bos.stub.FormView) view).isList()) {
            BillList list = view.getControl(kd.bos.stub.FormView.LIST_KEY);
            List<QFilter> filters = new ArrayList<>(e.getFilterParameter().getQFilters());
            filters.addAll(e.getFastQFilters());
            list.getQueryFilterParameter().setQFilters(filters);
            list.refresh();
        }
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerAfterSearchClick(args);
            }
        }
        return e;
    }

    /** The field a column's values filter: a base data column shown by name or number filters by id. */
    public static String idPath(String fieldName) {
        if (fieldName != null && (fieldName.endsWith(".name") || fieldName.endsWith(".number"))) {
            return fieldName.substring(0, fieldName.lastIndexOf('.')) + ".id";
        }
        return fieldName;
    }
}

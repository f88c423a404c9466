// Stand-in for the host platform: the filter panel of a report form: its search listeners.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.report.events.SearchEvent;

public class ReportFilter extends Control {
    private final List<SearchListener> searchListeners = new ArrayList<>();
    private boolean collapse;

    public ReportFilter() {
    }

    public ReportFilter(String key, IFormView view) {
        super(key, view);
    }

    public void addSearchListener(SearchListener listener) {
        if (!searchListeners.contains(listener)) {
            searchListeners.add(listener);
        }
    }

    private List<kd.bos.entity.filter.FilterScheme> schemeList = new ArrayList<>();

    /** The filter schemes the panel offers. */
    public void setSchemeList(List<kd.bos.entity.filter.FilterScheme> schemeList) {
        this.schemeList = schemeList == null ? new ArrayList<>() : new ArrayList<>(schemeList);
    }

    public List<kd.bos.entity.filter.FilterScheme> getSchemeList() {
        return schemeList;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }

    /** The user searches: the search listeners hear it, then the report's grid (reportlistap) queries again. */
    public void search() {
        SearchEvent e = new SearchEvent(this);
        for (SearchListener l : new ArrayList<>(searchListeners)) {
            l.search(e);
        }
        if (view != null && view.getControl("reportlistap") instanceof kd.bos.report.ReportList) {
            ((kd.bos.report.ReportList) view.getControl("reportlistap")).refresh();
        }
    }
}

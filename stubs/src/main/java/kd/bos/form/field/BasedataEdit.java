// Stand-in for the host platform: a base data field's edit control (its F7 picker: filters and listeners).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter searchFilter;
    private boolean multipleSelect;
    private String displayProp;
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();

    public BasedataEdit() {
    }

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        if (!afterF7SelectListeners.contains(listener)) {
            afterF7SelectListeners.add(listener);
        }
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        if (!fuzzySearchListeners.contains(listener)) {
            fuzzySearchListeners.add(listener);
        }
    }

    public List<BasedataFuzzySearchListener> getBasedataFuzzySearchListeners() {
        return fuzzySearchListeners;
    }

    /** The filters of the F7 list (the live list: adding to it adds a filter). */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters = filters == null ? new ArrayList<>() : filters;
    }

    public QFilter getQFilter() {
        return qFilters.isEmpty() ? null : qFilters.get(0);
    }

    public void setQFilter(QFilter filter) {
        qFilters = new ArrayList<>();
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public QFilter getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(QFilter searchFilter) {
        this.searchFilter = searchFilter;
    }

    public boolean isF7MultipleSelect() {
        return multipleSelect;
    }

    public void setF7MultipleSelect(boolean multipleSelect) {
        this.multipleSelect = multipleSelect;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** Opens the F7 picker: fires beforeF7Select, then shows the list of the referenced entity. */
    @Override
    public void click() {
        ((kd.bos.stub.FormView) view).openF7(this, view.getModel().getEntryCurrentRowIndex(key));
    }
}

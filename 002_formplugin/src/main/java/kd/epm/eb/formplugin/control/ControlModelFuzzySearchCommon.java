package kd.epm.eb.formplugin.control;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * The model field of the budget control lists: its type-ahead search offers the same models as
 * its F7 list (the models the user may use, see {@link ModelUtil#getModelFilter}).
 */
public class ControlModelFuzzySearchCommon {

    /**
     * One shared instance. It holds no state, so every form may use it at the same time.
     */
    private static final ControlModelFuzzySearchCommon INSTANCE = new ControlModelFuzzySearchCommon();

    public static ControlModelFuzzySearchCommon getInstance() {
        return INSTANCE;
    }

    private ControlModelFuzzySearchCommon() {
    }

    /** A new base data edit for the field, for a form that replaces its own with it in onGetControl. */
    public BasedataEdit reBuildBasedataEdit(String key) {
        BasedataEdit edit = new BasedataEdit();
        edit.setKey(key);
        return edit;
    }

    /** Drops from the search's rows ([id, number, name]) the models the user may not use. */
    public void reWriteData(BasedataFuzzySearchEvent searchEvent) {
        List<Object> rows = searchEvent.getQueryData();
        // An empty search needs no model query. A source that is not a base data edit gives no
        // view to filter by, so its rows stay as they are.
        if (rows == null || rows.isEmpty() || !(searchEvent.getSource() instanceof BasedataEdit)) {
            return;
        }
        IFormView view = ((BasedataEdit) searchEvent.getSource()).getView();
        List<QFilter> filters = ModelUtil.getModelFilter(view, false);
        Set<String> allowed = new HashSet<>(16);
        for (DynamicObject model : QueryServiceHelper.query("epm_model", "id", filters.toArray(new QFilter[0]))) {
            allowed.add(model.getString("id"));
        }
        // Ids are compared as strings because the row's id may be a Long while the model id is
        // read as a string. Rows that are not a non-empty list are dropped too. The event's own
        // list is changed in place, so the search shows only what is left.
        rows.removeIf(row -> !(row instanceof List) || ((List<?>) row).isEmpty()
                || !allowed.contains(String.valueOf(((List<?>) row).get(0))));
    }
}

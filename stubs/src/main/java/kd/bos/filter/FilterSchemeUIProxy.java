// Stand-in for the host platform: shows a form's filter schemes in its filter panel.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.report.filter.ReportFilter;

/** (The model, entity and form ids and custom params are those of the panel's form; the panel is found by key.) */
public class FilterSchemeUIProxy {
    private final IFormView view;
    private final String filterKey;

    public FilterSchemeUIProxy(IFormView view, FilterModel filterModel, String entityId, String filterKey,
            Map<String, Object> customParams, String formId) {
        this.view = view;
        this.filterKey = filterKey;
    }

    /** Puts the user's schemes (and, with showShared, the shared ones after them) in the filter panel. */
    public void loadSchemeList(List<FilterScheme> schemes, List<FilterScheme> sharedSchemes, boolean showShared,
            SchemeCodeType codeType) {
        List<FilterScheme> all = new ArrayList<>(schemes == null ? new ArrayList<>() : schemes);
        if (showShared && sharedSchemes != null) {
            all.addAll(sharedSchemes);
        }
        Control control = view.getControl(filterKey);
        if (control instanceof ReportFilter) {
            ((ReportFilter) control).setSchemeList(all);
        }
    }
}

// Stand-in for the host platform: the base class of report form plugins (hears the report's queries and its filter
// container).
package kd.bos.report.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    /** The report's view (the one view class serves report forms too). */
    @Override
    public kd.bos.report.IReportView getView() {
        return (kd.bos.report.IReportView) super.getView();
    }

    /** Sets the report's query defaults (once, before its first query). */
    public void initDefaultQueryParam(kd.bos.entity.report.ReportQueryParam queryParam) {
    }

    /** May refuse a query (false: the grid keeps its rows). */
    public boolean verifyQuery(kd.bos.entity.report.ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(kd.bos.entity.report.ReportQueryParam queryParam) {
    }

    public void afterQuery(kd.bos.entity.report.ReportQueryParam queryParam) {
    }

    /** The sort and filter settings of the report's columns. */
    public void setSortAndFilter(java.util.List<kd.bos.report.events.SortAndFilterEvent> list) {
    }

    /** After a filter scheme's values are set into the form's fields. */
    public void afterSetModelValue(kd.bos.dataentity.entity.DynamicObject scheme) {
    }

    /** The search of the report's filter (for plugins that hand it to the filter as its search listener). */
    public void search(kd.bos.report.events.SearchEvent event) {
    }

    public void filterContainerSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent args) {
    }
}

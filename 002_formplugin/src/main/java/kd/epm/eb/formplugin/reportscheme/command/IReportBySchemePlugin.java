/*
 * Contract that report-by-scheme commands call back into; it adds view, refresh, model id,
 * workflow-status, entity-filter and report-process accessors to IBgTaskExecutePlugin.
 */
package kd.epm.eb.formplugin.reportscheme.command;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

public interface IReportBySchemePlugin extends IBgTaskExecutePlugin {
    IFormView getView();

    void clickRefresh();

    Long getModelId();

    void workFlowStatusChanged();

    QFilter setEntityFilter();

    AbstractReportPlugin getReportProcessPlugin();
}

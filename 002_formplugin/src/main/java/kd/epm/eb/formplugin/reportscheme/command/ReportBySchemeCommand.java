/*
 * Template for report-by-scheme commands: execute runs beforeExecute, doExecute and afterExecute
 * in that order. beforeExecute stores the plugin, its view and the view's page cache for
 * subclasses, so any override must call super.
 */
package kd.epm.eb.formplugin.reportscheme.command;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public abstract class ReportBySchemeCommand {

    protected IReportBySchemePlugin formPlugin = null;
    protected IFormView formView = null;
    protected IPageCache pageCache = null;

    public void beforeExecute(IReportBySchemePlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
        this.pageCache = formView.getService(IPageCache.class);
    }

    public abstract void doExecute(IReportBySchemePlugin formPlugin);

    /**
     * No-op hook for subclasses.
     */
    public void afterExecute(IReportBySchemePlugin formPlugin) {

    }

    public final void execute(IReportBySchemePlugin formPlugin) {
        beforeExecute(formPlugin);
        doExecute(formPlugin);
        afterExecute(formPlugin);
    }
}

/*
 * Base class for difference-analysis grid commands. execute runs beforeExecute, doExecute and
 * afterExecute in that order and cannot be overridden. beforeExecute stores the plugin, its view
 * and the view's page cache in protected fields that subclasses read, so an override must call
 * super before using them. afterExecute does nothing by default.
 */
package kd.epm.eb.formplugin.analyze.command;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.analyze.DiffAnalyzePluginConstant;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;

public abstract class DiffAnalyzeCommand implements DiffAnalyzePluginConstant {
    protected IDiffAnalyzePlugin formPlugin = null;
    protected IFormView formView = null;
    protected IPageCache pageCache = null;
    protected Log log = LogFactory.getLog(getClass());

    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
        this.pageCache = formView.getService(IPageCache.class);
    }

    /**
     * 只允许实现该方法
     */
    protected abstract void doExecute(IDiffAnalyzePlugin formPlugin);

    protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
    }

    public final void execute(IDiffAnalyzePlugin formPlugin) {
        // 执行前操作
        beforeExecute(formPlugin);
        // 业务实现
        doExecute(formPlugin);
        // 执行后处理
        afterExecute(formPlugin);
    }
}

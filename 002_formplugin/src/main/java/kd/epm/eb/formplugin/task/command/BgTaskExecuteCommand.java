/*
 * Base of the task page commands. execute binds the host plugin, its view and the view's page
 * cache into the protected fields, then runs the subclass's doExecute, then afterExecute, which
 * does nothing unless overridden. Subclasses read formView and pageCache, so both stay null until
 * beforeExecute has run.
 */
package kd.epm.eb.formplugin.task.command;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.utils.OperationLogUtil;

/**
 * 预算任务编制界面插件   命令模式 主类，子类实现 doExecute
 */
abstract public class BgTaskExecuteCommand implements BgTaskExecuteConstant {

    /**
	 * 预算任务编制界面插件 父类
	 */
    protected IBgTaskExecutePlugin formPlugin = null;

    /**
	 * 预算报表编制界面
	 */
    protected IFormView formView = null;

    /**
	 * 标准的内部界面缓存
	 */
    protected IPageCache pageCache = null;

    //执行前传递参数
    public void beforeExecute(IBgTaskExecutePlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
        this.pageCache = formView.getService(IPageCache.class);
    }

    //执行方法，具体逻辑在各自的子类中，进行方法重写来使用
    public abstract void doExecute(IBgTaskExecutePlugin formPlugin);

    //执行后
    public void afterExecute(IBgTaskExecutePlugin formPlugin) {

    }

    //执行规范   执行前  执行后
    final public void execute(IBgTaskExecutePlugin formPlugin) {

        beforeExecute(formPlugin);

        doExecute(formPlugin);

        afterExecute(formPlugin);
    }

    public void writeLog(String opName, String opDescription, IFormView formView) {
        // The log entry carries the view's app id and the name of the model's data entity type.
        OperationLogUtil.log(formView.getFormShowParameter().getAppId(), formView.getModel().getDataEntityType().getName(),
                opName, opDescription);
    }

}

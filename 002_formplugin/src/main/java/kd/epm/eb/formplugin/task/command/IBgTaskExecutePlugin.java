package kd.epm.eb.formplugin.task.command;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * The form plugin contract that commands call through.
 */
public interface IBgTaskExecutePlugin extends IFormPlugin {

    IFormView getView();

    void clickRefresh();


    Long getModelId();

    /**
     * 外模式的工作流变化时，影响内模式的单据事件
     */
    void workFlowStatusChanged();


    /**
     * 触发当前的实体树形节点点击事件
     */
    void fireCurrTreeNodeClick();

    /**
     * 设置当前的实体树形节点过滤条件
     */
    QFilter setEntityFilter();

    /**
     * 获取报表处理的插件
     *
     * @return
     */
    AbstractReportPlugin getReportProcessPlugin();

    void initReportPlugin(String pluginKey);

    void filterCurrentUser(QFBuilder f);

    void switchShowLeftPanel(boolean show);

    /**
     * Does nothing by default; plugins that host sub pages override it to send commands to them.
     */
    default void sendMsg(CommandParam com) {
    }

    /**
     * The entity a special report app uses instead of the page's own for the new model; null when
     * the page's own is used. Plugins serving such an app override it.
     */
    default String getBGRPSpecialEntity() {
        return null;
    }
}

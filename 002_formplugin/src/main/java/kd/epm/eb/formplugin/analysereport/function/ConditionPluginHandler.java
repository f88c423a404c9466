/*
 * Contract for form plugins that share a view with ConditionPlugin. Implementors supply their view
 * and add filters for the left and right value lookups. In return they get default methods that
 * find the ConditionPlugin among the view's plugins and hand validation and loading to it; with no
 * ConditionPlugin present, checking returns an empty result and loading does nothing.
 */
package kd.epm.eb.formplugin.analysereport.function;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.ConditionCheckResult;

public interface ConditionPluginHandler {


	/**
	 * The same entry key ConditionPlugin uses as a literal.
	 */
	String conditionEntityKey = "filterconditionentity";

    /**
     * ConditionPlugin calls this when a value lookup opens; implementors add to the shared list in
     * place.
     */
    void addLeftValQFilters(List<QFilter> qFilters);

    void addRightValQFilters(List<QFilter> qFilters);

    IFormView getView();

    /**
     * 校验并获取过滤条件
     */
    default ConditionCheckResult checkAndSelectCondition(boolean check) {
        // A fresh result is returned even when no ConditionPlugin is found, so callers never get
        // null.
        ConditionCheckResult checkResult = new ConditionCheckResult();
        ConditionPlugin conditionPlugin = getConditionPlugin();
        if (conditionPlugin != null)
            conditionPlugin.checkAndSelectValue(checkResult, check);

        return checkResult;
    }

    /**
     * 负责过滤条件数据加载 界面可见
     */
    default void loadConditionData(JudgeCondition condition) {
        ConditionPlugin conditionPlugin = getConditionPlugin();
        if (conditionPlugin != null)
            conditionPlugin.fillData2Page(condition);
    }

    default ConditionPlugin getConditionPlugin() {
        FormViewPluginProxy curproxy = this.getView().getService(FormViewPluginProxy.class);
        ConditionPlugin conditionPlugin = null;
        // The first ConditionPlugin found wins; null is returned if there is none.
        for (IFormPlugin plugin : curproxy.getPlugIns()) {
            if (plugin instanceof ConditionPlugin) {
                conditionPlugin = (ConditionPlugin)plugin;
                break;
            }
        }
        return conditionPlugin;
    }





}

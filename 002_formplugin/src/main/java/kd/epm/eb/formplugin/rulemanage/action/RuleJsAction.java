/*
 * Base class for rule-grid button actions. It keeps the owning RuleManagePlugin3 and the
 * custom-control event, and its protected getters delegate to the plugin for the view, page cache,
 * model, model id, business range id and custom control.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

public class RuleJsAction {

    private RuleManagePlugin3 plugin;

    protected CustomEventArgs args;

    public RuleJsAction(RuleManagePlugin3 plugin, CustomEventArgs args){
        this.plugin=plugin;
        this.args=args;
    }

    public RuleManagePlugin3 getPlugin() {
        return plugin;
    }

    /**
     * 得到customControl 传入的参数
     * @return
     */
    protected ModelPojo getModelPojo(){
        // Parses the event's JSON argument on every call, so each call yields a separate
        // ModelPojo. An action should read it once and edit that instance.
        return JsonUtils.readValue(args.getEventArgs(), ModelPojo.class);
    }

    /**
     * 得到器前端控件 CustomControl
     * @return CustomControl
     */
    protected CustomControl getCustomControl(){
        return plugin.getCustomControl();
    }


    /**
     * 得到业务模型范围id
     * @return
     */
    protected Long getBizCtrlRangeId(){
        return plugin.getBizCtrlRangeId();
    }


    /**
     * 得到模型id
     * @return
     */
    protected Long getModelId(){
        return plugin.getModelId();
    }


    /**
     * 得到模型
     * @return
     */
    protected IDataModel getModel(){
        // Resolved through the plugin's view, so it reflects whatever view the plugin currently
        // holds.
        return getView().getModel();
    }


    /**
     * 得到view
     * @return
     */
    protected IFormView getView(){
        return plugin.getView();
    }

    /**
     * 得到PageCache
     * @return IPageCache
     */
    protected IPageCache getPageCache(){
        return plugin.getPageCache();
    }

}

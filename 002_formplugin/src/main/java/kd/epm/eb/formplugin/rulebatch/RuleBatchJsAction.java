/*
 * Gives handlers of custom control events a shared base. It holds the RuleBatchPlugin and the
 * event's arguments, and forwards lookups of view, data model, page cache, model id and custom
 * control to that plugin.
 */
package kd.epm.eb.formplugin.rulebatch;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

public class RuleBatchJsAction {
    private RuleBatchPlugin plugin;
    protected CustomEventArgs args;

    public RuleBatchJsAction(RuleBatchPlugin plugin, CustomEventArgs args) {
        this.plugin = plugin;
        this.args = args;
    }

    public RuleBatchPlugin getPlugin() {
        return plugin;
    }

    /**
     * Parses the event's argument string as JSON on every call; no result is kept between calls.
     */
    protected ModelPojo getModelPojo() {
        return JsonUtils.readValue(args.getEventArgs(), ModelPojo.class);
    }

    protected CustomControl getCustomControl() {
        return plugin.getCustomControl();
    }

    protected Long getModelId() {
        return plugin.getModelId();
    }

    protected IDataModel getModel() {
        return getView().getModel();
    }

    protected IFormView getView() {
        return plugin.getView();
    }

    protected IPageCache getPageCache() {
        return plugin.getPageCache();
    }
}

/*
 * Opens the modal eb_addcontainsperiod form for adding members that include a period. doAction
 * passes the model id, the dimension id, the model's period status serialized to JSON and its
 * periodDetailed value as custom parameters.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 新增含期间成员
 */
public class MemberAddPeriodAction extends MemberPermAction {
    public MemberAddPeriodAction(@NotNull IFormView view,
                                 @NotNull IFormPlugin plugin,
                                 @NotNull IDataModel dataModel,
                                 @NotNull IPageCache pageCache,
                                 @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_addcontainsperiod");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", this.getDimInfo().getModel().getId());
        showParameter.setCustomParam("dimensionId", this.getDimInfo().getDimension().getId());
        // The period status is serialized to a JSON string with SerializationUtils, so the opened
        // form receives text and must parse it back.
        showParameter.setCustomParam("periodStatus", SerializationUtils.toJsonString(this.getDimInfo().getModel().getPeriodStatus()));
        showParameter.setCustomParam("periodDetailed", this.getDimInfo().getModel().getPeriodDetailed());
        // The close callback uses the action key as its id, so the plugin's close handler can tell
        // this action's result from others'.
        CloseCallBack callBack = new CloseCallBack(this.getPlugin(), this.getActionKey());
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }
}

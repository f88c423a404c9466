/*
 * Opens the eb_setcustomproperty form as a modal for the current model and dimension, passing
 * their ids as the custom parameters model and dimensionId. No close callback is set, so the
 * plugin is not notified when the form closes.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 设置自定义属性
 */
public class MemberCustomPropertyAction extends BaseOperationAction{

    public MemberCustomPropertyAction(@NotNull IFormView view,
                                      @NotNull IFormPlugin plugin,
                                      @NotNull IDataModel dataModel,
                                      @NotNull IPageCache pageCache,
                                      @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * This action extends BaseOperationAction directly and needs no selected member; only the
     * model and dimension of the dimension info are read.
     */
    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_setcustomproperty");
        showParameter.setCustomParam("model", this.getDimInfo().getModel().getId());
        showParameter.setCustomParam("dimensionId", this.getDimInfo().getDimension().getId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
}

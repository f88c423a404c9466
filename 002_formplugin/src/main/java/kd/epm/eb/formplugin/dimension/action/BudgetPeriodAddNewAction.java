/*
 * Opens the budget-period add dialog in place of the generic member add form. It reuses all of
 * MemberAddNewAction and overrides only getShowParameter, which builds the modal "eb_addbgperiod"
 * form.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

public class BudgetPeriodAddNewAction extends MemberAddNewAction{

    public BudgetPeriodAddNewAction(@NotNull IFormView view, @NotNull IFormPlugin plugin,
                                    @NotNull IDataModel dataModel, @NotNull IPageCache pageCache,
                                    @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }


    @Override
    protected FormShowParameter getShowParameter() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_addbgperiod");
        // The dialog gets the dimension's member model as "memberKey", plus the model id and
        // dimension id; the selected member is not passed to it.
        showParameter.setCustomParam("memberKey", getDimInfo().getDimension().getMembermodel());
        showParameter.setCustomParam("model", getDimInfo().getModel().getId());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimension().getId());
        showParameter.setCaption(ResManager.loadKDString("新增期间成员", "BudgetPeriodAction_1", "epm-eb-cube"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }
}

/*
 * Starts a system import of members for the current dimension, choosing what to open from the
 * dimension number. Account and Entity dimensions get their own modal import forms. Currency
 * instead opens the F7 selector of the bdcurrency field after a "new" permission check. A
 * non-system dimension gets the user-defined import form, captioned with the dimension's name. The
 * chosen form receives model, dimension and member-entity parameters, and its close calls back the
 * plugin with action id refreshMemberCloseBack.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

public class MemberSysImportAction extends BaseOperationAction {

    public MemberSysImportAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override public void beforeAction() {
        super.beforeAction();
    }

    @Override public void doAction() {
        super.doAction();
        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        String dimensionName = getDimInfo().getDimension().getName();
        String dimensionNumber = getDimInfo().getDimension().getNumber();
        boolean isSysDimension = getDimInfo().getDimension().isSysDimension();

        String entityNumber = getDimInfo().getDimension().getMembermodel();

        FormShowParameter showParameter = new FormShowParameter();
        if(SysDimensionEnum.Account.getNumber().equals(dimensionNumber)){
            showParameter.setFormId("epm_sysimport_account");
        }else if(SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)){
            showParameter.setFormId("epm_sysimport_entity");
        } else if(SysDimensionEnum.Currency.getNumber().equals(dimensionNumber)){
            // The plugin must be an AbstractFormPlugin here; without "new" permission on Currency
            // the user sees a tip and nothing opens.
            if (!((AbstractFormPlugin)getPlugin()).checkDimPermission("new", "Currency","Currency")) {
                getView().showTipNotification(ResManager.loadKDString("您没有币别的新增权限。", "DimensionManagerList_62", "epm-eb-formplugin", new Object[] {}));
                return;
            }
            // Currency members are picked through the bdcurrency base-data field: the plugin,
            // which must be a BaseDimensionManager, is registered as its before-F7 listener and
            // the field is clicked to open the selector, so no import form is shown.
            BasedataEdit edit = (BasedataEdit) getView().getControl("bdcurrency");
            edit.addBeforeF7SelectListener((BaseDimensionManager)getPlugin());
            edit.click();
            return;
        }

        // This check comes after the number checks, so a user-defined dimension gets the generic
        // form and a caption that formats the dimension name into the localized text's %1 slot.
        if(!isSysDimension){
            showParameter.setFormId("epm_sysimport_userdefine");
            showParameter.setCaption(ResManager.loadResFormat("系统引入 - %1","DimensionManagerList_21", "epm-eb-formplugin" ,new Object[]{dimensionName} ));
        }

        // The import form reads these custom parameters; memberKey carries the member entity
        // number, not a member id.
        showParameter.setCustomParam("dimensionName",dimensionName);
        showParameter.setCustomParam("memberKey",entityNumber);
        showParameter.setCustomParam("dimensionId",dimensionId);
        showParameter.setCustomParam("dimensionNumber",dimensionNumber);
        showParameter.setCustomParam("model",modelId);

        // When the modal closes, the plugin is called back with action id refreshMemberCloseBack.
        CloseCallBack closeCallBack = new CloseCallBack(getPlugin(), "refreshMemberCloseBack");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    @Override public void afterAction() {
        super.afterAction();
    }
}

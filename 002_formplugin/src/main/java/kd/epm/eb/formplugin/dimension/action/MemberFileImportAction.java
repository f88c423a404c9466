/*
 * Opens the epm_import dialog for importing members into the selected dimension. beforeAction
 * blocks the action when no dimension is chosen. doAction, if still allowed, passes model,
 * dimension and view identifiers to the dialog and loads its form config. It then attaches an
 * import plugin chosen from the dimension's member entity. The dialog is shown only if such a
 * plugin exists, and closing it calls refreshMemberCloseBack on the host plugin.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 从excel文件中导入成员
 *
 */
public class MemberFileImportAction extends BaseOperationAction {
    public MemberFileImportAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        DimensionInfo dimension = getDimInfo().getDimension();
        if (dimension == null) {
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionManagerList_22", "epm-eb-formplugin"));
            return;
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        if (isDoAction()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epm_import");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("model", getDimInfo().getModel().getId());
            showParameter.setCustomParam("dimensionId", getDimInfo().getDimension().getId());
            showParameter.setCustomParam("dimensionNumber", getDimInfo().getDimension().getNumber());
            showParameter.setCustomParam("dimensionName", getDimInfo().getDimension().getName());
            showParameter.setCustomParam("memberKey", getDimInfo().getDimension().getMembermodel());
            showParameter.setCustomParam("isSysDim", getDimInfo().getDimension().isSysDimension() ? "1" : "0");
            // Without a view the dialog receives view id 0.
            long viewId = getDimInfo().getView() != null ? getDimInfo().getView().getId() : 0;
            showParameter.setCustomParam("viewId", viewId);
            showParameter.setCaption(ResManager.loadResFormat("%1 - 引入", "DimensionManagerList_43", "epm-eb-formplugin", getDimInfo().getDimension().getName()));
            // The form config is loaded from the metadata cache and set explicitly on the show
            // parameter.
            FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
            showParameter.setFormConfig(formConfig);

            String pluginClassName = getPluginClassName();
            // When the member entity has no mapped import plugin, the dialog is never shown and
            // the user gets no message.
            if (StringUtils.isNotEmpty(pluginClassName)) {
                showParameter.addCustPlugin(pluginClassName);
                // The close callback reaches the host plugin so the member list can be refreshed
                // after the import.
                CloseCallBack callBack = new CloseCallBack(getPlugin(), "refreshMemberCloseBack");
                showParameter.setCloseCallBack(callBack);
                getView().showForm(showParameter);
            }
        }
    }

    /**
     * 根据成员单据，获取插件地址
     */
    private String getPluginClassName() {
        String entityNumber = getDimInfo().getDimension().getMembermodel();
        // Maps each of five member entity numbers to its import plugin class, e.g.
        // epm_accountmembertree maps to AccountMemberImport.
        switch (entityNumber) {
            case "epm_entitymembertree":
                return "kd.epm.eb.formplugin.importplugin.EntityMemberImport";
            case "epm_accountmembertree":
                return "kd.epm.eb.formplugin.importplugin.AccountMemberImport";
            case "epm_userdefinedmembertree":
                return "kd.epm.eb.formplugin.importplugin.UserDefineMemberImport";
            case "epm_changetypemembertree":
                return "kd.epm.eb.formplugin.importplugin.ChangeTypeMemberImport";
            case "epm_icmembertree":
                return "kd.epm.eb.formplugin.importplugin.InternalCompanyMemberImport";
            default:
                // Every other member entity yields an empty name, which suppresses the dialog in
                // doAction.
                return "";
        }
    }
}

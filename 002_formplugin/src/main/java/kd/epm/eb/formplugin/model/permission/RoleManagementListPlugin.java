/*
 * List plugin that fills the show parameter of the role-management list before it opens. It sets a
 * system-admin flag and a no-permission tip from ModelPermCommon, the left and right assignment
 * form ids, flags that hide the field-permission tab, data-permission tab and related options, the
 * app numbers, the bill form and the model scope from ModelPermCommon.getModelScop. setNewFormSign
 * decides whether to add the newEbForm marker, first from a modelType custom parameter and
 * otherwise, for the template tree list only, by querying epm_model report types. All these
 * parameters are set before super.preOpenForm runs.
 */
package kd.epm.eb.formplugin.model.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class RoleManagementListPlugin extends AbstractListPlugin {
    /**
     * 授予界面 - 左侧表单
     */
    private static final String PERLEFTFORMID = "formShowParm_RoleAssignFormName_left";
    /**
     * 授予界面 - 右侧表单
     */
    private static final String PERRIGHTORMID = "formShowParm_RoleAssignFormName_right";

    /**
     * 界面 - 隐藏字段权限页签
     */
    private static final String FSP_HIDE_FIELDPERMTAB = "FormShowParam_Hide_FieldPermTab";

    /**
     * 界面 - 隐藏数据权限页签
     */
    private static final String FSP_HIDE_DATAPERMTAB = "FormShowParam_Hide_DataPermTab";

    private static final String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
    private static final String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";

    private static final String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";
    /**
     * 主界面 - 角色类型必录
     */
    private static final String FSP_HIDE_MUSTINPUT = "FormShowParam_roleType_mustInput";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // For a system admin the tip is null and the flag is "true"; for any other user the tip
        // holds the localized no-permission message and the flag is "false".
        boolean bSYS = ModelPermCommon.isSysAdmin();
        String tip = bSYS ? null : ResManager.loadKDString("该用户不是体系管理员，无权限操作", "RoleManagementListPlugin_0", "epm-eb-formplugin");
        String sSYS = bSYS ? "true" : "false";
        e.getFormShowParameter().setCustomParam("FormShowParam_ShowForSpecialUser", sSYS);
        e.getFormShowParameter().setCustomParam("formShowParm_show_unableInfo", tip);

        e.getFormShowParameter().setCustomParam("FormShowParam_ShowForSpecialUser", sSYS);
        e.getFormShowParameter().setCustomParam("FormShowParam_dimension", "DIM_EPM_MODEL");

        e.getFormShowParameter().setCustomParam(PERLEFTFORMID, "epm_roleorguser");
        e.getFormShowParameter().setCustomParam(PERRIGHTORMID, "epm_roleuserorg");
        e.getFormShowParameter().setCustomParam(FSP_HIDE_FIELDPERMTAB, "true");  //隐藏字段权限tab
        e.getFormShowParameter().setCustomParam(FSP_HIDE_DATAPERMTAB, "true");
        e.getFormShowParameter().setCustomParam(FSP_HIDE_CHKINCLUDEALL, "true");
        e.getFormShowParameter().setCustomParam(FSP_HIDE_MUSTINPUT, "true");

        // Reads the modelType custom parameter already present on this same show parameter and may
        // add the newEbForm marker to it.
        setNewFormSign(e.getFormShowParameter());

        // The app id and the form id are passed together to getModelScop, and the string it
        // returns is stored as the dimension object ids.
        String appId = e.getFormShowParameter().getAppId();
        e.getFormShowParameter().setCustomParam("FormShowParam_appNum", "bgm,eb,bgmd,bgc");
        ((ListShowParameter) e.getFormShowParameter()).setBillFormId("epm_perm_role");
        String entity = e.getFormShowParameter().getFormId();
        String sb = ModelPermCommon.getModelScop(appId, entity);
        e.getFormShowParameter().setCustomParam("FormShowParam_dimensionObjIds", sb);
        super.preOpenForm(e);
    }

    /**
     * Order of precedence: a modelType of "old" leaves the parameter unmarked and "new" marks it;
     * any other value, including none, falls back to the model query only when the form id is
     * bos_templatetreelist, and every other form stays unmarked.
     */
    private void setNewFormSign(FormShowParameter formShowParameter) {
        String formId = formShowParameter.getFormId();
        String type = (String) formShowParameter.getCustomParam("modelType");
        if ("old".equals(type)) {
            return;
        }
        if ("new".equals(type)) {
            formShowParameter.setCustomParam("newEbForm", "true");
            return;
        }

        if ("bos_templatetreelist".equals(formId)) {
            // Matches models whose ReportType is the EB index or the BG index, and only the
            // ReportType column is fetched.
            QFilter qFilter = new QFilter("ReportType", "=", ApplicationTypeEnum.EB.getIndex());
            qFilter.or("ReportType", "=", ApplicationTypeEnum.BG.getIndex());
            DynamicObjectCollection models = QueryServiceHelper.query("epm_model",
                    "ReportType", new QFilter[]{qFilter});
            // Having no EB or BG model at all also counts as new.
            if (models.size() == 0) {
                formShowParameter.setCustomParam("newEbForm", "true");
                return;
            }
            boolean isNewEb = false;
            // A single BG model is enough to mark the form new. With only EB models the loop ends
            // with isNewEb false and nothing is set; for example, types [EB, BG] mark the form,
            // while [EB, EB] leave it unmarked.
            for (DynamicObject model : models) {
                String reportType = model.getString("ReportType");
                if (ApplicationTypeEnum.BG.getIndex().equals(reportType)) {
                    isNewEb = true;
                    break;
                }
            }
            if (isNewEb) {
                formShowParameter.setCustomParam("newEbForm", "true");
            }

        }
    }
}

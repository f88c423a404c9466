/*
 * Edits one auditor role row in a dialog opened by a parent form. On new data, init limits the
 * bill-org-key dropdown to a single "org" item with a localized caption, selects it and disables
 * the field. initModifyData then applies any role id and bill org key the parent passed. On the
 * btnok operation the role and bill org key are required, and the selected role's id and name go,
 * with the row index from the custom params, into an AuditorRoleEntity that is returned to the
 * parent before the dialog closes.
 */
package kd.epm.eb.formplugin.centralapproval.approveplan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.common.centralapproval.entity.AuditorRoleEntity;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * ApprovePlanRolePlugin
 */
public class ApprovePlanRolePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        init();
        // Runs after init so passed values replace the "org" default rather than being overwritten
        // by it.
        initModifyData();
    }

    private void initModifyData(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        Object billorgkey = customParams.get("billorgkey");
        Object roleId = customParams.get("roleId");
        if (roleId != null){
            this.getModel().setValue("role", roleId);
        }
        if (billorgkey != null){
            this.getModel().setValue("billorgkey", billorgkey);
        }
    }

    private Integer getModifyRowIndex(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object row = customParams.get("row");
        // No row parameter means null is passed through to the entity; otherwise the value must
        // parse as an int.
        if (row == null){
            return null;
        }
        return Integer.parseInt(row.toString());
    }

    private void init() {

        getBudgetEntityList();
        List<ComboItem> items = new ArrayList<>(16);

        String defaultValue = "";

        ComboItem item = new ComboItem();
        item.setValue("org");
        item.setCaption(new LocaleString(ResManager.loadKDString("行政组织", "ApprovePlanRolePlugin_01",
                "epm-eb-formplugin", new Object[0])));
        items.add(item);
        ComboEdit comboEdit = (ComboEdit) this.getControl("billorgkey");
        comboEdit.setComboItems(items);
        defaultValue = "org";
        this.getModel().setValue("billorgkey", defaultValue);

        // Disabled so the user cannot change the key away from the single "org" option.
        this.getView().setEnable(false, "billorgkey");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(operateKey, "btnok")){
            Object role = this.getModel().getValue("role");
            Object billorgkey = this.getModel().getValue("billorgkey");

            // Throwing stops the operation before the data is returned, so the dialog stays open.
            if (role == null || billorgkey == null){
                throw new KDBizException(ResManager.loadKDString("请填写必填项。", "ApprovePlanRolePlugin_02",
                        "epm-eb-formplugin", new Object[0]));
            }

            // The role field holds the selected record as a DynamicObject, and its id and name are
            // copied into the entity.
            DynamicObject roleObj= (DynamicObject) role;
            AuditorRoleEntity auditorRoleEntity = new AuditorRoleEntity();
            auditorRoleEntity.setBillorgkey(billorgkey.toString());
            auditorRoleEntity.setRoleId(roleObj.getLong("id"));
            auditorRoleEntity.setRoleName(roleObj.getString("name"));
            auditorRoleEntity.setRow(getModifyRowIndex());
            this.getView().returnDataToParent(auditorRoleEntity);
            this.getView().close();
        }
    }

    private List<Map<String, String>> getBudgetEntityList(){
        List<Map<String, String>> result = new ArrayList<>(16);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object bosUserBaseEntityData = formShowParameter.getCustomParam("bosUserBaseEntityData");
        // Decodes the Base64 parameter into field-key-to-caption maps, or returns an empty list
        // when it is absent.
        if (bosUserBaseEntityData != null){
            return (List<Map<String, String>>) SerializationUtils.deSerializeFromBase64(bosUserBaseEntityData.toString());
        }

        return result;
    }
}

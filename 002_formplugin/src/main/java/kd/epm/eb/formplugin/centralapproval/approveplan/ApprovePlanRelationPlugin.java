/*
 * Edits one auditor relation row in a dialog opened by a parent form. When new data is created,
 * init fills the reference-person dropdown from a Base64-serialized list of user fields passed by
 * the parent and picks a default. Then initModifyData overwrites relation type, relation and
 * reference person with any values the parent passed. On the btnok operation the three fields are
 * checked and packed, with the row index from the custom params, into an AuditorRelationEntity
 * that is returned to the parent before the dialog closes.
 */
package kd.epm.eb.formplugin.centralapproval.approveplan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.common.centralapproval.entity.AuditorRelationEntity;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ApprovePlanRelationPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // init must run first: it sets the default reference person, and initModifyData then
        // replaces it with the passed value, whereas the reverse order would let the default
        // overwrite it.
        init();
        initModifyData();
    }

    private void initModifyData(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        Object referenceperson = customParams.get("referenceperson");
        Object relation = customParams.get("relation");
        Object relationtype = customParams.get("relationtype");
        // Each value is applied only when the parameter is present, so a missing one keeps
        // whatever init or the form default set.
        if (relationtype != null){
            this.getModel().setValue("relationtype", relationtype);
        }
        if (relation != null){
            this.getModel().setValue("relation", relation);
        }
        if (referenceperson != null){
            this.getModel().setValue("referenceperson", referenceperson);
        }
    }

    private Integer getModifyRowIndex(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object row = customParams.get("row");
        // A missing row parameter yields null, which goes into the returned entity as-is; a
        // present value must parse as an int or NumberFormatException is thrown.
        if (row == null){
            return null;
        }
        return Integer.parseInt(row.toString());
    }

    private void init() {

        List<Map<String, String>> bosUserList = getBosUserList();
        List<ComboItem> items = new ArrayList<>(16);

        String defaultValue = "";

        // Each map has the field-key-to-caption shape that
        // DynamicObjectParseHelper.getBosUserBaseEntityData builds, one entry per map, and every
        // entry becomes one dropdown item. The default is the key "reporter" when present; keys
        // {creator, modifier} leave it as the empty string.
        for (Map<String, String> map : bosUserList) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                ComboItem item = new ComboItem();
                String key = entry.getKey();
                String value = entry.getValue();
                if (StringUtils.equals(key, "reporter")){
                    defaultValue = key;
                }
                item.setCaption(new LocaleString(value));
                item.setValue(key);
                items.add(item);
            }
        }

        ComboEdit comboEdit = (ComboEdit) this.getControl("referenceperson");
        comboEdit.setComboItems(items);

        this.getModel().setValue("referenceperson", defaultValue);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (StringUtils.equals(operateKey, "btnok")){
            Object relationtype = this.getModel().getValue("relationtype");
            Object referenceperson = this.getModel().getValue("referenceperson");
            Object relation = this.getModel().getValue("relation");

            // Throwing aborts the operation before returnDataToParent and close are reached, so
            // the dialog stays open.
            if (relationtype == null || referenceperson == null || relation == null){
                throw new KDBizException(ResManager.loadKDString("请填写必填项。", "ApprovePlanRelationPlugin_01",
                        "epm-eb-formplugin", new Object[0]));
            }

            AuditorRelationEntity auditorRelationEntity = new AuditorRelationEntity();
            // The string forms of relationtype and relation must parse as integers, so "1" becomes
            // 1 and a non-numeric value throws NumberFormatException.
            auditorRelationEntity.setRelationtype(Integer.parseInt(relationtype.toString()));
            auditorRelationEntity.setReferenceperson(referenceperson.toString());
            auditorRelationEntity.setRelation(Integer.parseInt(relation.toString()));
            auditorRelationEntity.setRow(getModifyRowIndex());
            this.getView().returnDataToParent(auditorRelationEntity);
            this.getView().close();
        }

    }

    private List<Map<String, String>> getBosUserList(){
        List<Map<String, String>> result = new ArrayList<>(16);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The parent form passes the user fields Base64-serialized
        Object bosUserBaseEntityData = formShowParameter.getCustomParam("bosUserBaseEntityData");
        // Without the parameter an empty list comes back, leaving the dropdown without items.
        if (bosUserBaseEntityData != null){
            return (List<Map<String, String>>) SerializationUtils.deSerializeFromBase64(bosUserBaseEntityData.toString());
        }

        return result;
    }
}

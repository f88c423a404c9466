/*
 * Builds the show parameters that open apply bill forms, and copies query rows into entity rows.
 * The audit path checks the central approval info and loads its first template, then delegates to
 * the general builder, which selects the split or normal bill form by bill type and attaches that
 * type's plugin. The conflict tip form is modal and receives its rows Base64-serialized. The
 * helper keeps no mutable state and is reached through one static instance.
 */
package kd.epm.eb.business.applybill.util;

import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;

public class BgApplyBillHelper {


    /**
     * Shared instance handed out by getInstance; the class holds no fields that change.
     */
    private final static BgApplyBillHelper instance = new BgApplyBillHelper();


    public static BgApplyBillHelper getInstance() {
        return instance;
    }


    public BaseShowParameter openAuditForm(CentralAppShowInfo centralAppShowInfo, String billType, boolean showData) {
        // Guards the next() call below, which would fail on an empty template set.
        if (centralAppShowInfo.getTemplates().isEmpty()) {
            throw new KDBizException("template is empty");
        }
        ApplyBillType billTypeEnum = ApplyBillType.getBillTypeByNumber(billType);
        // Only the first template the iterator yields is used; with several templates, which one
        // comes first depends on the collection's order.
        Long templateId = centralAppShowInfo.getTemplates().iterator().next();
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_applytemplate");
        DynamicObject dataset = template.getDynamicObject("dataset");
        // The model comes from the template, and the central bill number becomes the form's
        // billnumber. Scheme, year, version, data type and org are all passed as null.
        BaseShowParameter baseShowParameter = getBgApplyTypeBillFormShow(template.getLong("model.id"), centralAppShowInfo.getCentralBillNo(), billTypeEnum);
        // The business model is read from the template's dataset, so a template without a dataset
        // fails here.
        baseShowParameter.setCustomParam("bizCtrlRangeId", dataset.getLong("businessmodel.id"));
        baseShowParameter.setCustomParam("applyAuditParam", SerializationUtils.toJsonString(centralAppShowInfo));
        baseShowParameter.setCustomParam("showData", showData);
        baseShowParameter.setCustomParam("billno", centralAppShowInfo.getBillNo());
        // 不使用弹窗
        baseShowParameter.getOpenStyle().setTargetKey("flexpanelap1");
        // Together with the target key above, the form is rendered inside the caller's
        // flexpanelap1 panel rather than in a new window.
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.setCaption(ResManager.loadKDString("申报审批单", "BgApplyBillPlugin_6", "epm-eb-formplugin", new Object[0]));
        return baseShowParameter;
    }

    public BaseShowParameter getBgApplyTypeBillFormShow(Long modelId, String billNumber, ApplyBillType billType) {
        // Delegates with every context id except the model set to null.
        return getBgApplyTypeBillFormShow(null,null, null, null, null, modelId, billNumber, billType);
    }


    public BaseShowParameter getBgApplyTypeBillFormShow(Long schemeId,Long modelId, String billNumber, ApplyBillType billType) {
        return getBgApplyTypeBillFormShow(schemeId,null, null, null, null, modelId, billNumber, billType);
    }

    /**
     * 业务单据表单显示参数
     *
     * @param schemeId   方案id
     * @param yearId     业务年度id
     * @param dataTypeId 数据类型id
     * @param modelId    模型id
     * @return 返回表单显示参数
     */
    public BaseShowParameter getBgApplyTypeBillFormShow(Long schemeId,
                                                        Long yearId, Long versionId,
                                                        Long dataTypeId, Long orgId, Long modelId,
                                                        String billNumber, ApplyBillType billType) {
        String formKey = (billType == ApplyBillType.SPLIT ? "eb_bgapplybill_split" : "eb_bgapplybill");
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formKey);
        baseShowParameter.setCustomParam("schemeId", schemeId);
        baseShowParameter.setCustomParam("versionId", versionId);
        baseShowParameter.setCustomParam("dataTypeId", dataTypeId);
        baseShowParameter.setCustomParam("yearId", yearId);
        baseShowParameter.setCustomParam("orgId", orgId);
        baseShowParameter.setCustomParam("modelId", modelId);
        baseShowParameter.setCustomParam("billnumber", billNumber);
        FormConfig formConfig = FormMetadataCache.getFormConfig(formKey);
        // The fetched config's plugin list is emptied before it is attached, so the bill type's
        // plugin added below is the custom plugin placed on the form.
        formConfig.getPlugins().clear();
        baseShowParameter.setFormConfig(formConfig);
        baseShowParameter.setCustomParam("bill_type", billType.getNumber());
        baseShowParameter.setCaption(billType.getName());
        baseShowParameter.addCustPlugin(billType.getBillPlugin());
        return baseShowParameter;
    }

    public FormShowParameter getClearDataTipFormShowParam(List<Map<String, String>> showInfos, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_conflictrowtip");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The rows travel as one Base64 string under "infos"; the tip form must deserialize them
        // the same way.
        formShowParameter.setCustomParam("infos", SerializationUtils.serializeToBase64(showInfos));
        return formShowParameter;
    }

    public void fillDataToEntity(List<BaseColumn> columns, DynamicObjectCollection entityData, Map<String, Integer> columnIndex, List<Object[]> rowsData) {
        for (Object[] rowData : rowsData) {
            DynamicObject dynamicObject = entityData.addNew();
            // id
            dynamicObject.set("id", rowData[0]);
            for (BaseColumn column : columns) {
                // Every column key must be in columnIndex; a missing key yields null, and unboxing
                // it throws a NullPointerException.
                int index = columnIndex.get(column.getKey());
                Object val = rowData[index];
                if (column.getFieldtype() == FieldTypeEnum.BaseDataField) {
                    // Base data cells must hold a Long id. For example, 0 stores null on the row,
                    // while 123 loads record 123 of the column's base entity from cache.
                    Long baseDataId = (Long) val;
                    if (baseDataId == 0) {
                        dynamicObject.set(column.getKey(), null);
                        continue;
                    }
                    DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(baseDataId, column.getBaseEntityId());
                    dynamicObject.set(column.getKey(), baseData);
                    continue;
                }
                // Any other field type gets the raw cell value without conversion.
                dynamicObject.set(column.getKey(), val);
            }
        }
    }
}

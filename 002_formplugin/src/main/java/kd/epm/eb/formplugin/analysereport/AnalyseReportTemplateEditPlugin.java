/*
 * Dialog for creating or editing an analysis report template within one model. On creation it
 * takes the model from the "model" parameter and restricts the business model picker to that
 * model. In edit mode it fills the fields from the JSON "data" parameter. Confirming checks the
 * number format, number uniqueness for new templates and name uniqueness for all, then returns an
 * AnalyseReportTemplate to the parent; nothing is saved in this dialog.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;

public class AnalyseReportTemplateEditPlugin extends AbstractFormPlugin {
    
    private static final String MODEL = "model";
    private static final String BTN_OK = "btn_ok";
    
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        // The model parameter must be a Long; it feeds both the model field and the picker filter.
        Long modelid = (Long)this.getView().getFormShowParameter().getCustomParam(MODEL);
        this.getModel().setValue(MODEL, modelid);
        setValueWhenEdit();
        // 业务模型基础数据框过滤
        BasedataEdit bizmodel = (BasedataEdit)this.getControl("bizmodel");
        // Only business models of the same model can be chosen.
        bizmodel.setQFilter(new QFilter(MODEL, "=", modelid));
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case BTN_OK:
                confirm();
                break;
            default:
                break;
        }
    }
    
    /**
     * 确定提交按钮
     */
    private void confirm() {
        if (!validator()) { return; }
        // Returned as an object; this dialog performs no save.
        this.getView().returnDataToParent(getReportData());
        this.getModel().setDataChanged(false);
        this.getView().close();
    }
    
    /**
     * 1.(编码的格式及唯一性检查)
     */
    private boolean validator() {
        // 检查编码的格式
        String number = (String)this.getModel().getValue("number");
        if (!AnalyseRptCommonService.numberFormatCheck(number, this.getView())) { return false; }
        // 检查新增时编码的唯一性
        Long id = (Long)this.getModel().getValue("id");//修改名称的时候，id>0
        // An id of 0 marks a new template; an edited one carries the id restored in
        // setValueWhenEdit.
        if (id == 0) {
            QFBuilder qf = new QFBuilder(MODEL, "=", this.getModelId());
            qf.add("number", "=", number);
            if (QueryServiceHelper.exists("eb_analysereporttemplate", qf.toArrays())) {
                this.getView().showTipNotification(ResManager.loadKDString("编码在该体系下已经存在", "AnalyseReportTemplateEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                // In edit mode the number was locked, so it is unlocked to let the user change the
                // clashing value.
                if (isEdit()) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"number"});
                }
                return false;
            }
        }
        // 检查名称的唯一性
        QFBuilder qf = new QFBuilder(MODEL, "=", this.getModelId());
        String name = this.getModel().getValue("name").toString();
        qf.add("name", "=", name);//名字重复
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_analysereporttemplate", "id,number", qf.toArray());
        // Removes the template's own record so an unchanged name does not clash with itself; e.g.
        // editing id 5 whose name matches only itself leaves an empty map and passes.
        objectMap.remove(id);
        if (objectMap.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("名称在该体系下已经存在", "AnalyseReportTemplateEditPlugin_1", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
    
    @Override
    public Long getModelId() {
        // Read from the model field's id, which is set in afterCreateNewData.
        return (Long)getValue(MODEL, "id");
    }
    
    private AnalyseReportTemplate getReportData() {
        IDataModel iDataModel = this.getModel();
        // Expects number, name, description and bizmodel to be filled, because each is read and
        // converted directly.
        AnalyseReportTemplate template = new AnalyseReportTemplate();
        template.setNumber(iDataModel.getValue("number").toString());
        template.setName(iDataModel.getValue("name").toString());
        template.setDescription(iDataModel.getValue("description").toString());
        template.setModelid(this.getModelId());
        template.setEnable((Boolean)iDataModel.getValue("status"));
        template.setBizModelid(((DynamicObject)iDataModel.getValue("bizmodel")).getLong("id"));
        return template;
    }
    
    private boolean isEdit() {
        return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();
    }
    
    /**
     * 编辑界面数据赋值
     */
    private void setValueWhenEdit() {
        if (isEdit()) { // 修改状态下编辑界面数据赋值
            // The opener passes the template as a JSON string in "data"; the number and business
            // model become read-only.
            AnalyseReportTemplate temp = SerializationUtils.fromJsonString(
                    (String)this.getView().getFormShowParameter().getCustomParam("data"),
                    AnalyseReportTemplate.class);
            this.getView().setEnable(Boolean.FALSE, new String[]{"number"});// 编码只读不可编辑
            // 编辑数据赋值
            IDataModel iDataModel = this.getModel();
            iDataModel.setValue("number", temp.getNumber());
            iDataModel.setValue("name", temp.getName());
            iDataModel.setValue("description", temp.getDescription());
            iDataModel.setValue("status", temp.isEnable());
            iDataModel.setValue("bizmodel", temp.getBizModelid());
            //编辑需要回填ID
            Long id = temp.getId();
            // Restoring the id makes validator treat the template as existing, which skips the
            // number check and excludes it from the name check.
            if (id != null) {
                iDataModel.setValue("id", id);
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{"bizmodel"});// 编辑时业务模型只读不可编辑
        }
    }
}

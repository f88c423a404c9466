/*
 * A list form plugin that shows the model's templates and hands 1 to 10 selected ones to the
 * "eb_newexport" form. It reads modelId, type, templateId and pageDomain from the custom
 * parameters of the form that opened it. On creation the list is filtered by model, template type,
 * an optional template id and status "1". The "enable" field adds or removes that status filter.
 * When the export form closes with the "close" action, this view closes too.
 */
package kd.epm.eb.formplugin.templateImport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.lang3.StringUtils;

public class BgMoreExportPlugin extends AbstractListPlugin {
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_export");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model and template-type conditions always apply. A templateId of 0, which is also
        // the value when the parameter is absent, adds no id condition. For example, modelId 5,
        // type 1 and templateId 0 give model = 5 and templatetype = "1", plus status = 1.
        BillList billlistap = this.getView().getControl("billlistap");
        QFilter filter = new QFilter("model", QCP.equals,this.getModelId())
                .and("templatetype", QCP.equals, String.valueOf(this.getTempateType()));
        FilterParameter fp = new FilterParameter();
        Long templateId = getTemplateId();
        if(templateId!=0L){
            filter.and("id", QCP.equals, templateId);
        }
        List<QFilter> qFilters = fp.getQFilters();
        qFilters.add(filter);
        // 模板状态 启用
        QFilter filter1 = new QFilter("status", "=", "1");
        qFilters.add(filter1);
        billlistap.setFilterParameter(fp);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        IDataEntityProperty property = e.getProperty();
        // Only the first entry of the change set is read.
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        String name = property.getName();
        if (StringUtils.equals(name, "enable")) {
            BillList billlistap = this.getView().getControl("billlistap");
            FilterParameter filterParameter = billlistap.getFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Unchecking removes the first filter whose property is "status" and stops there.
            // Checking appends a fresh status = 1 filter.
            if (! (Boolean)newValue) {
                Iterator<QFilter> iterator = qFilters.iterator();
                while (iterator.hasNext()) {
                    QFilter next = iterator.next();
                    String prop = next.getProperty();
                    if (StringUtils.equals(prop, "status")) {
                        iterator.remove();
                        break;
                    }
                }
            } else {
                QFilter filter = new QFilter("status", "=", "1");
                qFilters.add(filter);
            }
            // The filter parameter is set back and the list refreshed so the new condition is
            // queried at once.
            billlistap.setFilterParameter(filterParameter);
            billlistap.refresh();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_export":
                openPage();
                break;
        }
    }
    private void openPage() {
        BillList billlistap = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        // The selection must hold between 1 and 10 rows, otherwise a business exception stops the
        // export before any form opens.
        if(selectedRows.size() == 0){
            throw new KDBizException(ResManager.loadKDString("至少选择一条数据", "BgMoreExportPlugin_0", "epm-eb-formplugin"));
        }
        if(selectedRows.size() > 10){
            throw new KDBizException(ResManager.loadKDString("最多导出10条", "BgMoreExportPlugin_1", "epm-eb-formplugin"));
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        List<Long> templateId = getTemplateId(selectedRows);
        // There are two parameter formats. For type 0 the ids go as a plain list under
        // "templateIds" with more = "1" (a string). Otherwise a Base64-serialized list goes under
        // "templateId" with more = 2 (an integer).
        if(this.isBcm()){
            formShowParameter.setCustomParam("templateIds", templateId);
            formShowParameter.setCustomParam("more", "1");
        }else{
            formShowParameter.setCustomParam("templateId", SerializationUtils.serializeToBase64(templateId));
            formShowParameter.setCustomParam("more", 2);
        }
        formShowParameter.setCustomParam("pageDomain", getPageDomain());
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setFormId("eb_newexport");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap1");/*container*/
        // The action id "close" is what closedCallBack checks to close this view as well.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
        this.getView().showForm(formShowParameter);
    }

    private Object getPageDomain() {
        // Passes through whatever pageDomain the opener supplied; the value may be null.
        return getView().getFormShowParameter().getCustomParam("pageDomain");
    }

    /**
    * @description 列表数据权限过滤
    */
    public void setListFilter() {
        BillList billlistap = this.getView().getControl("billlistap");
        // Adds a data-permission filter on the same model and template type as the initial list
        // filter.
        billlistap.getDataPermQFilters().add(new QFilter("model", QCP.equals, getModelId()).and("templatetype", QCP.equals, this.getTempateType()));
    }


    public boolean isBcm(){
        // A missing "type" parameter defaults to 0, so it also counts as true here.
        if(this.getTempateType() == 0)
            return true;
        return false;
    }


    public DynamicObject[] getListTemplateDynamicObject(List<Long> ids){
        // Loads the full template objects for the given ids using the "eb_templateentity_bg"
        // entity type.
        return BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("eb_templateentity_bg"));
    }


    public List<Long> getTemplateId(ListSelectedRowCollection selectedRows){
        List<Long> ids = new ArrayList<>(16);
        for(ListSelectedRow listSelectedRow : selectedRows){
            // Each primary key is converted through toString and parsed, so a non-numeric key
            // throws NumberFormatException.
            ids.add(Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString()));
        }
        return ids;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Callbacks with any other action id leave this view open.
        if(actionId.equals("close")){
            this.getView().close();
        }
    }

    @Override
    public Long getModelId() {
        // The cast assumes the opener stored a Long. An absent parameter yields 0L.
        if (this.getView().getFormShowParameter().getCustomParam("modelId") != null) {
            return (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        }
        return 0L;
    }

    public Integer getTempateType() {
        if (this.getView().getFormShowParameter().getCustomParam("type") != null) {
            return (Integer) this.getView().getFormShowParameter().getCustomParam("type");
        }
        return 0;
    }

    //模板id
    public Long getTemplateId() {
        // Returns 0L when absent, which afterCreateNewData treats as no single-template
        // restriction.
        if (this.getView().getFormShowParameter().getCustomParam("templateId") != null) {
            return (Long) this.getView().getFormShowParameter().getCustomParam("templateId");
        }
        return 0L;
    }
}

/*
 * Builds a pop-up form with one checkbox for each dimension column, arranged in one row per
 * template. The data comes from a Base64-serialized map of templates to columns, passed in the
 * "statDimColumnKeys" custom parameter. Each hook deserializes that parameter on its own. Metadata
 * loading and beforeBindData add the checkbox panel, getEntityType adds a boolean property per
 * column key, and afterCreateNewData ticks and locks columns that are already selected. On
 * confirm, the model's checkbox values are written back into the map, which is re-serialized,
 * returned to the parent and the view closed. Column keys must stay identical across the field
 * controls, the entity properties and the model values.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.DynamicCreate.CreateItemApHelper;
import kd.epm.eb.common.DynamicCreate.CreateItemCtrlHelper;
import kd.epm.eb.common.DynamicCreate.FieldItemType;
import kd.epm.eb.common.applybill.DimColumnObj;
import kd.epm.eb.common.applybill.TemplateObj;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class StatDimSelectPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The key must match the one tested in click, spelled as it is there.
        this.addClickListeners(new String[] {"bnt_conform"});
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        this.createDimList(e);
    }

    /**
     * The event source is cast to the show parameter to read the custom parameter; when that
     * parameter is absent, no panel metadata is added.
     */
    private void createDimList(LoadCustomControlMetasArgs e) {

        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();

        Map<TemplateObj, List<DimColumnObj>> allDimColumnInfo = this.getallDimColumnInfo(formShowParameter);
        if (allDimColumnInfo == null) {
            return;
        }
        FlexPanelAp panelAp = getAllDyItemAp(allDimColumnInfo);
        e.getItems().add(panelAp.createControl());
    }

    /**
     * Builds an outer column panel keyed "dimcolumnpanel" holding one row panel per template,
     * keyed "dimColumn-" plus the template number. Each row holds one checkbox per column, keyed
     * by that column's key and captioned with its dimension name. The same builder is used for
     * metadata and for runtime controls, so both get identical keys.
     */
    private FlexPanelAp getAllDyItemAp(Map<TemplateObj, List<DimColumnObj>> allDimColumnInfo) {
        
        // 总的布局面板
        FlexPanelAp panelAp = CreateItemApHelper.createFlexPanelAp("dimcolumnpanel");
        panelAp.setDirection("column");
        panelAp.setAlignItems("stretch");
        panelAp.setJustifyContent("center");
        panelAp.setWrap(false);

        // 根据模板对象添加相应的合并层
        allDimColumnInfo.forEach((tempInfo, columnInfo) -> {
            FlexPanelAp tempDimColumnAp = CreateItemApHelper.createFlexPanelAp("dimColumn-" + tempInfo.getTemplateNumber());
            tempDimColumnAp.setDirection("row");
            tempDimColumnAp.setAlignItems("center");
            tempDimColumnAp.setWrap(false);
            tempDimColumnAp.setJustifyContent("center");

            // 待选 3 个以下，居中； 3个以上从左往右
            if (columnInfo.size() > 3){
                tempDimColumnAp.setJustifyContent("flex-start");
            }

            // 将每个维度的显示单独拿出来做一个复选框列表处理，目前没有考虑当个模板下这维度的无限截断
            columnInfo.forEach(columnObj -> {
                FieldAp checkBox = CreateItemApHelper.getFieldAp(columnObj.getColumnKey(), columnObj
                        .getDimName(), false,FieldItemType.CHECKBO);
                ((CheckBoxField)checkBox.getField()).setShowStyle(1);
                checkBox.setFireUpdEvt(true);
                tempDimColumnAp.getItems().add(checkBox);
            });
            panelAp.getItems().add(tempDimColumnAp);
        });
        return  panelAp;
    }


    /**
     * Columns already marked selected in the incoming data are set to true and disabled, so the
     * user can add selections but cannot clear existing ones.
     */
    private void initDimColumnListVal() {
        Map<TemplateObj, List<DimColumnObj>> allDimColumnInfo = this.getallDimColumnInfo(getView().getFormShowParameter());
        if (allDimColumnInfo != null) {
            IFormView formView = getView();
            IDataModel dataModel = getModel();
            allDimColumnInfo.values()
                    .forEach(dimColumnObjs -> dimColumnObjs.forEach(dimColumnObj -> {
                        if (dimColumnObj.isSelected()) {
                            dataModel.setValue(dimColumnObj.getColumnKey(), true);
                            formView.setEnable(false, dimColumnObj.getColumnKey());
                        }
                            }
                    ));
        }
    }

    /**
     * Returns null when the parameter is missing, and every caller then does nothing. Each call
     * deserializes again, so each caller works on its own new set of objects.
     */
    private Map<TemplateObj, List<DimColumnObj>> getallDimColumnInfo(FormShowParameter formShowParameter) {
        String paramStr = (String) formShowParameter.getCustomParam("statDimColumnKeys");
        if (paramStr == null) {
            return null;
        }

        return SerializationUtils.deSerializeFromBase64(paramStr);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 动态添加维度
        Container control = (Container)this.getView().getControl("dimcolumnpanel");
        Map<TemplateObj, List<DimColumnObj>> allDimColumnInfo = this.getallDimColumnInfo(getView().getFormShowParameter());
        if (allDimColumnInfo == null) {
            return;
        }

        // Rebuilds the same panel metadata as loadCustomControlMetas, turns it into runtime
        // controls and appends their children to the existing panel.
        FlexPanelAp container = getAllDyItemAp(allDimColumnInfo);

        control.getItems().addAll(container.buildRuntimeControl().getItems());
        // Indexes the appended controls in the view, so later lookups by column key, such as
        // setEnable, can reach them.
        this.getView().createControlIndex(control.getItems());

    }

    @Override
    public void afterCreateNewData(EventObject e){
        // Relies on getEntityType having registered a boolean property for every column key;
        // otherwise setValue has no field to write to.
        this.initDimColumnListVal();
    }

    @Override
    public void onGetControl(OnGetControlArgs e){
        super.onGetControl(e);
        String key = e.getKey();
        // Controls whose key starts with "h_" are built as checkbox edits bound to this view and
        // model.
        if (key != null && key.startsWith("h_")){
            FieldEdit checkbox = CreateItemCtrlHelper.createCheckBoxItemCtrl(key, this.getView(), this.getModel());
            e.setControl(checkbox);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Works on a clone, so the added properties go only into the new entity type and the
            // original type is left unchanged. A clone failure is rethrown unchecked.
            MainEntityType newEntityType = (MainEntityType)e.getOriginalEntityType().clone();
            this.registCustomItemProp(newEntityType);
            e.setNewEntityType(newEntityType);
        } catch (CloneNotSupportedException ex) {
             throw new RuntimeException(ex);
        }
    }

    /**
     * Adds one boolean property per column key, named exactly as the checkbox field, so the model
     * can hold each checkbox's value.
     */
    private void registCustomItemProp(MainEntityType newEntityType) {
        Map<TemplateObj, List<DimColumnObj>> allDimColumnInfo =this.getallDimColumnInfo(getView().getFormShowParameter());
        if (allDimColumnInfo != null) {
            allDimColumnInfo.values()
                    .forEach(dimColumnObjs -> dimColumnObjs.forEach(dimColumnObj -> {
                                BooleanProp booleanProp = new BooleanProp();
                                booleanProp.setName(dimColumnObj.getColumnKey());
                                newEntityType.addProperty(booleanProp);
                            }
                    ));
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        String itemKey = ((Control) evt.getSource()).getKey();

        if("bnt_conform".equals(itemKey)){
            this.backDataAndClose();
        }
    }

    /**
     * Preselected columns keep their true flag; every other column takes the model's checkbox
     * value. Example: A preselected, B ticked, C unticked gives A true, B true, C false. The whole
     * map, not only the ticked columns, goes back to the parent. If the parameter is missing, the
     * method returns without closing the view.
     */
    private void backDataAndClose() {

        Map<TemplateObj, List<DimColumnObj>> allDimColumnInfo = this.getallDimColumnInfo(getView().getFormShowParameter());
        if (allDimColumnInfo == null) {
            return;
        }

        IDataModel dataModel = this.getModel();
        // 从model中读取勾选的
        allDimColumnInfo.values()
                .forEach(dimColumnObjs -> dimColumnObjs.forEach(dimColumnObj -> {
                            if (!dimColumnObj.isSelected()){
                                Object selected = dataModel.getValue(dimColumnObj.getColumnKey());
                                dimColumnObj.setSelected((Boolean) selected);
                            }
                        }
                ));
        //返回勾选的数据给父窗口处理
        getView().returnDataToParent(SerializationUtils.serializeToBase64(allDimColumnInfo));
        // 关闭弹窗
        getView().close();
    }

}

/*
 * Backs a dialog that edits the dimension control settings of one eb_mainsubmodel_base record,
 * located by the shownumber custom parameter. On open it fills the controltype combo from the
 * current model's dimensions, then loads the saved flag and value. Toggling controldim shows or
 * hides the combo. On btnok it writes the settings back, returns true to the parent and closes.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgmdMainSubDimControlPlugin extends AbstractFormPlugin implements ClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click handles just that key.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String shownumber = getModelShowNumber();
        if (StringUtils.isNotEmpty(shownumber)) {
            // The combo items are filled before the saved value is set, so the stored value can
            // match an item.
            initControlType();
            QFilter qFilter = new QFilter("number", "=", shownumber);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_mainsubmodel_base",
                    "controldim,controltype", qFilter.toArray());
            if (dynamicObject != null) {
                if (dynamicObject.getBoolean("controldim")) {
                    getModel().setValue("controldim", true);
                } else {
                    getModel().setValue("controldim", false);
                    // With control off, the dimension combo is hidden on open, matching what
                    // propertyChanged does when the flag is cleared.
                    getView().setVisible(false, "controltype");
                }
                getModel().setValue("controltype", dynamicObject.getString("controltype"));
            }
        }
    }

    private void initControlType() {
        Long modelId = getModelId();
        // Dimensions are read in dseq order. Custom dimensions, whose number is not in
        // SysDimensionEnum, are offered together with the Entity and Account system dimensions;
        // other system dimensions are left out.
        if(modelId!=0){
            QFilter qFilter = new QFilter("model", "=", modelId);
            DynamicObjectCollection dimensions = QueryServiceHelper.query("epm_dimension",
                "number,name", qFilter.toArray(), "dseq");
            if (CollectionUtils.isNotEmpty(dimensions)) {
                List<ComboItem> items = new ArrayList<>(16);
                for (DynamicObject dimension : dimensions) {
                    String number = dimension.getString("number");
                    if (SysDimensionEnum.getEnumByNumber(number) == null
                            || StringUtils.equals(number, SysDimensionEnum.Entity.getNumber())
                            || StringUtils.equals(number, SysDimensionEnum.Account.getNumber())) {
                        ComboItem comboItem = new ComboItem();
                        comboItem.setCaption(new LocaleString(dimension.getString("name")));
                        comboItem.setValue(number);
                        items.add(comboItem);
                    }
                }
                ComboEdit comboEdit = (ComboEdit) this.getControl("controltype");
                comboEdit.setComboItems(items);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                Boolean controldim = (Boolean) getModel().getValue("controldim");
                String controltype = (String) getModel().getValue("controltype");
                QFilter qFilter = new QFilter("number", "=", getModelShowNumber());
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                        "eb_mainsubmodel_base", "id,controldim,controltype",
                        qFilter.toArray());
                // If no record has this number, nothing is saved and the dialog stays open.
                if (dynamicObject != null) {
                    dynamicObject.set("controldim", controldim);
                    // With control off, only the flag is saved and the previously stored
                    // controltype is kept.
                    if (controldim) {
                        // With control on, a value shorter than two characters counts as no
                        // selection. The tip is shown and break leaves the switch without saving,
                        // so the dialog stays open.
                        if (controltype == null || controltype.length() < 2) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择维度。", "BgmdMainSubDimControlPlugin_0", "epm-eb-formplugin"));
                            break;
                        }
                        // The first and last characters are stripped before storing. For example,
                        // a 5-character value keeps its middle three characters.
                        dynamicObject.set("controltype", controltype.substring(1, controltype.length() - 1));
                    }
                    SaveServiceHelper.update(dynamicObject);
                    // Passes true to the parent to signal that the settings were saved, then
                    // closes the dialog.
                    this.getView().returnDataToParent(true);
                    this.getView().close();
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "controldim":
                Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
                if (newValue == true) {
                    getView().setVisible(true, "controltype");
                } else {
                    getView().setVisible(false, "controltype");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Long getModelId() {
        // Overrides the base plugin's model lookup; the opener supplies the id as the custom
        // parameter KEY_MODEL_ID.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    private String getModelShowNumber() {
        return (String) this.getView().getFormShowParameter().getCustomParam("shownumber");
    }
}

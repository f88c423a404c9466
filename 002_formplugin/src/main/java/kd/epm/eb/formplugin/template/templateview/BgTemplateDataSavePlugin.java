/*
 * Loads the data field of the eb_templateentity record named by the templateid custom parameter
 * into the form, copies every property change into the model's data field, and writes that data
 * back to the same record when btn_save is clicked. The click listener set up in registerListener
 * is what routes btn_save clicks to click.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BgTemplateDataSavePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = getView().getControl("btn_save");
        button.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When no templateid is passed the field stays empty, and a later save only closes the form.
        String templateid = getTemplateId();
        if (templateid != null) {
            // Only the id and data fields are read. A templateid that is not a decimal number
            // makes Long.valueOf throw NumberFormatException.
            DynamicObject t = BusinessDataServiceHelper.loadSingle(Long.valueOf(templateid), "eb_templateentity", "id, data");
            getModel().setValue("data", t.getString("data"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, and whichever property changed, its new
        // value is copied into data.
        Object newValue = e.getChangeSet()[0].getNewValue();
        getModel().setValue("data", newValue);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_save".equals(key)) {
            String templateid = getTemplateId();
            if (templateid != null) {
                // The record is loaded again at save time and only its data field is overwritten
                // before the save.
                DynamicObject t = BusinessDataServiceHelper.loadSingle(Long.valueOf(templateid), "eb_templateentity", "id, data");
                t.set("data", getModel().getValue("data"));
                SaveServiceHelper.save(new DynamicObject[]{t});
            }
            // The form closes even when no templateid was passed and nothing was saved.
            getView().close();
        }
    }

    private String getTemplateId() {
        return (String) getView().getFormShowParameter().getCustomParam("templateid");
    }
}

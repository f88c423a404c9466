/*
 * Lists the selected budget models by show number and name and, on OK, hands the same model id
 * parameter back to the parent form. The ids come in the modelIds custom parameter as a
 * Base64-serialized List<Long>; when it is absent or empty, no rows are created.
 */
package kd.epm.eb.formplugin.ebupgrades.check;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class EbModelUpgradeConfirmPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object modelIds = customParams.get("modelIds");
        if(modelIds != null) {
            List<Long> models = (List<Long>) SerializationUtils.deSerializeFromBase64((String) modelIds);
            if(CollectionUtils.isNotEmpty(models)) {
                IDataModel dataModel = this.getView().getModel();
                dataModel.deleteEntryData("entryentity");
                dataModel.beginInit();
                TableValueSetter vs = new TableValueSetter();
                // The loop runs from the last id to the first but writes each id to row i, so row
                // order still matches the order of the ids.
                for(int i = models.size() - 1; i >= 0; i--) {
                    // Each id is loaded on its own to read its shownumber and name.
                    DynamicObject model = ModelUtils.getModel(models.get(i));
                    vs.set("number", model.getString("shownumber"), i);
                    vs.set("name", model.getString("name"), i);
                }
                ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("entryentity", vs);
                dataModel.endInit();
                this.getView().updateView("entryentity");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        final String key = c.getKey();
        if("btnok".equals(key)) {
            //  将所选体系返回给父页面
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object modelIds = customParams.get("modelIds");
            this.getView().returnDataToParent(modelIds);
            this.getView().close();
        }
    }
}

package kd.epm.eb.common.DynamicCreate;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

/**
 * Builds the run-time control of a field laid out at run time, bound to the form's view and model.
 */
public class CreateItemCtrlHelper {

    private CreateItemCtrlHelper() {
    }

    /**
     * Gives a plain FieldEdit keyed by key and bound to view and model; nothing checkbox-specific
     * is set here.
     */
    public static FieldEdit createCheckBoxItemCtrl(String key, IFormView view, IDataModel model) {
        FieldEdit checkBox = new FieldEdit();
        checkBox.setKey(key);
        checkBox.setView(view);
        checkBox.setModel(model);
        return checkBox;
    }
}

/*
 * Copies the "tipInfo" custom parameter from the opening form into the "tipinfo" field when data
 * is created, and leaves the field untouched when the parameter is absent.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class TipShowPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String tipinfo = (String) formShowParameter.getCustomParam("tipInfo");
        if (tipinfo != null) {
            this.getModel().setValue("tipinfo", tipinfo);
        }
    }

}

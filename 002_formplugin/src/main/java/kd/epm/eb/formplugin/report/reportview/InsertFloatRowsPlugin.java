/*
 * Handles a dialog asking how many float rows to insert. On btn_ok it returns the model value
 * insertrows to the parent form and then closes; btn_cancel only closes.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class InsertFloatRowsPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_cancel", "btn_ok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Button)evt.getSource();
        String key = control.getKey();
        // Any other control key matches no case and leaves the dialog open.
        switch (key) {
            case "btn_ok":
                // Only OK returns the entered row count to the parent. Cancel closes the dialog
                // and returns no data.
                this.getView().returnDataToParent(this.getModel().getValue("insertrows"));
                this.getView().close();
                break;
            case "btn_cancel":
                this.getView().close();
                break;
            default:
                break;
        }
    }
}

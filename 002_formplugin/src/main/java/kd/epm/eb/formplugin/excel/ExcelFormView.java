/*
 * Form view used when a form runs behind the Excel client. Instead of showing notifications on
 * screen, it writes each message into the spread container's operate map, under the success or
 * error key from `ExcelApiCommon`, so the message is returned with the response.
 */
package kd.epm.eb.formplugin.excel;

import kd.bos.mvc.form.FormView;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

public class ExcelFormView extends FormView {
    protected ExcelSpreadContainer spreadContainer;

    public ExcelFormView(ExcelSpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
    }

    @Override
    public void showSuccessNotification(String msg) {
        putMessage(ExcelApiCommon.KEY_SUC, msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        putMessage(ExcelApiCommon.KEY_ERROR, msg);
    }

    @Override
    public void showTipNotification(String msg) {
        // Tips have no key of their own and are reported to the client as errors.
        putMessage(ExcelApiCommon.KEY_ERROR, msg);
    }

    public void putMessage(String type, String msg) {
        spreadContainer.getOperateMaps().put(type, msg);
    }

}

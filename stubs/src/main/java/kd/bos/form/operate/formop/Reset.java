// Stand-in for the host platform: the operation that resets a form's data to a new record.
package kd.bos.form.operate.formop;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Reset extends FormOperate {
    public Reset(String operateKey, IFormView view) {
        super(operateKey, "reset", view);
    }
}

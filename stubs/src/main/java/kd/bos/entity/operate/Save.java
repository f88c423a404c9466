// Stand-in for the host platform: the operation that saves a form's record to the store.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, IFormView view) {
        super(operateKey, "save", view);
    }
}

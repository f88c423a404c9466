// Stand-in for the host platform: the operation that deletes a form's record (on a list: the selected rows) from the store.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
    public Delete(String operateKey, IFormView view) {
        super(operateKey, "delete", view);
    }
}

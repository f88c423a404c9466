// Stand-in for the host platform: the operation that makes a new record (on a list: opens the bill form to add one).
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class New extends FormOperate {
    public New(String operateKey, IFormView view) {
        super(operateKey, "new", view);
    }
}

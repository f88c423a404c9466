// Stand-in for the host platform: an operation that does nothing itself (its plugins do the work).
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing() {
    }

    public Donothing(String operateKey, IFormView view) {
        super(operateKey, "donothing", view);
    }
}

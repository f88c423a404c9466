// Stand-in for the host platform: the operation that takes a submitted bill back to saved (billstatus B to A).
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class UnSubmit extends FormOperate {
    public UnSubmit(String operateKey, IFormView view) {
        super(operateKey, "unsubmit", view);
    }
}

// Stand-in for the host platform: the operation that closes a form.
package kd.bos.form.operate.formop;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Close extends FormOperate {
    public Close(String operateKey, IFormView view) {
        super(operateKey, "close", view);
    }
}

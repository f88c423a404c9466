// Stand-in for the host platform: an operation of a form (its key, its type, the view it runs on).
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate() {
    }

    public FormOperate(String operateKey, String type, IFormView view) {
        super(operateKey, type, view);
    }
}

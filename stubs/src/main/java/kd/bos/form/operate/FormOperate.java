// Stand-in for the host platform: an operation of a form (its key, its type, the view it runs on).
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate {
    private String operateKey;
    private String type;
    private IFormView view;

    public FormOperate() {
    }

    public FormOperate(String operateKey, String type, IFormView view) {
        this.operateKey = operateKey;
        this.type = type;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** The operation type (save, delete, close, new, refresh, donothing, ...). */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public String toString() {
        return operateKey + "(" + type + ")";
    }
}

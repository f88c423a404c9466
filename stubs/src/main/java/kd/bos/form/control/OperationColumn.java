// Stand-in for the host platform: an operation column of a grid (links run operations).
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class OperationColumn extends Control {
    public OperationColumn() {
    }

    public OperationColumn(String key, IFormView view) {
        super(key, view);
    }
}

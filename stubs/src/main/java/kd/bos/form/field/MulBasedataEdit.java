// Stand-in for the host platform: a multi-select base data field's edit control.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit() {
        setF7MultipleSelect(true);
    }

    public MulBasedataEdit(String key, IFormView view) {
        super(key, view);
        setF7MultipleSelect(true);
    }
}

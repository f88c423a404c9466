// Stand-in for the host platform: the design metadata of a multi-select base data field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;

public class MulBasedataField extends BasedataField {
    @Override
    public FieldEdit createEdit() {
        MulBasedataEdit edit = new MulBasedataEdit();
        edit.setMustInput(isMustInput());
        return edit;
    }
}

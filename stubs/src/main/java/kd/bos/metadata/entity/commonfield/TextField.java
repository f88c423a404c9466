// Stand-in for the host platform: the design metadata of a text field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;

public class TextField extends Field<String> {
    @Override
    public FieldEdit createEdit() {
        TextEdit edit = new TextEdit();
        edit.setMustInput(isMustInput());
        return edit;
    }

    public void setMaxLength(int maxLength) {
        props.put("maxLength", maxLength);
    }

    public void setMinLength(int minLength) {
        props.put("minLength", minLength);
    }

    public void setEditStyle(int editStyle) {
        props.put("editStyle", editStyle);
    }
}

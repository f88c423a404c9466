// Stand-in for the host platform: the design metadata of a field's edit control: the field it edits.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {
    private Field<?> field;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        if (field != null) {
            m.put("field", field.createEditor());
        }
        return m;
    }

    @Override
    protected Control newControl() {
        return field == null ? new FieldEdit() : field.createEdit();
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        props.put("fireupdevt", fireUpdEvt);
    }

    public void setLabelDirection(String labelDirection) {
        props.put("ld", labelDirection);
    }

    public void setShowTitle(boolean showTitle) {
        props.put("showTitle", showTitle);
    }

    public void setFieldStyle(int fieldStyle) {
        props.put("fieldStyle", fieldStyle);
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        props.put("fta", fieldTextAlign);
    }
}

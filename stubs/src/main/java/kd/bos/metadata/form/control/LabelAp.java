// Stand-in for the host platform: the design metadata of a label.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Label> {
    @Override
    protected Control newControl() {
        return new Label();
    }

    public void setClickable(boolean clickable) {
        props.put("clickable", clickable);
    }

    public void setTextAlign(String textAlign) {
        props.put("ta", textAlign);
    }

    public void setRadius(String radius) {
        props.put("radius", radius);
    }

    public void setLineHeight(String lineHeight) {
        props.put("lh", lineHeight);
    }

    public void setLabelStyle(String labelStyle) {
        props.put("labelStyle", labelStyle);
    }
}

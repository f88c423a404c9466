// Stand-in for the host platform: the design metadata of an icon.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp<Control> {

    public void setfontClass(String fontClass) {
        props.put("fontClass", fontClass);
    }
}

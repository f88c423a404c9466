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
}

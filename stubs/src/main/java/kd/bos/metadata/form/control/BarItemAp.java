// Stand-in for the host platform: the design metadata of a toolbar item.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Control> {
}

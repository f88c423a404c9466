// Stand-in for the host platform: the design metadata of a tab control: its pages.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ContainerAp;

public class TabAp extends ContainerAp<Tab> {
    @Override
    protected Control newControl() {
        return new Tab();
    }
}

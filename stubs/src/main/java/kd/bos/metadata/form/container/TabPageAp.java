// Stand-in for the host platform: the design metadata of a tab page.
package kd.bos.metadata.form.container;

import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp<TabPage> {
    @Override
    protected Control newControl() {
        return new TabPage();
    }
}

// Stand-in for the host platform: the design metadata of a flex panel.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.form.container.Container;

public class FlexPanelAp extends ContainerAp<Container> {
}

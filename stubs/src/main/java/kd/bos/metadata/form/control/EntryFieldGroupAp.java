// Stand-in for the host platform: the design metadata of a group of entry columns.
package kd.bos.metadata.form.control;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class EntryFieldGroupAp extends ContainerAp<Container> {
}

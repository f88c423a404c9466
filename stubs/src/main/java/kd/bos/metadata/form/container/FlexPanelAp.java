// Stand-in for the host platform: the design metadata of a flex panel.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.form.container.Container;

public class FlexPanelAp extends ContainerAp<Container> {

    public void setAlignItems(String alignItems) {
        props.put("ai", alignItems);
    }

    public void setWrap(boolean wrap) {
        props.put("wrap", wrap);
    }

    public void setOverflow(String overflow) {
        props.put("overflow", overflow);
    }

    public void setDirection(String direction) {
        props.put("direction", direction);
    }

    public void setJustifyContent(String justifyContent) {
        props.put("jc", justifyContent);
    }
}

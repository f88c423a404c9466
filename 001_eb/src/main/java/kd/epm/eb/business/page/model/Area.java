package kd.epm.eb.business.page.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.container.FlexPanelAp;

/**
 * A part of a dynamic page holding elements, placed in the container whose key is its sign.
 */
public class Area extends PageBasicInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Elements are kept in insertion order, and addToFront visits them in that order, so it sets
     * their order in the container.
     */
    private final List<Element> elementListList = new ArrayList<>();
    /** the design metadata of the container, built again after the page is read back from the cache */
    private transient FlexPanelAp containerap;

    public Area(String sign) {
        this.setSign(sign);
    }

    /**
     * Adds an element, linked back so it places itself in this area.
     */
    public void addElement(Element element) {
        // Adding one element to two areas leaves it in both lists, but its back link points only
        // at the last area.
        elementListList.add(element);
        element.setArea(this);
    }

    public List<Element> getElementListList() {
        return elementListList;
    }

    public FlexPanelAp getContainerap() {
        // This also runs after the page is read back from the cache, so the container key always
        // follows the current sign.
        if (containerap == null) {
            containerap = new FlexPanelAp();
            containerap.setKey(getSign());
        }
        return containerap;
    }

    @Override
    public void addToFront() {
        elementListList.forEach(Element::addToFront);
    }

    @Override
    public void bindCtrlMapping(IFormView view) {
        elementListList.forEach(e -> e.bindCtrlMapping(view));
    }
}

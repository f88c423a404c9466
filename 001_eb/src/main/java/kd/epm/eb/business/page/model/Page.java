package kd.epm.eb.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

/**
 * A page built at run time from areas of elements; it is kept serialized in the page cache.
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Areas are kept in insertion order, which is the order updatePage sends and binds them.
     */
    private final List<Area> areaList = new ArrayList<>();

    public List<Area> getAreaList() {
        return areaList;
    }

    public void addArea(Area area) {
        areaList.add(area);
    }

    /**
     * Sends the areas' controls to the view (each area's container gets its elements' metadata)
     * and gives the data model their fields.
     */
    public void updatePage(IFormView view) {
        for (Area area : areaList) {
            // The FlexPanelAp is cached on the area across calls, so without this clear each
            // update would add every element's metadata again.
            area.getContainerap().getItems().clear();
            area.addToFront();
            view.updateControlMetadata(area.getSign(), area.getContainerap().createControl());
        }
        bindCtrlMapping(view);
    }

    public void bindCtrlMapping(IFormView view) {
        areaList.forEach(area -> area.bindCtrlMapping(view));
    }

    /**
     * The element with the sign (control key), or null.
     */
    public Element findElementBySign(String sign) {
        for (Area area : areaList) {
            for (Element element : area.getElementListList()) {
                // The first match in area and element order wins, so a repeated sign in a later
                // area is never returned. A null sign argument gives null.
                if (element.getSign() != null && element.getSign().equals(sign)) {
                    return element;
                }
            }
        }
        return null;
    }
}

package kd.epm.eb.business.page.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of a dynamic page holding elements, placed in the container whose key is its sign.
 */
public class Area extends PageBasicInfo {

    private static final long serialVersionUID = 1L;

    private final List<Element> elementListList = new ArrayList<>();

    public List<Element> getElementListList() {
        return elementListList;
    }
}

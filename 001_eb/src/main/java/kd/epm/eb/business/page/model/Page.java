package kd.epm.eb.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A page built at run time from areas of elements; it is kept serialized in the page cache.
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Area> areaList = new ArrayList<>();

    public List<Area> getAreaList() {
        return areaList;
    }
}

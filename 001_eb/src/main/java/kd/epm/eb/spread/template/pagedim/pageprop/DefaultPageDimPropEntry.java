/*
 * Pairs a page dimension with the property entries that pick its members; the dimension stays null
 * until set and the entry list starts empty.
 */
package kd.epm.eb.spread.template.pagedim.pageprop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

public class DefaultPageDimPropEntry implements IPageDimPropEntry, Serializable {

    private static final long serialVersionUID = 1L;

    private IDimension dimension;
    /**
     * Returned as is by getPropertyEntries, so callers add entries in place; the setter may
     * replace it with null.
     */
    private List<PropertyEntry> propertyEntries = new ArrayList<>(16);

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public List<PropertyEntry> getPropertyEntries() {
        return propertyEntries;
    }

    @Override
    public void setPropertyEntries(List<PropertyEntry> propertyEntries) {
        this.propertyEntries = propertyEntries;
    }
}

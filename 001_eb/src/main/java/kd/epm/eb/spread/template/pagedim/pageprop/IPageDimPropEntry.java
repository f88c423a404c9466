package kd.epm.eb.spread.template.pagedim.pageprop;

import java.util.List;

import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

/**
 * A page dimension given by property values: the dimension's members are those carrying the listed values.
 */
public interface IPageDimPropEntry extends IBaseEntry {

    /**
     * The property values that pick the dimension's members; the list order is kept as stored.
     */
    List<PropertyEntry> getPropertyEntries();

    void setPropertyEntries(List<PropertyEntry> propertyEntries);
}

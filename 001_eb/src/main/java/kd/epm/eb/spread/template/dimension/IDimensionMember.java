package kd.epm.eb.spread.template.dimension;

import java.util.List;

import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;

/**
 * A member placed on a template's rows or columns, with the range it stands for.
 */
public interface IDimensionMember {

    /**
     * Setters exist for id, number, name, scope, leaf and long number, but not for type or
     * property values; only an implementation can set those.
     */
    void setId(Long id);

    String getNumber();

    void setNumber(String number);

    void setName(String name);

    /**
     * The range (a RangeEnum index) the member is taken with.
     */
    void setScope(int scope);

    void setLeaf(boolean leaf);

    void setLongNumber(String longNumber);

    Long getId();

    String getName();

    int getScope();

    boolean isLeaf();

    String getLongNumber();

    /**
     * What the member is (a RangeF7PropertyCataEnum index): a dimension member, a variable or a property value.
     */
    String getType();

    /**
     * The values of the dimension's user defined properties this member carries, aligned with the dimension's
     * property entries.
     */
    List<PropertyValueEntry> getPropertyValueEntries();
}

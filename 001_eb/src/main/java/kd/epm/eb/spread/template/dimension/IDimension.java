package kd.epm.eb.spread.template.dimension;

import java.util.List;

import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

/**
 * A dimension as a template holds it: id, number, name, its order in the model and the member entity it lives in.
 */
public interface IDimension {

    Long getId();

    void setId(Long id);

    String getNumber();

    void setNumber(String number);

    String getName();

    void setName(String name);

    /**
     * Boxed, so a dimension without an order returns null, and unboxing that value throws.
     */
    Integer getDSeq();

    void setDSeq(Integer dSeq);

    String getMemberModel();

    List<PropertyEntry> getPropertyEntries();

    void setPropertyEntries(List<PropertyEntry> propertyEntries);
}

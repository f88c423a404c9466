/*
 * A settable bean whose value list starts empty and is returned as is, so values are added in
 * place; setPropertyValueEntries replaces the list and may store null.
 */
package kd.epm.eb.spread.template.dimension.userdefinedproperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user defined property of a dimension shown on a template, with the property values picked for it.
 */
public class PropertyEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    /**
     * Boxed, so a property without an order reads null, not 0.
     */
    private Integer dseq;
    private List<PropertyValueEntry> propertyValueEntries = new ArrayList<>(16);

    /**
     * Used when fields are filled one by one through setters, leaving every field null and the
     * list empty.
     */
    public PropertyEntry() {
    }

    /**
     * Leaves dseq null and the value list empty; name is taken before number.
     */
    public PropertyEntry(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }

    public List<PropertyValueEntry> getPropertyValueEntries() {
        return propertyValueEntries;
    }

    public void setPropertyValueEntries(List<PropertyValueEntry> propertyValueEntries) {
        this.propertyValueEntries = propertyValueEntries;
    }
}

package kd.epm.eb.common.dimension.property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A custom property of a dimension (id, name, number), with its display order and the values it
 * holds (for a member: the member's values of it).
 */
public class PropertyObj implements Serializable {

    /**
     * Kept fixed so serialized copies stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    private int dseq;
    /**
     * Starts as an empty list; the setter stores the given list itself, so a null or shared list
     * set there is what later readers get.
     */
    private List<PropertyMemObj> propertyValueEntries = new ArrayList<>(4);

    public PropertyObj() {
    }

    public PropertyObj(Long id, String name, String number) {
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

    /**
     * Number has no setter; it is only set by the three-argument constructor and is null
     * otherwise.
     */
    public String getNumber() {
        return number;
    }

    /**
     * Display order of the property; 0 until set.
     */
    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public List<PropertyMemObj> getPropertyValueEntries() {
        return propertyValueEntries;
    }

    public void setPropertyValueEntries(List<PropertyMemObj> propertyValueEntries) {
        this.propertyValueEntries = propertyValueEntries;
    }
}

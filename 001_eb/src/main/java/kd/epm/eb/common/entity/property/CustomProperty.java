/*
 * Holds one custom property of a dimension: final id, number and name, an order number and a map
 * of its values keyed by value number. The map is made here and never replaced. The getter hands
 * out that live map, so loaders fill it in place and the order they put values in is the order
 * they come back.
 */
package kd.epm.eb.common.entity.property;

import java.io.Serializable;

/**
 * A custom property of a dimension (eb_customproperty).
 */
public class CustomProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    /**
     * Not final but has no setter: it stays 0 with the three-argument constructor and is fixed
     * once built.
     */
    private int seq;
    /** The property's values by number, in their order (filled by those who load them). */
    private final java.util.Map<String, CustomPropertyValue> values = new java.util.LinkedHashMap<>(16);

    public CustomProperty(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    /**
     * Runs the three-argument constructor first, then sets the order number.
     */
    public CustomProperty(Long id, String number, String name, int seq) {
        this(id, number, name);
        this.seq = seq;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getSeq() {
        return seq;
    }

    public java.util.Map<String, CustomPropertyValue> getValues() {
        return values;
    }
}

package kd.epm.eb.common.entity.property;

import java.io.Serializable;

/**
 * A value of a custom property (eb_custompropertyvalue), with the property it belongs to.
 */
public class CustomPropertyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final CustomProperty prop;
    /**
     * 0 when built with the four-argument constructor.
     */
    private int seq;

    public CustomPropertyValue(Long id, String number, String name, CustomProperty prop) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.prop = prop;
    }

    /** A value in its place (dseq) under its property, the property being the map that holds it. */
    public CustomPropertyValue(Long id, String number, String name, int seq) {
        // The property stays null here, so getProp returns null for values made this way.
        this(id, number, name, (CustomProperty) null);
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

    public CustomProperty getProp() {
        return prop;
    }

    public int getSeq() {
        return seq;
    }
}

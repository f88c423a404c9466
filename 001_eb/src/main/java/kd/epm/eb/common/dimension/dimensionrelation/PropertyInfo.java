package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;

/**
 * A property value shown in a relation column that takes property values: id, number and name.
 */
public class PropertyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All fields are final and set only in the constructor.
     */
    private final Long id;
    private final String number;
    private final String name;

    public PropertyInfo(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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
}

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

    public CustomProperty(Long id, String number, String name) {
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

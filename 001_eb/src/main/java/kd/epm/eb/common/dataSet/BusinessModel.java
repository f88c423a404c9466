package kd.epm.eb.common.dataSet;

import java.io.Serializable;

/**
 * A business data model (dataset) as a tree node of analyses shows it: id, number and name.
 */
public class BusinessModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All fields stay null until they are set; nothing here fills them.
     */
    private Long id;
    private String number;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

/*
 * Carries a base data record's id, name and number as a serializable value with getters and
 * setters.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * A base data record reduced to its id, name and number.
 */
public class BasedataPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;

    /**
     * Leaves all fields null until the setters fill them.
     */
    public BasedataPojo() {
    }

    /**
     * Takes name before number, the reverse of the number-then-name order of the other types here.
     */
    public BasedataPojo(Long id, String name, String number) {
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
}

/*
 * Bean holding a template dimension's id, number and name, filled through its setters when a
 * template's JSON is read.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.io.Serializable;

/** A dimension of a template: id, number, name. */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so an id absent from the JSON stays null rather than 0.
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

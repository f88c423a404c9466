/*
 * A bean for one property value with its scope and order, filled either by the four-argument
 * constructor or by setters.
 */
package kd.epm.eb.spread.template.dimension.userdefinedproperty;

import java.io.Serializable;

/**
 * A value of a user defined property, taken with a range (a RangeEnum index).
 */
public class PropertyValueEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    /**
     * A primitive int, so a value made by the no-argument constructor has scope 0 until setScope
     * is called.
     */
    private int scope;
    /**
     * Boxed and set by neither constructor, so it stays null until setDseq is called.
     */
    private Integer dseq;

    public PropertyValueEntry() {
    }

    public PropertyValueEntry(Long id, String name, String number, int scope) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.scope = scope;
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

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }
}

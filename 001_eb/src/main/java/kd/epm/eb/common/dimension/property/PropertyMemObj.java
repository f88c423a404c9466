/*
 * Carries one custom property value. The four-argument constructor fills id, name, number and
 * scope, but afterwards only id and dseq have setters, so name, number and scope stay as built.
 */
package kd.epm.eb.common.dimension.property;

import java.io.Serializable;

/**
 * A value of a custom property (id, name, number), with its range scope (a RangeEnum index) and
 * display order.
 */
public class PropertyMemObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    private int scope;
    /**
     * A boxed Integer that stays null until setDseq is called, unlike scope, a primitive that is 0
     * after the no-argument constructor.
     */
    private Integer dseq;

    public PropertyMemObj() {
    }

    public PropertyMemObj(Long id, String name, String number, int scope) {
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

    public String getNumber() {
        return number;
    }

    public int getScope() {
        return scope;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }
}

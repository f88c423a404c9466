package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;

/**
 * One dimension member of a rule's formula item, as stored (a JSON array of these) in the
 * dimenstionjsonfix of the rule's member rows.
 */
public class FormulaMemberDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private String dimNumber;
    private String dimShortNumber;
    /** whether the member is a variable (e.g. a period variable) rather than a real member */
    private Boolean variable = Boolean.FALSE;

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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public Boolean getVariable() {
        // Never returns null, so callers can unbox it directly, e.g. !member.getVariable().
        return variable == null ? Boolean.FALSE : variable;
    }

    public void setVariable(Boolean variable) {
        this.variable = variable;
    }
}

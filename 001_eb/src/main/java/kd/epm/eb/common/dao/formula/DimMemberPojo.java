/*
 * A plain serializable bean for one referred member. It is built either empty and filled through
 * the setters, or all at once through the seven-argument constructor, and it does no validation or
 * lookup.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * One dimension member that a formula item refers to: the member (id, number, long number, name),
 * its dimension (number and short number) and, for account members, the data model (dataset) number.
 */
public class DimMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so an id may be null; compare two ids with equals, because == on Long compares
     * identity and fails for most ids outside -128 to 127.
     */
    private Long id;
    private String number;
    private String longNumber;
    private String name;
    private String dimNumber;
    private String dimShortNumber;
    private String dataModelNumber;

    /**
     * Every field stays null until it is set.
     */
    public DimMemberPojo() {
    }

    /**
     * Takes the values in field order, and six of the parameters are Strings, so swapping two of
     * them, such as dimNumber and dimShortNumber, still compiles but stores each value in the
     * wrong field.
     */
    public DimMemberPojo(Long id, String number, String longNumber, String name, String dimNumber,
                         String dimShortNumber, String dataModelNumber) {
        this.id = id;
        this.number = number;
        this.longNumber = longNumber;
        this.name = name;
        this.dimNumber = dimNumber;
        this.dimShortNumber = dimShortNumber;
        this.dataModelNumber = dataModelNumber;
    }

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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getDataModelNumber() {
        return dataModelNumber;
    }

    public void setDataModelNumber(String dataModelNumber) {
        this.dataModelNumber = dataModelNumber;
    }
}

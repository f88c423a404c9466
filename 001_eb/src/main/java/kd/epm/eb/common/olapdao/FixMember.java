/*
 * Names one dimension and the member it is held at, as two strings read and written through
 * getters and setters; the no-argument constructor leaves both null until the setters fill them,
 * the other sets both at once.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * A dimension fixed to one member in a cube calculation.
 */
public class FixMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String memberNumber;

    public FixMember() {
    }

    public FixMember(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    @Override
    public String toString() {
        // Dimension "Entity" fixed to member "E01" prints as "Entity:E01"; a field never set
        // prints as "null".
        return dimNumber + ":" + memberNumber;
    }
}

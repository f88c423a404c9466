/*
 * Identifies a relation member by value so it can be a key in hash maps and sets; its two fields
 * are final, so it does not change once built.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;
import java.util.Objects;

/**
 * A member on one side of a dimension relation, by dimension and member number; equal when both
 * numbers are.
 */
public class RelationMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimNumber;
    private final String memberNumber;

    public RelationMember(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RelationMember)) {
            return false;
        }
        RelationMember that = (RelationMember) o;
        // Objects.equals lets either number be null. hashCode uses the same two fields, so
        // instances that are equal here also hash alike.
        return Objects.equals(dimNumber, that.dimNumber) && Objects.equals(memberNumber, that.memberNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimNumber, memberNumber);
    }
}

package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.Objects;

/**
 * The member a report header cell stands for in one dimension: its number, whether it is a leaf, and the
 * partition (the area index of a fixed template) it was laid out from.
 */
public class CellDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimMemberNumber;
    private boolean isleaf;
    private String partition;
    private boolean property;

    public CellDimMember() {
    }

    /**
     * A member known by its number only (such as one to query the cube with); taken as a leaf.
     */
    public CellDimMember(String dimMemberNumber) {
        // Taken as a leaf; the partition and property flag stay unset.
        this(true, dimMemberNumber);
    }

    public CellDimMember(boolean isleaf, String dimMemberNumber) {
        this.isleaf = isleaf;
        this.dimMemberNumber = dimMemberNumber;
    }

    public CellDimMember(boolean isleaf, String dimMemberNumber, String partition) {
        this(isleaf, dimMemberNumber);
        this.partition = partition;
    }

    /**
     * Copies all four fields, the property flag included.
     */
    public CellDimMember(CellDimMember origin) {
        this(origin.isleaf, origin.dimMemberNumber, origin.partition);
        this.property = origin.property;
    }

    public String getDimMemberNumber() {
        return dimMemberNumber;
    }

    public void setDimMemberNumber(String dimMemberNumber) {
        this.dimMemberNumber = dimMemberNumber;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

    /**
     * Whether the cell shows a user defined property value of the member rather than the member.
     */
    public boolean isProperty() {
        return property;
    }

    public void setProperty(boolean property) {
        this.property = property;
    }

    public boolean isMetric() {
        return false;
    }

    /**
     * All four fields count; since getClass is compared, a subclass instance never equals a plain
     * one with the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CellDimMember other = (CellDimMember) o;
        return isleaf == other.isleaf && property == other.property
                && Objects.equals(dimMemberNumber, other.dimMemberNumber) && Objects.equals(partition, other.partition);
    }

    /**
     * Uses the same fields equals compares, so equal members hash alike as map keys or set
     * entries.
     */
    @Override
    public int hashCode() {
        return Objects.hash(dimMemberNumber, isleaf, partition, property);
    }
}

/*
 * Holds the dimensions of a cube, the fixed members and an iterator over member combinations. It
 * derives from the dimension list a lookup keyed by dimension number and the total cell count. The
 * list must be set before getDimensionMap or calcSize, and the iterator before itrSize.
 */
package kd.epm.eb.business.expr;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.common.olapdao.FixMember;

public class Cube {
    private List<Dimension> dimensionList;

    private List<FixMember> fixMemberList;

    private CubeIterator iterator;

    private Map<String, Dimension> dimensionMap;

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    public void setFixMemberList(List<FixMember> fixMemberList) {
        this.fixMemberList = fixMemberList;
    }

    public List<FixMember> getFixMemberList() {
        return fixMemberList;
    }

    public void setIterator(CubeIterator iterator) {
        this.iterator = iterator;
    }

    public CubeIterator getIterator() {
        return iterator;
    }

    /**
     * Built on first call and cached, so a later setDimensionList does not refresh it; two
     * dimensions with the same number make Collectors.toMap throw IllegalStateException.
     */
    public Map<String, Dimension> getDimensionMap() {
        if (dimensionMap == null) {
            dimensionMap = dimensionList.stream().collect(Collectors.toMap(Dimension::getNumber, v -> v));
        }
        return dimensionMap;
    }

    /**
     * Counts every cell across all members of every dimension, e.g. 3 and 4 members give 12; -1
     * once the product turns negative.
     */
    public long calcSize() {
        long size = 1L;
        for (Dimension d : dimensionList) {
            size *= d.getMemberCount();
            if (size < 0L) {
                return -1L;
            }
        }
        return size;
    }

    /**
     * Counts only the combinations the iterator walks, which may differ from calcSize.
     */
    public long itrSize() {
        return iterator.size();
    }


    @Override
    public String toString() {
        return "Cube{" +
                "dimensionList=" + dimensionList +
                ", fixMemberList=" + fixMemberList +
                '}';
    }
}

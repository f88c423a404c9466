/*
 * Steps through the cartesian product of the added member lists like an odometer, keeping one
 * index per dimension.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 多个维度的成员组合：按加入的顺序每个维度给一组成员，逐个列出所有组合（每个组合按维度顺序一个成员）。
 */
public class DimMembers {

    private final List<List<String>> members = new ArrayList<>();
    private int[] position;
    private boolean more;

    /** Adds the members of the next dimension. */
    public void addMembers(List<String> dimMembers) {
        // The list is copied and iteration restarts, so adding a dimension midway begins again
        // from the first combination.
        members.add(new ArrayList<>(dimMembers));
        reset();
    }

    public void clear() {
        members.clear();
        reset();
    }

    /** Starts over at the first combination. */
    public void reset() {
        position = new int[members.size()];
        // No dimensions, or any dimension without members, means there is no combination at all.
        more = !members.isEmpty();
        for (List<String> m : members) {
            more &= !m.isEmpty();
        }
    }

    public boolean hasNext() {
        return more;
    }

    /** The next combination (the last dimension moves fastest). */
    public String[] next() {
        if (!more) {
            throw new java.util.NoSuchElementException();
        }
        String[] combination = new String[members.size()];
        for (int i = 0; i < combination.length; i++) {
            combination[i] = members.get(i).get(position[i]);
        }
        int i = position.length - 1;
        // E.g. [a,b] by [x,y]: positions go 0,0 then 0,1; the next step overflows the last index
        // to 0 and carries to 1,0; after b,y the carry passes the first dimension and more ends.
        while (i >= 0 && ++position[i] >= members.get(i).size()) {
            position[i] = 0;
            i--;
        }
        more = i >= 0;
        return combination;
    }
}

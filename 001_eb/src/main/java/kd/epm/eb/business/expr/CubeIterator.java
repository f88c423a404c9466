/*
 * Walks every combination of member lists like an odometer, with the first dimension turning
 * fastest. addDimension must be called for all dimensions before the first hasNext, because that
 * call sizes the arrays. hasNext does the advancing and next only returns the shared array, so
 * each next must follow a hasNext. The array is changed in place, so callers copy it if they keep
 * it.
 */
package kd.epm.eb.business.expr;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CubeIterator implements Iterator<Member[]> {

    /**
     * Parallel to memberLists: entry i names the dimension of list i.
     */
    private List<String> dimNumbers = Lists.newArrayListWithExpectedSize(16);

    private List<List<Member>> memberLists = Lists.newArrayListWithExpectedSize(16);

    private Member[] currentMembers;

    private Member[] defaultMembers;

    private int[] indexs;


    public void addDimension(String dimNumber, List<Member> members) {
        this.dimNumbers.add(dimNumber);
        this.memberLists.add(members);
    }

    /**
     * Each member list must hold at least one member, since get(0) becomes the value a dimension
     * resets to.
     */
    private void init() {
        defaultMembers = new Member[dimNumbers.size()];
        indexs = new int[dimNumbers.size()];
        Arrays.fill(indexs, 0);
        for (int i = 0; i < memberLists.size(); i++) {
            defaultMembers[i] = memberLists.get(i).get(0);
        }
    }

    @Override
    public boolean hasNext() {
        if (defaultMembers == null) {
            init();
        }
        // Lists of sizes {2,3} give (0,0),(1,0),(0,1),(1,1),(0,2),(1,2), then false when the last
        // dimension runs out.
        if (currentMembers != null) {
            for (int i = 0; i < indexs.length; i++) {
                indexs[i] = indexs[i] + 1;
                if (indexs[i] < memberLists.get(i).size()) {
                    currentMembers[i] = memberLists.get(i).get(indexs[i]);
                    return true;
                }
                if (i == indexs.length - 1) {
                    return false;
                }
                // Carry: this dimension wraps to its first member and the next one advances.
                indexs[i] = 0;
                currentMembers[i] = defaultMembers[i];
            }
            return true;
        }
        // First call: the starting combination is all first members, and true is returned without
        // advancing.
        currentMembers = new Member[dimNumbers.size()];
        for (int i = 0; i < defaultMembers.length; i++) {
            currentMembers[i] = defaultMembers[i];
        }
        return true;
    }

    @Override
    public Member[] next() {
        return currentMembers;
    }

    public List<String> getDimNumbers() {
        return dimNumbers;
    }

    public long size() {
        long size = 1L;
        for (List<Member> memberList : memberLists) {
            size *= memberList.size();
            if (size < 0) {
                return -1L;
            }
        }
        return size;
    }
}

package kd.epm.eb.common.lazytree.datalock;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Helpers of the data lock page.
 */
public class DataLockUtils {

    private DataLockUtils() {
    }

    /**
     * The numbers of the model's period members that a data lock covers, in tree order: every member
     * below the dimension's root (its leaves only when onlyLeaf). The bits of an old-style lock
     * (eb_datalock.periodbinary, after its marker bit) follow this order.
     */
    public static List<String> getPeriods(IModelCacheHelper modelCache, boolean onlyLeaf) {
        List<String> periods = new ArrayList<>(24);
        String dimNumber = SysDimensionEnum.Period.getNumber();
        for (Member member : modelCache.getMembers(dimNumber)) {
            // The member numbered like the dimension itself is its root and is never included.
            // With onlyLeaf, inner members are dropped too, which shifts the positions of the
            // members after them.
            if (dimNumber.equals(member.getNumber()) || onlyLeaf && !member.isLeaf()) {
                continue;
            }
            periods.add(member.getNumber());
        }
        return periods;
    }
}

/*
 * Static utility with a private constructor. getEntityMemberByView looks up the entity member,
 * either directly or within a view. It then returns that member alone or asks the model cache for
 * the members in the given range around the member's number. getEntityIdSetByView reduces that
 * list to ids, keeping order.
 */
package kd.epm.eb.common.reportprocess.helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 组织维成员的展开：按组织视图取一个组织及其范围（RangeEnum 的值）内的成员。
 */
public class MemberHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    private MemberHelper() {
    }

    /**
     * 组织在视图中按范围展开的成员（视图为空或 0 时按组织维本身）；范围为空时只有组织本身；组织不存在时为空列表。
     */
    public static List<Member> getEntityMemberByView(IModelCacheHelper modelCache, Long viewId, Long entityId,
            Integer range) {
        // A null cache, a null entity or entity 0 gives the shared immutable empty list, so
        // callers must not add to the result.
        if (modelCache == null || entityId == null || entityId == 0L) {
            return Collections.emptyList();
        }
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        // A view of null or 0 means the lookup uses the entity dimension itself.
        boolean hasView = viewId != null && viewId != 0L;
        Member member = hasView ? modelCache.getMember(dimNumber, viewId, entityId) : modelCache.getMember(dimNumber, entityId);
        // An entity id the cache cannot find, for example one absent from the given view, also
        // yields an empty list.
        if (member == null) {
            return Collections.emptyList();
        }
        if (range == null) {
            // With no range, the result is a one-element mutable list holding just the member.
            List<Member> result = new ArrayList<>(1);
            result.add(member);
            return result;
        }
        // The range lookup takes the member's number, not its id, and goes through the view only
        // when one was given.
        List<Member> members = hasView ? modelCache.getMember(dimNumber, viewId, member.getNumber(), range)
                : modelCache.getMember(dimNumber, member.getNumber(), range);
        // A null answer from the cache becomes an empty list, so callers can iterate without a
        // check.
        return members == null ? Collections.emptyList() : members;
    }

    /**
     * 同 {@link #getEntityMemberByView}，只取成员 ID。
     */
    public static Set<Long> getEntityIdSetByView(IModelCacheHelper modelCache, long viewId, long entityId, int range) {
        // The primitive parameters are boxed, so range is never null here and the range lookup
        // always runs; viewId 0 still means no view. LinkedHashSet keeps the cache's member order
        // while dropping repeated ids.
        Set<Long> result = new LinkedHashSet<>(16);
        for (Member member : getEntityMemberByView(modelCache, viewId, entityId, range)) {
            result.add(member.getId());
        }
        return result;
    }
}

/*
 * Builds per-user permission caches: build fixes the user, model, business model and dimension
 * filter, and each check then goes through lacking. For each permission type, lacking asks
 * DimMembPermHelper once per dimension for member ids. It turns those ids into member numbers
 * through the model cache and keeps the result. Later checks on that dimension answer from the
 * kept set.
 */
package kd.epm.eb.common.permission;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Builds the member permission caches of users.
 */
public class MemberPermCacheServiceHelper {

    private MemberPermCacheServiceHelper() {
    }

    /**
     * The permissions of the user (the current user when null) on the members of the dimensions
     * (all the model's when null) within the business model.
     */
    public static IMemberPermCache build(Long userId, Long modelId, Long busModelId, String[] dimNumbers) {
        // A null dimNumbers leaves every dimension in scope; otherwise the array is copied into a
        // set for lookups.
        return new MemberPermCache(userId == null ? UserUtils.getUserId() : userId, modelId, busModelId,
                dimNumbers == null ? null : new HashSet<>(Arrays.asList(dimNumbers)));
    }

    private static class MemberPermCache implements IMemberPermCache {

        private final Long userId;
        private final Long modelId;
        private final Long busModelId;
        private final Set<String> dimNumbers;
        /**
         * These hold the numbers per dimension number, one map per permission type, and are filled
         * lazily on first use.
         */
        private final Map<String, Set<String>> noRead = new HashMap<>(8);
        private final Map<String, Set<String>> noWrite = new HashMap<>(8);

        MemberPermCache(Long userId, Long modelId, Long busModelId, Set<String> dimNumbers) {
            this.userId = userId;
            this.modelId = modelId;
            this.busModelId = busModelId;
            this.dimNumbers = dimNumbers;
        }

        private Set<String> lacking(Map<String, Set<String>> kept, String dimNumber, DimMembPermType permType) {
            // A null dimension, or one outside the chosen dimensions, gives an empty set, so no
            // member counts as lacking. The empty result is not stored.
            if (dimNumber == null || dimNumbers != null && !dimNumbers.contains(dimNumber)) {
                return Collections.emptySet();
            }
            // computeIfAbsent also stores empty results, so a dimension is queried at most once
            // per type for this cache's life.
            return kept.computeIfAbsent(dimNumber, dim -> {
                Set<Long> ids = DimMembPermHelper.getPermMembIds(userId, dim, modelId, busModelId, permType, false);
                if (ids == null || ids.isEmpty()) {
                    return Collections.emptySet();
                }
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                Dimension dimension = modelCache.getDimension(dim);
                Set<String> numbers = new HashSet<>(ids.size());
                // If the model cache has no such dimension, an empty mutable set is stored. Ids
                // that match no member are dropped.
                if (dimension != null) {
                    List<Member> members = dimension.getAllMembers();
                    // For example, ids {101, 102} and members 101 "A", 102 "B", 103 "C" give {"A",
                    // "B"}. isNoperm then holds for "A" but not for "C".
                    for (Member member : members) {
                        if (ids.contains(member.getId())) {
                            numbers.add(member.getNumber());
                        }
                    }
                }
                return numbers;
            });
        }

        @Override
        public Set<String> getNopermMems(String dimNumber) {
            return lacking(noRead, dimNumber, DimMembPermType.READ);
        }

        @Override
        public boolean isNoperm(String dimNumber, String memberNumber) {
            return getNopermMems(dimNumber).contains(memberNumber);
        }

        @Override
        public boolean hasWritePerm(String dimNumber, String memberNumber) {
            // hasWritePerm is true unless the member's number is in the kept write set, so
            // out-of-scope dimensions always pass.
            return !lacking(noWrite, dimNumber, DimMembPermType.WRITE).contains(memberNumber);
        }
    }
}

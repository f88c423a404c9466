/*
 * Maps each non-leaf entity member id of one model to its leaf member ids, together with the time
 * the mapping was built. BgLockCacheServiceHelper fills it through putNoLeaf before caching it.
 * getLockOrgIds then expands a set of requested organisations into the ids to lock.
 */
package kd.epm.eb.common.cache.control;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 按组织加锁时的非末级组织映射：每个非末级组织成员对应它下面的末级组织成员。
 * 锁只加在末级组织上，因此非末级组织与其下级的请求会争用同一批锁。
 */
public class BgLockMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long bussModelId;
    private final Date time;
    /**
     * This map is filled only during build, before the mapping is cached, and is only read after
     * that.
     */
    private final Map<Long, Set<Long>> noLeafMembers = new HashMap<>();

    public BgLockMapping(Long modelId, Long bussModelId) {
        this.modelId = modelId;
        this.bussModelId = bussModelId;
        this.time = new Date();
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBussModelId() {
        return bussModelId;
    }

    /** When the mapping was built. */
    public Date getTime() {
        return time;
    }

    void putNoLeaf(Long memberId, Collection<Long> leafIds) {
        // Copying into a LinkedHashSet keeps the leaf order and drops duplicate ids.
        noLeafMembers.put(memberId, Collections.unmodifiableSet(new LinkedHashSet<>(leafIds)));
    }

    /**
     * The organisations to lock for the given ones: a non-leaf organisation gives its leaf
     * organisations, any other stays itself (null ids are left out).
     */
    public Set<Long> getLockOrgIds(Set<Long> orgIds) {
        // Insertion order is kept, and shared leaves appear once; for example, with A mapped to
        // {L1, L2}, the input {A, L1} gives {L1, L2}.
        Set<Long> lockIds = new LinkedHashSet<>();
        if (orgIds == null) {
            return lockIds;
        }
        for (Long orgId : orgIds) {
            if (orgId == null) {
                continue;
            }
            Set<Long> leaves = noLeafMembers.get(orgId);
            if (leaves != null) {
                // A member mapped to an empty set adds nothing to the result.
                lockIds.addAll(leaves);
            } else {
                lockIds.add(orgId);
            }
        }
        return lockIds;
    }
}

/*
 * Keeps one BgLockMapping per model and business model pair in a process-local map.
 * getNoLeafLockMember returns the cached mapping, or builds and stores one through reloadCache.
 * reloadCacheByParam removes every entry of a model, so the next lookup rebuilds it. build reads
 * the Entity dimension from the model cache and maps each non-leaf member to its leaf members,
 * limited to the business model's entity view when it has one.
 */
package kd.epm.eb.common.cache.control;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

/**
 * 预算控制按组织加锁用的非末级组织映射缓存，键：体系ID@业务模型ID。
 * 参数保存或维度映射引入后重新加载。
 */
public class BgLockCacheServiceHelper {

    /**
     * If two threads miss at the same time, each builds a mapping and the later put replaces the
     * earlier one.
     */
    private static final Map<String, BgLockMapping> CACHE = new ConcurrentHashMap<>(16);

    private BgLockCacheServiceHelper() {
    }

    private static String key(Long modelId, Long bussModelId) {
        // A null model and a null business model both become 0; for example (5, null) gives "5@0",
        // the same key as (5, 0).
        return (modelId == null ? 0L : modelId) + "@" + (IDUtils.isNull(bussModelId) ? 0L : bussModelId);
    }

    /** The cached mapping of the model (and business model), built on first use. */
    public static BgLockMapping getNoLeafLockMember(Long modelId, Long bussModelId, LogStats stats) {
        BgLockMapping mapping = CACHE.get(key(modelId, bussModelId));
        if (mapping == null) {
            if (stats != null) {
                stats.addInfo("begin-load-lock-mapping");
            }
            mapping = reloadCache(modelId, bussModelId);
            if (stats != null) {
                stats.addInfo("end-load-lock-mapping");
            }
        }
        return mapping;
    }

    /** Builds the mapping of the model (and business model) again and caches it. */
    public static BgLockMapping reloadCache(Long modelId, Long bussModelId) {
        BgLockMapping mapping = build(modelId, bussModelId);
        CACHE.put(key(modelId, bussModelId), mapping);
        return mapping;
    }

    /**
     * After the parameters of a model were saved (the saved parameter entity, its model in the
     * "model" field): its mappings are built again on next use.
     */
    public static void reloadCacheByParam(DynamicObject paramEntity) {
        if (paramEntity == null) {
            return;
        }
        DynamicObject model = paramEntity.getDynamicObject("model");
        if (model == null) {
            return;
        }
        // The trailing "@" keeps model 12 from matching keys of model 123.
        String prefix = IDUtils.toLong(model.getPkValue()) + "@";
        // Removing through the keySet view removes the entries from the map itself.
        CACHE.keySet().removeIf(k -> k.startsWith(prefix));
    }

    private static BgLockMapping build(Long modelId, Long bussModelId) {
        BgLockMapping mapping = new BgLockMapping(modelId, bussModelId);
        // With no model the mapping is empty, so getLockOrgIds returns the requested ids
        // unchanged.
        if (IDUtils.isNull(modelId)) {
            return mapping;
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Dimension entity = cache.getDimension(SysDimensionEnum.Entity.getNumber());
        if (entity == null) {
            return mapping;
        }
        // 业务模型有自己的组织视图时，只用视图里的成员
        Long viewId = IDUtils.isNull(bussModelId) ? null
                : cache.getViewByBusModelAndDimNumber(bussModelId, SysDimensionEnum.Entity.getNumber());
        // A null set means there is no view filter, and every member of the dimension counts.
        Set<Long> inView = null;
        if (IDUtils.isNotNull(viewId)) {
            inView = new HashSet<>();
            for (Member m : entity.getAllMembers(viewId)) {
                inView.add(m.getId());
            }
        }
        for (Member member : entity.getAllMembers(null)) {
            // Leaves need no mapping because they lock themselves; non-leaf members outside the
            // view are skipped.
            if (member.isLeaf() || (inView != null && !inView.contains(member.getId()))) {
                continue;
            }
            List<Long> leafIds = new ArrayList<>();
            for (Member leaf : member.getLeaf()) {
                // Leaves outside the view are dropped. If all of a member's leaves are outside the
                // view, it maps to an empty set and locks nothing.
                if (inView == null || inView.contains(leaf.getId())) {
                    leafIds.add(leaf.getId());
                }
            }
            mapping.putNoLeaf(member.getId(), leafIds);
        }
        return mapping;
    }
}

package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.utils.ObjectSerialUtil;

/**
 * What the report forms share about a report: the dimension relations of its template (which dimensions are
 * related, and which members go with which), kept in the page cache by report process, and the data unit
 * buttons.
 */
public class ReportHelper {

    private static final String DIM_RELATION_CACHE = "dimRelationMap_";
    private static final String DIM_MEM_RELATION_CACHE = "dimMemRelationMap_";
    private static final int RELATION_DIMS = 6;
    private static final int MAX_UNIT = 8;

    private ReportHelper() {
    }

    /**
     * The enabled rows of each of the relations (epm_dimmemberrelation), each as dimension number to member
     * number; the member ids of a row are looked up among the given dimensions (a value that is no member of
     * them, such as a property value, is left out).
     */
    public static Map<Long, List<Map<String, String>>> loadRelationRows(Long modelId, Collection<Long> relationIds, IModelCacheHelper cache,
            Collection<String> dims) {
        Map<Long, List<Map<String, String>>> result = new LinkedHashMap<>(8);
        if (modelId == null || relationIds == null || relationIds.isEmpty() || cache == null) {
            return result;
        }
        StringBuilder fields = new StringBuilder("relationid,status");
        for (int i = 1; i <= RELATION_DIMS; i++) {
            fields.append(",dimension").append(i);
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("relationid", "in", relationIds));
        Map<Long, Member> members = new HashMap<>(64);
        for (DynamicObject row : QueryServiceHelper.query("epm_dimmemberrelation", fields.toString(), filter.toArray())) {
            if (!row.getBoolean("status")) {
                continue;
            }
            Map<String, String> combination = new LinkedHashMap<>(8);
            for (int i = 1; i <= RELATION_DIMS; i++) {
                long id = row.getLong("dimension" + i);
                // An id of 0 is an empty dimension slot. Found members are remembered for the
                // whole call, so an id shared by many rows is looked up only once. An id found in
                // no dimension maps to null, which computeIfAbsent does not store, so it is
                // searched again on every row.
                Member member = id == 0L ? null : members.computeIfAbsent(id, k -> find(cache, dims, k));
                if (member != null && member.getDimension() != null) {
                    combination.put(member.getDimension().getNumber(), member.getNumber());
                }
            }
            // A row none of whose ids resolved is dropped, so a relation with no resolvable rows
            // gets no entry.
            if (!combination.isEmpty()) {
                result.computeIfAbsent(row.getLong("relationid"), k -> new ArrayList<>(16)).add(combination);
            }
        }
        return result;
    }

    private static Member find(IModelCacheHelper cache, Collection<String> dims, Long id) {
        // The first dimension, in the order given, that has a member with this id wins.
        for (String dim : dims) {
            Member member = cache.getMember(dim, id);
            if (member != null) {
                return member;
            }
        }
        return null;
    }

    /**
     * Dimension number to the dimensions related to it by the relations of the report process's template.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> getDimRelationMap(IFormView view, Long reportProcessId) {
        IPageCache pageCache = view == null ? null : view.getPageCache();
        String cacheKey = DIM_RELATION_CACHE + reportProcessId;
        // A cached answer stands until the matching remove method is called, so relations changed
        // in between are not seen here.
        if (pageCache != null && pageCache.get(cacheKey) != null) {
            return (Map<String, List<String>>) ObjectSerialUtil.deSerializedBytes(pageCache.get(cacheKey));
        }
        Map<String, List<String>> result = new LinkedHashMap<>(8);
        // Every dimension of one relation counts as related to all the others of that relation,
        // and the lists merge across relations without duplicates. For example, rows {Entity,
        // Account} and {Entity, Product} give Entity → [Account, Product] and Account → [Entity,
        // Product].
        for (List<Map<String, String>> rows : relationRows(reportProcessId).values()) {
            Set<String> relationDims = new LinkedHashSet<>(8);
            // Keys are joined over all rows because a row may lack a dimension whose member was
            // not found.
            rows.forEach(row -> relationDims.addAll(row.keySet()));
            for (String dim : relationDims) {
                List<String> related = result.computeIfAbsent(dim, k -> new ArrayList<>(4));
                for (String other : relationDims) {
                    if (!other.equals(dim) && !related.contains(other)) {
                        related.add(other);
                    }
                }
            }
        }
        if (pageCache != null) {
            pageCache.put(cacheKey, ObjectSerialUtil.toByteSerialized(result));
        }
        return result;
    }

    /**
     * Dimension number to, for each member of it in a relation row, the members of the other dimensions of the
     * rows it is in (relations of the report process's template).
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<RelationMember, Set<RelationMember>>> getDimMemRelationMap(IFormView view, Long reportProcessId) {
        IPageCache pageCache = view == null ? null : view.getPageCache();
        String cacheKey = DIM_MEM_RELATION_CACHE + reportProcessId;
        if (pageCache != null && pageCache.get(cacheKey) != null) {
            return (Map<String, Map<RelationMember, Set<RelationMember>>>) ObjectSerialUtil.deSerializedBytes(pageCache.get(cacheKey));
        }
        // A null scope takes every row.
        Map<String, Map<RelationMember, Set<RelationMember>>> result = memberRelations(reportProcessId, null);
        if (pageCache != null) {
            pageCache.put(cacheKey, ObjectSerialUtil.toByteSerialized(result));
        }
        return result;
    }

    /**
     * As {@link #getDimMemRelationMap(IFormView, Long)}, from the rows whose members lie in the given scope
     * (dimension number to member ids; dimensions it does not name are not restricted); not cached.
     */
    public static Map<String, Map<RelationMember, Set<RelationMember>>> getDimMemRelationMap(IFormView view, Long reportProcessId,
            Map<String, Set<Long>> dimMemberScope) {
        return memberRelations(reportProcessId, dimMemberScope);
    }

    public static void removeDimRelationCache(IPageCache pageCache, Long reportProcessId) {
        // pageCache must not be null.
        pageCache.remove(DIM_RELATION_CACHE + reportProcessId);
    }

    public static void removeDimMemRelationCache(IPageCache pageCache, Long reportProcessId) {
        pageCache.remove(DIM_MEM_RELATION_CACHE + reportProcessId);
    }

    /**
     * Shows which data unit is in use: its button (prefix and the unit's exponent) cannot be picked again, the
     * others can.
     */
    public static void refreshBtnUnitStyle(int unit, IFormView view, String prefix) {
        if (view == null) {
            return;
        }
        // Buttons are named prefix0 to prefix8; with unit 4, only prefix4 is disabled. A unit
        // outside 0 to 8 leaves every button enabled.
        for (int i = 0; i <= MAX_UNIT; i++) {
            view.setEnable(i != unit, prefix + i);
        }
    }

    private static Map<String, Map<RelationMember, Set<RelationMember>>> memberRelations(Long reportProcessId, Map<String, Set<Long>> scope) {
        Map<String, Map<RelationMember, Set<RelationMember>>> result = new LinkedHashMap<>(8);
        Long modelId = modelOf(reportProcessId);
        IModelCacheHelper cache = modelId == null ? null : ModelCacheContext.getOrCreate(modelId);
        for (List<Map<String, String>> rows : relationRows(reportProcessId).values()) {
            for (Map<String, String> row : rows) {
                if (scope != null && !inScope(cache, row, scope)) {
                    continue;
                }
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    // Each member of a row is related to every other member of that row, and a
                    // member that is in several rows collects the members of all of them. For
                    // example, rows (E1, A1) and (E1, A2) give Entity E1 → {Account A1, Account
                    // A2}.
                    Set<RelationMember> related = result.computeIfAbsent(entry.getKey(), k -> new LinkedHashMap<>(16))
                            .computeIfAbsent(new RelationMember(entry.getKey(), entry.getValue()), k -> new LinkedHashSet<>(8));
                    row.forEach((dim, number) -> {
                        if (!dim.equals(entry.getKey())) {
                            related.add(new RelationMember(dim, number));
                        }
                    });
                }
            }
        }
        return result;
    }

    private static boolean inScope(IModelCacheHelper cache, Map<String, String> row, Map<String, Set<Long>> scope) {
        for (Map.Entry<String, String> entry : row.entrySet()) {
            Set<Long> ids = scope.get(entry.getKey());
            // Dimensions the scope does not name do not restrict the row, and neither does any
            // dimension when the model cache is missing.
            if (ids == null || cache == null) {
                continue;
            }
            // A row is out of scope when the scope names its dimension and its member number is
            // not in the model cache.
            Member member = cache.getMember(entry.getKey(), entry.getValue());
            if (member == null || !ids.contains(member.getId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The rows of the relations of the template of the report process (when the template uses relations).
     */
    private static Map<Long, List<Map<String, String>>> relationRows(Long reportProcessId) {
        DynamicObject process = reportProcessId == null ? null
                : QueryServiceHelper.queryOne("eb_reportprocess", "model,template", new QFilter("id", "=", reportProcessId).toArray());
        // A null or unknown report process gives no rows, and so empty maps upstream.
        if (process == null) {
            return new LinkedHashMap<>(0);
        }
        Long modelId = process.getLong("model");
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "isrelation,dimrelationinfo2.fbasedataid_id",
                new QFilter("id", "=", process.getLong("template")).toArray());
        List<Long> relationIds = new ArrayList<>(4);
        for (DynamicObject template : templates) {
            long relationId = template.getLong("dimrelationinfo2.fbasedataid_id");
            // The template query gives one row per relation entry. Only templates flagged
            // isrelation count, and zero or repeated ids are skipped.
            if (template.getBoolean("isrelation") && relationId != 0L && !relationIds.contains(relationId)) {
                relationIds.add(relationId);
            }
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        // The ids of a row are looked up among all dimensions of the model.
        return loadRelationRows(modelId, relationIds, cache, Arrays.asList(cache.getDimensionNums()));
    }

    private static Long modelOf(Long reportProcessId) {
        DynamicObject process = reportProcessId == null ? null
                : QueryServiceHelper.queryOne("eb_reportprocess", "model", new QFilter("id", "=", reportProcessId).toArray());
        return process == null ? null : process.getLong("model");
    }
}

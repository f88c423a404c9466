package kd.epm.eb.formplugin.dimension.dimensionrelation;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.dimension.dimensionrelation.PropertyInfo;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Builds an order-independent key for a dimension-to-member map, so the same combination always
 * maps to the same hash id however the caller filled the map; and the helpers of dimension
 * relations: a relation (epm_dimensionrelation, its dimensions in the entry rows) holds member rows
 * (epm_dimmemberrelation: relationid, dimension1..6, startperiod, endperiod, status, dseq).
 */
public class DimensionRelationUtils {


    public static long getMembersKeyHashId(Map<String, String> dimMemMap) {
        // Null or empty input yields 0 without hashing.
        if (dimMemMap == null || dimMemMap.size() == 0) {
            return 0;
        } else {
            // Sorting keys first makes the JSON text identical for equal maps regardless of
            // insertion order, e.g. {B=2, A=1} and {A=1, B=2}.
            Map<String, String> sortDimMemMap = sortMapByKey(dimMemMap);
            String key = SerializationUtils.toJsonString(sortDimMemMap);
            return getHashCode(key);
        }
    }

    public static long getHashCode(String key) {
        // padToLong takes the first 8 bytes of the 32-byte SHA-256 digest, so distinct keys can
        // still collide, though rarely.
        Long keyId = Hashing.sha256().hashString(key, StandardCharsets.UTF_8).padToLong();
        return keyId;
    }

    /**
     * 对map参数的key进行排序，并返回
     *
     * @param map 要排序的map
     * @return 排序好的map
     */
    public static <T> Map<String, T> sortMapByKey(Map<String, T> map) {
        Map<String, T> result = new LinkedHashMap<String, T>(16);
        if (map != null && map.size() != 0) {
            List<String> orderKeys = map.keySet().stream().collect(Collectors.toList());
            Collections.sort(orderKeys);
            result = sortDimByorder(map, orderKeys);
            return result;
        } else {
            return result;
        }
    }

    /**
     * 对dim按给的顺序赋值给新参数result
     *
     * @param allDimMap 全部dim(String，T)，可以是（string,string）（string，object）
     * @param orderDims 排序维度
     * @return 按排序维度顺序排列的map
     */
    public static <T> Map<String, T> sortDimByorder(Map<String, T> allDimMap, List<String> orderDims) {
        Map<String, T> result = new LinkedHashMap<String, T>(16);
        // Keys in orderDims that are absent from allDimMap are skipped, so the result may hold
        // fewer entries than orderDims.
        for (String dimNum : orderDims) {
            if (allDimMap.containsKey(dimNum)) {
                result.put(dimNum, allDimMap.get(dimNum));
            }
        }
        return result;
    }

    private static final String RELATION_ENTITY = "epm_dimensionrelation";
    private static final String MEMBER_RELATION_ENTITY = "epm_dimmemberrelation";

    /**
     * The member numbers of a relation together with the non-leaf members of the dimension (in the
     * view when one is given), so a member tree filtered by the relation keeps its parents. With
     * onlyParents only the ancestors of the given members are added, else every non-leaf member.
     */
    public static List<String> mergeNotLeafMember(IModelCacheHelper modelCache, Long viewId, String dimNumber,
            List<String> relationMems, boolean onlyParents) {
        Set<String> result = new LinkedHashSet<>(relationMems == null ? Collections.emptyList() : relationMems);
        if (modelCache == null || modelCache.getDimension(dimNumber) == null) {
            return new ArrayList<>(result);
        }
        Long view = IDUtils.isNotNull(viewId) ? viewId : null;
        if (onlyParents) {
            for (String number : new ArrayList<>(result)) {
                Member member = modelCache.getMember(dimNumber, view, number);
                if (member != null) {
                    for (Member parent : modelCache.getParents(view, member, false)) {
                        result.add(parent.getNumber());
                    }
                }
            }
        } else {
            List<Member> members = view == null ? modelCache.getMembers(dimNumber) : modelCache.getMembers(view, dimNumber);
            for (Member member : members) {
                if (!member.isLeaf()) {
                    result.add(member.getNumber());
                }
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Whether the members of a cell (dimension number to member number) keep the dimension
     * relations: for each related pair of dimensions the cell has leaf members of, the pair must be
     * one of the relation's rows. True when the combination is allowed.
     */
    public static boolean isInvalidMemberMap(IModelCacheHelper modelCache, Map<String, String> dimMemberMap,
            Map<String, List<String>> dimRelationMap, Map<String, Map<RelationMember, Set<RelationMember>>> dimMemRelationMap) {
        if (dimMemberMap == null || dimRelationMap == null || dimRelationMap.isEmpty() || dimMemRelationMap == null) {
            return true;
        }
        for (Map.Entry<String, List<String>> relation : dimRelationMap.entrySet()) {
            String dimNumber = relation.getKey();
            String memberNumber = dimMemberMap.get(dimNumber);
            if (memberNumber == null || !isLeaf(modelCache, dimNumber, memberNumber)) {
                continue;
            }
            Map<RelationMember, Set<RelationMember>> memberRelations = dimMemRelationMap.get(dimNumber);
            Set<RelationMember> related = memberRelations == null ? null : memberRelations.get(new RelationMember(dimNumber, memberNumber));
            for (String relationDim : relation.getValue()) {
                String relationMember = dimMemberMap.get(relationDim);
                if (relationMember == null || !isLeaf(modelCache, relationDim, relationMember)) {
                    continue;
                }
                if (related == null || !related.contains(new RelationMember(relationDim, relationMember))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isLeaf(IModelCacheHelper modelCache, String dimNumber, String memberNumber) {
        Member member = modelCache == null ? null : modelCache.getMember(dimNumber, memberNumber);
        return member == null || member.isLeaf();
    }

    /**
     * The dimensions related to the dimension that are among the given ones.
     */
    public static List<String> getRelationDimListByDimInDimNumberList(String dimNumber, Collection<String> dims,
            Map<String, List<String>> dimRelationMap) {
        List<String> result = new ArrayList<>(4);
        List<String> related = dimRelationMap == null ? null : dimRelationMap.get(dimNumber);
        if (related == null || dims == null) {
            return result;
        }
        for (String dim : related) {
            if (!dim.equals(dimNumber) && dims.contains(dim)) {
                result.add(dim);
            }
        }
        return result;
    }

    /**
     * The members of the dimension related to the member of the related dimension; for a non-leaf
     * member those related to any of its leaves; without a member, all the dimension's members in
     * the relation.
     */
    public static Set<RelationMember> getMemberSetByRelationDim(Long modelId, String dimNumber, String relationDim,
            String tarMember, Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap) {
        Set<RelationMember> result = new HashSet<>(16);
        if (relationMemberMap == null) {
            return result;
        }
        if (tarMember == null) {
            Map<RelationMember, Set<RelationMember>> own = relationMemberMap.get(dimNumber);
            if (own != null) {
                result.addAll(own.keySet());
            }
            return result;
        }
        Map<RelationMember, Set<RelationMember>> relations = relationMemberMap.get(relationDim);
        if (relations == null) {
            return result;
        }
        List<String> targets = new ArrayList<>(4);
        targets.add(tarMember);
        Member member = IDUtils.isNull(modelId) ? null : ModelCacheContext.getOrCreate(modelId).getMember(relationDim, tarMember);
        if (member != null && !member.isLeaf()) {
            member.getLeaf().forEach(leaf -> targets.add(leaf.getNumber()));
        }
        for (String target : targets) {
            Set<RelationMember> related = relations.get(new RelationMember(relationDim, target));
            if (related != null) {
                for (RelationMember relationMember : related) {
                    if (dimNumber.equals(relationMember.getDimNumber())) {
                        result.add(relationMember);
                    }
                }
            }
        }
        return result;
    }

    private static String dimNumberOf(IModelCacheHelper modelCache, DimRelationEntry entry) {
        if (entry.getDimNumber() != null) {
            return entry.getDimNumber();
        }
        Dimension dimension = modelCache.getDimension(entry.getDimensionId());
        return dimension == null ? null : dimension.getNumber();
    }

    private static boolean isPropertyColumn(DimRelationEntry entry) {
        return entry.getPropertyId() != null && entry.getPropertyId() != 0L;
    }

    /**
     * The ids of the members the current user may read, by dimension number, for the member
     * columns of the relation; a dimension on which the user is not restricted is left out.
     */
    public static Map<String, Set<Long>> getDimPermMembIdMap(IModelCacheHelper modelCache, DimRelation relation) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        if (modelCache == null || relation == null) {
            return result;
        }
        Long modelId = modelCache.getModelobj().getId();
        for (DimRelationEntry entry : relation.getDimMap().values()) {
            String dimNumber = dimNumberOf(modelCache, entry);
            if (dimNumber == null || isPropertyColumn(entry)) {
                continue;
            }
            Set<Long> ids = DimMembPermHelper.getPermMembIds(dimNumber, modelId, null, DimMembPermType.READ, true);
            if (ids != null) {
                result.put(dimNumber, ids);
            }
        }
        return result;
    }

    /**
     * Limits the member rows to those whose member columns hold members the user may read.
     */
    public static void addFilterByPerm(QFilter qFilter, DimRelation relation, Map<String, Set<Long>> dimPermMembIdMap) {
        if (qFilter == null || relation == null || dimPermMembIdMap == null || dimPermMembIdMap.isEmpty()) {
            return;
        }
        IModelCacheHelper modelCache = null;
        for (Map.Entry<String, DimRelationEntry> column : relation.getDimMap().entrySet()) {
            DimRelationEntry entry = column.getValue();
            if (isPropertyColumn(entry)) {
                continue;
            }
            String dimNumber = entry.getDimNumber();
            if (dimNumber == null) {
                if (modelCache == null) {
                    modelCache = modelCacheOf(relation);
                }
                dimNumber = modelCache == null ? null : dimNumberOf(modelCache, entry);
            }
            Set<Long> ids = dimNumber == null ? null : dimPermMembIdMap.get(dimNumber);
            if (ids != null) {
                qFilter.and(new QFilter(column.getKey(), "in", ids));
            }
        }
    }

    private static IModelCacheHelper modelCacheOf(DimRelation relation) {
        DynamicObject row = QueryServiceHelper.queryOne(RELATION_ENTITY, "model.id", new QFilter("id", "=", relation.getRelateId()).toArray());
        return row == null ? null : ModelCacheContext.getOrCreate(row.getLong("model.id"));
    }

    /**
     * The property values (id, number, name) that the rows hold in the relation's property
     * columns, by value id.
     */
    public static Map<Long, PropertyInfo> getPropertyInfoMap(DynamicObjectCollection data, DimRelation relation) {
        Map<Long, PropertyInfo> result = new HashMap<>(16);
        if (data == null || relation == null) {
            return result;
        }
        Set<Long> valueIds = new HashSet<>(16);
        for (Map.Entry<String, DimRelationEntry> column : relation.getDimMap().entrySet()) {
            if (isPropertyColumn(column.getValue())) {
                for (DynamicObject row : data) {
                    long id = row.getLong(column.getKey());
                    if (id != 0L) {
                        valueIds.add(id);
                    }
                }
            }
        }
        if (!valueIds.isEmpty()) {
            for (DynamicObject value : QueryServiceHelper.query("eb_custompropertyvalue", "id,number,name",
                    new QFilter("id", "in", valueIds).toArray())) {
                result.put(value.getLong("id"), new PropertyInfo(value.getLong("id"), value.getString("number"), value.getString("name")));
            }
        }
        return result;
    }

    /**
     * Whether the member (by number, in the column's view) is among the permitted ids; null ids
     * mean no restriction.
     */
    public static boolean memberHasPerm(IModelCacheHelper modelCache, Set<Long> permMembIds, DimRelationEntry entry, String memberNumber) {
        if (permMembIds == null) {
            return true;
        }
        String dimNumber = dimNumberOf(modelCache, entry);
        Long viewId = IDUtils.isNotNull(entry.getViewId()) ? entry.getViewId() : null;
        Member member = dimNumber == null ? null : modelCache.getMember(dimNumber, viewId, memberNumber);
        return member != null && permMembIds.contains(member.getId());
    }

    /**
     * Compares two budget periods by their numbers (e.g. FY2024, FY2024.H1, FY2024.Q2,
     * FY2024.M05): by year, then by the first and the last month they span. Negative when the first
     * is earlier, 0 when they span the same months, positive when later.
     */
    public static int comparePeriod(String startPeriod, String endPeriod) {
        int[] start = periodSpan(startPeriod);
        int[] end = periodSpan(endPeriod);
        for (int i = 0; i < start.length; i++) {
            if (start[i] != end[i]) {
                return Integer.compare(start[i], end[i]);
            }
        }
        return 0;
    }

    /** year, first month, last month of a period number. */
    private static int[] periodSpan(String number) {
        String[] parts = number == null ? new String[0] : number.split("\\.");
        int year = parts.length == 0 ? 0 : digits(parts[0]);
        int first = 1;
        int last = 12;
        if (parts.length > 1) {
            String part = parts[parts.length - 1].toUpperCase();
            int n = digits(part);
            if (part.startsWith("M")) {
                first = n;
                last = n;
            } else if (part.startsWith("Q")) {
                first = (n - 1) * 3 + 1;
                last = n * 3;
            } else if (part.startsWith("H")) {
                first = (n - 1) * 6 + 1;
                last = n * 6;
            }
        }
        return new int[]{year, first, last};
    }

    private static int digits(String text) {
        String d = text.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    /**
     * The largest sequence (dseq) of the member rows of the relation; 0 without rows.
     */
    public static int getMaxSeq(Long relationId) {
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(MEMBER_RELATION_ENTITY, "dseq", new QFilter("relationid", "=", relationId).toArray())) {
            max = Math.max(max, row.getInt("dseq"));
        }
        return max;
    }

    /**
     * The head row of the import template of a relation: a "name(number)" column per dimension of
     * the relation (a property column too, as the import matches it by its dimension), then the
     * status and, when the relation has no budget period dimension, the start and end periods.
     */
    public static List<String[]> getHeadDataList(String relationId) {
        List<String> head = new ArrayList<>(10);
        boolean hasPeriod = false;
        DynamicObject relation = QueryServiceHelper.queryOne(RELATION_ENTITY, "id,model.id",
                new QFilter("id", "=", IDUtils.toLong(relationId)).toArray());
        if (relation != null) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(relation.getLong("model.id"));
            for (DynamicObject row : QueryServiceHelper.query(RELATION_ENTITY,
                    "entryentity.dimension.id as dimension,entryentity.seq as seq",
                    new QFilter("id", "=", relation.getLong("id")).toArray(), "seq")) {
                Dimension dimension = modelCache.getDimension(row.getLong("dimension"));
                if (dimension == null) {
                    continue;
                }
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    hasPeriod = true;
                }
                head.add(dimension.getName() + "(" + dimension.getNumber() + ")");
            }
        }
        head.add(ResManager.loadKDString("状态", "DimensionRelationUtils_0", "epm-eb-formplugin") + "(status)");
        if (!hasPeriod) {
            head.add(ResManager.loadKDString("启用期间", "DimensionRelationUtils_1", "epm-eb-formplugin") + "(startperiod)");
            head.add(ResManager.loadKDString("禁用期间", "DimensionRelationUtils_2", "epm-eb-formplugin") + "(endperiod)");
        }
        List<String[]> result = new ArrayList<>(1);
        result.add(head.toArray(new String[0]));
        return result;
    }
}

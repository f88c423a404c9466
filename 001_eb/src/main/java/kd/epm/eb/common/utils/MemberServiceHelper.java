package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * Looks dimension members up in their member entities: by id or by number (for a dimension view, only the members
 * of the view), the system root members of user-defined dimensions, and the inner-org checks along member paths.
 */
public class MemberServiceHelper {

    /** Separator of the numbers in a long number (path) of a member. */
    public static final String LONG_NUMBER_SEPARATOR = "!";

    /**
     * Fields read for every member. The Account dimension also reads "dataset" (see fields).
     */
    private static final String MEMBER_FIELDS = "id,number,name,longnumber,level,isleaf,aggoprt,parent";

    private MemberServiceHelper() {
    }

    /**
     * The members with the given ids per dimension: dimension number -> member id -> member record. Dimensions not in
     * dimensionMap are left out.
     */
    public static Map<String, Map<Object, DynamicObject>> queryByIds(Map<String, Dimension> dimensionMap, Map<String, Set<Long>> memberIdMap) {
        // Only dimensions found in dimensionMap that have a non-empty id set get an entry. Ids
        // with no member row are missing from the inner map.
        Map<String, Map<Object, DynamicObject>> result = new HashMap<>(16);
        if (dimensionMap == null || memberIdMap == null) {
            return result;
        }
        for (Map.Entry<String, Set<Long>> entry : memberIdMap.entrySet()) {
            Dimension dimension = dimensionMap.get(entry.getKey());
            if (dimension == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            Map<Object, DynamicObject> members = new HashMap<>(entry.getValue().size());
            QFilter filter = new QFilter("id", "in", entry.getValue());
            for (DynamicObject row : QueryServiceHelper.query(memberModel(dimension), fields(dimension), filter.toArray())) {
                // The keys are Long values from getLong, so lookups must use a Long; an Integer or
                // String key finds nothing.
                members.put(row.getLong("id"), row);
            }
            result.put(entry.getKey(), members);
        }
        return result;
    }

    /**
     * The members with the given numbers per dimension of the model: dimension number -> member number -> member
     * values. Where the view map names a view of a dimension, only members of that view are found. Every asked
     * dimension gets a map, empty when none of its numbers exist.
     */
    public static Map<String, Map<String, Map<String, Object>>> queryByNumber(Long modelId, Map<String, Dimension> dimensionMap,
                                                                              Map<String, Long> view, Map<String, Set<String>> memberNumMap) {
        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>(16);
        if (memberNumMap == null) {
            return result;
        }
        for (Map.Entry<String, Set<String>> entry : memberNumMap.entrySet()) {
            Map<String, Map<String, Object>> members = new HashMap<>(16);
            // The map is put in before any skip below, so every asked dimension gets a map, even
            // an empty one.
            result.put(entry.getKey(), members);
            Dimension dimension = dimensionMap == null ? null : dimensionMap.get(entry.getKey());
            // A dimension not in dimensionMap falls back to the system dimension's tree model,
            // found by its number. If none is found, the dimension is skipped.
            String entity = dimension != null ? memberModel(dimension) : SysDimensionEnum.getMemberTreemodelByNumber(entry.getKey());
            if (entity == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>(4);
            filters.add(new QFilter("model", "=", modelId));
            filters.add(new QFilter("number", "in", entry.getValue()));
            // The dimension filter is added only for a real id. Otherwise members are matched by
            // model and number alone.
            if (dimension != null && dimension.getId() != null && dimension.getId() != 0L) {
                filters.add(new QFilter("dimension", "=", dimension.getId()));
            }
            Long viewId = view == null ? null : view.get(entry.getKey());
            // A view id that is null or 0 means the whole dimension. Otherwise the view's members
            // are queried once for each dimension.
            if (viewId != null && viewId != 0L) {
                filters.add(new QFilter("id", "in", viewMemberIds(viewId)));
            }
            String fields = dimension != null ? fields(dimension) : MEMBER_FIELDS;
            for (DynamicObject row : QueryServiceHelper.query(entity, fields, filters.toArray(new QFilter[0]))) {
                // The row's values are copied into a new map. If a number is found twice, the last
                // row wins.
                members.put(row.getString("number"), new HashMap<>(row.values()));
            }
        }
        return result;
    }

    /**
     * The system (root) member of each user-defined dimension of the model: dimension number -> member number (the
     * dimension's number) -> member.
     */
    public static Map<String, Map<String, Member>> queryUserDefinedSysMember(BizModel bizModel) {
        Map<String, Map<String, Member>> result = new HashMap<>(16);
        if (bizModel == null) {
            return result;
        }
        for (Dimension dimension : bizModel.getDimensions()) {
            if (!BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                continue;
            }
            Member root = BgDimensionServiceHelper.getRootMember(dimension);
            if (root != null) {
                // The root member is keyed by its own number, under the dimension's number.
                result.computeIfAbsent(dimension.getNumber(), k -> new HashMap<>(2)).put(root.getNumber(), root);
            }
        }
        return result;
    }

    /** The numbers along a long number (A!B!C -> A, B, C), in order; empty for an empty long number. */
    public static Set<String> longNumberTokenizer(String longNumber) {
        Set<String> numbers = new LinkedHashSet<>(16);
        if (StringUtils.isEmpty(longNumber)) {
            return numbers;
        }
        // split takes a regular expression, but "!" has no special meaning there. Empty parts from
        // "!!" or from a leading or trailing "!" are skipped. Repeated numbers collapse.
        for (String number : longNumber.split(LONG_NUMBER_SEPARATOR)) {
            if (!number.isEmpty()) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    /**
     * For each long number: whether an inner org (isinnerorg) of the model stands on its path, that is the member
     * itself, one of its parents, or one of its descendants.
     */
    public static Map<String, Boolean> checkEntityMembersPathInnerOrg(Long modelId, String entity, Set<String> longNumbers) {
        Map<String, Boolean> result = new HashMap<>(16);
        if (longNumbers == null) {
            return result;
        }
        for (String longNumber : longNumbers) {
            if (StringUtils.isEmpty(longNumber)) {
                continue;
            }
            // For "A!B": a number in (A, B) matches the member and its parents, and a long number
            // like "A!B!%" matches its descendants.
            QFilter path = new QFilter("number", "in", longNumberTokenizer(longNumber));
            // The separator is appended so that "A!B" does not also match "A!BC".
            path.or(new QFilter("longnumber", "like", longNumber + LONG_NUMBER_SEPARATOR + "%"));
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(path);
            filter.and(new QFilter("isinnerorg", "=", true));
            // One exists query runs for each long number. Empty long numbers get no entry in the
            // result.
            result.put(longNumber, QueryServiceHelper.exists(entity, filter.toArray()));
        }
        return result;
    }

    private static String memberModel(Dimension dimension) {
        // The dimension's own member model is used first; otherwise the system dimension's tree
        // model is found by its number.
        return StringUtils.isNotEmpty(dimension.getMemberModel()) ? dimension.getMemberModel()
                : SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber());
    }

    private static String fields(Dimension dimension) {
        return SysDimensionEnum.Account.getNumber().equals(dimension.getNumber()) ? MEMBER_FIELDS + ",dataset" : MEMBER_FIELDS;
    }

    private static Set<Long> viewMemberIds(Long viewId) {
        Set<Long> ids = new HashSet<>(64);
        for (DynamicObject row : QueryServiceHelper.query("eb_viewmember", "memberid", new QFilter("view", "=", viewId).toArray())) {
            ids.add(row.getLong("memberid"));
        }
        return ids;
    }
}

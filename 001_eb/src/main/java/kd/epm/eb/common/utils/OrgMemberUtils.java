/*
 * Maps organization dimension members to business units (bos_org) by matching number. Member ids
 * come from the first element of each row, and epm_entitymembertree is queried for their numbers,
 * limited to the model when one is given. Ids are grouped by number, then bos_org is queried for
 * those numbers and each unit is given to every member that shares its number.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织维度成员与业务单元（bos_org）的对应：成员与业务单元按编码对应。
 */
public class OrgMemberUtils {

    private OrgMemberUtils() {
    }

    /**
     * For the selected organization members ({member id, range} rows) of the model, the business unit
     * each one stands for, keyed by member id; members with no unit of the same number are left out.
     */
    public static Map<Long, DynamicObject> getSelectOrgUnits(Long modelId, List<Object[]> selectOrgs) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (selectOrgs == null || selectOrgs.isEmpty()) {
            return result;
        }
        Set<Long> memberIds = new HashSet<>(selectOrgs.size());
        // Only the first element of each row is read; duplicate ids collapse in the set.
        selectOrgs.forEach(o -> memberIds.add(IDUtils.toLong(o[0])));
        QFilter filter = new QFilter("id", "in", memberIds);
        if (IDUtils.isNotNull(modelId)) {
            filter.and("model", "=", modelId);
        }
        Map<String, Set<Long>> numberToMembers = new HashMap<>(memberIds.size());
        for (DynamicObject member : QueryServiceHelper.query("epm_entitymembertree", "id, number", filter.toArray())) {
            // One number can belong to several member ids, so each number maps to a set, and every
            // id in it later gets the same unit.
            numberToMembers.computeIfAbsent(member.getString("number"), k -> new HashSet<>(2)).add(member.getLong("id"));
        }
        // No member found means no numbers to match, so bos_org is not queried.
        if (numberToMembers.isEmpty()) {
            return result;
        }
        for (DynamicObject unit : QueryServiceHelper.query("bos_org", "id, number, name",
                new QFilter("number", "in", numberToMembers.keySet()).toArray())) {
            // If two units share a number, the one read last overwrites the earlier one for each
            // member.
            for (Long memberId : numberToMembers.getOrDefault(unit.getString("number"), new HashSet<>(0))) {
                result.put(memberId, unit);
            }
        }
        return result;
    }
}

package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * 组织工具：按组织视图取上级，按编码批量取组织。
 */
public class OrgUtils {

    private OrgUtils() {
    }

    /**
     * The superiors of the organisation in the view, nearest first (with the organisation itself
     * first when {@code includeSelf}).
     *
     * @param entity the organisation entity (bos_org_structure), kept for the callers' symmetry
     */
    public static Set<Long> getParentIds(String entity, Long orgId, boolean includeSelf, OrgViewTypeEnum viewType) {
        // The insertion order keeps the superiors nearest first, after the organisation itself
        // when it is included.
        Set<Long> ids = new LinkedHashSet<>();
        if (IDUtils.isNull(orgId)) {
            return ids;
        }
        if (includeSelf) {
            ids.add(orgId);
        }
        // The seen set ends the walk if the superior chain loops back on itself, so a cyclic view
        // cannot loop forever.
        Set<Long> seen = new HashSet<>();
        seen.add(orgId);
        Long current = orgId;
        while (true) {
            // One service call per level, so a chain n levels deep costs n calls.
            Long parent = OrgUnitServiceHelper.getDirectSuperiorOrg(viewType.getViewType(), Collections.singletonList(current)).get(current);
            // Stops at the root (no superior) or at an id met before.
            if (IDUtils.isNull(parent) || !seen.add(parent)) {
                break;
            }
            ids.add(parent);
            current = parent;
        }
        return ids;
    }

    /**
     * The organisations with these numbers, by number (numbers with none are left out).
     *
     * @param viewType the organisation view the units belong to (the units are looked up by number)
     */
    public static Map<String, DynamicObject> getOrgUnitMapByNums(String entity, String viewType, Collection<String> numbers) {
        Map<String, DynamicObject> orgs = new HashMap<>();
        if (numbers == null || numbers.isEmpty()) {
            return orgs;
        }
        // The set drops duplicate numbers before the query. Only the number filters the
        // organisations.
        QFilter filter = new QFilter("number", QCP.in, new LinkedHashSet<>(numbers));
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,number,name", filter.toArray())) {
            // When two organisations share a number, the one loaded later wins.
            orgs.put(org.getString("number"), org);
        }
        return orgs;
    }
}

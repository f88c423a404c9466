// Stand-in for the host platform: org relations, answered from the entity store ("bos_org", "bos_org_structure").
package kd.bos.servicehelper.org;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StoreValues;
import kd.bos.stub.Users;

public class OrgUnitServiceHelper {
    /** Each org's direct superior in the view (orgs with none are left out). */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> out = new LinkedHashMap<>();
        for (Long id : orgIds) {
            Long parent = Users.parent(viewNumber, id);
            if (parent != null && parent != 0L) {
                out.put(id, parent);
            }
        }
        return out;
    }

    /**
     * The company the org belongs to: the org itself or its nearest superior whose orgpattern is 1 (company) or
     * that is marked iscompany; an org with no such superior belongs to its top org. Answers id, number, name.
     */
    public static Map<String, Object> getCompanyfromOrg(Long orgId) {
        Set<Long> seen = new HashSet<>();
        Long id = orgId;
        DynamicObject top = null;
        while (id != null && id != 0L && seen.add(id)) {
            DynamicObject org = Users.org(id);
            if (org == null) {
                break;
            }
            top = org;
            if (Long.valueOf(1L).equals(StoreValues.id(StoreValues.get(org, "orgpattern")))
                    || Boolean.TRUE.equals(StoreValues.plain(org, "iscompany"))) {
                break;
            }
            id = StoreValues.id(StoreValues.get(org, "parent"));
        }
        if (top == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", StoreValues.id(top.getPkValue()));
        m.put("number", StoreValues.plain(top, "number"));
        m.put("name", StoreValues.plain(top, "name"));
        return m;
    }
}

// Stand-in for the host platform: reads the org tree of a view from the store's org structure ("bos_org_structure").
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.StoreValues;
import kd.bos.stub.Users;

public class OrgTreeUtils {
    /**
     * The orgs directly under the parent in the view (an empty parent id asks for the top orgs), as rows of
     * org (id), name, number, longnumber, level, parent, isleaf, that pass the filter, ordered by orderBy.
     */
    public static DynamicObjectCollection getSubOrgByParentId(String parentId, String viewType, QFilter filter, String orderBy, boolean includeFreeze) {
        DynamicObjectType type = new DynamicObjectType(Users.ORG_STRUCTURE);
        List<DynamicObject> rows = new ArrayList<>();
        boolean top = parentId == null || parentId.isEmpty();
        for (DynamicObject d : Users.structure(viewType)) {
            Long parent = StoreValues.id(StoreValues.get(d, "parent"));
            boolean under = top ? parent == null || parent == 0L : StoreValues.same(parent, parentId);
            if (!under || !includeFreeze && "1".equals(StoreValues.string(d, "isfreeze"))
                    || filter != null && !filter.test(d)) {
                continue;
            }
            DynamicObject org = Users.org(StoreValues.id(StoreValues.get(d, "org")));
            DynamicObject row = new DynamicObject(type);
            row.set("org", StoreValues.id(StoreValues.get(d, "org")));
            row.set("name", StoreValues.plain(org, "name"));
            row.set("number", StoreValues.plain(org, "number"));
            Object longNumber = StoreValues.plain(d, "longnumber");
            row.set("longnumber", longNumber == null ? StoreValues.plain(org, "number") : longNumber);
            row.set("level", StoreValues.plain(d, "level"));
            row.set("parent", parent);
            row.set("isleaf", StoreValues.plain(d, "isleaf"));
            rows.add(row);
        }
        EntityStore.sort(rows, orderBy);
        return new DynamicObjectCollection(type, null, rows);
    }
}

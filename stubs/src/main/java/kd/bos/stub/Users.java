// Stand-in for the host platform: users ("bos_user") and orgs ("bos_org", "bos_org_structure") as the entity store
// holds them; the launcher's user is answered plainly from the request context when the store has no record of it.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Users {
    public static final String USER = "bos_user";
    public static final String ORG = "bos_org";
    public static final String ORG_STRUCTURE = "bos_org_structure";

    private Users() {
    }

    public static DynamicObject user(Long userId) {
        return userId == null ? null : EntityStore.find(USER, userId);
    }

    /** The user's fields as a map (id, number, name, username, gender, phone, email, picturefield, dpt, position). */
    public static Map<String, Object> info(Long userId) {
        Map<String, Object> m = new LinkedHashMap<>();
        DynamicObject d = user(userId);
        RequestContext ctx = RequestContext.get();
        if (d == null) {
            if (userId == null || userId != ctx.getCurrUserId()) {
                return null;
            }
            m.put("id", userId);
            m.put("number", ctx.getUserName());
            m.put("name", ctx.getUserName());
            m.put("username", ctx.getUserName());
            return m;
        }
        m.put("id", StoreValues.id(d.getPkValue()));
        for (String f : new String[] {"number", "name", "username", "gender", "phone", "email", "picturefield"}) {
            m.put(f, StoreValues.plain(d, f));
        }
        if (m.get("username") == null) {
            m.put("username", m.get("number"));
        }
        m.put("dpt", department(d));
        Object entries = StoreValues.get(d, "entryentity");
        if (entries instanceof DynamicObjectCollection && !((DynamicObjectCollection) entries).isEmpty()) {
            m.put("position", StoreValues.plain(((DynamicObjectCollection) entries).get(0), "position"));
        }
        return m;
    }

    /** The user's department: field dpt, or dpt of the first row of its entryentity. */
    public static Long department(DynamicObject user) {
        Long dpt = StoreValues.id(StoreValues.get(user, "dpt"));
        Object entries = StoreValues.get(user, "entryentity");
        if (dpt == null && entries instanceof DynamicObjectCollection && !((DynamicObjectCollection) entries).isEmpty()) {
            dpt = StoreValues.id(StoreValues.get(((DynamicObjectCollection) entries).get(0), "dpt"));
        }
        return dpt;
    }

    public static String name(Long userId) {
        Map<String, Object> m = info(userId);
        if (m == null) {
            return null;
        }
        Object name = m.get("name") != null ? m.get("name") : m.get("username");
        return name == null ? null : String.valueOf(name);
    }

    public static DynamicObject org(Long orgId) {
        return orgId == null ? null : EntityStore.find(ORG, orgId);
    }

    /** Rows of the org structure of the given view (matched on view, view.number or view.treetype); null takes all. */
    public static List<DynamicObject> structure(String view) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject d : EntityStore.list(ORG_STRUCTURE)) {
            Object v = StoreValues.get(d, "view");
            boolean match = view == null || StoreValues.same(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v, view);
            if (!match && v instanceof DynamicObject) {
                match = StoreValues.same(StoreValues.plain((DynamicObject) v, "number"), view)
                        || StoreValues.same(StoreValues.plain((DynamicObject) v, "treetype"), view);
            }
            if (match) {
                out.add(d);
            }
        }
        return out;
    }

    /** The org's parent in the view's structure, else the parent field of the org record. */
    public static Long parent(String view, Long orgId) {
        for (DynamicObject d : structure(view)) {
            if (StoreValues.same(StoreValues.plain(d, "org"), orgId)) {
                return StoreValues.id(StoreValues.get(d, "parent"));
            }
        }
        return StoreValues.id(StoreValues.get(org(orgId), "parent"));
    }
}

// Stand-in for the host platform: reads fields of stored records by name, ignoring case (the host's field names are
// not case-sensitive), for the service helpers that answer from the entity store.
package kd.bos.stub;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class StoreValues {
    private StoreValues() {
    }

    public static Object get(DynamicObject d, String field) {
        if (d == null) {
            return null;
        }
        Map<String, Object> values = d.values();
        if (values.containsKey(field)) {
            return values.get(field);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The value, or the id of a referenced record. */
    public static Object plain(DynamicObject d, String field) {
        Object v = get(d, field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static String string(DynamicObject d, String field) {
        Object v = plain(d, field);
        return v == null ? null : String.valueOf(v);
    }

    public static Long id(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("-?\\d+")) {
            return Long.parseLong((String) v);
        }
        return null;
    }

    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        Long la = id(a);
        Long lb = id(b);
        if (la != null && lb != null) {
            return la.equals(lb);
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }
}

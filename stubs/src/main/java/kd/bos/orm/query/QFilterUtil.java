// Stand-in for the host platform: helpers for QFilter values.
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class QFilterUtil {
    /** The values of an "in" condition (a collection, an array or one value), each once, in first-seen order. */
    public static Object[] getWithoutDuplicateInValues(Object value) {
        Set<Object> out = new LinkedHashSet<>();
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            out.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof long[]) {
            for (long v : (long[]) value) {
                out.add(v);
            }
        } else if (value != null) {
            out.add(value);
        }
        return out.toArray();
    }
}

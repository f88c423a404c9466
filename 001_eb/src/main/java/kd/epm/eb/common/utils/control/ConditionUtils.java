/*
 * Turns a saved filter condition into a filter through the platform's FilterBuilder, and evaluates
 * a QFilter in memory against one map of property values. run walks the filter tree: the evaluator
 * tests each node's own condition, then folds in each nested filter with its and/or operator
 * strictly from left to right, so "and" takes no precedence over "or". The evaluator keeps the
 * values map between calls, so setValues must come before run. Lookups try the exact property
 * name, then its lower-case form, then a dotted path through a data object, then an "x.id" key as
 * "x".
 */
package kd.epm.eb.common.utils.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 条件工具：把单据上保存的过滤条件变成 QFilter，并在内存中按一行属性值计算 QFilter 是否成立。
 */
public class ConditionUtils {

    /**
     * ConditionUtils holds no state, so one shared instance serves every caller.
     */
    private static final ConditionUtils INSTANCE = new ConditionUtils();

    public static ConditionUtils get() {
        return INSTANCE;
    }

    /**
     * The filter builder of a condition on the entity, its filter already built.
     */
    public FilterBuilder getFilterBuilder(String entityNumber, FilterCondition condition) {
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition);
        // The filter is built here, so callers can read it from the returned builder at once.
        builder.buildFilter();
        return builder;
    }

    /**
     * Whether the values the evaluator holds meet the filter: the filter's own condition, then its
     * and/or parts from left to right. No filter is always met.
     */
    public boolean run(QFilter filter, QFilterEvaluator evaluator) {
        if (filter == null) {
            return true;
        }
        boolean result = evaluator.test(filter);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            // The nested filter is evaluated in full, with its own nests, before the operator is
            // applied, so there is no short-circuit. Example: own condition A with nests [and B,
            // or C] gives (A && B) || C; with A true, B false and C true: true && false = false,
            // then false || true = true.
            boolean next = run(nest.getFilter(), evaluator);
            result = "or".equalsIgnoreCase(nest.getOp()) ? result || next : result && next;
        }
        return result;
    }

    /**
     * 计算一个条件：属性的值取自一行属性值（属性名原样或小写；a.b 的路径可经由 a 的数据包取值）。
     */
    public static class QFilterEvaluator {

        /**
         * setValues stores the caller's map itself, and a null map becomes an empty one, so lookup
         * never meets a null map.
         */
        private Map<String, Object> values = new HashMap<>();

        public void setValues(Map<String, Object> values) {
            this.values = values == null ? new HashMap<>() : values;
        }

        public Map<String, Object> getValues() {
            return values;
        }

        /** Whether the filter's own condition (not its and/or parts) is met. */
        protected boolean test(QFilter filter) {
            String property = filter.getProperty();
            // With no property, or the property "1", the condition is a constant: it holds when
            // the value is null or reads as "1".
            if (property == null || "1".equals(property)) {
                // 1 = 1 style conditions
                return filter.getValue() == null || "1".equals(String.valueOf(filter.getValue()));
            }
            // A missing operator means equals. Trimming and lower-casing let "IN" or " Like "
            // reach the case labels in compare.
            String cp = filter.getCP() == null ? QCP.equals : filter.getCP().trim().toLowerCase();
            // lookup gives at least one entry (null when nothing is found), and the condition
            // holds if any entry matches, so "is null" on an unknown property is true.
            for (Object actual : lookup(property)) {
                if (compare(cp, actual, filter.getValue())) {
                    return true;
                }
            }
            return false;
        }

        private List<Object> lookup(String property) {
            List<Object> out = new ArrayList<>();
            if (values.containsKey(property)) {
                out.add(unwrap(values.get(property)));
                return out;
            }
            String lower = property.toLowerCase();
            if (values.containsKey(lower)) {
                out.add(unwrap(values.get(lower)));
                return out;
            }
            // Walks the dots from the right until a prefix names a data object, then reads the
            // rest of the path from it. Example: "org.parent.number" first tries head "org.parent"
            // with "number"; failing that, it tries head "org" with "parent.number".
            int dot = property.lastIndexOf('.');
            while (dot > 0) {
                String head = property.substring(0, dot);
                // The lower-case form of the head is used only when the exact head is not a key.
                Object obj = values.containsKey(head) ? values.get(head) : values.get(head.toLowerCase());
                if (obj instanceof DynamicObject) {
                    for (Object v : QFilter.values(obj, property.substring(dot + 1))) {
                        out.add(unwrap(v));
                    }
                    return out;
                }
                dot = head.lastIndexOf('.');
            }
            // Here a value stored under "org" for "org.id" is not a data object (the loop would
            // have taken it), so it is used as the id. Only the exact key is tried.
            if (property.endsWith(".id")) {
                Object obj = values.containsKey(property.substring(0, property.length() - 3))
                        ? values.get(property.substring(0, property.length() - 3)) : null;
                if (obj != null) {
                    out.add(unwrap(obj));
                    return out;
                }
            }
            // Nothing found yields a single null entry, so the operators see a missing value.
            out.add(null);
            return out;
        }

        private static Object unwrap(Object value) {
            // Data objects are compared by their primary key value.
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }

        /**
         * The first switch covers operators that deal with null themselves; the second needs a
         * non-null actual value.
         */
        private static boolean compare(String cp, Object actual, Object expected) {
            switch (cp) {
                case "is null":
                    return isEmpty(actual);
                case "is not null":
                    return !isEmpty(actual);
                case "in":
                    return contains(expected, actual);
                case "not in":
                    return !contains(expected, actual);
                case "like":
                case "ftlike":
                    return like(actual, expected);
                case "not like":
                    return !like(actual, expected);
                default:
                    break;
            }
            if (actual == null) {
                boolean notEquals = QCP.not_equals.equals(cp) || "<>".equals(cp) || "!=".equals(cp);
                // With no actual value, a not-equals test holds only when the expected value is
                // set, an equals test holds only when it is null, and every ordering operator is
                // false.
                return notEquals ? expected != null : QCP.equals.equals(cp) && expected == null;
            }
            // An operator not listed in either switch throws IllegalArgumentException, which
            // passes out of run.
            int c = QFilter.compareValues(actual, expected);
            switch (cp) {
                case "=":
                    return c == 0;
                case "!=":
                case "<>":
                    return c != 0;
                case ">":
                    return c > 0;
                case ">=":
                    return c >= 0;
                case "<":
                    return c < 0;
                case "<=":
                    return c <= 0;
                default:
                    throw new IllegalArgumentException("ConditionUtils: operator not supported: " + cp);
            }
        }

        private static boolean isEmpty(Object value) {
            // An empty string counts as null for "is null" and "is not null".
            return value == null || "".equals(value);
        }

        /**
         * The expected value becomes a collection: a collection as it is, an object array, a long
         * array boxed, or else a single value. A null expected value gives an empty list, so "in"
         * is false and "not in" is true. Null elements and a null actual value never match.
         */
        private static boolean contains(Object expected, Object actual) {
            Collection<?> col;
            if (expected instanceof Collection) {
                col = (Collection<?>) expected;
            } else if (expected instanceof Object[]) {
                col = Arrays.asList((Object[]) expected);
            } else if (expected instanceof long[]) {
                List<Object> list = new ArrayList<>();
                for (long v : (long[]) expected) {
                    list.add(v);
                }
                col = list;
            } else {
                col = expected == null ? new ArrayList<>() : Arrays.asList(expected);
            }
            for (Object v : col) {
                if (actual != null && v != null && QFilter.compareValues(actual, v) == 0) {
                    return true;
                }
            }
            return false;
        }

        private static boolean like(Object actual, Object expected) {
            if (actual == null || expected == null) {
                return false;
            }
            String text = actual instanceof Date ? String.valueOf(((Date) actual).getTime()) : actual.toString();
            // SQL wildcards: % matches any run of characters and _ matches one, against the whole
            // text. Example: "ab%" becomes \Qab\E.*\Q\E, which matches "abc". DOTALL lets the
            // wildcards span line breaks. Dates match by their epoch-millisecond text. A null on
            // either side is false, so "not like" on a missing value is true.
            String regex = Pattern.quote(expected.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
            return Pattern.compile(regex, Pattern.DOTALL).matcher(text).matches();
        }
    }
}

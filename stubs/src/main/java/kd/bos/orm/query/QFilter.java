// Stand-in for the host platform: a query condition, evaluated in memory against entity rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? QCP.equals : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    /** A condition written out, e.g. {@code "a = ? and b in (1, 2)"}, each {@code ?} taking the next parameter. */
    public static QFilter of(String expression, Object... params) {
        StringBuilder sb = new StringBuilder();
        int next = 0;
        boolean quoted = false;
        for (char c : expression.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '?' && !quoted && params != null && next < params.length) {
                sb.append(literal(params[next++]));
            } else {
                sb.append(c);
            }
        }
        QFilter f = new QFilter(null, QCP.equals, null);
        f.expression = sb.toString().trim();
        return f;
    }

    /** A condition given as text (see {@link #of(String, Object...)}), or null. */
    private String expression;

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        c.expression = expression;
        for (Object[] n : nests) {
            c.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    /** True when the row meets this condition and its and/or parts, evaluated left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).test(row);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    /** True when the row meets every filter of the array (null filters are skipped). */
    public static boolean testAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        if (expression != null) {
            return kd.bos.stub.DataSetExpr.test(expression, name -> {
                List<Object> vals = values(row, name);
                return vals.isEmpty() ? null : vals.get(0);
            });
        }
        if (property == null || "1".equals(property)) {
            return value == null || "1".equals(String.valueOf(value)) && QCP.equals.equals(cp);
        }
        for (Object v : values(row, property)) {
            if (compare(v)) {
                return true;
            }
        }
        return false;
    }

    /** The values at a path; a path through an entry gives one value a row. */
    public static List<Object> values(Object obj, String path) {
        List<Object> out = new ArrayList<>();
        if (obj instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) obj;
            if (d.containsProperty(path)) {
                out.add(unwrap(d.get(path), path));
                return out;
            }
            int dot = path.indexOf('.');
            if (dot < 0) {
                out.add("id".equals(path) ? d.getPkValue() : unwrap(d.get(path), path));
                return out;
            }
            Object head = d.get(path.substring(0, dot));
            String rest = path.substring(dot + 1);
            if (head instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) head) {
                    out.addAll(values(r, rest));
                }
                if (((DynamicObjectCollection) head).isEmpty()) {
                    out.add(null);
                }
            } else if (head instanceof DynamicObject) {
                out.addAll(values(head, rest));
            } else {
                out.add(null);
            }
        }
        return out;
    }

    private static Object unwrap(Object v, String path) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            case "ftlike":
                return like(actual);
            default:
                break;
        }
        if (actual == null) {
            return QCP.not_equals.equals(cp) || "<>".equals(cp) ? value != null : QCP.equals.equals(cp) && value == null;
        }
        int c = compareValues(actual, value);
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
                throw new IllegalArgumentException("QFilter: operator not supported: " + cp);
        }
    }

    private boolean inValues(Object actual) {
        Collection<?> col;
        if (value instanceof Collection) {
            col = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            col = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) value) {
                l.add(x);
            }
            col = l;
        } else {
            col = value == null ? new ArrayList<>() : Arrays.asList(value);
        }
        for (Object v : col) {
            if (actual != null && v != null && compareValues(actual, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        String regex = Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    /** Compares numbers by value, dates by time, booleans against 0/1, else as strings. */
    public static int compareValues(Object a, Object b) {
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) o);
        }
        return null;
    }

    /** Changes the operator of this condition in place. */
    public void __setCP(String cp) {
        this.cp = cp == null ? QCP.equals : cp.trim().toLowerCase();
    }

    /** Changes the value of this condition in place. */
    public void __setValue(Object value) {
        this.value = value;
    }

    /** The and/or parts of this condition; with {@code deep}, their own parts too (depth first). */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> out = new ArrayList<>();
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            out.add(new QFilterNest((String) n[0], f));
            if (deep) {
                out.addAll(f.getNests(true));
            }
        }
        return out;
    }

    /** One and/or part of a QFilter: the joining word and the condition joined. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        /** Whether the part is joined with and (else or). */
        public boolean isAnd() {
            return op != null && "and".equalsIgnoreCase(op.trim());
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }

    /**
     * The condition as text, e.g. {@code (model.id = 12 and (status in ('A', 'B')))}: the form the ORM stand-in's
     * OQL reads back (strings quoted, lists in brackets).
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        if (expression != null) {
            sb.append(expression);
        } else if (property == null || "1".equals(property)) {
            sb.append(value == null || "1".equals(String.valueOf(value)) && QCP.equals.equals(cp) ? "1 = 1" : "1 = 0");
        } else if (QCP.is_null.equals(cp) || QCP.is_notnull.equals(cp)) {
            sb.append(property).append(' ').append(cp);
        } else {
            sb.append(property).append(' ').append("ftlike".equals(cp) ? QCP.like : cp).append(' ');
            if (QCP.in.equals(cp) || QCP.not_in.equals(cp)) {
                sb.append('(');
                boolean first = true;
                for (Object v : inList()) {
                    sb.append(first ? "" : ", ").append(literal(v));
                    first = false;
                }
                if (first) {
                    sb.append("null");
                }
                sb.append(')');
            } else {
                sb.append(literal(value));
            }
        }
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return sb.append(')').toString();
    }

    private List<Object> inList() {
        List<Object> l = new ArrayList<>();
        if (value instanceof Collection) {
            l.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            l.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof long[]) {
            for (long x : (long[]) value) {
                l.add(x);
            }
        } else if (value != null) {
            l.add(value);
        }
        return l;
    }

    private static String literal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "'" + new java.sql.Timestamp(((Date) v).getTime()) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}

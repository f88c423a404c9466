// Stand-in for the host platform: the OLAP server, a small in-memory cube per cube name. A cell is keyed by
// dimension number -> member number and holds a value per measure. Selects filter cells by member lists (a parent
// member of the cube's model totals its leaves) and sum cells that differ only in dimensions not selected;
// computing commands run arithmetic formulas over v('Dim.Member').
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.dataSources.ValuePair;
import kd.bos.orm.query.QFilter;

public final class OlapStore {
    private static final Map<String, Map<Map<String, String>, Map<String, Object>>> CUBES = new ConcurrentHashMap<>();

    private OlapStore() {
    }

    private static Map<Map<String, String>, Map<String, Object>> cube(String name) {
        return CUBES.computeIfAbsent(name == null ? "" : name, k -> new LinkedHashMap<>());
    }

    /** Drops every cube (a test's fresh start). */
    public static synchronized void clear() {
        CUBES.clear();
    }

    /** The number of cells of a cube. */
    public static synchronized int size(String cubeName) {
        return cube(cubeName).size();
    }

    /** The cells of a cube that have the given members (dimension number -> member number), each with its measures. */
    public static synchronized Map<Map<String, String>, Map<String, Object>> cells(String cubeName, Map<String, String> members) {
        Map<Map<String, String>, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map.Entry<Map<String, String>, Map<String, Object>> e : cube(cubeName).entrySet()) {
            if (e.getKey().entrySet().containsAll(members.entrySet())) {
                out.put(e.getKey(), new TreeMap<>(e.getValue()));
            }
        }
        return out;
    }

    /**
     * Writes one row: {@code row} holds a value per measure (a ValuePair gives its current value), then a member per
     * dimension. A null value clears the measure; with {@code increment} numbers are added to the cell's value.
     */
    public static synchronized void write(String cubeName, String[] dims, String[] measures, Object[] row, boolean increment) {
        Map<String, String> key = new TreeMap<>();
        for (int i = 0; i < dims.length; i++) {
            Object m = row[measures.length + i];
            key.put(dims[i], m == null ? null : m.toString());
        }
        Map<String, Object> cell = cube(cubeName).computeIfAbsent(key, k -> new HashMap<>());
        for (int i = 0; i < measures.length; i++) {
            Object v = row[i] instanceof ValuePair ? ((ValuePair) row[i]).getCurrentValue() : row[i];
            if (increment && v != null) {
                v = add(cell.get(measures[i]), v);
            }
            if (v == null) {
                if (!increment) {
                    cell.remove(measures[i]);
                }
            } else {
                cell.put(measures[i], v);
            }
        }
        if (cell.isEmpty()) {
            cube(cubeName).remove(key);
        }
    }

    private static Object add(Object a, Object b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return number(a).add(number(b));
    }

    private static BigDecimal number(Object v) {
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /**
     * Per filtered dimension, the members each cell member stands for: itself where the filter names it, and each
     * parent member the filter names whose leaves (the tree records below its long number in the cube's model)
     * hold it, as the OLAP server totals a parent's leaves.
     */
    private static Map<String, Map<String, List<String>>> filterMembers(String cubeName, List<DimensionFilterItem> filters) {
        Map<String, Map<String, List<String>>> out = new HashMap<>();
        List<DynamicObject> models = EntityStore.list("epm_model", new QFilter("cubenumber", "=", cubeName));
        if (models.isEmpty()) {
            models = EntityStore.list("epm_model", new QFilter("number", "=", cubeName));
        }
        for (DimensionFilterItem f : filters == null ? Collections.<DimensionFilterItem>emptyList() : filters) {
            Map<String, List<String>> members = new HashMap<>();
            for (String v : f.getValues()) {
                members.computeIfAbsent(v, k -> new ArrayList<>()).add(v);
            }
            List<DynamicObject> dims = models.isEmpty() ? Collections.emptyList() : EntityStore.list("epm_dimension",
                    new QFilter("model.id", "=", models.get(0).getPkValue()).and(new QFilter("number", "=", f.getName())));
            String tree = dims.isEmpty() ? null : dims.get(0).getString("membermodel");
            List<DynamicObject> records = tree == null || tree.isEmpty() ? Collections.emptyList()
                    : EntityStore.list(tree, new QFilter("dimension.id", "=", dims.get(0).getPkValue()));
            for (DynamicObject parent : records) {
                if (parent.getBoolean("isleaf") || !f.getValues().contains(parent.getString("number"))) {
                    continue;
                }
                for (DynamicObject leaf : records) {
                    if (leaf.getBoolean("isleaf") && String.valueOf(leaf.getString("longnumber")).startsWith(parent.getString("longnumber") + "!")) {
                        members.computeIfAbsent(leaf.getString("number"), k -> new ArrayList<>()).add(parent.getString("number"));
                    }
                }
            }
            out.put(f.getName(), members);
        }
        return out;
    }

    /** The rows of a select: the measures (summed over cells that share the selected members), then the members. */
    public static synchronized List<Object[]> select(String cubeName, SelectCommandInfo info) {
        List<String> dims = info.getDimensions();
        List<String> measures = info.getMeasures();
        Map<String, Map<String, List<String>>> filters = filterMembers(cubeName, info.getFilter());
        Map<List<String>, Object[]> groups = new LinkedHashMap<>();
        for (Map.Entry<Map<String, String>, Map<String, Object>> e : cube(cubeName).entrySet()) {
            Map<String, String> key = e.getKey();
            boolean passes = key.keySet().containsAll(dims);
            for (Map.Entry<String, Map<String, List<String>>> f : filters.entrySet()) {
                passes &= f.getValue().containsKey(key.get(f.getKey()));
            }
            if (!passes) {
                continue;
            }
            List<List<String>> rows = new ArrayList<>();
            rows.add(new ArrayList<>());
            for (String d : dims) {
                List<List<String>> next = new ArrayList<>();
                for (List<String> r : rows) {
                    for (String m : filters.containsKey(d) ? filters.get(d).get(key.get(d)) : Collections.singletonList(key.get(d))) {
                        List<String> n = new ArrayList<>(r);
                        n.add(m);
                        next.add(n);
                    }
                }
                rows = next;
            }
            for (List<String> members : rows) {
                Object[] row = groups.computeIfAbsent(members, k -> {
                    Object[] r = new Object[measures.size() + dims.size()];
                    for (int i = 0; i < dims.size(); i++) {
                        r[measures.size() + i] = k.get(i);
                    }
                    return r;
                });
                for (int i = 0; i < measures.size(); i++) {
                    Object v = e.getValue().get(measures.get(i));
                    row[i] = row[i] == null ? v : v == null ? row[i] : v instanceof Number || row[i] instanceof Number ? add(row[i], v) : v;
                }
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : groups.values()) {
            boolean allNull = true;
            for (int i = 0; i < measures.size(); i++) {
                allNull &= r[i] == null;
            }
            if (!(info.isExcludeNull() && allNull)) {
                out.add(r);
            }
        }
        return out;
    }

    /** The sum of a measure over the cells that have the given members (other dimensions summed over). */
    private static BigDecimal read(String cubeName, Map<String, String> point, String measure) {
        BigDecimal sum = null;
        for (Map.Entry<Map<String, String>, Map<String, Object>> e : cube(cubeName).entrySet()) {
            boolean match = true;
            for (Map.Entry<String, String> p : point.entrySet()) {
                match &= p.getValue().equals(e.getKey().get(p.getKey()));
            }
            Object v = match ? e.getValue().get(measure) : null;
            if (v != null) {
                sum = sum == null ? number(v) : sum.add(number(v));
            }
        }
        return sum;
    }

    /**
     * Runs the formulas of a computing command: for every member combination of the filters (the formula's target
     * members fixed), the expression is evaluated and its value written to the target cell.
     */
    public static synchronized void compute(String cubeName, ComputingCommandInfo info) {
        String measure = info.getMainMeaName();
        for (AbstractLambdaExpressionItem item : info.getExpressions()) {
            Map<String, String> target = refs(item.getExpressLeft());
            List<Map<String, String>> points = new ArrayList<>();
            points.add(new LinkedHashMap<>());
            for (DimensionFilterItem f : info.getFilter()) {
                if (target.containsKey(f.getName())) {
                    continue;
                }
                List<Map<String, String>> next = new ArrayList<>();
                for (Map<String, String> p : points) {
                    for (String m : f.getValues()) {
                        Map<String, String> q = new LinkedHashMap<>(p);
                        q.put(f.getName(), m);
                        next.add(q);
                    }
                }
                points = next;
            }
            for (Map<String, String> p : points) {
                BigDecimal value = new Formula(item.getExpression(), refs -> {
                    Map<String, String> at = new LinkedHashMap<>(p);
                    at.putAll(refs);
                    return read(cubeName, at, measure);
                }).evaluate();
                Map<String, String> at = new LinkedHashMap<>(p);
                at.putAll(target);
                String[] dims = at.keySet().toArray(new String[0]);
                Object[] row = new Object[dims.length + 1];
                row[0] = value;
                for (int i = 0; i < dims.length; i++) {
                    row[i + 1] = at.get(dims[i]);
                }
                write(cubeName, dims, new String[] {measure}, row, false);
            }
        }
    }

    /** The members named by {@code v('Dim.Member,Dim2@Member2')} (or the bare list inside it). */
    static Map<String, String> refs(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null) {
            return out;
        }
        String t = text.trim();
        if (t.matches("(?is)v\\s*\\(\\s*'.*'\\s*\\)")) {
            t = t.substring(t.indexOf('\'') + 1, t.lastIndexOf('\''));
        }
        for (String part : t.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            int at = p.contains("@") ? p.indexOf('@') : p.indexOf('.');
            if (at <= 0) {
                throw new OlapServerRuntimeException("OLAP stand-in: cannot read member reference " + p);
            }
            out.put(p.substring(0, at).trim(), p.substring(at + 1).trim());
        }
        return out;
    }

    /** The arithmetic of formulas: numbers, v('...'), + - * / and parentheses (an empty cell reads as 0). */
    private static final class Formula {
        private final String text;
        private final java.util.function.Function<Map<String, String>, BigDecimal> cell;
        private int pos;

        Formula(String text, java.util.function.Function<Map<String, String>, BigDecimal> cell) {
            this.text = text;
            this.cell = cell;
        }

        BigDecimal evaluate() {
            BigDecimal v = sum();
            skip();
            if (pos < text.length()) {
                throw new OlapServerRuntimeException("OLAP stand-in: cannot read formula at '" + text.substring(pos) + "': " + text);
            }
            return v;
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private BigDecimal sum() {
            BigDecimal v = product();
            while (true) {
                skip();
                if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                    char op = text.charAt(pos++);
                    BigDecimal r = product();
                    v = op == '+' ? v.add(r) : v.subtract(r);
                } else {
                    return v;
                }
            }
        }

        private BigDecimal product() {
            BigDecimal v = factor();
            while (true) {
                skip();
                if (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                    char op = text.charAt(pos++);
                    BigDecimal r = factor();
                    if (op == '*') {
                        v = v.multiply(r);
                    } else {
                        v = r.signum() == 0 ? BigDecimal.ZERO : v.divide(r, 10, java.math.RoundingMode.HALF_UP);
                    }
                } else {
                    return v;
                }
            }
        }

        private BigDecimal factor() {
            skip();
            if (pos >= text.length()) {
                throw new OlapServerRuntimeException("OLAP stand-in: formula ends too soon: " + text);
            }
            char c = text.charAt(pos);
            if (c == '-') {
                pos++;
                return factor().negate();
            }
            if (c == '(') {
                pos++;
                BigDecimal v = sum();
                skip();
                pos++;
                return v;
            }
            if (c == 'v' || c == 'V') {
                int open = text.indexOf('\'', pos);
                int close = text.indexOf('\'', open + 1);
                int end = text.indexOf(')', close);
                if (open < 0 || close < 0 || end < 0) {
                    throw new OlapServerRuntimeException("OLAP stand-in: cannot read " + text.substring(pos));
                }
                Map<String, String> r = refs(text.substring(open + 1, close));
                pos = end + 1;
                BigDecimal v = cell.apply(r);
                return v == null ? BigDecimal.ZERO : v;
            }
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw new OlapServerRuntimeException("OLAP stand-in: cannot read formula at '" + text.substring(pos) + "': " + text);
            }
            return new BigDecimal(text.substring(start, pos));
        }
    }
}

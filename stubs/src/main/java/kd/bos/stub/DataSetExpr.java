// Stand-in for the host platform: the small condition language of DataSet.filter, e.g.
// "a = 1 and (b in ('x', 'y') or c is null) and not d like 'k%'", evaluated on one row.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public final class DataSetExpr {
    private final List<String> tokens;
    private int pos;
    private final Function<String, Object> column;

    private DataSetExpr(List<String> tokens, Function<String, Object> column) {
        this.tokens = tokens;
        this.column = column;
    }

    /** True when the row (its columns read through {@code column}) meets the condition. */
    public static boolean test(String expression, Function<String, Object> column) {
        DataSetExpr e = new DataSetExpr(tokenize(expression), column);
        Object v = e.or();
        if (e.pos < e.tokens.size()) {
            throw new IllegalArgumentException("DataSet filter: cannot read '" + e.tokens.get(e.pos) + "' in: " + expression);
        }
        return truth(v);
    }

    private static List<String> tokenize(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder("'");
                int j = i + 1;
                while (j < s.length()) {
                    if (s.charAt(j) == c && j + 1 < s.length() && s.charAt(j + 1) == c) {
                        sb.append(c);
                        j += 2;
                    } else if (s.charAt(j) == c) {
                        break;
                    } else {
                        sb.append(s.charAt(j++));
                    }
                }
                out.add(sb.toString());
                i = j + 1;
            } else if ("<>!=".indexOf(c) >= 0) {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==")) {
                    out.add(two.equals("==") ? "=" : two);
                    i += 2;
                } else {
                    out.add(String.valueOf(c));
                    i++;
                }
            } else if (c == '(' || c == ')' || c == ',') {
                out.add(String.valueOf(c));
                i++;
            } else {
                int j = i;
                while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()<>!=,'\"".indexOf(s.charAt(j)) < 0) {
                    j++;
                }
                out.add(s.substring(i, j));
                i = j;
            }
        }
        return out;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String word) {
        if (word.equalsIgnoreCase(peek())) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("DataSet filter: expected '" + word + "' but found '" + peek() + "'");
        }
    }

    private Object or() {
        Object left = and();
        while (accept("or")) {
            Object right = and();
            left = truth(left) || truth(right);
        }
        return left;
    }

    private Object and() {
        Object left = not();
        while (accept("and")) {
            Object right = not();
            left = truth(left) && truth(right);
        }
        return left;
    }

    private Object not() {
        if (accept("not")) {
            return !truth(not());
        }
        return comparison();
    }

    private Object comparison() {
        Object left = operand();
        String op = peek();
        if (op == null) {
            return left;
        }
        switch (op.toLowerCase()) {
            case "=":
            case "<>":
            case "!=":
            case ">":
            case ">=":
            case "<":
            case "<=": {
                pos++;
                Object right = operand();
                if (left == null || right == null) {
                    return false;
                }
                int c = QFilter.compareValues(left, right);
                switch (op) {
                    case "=":
                        return c == 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        return c != 0;
                }
            }
            case "is": {
                pos++;
                boolean negate = accept("not");
                expect("null");
                return negate ? left != null : left == null;
            }
            case "in":
                pos++;
                return in(left);
            case "like":
                pos++;
                return like(left, operand());
            case "not": {
                pos++;
                if (accept("in")) {
                    return !in(left);
                }
                expect("like");
                return !like(left, operand());
            }
            default:
                return left;
        }
    }

    private boolean in(Object left) {
        expect("(");
        boolean found = false;
        if (!accept(")")) {
            do {
                Object v = operand();
                found |= left != null && v != null && QFilter.compareValues(left, v) == 0;
            } while (accept(","));
            expect(")");
        }
        return found;
    }

    private static boolean like(Object left, Object pattern) {
        if (left == null || pattern == null) {
            return false;
        }
        String regex = Pattern.quote(pattern.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(left.toString()).matches();
    }

    private Object operand() {
        String t = peek();
        if (t == null) {
            throw new IllegalArgumentException("DataSet filter: the condition ends too soon");
        }
        pos++;
        if (t.equals("(")) {
            Object v = or();
            expect(")");
            return v;
        }
        if (t.startsWith("'")) {
            return t.substring(1);
        }
        if (t.equalsIgnoreCase("null")) {
            return null;
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(t);
        }
        if (t.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(t);
        }
        return column.apply(t);
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }
}

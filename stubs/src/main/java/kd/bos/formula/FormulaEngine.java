// Stand-in for the host platform: parses and runs Excel-style formulas: numbers, "strings", variables, + - * / ^ %,
// comparisons (= <> < > <= >=), & (join) and the functions SUM, AVERAGE, MAX, MIN, ABS, ROUND, IF, AND, OR, NOT.
// Arithmetic is BigDecimal; a division by zero throws ArithmeticException, anything else wrong a FormulaException.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {
    public static Expr parseFormula(String formula) {
        if (formula == null) {
            throw new FormulaException("empty formula");
        }
        String f = formula.trim();
        if (f.startsWith("=")) {
            f = f.substring(1);
        }
        Parser p = new Parser(f);
        Expr e = p.comparison();
        p.skip();
        if (p.pos < p.s.length()) {
            throw new FormulaException("unexpected '" + p.s.substring(p.pos) + "' in formula " + formula);
        }
        return e;
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> variables) {
        return expr.eval(variables);
    }

    static BigDecimal num(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new FormulaException("not a number: " + v);
        }
    }

    static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String && ("TRUE".equalsIgnoreCase((String) v) || "FALSE".equalsIgnoreCase((String) v))) {
            return "TRUE".equalsIgnoreCase((String) v);
        }
        return num(v).signum() != 0;
    }

    private interface Fn {
        Object eval(Map<String, Object> vars);
    }

    private static Expr of(Fn fn) {
        return new Expr() {
            @Override
            public Object eval(Map<String, Object> variables) {
                return fn.eval(variables);
            }
        };
    }

    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        boolean eat(String t) {
            skip();
            if (s.startsWith(t, pos)) {
                pos += t.length();
                return true;
            }
            return false;
        }

        Expr comparison() {
            Expr left = concat();
            while (true) {
                String op = null;
                for (String o : new String[] {"<>", "<=", ">=", "=", "<", ">"}) {
                    if (eat(o)) {
                        op = o;
                        break;
                    }
                }
                if (op == null) {
                    return left;
                }
                Expr l = left;
                Expr r = concat();
                String o = op;
                left = of(v -> compare(l.eval(v), r.eval(v), o));
            }
        }

        private static Object compare(Object a, Object b, String op) {
            int c;
            if (a instanceof String && !(b instanceof String) || b instanceof String && !(a instanceof String) || a instanceof String) {
                c = String.valueOf(a).compareTo(String.valueOf(b));
            } else {
                c = num(a).compareTo(num(b));
            }
            switch (op) {
                case "=": return c == 0;
                case "<>": return c != 0;
                case "<": return c < 0;
                case ">": return c > 0;
                case "<=": return c <= 0;
                default: return c >= 0;
            }
        }

        Expr concat() {
            Expr left = additive();
            while (eat("&")) {
                Expr l = left;
                Expr r = additive();
                left = of(v -> text(l.eval(v)) + text(r.eval(v)));
            }
            return left;
        }

        private static String text(Object o) {
            return o == null ? "" : o instanceof BigDecimal ? ((BigDecimal) o).stripTrailingZeros().toPlainString() : o.toString();
        }

        Expr additive() {
            Expr left = multiplicative();
            while (true) {
                Expr l = left;
                if (eat("+")) {
                    Expr r = multiplicative();
                    left = of(v -> num(l.eval(v)).add(num(r.eval(v))));
                } else if (eat("-")) {
                    Expr r = multiplicative();
                    left = of(v -> num(l.eval(v)).subtract(num(r.eval(v))));
                } else {
                    return left;
                }
            }
        }

        Expr multiplicative() {
            Expr left = power();
            while (true) {
                Expr l = left;
                if (eat("*")) {
                    Expr r = power();
                    left = of(v -> num(l.eval(v)).multiply(num(r.eval(v))));
                } else if (eat("/")) {
                    Expr r = power();
                    left = of(v -> num(l.eval(v)).divide(num(r.eval(v)), MathContext.DECIMAL128));
                } else {
                    return left;
                }
            }
        }

        Expr power() {
            Expr left = unary();
            if (eat("^")) {
                Expr l = left;
                Expr r = power();
                return of(v -> BigDecimal.valueOf(Math.pow(num(l.eval(v)).doubleValue(), num(r.eval(v)).doubleValue())));
            }
            return left;
        }

        Expr unary() {
            if (eat("-")) {
                Expr e = unary();
                return of(v -> num(e.eval(v)).negate());
            }
            if (eat("+")) {
                return unary();
            }
            Expr e = primary();
            while (eat("%")) {
                Expr p = e;
                e = of(v -> num(p.eval(v)).divide(BigDecimal.valueOf(100)));
            }
            return e;
        }

        Expr primary() {
            skip();
            if (pos >= s.length()) {
                throw new FormulaException("formula ends too early: " + s);
            }
            char c = s.charAt(pos);
            if (eat("(")) {
                Expr e = comparison();
                if (!eat(")")) {
                    throw new FormulaException("missing ')' in " + s);
                }
                return e;
            }
            if (c == '"') {
                int end = s.indexOf('"', pos + 1);
                if (end < 0) {
                    throw new FormulaException("unclosed string in " + s);
                }
                String text = s.substring(pos + 1, end);
                pos = end + 1;
                return of(v -> text);
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                BigDecimal n = new BigDecimal(s.substring(start, pos));
                return of(v -> n);
            }
            if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = pos;
                while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_'
                        || s.charAt(pos) == '.' || s.charAt(pos) == '$')) {
                    pos++;
                }
                String name = s.substring(start, pos);
                if (eat("(")) {
                    List<Expr> args = new ArrayList<>();
                    if (!eat(")")) {
                        do {
                            args.add(comparison());
                        } while (eat(",") || eat(";"));
                        if (!eat(")")) {
                            throw new FormulaException("missing ')' after arguments of " + name);
                        }
                    }
                    return function(name.toUpperCase(Locale.ROOT), args);
                }
                if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
                    boolean b = "TRUE".equalsIgnoreCase(name);
                    return of(v -> b);
                }
                return of(v -> {
                    if (v == null || !v.containsKey(name)) {
                        throw new FormulaException("unknown variable " + name);
                    }
                    Object val = v.get(name);
                    return val instanceof Number ? num(val) : val;
                });
            }
            throw new FormulaException("unexpected '" + c + "' in formula " + s);
        }

        private Expr function(String name, List<Expr> args) {
            switch (name) {
                case "SUM":
                    return of(v -> {
                        BigDecimal sum = BigDecimal.ZERO;
                        for (Expr a : args) {
                            sum = sum.add(num(a.eval(v)));
                        }
                        return sum;
                    });
                case "AVERAGE":
                    return of(v -> {
                        BigDecimal sum = BigDecimal.ZERO;
                        for (Expr a : args) {
                            sum = sum.add(num(a.eval(v)));
                        }
                        return sum.divide(BigDecimal.valueOf(args.size()), MathContext.DECIMAL128);
                    });
                case "MAX":
                case "MIN":
                    return of(v -> {
                        BigDecimal best = null;
                        for (Expr a : args) {
                            BigDecimal n = num(a.eval(v));
                            if (best == null || ("MAX".equals(name) ? n.compareTo(best) > 0 : n.compareTo(best) < 0)) {
                                best = n;
                            }
                        }
                        return best == null ? BigDecimal.ZERO : best;
                    });
                case "ABS":
                    need(name, args, 1);
                    return of(v -> num(args.get(0).eval(v)).abs());
                case "ROUND":
                    need(name, args, 2);
                    return of(v -> num(args.get(0).eval(v)).setScale(num(args.get(1).eval(v)).intValue(), RoundingMode.HALF_UP));
                case "IF":
                    if (args.size() < 2 || args.size() > 3) {
                        throw new FormulaException("IF takes 2 or 3 arguments");
                    }
                    return of(v -> bool(args.get(0).eval(v)) ? args.get(1).eval(v)
                            : args.size() > 2 ? args.get(2).eval(v) : Boolean.FALSE);
                case "AND":
                    return of(v -> {
                        for (Expr a : args) {
                            if (!bool(a.eval(v))) {
                                return false;
                            }
                        }
                        return true;
                    });
                case "OR":
                    return of(v -> {
                        for (Expr a : args) {
                            if (bool(a.eval(v))) {
                                return true;
                            }
                        }
                        return false;
                    });
                case "NOT":
                    need(name, args, 1);
                    return of(v -> !bool(args.get(0).eval(v)));
                default:
                    throw new FormulaException("unknown function " + name);
            }
        }

        private static void need(String name, List<Expr> args, int n) {
            if (args.size() != n) {
                throw new FormulaException(name + " takes " + n + " argument(s)");
            }
        }
    }
}

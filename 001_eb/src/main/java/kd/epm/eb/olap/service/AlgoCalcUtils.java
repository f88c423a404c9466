/*
 * Works out a parsed rule formula by walking its expression tree. calc starts eval, which
 * dispatches on the node type to numbers, member items, binary operators, condition expressions
 * and functions, while memberValue supplies the value of each member item. A one-slot boolean
 * array is shared by the whole walk and records whether any member item had a value; this lets
 * calc tell a result built only from missing members apart from a real zero. Values travel as
 * BigDecimal, Boolean or whatever memberValue returns, and toDecimal and toBoolean convert between
 * them at each operator. toBGCell is a separate conversion of cube cells into member-keyed
 * BGCells.
 */
package kd.epm.eb.olap.service;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.ConditionExpr;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.NumberExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.oper.OperationType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;

/**
 * Helpers of the rule calculation: converting cells, and working out a parsed rule formula over
 * the values of its member items.
 */
public class AlgoCalcUtils {

    private AlgoCalcUtils() {
    }

    /**
     * Cube cells of a dataset (member numbers in the dataset's dimension order) as BGCells.
     */
    public static List<BGCell> toBGCell(List<IKDCell> cells, IModelCacheHelper modelCache, Long datasetId) {
        // With no dataset, the model's full dimension list is used; each cell's numbers must
        // follow the same order.
        String[] dims = datasetId == null ? modelCache.getDimensionNums() : modelCache.getDimensionNums(datasetId);
        List<BGCell> result = new ArrayList<>(cells.size());
        for (IKDCell cell : cells) {
            String[] numbers = cell.getMeta().getNumber();
            Map<String, String> memberMap = new LinkedHashMap<>(dims.length);
            // Pairing stops at the shorter of the two arrays, so extra numbers are dropped and
            // extra dimensions are left out of the map; the LinkedHashMap keeps dimension order.
            for (int i = 0; i < dims.length && i < numbers.length; i++) {
                memberMap.put(dims[i], numbers[i]);
            }
            result.add(new BGCell(memberMap, cell.getValue() == null ? null : cell.getValue().getValue()));
        }
        return result;
    }

    /**
     * The value of an expression: numbers, member items (valued by memberValue), the arithmetic,
     * comparison and logic operators, IF (condition expression or function) and the functions
     * AND, OR and NOTNULL. A missing member value counts as 0 in arithmetic; an expression of
     * member items that are all missing is null.
     */
    public static Object calc(IExpress expr, Function<MdxMemberExpr, Object> memberValue) {
        // A one-slot array, so the recursive eval calls can set a flag that this method reads
        // afterwards.
        boolean[] anyValue = new boolean[1];
        Object value = eval(expr, memberValue, anyValue);
        // Example: MBR:[a] + MBR:[b] with both missing evaluates to 0, but no member had a value,
        // so the result is null. With a = 5 and b missing the result is 5, and 1 + 2 with no
        // member items is 3. Logic results follow the same rule: NOTNULL(MBR:[a]) with a missing
        // gives null, not false.
        return anyValue[0] || !containsMember(expr) ? value : null;
    }

    /**
     * Walks the same node kinds as eval, so a member counts wherever it sits: inside an operand, a
     * function parameter, a condition or either branch.
     */
    private static boolean containsMember(IExpress expr) {
        if (expr instanceof MdxMemberExpr) {
            return true;
        }
        if (expr instanceof BinaryExpr) {
            return containsMember(((BinaryExpr) expr).getLeft()) || containsMember(((BinaryExpr) expr).getRight());
        }
        if (expr instanceof FunctionExpr) {
            return ((FunctionExpr) expr).getParams().stream().anyMatch(AlgoCalcUtils::containsMember);
        }
        if (expr instanceof ConditionExpr) {
            ConditionExpr condition = (ConditionExpr) expr;
            return containsMember(condition.getCondition())
                    || condition.getLefts() != null && condition.getLefts().stream().anyMatch(AlgoCalcUtils::containsMember)
                    || condition.getRights() != null && condition.getRights().stream().anyMatch(AlgoCalcUtils::containsMember);
        }
        return false;
    }

    private static Object eval(IExpress expr, Function<MdxMemberExpr, Object> memberValue, boolean[] anyValue) {
        if (expr == null) {
            return null;
        }
        if (expr instanceof NumberExpr) {
            Number number = ((NumberExpr) expr).getNumber();
            // Numbers go through their text into BigDecimal, so a double such as 0.1 keeps the
            // digits its toString shows.
            return number == null ? null : new BigDecimal(number.toString());
        }
        if (expr instanceof MdxMemberExpr) {
            Object value = memberValue.apply((MdxMemberExpr) expr);
            // Only a non-null member value sets the flag; memberValue may return null for a
            // missing item.
            if (value != null) {
                anyValue[0] = true;
            }
            return value;
        }
        if (expr instanceof BinaryExpr) {
            BinaryExpr binary = (BinaryExpr) expr;
            int oper = binary.getOperType().getSID();
            // Java's && and || stop early, so the right side is not evaluated when the left side
            // already decides the result. Any member item on that right side then cannot set the
            // flag.
            if (oper == OperationType.LOGIC_AND_OP) {
                return toBoolean(eval(binary.getLeft(), memberValue, anyValue)) && toBoolean(eval(binary.getRight(), memberValue, anyValue));
            }
            if (oper == OperationType.LOGIC_OR_OP) {
                return toBoolean(eval(binary.getLeft(), memberValue, anyValue)) || toBoolean(eval(binary.getRight(), memberValue, anyValue));
            }
            // An assignment yields the value of its right side; the left side is not evaluated.
            if (oper == OperationType.ASSIGNMENT_OP) {
                return eval(binary.getRight(), memberValue, anyValue);
            }
            // Both operands are evaluated, left then right, before operate applies the operator.
            return operate(oper, eval(binary.getLeft(), memberValue, anyValue), eval(binary.getRight(), memberValue, anyValue));
        }
        if (expr instanceof ConditionExpr) {
            ConditionExpr condition = (ConditionExpr) expr;
            // The chosen branch's items are evaluated in order and the last value is returned; a
            // null or empty branch gives null.
            List<IExpress> branch = toBoolean(eval(condition.getCondition(), memberValue, anyValue)) ? condition.getLefts() : condition.getRights();
            Object value = null;
            if (branch != null) {
                for (IExpress item : branch) {
                    value = eval(item, memberValue, anyValue);
                }
            }
            return value;
        }
        if (expr instanceof FunctionExpr) {
            return function((FunctionExpr) expr, memberValue, anyValue);
        }
        throw new IllegalArgumentException("unsupported expression in rule formula: " + expr);
    }

    private static Object function(FunctionExpr function, Function<MdxMemberExpr, Object> memberValue, boolean[] anyValue) {
        List<IExpress> params = function.getParams();
        // Names are matched in upper case, so "if" and "If" also work; a null name becomes "" and
        // falls to the default case.
        String name = function.getFunctionName() == null ? "" : function.getFunctionName().toUpperCase();
        switch (name) {
            case "IF":
                if (params.size() < 2) {
                    throw new IllegalArgumentException("IF needs a condition and a value: " + function);
                }
                // Only the branch chosen by the condition is evaluated; a false condition with no
                // third parameter gives null.
                if (toBoolean(eval(params.get(0), memberValue, anyValue))) {
                    return eval(params.get(1), memberValue, anyValue);
                }
                return params.size() > 2 ? eval(params.get(2), memberValue, anyValue) : null;
            case "AND":
                for (IExpress param : params) {
                    if (!toBoolean(eval(param, memberValue, anyValue))) {
                        return false;
                    }
                }
                return true;
            case "OR":
                for (IExpress param : params) {
                    if (toBoolean(eval(param, memberValue, anyValue))) {
                        return true;
                    }
                }
                return false;
            case "NOTNULL":
                // Only the first parameter is looked at; with no parameters the result is false.
                return !params.isEmpty() && eval(params.get(0), memberValue, anyValue) != null;
            default:
                throw new IllegalArgumentException("unsupported function in rule formula: " + function.getFunctionName());
        }
    }

    private static Object operate(int oper, Object left, Object right) {
        switch (oper) {
            case OperationType.ADD_OP:
                return toDecimal(left).add(toDecimal(right));
            case OperationType.SUB_OP:
                return toDecimal(left).subtract(toDecimal(right));
            case OperationType.MULTIPLY_OP:
                return toDecimal(left).multiply(toDecimal(right));
            case OperationType.DIV_OP:
                BigDecimal divisor = toDecimal(right);
                // Division or remainder by zero gives null instead of throwing. DECIMAL128 keeps
                // 34 significant digits, so 2 / 3 does not fail as an exact divide would.
                return divisor.signum() == 0 ? null : toDecimal(left).divide(divisor, MathContext.DECIMAL128);
            case OperationType.MOD_OP:
                BigDecimal modulus = toDecimal(right);
                return modulus.signum() == 0 ? null : toDecimal(left).remainder(modulus);
            case OperationType.POWER_OP:
                // The power goes through double, so results carry double rounding. A NaN or
                // infinite result, such as (-1) ^ 0.5, makes BigDecimal.valueOf throw
                // NumberFormatException.
                return BigDecimal.valueOf(Math.pow(toDecimal(left).doubleValue(), toDecimal(right).doubleValue()));
            case OperationType.EQUAL_OP:
                return compare(left, right) == 0;
            case OperationType.NOTEQUAL_OP:
                return compare(left, right) != 0;
            case OperationType.GREATERTHAN_OP:
                return compare(left, right) > 0;
            case OperationType.GREATEREQUAL_OP:
                return compare(left, right) >= 0;
            case OperationType.LESSTHAN_OP:
                return compare(left, right) < 0;
            case OperationType.LESSEQUAL_OP:
                return compare(left, right) <= 0;
            default:
                throw new IllegalArgumentException("unsupported operator in rule formula: " + oper);
        }
    }

    private static int compare(Object left, Object right) {
        // If either side is a String, both sides are compared as text, with null as "null". So
        // "10" against 9 compares "10" with "9" and finds it smaller.
        if (left instanceof String || right instanceof String) {
            return String.valueOf(left).compareTo(String.valueOf(right));
        }
        return toDecimal(left).compareTo(toDecimal(right));
    }

    /**
     * Null and "" count as 0, true as 1 and false as 0; other values go through their trimmed
     * text, so a non-numeric string throws NumberFormatException.
     */
    static BigDecimal toDecimal(Object value) {
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Any non-zero number is true and null is false; a non-numeric string throws through
        // toDecimal.
        return value != null && toDecimal(value).signum() != 0;
    }
}

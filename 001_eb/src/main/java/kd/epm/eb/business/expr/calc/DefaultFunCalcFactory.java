/*
 * Builds a static table, filled once at class load, that maps each operator or function name to a
 * list of FunCalc overloads that differ by argument types (Number, String or Boolean). Each
 * overload's calc evaluates its IExpress arguments against an Evaluator and applies its own null
 * rules. Arithmetic treats a single null operand as absent. Numeric comparisons read one null side
 * as zero and send the both-null case to handlerNullTuple, which consults the evaluator's
 * ignore-null flag. absoluteCompare and relativeCompare check whether a comparison that failed
 * still lies within a tolerance, using the first "-" overload and the compare helper.
 */
package kd.epm.eb.business.expr.calc;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.face.IExpress;

import org.apache.commons.lang3.StringUtils;

/**
 * 函数表达式默认计算工厂
 */
public class DefaultFunCalcFactory {

    /**
     * Each list keeps overloads in the order define added them, so index 0 of "-" is the
     * Number/Number subtraction that absoluteCompare calls.
     */
    private static Map<String, List<FunCalc>> defaultFunTable;

    /**
     * Used by relativeCompare to turn a ratio into a relative difference, for example 1.05 − 1 =
     * 0.05.
     */
    public final static BigDecimal oneDecimal = BigDecimal.valueOf(1.0);

    /**
     * Used by subtraction to negate the right operand when the left one is null.
     */
    public final static BigDecimal negOneDecimal = BigDecimal.valueOf(-1.0);

    /**
     * Used in place of a single null number in comparisons, and as the test for a zero divisor;
     * compareTo ignores scale, so 0, 0.0 and 0.00 all match.
     */
    public final static BigDecimal zeroDecimal = BigDecimal.valueOf(0.0);

    static {
        // Runs once when the class loads, so the table is full before getDefaultFunTable can
        // return it.
        definedDefault();
    }

    /**
     * Returns the shared table itself, not a copy, so callers see the same lists this class uses.
     */
    public static Map<String, List<FunCalc>> getDefaultFunTable() {
        return defaultFunTable;
    }

    private static void definedDefault() {
        defaultFunTable = new HashMap<>(16);
        // 加
        define(new FunCalc("+", ResManager.loadKDString("加", "FunCalcFactory_01", "epm-eb-business", new Object[0]), Type.Number, new Type[]{Type.Number, Type.Number}) {

            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                // Operands are cast to BigDecimal. A single null operand counts as absent, so 5 +
                // null gives 5, and null + null gives null rather than zero.
                BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);

                if (o0 == null && o1 == null) {
                    return null;
                }
                if (o0 == null) {
                    return o1;
                }
                if (o1 == null) {
                    return o0;
                }
                return o0.add(o1);
            }
        });

        define(new FunCalc("+", ResManager.loadKDString("加", "FunCalcFactory_01", "epm-eb-business", new Object[0]), Type.Number, new Type[]{Type.String, Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                // Text overload with the same null rule: "a" + null gives "a", and "a" + "b" gives
                // "ab".
                String o0 = (String) args[0].calc(evaluator);
                String o1 = (String) args[1].calc(evaluator);

                if (o0 == null && o1 == null) {
                    return null;
                }
                if (o0 == null) {
                    return o1;
                }
                if (o1 == null) {
                    return o0;
                }
                return o0 + o1;
            }
        });


        // 减
        define(new FunCalc("-", ResManager.loadKDString("减", "FunCalcFactory_02", "epm-eb-business", new Object[0]), Type.Number, new Type[]{Type.Number, Type.Number}) {

            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);

                if (o0 == null && o1 == null) {
                    return null;
                }
                // A null left side is read as nothing minus the right side: null − 3 gives 3 ×
                // −1.0 = −3.0, while 5 − null gives 5.
                if (o0 == null) {
                    return o1.multiply(negOneDecimal);
                }
                if (o1 == null) {
                    return o0;
                }
                return o0.subtract(o1);
            }
        });
        // 乘
        define(new FunCalc("*", ResManager.loadKDString("乘", "FunCalcFactory_03", "epm-eb-business", new Object[0]), Type.Number, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);

                // Unlike + and −, any null operand makes the product null.
                if (o0 == null || o1 == null) {
                    return null;
                }
                return o0.multiply(o1);
            }
        });
        // 除
        define(new FunCalc("/", ResManager.loadKDString("除", "FunCalcFactory_04", "epm-eb-business", new Object[0]), Type.Number, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);

                // A null operand or a zero divisor gives null instead of letting divide throw an
                // ArithmeticException.
                if (o0 == null || o1 == null || zeroDecimal.compareTo(o1) == 0) {
                    return null;
                }
                // The quotient has 12 decimal places, rounded half up: 1 / 3 gives 0.333333333333
                // and 2 / 3 gives 0.666666666667.
                return o0.divide(o1, 12, BigDecimal.ROUND_HALF_UP);
            }
        });

        // 与 a AND b
        define(new FunCalc("AND", ResManager.loadKDString("与", "FunCalcFactory_05", "epm-eb-business", new Object[0]), Type.Boolean, new Type[]{Type.Boolean, Type.Boolean}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                // Short-circuits, so the second argument is not evaluated when the first is false.
                // The first result is unboxed and must be a non-null Boolean.
                boolean o0 = (boolean) args[0].calc(evaluator);
                if (!o0) {
                    return false;
                }
                return args[1].calc(evaluator);
            }
        });
        // 或 a OR b
        define(new FunCalc("OR", ResManager.loadKDString("或", "FunCalcFactory_06", "epm-eb-business", new Object[0]), Type.Boolean, new Type[]{Type.Boolean, Type.Boolean}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                // Short-circuits, so the second argument is evaluated only when the first is
                // false.
                boolean o0 = (boolean) args[0].calc(evaluator);
                if (o0) {
                    return true;
                }
                return args[1].calc(evaluator);
            }
        });
        // 非空

        // NOTNULL(成员)
        define(new FunCalc("NOTNULL", ResManager.loadKDString("不为空", "FunCalcFactory_05", "epm-eb-business", new Object[0]), Type.Boolean, new Type[]{Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                // Clears the evaluator's all-null flag before the argument is checked or
                // evaluated.
                evaluator.setAllNull(false);
                // Only a member-group argument is accepted; anything else raises a business
                // exception that includes the argument's text.
                if (!(args[0] instanceof MemberGroupExpr)) {
                    throw new KDBizException(ResManager.loadResFormat("NOTNULL函数参数必须为成员,当前参数[%1]", "ExamineCheckServiceHelper_3", "epm-eb-business", new Object[]{args[0].toString()}));
                }
                BigDecimal o = (BigDecimal) args[0].calc(evaluator);
                // Any non-null value counts, so a stored zero still gives true.
                return o != null;
            }
        });


        // NOTNULL(成员)
        define(new FunCalc("NOTNULL", ResManager.loadKDString("不为空", "FunCalcFactory_05", "epm-eb-business", new Object[0]), Type.Boolean, new Type[]{Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                evaluator.setAllNull(false);
                if (!(args[0] instanceof MemberGroupExpr)) {
                    throw new KDBizException(ResManager.loadResFormat("NOTNULL函数参数必须为成员,当前参数[%1]", "ExamineCheckServiceHelper_3", "epm-eb-business", new Object[]{args[0].toString()}));
                }
                String o = (String) args[0].calc(evaluator);
                // A null or an empty string both give false here.
                return StringUtils.isNotEmpty(o);
            }
        });


        define(new FunCalc("IF", "if", Type.Boolean, new Type[]{Type.Boolean, Type.Number, Type.Number}, new boolean[]{false, false, false}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                boolean o0 = (boolean) args[0].calc(evaluator);
                IExpress arg;
                // Only the chosen branch is evaluated; the other branch's calc is never called. If
                // the chosen branch expression is null, the result is null. The three IF overloads
                // differ only in the types of their branches.
                if (o0) {
                    arg = args[1];
                } else {
                    arg = args[2];
                }
                if (arg != null) {
                    return arg.calc(evaluator);
                }
                return null;
            }
        });
        define(new FunCalc("IF", "if", Type.Boolean, new Type[]{Type.Boolean, Type.String, Type.String}, new boolean[]{false, false, false}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                boolean o0 = (boolean) args[0].calc(evaluator);
                IExpress arg;
                if (o0) {
                    arg = args[1];
                } else {
                    arg = args[2];
                }
                if (arg != null) {
                    return arg.calc(evaluator);
                }
                return null;
            }
        });
        define(new FunCalc("IF", "if", Type.Boolean, new Type[]{Type.Boolean, Type.Boolean, Type.Boolean}, new boolean[]{false, false, false}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                boolean o0 = (boolean) args[0].calc(evaluator);
                IExpress arg;
                if (o0) {
                    arg = args[1];
                } else {
                    arg = args[2];
                }
                if (arg != null) {
                    return arg.calc(evaluator);
                }
                return null;
            }
        });

        //absoluteCompare
        define(new FunCalc("absoluteCompare", "absoluteCompare", Type.Boolean, new Type[]{Type.Boolean, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                // If the comparison already holds, the tolerance is not evaluated.
                boolean o0 = (boolean) args[0].calc(evaluator);
                if (o0) {
                    return true;
                }
                BigDecimal tolerance = (BigDecimal) args[1].calc(evaluator);
                // A null or zero tolerance gives no leeway, so a failed comparison stays false.
                if (tolerance == null || BigDecimal.ZERO.compareTo(tolerance) == 0) {
                    return false;
                }
               
               
                // The first argument must be a BinaryExpr, so its two sides and its operator can
                // be reused; any other expression type fails at this cast.
                BinaryExpr binaryExpr = (BinaryExpr) args[0];
                IExpress[] newArgs = {binaryExpr.getLeft(), binaryExpr.getRight()};

                for (IExpress newArg : newArgs) {
                    // Both sides must be numeric for the difference to make sense; otherwise the
                    // result is false.
                    if (newArg.getReturnType() != Type.Number) {
                        return false;
                    }
                }
                // Reuses the Number subtraction with its null rules, so a null left side gives
                // −right, and only two null sides lead to false.
                BigDecimal calcResult = (BigDecimal) defaultFunTable.get("-").get(0).calc(evaluator, newArgs);
                if (calcResult == null) {
                    return false;
                }
                // Example: "10 = 10.5" fails, the difference is −0.5 and its absolute value is
                // 0.5, so with tolerance 1 the "=" rule gives 1 ≥ 0.5, which is true.
                return compare(binaryExpr.getOperType().getOper(), tolerance, calcResult);
            }
        });
        //relativeCompare
        define(new FunCalc("relativeCompare", "relativeCompare", Type.Boolean, new Type[]{Type.Boolean, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                boolean o0 = (boolean) args[0].calc(evaluator);
                if (o0) {
                    return true;
                }
                BigDecimal tolerance = (BigDecimal) args[1].calc(evaluator);
                if (tolerance == null || BigDecimal.ZERO.compareTo(tolerance) == 0) {
                    return false;
                }
              
                BinaryExpr binaryExpr = (BinaryExpr) args[0];
                if (binaryExpr.getLeft().getReturnType() != Type.Number || binaryExpr.getRight().getReturnType() != Type.Number) {
                    return false;
                }
                BigDecimal o1 = (BigDecimal) binaryExpr.getLeft().calc(evaluator);
                BigDecimal o2 = (BigDecimal) binaryExpr.getRight().calc(evaluator);
             	BigDecimal calcResult = null;
                // When the right side is null or zero, no ratio is possible, so the left value
                // itself is used as the difference.
                if (o2 == null || BigDecimal.ZERO.compareTo(o2) == 0) {
                    calcResult = o1;
                } else if(o1!=null){
                    // Relative difference to 8 places: left 105 and right 100 give 1.05000000 −
                    // 1.0 = 0.05000000. A null left side with a non-zero right side leaves
                    // calcResult null, which gives false.
                    calcResult = o1.divide(o2, 8, BigDecimal.ROUND_HALF_UP).subtract(oneDecimal);
                }
                // Also gives false when the value is too large to convert to a finite double.
                if(calcResult==null||!isNumber(calcResult)) {
                   
                    return false;
                }
                
                // Example: "105 < 100" fails with a relative difference of 0.05, so a tolerance of
                // 0.1 gives 0.1 > 0.05, which is true.
                return compare(binaryExpr.getOperType().getOper(), tolerance, calcResult);
            }
        });
        define(new FunCalc("<", "<", Type.Boolean, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);
                // When both sides are null, handlerNullTuple decides the result; when only one
                // side is null, it is read as zero, so null < 5 compares 0 < 5 and gives true. The
                // other numeric comparisons below follow the same pattern.
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null) {
                    o0 = zeroDecimal;
                } else if (o1 == null) {
                    o1 = zeroDecimal;
                }
                return o0.compareTo(o1) < 0;
            }
        });
        define(new FunCalc("<=", "<=", Type.Boolean, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null) {
                    o0 = zeroDecimal;
                } else if (o1 == null) {
                    o1 = zeroDecimal;
                }
                return o0.compareTo(o1) <= 0;
            }
        });
        define(new FunCalc("<>", "<>", Type.Boolean, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null) {
                    o0 = zeroDecimal;
                } else if (o1 == null) {
                    o1 = zeroDecimal;
                }
                return o0.compareTo(o1) != 0;
            }
        });
        define(new FunCalc("=", "=", Type.Boolean, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null) {
                    o0 = zeroDecimal;
                } else if (o1 == null) {
                    o1 = zeroDecimal;
                }
                return o0.compareTo(o1) == 0;
            }
        });
        define(new FunCalc(">", ">", Type.Boolean, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null) {
                    o0 = zeroDecimal;
                } else if (o1 == null) {
                    o1 = zeroDecimal;
                }
                return o0.compareTo(o1) > 0;
            }
        });
        define(new FunCalc(">=", ">=", Type.Boolean, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null) {
                    o0 = zeroDecimal;
                } else if (o1 == null) {
                    o1 = zeroDecimal;
                }
                return o0.compareTo(o1) >= 0;
            }
        });

        define(new FunCalc("<", "<", Type.Boolean, new Type[]{Type.String, Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String) args[0].calc(evaluator);
                String o1 = (String) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                // For strings, a single null sorts before any value: null < "a" gives true and "a"
                // < null gives false.
                if (o0 == null) {
                    return true;
                } else if (o1 == null) {
                    return false;
                }
                return o0.compareTo(o1) < 0;
            }
        });
        define(new FunCalc("<=", "<=", Type.Boolean, new Type[]{Type.String, Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String) args[0].calc(evaluator);
                String o1 = (String) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                // A single null sorts first, so null <= "a" is true and "a" <= null is false.
                if (o0 == null) {
                    return true;
                } else if (o1 == null) {
                    return false;
                }
                return o0.compareTo(o1) <= 0;
            }
        });
        define(new FunCalc("<>", "<>", Type.Boolean, new Type[]{Type.String, Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String) args[0].calc(evaluator);
                String o1 = (String) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                // A single null always differs from a non-null string, so the result is true.
                if (o0 == null) {
                    return true;
                } else if (o1 == null) {
                    return true;
                }
                return !o0.equals(o1);
            }
        });
        define(new FunCalc("=", "=", Type.Boolean, new Type[]{Type.String, Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String) args[0].calc(evaluator);
                String o1 = (String) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                // A single null never equals a string, so either side being null gives false.
                if (o0 == null) {
                    return false;
                } else if (o1 == null) {
                    return false;
                }
                return o0.equals(o1);
            }
        });
        define(new FunCalc(">", ">", Type.Boolean, new Type[]{Type.String, Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String) args[0].calc(evaluator);
                String o1 = (String) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                // Mirrors "<": null > "a" is false and "a" > null is true.
                if (o0 == null) {
                    return false;
                } else if (o1 == null) {
                    return true;
                }
                return o0.compareTo(o1) > 0;
            }
        });
        define(new FunCalc(">=", ">=", Type.Boolean, new Type[]{Type.String, Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String) args[0].calc(evaluator);
                String o1 = (String) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                // Mirrors "<=": null >= "a" is false and "a" >= null is true.
                if (o0 == null) {
                    return false;
                } else if (o1 == null) {
                    return true;
                }
                return o0.compareTo(o1) >= 0;
            }
        });
    }

    /**
     * Treats two nulls as equal values. "=", "<=" and ">=" therefore hold, while "<", ">" and "<>"
     * hold only when the evaluator is set to ignore nulls. Any other name gives false.
     */
    private static boolean handlerNullTuple(FunCalc funCalc, Evaluator evaluator) {
        switch (funCalc.getName()) {
            case "=":
            case "<=":
            case ">=":
                return true;
            case "<":
            case ">":
            case "<>":
                if (evaluator.isIgnoreNull()) {
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * Maps the failed comparison's operator to a test on the absolute difference. Strict operators
     * need it strictly below the tolerance, equality-like ones allow it to equal the tolerance,
     * and inequality needs it above the tolerance. For example, "<>" with tolerance 1 and
     * difference 0.5 gives false. An unlisted symbol falls through to false.
     */
    private static Boolean compare(String symbol, BigDecimal tolerance, BigDecimal calcResult) {
        switch (symbol) {
            case ">":
            case "<":
                return tolerance.compareTo(calcResult.abs())>0 ;
            case "=":
            case "==":
            case ">=":
            case "<=":
                return tolerance.compareTo(calcResult.abs())>=0 ;
            case "!=":
            case "<>":
                return tolerance.compareTo(calcResult.abs())<0 ;
		
        }
        return false;
    }

    /**
     * Checks the value after conversion to double, where a magnitude beyond the double range
     * becomes infinite and so is rejected.
     */
    private static boolean isNumber(BigDecimal calc) {
        Double value = calc.doubleValue() ;
        return value.isInfinite() || value.isNaN() ? false : true  ;
	}

    /**
     * Adds the overload to the list for its name, creating a list sized for two on first use. The
     * order of define calls therefore fixes the list order that the lookup of "-" at index 0
     * depends on.
     */
    private static void define(FunCalc funCalc) {
        defaultFunTable.computeIfAbsent(funCalc.getName(), v -> Lists.newArrayListWithExpectedSize(2)).add(funCalc);
    }
}

package kd.epm.eb.business.expr.expr;

import java.util.StringJoiner;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 绝对值比较函数对象
 *
 */
public class AbsoluteCompareExpr extends AbstractExpr {

    /**
     * Function arguments
     */
    private IExpress args[];

    private FunCalc funCalc;

    private String cacheKey;

    /**
     * The array is stored as given; init later reads args[0], so it must hold at least one
     * element.
     */
    public AbsoluteCompareExpr(IExpress[] args) {
        super();
        this.args = args;
    }

    @Override
    public Object doCalc(Evaluator evaluator) {
        return funCalc.calc(evaluator, args);
    }

    @Override
    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * Get the function arguments
     * @return arguments
     */
    public IExpress[] getArgs() {
        return args;
    }

    @Override
    public void init(Evaluator evaluator) {
        // Arguments are initialised before the calculator is looked up, so the lookup sees ready
        // arguments. The cache key is built from all arguments, so calls that differ in any
        // argument produce different keys.
        StringJoiner key = new StringJoiner(",", "AbsoluteCompare(", ")");
        for (IExpress arg : args) {
            arg.init(evaluator);
            key.add(arg.getCacheKey());
        }
        cacheKey = key.toString();
        funCalc = evaluator.getFunCalc("absoluteCompare", args);
    }
}

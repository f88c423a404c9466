package kd.epm.eb.business.expr.expr;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.face.IExpress;

public class RelativeCompareExpr extends AbstractExpr {

    private IExpress[] args;
    private FunCalc funCalc;

    private String cacheKey;

    public RelativeCompareExpr(IExpress[] args) {
        this.args = args;
    }


    @Override
    public Object doCalc(Evaluator evaluator) {
		// init must run first, or funCalc is null.
		return funCalc.calc(evaluator, args);
    }

    @Override
    public String getCacheKey() {
        return cacheKey;
    }

    public IExpress[] getArgs() {
        return args;
    }

    @Override
    public void init(Evaluator evaluator) {
        // The arguments are initialized before the cache key is built, because the key uses the
        // first argument's key.
        for (IExpress arg : args) {
            arg.init(evaluator);
        }
        // Requires at least one argument.
        this.cacheKey = "RelativeCompare(" + args[0].getCacheKey() + ")";
        funCalc = evaluator.getFunCalc("relativeCompare", args);
    }
}

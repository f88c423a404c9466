package kd.epm.eb.business.expr.expr;

import java.util.StringJoiner;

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
        // Each argument is initialized before its key is taken; the key is built from all
        // arguments, so calls that differ in any argument produce different keys.
        StringJoiner key = new StringJoiner(",", "RelativeCompare(", ")");
        for (IExpress arg : args) {
            arg.init(evaluator);
            key.add(arg.getCacheKey());
        }
        this.cacheKey = key.toString();
        funCalc = evaluator.getFunCalc("relativeCompare", args);
    }
}

/*
 * Dispatches on the runtime type of the expression. An AccountExpr goes to ScriptAccParse and an
 * AggregateExpr goes to ScriptAggParse, each built with the given model cache. Anything else
 * throws a KDBizException.
 */
package kd.epm.eb.business.expr.command.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.business.AccountExpr;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.face.ScriptParse;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * Picks the parser that turns an expression into OLAP script commands: formulas of accounts (AccountExpr) or
 * aggregation of members (AggregateExpr).
 */
public final class ScriptBuildFactory
{
    /**
     * No instances; only the static build is used.
     */
    private ScriptBuildFactory()
    {
    }

    public static ScriptParse build(IExpress expr, IModelCacheHelper modelCacheHelper)
    {
        if (expr instanceof AccountExpr)
        {
            return new ScriptAccParse((AccountExpr) expr, modelCacheHelper);
        }
        if (expr instanceof AggregateExpr)
        {
            return new ScriptAggParse((AggregateExpr) expr, modelCacheHelper);
        }
        // Null fails both instanceof checks and lands here, so the message names "null" instead of
        // a class.
        throw new KDBizException(ResManager.loadKDString("不支持的表达式类型：%s", "ScriptBuildFactory_0",
                "epm-eb-business", expr == null ? "null" : expr.getClass().getSimpleName()));
    }
}

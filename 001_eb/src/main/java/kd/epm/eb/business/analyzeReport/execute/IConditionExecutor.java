/*
 * Condition evaluation contract: getResult yields a ConditionResult, and getBoolean reduces it to
 * true only for a non-null, succeeded result.
 */
package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;

public interface IConditionExecutor extends IDatasetSelector{

    /**
     * 执行获取逻辑
     */
    default boolean getBoolean(ConditionContext context){
        ConditionResult result = getResult(context);
        return result!=null && result.isSucceed();
    }

    ConditionResult getResult(ConditionContext context);

    /**
     * Builds a result with the given flag and a null payload.
     */
    default ConditionResult getDefaultResult(boolean succed){
        return new ConditionResult(succed,null);
    }

    default ConditionResult getFalseResult(){
        return getDefaultResult(false);
    }

}

/*
 * Lets executors report the datasets and dimensions they need into a DatasetSelContext, with
 * helpers that forward by group id or by condition operands.
 */
package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;

public interface IDatasetSelector {

    /**
     *  提供需要的数据集和维度
     */
    void select(DatasetSelContext selContext);

    default void select(Long dimGroupId,DatasetSelContext selContext){
        IDimGroupExecutor dimGroupExecutor = selContext.getDimGroupExecutorMap().get(dimGroupId);
        // Ids without an executor in the context's map are skipped silently.
        if(dimGroupExecutor!=null){
            dimGroupExecutor.select(selContext);
        }
    }
    default void select(Condition condition, DatasetSelContext selContext){
        // The left operand is selected before the right one, each through the matching select
        // overload.
        select(condition.getLeftVal(), selContext);
        select(condition.getRightVal(), selContext);
    }

}

/*
 * Contract for function executors, with an execute path, an executeNoData path, and selection
 * hooks.
 */
package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.FunctionExecContext;
import kd.epm.eb.business.analyzeReport.context.VarParseContext;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;

public interface IFunctionExecutor extends IDatasetSelector {

    FunctionResult execute(FunctionExecContext context);

    FunctionResult executeNoData(FunctionExecContext context);

    /**
     * Does nothing unless overridden; parameter selection takes a parse context besides the
     * selection context.
     */
    default void selectParam(VarParseContext parseContext, DatasetSelContext selContext){}

}

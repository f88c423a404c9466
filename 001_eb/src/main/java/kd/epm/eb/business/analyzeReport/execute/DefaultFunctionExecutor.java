/*
 * Fallback function executor: both execute paths return a new empty FunctionResult, and selection
 * registers nothing, so it adds no dimensions to the dataset selection context.
 */
package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.FunctionExecContext;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;

/**
 * @Description 默认取函数执行类
 */
public class DefaultFunctionExecutor implements IFunctionExecutor {

	@Override
	public FunctionResult execute(FunctionExecContext execContext) {
		return new FunctionResult();
	}

	@Override
	public void select(DatasetSelContext selContext) {

	}

	@Override
	public FunctionResult executeNoData(FunctionExecContext execContext) {
		return new FunctionResult();
	}

}

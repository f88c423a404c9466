/*
 * Evaluates the children in order with a short circuit: a failed left result is returned as is,
 * otherwise the right result replaces it, and a missing child gives a false result with no
 * payload.
 */
package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;

/**
 * @Description 左右子条件中，左子条件满足时，执行右子条件
 */
public class ConditionAndExecutor extends ConditionExecutor {
	@Override
	public ConditionResult getResult(ConditionContext context) {
		if (left == null || right == null) {
			return new ConditionResult(false, null);
		}
		ConditionResult result = left.getResult(context);
		if (result.isSucceed()) {
			result = right.getResult(context);
		}
		return result;
	}
}

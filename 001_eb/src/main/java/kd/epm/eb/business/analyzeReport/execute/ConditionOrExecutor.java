/*
 * Returns the left result when it succeeds; a missing, null or failed left result falls through to
 * the right child, and a missing right child gives a false result.
 */
package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;

/**
 * @Description 左右子条件中，左子条件满足时，不执行右子条件
 */
public class ConditionOrExecutor extends ConditionExecutor {

	@Override
	public ConditionResult getResult(ConditionContext context) {
		ConditionResult result = null;
		result = left == null ? null : left.getResult(context);
		if (result == null || !result.isSucceed()) {
			result = right == null ? this.getFalseResult() : right.getResult(context);
		}
		return result;
	}
}

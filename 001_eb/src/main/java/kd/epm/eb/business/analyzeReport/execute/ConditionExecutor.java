/*
 * Base node of the condition tree. Unless overridden it reports success, and its selection pass
 * visits the left child and then the right, skipping either one when it is null.
 */
package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;

/**
 * @Description 条件执行类基类
 */
public class ConditionExecutor implements IConditionExecutor {

	/**
	 * Set while the tree is built; the AND and OR subclasses read both children when evaluating.
	 */
	protected IConditionExecutor left;
	protected IConditionExecutor right;

	@Override
	public ConditionResult getResult(ConditionContext context) {
		return getDefaultResult(true);
	}

	public void setLeft(IConditionExecutor left) {
		this.left = left;
	}

	public void setRight(IConditionExecutor right) {
		this.right = right;
	}

	@Override
	public void select(DatasetSelContext selContext) {
		if (left != null) {
			left.select(selContext);
		}
		if (right != null) {
			right.select(selContext);
		}
	}
}

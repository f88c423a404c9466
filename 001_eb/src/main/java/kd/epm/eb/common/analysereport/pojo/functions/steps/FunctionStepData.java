/*
 * Base class of the wizard step data classes. Each subclass reports the dimension groups and
 * conditions it references. The shared helper collects dimension group ids from the rows of a
 * JudgeCondition.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.io.Serializable;

import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;

/**
 * 函数设置向导中一个步骤的数据。
 */
public abstract class FunctionStepData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 把本步骤引用的维度组和条件记入 varQuoteInfo。
     */
    public abstract void selectQuote(VarQuoteInfo varQuoteInfo);

    protected static void selectQuote(JudgeCondition condition, VarQuoteInfo varQuoteInfo) {
        if (condition == null) {
            return;
        }
        for (Condition row : condition.getConditionList()) {
            varQuoteInfo.addDimGroupId(row.getLeftVal());
            // The left value is always added; a right value of 0 is skipped.
            if (row.getRightVal() != 0L) {
                varQuoteInfo.addDimGroupId(row.getRightVal());
            }
        }
    }
}

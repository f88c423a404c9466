/*
 * Member-filter step data: the member ranges for each dimension and an optional filter condition.
 * Only the condition's dimension groups are reported as references; the ranges are not.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;

/**
 * 成员筛选步骤：各维度的成员范围和过滤条件。
 */
public class MemberFilter extends FunctionStepData {

    private static final long serialVersionUID = 1L;

    private JudgeCondition filterCondition;
    /**
     * Has no setter; it starts empty and is filled through the list returned by the getter.
     */
    private List<MemberRange> memberRanges = new ArrayList<>(16);

    public JudgeCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(JudgeCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public List<MemberRange> getMemberRanges() {
        return memberRanges;
    }

    @Override
    public void selectQuote(VarQuoteInfo varQuoteInfo) {
        // A null condition adds nothing.
        selectQuote(filterCondition, varQuoteInfo);
    }
}

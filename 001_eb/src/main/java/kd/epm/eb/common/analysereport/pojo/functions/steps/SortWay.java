/*
 * Sort-way step data: the sort way, the dimension group to sort by and an optional sort condition.
 * Its references are the sort-by group and the condition's dimension groups.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;

/**
 * 排序方式步骤：排序方式、排序依据（维度组）和排序条件。
 */
public class SortWay extends FunctionStepData {

    private static final long serialVersionUID = 1L;

    private String sortWay;
    private Long sortAccord;
    private JudgeCondition sortCondition;

    public String getSortWay() {
        return sortWay;
    }

    public void setSortWay(String sortWay) {
        this.sortWay = sortWay;
    }

    public Long getSortAccord() {
        return sortAccord;
    }

    public void setSortAccord(Long sortAccord) {
        this.sortAccord = sortAccord;
    }

    public JudgeCondition getSortCondition() {
        return sortCondition;
    }

    public void setSortCondition(JudgeCondition sortCondition) {
        this.sortCondition = sortCondition;
    }

    @Override
    public void selectQuote(VarQuoteInfo varQuoteInfo) {
        // Neither null nor 0 is recorded. The null check comes first so that a null Long is never
        // unboxed for the comparison.
        if (sortAccord != null && sortAccord != 0L) {
            varQuoteInfo.addDimGroupId(sortAccord);
        }
        selectQuote(sortCondition, varQuoteInfo);
    }
}

/*
 * Three switches of a rule calculation, each false until set. AlgoCalcRequest keeps one instance
 * and replaces a null one with a fresh Options, so its getter never returns null.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;

/**
 * Options of a rule calculation request.
 */
public class Options implements Serializable {

    /**
     * Fixed at 1 so the options travel with a serialized request.
     */
    private static final long serialVersionUID = 1L;

    /** 是否使用分析画布的数据集 */
    private boolean useAnalysis;
    /** 是否由算法汇总非明细成员 */
    private boolean useAlgoAgg;
    /** 是否只执行左侧与查询范围相关的规则 */
    private boolean needFilterRule;

    public boolean isUseAnalysis() {
        return useAnalysis;
    }

    public void setUseAnalysis(boolean useAnalysis) {
        this.useAnalysis = useAnalysis;
    }

    public boolean isUseAlgoAgg() {
        return useAlgoAgg;
    }

    public void setUseAlgoAgg(boolean useAlgoAgg) {
        this.useAlgoAgg = useAlgoAgg;
    }

    public boolean isNeedFilterRule() {
        return needFilterRule;
    }

    public void setNeedFilterRule(boolean needFilterRule) {
        this.needFilterRule = needFilterRule;
    }
}

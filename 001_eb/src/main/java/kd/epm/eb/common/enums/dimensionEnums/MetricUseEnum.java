package kd.epm.eb.common.enums.dimensionEnums;

import kd.bos.dataentity.resource.ResManager;

/**
 * What a metric member is used for (its "use" value): a prepared metric holds its own values; the
 * derived metrics are computed from a base metric (comparemetric) by their calculation rule.
 * Derived ratios are rates; the differences keep the base metric's kind of value.
 */
public enum MetricUseEnum {

    /** 制作指标 */
    Prepare("1", null, false),
    /** 同比 */
    YearOnYear("2", "（本期值-上年同期值）/上年同期值", true),
    /** 同比差额 */
    YearOnYearDiff("3", "本期值-上年同期值", false),
    /** 环比 */
    MonthOnMonth("4", "（本期值-上期值）/上期值", true),
    /** 环比差额 */
    MonthOnMonthDiff("5", "本期值-上期值", false);

    private final String index;
    private final String calcRule;
    private final boolean rate;

    MetricUseEnum(String index, String calcRule, boolean rate) {
        this.index = index;
        this.calcRule = calcRule;
        this.rate = rate;
    }

    public String getIndex() {
        return index;
    }

    /** The calculation rule shown for a derived metric; null for a prepared one. */
    public String getCalcRule() {
        // A prepared metric has no rule, so it gets null with no resource lookup; the key joins
        // the index, e.g. MetricUseEnum_rule_2 for YearOnYear.
        return calcRule == null ? null : ResManager.loadKDString(calcRule, "MetricUseEnum_rule_" + index, "epm-eb-common");
    }

    public static MetricUseEnum getMetricUseByIndex(String index) {
        for (MetricUseEnum use : values()) {
            // A null or unknown index gives null rather than an error.
            if (use.index.equals(index)) {
                return use;
            }
        }
        return null;
    }

    /**
     * Whether a metric of this use holds a rate (its data type fixed to rate, not aggregated).
     */
    public static boolean metricIsRate(String index) {
        MetricUseEnum use = getMetricUseByIndex(index);
        // An unknown or null index counts as not a rate.
        return use != null && use.rate;
    }
}

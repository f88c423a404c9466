/*
 * The row-level counterpart of the examine result, with three ranks (Pass 0, Annotation 1, NoPass
 * 2), each with a multilingual description.
 */
package kd.epm.eb.common.examine.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 稽核报告行的结果，序号越大越差。
 */
public enum ExamineRowCheckResultEnum {
    /** 通过 */
    Pass(0, new MultiLangEnumBridge("通过", "ExamineRowCheckResultEnum_0", "epm-eb-common")),
    /** 不通过已批注 */
    Annotation(1, new MultiLangEnumBridge("不通过已批注", "ExamineRowCheckResultEnum_1", "epm-eb-common")),
    /** 不通过 */
    NoPass(2, new MultiLangEnumBridge("不通过", "ExamineRowCheckResultEnum_2", "epm-eb-common"));

    /**
     * Rank used to order row results. Unlike ExamineCheckResultEnum, this enum has no pass flag
     * and no comparison helper.
     */
    private final int index;
    private final MultiLangEnumBridge description;

    ExamineRowCheckResultEnum(int index, MultiLangEnumBridge description) {
        this.index = index;
        this.description = description;
    }

    public MultiLangEnumBridge getDescription() {
        return description;
    }

    public int getIndex() {
        return index;
    }
}

/*
 * Ranks examine check results from Pass (0) to NoPass (6). Each constant carries a pass flag and a
 * multilingual description, and worse compares two results by their rank.
 */
package kd.epm.eb.common.examine.enums;


import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 稽核检查结果：序号越大越差，是否算通过，描述。
 */
public enum ExamineCheckResultEnum {
    /** 通过 */
    Pass(0, true, new MultiLangEnumBridge("通过", "ExamineCheckResultEnum_0", "epm-eb-common")),
    /** 无稽核 */
    NoExamine(1, true, new MultiLangEnumBridge("没有需要检查的稽核", "ExamineCheckResultEnum_1", "epm-eb-common")),
    /** 不通过可忽略 */
    NoPassIgnore(2, true, new MultiLangEnumBridge("不通过（可忽略）", "ExamineCheckResultEnum_2", "epm-eb-common")),
    /** 已批注 */
    Annotation(3, true, new MultiLangEnumBridge("不通过已批注", "ExamineCheckResultEnum_3", "epm-eb-common")),
    /** 不通过可批注 */
    NoPassCanAnnotation(4, false, new MultiLangEnumBridge("不通过（批注后可通过）", "ExamineCheckResultEnum_4", "epm-eb-common")),
    /** 超出范围 */
    OverRange(5, false, new MultiLangEnumBridge("检查范围超出上限", "ExamineCheckResultEnum_5", "epm-eb-common")),
    /** 不通过 */
    NoPass(6, false, new MultiLangEnumBridge("不通过", "ExamineCheckResultEnum_6", "epm-eb-common"));

    /**
     * worse relies on this rank rising as the result gets worse, so any new constant must fit into
     * that order.
     */
    private final int index;
    /**
     * True for ranks 0 to 3 and false for 4 to 6, so results up to Annotation count as passing.
     */
    private final boolean pass;
    private final MultiLangEnumBridge description;

    ExamineCheckResultEnum(int index, boolean pass, MultiLangEnumBridge description) {
        this.index = index;
        this.pass = pass;
        this.description = description;
    }

    public int getIndex() {
        return index;
    }

    public boolean isPass() {
        return pass;
    }

    public MultiLangEnumBridge getDescription() {
        return description;
    }

    /**
     * Whether the second result is worse than the first.
     */
    public static boolean worse(ExamineCheckResultEnum first, ExamineCheckResultEnum second) {
        // A null second result is never worse, even when first is also null.
        if (second == null) {
            return false;
        }
        // Any non-null second result beats a null first. Otherwise ranks are compared strictly:
        // first NoPassIgnore (2) with second Annotation (3) gives true, and two equal results give
        // false.
        return first == null || second.index > first.index;
    }
}

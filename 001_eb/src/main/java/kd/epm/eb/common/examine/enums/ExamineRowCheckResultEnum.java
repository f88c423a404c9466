package kd.epm.eb.common.examine.enums;

/**
 * 稽核报告行的结果，序号越大越差。
 */
public enum ExamineRowCheckResultEnum {
    /** 通过 */
    Pass(0),
    /** 不通过已批注 */
    Annotation(1),
    /** 不通过 */
    NoPass(2);

    private final int index;

    ExamineRowCheckResultEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}

package kd.epm.eb.common.enums;

/**
 * Kind of process a report is filled in for (eb_approvebill.rptProcessType, the "processType"
 * parameter of the report forms): a task process of a task list, or a report process of a report
 * scheme; rules and examine checks read variable values as processes of their own kinds. The
 * number is the index as text, as the bills keep it.
 */
public enum ProcessTypeEnum {

    /** 任务 */
    TASK(1),
    /** 报表 */
    REPORT(2),
    /** 规则 */
    RULE(3),
    /** 审核 */
    EXAMINE(4);

    private final int index;

    ProcessTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getNumber() {
        // The decimal text of the index, so TASK is "1" and EXAMINE is "4".
        return String.valueOf(index);
    }

    /** The process type of the number, or null. */
    public static ProcessTypeEnum getProcessTypeByNumber(String number) {
        for (ProcessTypeEnum type : values()) {
            // An exact text match, so "01" does not find TASK. A null or unknown number gives
            // null.
            if (type.getNumber().equals(number)) {
                return type;
            }
        }
        return null;
    }
}

package kd.epm.eb.common.enums;

/**
 * Kind of process an approval bill was raised for (eb_approvebill.rptProcessType): a task process
 * of a task list, or a report process of a report scheme.
 */
public enum ProcessTypeEnum {

    /** 报表 */
    REPORT(2);

    private final int index;

    ProcessTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}

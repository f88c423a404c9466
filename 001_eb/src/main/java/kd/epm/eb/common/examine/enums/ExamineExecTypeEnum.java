package kd.epm.eb.common.examine.enums;

/**
 * 稽核执行的场景。
 */
public enum ExamineExecTypeEnum {
    /** 列表中检查 */
    CheckInList,
    /** 上报时检查 */
    Commit;

}

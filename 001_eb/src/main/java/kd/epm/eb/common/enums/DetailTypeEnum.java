package kd.epm.eb.common.enums;

/**
 * Where a distribution detail is asked from: the template distribution, or the task distribution.
 */
public enum DetailTypeEnum {

    /** 模板分配 */
    TEMPLATEDIS("0"),
    /** 任务分配 */
    TASKDIS("1");

    /**
     * The code passed with a detail request: "0" for template, "1" for task distribution.
     */
    private final String number;

    DetailTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

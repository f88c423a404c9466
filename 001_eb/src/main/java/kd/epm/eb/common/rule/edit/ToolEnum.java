package kd.epm.eb.common.rule.edit;

/**
 * Tools of the rule formula editor; the name is the text written after '@' in a formula (e.g. @SumRange).
 */
public enum ToolEnum {
    SumRange("SumRange");

    /**
     * For SumRange this equals name(), but the two may differ for a new constant.
     */
    private final String name;

    ToolEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

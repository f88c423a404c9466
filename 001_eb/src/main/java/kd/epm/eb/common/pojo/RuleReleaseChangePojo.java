/*
 * Links the rule being released, by id and by number, to the id of the rule that results, so one
 * object records one before-and-after pair. The number is kept only for the input rule.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * A rule released over its origin: the edited rule (input) and the rule it becomes (output).
 */
public class RuleReleaseChangePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long inputRuleIdLong;
    private String inputRuleNumberString;
    /**
     * Boxed, so it stays null until the resulting rule's id is set.
     */
    private Long outputRuleIdLong;

    public Long getInputRuleIdLong() {
        return inputRuleIdLong;
    }

    public void setInputRuleIdLong(Long inputRuleIdLong) {
        this.inputRuleIdLong = inputRuleIdLong;
    }

    public String getInputRuleNumberString() {
        return inputRuleNumberString;
    }

    public void setInputRuleNumberString(String inputRuleNumberString) {
        this.inputRuleNumberString = inputRuleNumberString;
    }

    public Long getOutputRuleIdLong() {
        return outputRuleIdLong;
    }

    public void setOutputRuleIdLong(Long outputRuleIdLong) {
        this.outputRuleIdLong = outputRuleIdLong;
    }
}

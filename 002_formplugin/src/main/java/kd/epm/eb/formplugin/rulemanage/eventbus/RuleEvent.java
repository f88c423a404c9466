/*
 * Carries a model id and an event type from the code that posts it to the event-bus listener. Both
 * values are set through plain setters and may be null.
 */
package kd.epm.eb.formplugin.rulemanage.eventbus;

public class RuleEvent {

    private Long modelIdLong;

    private RuleEventTypeEnum ruleEventTypeEnum;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public RuleEventTypeEnum getRuleEventTypeEnum() {
        return ruleEventTypeEnum;
    }

    public void setRuleEventTypeEnum(RuleEventTypeEnum ruleEventTypeEnum) {
        this.ruleEventTypeEnum = ruleEventTypeEnum;
    }
}

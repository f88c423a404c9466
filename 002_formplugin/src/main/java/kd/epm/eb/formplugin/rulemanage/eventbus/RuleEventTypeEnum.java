/*
 * Lists the event kinds a RuleEvent can carry; ADD_DIMENSION is the single constant.
 */
package kd.epm.eb.formplugin.rulemanage.eventbus;

public enum RuleEventTypeEnum {

    /**
     * 新增维度
     * 1新增一个none维度,前端rule_dim要补偿一个数据
     */

    ADD_DIMENSION ;
}

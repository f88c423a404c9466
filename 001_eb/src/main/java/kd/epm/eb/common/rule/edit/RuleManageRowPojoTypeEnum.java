/*
 * Holds a single rule-row type, BATCH.
 */
package kd.epm.eb.common.rule.edit;

public enum RuleManageRowPojoTypeEnum {
    BATCH;
}

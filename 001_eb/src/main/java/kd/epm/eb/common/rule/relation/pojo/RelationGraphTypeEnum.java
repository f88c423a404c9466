/*
 * Three graph kinds with no fields or methods. Only their names and declaration order tell them
 * apart.
 */
package kd.epm.eb.common.rule.relation.pojo;

public enum RelationGraphTypeEnum {
    BACKGROUND_COLOR,
    RULE_MEMBER,
    RULE_NUMBER;
}

/*
 * Two kinds of tracking, CELL and NODE, with no data beyond the constant names.
 */
package kd.epm.eb.common.rule.relation.pojo;

public enum RelationGraphDataTrackingTypeEnum {
    CELL,
    NODE;
}

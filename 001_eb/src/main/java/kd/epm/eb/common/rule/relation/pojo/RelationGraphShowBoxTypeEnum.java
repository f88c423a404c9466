/*
 * Two show box kinds, CONTEXTMENU and MOURCE, with no data beyond the constant names.
 */
package kd.epm.eb.common.rule.relation.pojo;

public enum RelationGraphShowBoxTypeEnum {
    CONTEXTMENU,
    MOURCE;
}

/*
 * Marker interface with no methods, implemented by both the judge and the multi-result condition
 * types.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

public interface IConditionData {
}

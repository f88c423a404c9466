/*
 * Plain holder for a source object id, a target object id, a trigger id and a table name. It is
 * filled either through setters after the empty constructor or all at once through the
 * four-argument one.
 */
package kd.epm.eb.business.dataintegration.entity;

public class DataIntegrationPlan {

    private Long srcObjId;

    private Long targetObjId;

    private Long triggerId;

    private String  tableName;

    public DataIntegrationPlan() {
    }

    /**
     * Arguments go source, target, trigger, table; the three Long ids share one type, so swapped
     * ids still compile.
     */
    public DataIntegrationPlan(Long srcObjId, Long targetObjId,Long triggerId, String tableName ) {
        this.srcObjId = srcObjId;
        this.targetObjId = targetObjId;
        this.triggerId =triggerId;
        this.tableName = tableName;
    }

    public Long getTargetObjId() {
        return targetObjId;
    }

    public void setTargetObjId(Long targetObjId) {
        this.targetObjId = targetObjId;
    }

    public Long getSrcObjId() {
        return srcObjId;
    }

    public void setSrcObjId(Long srcObjId) {
        this.srcObjId = srcObjId;
    }

    public Long getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(Long triggerId) {
        this.triggerId = triggerId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}

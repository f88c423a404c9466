/*
 * Carries the parameters for opening one rule batch: its id, the model id and the name of an
 * OpenRuleBatchPojoTypeEnum constant as the mode; each setter returns this so the object can be
 * built in one chained expression.
 */
package kd.epm.eb.formplugin.rulebatch;

public class OpenRuleBatchPojo {
    private Long ruleBatchIdLong;
    private Long modelIdLong;
    private String typeString;

    public Long getRuleBatchIdLong() {
        return ruleBatchIdLong;
    }

    public OpenRuleBatchPojo setRuleBatchIdLong(Long ruleBatchIdLong) {
        this.ruleBatchIdLong = ruleBatchIdLong;
        return this;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public OpenRuleBatchPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }

    public OpenRuleBatchPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }
}

// Stand-in for the host platform: a common filter column over a base data entity (its items are the entity's rows).
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;

    public CommonBaseDataFilterColumn() {
    }

    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}

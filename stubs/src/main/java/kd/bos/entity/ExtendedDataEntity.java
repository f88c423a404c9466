// Stand-in for the host platform: a data entity (bill head or entry row) found in a set of bills.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** A property of the row (null when it has none). */
    public Object getValue(String propertyName) {
        return dataEntity.containsProperty(propertyName) ? dataEntity.get(propertyName) : null;
    }
}

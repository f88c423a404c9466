// Stand-in for the host platform: writes data objects straight to the entity store (no operation, no plugins).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.EntityStore;

public class BusinessDataWriter {
    /** Saves the objects (given ids when they have none); answers them. */
    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            EntityStore.save((DynamicObject) o);
        }
        return dataEntities;
    }

    /** Deletes the records of the entity with the given ids. */
    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            EntityStore.delete(type.getName(), pk);
        }
    }
}

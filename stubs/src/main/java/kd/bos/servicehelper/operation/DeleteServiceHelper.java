// Stand-in for the host platform: deletes data entities from the in-memory entity store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return EntityStore.delete(entity, filters);
    }

    /** Deletes the records of the type with the given ids; returns how many there were. */
    public static int delete(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] ids) {
        int n = 0;
        for (Object id : ids) {
            if (EntityStore.delete(type.getName(), id)) {
                n++;
            }
        }
        return n;
    }
}

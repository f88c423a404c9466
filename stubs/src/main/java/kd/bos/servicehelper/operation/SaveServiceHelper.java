// Stand-in for the host platform: saves data entities into the in-memory entity store.
package kd.bos.servicehelper.operation;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;

public class SaveServiceHelper {
    /** Saves the entities and returns them saved (with their ids), as the host does. */
    public static Object[] save(DynamicObject[] objs) {
        DynamicObject[] saved = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            EntityStore.save(objs[i]);
            saved[i] = objs[i];
        }
        return saved;
    }

    /** Saves with an operate option (the stand-in's save takes no options). */
    public static Object[] save(DynamicObject[] objs, kd.bos.dataentity.OperateOption option) {
        return save(objs);
    }

    /** Saves data entities of the type. */
    public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] objs) {
        DynamicObject[] entities = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            entities[i] = (DynamicObject) objs[i];
        }
        return save(entities);
    }

    public static Object[] save(Collection<DynamicObject> objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    /** Writes the properties that were set into the stored records. */
    public static void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            EntityStore.update(obj);
        }
    }

    public static void update(DynamicObject obj) {
        EntityStore.update(obj);
    }
}

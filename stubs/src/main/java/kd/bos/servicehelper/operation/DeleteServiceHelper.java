// Stand-in for the host platform: deletes data entities from the in-memory entity store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return EntityStore.delete(entity, filters);
    }
}

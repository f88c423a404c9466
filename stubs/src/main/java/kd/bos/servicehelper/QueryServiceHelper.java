// Stand-in for the host platform: queries over the in-memory entity store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.MemDataSet;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = EntityStore.query(entity, select, filters, orderBy, top);
        return new DynamicObjectCollection(new DynamicObjectType(entity), null, rows);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        return query(entity, select, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityStore.list(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return EntityStore.find(entity, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = EntityStore.parseSelect(select);
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i)[1];
        }
        List<DynamicObject> rows = EntityStore.query(entity, select, filters, orderBy, top);
        return names.length == 0 ? MemDataSet.ofRows(rows) : MemDataSet.of(names, rows);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject d : EntityStore.query(entity, "id", filters, orderBy, top)) {
            ids.add(d.get("id"));
        }
        return ids;
    }
}

// Stand-in for the host platform: the entity metadata cache; an entity type is known by its name.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, name -> kd.bos.stub.EntityTables.declare(new MainEntityType(name)));
    }

    private static final Map<Long, kd.bos.entity.botp.runtime.TableDefine> TABLES = new ConcurrentHashMap<>();

    /** A form's entity type by the form's id (ids and numbers are the same in this stand-in). */
    public static MainEntityType getDataEntityTypeById(String id) {
        return getDataEntityType(id);
    }

    /** Makes a link table known under its id. */
    public static void registerTableDefine(kd.bos.entity.botp.runtime.TableDefine table) {
        TABLES.put(table.getTableId(), table);
    }

    /**
     * A link table by id: one registered, else a record of the store's {@code botp_tabledefine}
     * (id, entitynumber, entitykey, tablename), else null.
     */
    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(Long tableId) {
        if (tableId == null) {
            return null;
        }
        kd.bos.entity.botp.runtime.TableDefine t = TABLES.get(tableId);
        if (t != null) {
            return t;
        }
        kd.bos.dataentity.entity.DynamicObject d = kd.bos.stub.EntityStore.find("botp_tabledefine", tableId);
        if (d == null) {
            return null;
        }
        t = new kd.bos.entity.botp.runtime.TableDefine(tableId, d.getString("entitynumber"), d.getString("entitykey"), d.getString("tablename"));
        TABLES.put(tableId, t);
        return t;
    }
}

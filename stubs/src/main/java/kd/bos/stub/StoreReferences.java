// Stand-in for the host platform: a reference property saved with a bare id is stored as the referenced record, as
// the host keeps a base data field's id and reads the record back on load.
package kd.bos.stub;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

final class StoreReferences {
    private StoreReferences() {
    }

    /** Puts the referenced record in place of each bare id that a reference property of the record (or of its entries' rows) holds. */
    static void resolve(DynamicObject record) {
        resolve(record, false);
    }

    /** An entry row (and its sub-entries' rows) resolves only the reference properties its own type declares. */
    private static void resolve(DynamicObject record, boolean row) {
        String entity = record.getDataEntityType().getName();
        for (Map.Entry<String, Object> e : record.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(r -> resolve(r, true));
                continue;
            }
            if ("id".equals(e.getKey()) || StoreValues.id(v) == null || v instanceof DynamicObject) {
                continue;
            }
            String base = row ? declared(record.getDataEntityType().getProperty(e.getKey())) : baseEntity(record, entity, e.getKey());
            DynamicObject ref = base == null ? null : EntityStore.find(base, v);
            if (ref != null) {
                e.setValue(ref);
            }
        }
    }

    /**
     * The entity a property references, as the stand-in knows it: the record's type or the entity's cached type
     * declares it, a registry form of the entity declares the field, or a stored record of the entity holds a
     * record under it. Null when nothing says so.
     */
    private static String baseEntity(DynamicObject record, String entity, String field) {
        String declared = declared(record.getDataEntityType().getProperty(field));
        if (declared == null) {
            declared = declared(EntityMetadataCache.getDataEntityType(entity).getProperty(field));
        }
        if (declared != null) {
            return declared;
        }
        for (FormRegistry.FormDef def : FormRegistry.all()) {
            String base = def.basedata.get(field);
            if (entity.equals(def.entity == null ? def.formId : def.entity) && base != null && !base.endsWith("[]")) {
                return base;
            }
        }
        for (DynamicObject stored : EntityStore.list(entity)) {
            if (StoreValues.get(stored, field) instanceof DynamicObject) {
                return ((DynamicObject) StoreValues.get(stored, field)).getDataEntityType().getName();
            }
        }
        return null;
    }

    private static String declared(IDataEntityProperty property) {
        return property instanceof BasedataProp && !(property instanceof MulBasedataProp)
                ? ((BasedataProp) property).getBaseEntityId() : null;
    }
}

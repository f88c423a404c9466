// Stand-in for the host platform: reads the metadata of forms and entities (ids are the numbers here), from the forms registry.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.FormRegistry;

public final class MetadataDao {
    private MetadataDao() {
    }

    /** The metadata id of a form or entity number (the number itself). */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** A form's metadata (its entity from its registry line) or an entity's metadata. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Entity) {
            return new EntityMetadata();
        }
        FormMetadata form = new FormMetadata();
        FormRegistry.FormDef def = FormRegistry.get(id);
        form.setEntityId(def != null && def.entity != null ? def.entity : id);
        return form;
    }
}

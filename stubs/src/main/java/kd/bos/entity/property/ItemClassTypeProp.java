// Stand-in for the host platform: a field property of a form's entity, holding a String.
package kd.bos.entity.property;

public class ItemClassTypeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public ItemClassTypeProp() {
        super(null, String.class);
    }

    public ItemClassTypeProp(String name) {
        super(name, String.class);
    }

    /** The base data types the field may name, by entity number (every entity of the stand-in can be named). */
    private final java.util.Map<String, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType> itemTypes = new java.util.LinkedHashMap<String, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType>() {
        private static final long serialVersionUID = 1L;

        @Override
        public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType get(Object key) {
            if (key instanceof String && !containsKey(key)) {
                put((String) key, kd.bos.entity.EntityMetadataCache.getDataEntityType((String) key));
            }
            return super.get(key);
        }
    };

    public java.util.Map<String, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType> getItemTypes() {
        return itemTypes;
    }
}

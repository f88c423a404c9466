// Stand-in for the host platform: an entity type of a form (its main entity or an entry).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType(String name) {
        super(name);
    }

    /** A property by name, or by a path such as {@code org.name} through reference and entry properties; null if none. */
    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String path) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = this;
        String[] parts = path.split("\\.");
        kd.bos.dataentity.metadata.IDataEntityProperty p = null;
        for (int i = 0; i < parts.length; i++) {
            if (type == null) {
                return null;
            }
            p = type.getProperties().get(parts[i]);
            if (p == null) {
                return null;
            }
            if (p instanceof kd.bos.entity.property.BasedataProp) {
                type = ((kd.bos.entity.property.BasedataProp) p).getComplexType();
            } else if (p instanceof kd.bos.entity.property.EntryProp) {
                type = ((kd.bos.entity.property.EntryProp) p).getItemType();
            } else {
                type = null;
            }
        }
        return p;
    }

    /** Builds the name index of the properties; lookups here are by name already, so nothing is kept. */
    public void createPropIndexs() {
    }
}

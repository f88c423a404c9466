// Stand-in for the host platform: the main entity type of a form or bill.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    private String mainOrg;

    /**
     * This type and the row types of its entries (and their sub-entries), by name. An entry whose row type is a
     * plain type is given an EntryType of the same name holding the same properties.
     */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> out = new java.util.LinkedHashMap<>();
        out.put(getName(), this);
        collectEntries(this, out);
        return out;
    }

    private static void collectEntries(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, java.util.Map<String, EntityType> out) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                kd.bos.entity.property.EntryProp entry = (kd.bos.entity.property.EntryProp) p;
                EntryType rowType = entry.asEntryType();
                if (!out.containsKey(entry.getName())) {
                    out.put(entry.getName(), rowType);
                    collectEntries(rowType, out);
                }
            }
        }
    }

    /** The main org field of the entity: the one set, else an "org" property when the type has one. */
    public String getMainOrg() {
        if (mainOrg != null) {
            return mainOrg;
        }
        return getProperties().containsKey("org") ? "org" : null;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}

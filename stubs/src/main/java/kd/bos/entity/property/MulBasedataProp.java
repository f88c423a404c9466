// Stand-in for the host platform: a multi-select base data field (rows holding fbasedataid / fbasedataid_id).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MulBasedataProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId, DynamicObjectCollection.class);
    }

    private kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType itemType;

    public MulBasedataProp() {
        this(null, (String) null);
    }

    /** A multi-select field whose rows are of the given type (rows hold fbasedataid). */
    public MulBasedataProp(String name, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType itemType) {
        this(name, (String) null);
        this.itemType = itemType;
    }

    /** The row type, made with pkid and fbasedataid when none was given. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getItemType() {
        if (itemType == null) {
            itemType = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(getName());
            LongProp pk = new LongProp();
            pk.setName("pkid");
            itemType.addProperty(pk);
            itemType.addProperty(getRefBaseProp());
        }
        return itemType;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }

    /** The reference property of a row (fbasedataid) to the base entity. */
    public BasedataProp getRefBaseProp() {
        if (itemType != null && itemType.getProperties().get("fbasedataid") instanceof BasedataProp) {
            BasedataProp p = (BasedataProp) itemType.getProperties().get("fbasedataid");
            if (p.getBaseEntityId() == null) {
                p.setBaseEntityId(getBaseEntityId());
            }
            return p;
        }
        return new BasedataProp("fbasedataid", getBaseEntityId());
    }
}

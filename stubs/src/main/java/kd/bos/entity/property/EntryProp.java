// Stand-in for the host platform: an entry property, a collection of rows of its item type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    /** The row type (the host's own field name, read directly by callers). */
    public DynamicObjectType _collectionItemPropertyType;

    public EntryProp() {
        super(null, DynamicObjectCollection.class);
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this._collectionItemPropertyType = itemType;
    }

    /** The row type, an EntryType of the property's name made on first ask when none was given. */
    public DynamicObjectType getItemType() {
        if (_collectionItemPropertyType == null) {
            _collectionItemPropertyType = new EntryType(getName());
        }
        return _collectionItemPropertyType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }

    public void setItemType(DynamicObjectType itemType) {
        this._collectionItemPropertyType = itemType;
    }

    /** The row type as an EntryType; a plain row type is replaced by an EntryType holding its properties. */
    public EntryType asEntryType() {
        DynamicObjectType t = getItemType();
        if (t instanceof EntryType) {
            return (EntryType) t;
        }
        EntryType e = new EntryType(t.getName());
        e.setAlias(t.getAlias());
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : t.getProperties()) {
            e.addProperty(p);
        }
        e.setParent(getParent());
        _collectionItemPropertyType = e;
        return e;
    }
}

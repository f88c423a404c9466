// Stand-in for the host platform: a base data field, holding a reference to a record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        this(name, baseEntityId, DynamicObject.class);
    }

    protected BasedataProp(String name, String baseEntityId, Class<?> propertyType) {
        super(name, propertyType);
        this.baseEntityId = baseEntityId;
    }

    /** The entity the field references. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    private kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType complexType;
    private kd.bos.dataentity.metadata.IDataEntityProperty refIdProp;
    private String refIdPropName;
    private String displayProp = "name";
    private String numberProp = "number";

    public BasedataProp() {
        this(null, null);
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of the referenced records: the one set, else the cached type of the base entity. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = kd.bos.entity.EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    public void setComplexType(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType complexType) {
        this.complexType = complexType;
        if (baseEntityId == null && complexType != null) {
            baseEntityId = complexType.getName();
        }
    }

    /** The property that holds the referenced id (named {@code <name>_id}), made on first ask. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getRefIdProp() {
        if (refIdProp == null) {
            LongProp id = new LongProp();
            id.setName(getRefIdPropName());
            refIdProp = id;
        }
        return refIdProp;
    }

    public void setRefIdProp(kd.bos.dataentity.metadata.IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public String getRefIdPropName() {
        return refIdPropName != null ? refIdPropName : getName() + "_id";
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    /** The referenced type's display (name) property, or null when the type does not declare it. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getDispProp() {
        return getComplexType() == null ? null : getComplexType().getProperties().get(displayProp);
    }

    /** The referenced type's number property, or null when the type does not declare it. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getNumbProp() {
        return getComplexType() == null ? null : getComplexType().getProperties().get(numberProp);
    }
}

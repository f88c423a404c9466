// Stand-in for the host platform: a property of a DynamicObjectType, read and written on a DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private Class<?> propertyType;

    public DynamicProperty() {
        this(null, Object.class);
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType == null ? Object.class : propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return dataEntity instanceof DynamicObject ? ((DynamicObject) dataEntity).get(name) : null;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        if (dataEntity instanceof DynamicObject) {
            ((DynamicObject) dataEntity).set(name, value);
        }
    }

    private String alias;
    private kd.bos.dataentity.entity.LocaleString displayName;
    private kd.bos.dataentity.metadata.IDataEntityType parent;
    private boolean dbIgnore;

    @Override
    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName == null ? new kd.bos.dataentity.entity.LocaleString(name) : displayName;
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    @com.fasterxml.jackson.annotation.JsonIgnore
    public kd.bos.dataentity.metadata.IDataEntityType getParent() {
        return parent;
    }

    public void setParent(kd.bos.dataentity.metadata.IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public String toString() {
        return name;
    }
}

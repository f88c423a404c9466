// Stand-in for the host platform: an entity type, known by its entity name; properties are open.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType implements Serializable, Cloneable, kd.bos.dataentity.metadata.IDataEntityType {
    private static final long serialVersionUID = 1L;
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private Map<String, DynamicProperty> registered = new LinkedHashMap<>();

    /** Declares a simple property of this type (properties stay open: any name can still be set). */
    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }

    /** A declared property, or null. */
    public DynamicProperty getProperty(String propertyName) {
        return registered.get(propertyName);
    }

    private kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection properties = new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection();
    private String alias;
    private String dbRouteKey;
    private String extendName;
    private boolean dbIgnore;
    private kd.bos.dataentity.metadata.IDataEntityType parent;

    /** Declares a property (a property of the same name is replaced) and makes this type its parent. */
    public void addProperty(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        if (property == null || property.getName() == null) {
            return;
        }
        kd.bos.dataentity.metadata.IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.set(properties.indexOf(old), property);
        } else {
            properties.add(property);
        }
        if (property instanceof DynamicProperty) {
            registered.put(property.getName(), (DynamicProperty) property);
            if (((DynamicProperty) property).getParent() == null) {
                ((DynamicProperty) property).setParent(this);
            }
        }
    }

    /** Declares a reference (base data) property. */
    public void registerComplexProperty(DynamicProperty property) {
        addProperty(property);
    }

    /** Declares an entry (collection) property. */
    public void registerCollectionProperty(DynamicProperty property) {
        addProperty(property);
    }

    public void registerProperty(DynamicProperty property) {
        addProperty(property);
    }

    @Override
    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The id property (declared on first ask when the type has none). */
    @Override
    public kd.bos.dataentity.metadata.IDataEntityProperty getPrimaryKey() {
        kd.bos.dataentity.metadata.IDataEntityProperty id = properties.get("id");
        if (id == null) {
            id = new DynamicSimpleProperty("id", Long.class, 0L);
            addProperty(id);
        }
        return id;
    }

    @Override
    public kd.bos.dataentity.entity.DynamicObject createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }

    /** The table name; the entity name when none is set. */
    @Override
    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** The type that holds this one (an entry's main entity), or null. */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public kd.bos.dataentity.metadata.IDataEntityType getParent() {
        return parent;
    }

    public void setParent(kd.bos.dataentity.metadata.IDataEntityType parent) {
        this.parent = parent;
    }

    /** A copy of this type with its own property list (the properties themselves are shared), as plugins that add fields to a form's type use it. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            DynamicObjectType copy = (DynamicObjectType) super.clone();
            copy.registered = new LinkedHashMap<>(registered);
            copy.properties = new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection();
            copy.properties.addAll(properties);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}

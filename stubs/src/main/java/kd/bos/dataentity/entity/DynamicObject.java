// Stand-in for the host platform: a data entity, a property map with its entity type.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A new object of the type with the given primary key. */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this.type = type;
        set("id", pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The names of the properties that hold a value. */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(keyOf(name));
    }

    /**
     * The name a property is kept under: the host matches property names without regard to case, so a name
     * in another case finds the property set or declared under it.
     */
    private String keyOf(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        for (String key : values.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        if (type != null && type.getProperty(name) == null) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
                if (name.equalsIgnoreCase(p.getName())) {
                    return p.getName();
                }
            }
        }
        return name;
    }

    /** Reads a property; a path such as {@code model.id} goes through reference properties. */
    public Object get(String name) {
        name = keyOf(name);
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            if (!values.containsKey(name) && type != null
                    && type.getProperty(name) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty) {
                // a declared simple property not set yet reads as its default value
                return ((kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty) type.getProperty(name)).getDefaultValue();
            }
            Object declared = values.containsKey(name) || type == null || type.getName() == null || type.getProperty(name) != null
                    ? null : kd.bos.entity.EntityMetadataCache.getDataEntityType(type.getName()).getProperty(name);
            if (declared instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty
                    && ((kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty) declared).getPropertyType() == Boolean.class) {
                // a check box its entity declares that the record does not hold (a record the launcher's data gave, a
                // query row) reads unchecked, as a stored record's does on the host
                return Boolean.FALSE;
            }
            if (!values.containsKey(name) && name.endsWith("_id")
                    && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
                // a base data field keeps the referenced record's id beside it as FIELD_id
                return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
            }
            return values.get(name);
        }
        int dot = name.indexOf('.');
        Object head = values.get(keyOf(name.substring(0, dot)));
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(name.substring(dot + 1));
        }
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = (DynamicObjectCollection) head;
            return col.isEmpty() ? null : col.get(0).get(name.substring(dot + 1));
        }
        return null;
    }

    /**
     * The value of the property at an index: of an entity whose table metadata declares its properties, at that
     * index of its type's properties, counted as the host counts them (the primary key first, a base data property
     * followed by its FIELD_id); else in the order the properties were set (a query's select order).
     */
    public Object get(int index) {
        if (type != null && !type.getProperties().isEmpty() && type.getProperties().get(0).getAlias() != null) {
            if (index == 0) {
                return values.get("id");
            }
            int at = 1;
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
                if (at++ == index) {
                    return get(p.getName());
                }
                if (p instanceof kd.bos.entity.property.BasedataProp && at++ == index) {
                    return get(p.getName() + "_id");
                }
            }
        }
        int i = 0;
        for (Object v : values.values()) {
            if (i++ == index) {
                return v;
            }
        }
        throw new IndexOutOfBoundsException("property " + index + " of " + values.size());
    }

    public Object get(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(kd.bos.dataentity.metadata.IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        name = keyOf(name);
        values.put(name, value);
        if (dataEntityState != null && dataEntityState.getFromDatabase()) {
            dataEntityState.getDirtyProperties().add(name);
        }
        if (type != null && name.indexOf('.') < 0 && type.getProperty(name) == null) {
            type.addProperty(propertyFor(name, value));
        }
    }

    /** The property a first value declares on the type: a reference, an entry, or a simple property. */
    private static kd.bos.dataentity.metadata.dynamicobject.DynamicProperty propertyFor(String name, Object value) {
        if (value instanceof DynamicObject) {
            return new kd.bos.entity.property.BasedataProp(name, ((DynamicObject) value).getDataEntityType().getName());
        }
        if (value instanceof DynamicObjectCollection) {
            return new kd.bos.entity.property.EntryProp(name, ((DynamicObjectCollection) value).getDynamicObjectType());
        }
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(name, value == null ? Object.class : value.getClass(), null);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return v == null || v.toString().isEmpty() ? 0 : Integer.parseInt(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    /** A date; one the launcher's data gives as text (yyyy-MM-dd[ HH:mm:ss]) reads as that date. */
    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return java.sql.Timestamp.valueOf(((String) v).length() == 10 ? v + " 00:00:00" : (String) v);
        }
        return (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    /** An entry property; an empty collection is made on first read. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null && name.indexOf('.') < 0) {
            // an entry the type declares has its declared row type
            Object entry = type == null ? null : type.getProperty(name);
            DynamicObjectType rowType = entry instanceof kd.bos.entity.property.EntryProp
                    ? ((kd.bos.entity.property.EntryProp) entry).getItemType() : new DynamicObjectType(name);
            DynamicObjectCollection col = new DynamicObjectCollection(rowType, this);
            set(name, col);
            return col;
        }
        return (DynamicObjectCollection) v;
    }

    private DataEntityState dataEntityState;

    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            dataEntityState = new DataEntityState();
        }
        return dataEntityState;
    }

    /** A text property as a multi-language text (a plain string is taken as the current language's text). */
    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString ls = new LocaleString();
        if (v != null) {
            ls.setLocaleValue(v.toString());
        }
        return ls;
    }

    @Override
    public String toString() {
        return type + values.toString();
    }
}

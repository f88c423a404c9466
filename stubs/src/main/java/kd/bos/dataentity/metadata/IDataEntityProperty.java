// Stand-in for the host platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    /** The property's value on a data entity. */
    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** The caption shown for the property. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }

    /** The entity type that declares the property, or null. */
    default IDataEntityType getParent() {
        return null;
    }

    /** The database column name (the property name when none is set). */
    default String getAlias() {
        return getName();
    }

    default boolean isDbIgnore() {
        return false;
    }
}

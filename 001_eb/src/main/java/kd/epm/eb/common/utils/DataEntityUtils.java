/*
 * Adds properties to entity types at run time and tidies their property lists. registerProperties
 * gives a row type a long pkid, a base data reference fbasedataid and, when the reference supplies
 * one, its id property. removeMaimEntityInvalidataPropItem clears stale entries of the same name
 * from a main entity. makeUnmodifiable then rebuilds the property index so that lookups by name
 * see the changes.
 */
package kd.epm.eb.common.utils;

import java.util.Iterator;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;

/**
 * 动态注册实体属性（运行时给表单实体加字段）的工具。
 */
public class DataEntityUtils {

    private DataEntityUtils() {
    }

    /**
     * 给多选基础资料的行类型注册属性：主键 pkid，引用基础资料的 fbasedataid 及其引用标识 fbasedataid_id。
     */
    public static void registerProperties(DynamicObjectType itemType, String baseEntityId) {
        LongProp pk = new LongProp();
        pk.setName("pkid");
        itemType.addProperty(pk);
        BasedataProp refProp = new BasedataProp("fbasedataid", baseEntityId);
        // Without cached metadata for the base entity, the reference is still added, just without
        // its complex type.
        DynamicObjectType baseType = EntityMetadataCache.getDataEntityType(baseEntityId);
        if (baseType != null) {
            refProp.setComplexType(baseType);
        }
        itemType.addProperty(refProp);
        IDataEntityProperty refIdProp = refProp.getRefIdProp();
        if (refIdProp != null) {
            itemType.addProperty(refIdProp);
        }
    }

    /**
     * 属性变更完成前后固定实体类型：重建实体的属性索引，使其后的按名查找覆盖已注册的属性。
     */
    public static void makeUnmodifiable(IDataEntityType entityType) {
        if (entityType instanceof EntityType) {
            ((EntityType) entityType).createPropIndexs();
        }
    }

    /**
     * 去掉主实体上与新属性同名的旧属性以及无名的无效属性项，只留下新注册的属性。
     */
    public static void removeMaimEntityInvalidataPropItem(MainEntityType mainEntity, IDataEntityProperty property) {
        Iterator<IDataEntityProperty> iterator = mainEntity.getProperties().iterator();
        while (iterator.hasNext()) {
            IDataEntityProperty item = iterator.next();
            // Compared by identity, so the new property itself stays even though it matches its
            // own name.
            if (item == property) {
                continue;
            }
            if (item == null || item.getName() == null || item.getName().equals(property.getName())) {
                // Removing through the iterator keeps the loop valid while the list shrinks.
                iterator.remove();
            }
        }
    }
}

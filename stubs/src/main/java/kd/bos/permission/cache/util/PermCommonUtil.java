// Stand-in for the host platform: permission helpers. The stand-in configures no special permission org fields, and
// control types come from the store's "perm_ctrltype" records (number, bizobject).
package kd.bos.permission.cache.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;
import kd.bos.stub.StoreValues;

public class PermCommonUtil {
    /** The org field the entity's permission is checked on, when one is configured; none is here, so null. */
    public static String getCheckPermOrg(String entityNum) {
        return null;
    }

    /**
     * The control type and its detail dimension type: the type number itself and the entity of its
     * "perm_ctrltype" record (the type number again when the store has no such record).
     */
    public static String[] getSuitableDimType(String ctrlTypeNumber) {
        for (DynamicObject d : EntityStore.list("perm_ctrltype")) {
            if (ctrlTypeNumber.equals(StoreValues.string(d, "number"))) {
                Object biz = StoreValues.get(d, "bizobject");
                String entity = biz instanceof DynamicObject ? StoreValues.string((DynamicObject) biz, "number") : StoreValues.string(d, "bizobject");
                return new String[] {ctrlTypeNumber, entity == null ? ctrlTypeNumber : entity};
            }
        }
        return new String[] {ctrlTypeNumber, ctrlTypeNumber};
    }

    /** The filter of a data rule's condition on the entity (an always-true filter for an empty condition). */
    public static kd.bos.orm.query.QFilter getQFilterFromFilterCondition(kd.bos.entity.MainEntityType entityType,
            kd.bos.entity.filter.FilterCondition condition) {
        kd.bos.orm.query.QFilter f = new kd.bos.entity.filter.FilterBuilder(entityType, condition).getQFilter();
        return f == null ? new kd.bos.orm.query.QFilter("1", "=", 1) : f;
    }

    /** The filter of a filter grid's condition given as JSON (see {@link #getQFilterFromFilterCondition}). */
    public static kd.bos.orm.query.QFilter getQFilterFromFilterGridJsonStr(kd.bos.entity.MainEntityType entityType, String json) {
        kd.bos.entity.filter.FilterCondition condition = json == null || json.trim().isEmpty() ? null
                : kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, kd.bos.entity.filter.FilterCondition.class);
        return getQFilterFromFilterCondition(entityType, condition);
    }
}

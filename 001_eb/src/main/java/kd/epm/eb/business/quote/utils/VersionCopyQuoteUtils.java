/*
 * Turns version copy objects into member quote records and saves them all in one call through the
 * inherited saveQuote. For each object with a model id it records several things, each under the
 * VersionCopy resource with the object's own id as resource id. These are the business model, the
 * source and target version members, the data type and period members, and the source and target
 * audit trail entries. The model cache and dimension map are reloaded only when the model id
 * differs from the previous object's. Any record whose system dimension is missing from the
 * model's dimension map is dropped.
 */
package kd.epm.eb.business.quote.utils;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

public class VersionCopyQuoteUtils extends BaseQuoteUtils {

    /**
     * Each call builds a new helper; it holds no state between calls.
     */
    public static VersionCopyQuoteUtils get() {
        return new VersionCopyQuoteUtils();
    }

    public void saveMemberQuote(DynamicObject[] objects) {
        if (objects == null || objects.length == 0) {
            return;
        }
        List<MemberQuoteDao> quotes = new LinkedList<>();
        Set<Long> memberIds = new LinkedHashSet<>();
        IModelCacheHelper modelCache = null;
        Map<String, Dimension> dimensionMap = null;
        for (DynamicObject versionCopy : objects) {
            Long resourceId = versionCopy.getLong("id");
            Long modelId = versionCopy.getLong("model_id");
            // Objects whose model id IDUtils reports as null add no records at all.
            if (IDUtils.isNull(modelId)) {
                continue;
            }
            // The cache is fetched only when the model changes. For objects with models A, A, B, A
            // it is fetched three times, so input grouped by model needs fewer lookups.
            if (modelCache == null || modelId.compareTo(modelCache.getModelobj().getId()) != 0) {
                modelCache = ModelCacheContext.getOrCreate(modelId);
                dimensionMap = modelCache.getDimensionMap();
            }
            DynamicObject obj = versionCopy.getDynamicObject("businessmodel");
            // busModelId stays null when no business model is set. The records below still pass it
            // in that case.
            Long busModelId = obj != null ? obj.getLong("id") : null;
            if (IDUtils.isNotNull(busModelId)) {
                // Stores the business model id as the member, typed BUSINESS_MODEL. Zero takes the
                // two places where the other records pass the business model id and the dimension
                // id.
                quotes.add(new MemberQuoteDao(modelId, 0L, 0L, busModelId,
                        MemberTypeEnum.BUSINESS_MODEL, MemberQuoteResourceEnum.VersionCopy, resourceId));
            }
            obj = versionCopy.getDynamicObject("srcversion");
            if (obj != null) {
                // If the model's dimension map has no Version dimension, the source version record
                // is dropped; the same holds for the target.
                Dimension dimension = dimensionMap.get(SysDimensionEnum.Version.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), obj.getLong("id"),
                            MemberQuoteResourceEnum.VersionCopy, resourceId));
                }
            }
            obj = versionCopy.getDynamicObject("tarversion");
            if (obj != null) {
                Dimension dimension = dimensionMap.get(SysDimensionEnum.Version.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), obj.getLong("id"),
                            MemberQuoteResourceEnum.VersionCopy, resourceId));
                }
            }
            DynamicObjectCollection entries = versionCopy.getDynamicObjectCollection("ent_datatype");
            if (entries != null && !entries.isEmpty()) {
                memberIds.clear();
                for (DynamicObject dataTypeEntry : entries) {
                    // A data type entry may hold a referenced object or a bare Long id. Values of
                    // any other type are ignored.
                    Object value = dataTypeEntry.get("datatype");
                    if (value instanceof DynamicObject) {
                        memberIds.add(((DynamicObject) value).getLong("id"));
                    } else if (value instanceof Long) {
                        memberIds.add((Long) value);
                    }
                }
                // All data type ids of this object go into one record rather than one record per
                // member.
                Dimension dimension = dimensionMap.get(SysDimensionEnum.DataType.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), memberIds,
                            MemberQuoteResourceEnum.VersionCopy, resourceId));
                }
            }
            entries = versionCopy.getDynamicObjectCollection("ent_period");
            if (entries != null && !entries.isEmpty()) {
                memberIds.clear();
                for (DynamicObject periodEntry : entries) {
                    // Reads the id of the period object each entry references.
                    memberIds.add(periodEntry.getDynamicObject("period").getLong("id"));
                }
                Dimension dimension = dimensionMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), memberIds,
                            MemberQuoteResourceEnum.VersionCopy, resourceId));
                }
            }
            entries = versionCopy.getDynamicObjectCollection("ent_srctrial");
            if (entries != null && !entries.isEmpty()) {
                memberIds.clear();
                for (DynamicObject srcTrialEntry : entries) {
                    // Audit trail entries use each entry's own id, unlike the data type and period
                    // entries, which read a referenced object's id.
                    memberIds.add(srcTrialEntry.getLong("id"));
                }
                Dimension dimension = dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), memberIds,
                            MemberQuoteResourceEnum.VersionCopy, resourceId));
                }
            }
            entries = versionCopy.getDynamicObjectCollection("ent_tartrial");
            if (entries != null && !entries.isEmpty()) {
                memberIds.clear();
                for (DynamicObject tarTrialEntry : entries) {
                    memberIds.add(tarTrialEntry.getLong("id"));
                }
                // Source and target trail ids both land under the AuditTrail dimension, in
                // separate records.
                Dimension dimension = dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), memberIds,
                            MemberQuoteResourceEnum.VersionCopy, resourceId));
                }
            }
        }
        // Saves every object's records in a single call with no batching; an empty list sends
        // nothing.
        saveQuote(quotes);
    }

}

package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * The custom property values of one model, read from eb_custompropertyvalue when the cache is
 * made, keyed by value id.
 */
public class MemberPropCache {

    /**
     * The values are read only once, in the constructor. Later changes in eb_custompropertyvalue
     * show up only after MemberPropCacheService.rebulid.
     */
    private final Long modelId;
    private final Map<Long, CustomPropertyValue> propertyValues = new HashMap<>(16);

    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
        load();
    }

    private void load() {
        QFilter filter = new QFilter("property.model", "=", modelId);
        // Rows of one property share a single CustomProperty object, so getProperty returns the
        // same instance that the values carry.
        Map<Long, CustomProperty> properties = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_custompropertyvalue",
                "id,number,name,property.id,property.number,property.name", filter.toArray())) {
            long propId = row.getLong("property.id");
            CustomProperty property = properties.computeIfAbsent(propId,
                    k -> new CustomProperty(k, row.getString("property.number"), row.getString("property.name")));
            long id = row.getLong("id");
            propertyValues.put(id, new CustomPropertyValue(id, row.getString("number"), row.getString("name"), property));
        }
    }

    /**
     * The property value with the given id, or null when the model has none with it.
     */
    public CustomPropertyValue getPropertyValue(Long id) {
        return id == null ? null : propertyValues.get(id);
    }

    /**
     * The value (by number) of the custom property (by number) of the dimension; null when there
     * is none. Property numbers are unique within the model, so the property number picks the
     * dimension's property.
     */
    public CustomPropertyValue getPropertyValue(String dimNumber, String propNumber, String valueNumber) {
        // This scans every value of the model and returns the first match in HashMap order.
        // dimNumber takes no part in the match. The answer is unique only because property numbers
        // are unique within the model.
        for (CustomPropertyValue value : propertyValues.values()) {
            if (value.getProp() != null && value.getProp().getNumber().equals(propNumber) && value.getNumber().equals(valueNumber)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The value written as "dimension number!property number!value number", or null when there is none.
     */
    public CustomPropertyValue getPropertyValue(String longNumber) {
        // Parts are split on "!". With "D!P!V", P is the property and V the value. With more
        // parts, only the last two count, so "D!X!P!V" looks up P and V. Null, or fewer than three
        // parts, gives null.
        String[] parts = longNumber == null ? new String[0] : longNumber.split("!");
        return parts.length < 3 ? null : getPropertyValue(parts[0], parts[parts.length - 2], parts[parts.length - 1]);
    }

    /**
     * The custom property with the given id, or null when no value of the model's has it.
     */
    public CustomProperty getProperty(Long propertyId) {
        for (CustomPropertyValue value : propertyValues.values()) {
            // A null propertyId never matches, so it returns null.
            if (value.getProp() != null && value.getProp().getId().equals(propertyId)) {
                return value.getProp();
            }
        }
        return null;
    }

    /**
     * The values of the custom property.
     */
    public List<CustomPropertyValue> getPropertyValuesByProp(Long propertyId) {
        // Never null, empty when nothing matches. The order follows HashMap iteration, not any
        // tree order.
        List<CustomPropertyValue> values = new ArrayList<>(8);
        for (CustomPropertyValue value : propertyValues.values()) {
            if (value.getProp() != null && value.getProp().getId().equals(propertyId)) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * The members of the dimension that carry the property value (their propertyentry), in tree order.
     */
    public List<Member> getMembersByPropValues(Long dimensionId, Long propertyValueId) {
        return getMembersByPropValues(dimensionId, null, propertyValueId);
    }

    /**
     * The members of the dimension's view (the dimension itself when no view) that carry the
     * property value, in tree order.
     */
    public List<Member> getMembersByPropValues(Long dimensionId, Long viewId, Long propertyValueId) {
        // An unknown dimension, or one with no member entity, gives an empty list without running
        // a query.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = cache.getDimension(dimensionId);
        List<Member> members = new ArrayList<>(16);
        if (dimension == null || dimension.getMemberModel() == null) {
            return members;
        }
        // The query only picks member ids. The Member objects and their order come from the
        // dimension cache walk below. A member that matches in the database but is missing from
        // the cache or the view is left out.
        QFilter filter = new QFilter("dimension", "=", dimensionId);
        filter.and("propertyentry.propertyvalue", "=", propertyValueId);
        // A member with several matching property entries can come back as several rows; the set
        // keeps its id once.
        java.util.Set<Long> ids = new java.util.HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(dimension.getMemberModel(), "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        for (Member member : dimension.getAllMembers(viewId)) {
            if (ids.contains(member.getId())) {
                members.add(member);
            }
        }
        return members;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * The numbers of the members of the dimension that carry the property value written as a long
     * number (property number!value number).
     */
    public java.util.Set<String> getRefMembersByLongNumber(String dimNumber, String longNumber) {
        // LinkedHashSet keeps the first-seen order. It holds a member number once even when
        // several matching values point to it.
        java.util.Set<String> numbers = new java.util.LinkedHashSet<>(16);
        if (longNumber == null) {
            return numbers;
        }
        // "P!V" matches value V of property P. A bare "V" matches value V under any property. Only
        // the last two parts are read, so "A!P!V" is taken as P and V.
        String[] parts = longNumber.split("!");
        String valueNumber = parts[parts.length - 1];
        String propNumber = parts.length > 1 ? parts[parts.length - 2] : null;
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (dimension == null) {
            return numbers;
        }
        // Each matching value runs its own member query through getMembersByPropValues.
        for (CustomPropertyValue value : propertyValues.values()) {
            if (valueNumber.equals(value.getNumber()) && (propNumber == null
                    || value.getProp() != null && propNumber.equals(value.getProp().getNumber()))) {
                for (Member member : getMembersByPropValues(dimension.getId(), value.getId())) {
                    numbers.add(member.getNumber());
                }
            }
        }
        return numbers;
    }

    /**
     * The custom property (by number) of the dimension (by number), or null when it has none.
     */
    public CustomProperty getProperty(String dimNumber, String propNumber) {
        // Unlike the other lookups, this one reads eb_customproperty on every call instead of
        // using the cached values, and it also filters by dimension number.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension.number", "=", dimNumber);
        filter.and("number", "=", propNumber);
        DynamicObject row = QueryServiceHelper.queryOne("eb_customproperty", "id,number,name", filter.toArray());
        return row == null ? null : new CustomProperty(row.getLong("id"), row.getString("number"), row.getString("name"));
    }

    /**
     * The model's property value written as "dimension number!property number!value number", or null
     * when there is none.
     */
    public static CustomPropertyValue getCustomPropertyValue(Long modelId, String longNumber) {
        // Same reading as getPropertyValue(String): at least three parts, and the last two are the
        // property and the value. This builds the model's cache if it does not exist yet.
        String[] parts = longNumber == null ? new String[0] : longNumber.split("!");
        if (parts.length < 3) {
            return null;
        }
        return kd.epm.eb.common.cache.propertycache.MemberPropCacheService.getOrCreate(modelId)
                .getPropertyValue(parts[0], parts[parts.length - 2], parts[parts.length - 1]);
    }

    /**
     * The members that carry the model's property value, in tree order of its property's dimension;
     * empty when the value is null.
     */
    public static List<Member> getMembersByPropValues(Long modelId, CustomPropertyValue propertyValue) {
        if (propertyValue == null || propertyValue.getProp() == null) {
            return new ArrayList<>(0);
        }
        // The cached property carries no dimension, so the dimension is read from
        // eb_customproperty. A property missing there gives an empty list.
        DynamicObject property = QueryServiceHelper.queryOne("eb_customproperty", "dimension",
                new QFilter("id", "=", propertyValue.getProp().getId()).toArray());
        if (property == null) {
            return new ArrayList<>(0);
        }
        return kd.epm.eb.common.cache.propertycache.MemberPropCacheService.getOrCreate(modelId)
                .getMembersByPropValues(property.getLong("dimension"), propertyValue.getId());
    }

    /**
     * The numbers of the members that carry the model's property value written as "dimension
     * number!property number!value number".
     */
    public static java.util.Set<String> getMembersByPropValues(Long modelId, String longNumber) {
        // A limit of 2 splits at the first "!" only. "D!P!V" becomes "D" and "P!V", and
        // getRefMembersByLongNumber reads "P!V" as property and value. "D!V" matches V under any
        // property.
        String[] parts = longNumber == null ? new String[0] : longNumber.split("!", 2);
        if (parts.length < 2) {
            return new java.util.LinkedHashSet<>(0);
        }
        return kd.epm.eb.common.cache.propertycache.MemberPropCacheService.getOrCreate(modelId)
                .getRefMembersByLongNumber(parts[0], parts[1]);
    }

    /**
     * The members of the dimension (by number) that carry the value (by number) of the property (by
     * number), in tree order; empty when there is no such value.
     */
    public static List<Member> getMembersByPropValues(Long modelId, String dimNumber, String propNumber, String valueNumber) {
        MemberPropCache cache = kd.epm.eb.common.cache.propertycache.MemberPropCacheService.getOrCreate(modelId);
        CustomPropertyValue value = cache.getPropertyValue(dimNumber, propNumber, valueNumber);
        // The value match ignores the dimension, but the members are always taken from the
        // dimension named here.
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (value == null || dimension == null) {
            return new ArrayList<>(0);
        }
        return cache.getMembersByPropValues(dimension.getId(), value.getId());
    }
}

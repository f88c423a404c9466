package kd.epm.eb.common.cache.propertycache.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * The custom property values of one model, read from eb_custompropertyvalue when the cache is
 * made, keyed by value id.
 */
public class MemberPropCache {

    private final Long modelId;
    private final Map<Long, CustomPropertyValue> propertyValues = new HashMap<>(16);

    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
        load();
    }

    private void load() {
        QFilter filter = new QFilter("property.model", "=", modelId);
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
}

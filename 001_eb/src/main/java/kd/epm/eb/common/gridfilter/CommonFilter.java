package kd.epm.eb.common.gridfilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.form.control.FilterGrid;

/**
 * Filter grid support for plugins that let the user set a condition on a bill: the columns a grid
 * offers for an entity, and the condition the user set in it.
 */
public interface CommonFilter {

    /**
     * The filter columns of the entity's simple fields (not entries, not the primary key): field
     * name, caption and value type of each.
     */
    default List<Map<String, Object>> getFilterFields(MainEntityType entityType) {
        // A null entity gives an empty, modifiable list rather than null.
        List<Map<String, Object>> columns = new ArrayList<>(16);
        if (entityType == null) {
            return columns;
        }
        IDataEntityProperty primaryKey = entityType.getPrimaryKey();
        for (IDataEntityProperty property : entityType.getProperties()) {
            // The primary key is matched by identity. Collection-typed properties (entries) are
            // skipped, while a property of unknown type is kept.
            if (property == primaryKey || property.getPropertyType() != null
                    && Iterable.class.isAssignableFrom(property.getPropertyType())) {
                continue;
            }
            Map<String, Object> column = new HashMap<>(4);
            column.put("fieldName", property.getName());
            column.put("caption", property.getDisplayName());
            // The simple class name, e.g. "String" or "BigDecimal"; null when the property has no
            // type.
            column.put("type", property.getPropertyType() == null ? null : property.getPropertyType().getSimpleName());
            columns.add(column);
        }
        return columns;
    }

    /** The condition set in the filter grid for the entity, described by the entity number. */
    default FlexBDValueCondition filterConditionValue(FilterGrid filterGrid, String entityNumber) {
        // Read from the grid's current state, so this is the condition as the user has set it so
        // far.
        FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
        return new FlexBDValueCondition(condition, new LocaleString(entityNumber));
    }
}

/*
 * One entry row stored as a flat map from column key to value. Jackson's any-setter turns every
 * JSON property into a map entry when reading, and the any-getter writes each entry back as a
 * top-level property.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

/**
 * 分录一行数据的简单形式：列标识 - 值（JSON 中即为平铺的键值）。
 */
public class SimpleDynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A HashMap, so key order is not kept; getValues hands out this live map, so changes made
     * through it alter the row.
     */
    private final Map<String, Object> values = new HashMap<>(16);

    public Object getValue(String key) {
        return values.get(key);
    }

    @JsonAnySetter
    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getValues() {
        return values;
    }
}

package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A small named table kept in page caches: a fixed list of property names and rows of values
 * (one {@link InfoObject} per row), looked up by the value of one property. Formula member infos
 * also carry the account and dataset their account member belongs to.
 */
public class DynamicInfoCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private final String[] props;
    private final Map<String, Integer> propIndex;
    private final List<InfoObject> values = new ArrayList<>(16);
    private long accountId;
    private long datasetId;

    public DynamicInfoCollection(String name, String[] props) {
        this.name = name;
        // The names are copied, so a caller changing its array afterwards cannot rename columns or
        // shift their indexes.
        this.props = props.clone();
        // Twice the name count keeps the map under the 0.75 load factor, so it never resizes. For
        // example, 5 names give a capacity of 10, rounded up to 16.
        this.propIndex = new LinkedHashMap<>(props.length * 2);
        for (int i = 0; i < props.length; i++) {
            // When a name repeats, the later position overwrites the earlier one, so lookups by
            // that name read the last column.
            propIndex.put(props[i], i);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Adds a row; the values follow the order of the property names, missing trailing values
     * stay null.
     */
    public InfoObject addInfo(Object... vals) {
        // Extra values are refused rather than silently cut off.
        if (vals.length > props.length) {
            throw new IllegalArgumentException("more values than properties: " + vals.length + " > " + props.length);
        }
        // The copy pads with nulls up to the name count and detaches the row from the caller's
        // array. For example, 3 names and the values (a, b) give [a, b, null].
        InfoObject info = new InfoObject(this, Arrays.copyOf(vals, props.length));
        values.add(info);
        return info;
    }

    public List<InfoObject> getValues() {
        // This is the live list, so adds or removals through it change the collection.
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * The values of one property, one per row in row order.
     */
    public List<Object> getAllValOfOneProp(String prop) {
        List<Object> result = new ArrayList<>(values.size());
        for (InfoObject info : values) {
            // An unknown property yields null for every row, so the list still holds one entry per
            // row.
            result.add(info.getValueByPropName(prop));
        }
        return result;
    }

    /**
     * The first row whose property equals the given value, or null.
     */
    public InfoObject getInfoByOneProp(String prop, Object val) {
        for (InfoObject info : values) {
            // Objects.equals lets a null value match a null cell. An unknown property reads null
            // in every row, so a null value then matches the first row.
            if (Objects.equals(info.getValueByPropName(prop), val)) {
                return info;
            }
        }
        return null;
    }

    /**
     * The value of {@code targetProp} in the first row whose {@code byProp} equals the given value,
     * or null when no row matches.
     */
    public Object getValOfOnePropByAnotherProp(String targetProp, String byProp, Object val) {
        InfoObject info = getInfoByOneProp(byProp, val);
        return info == null ? null : info.getValueByPropName(targetProp);
    }

    /**
     * Removes every row whose property equals the given value.
     */
    public void removeInfoByOneProp(String prop, Object val) {
        // Removing through the iterator avoids ConcurrentModificationException while scanning.
        Iterator<InfoObject> it = values.iterator();
        while (it.hasNext()) {
            if (Objects.equals(it.next().getValueByPropName(prop), val)) {
                it.remove();
            }
        }
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        // A null argument is stored as 0, so the getter cannot tell "set to null" from "set to 0".
        this.accountId = accountId == null ? 0L : accountId;
    }

    public long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId == null ? 0L : datasetId;
    }

    /**
     * Returns null for an unknown name. The row getter turns that into a null value, while the
     * setter turns it into an error.
     */
    private Integer indexOf(String prop) {
        return propIndex.get(prop);
    }

    /**
     * One row of the collection: its values in the order of the collection's property names.
     */
    public static class InfoObject implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * A row resolves its indexes through its collection, so serializing one row also
         * serializes the whole collection.
         */
        private final DynamicInfoCollection owner;
        private final Object[] vals;

        InfoObject(DynamicInfoCollection owner, Object[] vals) {
            this.owner = owner;
            // The array is held, not copied. addInfo always passes a fresh copy.
            this.vals = vals;
        }

        /**
         * The value of the property, or null when the collection has no such property.
         */
        @SuppressWarnings("unchecked")
        public <T> T getValueByPropName(String prop) {
            Integer index = owner.indexOf(prop);
            // The cast is unchecked, so a wrong T fails with ClassCastException at the caller, not
            // here.
            return index == null ? null : (T) vals[index];
        }

        public void setValueByPropName(String prop, Object value) {
            Integer index = owner.indexOf(prop);
            if (index == null) {
                // Unlike the getter, writing to an unknown property is an error rather than being
                // ignored.
                throw new IllegalArgumentException("no property " + prop + " in " + owner.getName());
            }
            vals[index] = value;
        }

        /**
         * The row as a map of property name to value, in property order.
         */
        public Map<String, Object> toMap() {
            // The capacity is twice the name count, so the map does not resize while it is filled.
            Map<String, Object> map = new LinkedHashMap<>(owner.props.length * 2);
            for (int i = 0; i < owner.props.length; i++) {
                map.put(owner.props[i], vals[i]);
            }
            return map;
        }
    }
}

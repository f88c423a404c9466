// Stand-in for the host platform: rows of values for an entry, by field (for batch row creation).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        if (fields != null) {
            for (String f : fields) {
                this.fields.add(f);
            }
        }
    }

    /** The fields given or set, in order. */
    public String[] getFields() {
        return fields.toArray(new String[0]);
    }

    /** Adds a row: its values in the order of the fields. */
    public void addRow(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; values != null && i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
    }

    /** Sets a field's value on a row (the field and the rows up to it are added as needed). */
    public void set(String field, Object value, int row) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    public int getCount() {
        return rows.size();
    }

    /** The value of a field on a row, or null. */
    public Object getValue(String field, int row) {
        return row < 0 || row >= rows.size() ? null : rows.get(row).get(field);
    }

    public Object get(String field, int row) {
        return getValue(field, row);
    }
}

/*
 * Turns a bill data package into rows of field values, much as a query over those fields would.
 * execute trims the field paths, checks each first segment against the bill, and picks the first
 * entry that a dotted path runs through; it then builds one row per row of that entry, or a single
 * row when there is no such entry or it is empty. toRow fills each row in field order: paths under
 * the chosen entry are read from the entry row, and the rest from the bill. Both go through
 * valueOf, which follows dots through references and takes the first row of any other collection.
 * Unknown fields are reported in errorMessage.
 */
package kd.epm.eb.common.utils.obj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 把单据数据包的属性值取成行：与按这些字段查询单据一样，字段经过分录时每个分录行一行，
 * 字段名原样作键；基础资料字段的值是它的数据包（路径 a.b 取到的是 b 的值）。
 * 单据上没有的字段记入错误信息，值取空。
 */
public class ObjectValueToMap {

    /**
     * Messages pile up across execute calls on the same instance; nothing here clears them.
     */
    private final List<String> errorMessage = new ArrayList<>();

    public List<String> getErrorMessage() {
        return errorMessage;
    }

    /**
     * Never returns null: a null bill or null field array gives an empty list, and blank fields
     * are skipped.
     */
    public List<Map<String, Object>> execute(DynamicObject model, String[] fields) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (model == null || fields == null) {
            return rows;
        }
        // A field is kept even when it is reported as missing, so every row still has a key for
        // it.
        List<String> names = new ArrayList<>(fields.length);
        String entryKey = null;
        for (String field : fields) {
            if (StringUtils.isEmpty(field) || StringUtils.isEmpty(field.trim())) {
                continue;
            }
            String name = field.trim();
            names.add(name);
            String head = head(name);
            // Only the first segment of a path is checked here; deeper segments are not validated.
            if (!exists(model, head)) {
                errorMessage.add(String.format("field %s is not a property of %s", name, model.getDataEntityType() == null ? "" : model.getDataEntityType().getName()));
                continue;
            }
            // Only the first entry that a dotted field enters decides the rows. A field through
            // some other entry gets that entry's first row from valueOf. Because the test is
            // indexOf > 0, a path with a leading dot never picks an entry.
            if (entryKey == null && name.indexOf('.') > 0 && model.get(head) instanceof DynamicObjectCollection) {
                entryKey = head;
            }
        }
        DynamicObjectCollection entryRows = entryKey == null ? null : (DynamicObjectCollection) model.get(entryKey);
        // For fields {"billno", "entry.qty"} and an entry with 3 rows, the result is 3 maps, each
        // repeating billno. With an empty entry there is one map, and entry.qty resolves to null
        // through valueOf.
        if (entryRows == null || entryRows.isEmpty()) {
            rows.add(toRow(model, names, null, null));
        } else {
            for (DynamicObject entryRow : entryRows) {
                rows.add(toRow(model, names, entryKey, entryRow));
            }
        }
        return rows;
    }

    private static Map<String, Object> toRow(DynamicObject model, List<String> names, String entryKey, DynamicObject entryRow) {
        // The LinkedHashMap keeps the keys in the order the fields were given.
        Map<String, Object> row = new LinkedHashMap<>(names.size() * 2);
        for (String name : names) {
            Object value;
            // The trailing dot in the prefix means "entry.qty" matches the entry "entry", but
            // "entryx.qty" does not.
            if (entryRow != null && name.startsWith(entryKey + ".")) {
                value = valueOf(entryRow, name.substring(entryKey.length() + 1));
            } else {
                value = valueOf(model, name);
            }
            row.put(name, value);
        }
        return row;
    }

    private static Object valueOf(DynamicObject obj, String path) {
        // "id" is answered from the primary key at any depth, because each recursion passes only
        // the rest of the path.
        if ("id".equals(path)) {
            return obj.getPkValue();
        }
        int dot = path.indexOf('.');
        // A path that starts with a dot is not split and is read whole through obj.get.
        if (dot > 0) {
            Object head = obj.get(path.substring(0, dot));
            if (head instanceof DynamicObject) {
                return valueOf((DynamicObject) head, path.substring(dot + 1));
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection col = (DynamicObjectCollection) head;
                return col.isEmpty() ? null : valueOf(col.get(0), path.substring(dot + 1));
            }
            // When the head is null or a plain value, the path ends here with null.
            return null;
        }
        return obj.get(path);
    }

    private static String head(String name) {
        int dot = name.indexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Accepts "id", a property present on the data package, or one declared by its entity type.
     */
    private static boolean exists(DynamicObject model, String property) {
        return "id".equals(property) || model.containsProperty(property)
                || (model.getDataEntityType() != null && model.getDataEntityType().getProperty(property) != null);
    }
}

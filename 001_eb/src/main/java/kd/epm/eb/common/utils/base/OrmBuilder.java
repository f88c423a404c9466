package kd.epm.eb.common.utils.base;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * A small query/update builder over a row class of kd.epm.eb.common.orm. The row class names its table in
 * {@code TABLE_NAME} and holds a column fX in the field X + its Java type's simple name (fnumber -> numberString,
 * fmodel -> modelLong); columns without such a field are not read. Values in where clauses are passed as
 * parameters; {@link #where} and {@link #whereAppend} take SQL text as given.
 *
 * <pre>
 * OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber").whereEqual("fmodel", modelId).toRowList();
 * OrmBuilder.clazz(EbBizruleset.class).setSqlString("fstatus=?").param(list).whereEqual("fid", id).update();
 * </pre>
 */
public class OrmBuilder<T> {

    /**
     * Every query and update of the builder runs on this route.
     */
    private static final DBRoute ROUTE = DBRoute.of("epm");

    private final Class<T> clazz;
    private final String tableName;
    private final List<String> fieldList = new ArrayList<>(16);
    private final List<String> whereList = new ArrayList<>(4);
    private final List<Object> setParamList = new ArrayList<>(4);
    private final List<Object> whereParamList = new ArrayList<>(4);
    private String setSqlString;

    private OrmBuilder(Class<T> clazz) {
        this.clazz = clazz;
        try {
            // getField finds only public fields, inherited ones too. TABLE_NAME must be static,
            // because it is read with get(null).
            Field tableField = clazz.getField("TABLE_NAME");
            this.tableName = (String) tableField.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " names no TABLE_NAME", e);
        }
    }

    public static <T> OrmBuilder<T> clazz(Class<T> clazz) {
        return new OrmBuilder<>(clazz);
    }

    /** The columns to read (for a query) or to set (for an update, with {@link #param}). */
    public OrmBuilder<T> field(String... columnStrings) {
        fieldList.addAll(Arrays.asList(columnStrings));
        return this;
    }

    /** An update sets this column to the (first) parameter. */
    public OrmBuilder<T> setColumnString(String columnString) {
        return setSqlString(columnString + "=?");
    }

    /** The SET clause of an update as SQL text, e.g. "fstatus=?,fnumber=?", its values given by {@link #param}. */
    public OrmBuilder<T> setSqlString(String setSqlString) {
        this.setSqlString = setSqlString;
        return this;
    }

    /** The values of the SET clause, in order. */
    public OrmBuilder<T> param(Collection<?> values) {
        // SET values are kept apart from where values; update() puts them first to match the order
        // of the '?' in its SQL.
        setParamList.addAll(values);
        return this;
    }

    public OrmBuilder<T> param(Object[] values) {
        setParamList.addAll(Arrays.asList(values));
        return this;
    }

    /** The values of the '?' of the where text given by {@link #whereAppend}, in order. */
    public OrmBuilder<T> paramNumber(Object... values) {
        // The where values of all conditions share one list in call order. Call this where its '?'
        // stand among the other conditions: whereAppend("fa=?").whereEqual("fb", x).paramNumber(a)
        // binds x to fa.
        whereParamList.addAll(Arrays.asList(values));
        return this;
    }

    /** column = value (an enum value is compared by its toString()). */
    public OrmBuilder<T> whereEqual(String columnString, Object value) {
        whereList.add(columnString + " = ?");
        whereParamList.add(value instanceof Enum ? value.toString() : value);
        return this;
    }

    /** column in (values); no values matches no row. */
    public OrmBuilder<T> whereIn(String columnString, Collection<?> values) {
        return whereIn(columnString, values, "in");
    }

    /** column not in (values); no values excludes nothing. */
    public OrmBuilder<T> whereNotIn(String columnString, Collection<?> values) {
        return whereIn(columnString, values, "not in");
    }

    private OrmBuilder<T> whereIn(String columnString, Collection<?> values, String operator) {
        if (values == null || values.isEmpty()) {
            // An empty "in ()" is not valid SQL, so a constant condition is used: 1 = 0 for in, 1
            // = 1 for not in.
            whereList.add("in".equals(operator) ? "1 = 0" : "1 = 1");
            return this;
        }
        // There is one placeholder per value, for example three ids give "fid in (?,?,?)".
        whereList.add(columnString + " " + operator + " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")");
        whereParamList.addAll(values);
        return this;
    }

    /** A condition as SQL text: the pattern with each {} replaced by the next argument (see StrUtils.format). */
    public OrmBuilder<T> where(String pattern, Object... args) {
        // The arguments become part of the SQL text and bind no parameter.
        whereList.add(StrUtils.format(pattern, args));
        return this;
    }

    /** A condition as SQL text made of the parts joined by spaces; its '?' take the values of {@link #paramNumber}. */
    public OrmBuilder<T> whereAppend(String... parts) {
        whereList.add(String.join(" ", parts));
        return this;
    }

    /** The rows found, each read into a new row object. */
    public List<T> toRowList() {
        // With no fields every column is read; columns without a matching field are skipped in
        // toRow.
        String selectString = fieldList.isEmpty() ? "*" : String.join(",", fieldList);
        String sql = "select " + selectString + " from " + tableName + getWhereString();
        List<Map<String, Object>> rowMapList = DbUtils.getRowMapList(clazz.getName(), ROUTE, sql, whereParamList.toArray());
        List<T> rowList = new ArrayList<>(rowMapList.size());
        for (Map<String, Object> rowMap : rowMapList) {
            rowList.add(toRow(rowMap));
        }
        return rowList;
    }

    /** The first row found, or null. */
    public T getTarget() {
        List<T> rowList = toRowList();
        return rowList.isEmpty() ? null : rowList.get(0);
    }

    /** The rows found keyed by the column's value (a Long column); the column is read even if not among the fields. */
    public Map<Long, T> toLongRowMap(String keyColumnString) {
        Map<Long, T> rowMap = new LinkedHashMap<>(16);
        for (T row : toKeyedRowList(keyColumnString)) {
            // A repeated key keeps the last row, in the position of the first. A column with no
            // field puts every row under the key null.
            rowMap.put(ObjUtils.getLong(readField(row, keyColumnString)), row);
        }
        return rowMap;
    }

    /** The rows found keyed by the column's value as text. */
    public Map<String, T> toStringRowMap(String keyColumnString) {
        Map<String, T> rowMap = new LinkedHashMap<>(16);
        for (T row : toKeyedRowList(keyColumnString)) {
            rowMap.put(ObjUtils.getString(readField(row, keyColumnString)), row);
        }
        return rowMap;
    }

    /** Updates the rows matched: SET from {@link #setSqlString}/{@link #setColumnString}, or the fields each = ?. */
    public int update() {
        String setString = setSqlString;
        if (setString == null) {
            // Without a SET text the fields are set from the SET values in order, for example
            // field("fstatus","fnumber") with param holding two values.
            if (fieldList.isEmpty()) {
                throw new IllegalStateException("nothing to set in " + tableName);
            }
            List<String> setList = new ArrayList<>(fieldList.size());
            for (String column : fieldList) {
                setList.add(column + "=?");
            }
            setString = String.join(",", setList);
        }
        // SET values come before where values, the order of the '?' in the statement.
        List<Object> params = new ArrayList<>(setParamList);
        params.addAll(whereParamList);
        // Without conditions every row of the table is updated.
        return DB.update(ROUTE, "update " + tableName + " set " + setString + getWhereString(), params.toArray());
    }

    /** Deletes the rows matched; a builder without conditions deletes nothing. */
    public int delete() {
        // This stops a builder with no condition from deleting the whole table.
        if (whereList.isEmpty()) {
            return 0;
        }
        return DB.update(ROUTE, "delete from " + tableName + getWhereString(), whereParamList.toArray());
    }

    private List<T> toKeyedRowList(String keyColumnString) {
        // The key column is added to the builder's own field list, so it stays for later queries
        // of the same builder. The match ignores case. With no fields every column is read anyway.
        if (!fieldList.isEmpty() && fieldList.stream().noneMatch(keyColumnString::equalsIgnoreCase)) {
            fieldList.add(keyColumnString);
        }
        return toRowList();
    }

    private String getWhereString() {
        return whereList.isEmpty() ? "" : " where " + String.join(" and ", whereList);
    }

    private T toRow(Map<String, Object> rowMap) {
        try {
            // The row class needs a no-argument constructor that can be called from here.
            T row = clazz.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> entry : rowMap.entrySet()) {
                Field field = getField(entry.getKey());
                if (field != null) {
                    // If the field's type cannot hold the value, Field.set throws
                    // IllegalArgumentException, and it is not wrapped.
                    field.set(row, convert(entry.getValue(), field.getType()));
                }
            }
            return row;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read a row of " + tableName + " into " + clazz.getName(), e);
        }
    }

    private Object readField(T row, String columnString) {
        Field field = getField(columnString);
        try {
            return field == null ? null : field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The field holding column fX: named X + the simple name of its type. */
    private Field getField(String columnString) {
        String column = columnString.toLowerCase(Locale.ROOT);
        // Only one leading f is dropped: fmodel -> model, which matches the field modelLong; fid
        // matches idLong.
        if (column.startsWith("f")) {
            column = column.substring(1);
        }
        for (Field field : clazz.getDeclaredFields()) {
            // Static fields are skipped, so TABLE_NAME and other constants never match a column.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (field.getName().equalsIgnoreCase(column + field.getType().getSimpleName())) {
                // This lets private fields be read and set.
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == Long.class) {
            return ObjUtils.getLong(value);
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == Integer.class) {
            // A Number is cut to an int, for example 2.7 gives 2. Text is trimmed before parsing.
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(value.toString().trim());
        }
        if (type == Boolean.class) {
            return ObjUtils.getBoolean(value);
        }
        if (type == Date.class && value instanceof java.util.Date) {
            return new Date(((java.util.Date) value).getTime());
        }
        // Other types pass unchanged, and Field.set in toRow decides whether they fit.
        return value;
    }
}

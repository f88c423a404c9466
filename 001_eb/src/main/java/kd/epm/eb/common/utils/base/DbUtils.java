package kd.epm.eb.common.utils.base;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.epm.eb.common.pojo.DbBatchPojo;

/**
 * Raw SQL as rows of column maps (column names in lower case, as the SQL names them), IN lists, and batches.
 */
public class DbUtils {

    private DbUtils() {
    }

    /** The rows of the query, each a map of lower-case column name to value, in select order. */
    public static List<Map<String, Object>> getRowMapList(String algoKey, DBRoute dbRoute, String sqlString, Object[] params) {
        // A null params array is sent as no parameters.
        return DB.query(dbRoute, sqlString, params == null ? new Object[0] : params, DbUtils::readRowMapList);
    }

    /** The rows of the query keyed by the value (as a string) of the key column; a later row with the same key wins. */
    public static Map<String, Map<String, Object>> getColumnRowMap(String algoKey, DBRoute dbRoute, String sqlString, Object[] params,
            String keyColumnString) {
        Map<String, Map<String, Object>> columnRowMap = new LinkedHashMap<>(16);
        for (Map<String, Object> rowMap : getRowMapList(algoKey, dbRoute, sqlString, params)) {
            // The key column is lower-cased to match the keys readRowMapList writes, so callers
            // may name it in any case.
            columnRowMap.put(ObjUtils.getString(rowMap.get(keyColumnString.toLowerCase(Locale.ROOT))), rowMap);
        }
        return columnRowMap;
    }

    /** The rows of the data set (its fields given comma-separated) keyed by the value (as a string) of the key field. */
    public static Map<String, Map<String, Object>> getColumnMap(DataSet dataSet, String selectFieldArrayString, String keyFieldString) {
        Map<String, Map<String, Object>> columnMap = new LinkedHashMap<>(16);
        if (dataSet == null) {
            return columnMap;
        }
        // Field names are trimmed, so "id, name" works. Row maps keep the names as trimmed, not
        // lower-cased.
        String[] fields = selectFieldArrayString.split(",");
        for (Row row : dataSet) {
            Map<String, Object> rowMap = new LinkedHashMap<>(fields.length * 2);
            for (String field : fields) {
                String name = field.trim();
                rowMap.put(name, row.get(name));
            }
            // A later row with the same key value replaces the earlier one.
            columnMap.put(ObjUtils.getString(row.get(keyFieldString)), rowMap);
        }
        return columnMap;
    }

    /** Each object as a map of its properties' names to their values as text (a base data value gives its id). */
    public static List<Map<String, String>> getMapList(DynamicObjectCollection dynamicObjectCollection) {
        List<Map<String, String>> mapList = new ArrayList<>(dynamicObjectCollection == null ? 0 : dynamicObjectCollection.size());
        if (dynamicObjectCollection == null) {
            return mapList;
        }
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Map<String, String> map = new LinkedHashMap<>(16);
            for (IDataEntityProperty property : dynamicObject.getDynamicObjectType().getProperties()) {
                Object value = dynamicObject.get(property.getName());
                if (value instanceof DynamicObject) {
                    // A base data value is stored as its primary key, so every value in the map is
                    // flat text.
                    value = ((DynamicObject) value).getPkValue();
                }
                map.put(property.getName(), value == null ? null : ObjUtils.getString(value));
            }
            mapList.add(map);
        }
        return mapList;
    }

    /**
     * The values as an SQL IN list, e.g. (1,2,3) or ('a','b'); text is quoted with its quotes doubled. An empty
     * collection gives (null), which matches no row.
     */
    public static String getInValueString(Collection<?> values) {
        if (values == null || values.isEmpty()) {
            // (null) keeps the SQL valid where IN () would not parse, and x IN (null) is never
            // true.
            return "(null)";
        }
        StringBuilder sb = new StringBuilder("(");
        for (Object value : values) {
            // Any character after the opening parenthesis means a value is already written, so a
            // comma goes first.
            if (sb.length() > 1) {
                sb.append(',');
            }
            if (value == null) {
                sb.append("null");
            } else if (value instanceof Number) {
                // Numbers go in bare, e.g. [1, null, "O'K"] gives (1,null,'O''K').
                sb.append(value);
            } else {
                sb.append('\'').append(value.toString().replace("'", "''")).append('\'');
            }
        }
        return sb.append(')').toString();
    }

    /** Runs each batch (its statement once per parameter array) in one transaction; batches without rows are skipped. */
    public static void executeBatch(DbBatchPojo... dbBatchPojos) {
        // All batches share one transaction handle, so a failure in a later batch also undoes the
        // earlier ones.
        try (TXHandle txHandle = TX.required("DbUtils.executeBatch")) {
            try {
                for (DbBatchPojo dbBatchPojo : dbBatchPojos) {
                    if (dbBatchPojo == null || dbBatchPojo.getParamArrayList() == null || dbBatchPojo.getParamArrayList().isEmpty()) {
                        continue;
                    }
                    DB.executeBatch(dbBatchPojo.getDbRoute(), dbBatchPojo.getSqlString(), dbBatchPojo.getParamArrayList());
                }
            } catch (RuntimeException e) {
                // Marking rollback before rethrowing makes closing the handle discard every batch
                // run so far instead of committing it.
                txHandle.markRollback();
                throw e;
            }
        }
    }

    static List<Map<String, Object>> readRowMapList(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int count = metaData.getColumnCount();
        List<Map<String, Object>> rowMapList = new ArrayList<>(16);
        while (resultSet.next()) {
            Map<String, Object> rowMap = new LinkedHashMap<>(count * 2);
            for (int i = 1; i <= count; i++) {
                // Column labels (aliases) are used, lower-cased with Locale.ROOT so the keys do
                // not depend on the server's locale (e.g. the Turkish dotless i).
                rowMap.put(metaData.getColumnLabel(i).toLowerCase(Locale.ROOT), readValue(resultSet.getObject(i)));
            }
            rowMapList.add(rowMap);
        }
        return rowMapList;
    }

    private static Object readValue(Object value) throws SQLException {
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            // A Clob is read into a String while the result set is open. Clob positions start at
            // 1.
            return clob.getSubString(1, (int) clob.length());
        }
        return value;
    }
}

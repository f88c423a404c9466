package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgFormConstant;

/**
 * Helpers for hand-written SQL on the budgeting tables: "?" lists for IN clauses, checks on
 * tables and columns, and a batch of rows for one statement.
 */
public class SqlBatchUtils {

    private final String sql;
    private final List<Object[]> batch = new ArrayList<>(64);

    private SqlBatchUtils(String sql) {
        this.sql = sql;
    }

    /** A batch for the statement. */
    public static SqlBatchUtils getInstance(String sql) {
        return new SqlBatchUtils(sql);
    }

    public void addBatch(Object[] params) {
        batch.add(params);
    }

    /** Runs the statement once for each row added, then empties the batch. */
    public int[] executeBatch() {
        if (batch.isEmpty()) {
            return new int[0];
        }
        // A copy is handed over, so clearing afterwards cannot empty the list the call was given.
        // If the call throws, the rows stay for another try.
        int[] result = DB.executeBatch(BgFormConstant.DBROUTE, sql, new ArrayList<>(batch));
        batch.clear();
        return result;
    }

    /** The parameter marks of a list of the given size: "?,?,?". */
    public static String getBatchParamsSql(int size) {
        // n marks plus n - 1 commas fit in 2n chars. A size of 0 gives empty text.
        StringBuilder marks = new StringBuilder(size * 2);
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                marks.append(',');
            }
            marks.append('?');
        }
        return marks.toString();
    }

    public static boolean hasTable(String table) {
        return DB.exitsTable(BgFormConstant.DBROUTE, table);
    }

    public static boolean hasColumn(String table, String column) {
        // The column is matched in lower case with the English locale, so a default locale like
        // Turkish cannot change "I".
        return hasTable(table) && DB.getColumnNames(BgFormConstant.DBROUTE, table).contains(column.toLowerCase(java.util.Locale.ENGLISH));
    }

    /** Whether the table exists and holds a row. */
    public static boolean hasData(String table) {
        if (!hasTable(table)) {
            return false;
        }
        // The table name is put into the SQL text, not bound. The first row makes rs.next() true.
        return DB.query(BgFormConstant.DBROUTE, "select 1 from " + table, null, rs -> rs.next());
    }

    /** Whether the table exists and holds a row of the model (fmodelid). */
    public static boolean hasEbData(String table, Long modelId) {
        if (!hasTable(table)) {
            return false;
        }
        // The model id is bound as a parameter, so a null id matches no row.
        return DB.query(BgFormConstant.DBROUTE, "select 1 from " + table + " where fmodelid = ?", new Object[]{modelId}, rs -> rs.next());
    }
}

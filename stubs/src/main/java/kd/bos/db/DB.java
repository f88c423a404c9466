// Stand-in for the host platform: raw SQL, handed to an embedded in-memory H2 database whose tables come
// from the db/schema.sql files that the modules ship (run once, at first use) and the entities' tables (EntityTables).
package kd.bos.db;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.stub.EntityStore;
import kd.bos.stub.EntityTables;
import kd.bos.stub.MemDataSet;

/**
 * Every method here ignores its DBRoute, and queryDataSet also ignores its algoKey. All SQL runs
 * on one synchronized connection to a single in-memory H2 database, unlike the host, where the
 * route chooses which database gets the statement.
 */
public class DB {
    private static final String URL = "jdbc:h2:mem:eb;DB_CLOSE_DELAY=-1;MODE=LEGACY;NON_KEYWORDS=YEAR";
    private static Connection connection;

    /** The one connection, made (and the schema files run) at first use. */
    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection(URL, "sa", "");
                Enumeration<URL> schemas = DB.class.getClassLoader().getResources("db/schema.sql");
                while (schemas.hasMoreElements()) {
                    try (InputStream in = schemas.nextElement().openStream(); Statement st = connection.createStatement()) {
                        for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                            if (!sql.trim().isEmpty()) {
                                st.execute(sql);
                            }
                        }
                    }
                }
                try (Statement st = connection.createStatement()) {
                    EntityTables.createTables(st);
                }
            }
            return connection;
        } catch (Exception e) {
            throw new IllegalStateException("DB stand-in: " + e.getMessage(), e);
        }
    }

    /** The host's page of a select, "select top N,M ...": N rows after the first M. */
    private static final java.util.regex.Pattern TOP_PAGE = java.util.regex.Pattern.compile("(?is)^\\s*select\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s(.*)$");

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        EntityTables.flush();
        java.util.regex.Matcher page = TOP_PAGE.matcher(sql);
        if (page.matches()) {
            // This one paging form is the only host SQL that gets rewritten. For example, "select
            // top 10,20 fname from t" runs as "select fname from t limit 10 offset 20". Any other
            // host-specific syntax reaches H2 as written.
            sql = "select " + page.group(3) + " limit " + page.group(1) + " offset " + page.group(2);
        }
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                // the host keeps a check box as '1'/'0', so a boolean parameter is written as one
                ps.setObject(i + 1, params[i] instanceof Boolean ? ((Boolean) params[i] ? "1" : "0") : params[i]);
            }
        }
        return ps;
    }

    public static synchronized boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            boolean result = ps.execute();
            EntityTables.written(sql);
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException("DB stand-in: " + e.getMessage(), e);
        }
    }

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            int count = ps.executeUpdate();
            EntityTables.written(sql);
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException("DB stand-in: " + e.getMessage(), e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList == null ? 0 : paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException("DB stand-in: " + e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] fields = new String[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = md.getColumnLabel(i + 1).toLowerCase();
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    r[i] = rs.getObject(i + 1);
                    if (r[i] instanceof java.sql.Clob) {
                        r[i] = rs.getString(i + 1); // a long text column reads as its text
                    }
                }
                rows.add(r);
            }
            return new MemDataSet(fields, rows);
        });
    }

    public static long genGlobalLongId() {
        return EntityStore.newId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = EntityStore.newId();
        }
        return ids;
    }

    public static long genLongId(String table) {
        return EntityStore.newId();
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.getSql(), sql.getParams());
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    private static String upper(String name) {
        return name == null ? null : name.trim().toUpperCase(java.util.Locale.ENGLISH);
    }

    /** True when the table exists (table names are case-insensitive, as the host's databases treat them). */
    public static synchronized boolean exitsTable(DBRoute route, String table) {
        try (ResultSet rs = connection().getMetaData().getTables(null, null, upper(table), null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException("DB stand-in: " + e.getMessage(), e);
        }
    }

    public static synchronized boolean exitsIndex(DBRoute route, String table, String index) {
        try (ResultSet rs = connection().getMetaData().getIndexInfo(null, null, upper(table), false, false)) {
            while (rs.next()) {
                if (index.equalsIgnoreCase(rs.getString("INDEX_NAME"))) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            throw new IllegalStateException("DB stand-in: " + e.getMessage(), e);
        }
    }

    /** The names of the tables of the database (in lower case). */
    public static synchronized List<String> getTables(DBRoute route) {
        List<String> out = new ArrayList<>();
        try (ResultSet rs = connection().getMetaData().getTables(null, "PUBLIC", null, new String[] {"TABLE"})) {
            while (rs.next()) {
                out.add(rs.getString("TABLE_NAME").toLowerCase(java.util.Locale.ENGLISH));
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException("DB stand-in: " + e.getMessage(), e);
        }
    }

    /** The column names of a table, in order (lower case). */
    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> out = new ArrayList<>();
        for (FieldInfo f : getFieldInfo(route, table)) {
            out.add(f.getFieldName());
        }
        return out;
    }

    /** The columns of a table with their SQL type names, in order (names in lower case). */
    public static synchronized List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        List<FieldInfo> out = new ArrayList<>();
        try (ResultSet rs = connection().getMetaData().getColumns(null, null, upper(table), null)) {
            while (rs.next()) {
                out.add(new FieldInfo(rs.getString("COLUMN_NAME").toLowerCase(java.util.Locale.ENGLISH), rs.getString("TYPE_NAME").toLowerCase(java.util.Locale.ENGLISH), rs.getInt("COLUMN_SIZE")));
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException("DB stand-in: " + e.getMessage(), e);
        }
    }

    /** The primary key columns of a table (lower case). */
    public static synchronized List<String> getPrimaryKeys(DBRoute route, String table) {
        List<String> out = new ArrayList<>();
        try (ResultSet rs = connection().getMetaData().getPrimaryKeys(null, null, upper(table))) {
            while (rs.next()) {
                out.add(rs.getString("COLUMN_NAME").toLowerCase(java.util.Locale.ENGLISH));
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException("DB stand-in: " + e.getMessage(), e);
        }
    }
}

/*
 * Moves data in and out of a cube named by its number. queryData turns a SQLBuilder into a select
 * command and copies every row the reader yields into memory before closing reader and connection,
 * so the MDResultSet it returns needs no open connection. saveData maps a CellSet's columns onto a
 * save command's layout and streams the rows to a writer. Every call that reaches the cube opens
 * and closes its own connection.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.ebBusiness.sql.MDResultSet;
import kd.epm.eb.ebBusiness.sql.SQLBuilder;

/**
 * 多维数据库服务：连接、查询、保存。
 */
public class OlapServiceHelper {

    private OlapServiceHelper() {
    }

    /** A connection (not opened yet) to the cube. */
    public static OlapConnection getOlapConnection(String cube) {
        return ConnectionManager.getInstance().getConnection(cube, cube);
    }

    /**
     * Runs the query on its cube. The result's columns are the measures, then the selected
     * dimensions; cells with no value are left out.
     */
    public static MDResultSet queryData(SQLBuilder builder) {
        SelectCommandInfo info = new SelectCommandInfo();
        info.addDims(builder.getSelectField());
        info.addMeasures(builder.getMeasures());
        for (Pair<String, String[]> filter : builder.getFilters()) {
            info.addFilter(filter.p1, filter.p2);
        }
        info.setExcludeNull(true);
        // This order, measures then dimensions, must match how the reader fills each row array,
        // since MDResultSet reads values by these positions.
        List<String> columns = new ArrayList<>(info.getMeasures());
        columns.addAll(info.getDimensions());
        List<Object[]> rows = new ArrayList<>();
        OlapConnection conn = null;
        OlapDataReader reader = null;
        try {
            conn = getOlapConnection(builder.getCubeNumber());
            conn.Open();
            reader = new OlapCommand(conn, info).ExecuteReader();
            while (reader.next()) {
                // A fresh array per row, since the rows are kept after the loop.
                Object[] row = new Object[columns.size()];
                reader.getValues(row);
                rows.add(row);
            }
        } finally {
            // Closed in finally so a failing query still releases reader and connection.
            ShrekOlapUtils.close(reader);
            ShrekOlapUtils.close(conn);
        }
        return new MDResultSet(columns, rows);
    }

    /**
     * Saves the cells into the cube, laid out as the save command's dimensions and measures.
     *
     * @param excludeNull cells whose measures are all empty are not written
     * @param increment the values are added to what the cube holds instead of replacing it
     */
    public static void saveData(SaveCommandInfo info, CellSet cells, String cube, boolean excludeNull, boolean increment) {
        if (cells == null || cells.getCount() == 0) {
            return;
        }
        info.setIncrement(increment);
        List<String> cellDims = Arrays.asList(cells.getDimensions());
        List<String> cellMeasures = Arrays.asList(cells.getMeasures());
        String[] dims = info.getDimensions();
        String[] measures = info.getMeasures();
        // A command dimension missing from the cells fails here, before any connection is opened.
        int[] dimIndex = new int[dims.length];
        for (int i = 0; i < dims.length; i++) {
            dimIndex[i] = cellDims.indexOf(dims[i]);
            if (dimIndex[i] < 0) {
                throw new IllegalArgumentException("the cells have no dimension " + dims[i]);
            }
        }
        int[] measureIndex = new int[measures.length];
        for (int i = 0; i < measures.length; i++) {
            // A measure missing from the cells gets index -1 and is written as null.
            measureIndex[i] = cellMeasures.indexOf(measures[i]);
        }
        // Cell rows hold their measures first, then their dimensions, so a dimension's value sits
        // after all cell measures. Example: with 2 cell measures, dimension index 3 reads row[5].
        int offset = cellMeasures.size();
        try (OlapConnection conn = getOlapConnection(cube)) {
            conn.Open();
            OlapDataWriter writer = new OlapCommand(conn, info).CreateWriter();
            Object[] values = new Object[measures.length + dims.length];
            for (Object[] row : cells.toRows()) {
                boolean empty = true;
                for (int i = 0; i < measures.length; i++) {
                    values[i] = measureIndex[i] < 0 ? null : row[measureIndex[i]];
                    empty &= values[i] == null;
                }
                // With excludeNull, a row whose measures are all null or missing is skipped; a row
                // with any value is written whole, nulls included.
                if (excludeNull && empty) {
                    continue;
                }
                for (int i = 0; i < dims.length; i++) {
                    values[measures.length + i] = row[offset + dimIndex[i]];
                }
                writer.setValues(values);
            }
            writer.flush();
        }
    }
}

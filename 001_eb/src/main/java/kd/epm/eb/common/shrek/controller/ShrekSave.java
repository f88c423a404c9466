/*
 * Buffers rows in memory through add, then writes them all in one pass when close runs. close
 * builds a save command listing the dimensions and the money measure field, adds trace info from
 * idCodes, opens a connection for the cube, sends each buffered row to a writer and flushes. The
 * connection is closed whether or not the write succeeds.
 */
package kd.epm.eb.common.shrek.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.ValuePair;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * Saves values into one cube through the host's OLAP writer: replacing the cells' values, or adding
 * to them (increment).
 */
class ShrekSave implements IShrekSave {

    private final String cubeName;
    private final String[] dimensions;
    private final boolean increment;
    private final Map<String, String> idCodes;
    private final List<Object[]> rows = new ArrayList<>(16);

    ShrekSave(String cubeName, String[] dimensions, boolean increment, Map<String, String> idCodes) {
        this.cubeName = cubeName;
        this.dimensions = dimensions;
        this.increment = increment;
        this.idCodes = idCodes;
    }

    @Override
    public void add(String[] memberNumbers, Object value) {
        // A null member array is ignored silently, so nothing is buffered for it.
        if (memberNumbers == null) {
            return;
        }
        // In each row, index 0 is the value pair and the following indexes hold the member numbers
        // in dimension order. With dimensions {A,B,C} and members {a1,b1}, the row is [pair, a1,
        // b1, null]. Members beyond the dimension count are dropped.
        Object[] row = new Object[dimensions.length + 1];
        row[0] = new ValuePair(null, value);
        System.arraycopy(memberNumbers, 0, row, 1, Math.min(memberNumbers.length, dimensions.length));
        rows.add(row);
    }

    @Override
    public void close() {
        // With nothing buffered, no command is built and no connection is opened.
        if (rows.isEmpty()) {
            return;
        }
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dimensions);
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        info.setIncrement(increment);
        ShrekIdCodeUtils.setTraceInfo(info, idCodes);
        OlapConnection connection = ShrekOlapServiceHelper.connection(cubeName);
        try {
            connection.Open();
            OlapDataWriter writer = new OlapCommand(connection, info).CreateWriter();
            for (Object[] row : rows) {
                writer.setValues(row);
            }
            writer.flush();
            // The buffer is cleared only after a successful flush, so if writing throws, the rows
            // stay buffered in this object.
            rows.clear();
        } finally {
            ShrekOlapUtils.close(connection);
        }
    }
}

package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.spread.control.SpreadContainer;

/**
 * The spread of a report opened in the Excel client: no control is on a page, so every command the report sends is
 * kept in the operate maps, under the command's name (cell values under {@link ExcelApiCommon#KEY_CELLVALUE}, in
 * the order they were sent), and handed back to the client as the answer of the request. Messages of the report's
 * view go there too (under {@link ExcelApiCommon#KEY_ERROR} / {@link ExcelApiCommon#KEY_SUC}).
 */
public class ExcelSpreadContainer extends SpreadContainer {

    private final LinkedHashMap<String, Object> operateMaps = new LinkedHashMap<>(16);

    public ExcelSpreadContainer() {
    }

    public LinkedHashMap<String, Object> getOperateMaps() {
        return operateMaps;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void invoke(String method, Object... args) {
        // Cell values from several sends are joined into one list, in the order they were sent.
        if (ExcelApiCommon.KEY_CELLVALUE.equals(method) && args.length > 0 && args[0] instanceof List) {
            List<Map<String, Object>> cells = (List<Map<String, Object>>) operateMaps.computeIfAbsent(method, k -> new ArrayList<>(16));
            cells.addAll((List<Map<String, Object>>) args[0]);
            return;
        }
        List<Object> calls = (List<Object>) operateMaps.computeIfAbsent(method, k -> new ArrayList<>(4));
        // One argument is kept bare, several as a list; each call adds an entry, so a command sent
        // twice appears twice.
        calls.add(args.length == 1 ? args[0] : new ArrayList<>(Arrays.asList(args)));
    }
}

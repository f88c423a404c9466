package kd.epm.eb.spread.adaptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * The service of a view that hears its spread control: it turns what the spread posts ({"values": [{r, c, v}]}
 * for changed cells, {r, c, rc, cc} for a selection, {"data": {...}} for the rows in view) into the calls of the
 * report plugin, and hands the front end's other calls (a menu item, a callback, drillthrough) on to the plugin's
 * method of that name.
 */
public class SpreadJsAction implements ISpreadAction {

    protected AbstractFormPlugin plugin;
    protected String spreadKey;

    public SpreadJsAction(AbstractFormPlugin plugin, String spreadKey) {
        this.plugin = plugin;
        this.spreadKey = spreadKey;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    /**
     * Cells typed in the spread: each goes to the plugin as a {@link CellValueEvent}; a cancelled change puts the
     * old value back, an emptied one empties the cell, and the spread is told of both.
     */
    public void cellValueUpdate(SpreadEvent event) {
        if (!(plugin instanceof AbstractReportPlugin)) {
            return;
        }
        AbstractReportPlugin reportPlugin = (AbstractReportPlugin) plugin;
        IEbSpreadManager spreadManager = reportPlugin.getSpreadManager();
        if (spreadManager == null || spreadManager.getEbook() == null) {
            return;
        }
        // Posted cells are always read against the first sheet.
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        List<Map<String, Object>> backToView = new ArrayList<>(16);
        for (Map<String, Object> value : values(event)) {
            int row = toInt(value.get("r"));
            int col = toInt(value.get("c"));
            ECell cell = sheet.getECell(row, col);
            CellValueEvent cellValueEvent = newCellValueEvent(reportPlugin, cell, cell.getValue(), value.get("v"));
            // This is read before the plugin runs, so a cancel puts back what the cell held then,
            // whatever the plugin set.
            Object oldValue = cell.getValue();
            reportPlugin.cellValueUpdate(cellValueEvent);
            // Cancel takes precedence: a cancelled change is restored even if it was also marked
            // to be emptied.
            if (cellValueEvent.isCancel() || cellValueEvent.isSetValueNull()) {
                Object back = cellValueEvent.isCancel() ? oldValue : null;
                cell.setValue(back);
                Map<String, Object> cellMap = new LinkedHashMap<>(4);
                cellMap.put("r", row);
                cellMap.put("c", col);
                cellMap.put("v", back);
                backToView.add(cellMap);
            }
        }
        // Only restored or emptied cells are posted back; accepted values are already shown in the
        // spread.
        if (!backToView.isEmpty()) {
            reportPlugin.getspreadContainer().updateCellValue(backToView);
        }
        // The spread manager is cached after every post, even one with no cells.
        reportPlugin.cacheSpreadManager();
    }

    protected CellValueEvent newCellValueEvent(AbstractReportPlugin reportPlugin, ECell cell, Object oldValue, Object newValue) {
        return new CellValueEvent(cell, oldValue, newValue);
    }

    /**
     * Cells set by code (an import) go the way of typed ones.
     */
    public void updateCellValue(SpreadEvent event) {
        cellValueUpdate(event);
    }

    /**
     * A selection in the spread: {r, c, rc, cc}.
     */
    public void cellClick(SpreadEvent event) {
        if (plugin instanceof AbstractReportPlugin) {
            Map<String, Object> values = event.getPostDataInfo().getValues();
            int row = toInt(values.get("r"));
            int col = toInt(values.get("c"));
            // A missing count means one cell. The selector's end is inclusive: r 2, rc 4, c 3, cc
            // 1 selects rows 2 to 5 of column 3.
            int rowCount = values.get("rc") == null ? 1 : toInt(values.get("rc"));
            int colCount = values.get("cc") == null ? 1 : toInt(values.get("cc"));
            ((AbstractReportPlugin) plugin).cellClick(new SpreadSelector(row, col, row + rowCount - 1, col + colCount - 1));
        }
    }

    public void doubleClickLockedCell(SpreadEvent event) {
        if (plugin instanceof AbstractReportPlugin) {
            Map<String, Object> values = event.getPostDataInfo().getValues();
            ((AbstractReportPlugin) plugin).doubleClickLockedCell(toInt(values.get("r")), toInt(values.get("c")));
        }
    }

    public void f7Click(SpreadEvent event) {
        if (plugin instanceof AbstractReportPlugin) {
            Map<String, Object> values = event.getPostDataInfo().getValues();
            ((AbstractReportPlugin) plugin).spreadF7Click(toInt(values.get("r")), toInt(values.get("c")));
        }
    }

    /**
     * The rows scrolled into view: {"data": {topRow, bottomRow, leftCol, rightCol}}.
     */
    public void virtualModelCallBack(SpreadEvent event) {
        if (plugin instanceof AbstractReportPlugin) {
            ((AbstractReportPlugin) plugin).virtualModelCallBack(new LinkedHashMap<>(event.getPostDataInfo().getValues()));
        }
    }

    /**
     * A call of the front end that names a public method of the plugin taking its posted data (a menu item's
     * orderByAsc, a callback's showPreviewForm, drillthrough): the method runs with that data. Tells whether the
     * plugin has such a method.
     */
    public boolean invokePluginMethod(String methodName, Object param) {
        for (Method method : plugin.getClass().getMethods()) {
            // Only public methods, inherited ones included, taking exactly one Object count. The
            // first match found runs, and overloads with other parameter types are ignored.
            if (method.getName().equals(methodName) && method.getParameterCount() == 1 && method.getParameterTypes()[0] == Object.class) {
                try {
                    method.invoke(plugin, param);
                } catch (InvocationTargetException e) {
                    // The plugin's own RuntimeException reaches the caller unwrapped; any other
                    // cause is wrapped.
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> values(SpreadEvent event) {
        // No posted data gives an empty list. Entries that are not maps are skipped.
        if (event == null || event.getPostDataInfo() == null) {
            return Collections.emptyList();
        }
        Object values = event.getPostDataInfo().getValues().get("values");
        if (!(values instanceof List)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> result = new ArrayList<>(((List<?>) values).size());
        for (Object value : (List<?>) values) {
            if (value instanceof Map) {
                result.add((Map<String, Object>) value);
            }
        }
        return result;
    }

    protected static int toInt(Object value) {
        // Numbers are truncated (2.7 gives 2). Anything else is parsed from its text, so a missing
        // value throws NumberFormatException.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
    }
}

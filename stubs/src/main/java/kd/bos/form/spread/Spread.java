// Stand-in for the host platform: a spread sheet control: it shows the cells the code sends it (a sheet rebuilt from
// its JSON, updated cells) and the cells it tags, and posts the cells the user types (cellValueUpdate) and selects
// (cellClick) and the cell menu items the user clicks (invokePluginMethod) to the view's spread service.
package kd.bos.form.spread;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

public class Spread extends Control {
    /** Row to column to the value the client shows, of the first sheet. */
    private final TreeMap<Integer, TreeMap<Integer, Object>> cells = new TreeMap<>();
    /** The "row,col" of the cells the code tagged (setCellTags: a cell with a note), of the first sheet. */
    private final java.util.Set<String> tagged = new java.util.LinkedHashSet<>();

    public Spread() {
    }

    public Spread(String key, IFormView view) {
        super(key, view);
    }

    /** A client method the code invoked on this control: rebuildSpread (the book's JSON), updateCellValue ({r, c, v}s) or setCellTags ({r, c, show}s). */
    public void invoked(String method, Object[] args) {
        if ("rebuildSpread".equals(method) && args.length > 0 && args[0] instanceof String) {
            cells.clear();
            tagged.clear();
            JSONObject sheets = JSON.parseObject((String) args[0]).getJSONObject("sheets");
            JSONObject sheet = sheets == null || sheets.isEmpty() ? null : sheets.getJSONObject(sheets.keySet().iterator().next());
            JSONObject table = sheet == null ? null : sheet.getJSONObject("data").getJSONObject("dataTable");
            for (String row : table == null ? new ArrayList<String>() : table.keySet()) {
                for (Map.Entry<String, Object> col : table.getJSONObject(row).entrySet()) {
                    show(Integer.parseInt(row), Integer.parseInt(col.getKey()), ((JSONObject) col.getValue()).get("value"));
                }
            }
        } else if ("updateCellValue".equals(method) && args.length > 0 && args[0] instanceof List) {
            for (Object o : (List<?>) args[0]) {
                Map<?, ?> cell = (Map<?, ?>) o;
                show(((Number) cell.get("r")).intValue(), ((Number) cell.get("c")).intValue(), cell.get("v"));
            }
        } else if ("setCellTags".equals(method) && args.length > 0 && args[0] instanceof List) {
            for (Object o : (List<?>) args[0]) {
                Map<?, ?> tag = (Map<?, ?>) o;
                String cell = tag.get("r") + "," + tag.get("c");
                if (Boolean.TRUE.equals(tag.get("show"))) {
                    tagged.add(cell);
                } else {
                    tagged.remove(cell);
                }
            }
        }
    }

    public java.util.Set<String> getTagged() {
        return tagged;
    }

    private void show(int row, int col, Object value) {
        TreeMap<Integer, Object> cols = cells.computeIfAbsent(row, r -> new TreeMap<>());
        if (value == null) {
            cols.remove(col);
        } else {
            cols.put(col, value);
        }
    }

    public TreeMap<Integer, TreeMap<Integer, Object>> getCells() {
        return cells;
    }

    /** The user types a value (a number where it reads as one) into a cell: the client posts it as the host does. */
    public void typeValue(int row, int col, String text) {
        Object value = "null".equals(text) ? null : text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : text;
        show(row, col, value);
        Map<String, Object> cell = new LinkedHashMap<>();
        cell.put("r", row);
        cell.put("c", col);
        cell.put("v", value);
        List<Object> values = new ArrayList<>();
        values.add(cell);
        Map<String, Object> posted = new LinkedHashMap<>();
        posted.put("values", values);
        post("cellValueUpdate", posted);
    }

    /** The user selects a cell: the client posts the selection ({r, c}) as the host does. */
    public void select(int row, int col) {
        Map<String, Object> posted = new LinkedHashMap<>();
        posted.put("r", row);
        posted.put("c", col);
        post("cellClick", posted);
    }

    /** The user clicks an item of the cell menu (on the cells selected): the client posts it as the host does, a call of the plugin's method the item's key names. */
    public void clickMenuItem(String item) {
        post("invokePluginMethod", new Class<?>[]{String.class, Object.class}, item, null);
    }

    private void post(String method, Map<String, Object> posted) {
        SpreadPostDataInfo info = new SpreadPostDataInfo();
        info.setValues(posted);
        post(method, new Class<?>[]{SpreadEvent.class}, new SpreadEvent(this, info));
    }

    private void post(String method, Class<?>[] types, Object... args) {
        ISpreadAction action = view.getService(ISpreadAction.class);
        try {
            action.getClass().getMethod(method, types).invoke(action, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the view's spread service takes no " + method, e);
        }
    }
}

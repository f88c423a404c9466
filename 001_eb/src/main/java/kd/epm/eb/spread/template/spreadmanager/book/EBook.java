/*
 * Holds a report book's sheets in order and writes them as spread JSON. The JSON is a sheetCount
 * plus a map of sheets keyed by name, each with its index, size, defaults and a dataTable of cells
 * keyed by row index, then column index. toJsonWithRealRowCol and getEmptyJson share one builder
 * and differ only in whether sizes and cells are filled in.
 */
package kd.epm.eb.spread.template.spreadmanager.book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class EBook implements IEBook, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The list order gives each sheet's index, both in getSheet and in the JSON.
     */
    private List<ISheet> sheets = new ArrayList<>(4);

    public EBook() {
    }

    /**
     * A book with one empty sheet for each name.
     */
    public EBook(String[] sheetNames) {
        for (String name : sheetNames) {
            sheets.add(new ESheet(name));
        }
    }

    public List<ISheet> getSheets() {
        return sheets;
    }

    public void setSheets(List<ISheet> sheets) {
        this.sheets = sheets;
    }

    @Override
    public ISheet getSheet(int index) {
        // An index outside the list gives null rather than an exception; for example, getSheet(1)
        // on a one-sheet book is null.
        return index >= 0 && index < sheets.size() ? sheets.get(index) : null;
    }

    @Override
    public int getSheetCount() {
        return sheets.size();
    }

    @Override
    public void addSheet(ISheet sheet) {
        sheets.add(sheet);
    }

    @Override
    public Iterator<ISheet> iterator() {
        return sheets.iterator();
    }

    @Override
    public String toJsonWithRealRowCol() {
        return toJson(true);
    }

    @Override
    public String getEmptyJson() {
        return toJson(false);
    }

    /**
     * Sheets are put into an ordered JSON object under their names. If two sheets share a name,
     * only the later one stays under that key, while sheetCount still counts both.
     */
    private String toJson(boolean withCells) {
        JSONObject sheetsJson = new JSONObject(true);
        int index = 0;
        for (ISheet sheet : sheets) {
            // A null or blank name becomes "Sheet" plus the sheet's 1-based place; for example, an
            // unnamed second sheet is written as "Sheet2".
            String name = sheet.getSheetName() == null || sheet.getSheetName().trim().isEmpty()
                    ? "Sheet" + (index + 1) : sheet.getSheetName();
            JSONObject sheetJson = new JSONObject(true);
            sheetJson.put("name", name);
            sheetJson.put("index", index);
            // Without cells the sheet is declared with 0 rows and 0 columns, but its defaults and
            // default data node style are still written.
            sheetJson.put("rowCount", withCells ? sheet.getRealMaxRows() : 0);
            sheetJson.put("columnCount", withCells ? sheet.getRealMaxCols() : 0);
            if (sheet.getSheetDefaults() != null) {
                sheetJson.put("defaults", new JSONObject(sheet.getSheetDefaults()));
            }
            JSONObject dataTable = new JSONObject(true);
            if (withCells) {
                // Only the cells the sheet's own iterator visits reach the dataTable.
                sheet.iteratorECells(cell -> putCell(dataTable, cell, sheet));
            }
            JSONObject data = new JSONObject(true);
            data.put("dataTable", dataTable);
            if (sheet.getDefaultDataNodeStyle() != null) {
                data.put("defaultDataNode", new JSONObject(sheet.getDefaultDataNodeStyle()));
            }
            sheetJson.put("data", data);
            sheetsJson.put(name, sheetJson);
            index++;
        }
        JSONObject book = new JSONObject(true);
        book.put("sheetCount", sheets.size());
        book.put("sheets", sheetsJson);
        return book.toJSONString();
    }

    private static void putCell(JSONObject dataTable, ECell cell, ISheet sheet) {
        // A row's object is made when the first cell of that row arrives. Row and column keys are
        // the indexes as strings, for example "3" then "0".
        JSONObject row = dataTable.getJSONObject(String.valueOf(cell.getRow()));
        if (row == null) {
            row = new JSONObject(true);
            dataTable.put(String.valueOf(cell.getRow()), row);
        }
        JSONObject node = new JSONObject(true);
        // A cell with a null value still gets a node, which may be an empty object.
        if (cell.getValue() != null) {
            node.put("value", cell.getValue());
        }
        // Style is written only when the sheet is flagged as a style sheet and the cell is a
        // StyleCell. A text indent of 0 or less and a null formatter are left out, and an empty
        // style is dropped.
        if (sheet.isStyleCell() && cell instanceof StyleCell) {
            StyleCell styleCell = (StyleCell) cell;
            JSONObject style = new JSONObject(true);
            if (styleCell.getTextIndent() > 0) {
                style.put("textIndent", styleCell.getTextIndent());
            }
            if (styleCell.getFormatter() != null) {
                style.put("formatter", styleCell.getFormatter());
            }
            if (!style.isEmpty()) {
                node.put("style", style);
            }
        }
        // A later cell at the same row and column replaces the earlier node.
        row.put(String.valueOf(cell.getCol()), node);
    }
}

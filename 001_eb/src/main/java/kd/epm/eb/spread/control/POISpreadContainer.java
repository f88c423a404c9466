package kd.epm.eb.spread.control;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.report.excel.helper.POIHelper;

/**
 * A spread container that writes a report into a sheet of an Excel workbook instead of a spread control: the
 * spread JSON builds the sheet's cells, values, styles (number format, background, lock), spans, hidden and
 * sized rows and columns and deleted lines go to the sheet; commands that only concern a control on a page
 * (menus, virtual mode, outlines) have nothing to do. What the report hands back to its exporter (such as the
 * scopes of float cells, errors) is kept in the operate maps.
 */
public class POISpreadContainer extends SpreadContainer {

    private XSSFWorkbook workbook;
    private String fileName;
    private String sheetName;
    private boolean hasRebuild;
    private Map<String, Object> baseJsonMap;
    /**
     * One workbook style per distinct format, background and lock, keyed by those three joined
     * with '|'. Reusing them keeps repeated areas from each making a new style.
     */
    private Map<String, CellStyle> newCellStyleMap = new HashMap<>(16);
    /**
     * Filled and read by the report and its exporter. This class never writes to it.
     */
    private final LinkedHashMap<String, Object> operateMaps = new LinkedHashMap<>(8);
    private POIHelper poiHelper;

    /**
     * No workbook yet; one is made on the first write or rebuild.
     */
    public POISpreadContainer() {
    }

    /**
     * A container with a new workbook for the named file; the sheet is made when the report is built.
     */
    public POISpreadContainer(String fileName, boolean hasRebuild) {
        this.workbook = new XSSFWorkbook();
        this.fileName = fileName;
        // true makes the first rebuildSpread do nothing.
        this.hasRebuild = hasRebuild;
    }

    public POISpreadContainer(XSSFWorkbook workbook, String fileName, String sheetName) {
        this.workbook = workbook;
        this.fileName = fileName;
        this.sheetName = sheetName;
    }

    public XSSFWorkbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The sheet the report is written to (by name, else the workbook's first); null when there is none.
     */
    public XSSFSheet getSheet() {
        if (workbook == null) {
            return null;
        }
        // A name that has no sheet in the workbook falls back to the first sheet.
        if (sheetName != null && workbook.getSheet(sheetName) != null) {
            return workbook.getSheet(sheetName);
        }
        return workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : null;
    }

    /**
     * Whether the sheet is already built: a spread JSON sent again then leaves it as it is.
     */
    public void setHasRebuild(boolean hasRebuild) {
        this.hasRebuild = hasRebuild;
    }

    public Map<String, Object> getBaseJsonMap() {
        return baseJsonMap;
    }

    public void setBaseJsonMap(Map<String, Object> baseJsonMap) {
        this.baseJsonMap = baseJsonMap;
    }

    /**
     * The cell styles made for this workbook, by the style they stand for.
     */
    public void setNewCellStyleMap(Map<String, CellStyle> newCellStyleMap) {
        this.newCellStyleMap = newCellStyleMap;
    }

    public LinkedHashMap<String, Object> getOperateMaps() {
        return operateMaps;
    }

    public POIHelper getPoiHelper() {
        return poiHelper;
    }

    public void setPoiHelper(POIHelper poiHelper) {
        this.poiHelper = poiHelper;
    }

    @Override
    public void setCurrentSheet(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void invoke(String method, Object... args) {
        switch (method) {
            case "rebuildSpread":
                rebuild((String) args[0]);
                break;
            case "updateCellValue":
                for (Map<String, Object> cell : (List<Map<String, Object>>) args[0]) {
                    POIHelper.setCellValue(sheet(), toInt(cell.get("r")), toInt(cell.get("c")), cell.get("v"));
                }
                break;
            case "setCellStyle":
                for (AreasStyle areasStyle : (List<AreasStyle>) args[0]) {
                    applyStyle(areasStyle);
                }
                break;
            case "setSpan":
                for (CellArea area : (List<CellArea>) args[0]) {
                    // A one-cell area needs no merge, so only larger areas are merged.
                    if (area.getRc() > 1 || area.getCc() > 1) {
                        sheet().addMergedRegion(new CellRangeAddress(area.getR(), area.getR() + area.getRc() - 1, area.getC(), area.getC() + area.getCc() - 1));
                    }
                }
                break;
            case "setRowsVisible":
                for (Integer row : (List<Integer>) args[0]) {
                    // A zero height hides the row. args[1] must be a non-null Boolean.
                    row(row).setZeroHeight(!(Boolean) args[1]);
                }
                break;
            case "setColumnsVisible":
                for (Integer col : (List<Integer>) args[0]) {
                    sheet().setColumnHidden(col, !(Boolean) args[1]);
                }
                break;
            case "setColumnsWidth":
                // Only the list form carries column indexes. Other forms are ignored.
                if (!(args[0] instanceof List)) {
                    break;
                }
                for (Integer col : (List<Integer>) args[0]) {
                    // The spread's widths are in pixels; a sheet's in 1/256 of a character (about 7 pixels).
                    sheet().setColumnWidth(col, Math.min(255 * 256, toInt(args[1]) * 256 / 7));
                }
                break;
            case "deleteRowCol":
                deleteLines((List<Integer>) args[0], (List<Integer>) args[1]);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the sheet from the spread JSON of the report's book: its name and its cells' values.
     */
    private void rebuild(String spreadJson) {
        // The sheet is built only once. Later or empty JSON leaves it as it is.
        if (hasRebuild || spreadJson == null || spreadJson.isEmpty()) {
            return;
        }
        JSONObject book = JSON.parseObject(spreadJson);
        // Kept even when the book turns out to have no sheets.
        baseJsonMap = book;
        JSONObject sheets = book.getJSONObject("sheets");
        if (sheets == null || sheets.isEmpty()) {
            return;
        }
        // Only one sheet of the book is written: the first key the parsed object yields.
        JSONObject first = sheets.getJSONObject(sheets.keySet().iterator().next());
        if (workbook == null) {
            workbook = new XSSFWorkbook();
        }
        // A name already set, by constructor or setCurrentSheet, wins over the name in the JSON.
        String name = sheetName != null ? sheetName : first.getString("name");
        sheetName = name;
        if (workbook.getSheet(name) == null) {
            workbook.createSheet(name);
        }
        JSONObject data = first.getJSONObject("data");
        JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
        if (dataTable != null) {
            // Keys are row and column indexes as strings. A non-numeric key throws
            // NumberFormatException.
            for (String row : dataTable.keySet()) {
                JSONObject cols = dataTable.getJSONObject(row);
                for (String col : cols.keySet()) {
                    JSONObject node = cols.getJSONObject(col);
                    POIHelper.setCellValue(sheet(), Integer.parseInt(row), Integer.parseInt(col), node == null ? null : node.get("value"));
                }
            }
        }
        hasRebuild = true;
    }

    private void applyStyle(AreasStyle areasStyle) {
        CellStyleInfo info = areasStyle.getStyle();
        if (info == null || areasStyle.getRange() == null) {
            return;
        }
        // The string of each part, null included, goes into the key, so styles that differ only by
        // a missing part stay apart.
        String key = info.getFm() + "|" + info.getBkc() + "|" + info.getL();
        CellStyle style = newCellStyleMap.computeIfAbsent(key, k -> {
            CellStyle made = workbook.createCellStyle();
            if (info.getFm() != null) {
                made.setDataFormat(workbook.createDataFormat().getFormat(info.getFm()));
            }
            // Only #RRGGBB colours are filled; any other value gives no background.
            if (info.getBkc() != null && info.getBkc().matches("#[0-9A-Fa-f]{6}")) {
                made.setFillForegroundColor(new XSSFColor(java.awt.Color.decode(info.getBkc()), null));
                made.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            // A style without the lock flag leaves its cells unlocked, whereas a new POI style is
            // locked by default.
            made.setLocked(Boolean.TRUE.equals(info.getL()));
            return made;
        });
        for (CellArea area : areasStyle.getRange()) {
            for (int r = area.getR(); r < area.getR() + area.getRc(); r++) {
                Row row = row(r);
                for (int c = area.getC(); c < area.getC() + area.getCc(); c++) {
                    (row.getCell(c) == null ? row.createCell(c) : row.getCell(c)).setCellStyle(style);
                }
            }
        }
    }

    /**
     * Takes the rows (moving the rows below up) and columns (emptying them) out of the sheet.
     */
    private void deleteLines(List<Integer> rows, List<Integer> cols) {
        Sheet sheet = sheet();
        if (rows != null) {
            // Rows are deleted from the highest index down, so each shift does not move rows still
            // to be deleted. Example: [2, 5] removes 5 first, then 2.
            rows.stream().sorted((a, b) -> b - a).forEach(r -> {
                if (sheet.getRow(r) != null) {
                    sheet.removeRow(sheet.getRow(r));
                }
                // The rows below move up one to close the gap. Nothing moves when the last row is
                // deleted.
                if (r < sheet.getLastRowNum()) {
                    sheet.shiftRows(r + 1, sheet.getLastRowNum(), -1);
                }
            });
        }
        if (cols != null) {
            // Columns are emptied and hidden, not shifted. Later columns keep their indexes.
            for (Integer c : cols) {
                for (Row row : sheet) {
                    if (row.getCell(c) != null) {
                        row.removeCell(row.getCell(c));
                    }
                }
                sheet.setColumnHidden(c, true);
            }
        }
    }

    private Sheet sheet() {
        XSSFSheet sheet = getSheet();
        if (sheet == null) {
            if (workbook == null) {
                workbook = new XSSFWorkbook();
            }
            // With no sheet yet, one is made under the set name, or "Sheet1" when there is none.
            sheet = workbook.createSheet(sheetName == null ? "Sheet1" : sheetName);
        }
        return sheet;
    }

    private Row row(int r) {
        Sheet sheet = sheet();
        return sheet.getRow(r) == null ? sheet.createRow(r) : sheet.getRow(r);
    }

    private static int toInt(Object value) {
        // Takes a Number or a numeric string. Anything else, null included, throws
        // NumberFormatException.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
    }
}

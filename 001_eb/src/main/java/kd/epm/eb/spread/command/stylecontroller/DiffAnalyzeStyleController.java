/*
 * Styles the first sheet of a difference analysis grid in two separate passes. One matches the
 * scheme row's header text against the scheme's analysis columns and sends one number-format style
 * per format. The other sorts the rows below the scheme row into empty and non-empty rows and sets
 * their visibility.
 */
package kd.epm.eb.spread.command.stylecontroller;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * The styles of a difference analysis grid: the number format of each analysis column (the scheme's display
 * format of the column named in the scheme row), and hiding the rows that show no value.
 */
public class DiffAnalyzeStyleController {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private DiffAnalyzeStyleController() {
    }

    /**
     * Gives the value cells of rows startRow to endRow (below the scheme row) the display format of their
     * analysis column; one style per format.
     */
    public static void setCellStyles(int startRow, int endRow, IDiffAnalyzeSpreadManager spreadManager, ISpreadContainer spreadContainer) {
        DiffAnalyzeScheme scheme = spreadManager == null ? null : spreadManager.getDiffAnalyzeScheme();
        // A missing manager, scheme, column list, book or container makes the call do nothing.
        if (scheme == null || scheme.getAnalyzeColumns() == null || spreadManager.getEbook() == null || spreadContainer == null) {
            return;
        }
        Map<String, String> formats = new HashMap<>(16);
        for (DiffAnalyzeScheme.DiffAnalyzeColumn column : scheme.getAnalyzeColumns()) {
            // Columns with no name or with a null or empty format are skipped; if two columns
            // share a display name, the later one's format wins.
            if (column.getDisplayName() != null && column.getDisplayFormat() != null && !column.getDisplayFormat().isEmpty()) {
                formats.put(column.getDisplayName(), column.getDisplayFormat());
            }
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        int schemeRow = spreadManager.getSchemeRowIndex();
        // Clamps the rows to those under the scheme row and inside the sheet: schemeRow 2,
        // startRow 0, endRow 100 and 50 real rows give from=3, to=49.
        int from = Math.max(startRow, schemeRow + 1);
        int to = Math.min(endRow, sheet.getRealMaxRows() - 1);
        if (formats.isEmpty() || to < from) {
            return;
        }
        Map<String, List<CellArea>> areasByFormat = new LinkedHashMap<>(8);
        // Column 0 is never matched; only columns 1 onward can get a format.
        for (int col = 1; col < sheet.getRealMaxCols(); col++) {
            ECell header = sheet.getECellNotAdd(schemeRow, col);
            String format = header == null || header.getValue() == null ? null : formats.get(String.valueOf(header.getValue()));
            if (format != null) {
                // Each matching column adds a one-column area spanning from to to (3 to 49 gives
                // CellArea(3, col, 47, 1)). The LinkedHashMap keeps formats in first-seen column
                // order.
                areasByFormat.computeIfAbsent(format, k -> new ArrayList<>(8)).add(new CellArea(from, col, to - from + 1, 1));
            }
        }
        List<AreasStyle> styles = new ArrayList<>(areasByFormat.size());
        areasByFormat.forEach((format, areas) -> {
            CellStyleInfo style = new CellStyleInfo();
            style.setFm(format);
            styles.add(new AreasStyle(areas, style));
        });
        if (!styles.isEmpty()) {
            spreadContainer.setCellStyle(styles);
        }
    }

    /**
     * Hides the rows below the scheme row whose value cells are all empty or zero, and shows the others.
     */
    public static void hideEmptyRows(IDiffAnalyzeSpreadManager spreadManager, ISpreadContainer spreadContainer) {
        if (spreadManager == null || spreadManager.getEbook() == null || spreadContainer == null) {
            return;
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        List<Integer> emptyRows = new ArrayList<>(16);
        List<Integer> valueRows = new ArrayList<>(16);
        for (int row = spreadManager.getSchemeRowIndex() + 1; row < sheet.getRealMaxRows(); row++) {
            // Rows with no cell in column 0 are left out of both lists, so their visibility is not
            // touched.
            if (sheet.getECellNotAdd(row, 0) == null) {
                continue;
            }
            boolean empty = true;
            for (int col = 1; col < sheet.getRealMaxCols() && empty; col++) {
                ECell cell = sheet.getECellNotAdd(row, col);
                Object value = cell == null ? null : cell.getValue();
                // The loop stops at the first non-empty cell. Null, "" and any numeric zero (0 or
                // 0.0, compared by BigDecimal signum) count as empty, but the text "0" does not.
                // With at most one real column, every row stays empty and is hidden.
                empty = value == null || "".equals(value)
                        || (value instanceof Number && new BigDecimal(value.toString()).signum() == 0);
            }
            (empty ? emptyRows : valueRows).add(row);
        }
        // Rows with values are shown again as well, which undoes hiding from an earlier call.
        if (!emptyRows.isEmpty()) {
            spreadContainer.setRowsVisible(emptyRows, false);
        }
        if (!valueRows.isEmpty()) {
            spreadContainer.setRowsVisible(valueRows, true);
        }
    }
}

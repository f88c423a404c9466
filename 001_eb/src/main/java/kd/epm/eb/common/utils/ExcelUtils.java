package kd.epm.eb.common.utils;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Cell positions of a sheet ("A1", "AB12") and the columns/rows they stand for (counted from 0),
 * ranges, and the copy of a workbook from the xlsx to the xls format.
 */
public class ExcelUtils {

    private ExcelUtils() {
    }

    /** The position of the cell at column x and row y, both from 0: (0, 0) is "A1", (27, 4) is "AB5". */
    public static String xy2Pos(int x, int y) {
        return columnName(x) + (y + 1);
    }

    /** The column's letters: 0 is "A", 25 "Z", 26 "AA". */
    private static String columnName(int x) {
        StringBuilder name = new StringBuilder();
        // Bijective base 26: subtracting 1 before each step makes 26 map to "Z" rather than "A0".
        // Example: x 27 gives column 28; (28 - 1) % 26 = 1 is "B", (28 - 1) / 26 = 1; then (1 - 1)
        // % 26 = 0 is "A"; the result is "AB".
        int column = x + 1;
        while (column > 0) {
            int rest = (column - 1) % 26;
            name.insert(0, (char) ('A' + rest));
            column = (column - 1) / 26;
        }
        return name.toString();
    }

    /** The cell of a position ("AB5" gives x 27, y 4); letters may be lower case, "$" marks are skipped. */
    public static Point pos2Point(String pos) {
        if (pos == null || pos.trim().isEmpty()) {
            throw new IllegalArgumentException("empty cell position");
        }
        String text = pos.trim().replace("$", "").toUpperCase();
        int i = 0;
        int column = 0;
        while (i < text.length() && text.charAt(i) >= 'A' && text.charAt(i) <= 'Z') {
            // Reads the letters as base 26 with A = 1, so "AB" is 1 * 26 + 2 = 28, and then 27
            // after the subtraction below.
            column = column * 26 + (text.charAt(i) - 'A' + 1);
            i++;
        }
        // The position needs at least one letter followed by something. If the rest is not a whole
        // number, parseInt throws a NumberFormatException.
        if (i == 0 || i == text.length()) {
            throw new IllegalArgumentException("not a cell position: " + pos);
        }
        int row = Integer.parseInt(text.substring(i));
        return new Point(column - 1, row - 1);
    }

    /** Whether the two ranges have a cell in common. */
    public static boolean isOverlap(RangeModel range1, RangeModel range2) {
        if (range1 == null || range2 == null) {
            return false;
        }
        // The bounds are inclusive, so two ranges that share only one edge cell still overlap.
        return range1.getX_start() <= range2.getX_end() && range2.getX_start() <= range1.getX_end()
                && range1.getY_start() <= range2.getY_end() && range2.getY_start() <= range1.getY_end();
    }

    /**
     * Copies every sheet of the xlsx workbook into the (empty) xls workbook: the cell values
     * (formulas as formulas), merged regions and column widths.
     */
    public static void xlsx2xls(XSSFWorkbook source, HSSFWorkbook target) {
        for (int s = 0; s < source.getNumberOfSheets(); s++) {
            Sheet sheet = source.getSheetAt(s);
            HSSFSheet copy = target.createSheet(sheet.getSheetName());
            int lastColumn = 0;
            // Only the rows and cells that exist in the source are visited. Each copy keeps its
            // row and column index, so gaps stay gaps.
            for (Row row : sheet) {
                HSSFRow rowCopy = copy.createRow(row.getRowNum());
                rowCopy.setHeight(row.getHeight());
                for (Cell cell : row) {
                    HSSFCell cellCopy = rowCopy.createCell(cell.getColumnIndex());
                    copyValue(cell, cellCopy);
                    lastColumn = Math.max(lastColumn, cell.getColumnIndex());
                }
            }
            // Widths are copied only up to the last column that holds a cell on this sheet;
            // lastColumn starts again at 0 for each sheet.
            for (int c = 0; c <= lastColumn; c++) {
                copy.setColumnWidth(c, sheet.getColumnWidth(c));
            }
            for (int m = 0; m < sheet.getNumMergedRegions(); m++) {
                copy.addMergedRegion(sheet.getMergedRegion(m));
            }
        }
    }

    private static void copyValue(Cell cell, HSSFCell cellCopy) {
        switch (cell.getCellType()) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    cellCopy.setCellValue(cell.getDateCellValue());
                } else {
                    cellCopy.setCellValue(cell.getNumericCellValue());
                }
                break;
            case BOOLEAN:
                cellCopy.setCellValue(cell.getBooleanCellValue());
                break;
            // Only the formula text is copied, not its cached result.
            case FORMULA:
                cellCopy.setCellFormula(cell.getCellFormula());
                break;
            case STRING:
                cellCopy.setCellValue(cell.getStringCellValue());
                break;
            // Blank and error cells are still created in the copy, but they stay empty.
            default:
                break;
        }
    }
}

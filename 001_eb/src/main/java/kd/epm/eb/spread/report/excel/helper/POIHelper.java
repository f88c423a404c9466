package kd.epm.eb.spread.report.excel.helper;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Reads and writes the cells of an Excel sheet the way a report export and import need them.
 */
public class POIHelper {

    /**
     * The value of a cell: text, a number (a date for date formatted cells), a boolean, the cached result of a
     * formula; null for a blank or missing cell.
     */
    public static Object getCellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        // A formula cell is read by its cached result type, so the value is the last one Excel
        // computed. Nothing is evaluated here.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                // The double goes through its decimal text before trailing zeros are stripped. For
                // example, 12.50 gives 12.5, and 100.0 gives 1E+2, which prints in scientific
                // form.
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
            case BOOLEAN:
                return cell.getBooleanCellValue();
            // Blank and error cells, and formulas whose cached result is an error, all give null.
            default:
                return null;
        }
    }

    /**
     * Puts a value in the cell at (row, col) of the sheet, making the row and cell when absent: numbers as
     * numbers, dates as dates, booleans as booleans, anything else as text; null empties the cell.
     */
    public static void setCellValue(Sheet sheet, int row, int col, Object value) {
        Row sheetRow = sheet.getRow(row);
        if (sheetRow == null) {
            sheetRow = sheet.createRow(row);
        }
        Cell cell = sheetRow.getCell(col);
        if (cell == null) {
            cell = sheetRow.createCell(col);
        }
        if (value == null) {
            // Empties the value of a cell that already exists, instead of removing it.
            cell.setBlank();
        } else if (value instanceof Number) {
            // Every number is written as a double. A BigDecimal or long with more digits than a
            // double holds loses its last digits.
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else {
            cell.setCellValue(String.valueOf(value));
        }
    }

    /**
     * The index of the last column that holds a value in any row of the sheet; -1 when none does.
     */
    public static int getLastFilledColumn(Sheet sheet) {
        int last = -1;
        // Only rows and cells that exist in the sheet are visited, so untouched areas cost
        // nothing.
        for (Row row : sheet) {
            for (Cell cell : row) {
                // A cell that holds an empty string does not count as filled. getCellValue is
                // called twice for each cell that passes the index test.
                if (cell.getColumnIndex() > last && getCellValue(cell) != null && !String.valueOf(getCellValue(cell)).isEmpty()) {
                    last = cell.getColumnIndex();
                }
            }
        }
        return last;
    }
}

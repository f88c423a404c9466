package kd.epm.eb.common.utils.excelImport;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Cell styles of the product's Excel imports and exports.
 */
public final class POIUtils {

    private static final POIUtils INSTANCE = new POIUtils();

    private POIUtils() {
    }

    public static POIUtils get() {
        return INSTANCE;
    }

    /** A style that keeps the cell's content as text (format "@"). */
    public CellStyle getTextCellStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setDataFormat(workbook.createDataFormat().getFormat("@"));
        return style;
    }

    /** The style of error text: red font, wrapped. */
    public static CellStyle getErrorStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setFont(redFont(workbook));
        style.setWrapText(true);
        return style;
    }

    /** Turns the cell's text red, keeping the rest of its style. */
    public static void setCellStyleOfRed(Cell cell) {
        Workbook workbook = cell.getSheet().getWorkbook();
        CellStyle style = workbook.createCellStyle();
        style.cloneStyleFrom(cell.getCellStyle());
        style.setFont(redFont(workbook));
        cell.setCellStyle(style);
    }

    private static Font redFont(Workbook workbook) {
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        return font;
    }
}

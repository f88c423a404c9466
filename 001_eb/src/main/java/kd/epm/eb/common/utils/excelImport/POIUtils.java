package kd.epm.eb.common.utils.excelImport;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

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

    /** Per workbook: index of a cell's style to the index of its red copy. */
    private static final Map<Workbook, Map<Short, Short>> RED_STYLES = new WeakHashMap<>();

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
        // Every call adds a new style and font. ExcelImExportUtils makes one per write for the
        // error cells, and one for the tip.
        CellStyle style = workbook.createCellStyle();
        style.setFont(redFont(workbook));
        style.setWrapText(true);
        return style;
    }

    /** Turns the cell's text red, keeping the rest of its style. */
    public static void setCellStyleOfRed(Cell cell) {
        Workbook workbook = cell.getSheet().getWorkbook();
        CellStyle source = cell.getCellStyle();
        // WeakHashMap entries go once their workbook is unreachable. The map is not thread-safe by
        // itself, so all access is under this lock.
        synchronized (RED_STYLES) {
            Map<Short, Short> styles = RED_STYLES.computeIfAbsent(workbook, k -> new HashMap<>());
            // Style indices only hold within one workbook, hence one map per workbook.
            Short redIndex = styles.get(source.getIndex());
            if (redIndex == null) {
                CellStyle style = workbook.createCellStyle();
                style.cloneStyleFrom(source);
                style.setFont(redFont(workbook));
                redIndex = style.getIndex();
                styles.put(source.getIndex(), redIndex);
                // Mapping the red copy to itself lets a second call on an already red cell reuse
                // it instead of making another style.
                styles.put(redIndex, redIndex);
            }
            cell.setCellStyle(workbook.getCellStyleAt(redIndex));
        }
    }

    private static Font redFont(Workbook workbook) {
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        return font;
    }
}

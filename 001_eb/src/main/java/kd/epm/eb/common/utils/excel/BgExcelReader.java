package kd.epm.eb.common.utils.excel;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.utils.fileImport.FileImportUtils;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Reads the cells of an uploaded workbook's first sheet as text.
 */
public class BgExcelReader {

    private Workbook workbook;

    private BgExcelReader() {
    }

    /**
     * A new reader on every call; readers hold state and are not shared.
     */
    public static BgExcelReader getInstance() {
        return new BgExcelReader();
    }

    public BgExcelReader readByWorkbook(Workbook workbook) {
        this.workbook = workbook;
        return this;
    }

    /**
     * The rows of the first sheet from startRow on, each as the texts of columns startCol to endCol (both
     * included); blank rows are left out.
     */
    public List<List<String>> read(int startRow, int startCol, int endCol) {
        List<List<String>> rows = new ArrayList<>(16);
        // No workbook, or one with no sheets, gives an empty list.
        if (workbook == null || workbook.getNumberOfSheets() == 0) {
            return rows;
        }
        Sheet sheet = workbook.getSheetAt(0);
        FileImportUtils utils = FileImportUtils.getInstance();
        // The last row number is zero-based and included. Rows never written come back null and
        // are skipped.
        for (int i = startRow; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            List<String> values = new ArrayList<>(endCol - startCol + 1);
            boolean blank = true;
            for (int j = startCol; j <= endCol; j++) {
                String value = utils.getCellStringValue(row.getCell(j));
                // A row is kept when any cell in the range has text. Each kept row has exactly
                // endCol - startCol + 1 values.
                blank &= value.isEmpty();
                values.add(value);
            }
            if (!blank) {
                rows.add(values);
            }
        }
        return rows;
    }
}

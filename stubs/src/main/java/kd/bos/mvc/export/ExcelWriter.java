// Stand-in for the host platform: helpers for writing an Excel sheet.
package kd.bos.mvc.export;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

public final class ExcelWriter {
    private ExcelWriter() {
    }

    /** The row of this index of the sheet, made when it is not there yet. */
    public static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }
}

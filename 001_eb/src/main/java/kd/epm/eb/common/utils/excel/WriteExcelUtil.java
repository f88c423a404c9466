package kd.epm.eb.common.utils.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Small helpers of the Excel exports: rows made on demand, columns moved aside, a workbook handed to the user as a
 * download.
 */
public final class WriteExcelUtil {

    /** How long (in seconds) a download stays in the temporary file cache. */
    private static final int DOWNLOAD_TIMEOUT = 10000;

    private WriteExcelUtil() {
    }

    /** The row of the sheet, made when it is not there. */
    public static Row getOrCreateRow(int rowIndex, Sheet sheet) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /** Moves the columns from startCol on n columns to the right (with their values, styles and merged cells). */
    public static void moveColumns(Sheet sheet, int startCol, int n) {
        // getLastCellNum is one past the last cell and -1 for an empty row, so an empty sheet
        // leaves lastCol at -1.
        int lastCol = -1;
        for (Row row : sheet) {
            lastCol = Math.max(lastCol, row.getLastCellNum() - 1);
        }
        // Nothing to move when no column lies at or right of startCol, or when n is 0; a negative
        // n moves columns left.
        if (lastCol < startCol || n == 0) {
            return;
        }
        sheet.shiftColumns(startCol, lastCol, n);
    }

    /** Stores the workbook as a temporary file of the given name and has the view download it. */
    public static void downFile(IFormView view, Workbook workbook, String fileName) {
        String url = saveAsUrl(workbook, fileName);
        view.getService(IClientViewProxy.class).addAction("download", url);
    }

    /** Stores the workbook as a temporary file of the given name (.xlsx added when missing) and gives its url. */
    public static String saveAsUrl(Workbook workbook, String fileName) {
        // Names ending ".xlsx" or ".xls" in any case are kept: "a.XLSX" stays, while "a" becomes
        // "a.xlsx".
        String name = fileName.toLowerCase().endsWith(".xlsx") || fileName.toLowerCase().endsWith(".xls") ? fileName : fileName + ".xlsx";
        byte[] bytes;
        // The whole workbook is written into memory first, so a failed write stores nothing in the
        // cache.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            bytes = out.toByteArray();
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            // 10000 seconds is about 2 hours 47 minutes.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, DOWNLOAD_TIMEOUT);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }
}

package kd.epm.eb.common.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes rows into an xlsx workbook, usually one read from a template on the classpath: rows go one below the
 * other from the start position ({@link #setStarPosition}), each value in the next column; the result is offered
 * as a download ({@link #getDownloadUrl}).
 */
public class BgExcelWriter {

    private static final Log log = LogFactory.getLog(BgExcelWriter.class);

    private XSSFWorkbook workbook;
    private Sheet sheet;
    private int rowIndex;
    private int colIndex;

    private BgExcelWriter() {
    }

    /**
     * A new writer on every call; it holds the workbook and the write position.
     */
    public static BgExcelWriter getInstance() {
        return new BgExcelWriter();
    }

    /**
     * Starts from the template at the classpath path; writing goes to its first sheet. Without such a template the
     * workbook starts empty (one sheet).
     */
    public BgExcelWriter readTemplateByClasspath(String path) {
        // Looks in the thread's context class loader first, then in this class's loader.
        InputStream in = getResource(path);
        if (in == null) {
            log.warn("BgExcelWriter: no template " + path + " on the classpath, writing into an empty workbook.");
            workbook = new XSSFWorkbook();
        } else {
            // The stream is closed once the workbook has read it.
            try (InputStream template = in) {
                workbook = new XSSFWorkbook(template);
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
        // A template with no sheets gets one, so writing always has a sheet.
        sheet = workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : workbook.createSheet();
        return this;
    }

    /** Adds a sheet and goes on writing there from its first cell. */
    public BgExcelWriter createSheet(String sheetName) {
        // Goes through getWorkbook, so a sheet can be added before any template is read.
        sheet = getWorkbook().createSheet(sheetName);
        rowIndex = 0;
        colIndex = 0;
        return this;
    }

    /** The row and column where the next row is written. */
    public BgExcelWriter setStarPosition(int rowIndex, int colIndex) {
        // Both indexes are zero-based. The column is where every later row starts; it does not
        // move as rows are written.
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
        return this;
    }

    public BgExcelWriter createRow(Object... values) {
        return createRow(null, values == null ? null : Arrays.asList(values));
    }

    public BgExcelWriter createRow(List<?> values) {
        return createRow(null, values);
    }

    /** Writes the values into the next row (keeping what a template row holds elsewhere), with the style when one is given. */
    public BgExcelWriter createRow(CellStyle style, List<?> values) {
        // Makes sure a workbook and sheet exist when no template was read.
        getWorkbook();
        // The row index advances even for null values, which leaves that row untouched as a blank
        // line.
        Row row = WriteExcelUtil.getOrCreateRow(rowIndex++, sheet);
        if (values == null) {
            return this;
        }
        FileImportUtils utils = FileImportUtils.getInstance();
        int col = colIndex;
        for (Object value : values) {
            // An existing template cell is reused, so it keeps its style unless a style is given.
            Cell cell = row.getCell(col);
            if (cell == null) {
                cell = row.createCell(col);
            }
            utils.setCellObjValue(cell, value);
            if (style != null) {
                cell.setCellStyle(style);
            }
            col++;
        }
        return this;
    }

    public XSSFWorkbook getWorkbook() {
        if (workbook == null) {
            workbook = new XSSFWorkbook();
            sheet = workbook.createSheet();
        }
        return workbook;
    }

    /** Stores the workbook as a temporary file of the given name and gives its download url. */
    public String getDownloadUrl(String fileName) {
        return FileImportUtils.getInstance().saveFileAsUrl(getWorkbook(), fileName);
    }

    static InputStream getResource(String path) {
        // The context class loader can be null on some threads; then only this class's loader is
        // tried.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader == null ? null : loader.getResourceAsStream(path);
        return in != null ? in : BgExcelWriter.class.getClassLoader().getResourceAsStream(path);
    }
}

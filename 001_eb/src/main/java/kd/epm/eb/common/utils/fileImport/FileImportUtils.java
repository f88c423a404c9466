package kd.epm.eb.common.utils.fileImport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds and reads the Excel files of imports and exports. A template (ImportEntity) gives one sheet: the title on
 * the first row, the notes on the second, the column headers (grey, each with its description as a cell comment) on
 * the third, and the data from the fourth row on.
 */
public class FileImportUtils {

    private static final LogUtils log = LogUtils.getInstance(FileImportUtils.class);

    /** Row of the column headers in a template made by createImportTemplate. */
    public static final int HEADER_ROW_INDEX = 2;

    private final ImportEntity importEntity;

    private FileImportUtils(ImportEntity importEntity) {
        this.importEntity = importEntity;
    }

    /** The cell and file helpers, with no template. */
    public static FileImportUtils getInstance() {
        // Every call makes a new instance; without a template only the cell and file helpers can
        // be used.
        return new FileImportUtils(null);
    }

    /** The helpers for the given template. */
    public static FileImportUtils getInstance(ImportEntity importEntity) {
        return new FileImportUtils(importEntity);
    }

    /** A new workbook holding the template's sheet, headers on the third row. */
    public XSSFWorkbook createImportTemplate() {
        XSSFWorkbook workbook = new XSSFWorkbook();
        createImportSheetIndex(workbook, HEADER_ROW_INDEX);
        return workbook;
    }

    /**
     * Adds the template's sheet to the workbook with its headers on row headerRowIndex: the title on the first row and
     * the notes on the second, where the header row leaves room for them, and the drop-down choices of the columns.
     */
    public XSSFSheet createImportSheetIndex(XSSFWorkbook workbook, int headerRowIndex) {
        if (importEntity == null) {
            throw new KDException("FileImportUtils: no import template given.");
        }
        // The sheet name falls back to the title, and with both empty POI names the sheet. A name
        // already in the workbook makes POI throw.
        String sheetName = StringUtils.isNotEmpty(importEntity.getSheetName()) ? importEntity.getSheetName()
                : importEntity.getSheetTitle();
        XSSFSheet sheet = StringUtils.isNotEmpty(sheetName) ? workbook.createSheet(sheetName) : workbook.createSheet();
        Map<String, Header> headers = importEntity.getSheetHeaderMap();
        // Counts the headers, not their numeric keys; three headers merge columns 0 to 2 even if a
        // key names column 5.
        int lastColumn = Math.max(0, headers.size() - 1);

        XSSFFont bold = workbook.createFont();
        bold.setBold(true);
        // The title needs row 0 and the notes row 1 to lie above the header row, so neither can
        // overwrite it.
        if (headerRowIndex > 0 && StringUtils.isNotEmpty(importEntity.getSheetTitle())) {
            XSSFCellStyle titleStyle = workbook.createCellStyle();
            titleStyle.setFont(bold);
            XSSFCell title = getCell(getRow(sheet, 0), 0);
            title.setCellValue(importEntity.getSheetTitle());
            title.setCellStyle(titleStyle);
            // POI refuses to merge a single cell, so with one header there is no merge.
            if (lastColumn > 0) {
                sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, lastColumn));
            }
        }
        if (headerRowIndex > 1 && StringUtils.isNotEmpty(importEntity.getSheetNotes())) {
            XSSFCellStyle notesStyle = workbook.createCellStyle();
            notesStyle.setWrapText(true);
            XSSFCell notes = getCell(getRow(sheet, 1), 0);
            notes.setCellValue(importEntity.getSheetNotes());
            notes.setCellStyle(notesStyle);
            if (lastColumn > 0) {
                sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, lastColumn));
            }
        }

        XSSFCellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFont(bold);
        headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        XSSFRow headerRow = getRow(sheet, headerRowIndex);
        int position = 0;
        for (Map.Entry<String, Header> entry : headers.entrySet()) {
            // numeric keys name their column; other keys take the column of their place in the map
            int column = StringUtils.isNumeric(entry.getKey()) ? Integer.parseInt(entry.getKey()) : position;
            // Counts every entry, numeric keys too. Keys "0", "name", "5" give columns 0, 1, 5;
            // keys "1", "x" both give column 1, and the later entry wins. A numeric key must fit
            // an int.
            position++;
            Header header = entry.getValue();
            XSSFCell cell = getCell(headerRow, column);
            // A null header still makes a grey, empty header cell.
            cell.setCellValue(header == null ? "" : header.getHeader());
            cell.setCellStyle(headerStyle);
            // 20 characters in POI's 1/256 units.
            sheet.setColumnWidth(column, 20 * 256);
            if (header != null && StringUtils.isNotEmpty(header.getComment())) {
                setCellTips(cell, header.getComment());
            }
        }
        // Done after the header row exists, since the drop-down lists start below the sheet's last
        // row, here the header row.
        for (Map.Entry<Integer, String[]> entry : importEntity.getComboBoxList().entrySet()) {
            setColumnFormatAsCombo(sheet, entry.getKey(), entry.getValue());
        }
        return sheet;
    }

    /** The row of the sheet, made when it is not there. */
    public XSSFRow getRow(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        // The cast holds only for XSSF sheets.
        return (XSSFRow) row;
    }

    /** The cell of the row, made when it is not there. */
    public XSSFCell getCell(Row row, int columnIndex) {
        Cell cell = row.getCell(columnIndex);
        if (cell == null) {
            cell = row.createCell(columnIndex);
        }
        return (XSSFCell) cell;
    }

    public void setCellStringValue(Cell cell, String value) {
        cell.setCellValue(value == null ? "" : value);
    }

    /** Writes a value by its type: numbers as numbers, dates as dates, true/false as booleans, the rest as text. */
    public void setCellObjValue(Cell cell, Object value) {
        if (value == null) {
            // A null value clears the cell to blank rather than writing "".
            cell.setBlank();
        } else if (value instanceof BigDecimal) {
            // Excel stores numbers as doubles, so digits past about 16 are lost:
            // 12345678901234567.89 is written as 12345678901234568.
            cell.setCellValue(((BigDecimal) value).doubleValue());
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Date) {
            // Dates are stored as day numbers and show as dates only with a date format on the
            // cell.
            cell.setCellValue((Date) value);
        } else {
            cell.setCellValue(value.toString());
        }
    }

    /**
     * The cell's content as trimmed text: numbers without needless decimals, dates as yyyy-MM-dd, formulas by their
     * result; an empty or missing cell gives "".
     */
    public String getCellStringValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA) {
            // The value Excel last stored for the formula; nothing is recalculated here.
            type = cell.getCachedFormulaResultType();
        }
        switch (type) {
            case STRING:
                return cell.getStringCellValue().trim();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    // A new SimpleDateFormat per call, as it is not thread-safe. It formats in the
                    // JVM's default time zone.
                    return new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
                }
                // BigDecimal.valueOf goes through Double.toString: 12.50 gives "12.5", and 100.0
                // strips to 1E+2, printed as "100".
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            default:
                // Blank and error cells, among others, give "".
                return "";
        }
    }

    /** Puts the tips on the cell as its comment (replacing one that is there). */
    public void setCellTips(Cell cell, String tips) {
        Sheet sheet = cell.getSheet();
        // Removes the old comment first, so the cell is left with only the new one.
        if (cell.getCellComment() != null) {
            cell.removeCellComment();
        }
        CreationHelper helper = sheet.getWorkbook().getCreationHelper();
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        ClientAnchor anchor = helper.createClientAnchor();
        anchor.setCol1(cell.getColumnIndex());
        // The comment box spans three columns and five rows from the cell.
        anchor.setCol2(cell.getColumnIndex() + 3);
        anchor.setRow1(cell.getRowIndex());
        anchor.setRow2(cell.getRowIndex() + 5);
        Comment comment = drawing.createCellComment(anchor);
        comment.setString(helper.createRichTextString(tips));
        cell.setCellComment(comment);
    }

    /** Lets the cells of the column below the sheet's last row take only the given choices (a drop-down list). */
    public void setColumnFormatAsCombo(XSSFSheet sheet, int columnIndex, String[] choices) {
        if (choices == null || choices.length == 0) {
            return;
        }
        // Starts after the rows present at call time, down to Excel's last row, 1048575.
        int firstRow = sheet.getLastRowNum() + 1;
        CellRangeAddressList range = new CellRangeAddressList(firstRow, SpreadsheetVersion.EXCEL2007.getLastRowIndex(),
                columnIndex, columnIndex);
        DataValidationHelper helper = sheet.getDataValidationHelper();
        DataValidation validation = helper.createValidation(helper.createExplicitListConstraint(choices), range);
        validation.setSuppressDropDownArrow(true);
        // Entries outside the choices are refused with an error box.
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }

    /**
     * Lifts the text length limit POI puts on a cell (Excel's 32767 characters), so long texts can be written into
     * a workbook; when the running POI does not allow it, the limit stays and a warning is logged.
     */
    public void resetCellMaxTextLength() {
        SpreadsheetVersion version = SpreadsheetVersion.EXCEL2007;
        // Already lifted, so repeated calls do nothing.
        if (version.getMaxTextLength() == Integer.MAX_VALUE) {
            return;
        }
        try {
            // Changes POI's shared EXCEL2007 constant, so the limit is lifted for every workbook
            // in the JVM. A POI without this field, or a JVM that denies access, ends in the
            // catch.
            Field field = SpreadsheetVersion.class.getDeclaredField("_maxTextLength");
            field.setAccessible(true);
            field.set(version, Integer.MAX_VALUE);
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.warn("file-import : ", "resetCellMaxTextLength: the cell text limit stays " + version.getMaxTextLength() + ": " + e.getMessage());
        }
    }

    /** Stores the workbook as a temporary file named name.xlsx and gives its download url. */
    public String saveFileAsUrl(XSSFWorkbook workbook, String name) {
        byte[] bytes;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            bytes = out.toByteArray();
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
        // Unlike WriteExcelUtil.saveAsUrl, only ".xlsx" counts, so "a.xls" is stored as
        // "a.xls.xlsx".
        String fileName = StringUtils.endsWithIgnoreCase(name, ".xlsx") ? name : name + ".xlsx";
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            // Kept for 10000 seconds, as WriteExcelUtil's DOWNLOAD_TIMEOUT.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 10000);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }
}

/*
 * Moves rows of text between uploaded xlsx files and downloadable xlsx files. read resolves the
 * upload url or urls, opens each file from the temporary file cache and collects the non-blank
 * rows of one sheet region from all files in turn. writeWithTemplate loads a classpath template
 * (or a fresh workbook) and writes the title, the tip, the head rows and the data rows, then error
 * messages and column widths, and saves the result as a temporary file whose url it returns. A
 * Sheet describes the region for both directions, and an ErrorMark ties a message to a data row
 * index.
 */
package kd.epm.eb.common.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads uploaded xlsx files into rows of texts and writes rows (with head rows, a title, a tip and error marks)
 * into a template from the classpath, for download. Where to read or write is a {@link Sheet}.
 */
public class ExcelImExportUtils {

    private static final Log log = LogFactory.getLog(ExcelImExportUtils.class);

    /**
     * The class has no instance fields, so one shared instance is enough.
     */
    private static final ExcelImExportUtils INSTANCE = new ExcelImExportUtils();

    private ExcelImExportUtils() {
    }

    public static ExcelImExportUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The rows of the uploaded files (fileUrl: one url or the JSON list of the upload control's urls), read from
     * the sheet's place; blank rows are left out.
     */
    public List<String[]> read(String fileUrl, Sheet sheet) {
        List<String[]> rows = new ArrayList<>(16);
        if (StringUtils.isEmpty(fileUrl)) {
            return rows;
        }
        // Files are read in list order, and each file's rows are appended after the rows of the
        // files before it.
        for (String url : toUrls(fileUrl)) {
            // Try-with-resources closes both the stream and the workbook, even when parsing fails.
            try (InputStream in = openUpload(url); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
                rows.addAll(read(workbook, sheet));
            } catch (IOException | RuntimeException e) {
                // Business errors, such as those openUpload raises, pass through with their own
                // message. Any other IO or runtime failure is logged and then reported as a wrong
                // file format.
                if (e instanceof KDBizException) {
                    throw (KDBizException) e;
                }
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请上传Excel文件。", "ExcelImExportUtils_0", "epm-eb-common"));
            }
        }
        return rows;
    }

    private List<String[]> read(XSSFWorkbook workbook, Sheet sheet) {
        List<String[]> rows = new ArrayList<>(16);
        // A sheet index beyond the workbook gives no rows from that file and no error.
        if (sheet.getSheetIndex() >= workbook.getNumberOfSheets()) {
            return rows;
        }
        org.apache.poi.ss.usermodel.Sheet poiSheet = workbook.getSheetAt(sheet.getSheetIndex());
        FileImportUtils utils = FileImportUtils.getInstance();
        // getLastRowNum is inclusive. Rows that were never created are skipped.
        for (int i = sheet.getStartRow(); i <= poiSheet.getLastRowNum(); i++) {
            Row row = poiSheet.getRow(i);
            if (row == null) {
                continue;
            }
            // With an end column of 0 or less, the row's getLastCellNum is used, which POI gives
            // as one past the last cell, so rows can differ in length. Example: startCol 1 and
            // endCol 4 give an array of 3 holding columns 1 to 3. Math.max keeps the size at 0
            // when the end is not after the start.
            int endCol = sheet.getEndCol() > 0 ? sheet.getEndCol() : row.getLastCellNum();
            String[] values = new String[Math.max(0, endCol - sheet.getStartCol())];
            boolean blank = true;
            // A row is blank only if every cell text is empty. A zero-length row stays blank and
            // is left out.
            for (int j = sheet.getStartCol(); j < endCol; j++) {
                values[j - sheet.getStartCol()] = utils.getCellStringValue(row.getCell(j));
                blank &= values[j - sheet.getStartCol()].isEmpty();
            }
            if (!blank) {
                rows.add(values);
            }
        }
        return rows;
    }

    /** Writes the rows into the template from the sheet's place and gives the download url of the file. */
    public String writeWithTemplate(String tempPath, String fileName, List<String[]> dataList, Sheet sheet) {
        return writeWithTemplate(tempPath, fileName, null, dataList, sheet, null, false);
    }

    /**
     * Writes the head rows, then the data rows, into the template from the sheet's place (title and tip at their
     * positions), with the error marks of the data rows in red in the column after the widest row; with styleHead
     * the head rows are bold on grey. Gives the download url of the file.
     */
    public String writeWithTemplate(String tempPath, String fileName, List<String[]> headDataList, List<String[]> dataList,
                                    Sheet sheet, List<ErrorMark> errorMarkList, boolean styleHead) {
        XSSFWorkbook workbook = readTemplate(tempPath);
        // Sheets are added until the index exists. Example: index 2 on a one-sheet template adds
        // two sheets.
        while (workbook.getNumberOfSheets() <= sheet.getSheetIndex()) {
            workbook.createSheet();
        }
        org.apache.poi.ss.usermodel.Sheet poiSheet = workbook.getSheetAt(sheet.getSheetIndex());
        if (StringUtils.isNotEmpty(sheet.getTitle())) {
            // The title is bold without a fill. The tip uses the error style.
            setText(poiSheet, sheet.getTitleRow(), sheet.getTitleCol(), sheet.getTitle(), boldStyle(workbook, false));
        }
        if (StringUtils.isNotEmpty(sheet.getTip())) {
            setText(poiSheet, sheet.getTipRow(), sheet.getTipCol(), sheet.getTip(), POIUtils.getErrorStyle(workbook));
        }
        int rowIndex = sheet.getStartRow();
        int width = 0;
        // Without styleHead the style is null, so head cells keep the template's style. The same
        // style is used for the error-column heading.
        CellStyle headStyle = styleHead ? boldStyle(workbook, true) : null;
        if (headDataList != null) {
            for (String[] head : headDataList) {
                writeRow(poiSheet, rowIndex++, sheet.getStartCol(), head, headStyle);
                width = Math.max(width, head.length);
            }
        }
        // ErrorMark indexes count from this row. Example: startRow 2 with two head rows gives
        // firstDataRow 4, and mark index 3 lands on sheet row 7.
        int firstDataRow = rowIndex;
        if (dataList != null) {
            for (String[] data : dataList) {
                writeRow(poiSheet, rowIndex++, sheet.getStartCol(), data, null);
                width = Math.max(width, data.length);
            }
        }
        if (errorMarkList != null && !errorMarkList.isEmpty()) {
            // The error column comes right after the widest head or data row. Example: startCol 0
            // with a widest row of 5 cells gives column 5.
            int errorCol = sheet.getStartCol() + width;
            // The heading is written only when there are head rows, and it goes into the last head
            // row.
            if (firstDataRow > sheet.getStartRow()) {
                setText(poiSheet, firstDataRow - 1, errorCol, ResManager.loadKDString("错误信息", "ExcelImExportUtils_1", "epm-eb-common"), headStyle);
            }
            // Messages are grouped by row in first-seen order, and several messages for one row
            // are joined with ";".
            Map<Integer, List<String>> messages = new LinkedHashMap<>(16);
            for (ErrorMark mark : errorMarkList) {
                messages.computeIfAbsent(mark.getRowIndex(), k -> new ArrayList<>(2)).add(mark.getMessage());
            }
            CellStyle errorStyle = POIUtils.getErrorStyle(workbook);
            for (Map.Entry<Integer, List<String>> entry : messages.entrySet()) {
                setText(poiSheet, firstDataRow + entry.getKey(), errorCol, String.join(";", entry.getValue()), errorStyle);
            }
            // POI measures column width in 1/256 of a character, so this sets 50 characters.
            poiSheet.setColumnWidth(errorCol, 50 * 256);
        }
        if (sheet.getColumnWidth() > 0) {
            for (int j = sheet.getStartCol(); j < sheet.getStartCol() + width; j++) {
                // The width is doubled, so 10 gives 20 characters (5120 units). The loop stops
                // before the error column, which keeps its own width.
                poiSheet.setColumnWidth(j, sheet.getColumnWidth() * 2 * 256);
            }
        }
        return FileImportUtils.getInstance().saveFileAsUrl(workbook, fileName);
    }

    /** The same as {@link #writeWithTemplate(String, String, List, List, Sheet, List, boolean)}, for an error file. */
    public String writeWithTemplateWithError(String tempPath, String fileName, List<String[]> headDataList, List<String[]> dataList,
                                             Sheet sheet, List<ErrorMark> errorMarkList, boolean styleHead) {
        return writeWithTemplate(tempPath, fileName, headDataList, dataList, sheet, errorMarkList, styleHead);
    }

    /** Has the view download the file at the url. */
    public void download(IFormView view, String url) {
        // An empty url sends nothing to the client.
        if (StringUtils.isNotEmpty(url)) {
            view.getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    private XSSFWorkbook readTemplate(String tempPath) {
        // An empty path skips the classpath lookup. getResource tries the thread's context class
        // loader first.
        InputStream in = StringUtils.isEmpty(tempPath) ? null : BgExcelWriter.getResource(tempPath);
        if (in == null) {
            log.warn("ExcelImExportUtils: no template " + tempPath + " on the classpath, writing into an empty workbook.");
            return new XSSFWorkbook();
        }
        // The template stream is closed once the workbook is read. An IO failure becomes a system
        // error.
        try (InputStream template = in) {
            return new XSSFWorkbook(template);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    private static void writeRow(org.apache.poi.ss.usermodel.Sheet sheet, int rowIndex, int startCol, String[] values, CellStyle style) {
        for (int j = 0; j < values.length; j++) {
            setText(sheet, rowIndex, startCol + j, values[j], style);
        }
    }

    private static void setText(org.apache.poi.ss.usermodel.Sheet sheet, int rowIndex, int colIndex, String text, CellStyle style) {
        // Existing rows and cells are reused, so template formatting stays unless a style is
        // given. Null text is written as empty.
        Row row = WriteExcelUtil.getOrCreateRow(rowIndex, sheet);
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        cell.setCellValue(text == null ? "" : text);
        if (style != null) {
            cell.setCellStyle(style);
        }
    }

    private static CellStyle boldStyle(XSSFWorkbook workbook, boolean grey) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        if (grey) {
            style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return style;
    }

    @SuppressWarnings("unchecked")
    private static List<String> toUrls(String fileUrl) {
        String text = fileUrl.trim();
        // Text starting with "[" is parsed as a JSON list of urls, as the upload control sends
        // them; anything else is taken as a single url.
        if (text.startsWith("[")) {
            return new ArrayList<>(SerializationUtils.fromJsonString(text, List.class));
        }
        List<String> urls = new ArrayList<>(1);
        urls.add(text);
        return urls;
    }

    private static InputStream openUpload(String url) {
        // configKey and id from the url's query name the cached file. Pairs without "=" or with an
        // empty name are skipped, and values are taken without URL-decoding.
        Map<String, String> params = new HashMap<>(4);
        try {
            String query = new URL(url).getQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
        } catch (MalformedURLException e) {
            throw new KDBizException(ResManager.loadKDString("解析上传文件失败，请联系管理员。", "ExcelImExportUtils_2", "epm-eb-common"));
        }
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        // When no cached content is found for the key and id, the user is asked to upload again.
        TempFileCacheDownloadable.Content content = fileCache.get(params.get("configKey"), params.get("id"));
        if (content == null) {
            throw new KDBizException(ResManager.loadKDString("文件获取失败，请重新上传。", "ExcelImExportUtils_3", "epm-eb-common"));
        }
        return content.getInputStream();
    }

    /**
     * Where rows are read or written: the sheet, the first row and column, and the end column (excluded; 0 for
     * the whole row); for writing also the column width (in characters), a title and a tip with their cells.
     */
    public static class Sheet implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Row and column indexes are 0-based. endCol is excluded, and 0 means up to each row's
         * last cell.
         */
        private final int sheetIndex;
        private final int startRow;
        private final int startCol;
        private final int endCol;
        /**
         * Width in characters. With 0, writeWithTemplate leaves the column widths alone.
         */
        private short columnWidth;
        private String title;
        /**
         * The title and tip positions default to cell (0, 0). They are written only when their
         * text is not empty.
         */
        private int titleRow;
        private int titleCol;
        private String tip;
        private int tipRow;
        private int tipCol;

        public Sheet(int sheetIndex, int startRow, int startCol, int endCol) {
            this.sheetIndex = sheetIndex;
            this.startRow = startRow;
            this.startCol = startCol;
            this.endCol = endCol;
        }

        public Sheet(int sheetIndex, int startRow, int startCol, int endCol, short columnWidth) {
            this(sheetIndex, startRow, startCol, endCol);
            this.columnWidth = columnWidth;
        }

        public int getSheetIndex() {
            return sheetIndex;
        }

        public int getStartRow() {
            return startRow;
        }

        public int getStartCol() {
            return startCol;
        }

        public int getEndCol() {
            return endCol;
        }

        public short getColumnWidth() {
            return columnWidth;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitlePosition(int row, int col) {
            this.titleRow = row;
            this.titleCol = col;
        }

        public int getTitleRow() {
            return titleRow;
        }

        public int getTitleCol() {
            return titleCol;
        }

        public String getTip() {
            return tip;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }

        public void setTipPosition(int row, int col) {
            this.tipRow = row;
            this.tipCol = col;
        }

        public int getTipRow() {
            return tipRow;
        }

        public int getTipCol() {
            return tipCol;
        }
    }

    /** An error of a data row (its index in the written data list). */
    public static class ErrorMark implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Index within the data rows, counted from the first data row after the head rows.
         */
        private final int rowIndex;
        private final String message;

        public ErrorMark(int rowIndex, String message) {
            this.rowIndex = rowIndex;
            this.message = message;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public String getMessage() {
            return message;
        }
    }
}

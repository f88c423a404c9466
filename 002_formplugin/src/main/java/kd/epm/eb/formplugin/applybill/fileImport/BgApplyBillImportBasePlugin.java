package kd.epm.eb.formplugin.applybill.fileImport;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 申请单类 Excel 导入的基类：上传附件（attachmentpanelap），"btnok" 逐个读入上传的文件交给 {@link #importFileData}，
 * "btndownload" 下载模板（{@link #downLoadTemplate}）。导入时出错的行连同错误信息记入错误工作簿 {@link #errorBook}，
 * 由 {@link #downLoadFailFile} 交给前端下载。
 * <p>
 * Sheets have three title rows (0 to 2, the column titles on row 2) and data from row 3; an error sheet keeps that
 * layout and adds the message in the column after the last title.
 */
public class BgApplyBillImportBasePlugin extends AbstractBasePlugin implements UploadListener {

    protected static final String ATTACHMENT_PANEL = "attachmentpanelap";
    protected static final String BTN_OK = "btnok";
    protected static final String BTN_DOWNLOAD = "btndownload";
    private static final String CACHE_FILE_URLS = "file_url";
    /** The row of the column titles; data rows follow it. */
    protected static final int TITLE_ROW = 2;

    /** The rows that failed, with their messages; no sheet in it means no error so far. */
    protected XSSFWorkbook errorBook = new XSSFWorkbook();
    /** Style of the copied cells and of the error messages, made in the error workbook by {@link #initCellStyle}. */
    protected XSSFCellStyle cellStyle;
    protected XSSFCellStyle errorStyle;
    /** Style of the title rows of the error workbook, made by {@link #initErrorBookStyle}. */
    protected XSSFCellStyle titleStyle;

    /** The openers pass the model as the "model" custom param. */
    @Override
    public Long getModelId() {
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
        return IDUtils.isNotNull(modelId) ? modelId : super.getModelId();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK, BTN_DOWNLOAD);
        AttachmentPanel attachment = getControl(ATTACHMENT_PANEL);
        attachment.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Each import returns one file's data and closes the dialog, so the panel takes one file.
        Map<String, Object> dataMap = new HashMap<>(4);
        dataMap.put("maxatmcount", 1);
        getView().updateControlMetadata(ATTACHMENT_PANEL, dataMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            importUploadedFiles();
        } else if (BTN_DOWNLOAD.equals(key)) {
            downLoadTemplate();
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        List<String> urls = getFileUrls();
        for (Object url : evt.getUrls()) {
            urls.add(toUrl(url));
        }
        getPageCache().put(CACHE_FILE_URLS, SerializationUtils.serializeToBase64(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        List<String> urls = getFileUrls();
        for (Object url : evt.getUrls()) {
            urls.remove(toUrl(url));
        }
        getPageCache().put(CACHE_FILE_URLS, SerializationUtils.serializeToBase64(urls));
    }

    /** Reads the uploaded files one by one into {@link #importFileData}. */
    protected void importUploadedFiles() {
        List<String> urls = getFileUrls();
        if (urls.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先上传导入数据。", "BgApplyBillImportBasePlugin_0", "epm-eb-formplugin"));
            return;
        }
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (String url : urls) {
            Map<String, String> params = queryParams(url);
            TempFileCacheDownloadable.Content content = fileCache.get(params.get("configKey"), params.get("id"));
            if (content == null) {
                throw new KDBizException(ResManager.loadKDString("文件获取失败，请重新上传。", "BgApplyBillImportBasePlugin_1", "epm-eb-formplugin"));
            }
            try (InputStream in = content.getInputStream()) {
                importFileData(in);
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    /**
     * Imports one uploaded workbook: by default each data row of the first sheet becomes a map of column title to
     * cell text, and the rows go back to the parent form.
     */
    protected void importFileData(InputStream importStream) {
        XSSFWorkbook workbook = getWorkBook(importStream);
        XSSFSheet sheet = workbook.getSheetAt(0);
        XSSFRow titleRow = sheet.getRow(TITLE_ROW);
        if (titleRow == null) {
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "BgApplyBillImportBasePlugin_2", "epm-eb-formplugin"));
        }
        List<Map<String, Object>> rows = new ArrayList<>(16);
        for (int i = TITLE_ROW + 1; i <= sheet.getLastRowNum(); i++) {
            XSSFRow row = sheet.getRow(i);
            if (isRowEmpty(row)) {
                break;
            }
            Map<String, Object> data = new HashMap<>(16);
            for (int j = 0; j < titleRow.getLastCellNum(); j++) {
                data.put(getCellText(titleRow.getCell(j)), getCellText(row.getCell(j)));
            }
            rows.add(data);
        }
        getView().returnDataToParent(rows);
        getView().close();
    }

    /** Offers the import template for download; the plugins of a template override it. */
    protected void downLoadTemplate() {
        getView().showTipNotification(ResManager.loadKDString("当前导入没有模板。", "BgApplyBillImportBasePlugin_3", "epm-eb-formplugin"));
    }

    /** The uploaded stream as an Excel (xlsx) workbook. */
    protected XSSFWorkbook getWorkBook(InputStream inputStream) {
        try {
            return new XSSFWorkbook(inputStream);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "BgApplyBillImportPlugin_5", "epm-eb-formplugin"));
        }
    }

    /** Whether the row is missing or all its cells are blank. */
    protected boolean isRowEmpty(XSSFRow row) {
        if (row == null) {
            return true;
        }
        for (int i = Math.max(0, row.getFirstCellNum()); i < row.getLastCellNum(); i++) {
            if (StringUtils.isNotEmpty(getCellText(row.getCell(i)))) {
                return false;
            }
        }
        return true;
    }

    /** Makes the title style of the error workbook. */
    protected void initErrorBookStyle() {
        titleStyle = errorBook.createCellStyle();
        XSSFFont bold = errorBook.createFont();
        bold.setBold(true);
        titleStyle.setFont(bold);
    }

    /** Makes the styles of the copied cells and of the error messages in the error workbook. */
    protected void initCellStyle() {
        cellStyle = errorBook.createCellStyle();
        errorStyle = errorBook.createCellStyle();
        XSSFFont red = errorBook.createFont();
        red.setColor(org.apache.poi.ss.usermodel.IndexedColors.RED.getIndex());
        errorStyle.setFont(red);
        errorStyle.setWrapText(true);
    }

    /** Writes the first row of a new error sheet: what the sheet holds. */
    protected void createHeaderInfo(XSSFSheet errSheet) {
        if (titleStyle == null) {
            initErrorBookStyle();
        }
        XSSFCell cell = FileImportUtils.getInstance().getCell(FileImportUtils.getInstance().getRow(errSheet, 0), 0);
        cell.setCellValue(ResManager.loadKDString("以下数据导入失败，请修改后重新导入，数据从第4行开始。", "BgApplyBillImportBasePlugin_4", "epm-eb-formplugin"));
        cell.setCellStyle(titleStyle);
    }

    /**
     * Copies the count title rows ending at row lastTitleRow of the uploaded sheet into the error sheet of the same
     * name, and titles the message column after them.
     */
    protected void addTitleRows(XSSFSheet sheet, int lastTitleRow, int count) {
        XSSFSheet errSheet = errorBook.getSheet(sheet.getSheetName());
        if (errSheet == null) {
            return;
        }
        if (titleStyle == null) {
            initErrorBookStyle();
        }
        for (int i = Math.max(0, lastTitleRow - count + 1); i <= lastTitleRow; i++) {
            XSSFRow source = sheet.getRow(i);
            if (source == null) {
                continue;
            }
            XSSFRow target = FileImportUtils.getInstance().getRow(errSheet, i);
            copyCells(source, target, titleStyle);
        }
        XSSFRow titleRow = FileImportUtils.getInstance().getRow(errSheet, lastTitleRow);
        XSSFCell message = titleRow.createCell(errorColumn(sheet));
        message.setCellValue(ResManager.loadKDString("错误信息", "BgApplyBillImportBasePlugin_5", "epm-eb-formplugin"));
        message.setCellStyle(titleStyle);
    }

    /** The error sheet that rows of the uploaded sheet go to: the one of the same name, else the first, else a new one. */
    protected XSSFSheet getErrBookSheet(XSSFSheet sheet) {
        XSSFSheet errSheet = errorBook.getSheet(sheet.getSheetName());
        if (errSheet == null && errorBook.getNumberOfSheets() > 0) {
            errSheet = errorBook.getSheetAt(0);
        }
        if (errSheet == null) {
            errSheet = errorBook.createSheet(sheet.getSheetName());
            createHeaderInfo(errSheet);
            addTitleRows(sheet, TITLE_ROW, TITLE_ROW);
        }
        return errSheet;
    }

    /** Copies the failed row to the error sheet (after its last row) with the message in the column after the titles. */
    protected void recordErrorInfo(XSSFSheet sheet, XSSFRow row, String tip) {
        XSSFSheet errSheet = getErrBookSheet(sheet);
        if (cellStyle == null || errorStyle == null) {
            initCellStyle();
        }
        XSSFRow errRow = errSheet.createRow(Math.max(errSheet.getLastRowNum() + 1, TITLE_ROW + 1));
        if (row != null) {
            copyCells(row, errRow, cellStyle);
        }
        XSSFCell message = errRow.createCell(errorColumn(sheet));
        message.setCellValue(tip);
        message.setCellStyle(errorStyle);
    }

    /**
     * Offers the error workbook for download under the given name; with showTip the user is also told that the
     * import failed.
     */
    protected void downLoadFailFile(String fileName, boolean showTip) {
        if (errorBook == null || errorBook.getNumberOfSheets() == 0) {
            return;
        }
        String url = FileImportUtils.getInstance().saveFileAsUrl(errorBook, fileName);
        if (StringUtils.isNotEmpty(url)) {
            getView().getService(IClientViewProxy.class).addAction("download", url);
        }
        if (showTip) {
            getView().showTipNotification(ResManager.loadKDString("导入失败，请查看详情。", "BgApplyBillImportPlugin_9", "epm-eb-formplugin"));
        }
    }

    private int errorColumn(XSSFSheet sheet) {
        XSSFRow titleRow = sheet.getRow(TITLE_ROW);
        return titleRow == null ? 0 : Math.max(0, titleRow.getLastCellNum());
    }

    private void copyCells(XSSFRow source, XSSFRow target, XSSFCellStyle style) {
        for (int j = Math.max(0, source.getFirstCellNum()); j < source.getLastCellNum(); j++) {
            XSSFCell cell = source.getCell(j);
            if (cell == null) {
                continue;
            }
            XSSFCell copy = target.createCell(j);
            copy.setCellValue(getCellText(cell));
            if (style != null) {
                copy.setCellStyle(style);
            }
        }
    }

    private String getCellText(XSSFCell cell) {
        if (cell == null) {
            return "";
        }
        if (CellType.NUMERIC == cell.getCellType()) {
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        } else if (CellType.STRING == cell.getCellType()) {
            return cell.getStringCellValue().trim();
        } else if (CellType.BOOLEAN == cell.getCellType()) {
            return String.valueOf(cell.getBooleanCellValue());
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    private List<String> getFileUrls() {
        String cached = getPageCache().get(CACHE_FILE_URLS);
        return StringUtils.isEmpty(cached) ? new ArrayList<>(4) : (List<String>) SerializationUtils.deSerializeFromBase64(cached);
    }

    private static String toUrl(Object url) {
        return url instanceof Map ? String.valueOf(((Map<?, ?>) url).get("url")) : String.valueOf(url);
    }

    /** The query parameters of a temp file url (configKey and id name the file). */
    private static Map<String, String> queryParams(String url) {
        Map<String, String> params = new HashMap<>(4);
        try {
            String query = new URL(url).getQuery();
            if (query != null) {
                for (String param : query.split("&")) {
                    String[] pair = param.split("=", 2);
                    params.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
            }
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("文件获取失败，请重新上传。", "BgApplyBillImportBasePlugin_1", "epm-eb-formplugin"));
        }
        return params;
    }
}

/*
 * Every uploaded workbook is read into memory first, and its sheets and cells are counted across
 * the whole run; if any limit held by the shared ImportBaseManager is exceeded, the run stops with
 * a KDBizException before any sheet is imported. Workbooks are then walked in upload order and
 * their sheets in map order. Before each ImportSheetManager runs, the base manager is told the
 * current workbook index and a running sheet index, so those setters must come first. After each
 * workbook's sheets, the error manager builds that workbook's error book, and the final result is
 * built from the errors it has collected.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelFileInfo;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelResult;
import kd.epm.eb.formplugin.report.excel.helper.ExcelXlsxReader;

/**
 * Runs one import of report data: reads the uploaded workbooks, checks them against the limits of the run (files,
 * sheets, cells), imports each sheet through an ImportSheetManager while reporting progress, and builds the error
 * workbooks. The result's data is the map the task returns ("success", "errorMessage", "errorFileUrl",
 * "errorFileId").
 */
public class ImportManager {

    private final List<ImportExcelFileInfo> fileInfos;
    private final ImportBaseManager importBaseManager;

    public ImportManager(List<ImportExcelFileInfo> fileInfos, ImportBaseManager importBaseManager) {
        // A null list becomes an empty one, so the size checks and index lookups below need no
        // null checks; with no files both loops do nothing.
        this.fileInfos = fileInfos == null ? new ArrayList<>() : fileInfos;
        this.importBaseManager = importBaseManager;
    }

    /**
     * A workbook that cannot be read (or an error file that cannot be written) ends the run with code "exception"
     * and the IOException as data, which the task reports as a wrong file format.
     */
    public ImportExcelResult execute() {
        // Only IOException is caught; the limit checks throw KDBizException, which passes straight
        // out to the caller.
        try {
            return doExecute();
        } catch (IOException e) {
            ImportExcelResult result = new ImportExcelResult();
            result.setCode("exception");
            result.setData(e);
            return result;
        }
    }

    private ImportExcelResult doExecute() throws IOException {
        // The file count is checked before any stream is opened.
        if (fileInfos.size() > importBaseManager.getMaxFileCount()) {
            throw new KDBizException(ResManager.loadResFormat("一次最多导入%1个文件。", "ImportManager_0", "epm-eb-formplugin", importBaseManager.getMaxFileCount()));
        }
        importBaseManager.setImportFileCount(fileInfos.size());
        // Every workbook is read and checked before any sheet is imported.
        List<Map<String, List<List<ImportCell>>>> workbooks = new ArrayList<>(fileInfos.size());
        ExcelXlsxReader reader = new ExcelXlsxReader();
        int sheetCount = 0;
        // A long keeps the running cell total across all files from overflowing an int.
        long cellCount = 0;
        for (ImportExcelFileInfo fileInfo : fileInfos) {
            Map<String, List<List<ImportCell>>> sheets;
            // The stream is closed once its workbook is read, so an ImportExcelFileInfo stream
            // cannot be read twice.
            try (InputStream in = fileInfo.getInputStream()) {
                sheets = reader.read(in);
            }
            // A null read result is replaced by an empty map so that index i of workbooks still
            // matches index i of fileInfos, which the import loop relies on through
            // fileInfos.get(i).
            workbooks.add(sheets == null ? new LinkedHashMap<>() : sheets);
            // Filler cells that the reader adds for gaps are counted too; for example, a row
            // holding values only in A1 and C1 counts 3 cells, and an empty padding row counts 0.
            for (List<List<ImportCell>> table : workbooks.get(workbooks.size() - 1).values()) {
                sheetCount++;
                for (List<ImportCell> row : table) {
                    cellCount += row == null ? 0 : row.size();
                }
            }
        }
        // The sheet and cell limits are checked only after every file has been read, because the
        // totals span all workbooks.
        if (sheetCount > importBaseManager.getMaxSheetCount()) {
            throw new KDBizException(ResManager.loadResFormat("一次最多导入%1个sheet页。", "ImportManager_1", "epm-eb-formplugin", importBaseManager.getMaxSheetCount()));
        }
        if (cellCount > importBaseManager.getMaxCellCount()) {
            throw new KDBizException(ResManager.loadResFormat("一次最多导入%1个单元格。", "ImportManager_2", "epm-eb-formplugin", importBaseManager.getMaxCellCount()));
        }
        // The total is stored only once the checks pass and before the first sheet is imported.
        importBaseManager.setTotalSheetCount(sheetCount);

        ImportErrorManager errorManager = importBaseManager.getImportErrorManager();
        int globalSheetIndex = 0;
        for (int i = 0; i < workbooks.size(); i++) {
            String fileName = fileInfos.get(i).getFileName();
            importBaseManager.setCurrentWorkBookIndex(i);
            for (Map.Entry<String, List<List<ImportCell>>> sheet : workbooks.get(i).entrySet()) {
                // The index runs across workbooks rather than restarting for each one; with two
                // workbooks of 2 and 3 sheets, the sheets get 0, 1, then 2, 3, 4.
                importBaseManager.setGlobalSheetIndex(globalSheetIndex++);
                ImportSheetManager sheetManager = new ImportSheetManager(sheet.getKey(), sheet.getValue(), importBaseManager);
                sheetManager.setFileName(fileName);
                sheetManager.execute();
                if (importBaseManager.getBgmReportImportDataTask() != null) {
                    // Progress is capped at 99 here, so this loop never reports more than 99 while
                    // error books and the result are still to be built.
                    importBaseManager.getBgmReportImportDataTask().updatePrecent(Math.min(importBaseManager.getImportProgress(), 99), null, null);
                }
            }
            // This is called once per workbook, after all of its sheets, with that workbook's file
            // name and index.
            errorManager.buildErrorWorkBook(fileName, i);
        }
        return buildResult(errorManager);
    }

    private ImportExcelResult buildResult(ImportErrorManager errorManager) throws IOException {
        Map<String, Object> data = new HashMap<>(8);
        ImportExcelResult result = new ImportExcelResult();
        boolean hasError = errorManager.hasErrorInfo();
        data.put("success", !hasError);
        if (hasError) {
            // The id comes from the form view's page cache; with no view it is null, so no log row
            // is updated and "errorFileId" is put as null.
            String errorFileId = importBaseManager.getFormView() == null ? null : importBaseManager.getFormView().getPageCache().get("errorFileId");
            String errorFileUrl = saveErrorWorkBook(errorManager, errorFileId);
            StringBuilder message = new StringBuilder(ResManager.loadKDString("导入数据有误，请下载错误文件查看。", "ImportManager_3", "epm-eb-formplugin"));
            // Each collected error description follows the fixed message on its own line.
            errorManager.getImportDataErrorInfos().forEach(info -> message.append('\n').append(info.getErrorDesc()));
            data.put("errorMessage", message.toString());
            data.put("errorFileUrl", errorFileUrl);
            data.put("errorFileId", errorFileId);
        }
        result.setCode(hasError ? "error" : "success");
        result.setData(data);
        return result;
    }

    /**
     * Saves the first error workbook as a temp file and records its url on the import's log row; null when there is
     * no workbook.
     */
    private String saveErrorWorkBook(ImportErrorManager errorManager, String errorFileId) throws IOException {
        // The loop returns inside its first pass, so at most one entry of the map is written and
        // saved.
        for (Map.Entry<String, Workbook> entry : errorManager.getErrorWorkBookMap().entrySet()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            entry.getValue().write(out);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(entry.getKey(), new ByteArrayInputStream(out.toByteArray()), 10000);
            // The cached id is parsed with Long.valueOf, so it must be numeric, and the url is
            // written only when the log row exists.
            if (errorFileId != null && QueryServiceHelper.exists("eb_exportfilelist", new QFilter[]{new QFilter("id", "=", Long.valueOf(errorFileId))})) {
                DynamicObject log = BusinessDataServiceHelper.loadSingle(Long.valueOf(errorFileId), "eb_exportfilelist");
                log.set("url", url);
                SaveServiceHelper.update(new DynamicObject[]{log});
            }
            return url;
        }
        return null;
    }
}

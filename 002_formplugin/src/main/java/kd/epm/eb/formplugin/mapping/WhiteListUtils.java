/*
 * Form plugin for an import page that loads uploaded spreadsheets into an existing whitelist's
 * entries, with nested helpers that export a whitelist and validate entries. Uploads and removals
 * keep a Base64-serialized list of file URLs in the page cache. The OK button reads every file
 * into a temporary whitelist and runs Check.validate on it. Only when no errors come back are the
 * rows merged into the stored whitelist by Check.key and saved. COLS fixes the field order shared
 * by import, export and Check.
 */
package kd.epm.eb.formplugin.mapping;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 科目白名单引入：作为引入页面（eb_dimmappingimport）的插件，把上传文件的白名单分录引入到选中的白名单；
 * 并提供白名单的导出（Export）与分录校验（Check）。
 * 文件第一行为列标题，其后每行一条分录，列顺序见 {@link #COLS}。
 */
public class WhiteListUtils extends AbstractFormPlugin implements UploadListener {

    private static final Log log = LogFactory.getLog(WhiteListUtils.class);

    private static final String ENTRY = "entryentity";

    /** 分录字段，即文件的列顺序 */
    static final String[] COLS = {"biztype", "biznumber", "bizname", "extbiztype", "extbiznumber", "extbizname", "entrystatus"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The download button starts hidden; click still handles it when it is shown.
        this.getView().setVisible(false, new String[]{"btndownload"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btndownload"});
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        // Upload and remove events of this panel reach afterUpload and afterRemove, which keep the
        // page cache's file list current.
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            this.importWhiteList();
        } else if ("btndownload".equals(key)) {
            // A freshly created whitelist has no entries, so the download holds only the title
            // row, usable as an import template.
            String url = Export.export(this.getView(), BusinessDataServiceHelper.newDynamicObject("eb_whitelist"));
            if (StringUtils.isNotEmpty(url)) {
                // No download action is sent when the export returns an empty address.
                this.getView().getService(IClientViewProxy.class).addAction("download", url);
            }
        }
    }

    private void importWhiteList() {
        String fileUrl = this.getPageCache().get("file_url");
        // The cached value is the Base64 form written by processUpload.
        List<String> urls = fileUrl == null ? null : (List<String>) SerializationUtils.deSerializeFromBase64(fileUrl);
        if (urls == null || urls.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "DimMappingImportPlugin_0", "epm-eb-formplugin"));
        }
        Object whiteListId = this.getView().getFormShowParameter().getCustomParam("WHITELIST_ID");
        DynamicObject whiteList = BusinessDataServiceHelper.loadSingle(whiteListId, "eb_whitelist");
        if (whiteList == null) {
            throw new KDBizException(ResManager.loadKDString("白名单不存在，请刷新后重试", "WhiteListUtils_1", "epm-eb-formplugin"));
        }
        // 引入的行先放在一张临时白名单上校验，行号与文件一致（第0行为标题）
        DynamicObject imported = BusinessDataServiceHelper.newDynamicObject("eb_whitelist");
        // The temporary whitelist copies useextbiz so Check applies the same assist-data rules as
        // the target.
        imported.set("useextbiz", whiteList.get("useextbiz"));
        DynamicObjectCollection importedRows = imported.getDynamicObjectCollection(ENTRY);
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        DataFormatter formatter = new DataFormatter();
        // Rows of all files go into one collection, in the order the files were uploaded.
        for (String url : urls) {
            try (InputStream in = openFile(fileCache, url); Workbook workbook = WorkbookFactory.create(in)) {
                Sheet sheet = workbook.getSheetAt(0);
                for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                    Row row = sheet.getRow(i);
                    if (row == null) {
                        continue;
                    }
                    String[] values = new String[COLS.length];
                    boolean empty = true;
                    for (int c = 0; c < COLS.length; c++) {
                        // Cells are read as displayed and trimmed; a row whose seven cells are all
                        // blank is dropped.
                        values[c] = row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)).trim();
                        empty &= values[c].isEmpty();
                    }
                    if (empty) {
                        continue;
                    }
                    DynamicObject entry = importedRows.addNew();
                    for (int c = 0; c < COLS.length; c++) {
                        entry.set(COLS[c], values[c]);
                    }
                    // Column index 6 is the status; a blank status defaults to "1".
                    if (StringUtils.isEmpty(values[6])) {
                        entry.set("entrystatus", "1");
                    }
                }
            } catch (KDBizException e) {
                throw e;
            } catch (Exception e) {
                log.error("whitelist.import.error", e);
                throw new KDBizException(ResManager.loadKDString("文件获取失败，可能文件过大，请重新上传。", "DimMappingImportPlugin_67", "epm-eb-formplugin"));
            }
        }
        // rowOffset 1 numbers the first imported entry as the first data row; on any error nothing
        // is saved and the page stays open.
        CheckResult result = Check.validate(imported, 1);
        if (result.validateStr.length() > 0) {
            this.getView().showErrorNotification(result.validateStr.toString());
            return;
        }
        // 编码组合已存在的分录更新名称和状态，其他的追加
        boolean useExtBiz = whiteList.getBoolean("useextbiz");
        DynamicObjectCollection entries = whiteList.getDynamicObjectCollection(ENTRY);
        Map<String, DynamicObject> existing = new HashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            // If two stored entries share a key, the later one is the one updated.
            existing.put(Check.key(entry, useExtBiz), entry);
        }
        for (DynamicObject row : importedRows) {
            DynamicObject entry = existing.get(Check.key(row, useExtBiz));
            if (entry == null) {
                entry = entries.addNew();
                // A new entry's seq is the collection size after adding it: with 3 stored entries
                // the first new one gets 4.
                entry.set("seq", entries.size());
            }
            for (String col : COLS) {
                // Matched entries are overwritten in every column, including names and status,
                // with the file's values.
                entry.set(col, row.get(col));
            }
        }
        // The parent is told of success and the page closed only after the save.
        SaveServiceHelper.save(new DynamicObject[]{whiteList});
        this.getView().setReturnData("success");
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    private static InputStream openFile(TempFileCacheDownloadable fileCache, String url) throws Exception {
        Map<String, String> params = new HashMap<>(4);
        // The temp-file address carries configKey and id in its query; a query "configKey=a&id=b"
        // looks up content ("a", "b"), using the values as they appear, without URL decoding.
        String query = new URL(url).getQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            // Splitting with limit 2 keeps any further "=" inside the value; a parameter without
            // "=" maps to an empty string.
            String[] p = param.split("=", 2);
            params.put(p[0], p.length > 1 ? p[1] : "");
        }
        TempFileCacheDownloadable.Content content = fileCache.get(params.get("configKey"), params.get("id"));
        // A missing entry is reported with the same message as a failed read.
        if (content == null) {
            throw new KDBizException(ResManager.loadKDString("文件获取失败，可能文件过大，请重新上传。", "DimMappingImportPlugin_67", "epm-eb-formplugin"));
        }
        return content.getInputStream();
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        this.processUpload(evt, false);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        this.processUpload(evt, true);
    }

    private void processUpload(UploadEvent evt, boolean isRemove) {
        String cached = this.getPageCache().get("file_url");
        // A null cache starts a new list; otherwise the list stored by the previous event is
        // extended or reduced.
        List<String> urls = cached == null ? new ArrayList<>(4) : (List<String>) SerializationUtils.deSerializeFromBase64(cached);
        for (Object url : evt.getUrls()) {
            // Each element of the event's URLs is a map whose url entry is the file address.
            String fileUrl = (String) ((Map) url).get("url");
            if (isRemove) {
                // Removing an address that is not in the list changes nothing.
                urls.remove(fileUrl);
            } else {
                urls.add(fileUrl);
            }
        }
        // The whole list is written back so the next event and importWhiteList see the current
        // set.
        this.getPageCache().put("file_url", SerializationUtils.serializeToBase64(urls));
    }

    /**
     * 白名单导出：标题行加每条分录一行，存为临时文件并返回下载地址
     */
    public static class Export {

        public static String export(IFormView view, DynamicObject whiteList) {
            Workbook workbook = new XSSFWorkbook();
            Sheet sheet = workbook.createSheet("whitelist");
            Row head = sheet.createRow(0);
            // Titles follow the COLS order, the same column positions importWhiteList reads.
            String[] titles = {
                    ResManager.loadKDString("业务类型", "WhiteListUtils_2", "epm-eb-formplugin"),
                    ResManager.loadKDString("业务资料编码", "WhiteListUtils_3", "epm-eb-formplugin"),
                    ResManager.loadKDString("业务资料名称", "WhiteListUtils_4", "epm-eb-formplugin"),
                    ResManager.loadKDString("辅助业务类型", "WhiteListUtils_5", "epm-eb-formplugin"),
                    ResManager.loadKDString("辅助业务资料编码", "WhiteListUtils_6", "epm-eb-formplugin"),
                    ResManager.loadKDString("辅助业务资料名称", "WhiteListUtils_7", "epm-eb-formplugin"),
                    ResManager.loadKDString("状态", "WhiteListUtils_8", "epm-eb-formplugin")};
            for (int c = 0; c < titles.length; c++) {
                head.createCell(c).setCellValue(titles[c]);
            }
            int rowIndex = 1;
            // A null whitelist yields only the title row and the file name whitelist.xlsx.
            if (whiteList != null) {
                for (DynamicObject entry : whiteList.getDynamicObjectCollection(ENTRY)) {
                    Row row = sheet.createRow(rowIndex++);
                    for (int c = 0; c < COLS.length; c++) {
                        String value = entry.getString(COLS[c]);
                        // Null field values are written as empty text.
                        row.createCell(c).setCellValue(value == null ? "" : value);
                    }
                }
            }
            String name = whiteList == null || StringUtils.isEmpty(whiteList.getString("name")) ? "whitelist" : whiteList.getString("name");
            // Returns the address saveAsUrl gives for the saved workbook; click sends it only when
            // it is non-empty.
            return WriteExcelUtil.saveAsUrl(workbook, name + ".xlsx");
        }
    }

    /**
     * 白名单分录校验：必录、辅助业务资料、编码组合重复、业务资料是否存在
     */
    public static class Check {

        /**
         * @param whiteList 白名单（含分录）
         * @param rowOffset 第一条分录对应的行号（用于提示和标记错误行）
         */
        public static CheckResult validate(DynamicObject whiteList, int rowOffset) {
            CheckResult result = new CheckResult();
            boolean useExtBiz = whiteList.getBoolean("useextbiz");
            DynamicObjectCollection entries = whiteList.getDynamicObjectCollection(ENTRY);
            Set<String> keys = new HashSet<>(entries.size());
            Map<String, Set<String>> numbersByType = new HashMap<>(4);
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                // rowIndex + 1 is the displayed row: with rowOffset 1 the first entry shows as
                // 第2行, the line after the title.
                int rowIndex = rowOffset + i;
                String rowText = ResManager.loadResFormat("第%1行：", "WhiteListUtils_9", "epm-eb-formplugin", rowIndex + 1);
                // A row's first failing check is reported and the rest are skipped, so a row gets
                // at most one of the first three messages; the existence checks can add up to two.
                if (StringUtils.isEmpty(entry.getString("biztype")) || StringUtils.isEmpty(entry.getString("biznumber"))) {
                    result.append(rowText + ResManager.loadKDString("业务类型和业务资料编码必录。", "WhiteListUtils_10", "epm-eb-formplugin"), rowIndex);
                    continue;
                }
                if (useExtBiz && (StringUtils.isEmpty(entry.getString("extbiztype")) || StringUtils.isEmpty(entry.getString("extbiznumber")))) {
                    result.append(rowText + ResManager.loadKDString("使用辅助业务资料时，辅助业务类型和辅助业务资料编码必录。", "WhiteListUtils_11", "epm-eb-formplugin"), rowIndex);
                    continue;
                }
                // Keys come only from rows that passed the required checks, so the first
                // occurrence of a combination is accepted and later ones are reported.
                if (!keys.add(key(entry, useExtBiz))) {
                    result.append(rowText + ResManager.loadKDString("业务资料编码组合重复。", "WhiteListUtils_12", "epm-eb-formplugin"), rowIndex);
                    continue;
                }
                checkExists(entry.getString("biztype"), entry.getString("biznumber"), numbersByType, rowText, rowIndex, result);
                if (useExtBiz) {
                    checkExists(entry.getString("extbiztype"), entry.getString("extbiznumber"), numbersByType, rowText, rowIndex, result);
                }
            }
            return result;
        }

        private static void checkExists(String bizType, String number, Map<String, Set<String>> numbersByType,
                                        String rowText, int rowIndex, CheckResult result) {
            // Numbers of each business type are loaded once and reused for later rows. When the
            // query fails the function returns null, and computeIfAbsent then stores nothing, so
            // every later row of that type retries the query and gets the missing-type message
            // again.
            Set<String> numbers = numbersByType.computeIfAbsent(bizType, type -> {
                Set<String> found = new HashSet<>(16);
                try {
                    // No filter is applied: the number of every record of that entity is loaded.
                    for (DynamicObject obj : QueryServiceHelper.query(type, "number", new QFilter[0])) {
                        found.add(obj.getString("number"));
                    }
                } catch (Exception e) {
                    log.error("whitelist.check.error", e);
                    return null;
                }
                return found;
            });
            if (numbers == null) {
                result.append(rowText + ResManager.loadResFormat("业务类型%1不存在。", "WhiteListUtils_13", "epm-eb-formplugin", bizType), rowIndex);
            } else if (!numbers.contains(number)) {
                result.append(rowText + ResManager.loadResFormat("编码为%1的业务资料不存在。", "WhiteListUtils_14", "epm-eb-formplugin", number), rowIndex);
            }
        }

        static String key(DynamicObject entry, boolean useExtBiz) {
            // With assist data the key joins both numbers, e.g. "A01@B02"; without it the business
            // number alone is the key, so the same number under two business types counts as a
            // repeat.
            return useExtBiz ? entry.getString("biznumber") + '@' + entry.getString("extbiznumber") : entry.getString("biznumber");
        }
    }
}

/*
 * Imports bills of one entity type from uploaded Excel workbooks, and builds the matching blank
 * template for download. importData takes the first sheet of each file, and initBillColsInfo maps
 * the configured columns onto the file's header. readBillObjs then turns data rows into bills and
 * nested entry lines, and fillBaseData resolves base-data numbers with one query per column. The
 * handlers loaded by parseImportHandler share importContext, which holds the error bill sequences
 * and the logger; they are called after each group, row and bill, and before and after saving.
 * Bills with errors are dropped before saving, and finishImport reports the counts and downloads
 * the marked workbook when anything failed.
 */
package kd.epm.eb.formplugin.billimpexp.star;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.billimpexp.BaseDataCell;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.billimpexp.ImportContext;
import kd.epm.eb.business.billimpexp.ImportLogger;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 按单据类型从Excel引入单据：文件格式与BillExportStart导出的一致（表头占第0~3行，第0行为分组，第1行为列标识，
 * 数据从第4行开始）。单据头列有值的行开始一张新单据，其下各行填充分录。
 */
public class BillImportStart {

    private static final Log log = LogFactory.getLog(BillImportStart.class);

    /**
     * Page cache key whose value is a JSON list of uploaded file URLs; importData reads it and
     * imports every URL in order.
     */
    private static final String FILE_URL_CACHE = "file_url";

    private String entityKey;

    /**
     * Replaced with a fresh context for each file in importData. Handlers receive the reference
     * when parseImportHandler runs, so the context must be replaced before the handlers are
     * parsed.
     */
    private ImportContext importContext = new ImportContext();

    /**
     * Holds the handlers from the latest parseImportHandler call; until then it is empty, so every
     * hook loop does nothing.
     */
    private List<AbstractBillImportHandler> importHandlers = Collections.emptyList();

    public BillImportStart(String entityKey) {
        this.entityKey = entityKey;
    }

    /**
     * 下载引入模板
     */
    public void dowmTemplate(IFormView formView, Map<String, Object> params, String title) {
        // The handlers are parsed first so they can add their own columns before the template
        // header is built.
        List<AbstractBillImportHandler> handlers = this.parseImportHandler(formView, params, this.getEntityKey());
        // A null sheet makes initBillColsInfo number the columns from 0 in configuration order,
        // which fixes the template layout.
        BillColGroup colGroup = this.initBillColsInfo(this.getEntityKey(), handlers, null);
        Workbook workbook = BillImpExpUtils.buildXFileWithHead(colGroup);
        // Runs after the header rows exist, so handlers can decorate or extend the finished
        // workbook.
        handlers.forEach(handler -> handler.afterBuildBillTemplate(workbook, colGroup));
        String name = StringUtils.isEmpty(title) ? colGroup.getTitle() : title;
        WriteExcelUtil.downFile(formView, workbook, ResManager.loadResFormat("%1引入模板.xlsx", "BillImportStart_1", "epm-eb-formplugin", name));
    }

    /**
     * 引入页面缓存中上传的文件（每个文件的第一个页签）
     *
     * @return 全部引入成功时为true
     */
    public boolean importData(IFormView formView, Map<String, Object> params) {
        String fileUrls = formView.getPageCache().get(FILE_URL_CACHE);
        List<String> urls = fileUrls == null ? null : SerializationUtils.fromJsonString(fileUrls, List.class);
        // A missing cache entry and an empty list both stop here with a tip, before any file is
        // opened.
        if (urls == null || urls.isEmpty()) {
            formView.showTipNotification(ResManager.loadKDString("请先上传要引入的文件", "BillImportStart_2", "epm-eb-formplugin"));
            return false;
        }
        // 单据实体在initBillColsInfo可能被改写（如只引入分录），建对象时仍用原单据实体
        String billEntityKey = this.getEntityKey();
        boolean result = true;
        for (String url : urls) {
            // A new context per file keeps one file's error sequences and log lines out of the
            // next file's result and error workbook.
            this.importContext = new ImportContext(url);
            Workbook workbook;
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                // If any file cannot be read, the method returns false at once; files earlier in
                // the list have already been saved.
                workbook = WorkbookFactory.create(in);
            } catch (Exception e) {
                log.error("BillImportStart-readFile", e);
                formView.showTipNotification(ResManager.loadKDString("读取引入文件失败", "BillImportStart_3", "epm-eb-formplugin"));
                return false;
            }
            Sheet sheet = workbook.getSheetAt(0);
            // This must come after the context is replaced on the line above, because each handler
            // is bound to the context that exists when it is parsed.
            List<AbstractBillImportHandler> handlers = this.parseImportHandler(formView, params, billEntityKey);
            // This can throw KDBizException when the header rows or a mandatory column are
            // missing, which ends the whole import.
            BillColGroup colGroup = this.initBillColsInfo(billEntityKey, handlers, sheet);
            this.importContext.setColGroup(colGroup);

            Map<String, Object> args = new HashMap<>(4);
            args.put("entityKey", billEntityKey);
            if (params != null) {
                args.putAll(params);
                // The key is put again after putAll so that an "entityKey" in params cannot
                // replace the bill entity. For example, params {entityKey: "x"} still yields args
                // entityKey = billEntityKey.
                args.put("entityKey", billEntityKey);
            }
            Map<Integer, DynamicObject> billObjs = this.readBillObjs(sheet, colGroup, args);
            Set<Integer> errorSeqs = this.importContext.getErrorBillSeqs();
            // The count is taken before removal; billObjs is keyed by bill sequence starting at 1,
            // so removing by sequence drops whole bills.
            int errorBillSize = errorSeqs.size();
            errorSeqs.forEach(billObjs::remove);

            if (!billObjs.isEmpty()) {
                // Both hooks run before the save, so finishSaveData can still change or reject
                // bills.
                this.importHandlers.forEach(handler -> handler.beforeSaveData(billObjs, workbook, args));
                this.importHandlers.forEach(handler -> handler.finishSaveData(billObjs));
                // 保存前回调可能再记录错误
                this.importContext.getErrorBillSeqs().forEach(billObjs::remove);
                // The failure count is recounted so bills rejected by the hooks are reported as
                // failures.
                errorBillSize = this.importContext.getErrorBillSeqs().size();
                this.saveData(billObjs);
            }
            // Using &= makes one failed file turn the overall result false while the remaining
            // files are still imported. finishImport runs even when no bill survives, so errors
            // are still reported.
            result &= this.finishImport(formView, billObjs, workbook, sheet, errorBillSize);
        }
        return result;
    }

    /**
     * 初始化引入列：有文件时列位置以文件表头为准，否则按配置顺序从0编号
     */
    protected BillColGroup initBillColsInfo(String entityKey, List<AbstractBillImportHandler> impHandlerList, Sheet sheet) {
        // Handlers add their columns before indexes are assigned, so added columns are also
        // located in the file header.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
        BillColGroup billColGroup = BillImpExpUtils.getColConfig(entityKey, entityType, true);
        impHandlerList.forEach(handler -> handler.addBillColsInfo(billColGroup));
        if (sheet != null) {
            // With a file, column positions come from its header rather than from configuration
            // order; a missing column gets index -1.
            this.checkBillColGroup(this.readBillColGroupOnFile(sheet), billColGroup);
        } else {
            BillImpExpUtils.updateColIndex(billColGroup, new Count(0));
        }
        return billColGroup;
    }

    /**
     * 读取文件表头（第0行分组，第1行列标识）得到文件中的列位置
     */
    protected Map<String, BillColGroup> readBillColGroupOnFile(Sheet sheet) {
        // The map is keyed by group key; a LinkedHashMap keeps the groups in the order they first
        // appear in the file.
        Map<String, BillColGroup> result = new LinkedHashMap<>(8);
        Row groupRow = sheet.getRow(0);
        Row keyRow = sheet.getRow(1);
        if (groupRow == null || keyRow == null) {
            throw new KDBizException(ResManager.loadKDString("引入文件不是引入模板格式，请下载模板后再引入", "BillImportStart_4", "epm-eb-formplugin"));
        }
        // The scan stops at the key row's last cell. A column with a blank group or a blank key is
        // ignored.
        for (int i = 0; i < keyRow.getLastCellNum(); i++) {
            String groupKey = this.getCellString(groupRow.getCell(i));
            String colKey = this.getCellString(keyRow.getCell(i));
            if (StringUtils.isEmpty(groupKey) || StringUtils.isEmpty(colKey)) {
                continue;
            }
            BillColGroup group = result.computeIfAbsent(groupKey, key -> new BillColGroup(key, key));
            // With putIfAbsent, a duplicated column key keeps its first position: key "number" in
            // columns 2 and 5 yields index 2.
            group.getBaseCols().putIfAbsent(colKey, new ExcelCol(colKey, i));
        }
        return result;
    }

    /**
     * 用文件中的列位置更新列配置；文件缺少必录列时报错，缺少非必录列时该列不引入（索引-1）
     */
    protected void checkBillColGroup(Map<String, BillColGroup> fileColGroups, BillColGroup billColGroup) {
        // When the file has no group for this key, fileGroup is null and every column gets index
        // -1; mandatory ones are reported as missing.
        BillColGroup fileGroup = fileColGroups.get(billColGroup.getGroupKey());
        List<String> missing = new ArrayList<>(4);
        for (ExcelCol col : billColGroup.getBaseCols().values()) {
            ExcelCol fileCol = fileGroup == null ? null : fileGroup.getBaseCols().get(col.getKey());
            if (fileCol == null) {
                col.setColIndex(-1);
                if (col.isMustInput()) {
                    missing.add(col.getTitle() == null ? col.getKey() : col.getTitle());
                }
            } else {
                col.setColIndex(fileCol.getColIndex());
            }
        }
        // All missing mandatory columns of the group are reported together, listed by title, or by
        // key when there is no title.
        if (!missing.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("引入文件缺少必录列：%1，请下载最新模板", "BillImportStart_5", "epm-eb-formplugin", String.join(",", missing)));
        }
        for (BillColGroup entry : billColGroup.getChildEntrys().values()) {
            // A child entry group is checked only if the file contains it. An absent entry group
            // disables all of its columns without any mandatory-column error.
            if (fileColGroups.containsKey(entry.getGroupKey())) {
                this.checkBillColGroup(fileColGroups, entry);
            } else {
                entry.getBaseCols().values().forEach(col -> col.setColIndex(-1));
            }
        }
    }

    private Map<Integer, DynamicObject> readBillObjs(Sheet sheet, BillColGroup colGroup, Map<String, Object> args) {
        Map<Integer, DynamicObject> billObjs = new LinkedHashMap<>(16);
        // Both maps key by object identity, so distinct row objects are never merged, whatever
        // equals they define. Every object built from the sheet is recorded here for error
        // reporting in fillBaseData.
        Map<DynamicObject, Integer> rowIndexes = new IdentityHashMap<>(16);
        Map<DynamicObject, Integer> billSeqs = new IdentityHashMap<>(16);
        DynamicObject billObj = null;
        int billSeq = 0;
        // Data starts after the header rows. Rows before the first row with a bill-head value have
        // no bill to attach to and are skipped.
        for (int rowIndex = BillImpExpUtils.HEAD_ROW_COUNT; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            if (row == null) {
                continue;
            }
            // A value in any bill-head column starts a new bill; the previous bill's end hook
            // fires first. For example, rows 4 and 7 with head values and rows 5 and 6 without
            // give two bills with sequences 1 and 2.
            if (this.hasValue(row, colGroup)) {
                if (billObj != null) {
                    this.fireAfterReadOneBill(billSeq, billObj);
                }
                billSeq++;
                // The per-bill error flag is reset only here, so an error on any row of a bill
                // marks that whole bill.
                this.importContext.setCurrentBillHasError(false);
                billObj = this.doBuildObj(colGroup, null, args);
                billObjs.put(billSeq, billObj);
                this.fillRow(row, rowIndex, colGroup, billSeq, billObj, rowIndexes, billSeqs);
            } else if (billObj == null) {
                continue;
            }
            // Every row, including the head row, is also read for entry lines, so a head row can
            // carry the first entry line.
            for (BillColGroup entry : colGroup.getChildEntrys().values()) {
                this.readEntryRow(row, rowIndex, entry, billSeq, billObj, args, rowIndexes, billSeqs);
            }
            for (AbstractBillImportHandler handler : this.importHandlers) {
                handler.afterReadRow(row, rowIndex, billSeq, billObj);
            }
            if (this.importContext.isCurrentBillHasError()) {
                this.importContext.getErrorBillSeqs().add(billSeq);
            }
        }
        if (billObj != null) {
            this.fireAfterReadOneBill(billSeq, billObj);
        }
        // Base data is resolved only after all rows are read, so each base-data column needs a
        // single query across all bills.
        this.fillBaseData(colGroup, rowIndexes, billSeqs);
        return billObjs;
    }

    private void readEntryRow(Row row, int rowIndex, BillColGroup entry, int billSeq, DynamicObject parent, Map<String, Object> args,
                              Map<DynamicObject, Integer> rowIndexes, Map<DynamicObject, Integer> billSeqs) {
        // A noDb group, or a row with no value in this entry's columns, creates no line, and its
        // nested entries are skipped too.
        if (entry.isNoDb() || !this.hasValue(row, entry)) {
            return;
        }
        DynamicObject rowObj = this.doBuildObj(entry, parent, args);
        this.fillRow(row, rowIndex, entry, billSeq, rowObj, rowIndexes, billSeqs);
        for (BillColGroup child : entry.getChildEntrys().values()) {
            // Nested entries are built under the line just created, mirroring the parent–child
            // layout of the bill.
            this.readEntryRow(row, rowIndex, child, billSeq, rowObj, args, rowIndexes, billSeqs);
        }
    }

    private void fillRow(Row row, int rowIndex, BillColGroup group, int billSeq, DynamicObject rowObj,
                         Map<DynamicObject, Integer> rowIndexes, Map<DynamicObject, Integer> billSeqs) {
        // The sheet row and bill sequence of each object are kept so that later base-data errors
        // can be logged on the right row and bill.
        rowIndexes.put(rowObj, rowIndex);
        billSeqs.put(rowObj, billSeq);
        Object id = rowObj.getPkValue();
        // Only a non-zero Long primary key is recorded in the id-to-row map.
        if (id instanceof Long && (Long) id != 0L) {
            this.importContext.getRowIndexIdMap().put((Long) id, rowIndex);
        }
        for (ExcelCol col : group.getBaseCols().values()) {
            // Columns absent from the file (index -1) or marked noDB are not written to the
            // object.
            if (col.getColIndex() < 0 || col.isNoDB()) {
                continue;
            }
            // setVal returns an error text or null; an error marks the current bill through
            // addError instead of stopping the read.
            String error = col.setVal(this.getCellValue(row.getCell(col.getColIndex())), rowObj);
            if (error != null) {
                this.addError(rowIndex, (col.getTitle() == null ? col.getKey() : col.getTitle()) + ":" + error);
            }
        }
        for (AbstractBillImportHandler handler : this.importHandlers) {
            handler.afterReadOneGroupBase(rowIndex, row, group, billSeq, rowObj);
        }
    }

    /**
     * 把引入的基础资料编码换成库中的基础资料对象，找不到的记错误
     */
    private void fillBaseData(BillColGroup group, Map<DynamicObject, Integer> rowIndexes, Map<DynamicObject, Integer> billSeqs) {
        for (ExcelCol col : group.getBaseCols().values()) {
            // Only BaseDataCol columns present in the file and stored in the database are
            // resolved.
            if (!(col instanceof BaseDataCol) || col.getColIndex() < 0 || col.isNoDB()) {
                continue;
            }
            BaseDataCol baseCol = (BaseDataCol) col;
            List<BaseDataCell> cells = new ArrayList<>(16);
            Set<String> numbers = new HashSet<>(16);
            // Every row object of all bills is scanned; objects whose type has no property named
            // realKey belong to other groups and are skipped.
            for (Map.Entry<DynamicObject, Integer> entry : billSeqs.entrySet()) {
                DynamicObject rowObj = entry.getKey();
                if (!rowObj.getDynamicObjectType().getProperties().containsKey(baseCol.getRealKey())) {
                    continue;
                }
                Object val = rowObj.get(baseCol.getRealKey());
                // Only values that are DynamicObjects carrying a non-empty number are collected;
                // numbers are deduplicated for the query.
                if (val instanceof DynamicObject) {
                    String number = ((DynamicObject) val).getString(baseCol.getNumberProp());
                    if (StringUtils.isNotEmpty(number)) {
                        cells.add(new BaseDataCell(entry.getValue(), number, rowObj));
                        numbers.add(number);
                    }
                }
            }
            if (cells.isEmpty()) {
                continue;
            }
            Map<String, Set<Long>> numbMapId = new HashMap<>(16);
            boolean handled = false;
            for (AbstractBillImportHandler handler : this.importHandlers) {
                // With |= every handler is called, even after one has returned true; if any
                // handler took over, the default query is skipped for this column.
                handled |= handler.fillBackBaseDataInfo(cells, col.getKey(), numbMapId, baseCol.getNumberProp(), this.importContext.getErrorBillSeqs());
            }
            if (handled) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>(2);
            // One IN query per column; handlers may add filters, for example to narrow the search
            // scope.
            filters.add(new QFilter(baseCol.getNumberProp(), QCP.in, numbers));
            this.importHandlers.forEach(handler -> handler.beforeBaseDataQuery(filters, baseCol.getEntityKey(), col.getKey()));
            DynamicObject[] found = BusinessDataServiceHelper.load(baseCol.getEntityKey(),
                    "id," + baseCol.getNumberProp() + "," + baseCol.getNameProp(), filters.toArray(new QFilter[0]));
            // Loaded objects are grouped by number so that duplicates are detected rather than
            // silently overwritten.
            Map<String, List<DynamicObject>> byNumber = new HashMap<>(found.length);
            for (DynamicObject obj : found) {
                byNumber.computeIfAbsent(obj.getString(baseCol.getNumberProp()), key -> new ArrayList<>(1)).add(obj);
            }
            for (BaseDataCell cell : cells) {
                List<DynamicObject> matches = byNumber.get(cell.getNumber());
                Integer rowIndex = rowIndexes.get(cell.getRowObj());
                String title = col.getTitle() == null ? col.getKey() : col.getTitle();
                // A number with no match, or with more than one match, fails the bill. For
                // example, "A01" loaded twice gives a not-unique error. Exactly one match replaces
                // the value on the row object.
                if (matches == null) {
                    this.addBillError(rowIndex, cell.getBillSeq(), ResManager.loadResFormat("%1：编码为%2的数据不存在", "BillImportStart_6", "epm-eb-formplugin", title, cell.getNumber()));
                } else if (matches.size() > 1) {
                    this.addBillError(rowIndex, cell.getBillSeq(), ResManager.loadResFormat("%1：编码为%2的数据不唯一", "BillImportStart_7", "epm-eb-formplugin", title, cell.getNumber()));
                } else {
                    cell.getRowObj().set(baseCol.getRealKey(), matches.get(0));
                }
            }
        }
        // Nested entry groups are resolved recursively against the same identity maps.
        for (BillColGroup entry : group.getChildEntrys().values()) {
            this.fillBaseData(entry, rowIndexes, billSeqs);
        }
    }

    /**
     * 创建一行对象：无父对象时为一张新单据，否则为父对象上该分录的一个新行
     */
    protected DynamicObject doBuildObj(BillColGroup colGroup, DynamicObject mainObj, Map<String, Object> args) {
        if (mainObj == null) {
            return BusinessDataServiceHelper.newDynamicObject((String) args.get("entityKey"));
        }
        // The group key must equal the entry property name on the parent, because it names the
        // collection that receives the new line.
        return mainObj.getDynamicObjectCollection(colGroup.getGroupKey()).addNew();
    }

    /**
     * 保存引入的单据
     */
    public void saveData(Map<Integer, DynamicObject> dynamicObjects) {
        if (dynamicObjects.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(dynamicObjects.values().toArray(new DynamicObject[0]));
        // Handlers are notified only after the save call returns.
        this.importHandlers.forEach(handler -> handler.afterSaveData(dynamicObjects));
    }

    /**
     * 引入结束：提示结果、记录日志，有错误时下载标出错误的文件
     *
     * @return 没有任何错误时为true
     */
    public boolean finishImport(IFormView formView, Map<Integer, DynamicObject> dynamicObjects, Workbook sheets, Sheet sheet, int errorBillSize) {
        // Operation log failures do not throw; they only add a tip, and the import result is still
        // shown.
        String logError = this.addOpLog(formView, dynamicObjects, errorBillSize);
        if (logError != null) {
            formView.showTipNotification(logError);
        }
        // Success requires both an empty logger and zero failed bills. A handler log line alone
        // also leads to the error download and a false result.
        if (!this.getLogger().hasLogInfo() && errorBillSize == 0) {
            formView.showSuccessNotification(ResManager.loadResFormat("成功引入%1张单据", "BillImportStart_8", "epm-eb-formplugin", dynamicObjects.size()));
            return true;
        }
        // Error lines are written into the imported sheet itself, and the whole workbook is
        // downloaded as the error file.
        this.getLogger().writeLog2Sheet(sheet);
        formView.showTipNotification(ResManager.loadResFormat("成功引入%1张单据，失败%2张，请查看失败详情", "BillImportStart_9", "epm-eb-formplugin", dynamicObjects.size(), errorBillSize));
        WriteExcelUtil.downFile(formView, sheets, ResManager.loadKDString("引入错误信息.xlsx", "BillImportStart_10", "epm-eb-formplugin"));
        return false;
    }

    private String addOpLog(IFormView formView, Map<Integer, DynamicObject> savedBillObjs, int errorBillSize) {
        try {
            String appId = formView.getFormShowParameter().getAppId();
            StringBuilder logInfo = new StringBuilder(ResManager.loadResFormat("成功引入%1张单据，失败%2张", "BillImportStart_11", "epm-eb-formplugin", savedBillObjs.size(), errorBillSize));
            // Handlers can append their own details to the shared log text before it is written.
            this.importHandlers.forEach(handler -> handler.addOpLog(this.getEntityKey(), savedBillObjs.size(), errorBillSize, savedBillObjs.values(), logInfo));
            OperationLogUtil.log(appId, this.getEntityKey(), ResManager.loadKDString("文件引入", "BillImportStart_12", "epm-eb-formplugin"), logInfo.toString());
            return null;
        } catch (Exception exception) {
            log.error("BillImportStart-addOpLog", exception);
            return ResManager.loadKDString("添加操作日志失败，请联系管理员查看日志进行分析", "BillImportStart_17", "epm-eb-formplugin");
        }
    }

    /**
     * 加载引入处理类：来自自定义参数、页面缓存或单据表单上启用的插件
     */
    protected List<AbstractBillImportHandler> parseImportHandler(IFormView formView, Map<String, Object> params, String entityKey) {
        List<AbstractBillImportHandler> result = new ArrayList<>(4);
        // The handler class name is taken from the first non-empty of the custom parameter, the
        // page cache and params; only that one is used.
        String handlerClassName = (String) formView.getFormShowParameter().getCustomParam("IMPORTHANDLERCLASSNAME");
        if (StringUtils.isEmpty(handlerClassName)) {
            handlerClassName = formView.getPageCache().get("IMPORTHANDLERCLASSNAME");
        }
        if (StringUtils.isEmpty(handlerClassName) && params != null) {
            handlerClassName = (String) params.get("IMPORTHANDLERCLASSNAME");
        }
        if (!StringUtils.isEmpty(handlerClassName)) {
            Object instance = TypesContainer.createInstance(handlerClassName);
            // A class that is not an AbstractBillImportHandler is ignored without error.
            if (instance instanceof AbstractBillImportHandler) {
                result.add((AbstractBillImportHandler) instance);
            }
        }
        FormConfig formConfig = FormMetadataCache.getFormConfig(entityKey);
        if (formConfig != null) {
            // Enabled form plugins of the entity that extend AbstractBillImportHandler are added
            // after the named handler, so they run after it.
            for (Plugin plugin : formConfig.getPlugins()) {
                if (plugin.getClassName() == null || !plugin.isEnabled()) {
                    continue;
                }
                Object instance = TypesContainer.createInstance(plugin.getClassName());
                if (instance instanceof AbstractBillImportHandler) {
                    result.add((AbstractBillImportHandler) instance);
                }
            }
        }
        // Each handler is bound to the current importContext and initialized before use; the list
        // also replaces importHandlers.
        result.forEach(handler -> {
            handler.setImportContext(this.importContext);
            handler.init(formView, params, entityKey);
        });
        this.importHandlers = result;
        return result;
    }

    private void fireAfterReadOneBill(int billSeq, DynamicObject billObj) {
        this.importHandlers.forEach(handler -> handler.afterReadOneBill(billSeq, billObj));
        // Handlers may flag the bill during afterReadOneBill, so the flag is checked again after
        // the hook.
        if (this.importContext.isCurrentBillHasError()) {
            this.importContext.getErrorBillSeqs().add(billSeq);
        }
    }

    private void addError(int rowIndex, String errorInfo) {
        this.importContext.setCurrentBillHasError(true);
        this.getLogger().addLog(rowIndex, errorInfo);
    }

    /**
     * Used after reading, when the per-bill flag no longer applies, so the sequence is added
     * directly. The log line is skipped when the object's row is unknown.
     */
    private void addBillError(Integer rowIndex, int billSeq, String errorInfo) {
        this.importContext.getErrorBillSeqs().add(billSeq);
        if (rowIndex != null) {
            this.getLogger().addLog(rowIndex, errorInfo);
        }
    }

    private boolean hasValue(Row row, BillColGroup group) {
        for (ExcelCol col : group.getBaseCols().values()) {
            // Columns absent from the file are ignored. Any single non-empty formatted cell counts
            // as a value.
            if (col.getColIndex() >= 0 && !StringUtils.isEmpty(this.getCellString(row.getCell(col.getColIndex())))) {
                return true;
            }
        }
        return false;
    }

    private Object getCellValue(Cell cell) {
        String text = this.getCellString(cell);
        // Blank text becomes null, so an empty cell is passed to setVal as null rather than as "".
        return StringUtils.isEmpty(text) ? null : text.trim();
    }

    private String getCellString(Cell cell) {
        // DataFormatter returns the text as displayed, so a cell holding 1 with format "0.00"
        // reads as "1.00".
        return cell == null ? null : new DataFormatter().formatCellValue(cell);
    }

    public ImportLogger getLogger() {
        // The logger belongs to the current context, so it only holds the lines of the file being
        // imported.
        return this.importContext.getImportLogger();
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }
}

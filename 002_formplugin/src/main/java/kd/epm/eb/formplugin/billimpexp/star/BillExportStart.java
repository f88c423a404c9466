/*
 * Exports the selected bills of one entity into an Excel workbook and offers it for download.
 * exportData runs five steps in order: initContext, getSelectedBillIds, readBillObjs,
 * writeBillObj2File and downFileAndShowInfo. initContext must come first because it fills
 * exportHandlers and billColGroup, which every fire method, the log and the file name read.
 * Handlers come from a configured class name and from enabled plugins on the entity's form, and
 * they are called at each stage to change columns, IDs, loaded data and written rows. Rows are
 * written recursively, with a shared Count tracking the next free row.
 */
package kd.epm.eb.formplugin.billimpexp.star;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillExportHandler;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class BillExportStart {

    /**
     * This stays null until initContext runs, so calling any fire method earlier throws a
     * NullPointerException.
     */
    private List<AbstractBillExportHandler> exportHandlers;

    private BillColGroup billColGroup;

    private String entityKey;

    private static final Log log = LogFactory.getLog(BillExportStart.class);

    /**
     * The key set here chooses the metadata, the form plugins and the records that are loaded, and
     * it is also the entity named in the operation log.
     */
    public BillExportStart(String entityKey) {
        this.entityKey = entityKey;
    }

    /**
     *
     * 按照指定单据类型，从客户端导出单据
     *
     * @param formView 客户端上下文
     * @param params 自定义参数
     */
    public void exportData(IFormView formView, Map<String, Object> params) {

        // 初始化上下文，导出列配置
        this.initContext(formView, params);

        // 获取单据ID
        List<Long> selectedBillIds = this.getSelectedBillIds(formView, params);

        // 查询单据
        DynamicObject[] billObjs = this.readBillObjs(selectedBillIds);

        // 组装单据
        Workbook sheets = this.writeBillObj2File(billObjs, this.billColGroup);

        // 前端显示导出结果
        this.downFileAndShowInfo(formView, billObjs, sheets);

    }

    protected void downFileAndShowInfo(IFormView formView, DynamicObject[] billObjs, Workbook sheets) {

        int billCount = 0;
        if (billObjs != null) {
            billCount = billObjs.length;
        }

        // The log is written before the notification. A failed log write only adds a tip message
        // and does not stop the download.
        String logError = this.addOpLog(formView, billObjs);
        formView.showSuccessNotification(ResManager.loadResFormat("成功引出%1行数据", "BillExportStart_1", "epm-eb-formplugin", billCount));

        if (logError != null) {
            formView.showTipNotification(logError);
        }

        // The workbook is null when no bills were loaded, and then only the count notification (0)
        // is shown.
        if (sheets != null) {
            WriteExcelUtil.downFile(formView, sheets, ResManager.loadResFormat("%1引出数据.xlsx", "BillExportStart_2", "epm-eb-formplugin", this.billColGroup.getTitle()));
        }

    }

    private void initContext(IFormView formView, Map<String, Object> params) {

        // 初始化导出需要的单据类型插件、其他插件
        String entityKey = this.getEntityKey();
        // Handlers are created and initialised before the column config is built, so that their
        // addBillColsInfo can extend it.
        List<AbstractBillExportHandler> exportHandlers = this.parseImportHandler(formView, params, entityKey);
        this.exportHandlers = exportHandlers;

        // 加载导出类型对应的列
        BillColGroup billColGroup = this.initBillColsInfo(entityKey, exportHandlers);
        this.billColGroup = billColGroup;

    }

    /**
     * 初始化导出列，根据回调进一步加工列配置
     *
     * @param entityKey
     * @param exportHandlers
     * @return
     */
    protected BillColGroup initBillColsInfo(String entityKey, List<AbstractBillExportHandler> exportHandlers) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
        BillColGroup billColGroup = BillImpExpUtils.getColConfig(entityKey, entityType, true);
        exportHandlers.forEach((handler) -> handler.addBillColsInfo(billColGroup));
        // Column indices are assigned only after every handler has added or changed columns, so
        // handler-added columns get positions as well.
        BillImpExpUtils.updateColIndex(billColGroup, new Count(0));
        return billColGroup;
    }

    /**
     * 获取要导出的单据ID，为空时抛出异常
     *
     * @param formView
     * @param params
     * @return
     */
    protected List<Long> getSelectedBillIds(IFormView formView, Map<String, Object> params) {

        List<Long> ids = null;

        String billListKey = null;
        // The ID source is chosen in this order. An explicit EXPORTBILLIDS list is used as it is.
        // Otherwise the rows selected in a list control are used: the control named by
        // EXPORTBILLLISTKEY, or "billlistap" when params is null or that key is missing.
        if (params != null) {
            Object val = params.get("EXPORTBILLIDS");
            if (val != null) {
                ids = (List) val;
            } else {
                billListKey = (String) params.get("EXPORTBILLLISTKEY");
            }
        }

        if (ids == null) {
            if (billListKey == null) {
                billListKey = "billlistap";
            }

            BillList billList = formView.getControl(billListKey);
            if (billList == null) {
                throw new KDBizException(ResManager.loadResFormat("获取列表控件%1失败", "BillExportStart_3", "epm-eb-formplugin", billListKey));
            }

            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            ids = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow row : selectedRows) {
                // Each selected row's primary key is cast to Long, so the list's primary keys must
                // be Long values.
                ids.add((Long) row.getPrimaryKeyValue());
            }
        }

        // Handlers filter the list before the emptiness check. A handler that removes every ID
        // therefore triggers the "select rows" error.
        this.fireBillIdsFilter(ids);

        if (ids == null || ids.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先选择要操作的行", "BillExportStart_4", "epm-eb-formplugin"));
        }

        return ids;
    }

    /**
     * 导出单据导出数据
     *
     * @param billObjs    单据对象
     * @param billColGroup  导出的列配置
     * @return
     */
    protected Workbook writeBillObj2File(DynamicObject[] billObjs, BillColGroup billColGroup) {

        if (billObjs == null || billObjs.length == 0) {
            return null;
        }

        Workbook workbook = BillImpExpUtils.buildXFileWithHead(billColGroup);
        Sheet sheet = workbook.getSheetAt(0);

        // Data writing starts at zero-based row 4, and the Count is shared across all bills so
        // that each bill continues below the previous one.
        Count count = new Count(4);
        for (DynamicObject billObj : billObjs) {
            int beginIndex = count.getCount();
            this.writeBillObj2File(billObj, sheet, count, billColGroup);
            // Count now points one past the bill's last written row. For example, a bill starting
            // at row 4 with three entry rows and no deeper entries leaves count at 7, so rows 4 to
            // 6 are reported.
            int endIndex = count.getCount() - 1;
            this.fireAfterFillOneBill(billColGroup, billObj, beginIndex, endIndex, sheet);
        }

        // The value passed on is the next free row index, not the number of bills.
        this.fireAfterFillFile(count.getCount(), workbook, billColGroup);

        return workbook;
    }

    private void writeBillObj2File(DynamicObject rowObj, Sheet sheet, Count rowCount, BillColGroup billColGroup) {
        if (rowObj == null) {
            return;
        }
        int rowIndex = rowCount.getCount();

        // getOrCreateRow is needed because the first row of a child entry reuses its parent's row
        // index, so that row may already hold the parent's cells.
        Row row = WriteExcelUtil.getOrCreateRow(rowIndex, sheet);

        // 写数据
        for (ExcelCol col : billColGroup.getBaseCols().values()) {
            if (col.isNoDB()) {
                continue;
            }

            Object val = col.getVal(rowObj);
            if (val == null) {
                continue;
            }

            // The cell is created before the type check, so a value that is neither a String nor a
            // Pair leaves an empty cell.
            Cell cell = row.createCell(col.getColIndex());
            if (val instanceof String) {
                cell.setCellValue((String) val);
                continue;
            }
            if (val instanceof Pair) {
                Pair<String, String> baseDataVal = (Pair<String, String>) val;
                cell.setCellValue(baseDataVal.p1);
                // A Pair fills two adjacent cells, p1 at the column index and p2 in the next one.
                // A column at index 5 therefore writes cells 5 and 6.
                Cell cell1 = row.createCell(col.getColIndex() + 1);
                cell1.setCellValue(baseDataVal.p2);
            }
            // 其他类型根据需要自己配
        }

        // 写行数据触发
        this.fireAfterFillOneEntryRow(billColGroup, rowObj, row);


        // 如果有子分录，循环处理子分录
        if (billColGroup.getChildEntrys().isEmpty()) {
            // A group with no child entries uses exactly one row.
            rowCount.addOne();
        } else {
            for (BillColGroup entry : billColGroup.getChildEntrys().values()) {
                // Each child entry group restarts at the parent's row. Sibling groups are
                // therefore laid out side by side in their own columns, and their first rows share
                // the parent's row.
                Count newCount = new Count(rowIndex);
                // Groups marked isNoDb are not read from rowObj. They are handed to the handlers,
                // which must advance newCount themselves for rows they write.
                if (!entry.isNoDb()) {
                    DynamicObjectCollection entryRows = rowObj.getDynamicObjectCollection(entry.getGroupKey());
                    for (DynamicObject rowObject : entryRows) {
                        this.writeBillObj2File(rowObject, sheet, newCount, entry);
                    }
                } else {
                    // 分录在不同库的情况要自定义处理，怎么处理看需求特性
                    this.fireFillCustomEntry(entry, rowObj, newCount, sheet);
                }

                // An empty or unwritten child group still reserves the parent's row. For example,
                // a bill at row 4 with no entry rows still moves the count to 5.
                if (newCount.getCount() == rowIndex) {
                    newCount.addOne();
                }
                // The shared count takes the longest sibling group. If entry groups of 3 rows and
                // 5 rows both start at row 4, the count becomes 9.
                if (rowCount.getCount() < newCount.getCount()) {
                    rowCount.setCount(newCount.getCount());
                }

            }
        }
    }


    /**
     * 根据id查询单据
     *
     * @param selectedBillIds
     * @return
     */
    protected DynamicObject[] readBillObjs(List<Long> selectedBillIds) {

        DynamicObject[] result = null;

        // When called from exportData the list is never empty here, because getSelectedBillIds
        // throws on an empty list. The size check only guards other callers.
        if (selectedBillIds.size() > 0) {
            result = BusinessDataServiceHelper.load(selectedBillIds.toArray(), MetadataServiceHelper.getDataEntityType(getEntityKey()));
            this.fireAfterQueryBillObjs(result);
        }

        return result;
    }

    //- 回调开始

    /**
     * 每行数据回调
     *
     * @param entryGroup 行所在的分组
     * @param entryRow   当前行
     * @param row          excel中对应的行
     */
    protected void fireAfterFillOneEntryRow(BillColGroup entryGroup, DynamicObject entryRow, Row row) {
        // Handlers are called in list order: the handler named by class name comes first, then the
        // form plugins in their configured order.
        exportHandlers.forEach((handler) -> handler.afterFillOneEntryRow(entryGroup, entryRow, row));
    }

    protected void fireFillCustomEntry(BillColGroup entryGroup, DynamicObject parentRow, Count rowCount, Sheet sheet) {
        exportHandlers.forEach((handler) -> handler.fillCustomEntry(entryGroup, parentRow, rowCount, sheet));
    }

    /**
     * 一张单据填充完毕后回调
     *
     * @param billGroup     配置组
     * @param billObj        业务单据
     * @param beginRowIndex 当前单据开始行索引
     * @param endRowIndex  当前单据截止行索引
     * @param sheet            excel对象
     */
    protected void fireAfterFillOneBill(BillColGroup billGroup, DynamicObject billObj, int beginRowIndex, int endRowIndex, Sheet sheet) {
        exportHandlers.forEach((handler) -> handler.afterFillOneBill(billGroup, billObj, beginRowIndex, endRowIndex, sheet));
    }

    /**
     * 整个excl填充完毕回调
     *
     * @param rowCount   总行数
     * @param workbook      excel对象
     * @param billColGroup  页签配置
     */
    protected void fireAfterFillFile(int rowCount, Workbook workbook, BillColGroup billColGroup) {
        exportHandlers.forEach((handler) -> handler.afterFillData(rowCount, workbook, billColGroup));
    }

    /**
     * 查询单据对象后回调
     *
     * @param billObjs
     */
    protected void fireAfterQueryBillObjs(DynamicObject[] billObjs) {
        if (billObjs != null && billObjs.length > 0) {
            // Handlers are told only about a non-empty result.
            exportHandlers.forEach((handler) -> handler.afterQueryBillData(billObjs));
        }

    }

    /**
     * 单据过滤回调
     *
     * @param selectedBillIds
     */
    protected void fireBillIdsFilter(List<Long> selectedBillIds) {
        if (selectedBillIds != null) {
            // Handlers get the live list, so anything they remove or add changes which bills are
            // loaded.
            exportHandlers.forEach((handler) -> handler.filterSelectedBillIds(selectedBillIds));
        }
    }
    //- 回调结束

    /**
     * 加载导出处理类：来自自定义参数、页面缓存或表单上启用的插件
     *
     * @param formView
     * @param params
     * @param entityKey
     * @return
     */
    protected List<AbstractBillExportHandler> parseImportHandler(IFormView formView, Map<String, Object> params, String entityKey) {

        List<AbstractBillExportHandler> result = new ArrayList<>(16);

        // The class name is looked up in three places, in this order: the show parameter, the page
        // cache, then params. The first non-empty value wins. An instance is kept only if it is an
        // AbstractBillExportHandler.
        String handlerClassName = (String) formView.getFormShowParameter().getCustomParam("IMPORTHANDLERCLASSNAME");
        if (StringUtils.isEmpty(handlerClassName)) {
            handlerClassName = formView.getPageCache().get("IMPORTHANDLERCLASSNAME");
        }
        if (StringUtils.isEmpty(handlerClassName) && params != null) {
            handlerClassName = (String) params.get("IMPORTHANDLERCLASSNAME");
        }

        if (!StringUtils.isEmpty(handlerClassName)) {
            Object instance = TypesContainer.createInstance(handlerClassName);
            if (instance instanceof AbstractBillExportHandler) {
                result.add((AbstractBillExportHandler) instance);
            }
        }

        // Every enabled form plugin of the entity that extends the handler base is added as well.
        // A class named in both places therefore yields two instances.
        FormConfig formConfig = FormMetadataCache.getFormConfig(entityKey);
        if (formConfig != null) {
            List<Plugin> plugins = formConfig.getPlugins();
            for (Plugin plugin : plugins) {
                String className = plugin.getClassName();
                if (className == null || !plugin.isEnabled()) {
                    continue;
                }

                Object instance = TypesContainer.createInstance(className);
                if (instance instanceof AbstractBillExportHandler) {
                    result.add((AbstractBillExportHandler) instance);
                }
            }
        }

        // All handlers receive init with the same view, parameters and key before any other
        // callback.
        result.forEach(handler -> handler.init(formView, params, entityKey));

        return result;
    }

    /**
     * 添加导出日志
     *
     * @param formView
     * @param exportedBillObjs
     */
    public String addOpLog(IFormView formView, DynamicObject[] exportedBillObjs) {
        String errorInfo = null;
        // Any failure while logging is caught so that the export itself still finishes. The method
        // returns a message for the caller to show, or null on success.
        try {
            String appId = formView.getFormShowParameter().getAppId();
            StringBuilder logInfoStr = new StringBuilder();

            int sussSize = exportedBillObjs == null ? 0 : exportedBillObjs.length;
            // The log text starts with the same count text as the success notification, and each
            // handler may then append to it.
            logInfoStr.append(ResManager.loadResFormat("成功引出%1行数据", "BillExportStart_1", "epm-eb-formplugin", sussSize));

            exportHandlers.forEach((handler -> handler.addOpLog(this.getEntityKey(), logInfoStr, exportedBillObjs)));

            String opName = ResManager.loadKDString("文件引出", "BillExportStart_5", "epm-eb-formplugin");
            OperationLogUtil.log(appId, this.getEntityKey(), opName, logInfoStr.toString());
        } catch (Exception exception) {
            log.error("BillExportStart-addOpLog", exception);
            errorInfo = ResManager.loadKDString("添加操作日志失败，请联系管理员查看日志进行分析", "BillImportStart_17", "epm-eb-formplugin");
        }
        return errorInfo;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }


}

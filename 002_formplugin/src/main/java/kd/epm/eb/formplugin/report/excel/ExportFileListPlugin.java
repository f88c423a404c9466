/*
 * Lists one user's export and import file records for one model, clears out stale records when the
 * form opens, and handles the download, delete, queue-position and queue-clear toolbar actions.
 * The model and creator come from the form's custom parameters: setFilter applies them to the
 * list, and afterCreateNewData uses them to choose which records to purge. Deleting takes two
 * steps: itemClick stores the selected ids in the page cache and asks for confirmation, then
 * confirmCallBack reads the ids back and removes the files and rows. Cleanup and delete both use
 * the TempFileCache that getCache obtains lazily.
 */
package kd.epm.eb.formplugin.report.excel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.time.DateUtils;

public class ExportFileListPlugin extends AbstractFormPlugin implements SetFilterListener {

    /**
     * Obtained on first use by getCache; holds the temp files whose keys are stored in each
     * record's url field.
     */
    private TempFileCache cache;


    /**
     * Cached progress timestamps read in getDate must use this pattern; any other text raises
     * ParseException there, and the record's modifydate is used instead.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    private static final Log log = LogFactory.getLog(ExportFileListPlugin.class);


    @Override
    public void initialize() {
        super.initialize();
        // 设置公共过滤参数
        BillList billList = this.getControl("billlistap");
        // Registering here makes the list call setFilter, which limits rows to the opening model
        // and creator.
        billList.addSetFilterListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick receives no toolbar events.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 查询创建人在该模型下的是否有删除记录
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        Object creater = this.getView().getFormShowParameter().getCustomParam("creater");
        // Same model and creator filter that setFilter applies to the list, so cleanup touches
        // only rows this user sees here.
        QFilter qFilter = new QFilter("model", "=", model);
        qFilter.and(new QFilter("creater", "=", creater));
        DynamicObjectCollection query = QueryServiceHelper.query("eb_exportfilelist", "id,url,modifydate,status", new QFilter[]{qFilter});

        if (query.size() > 0) {
            List<Long> notExistsData = new ArrayList<>(query.size());
            List<Long> importTimeOutData = new ArrayList<>(16);
            List<Long> exportTimeOutData = new ArrayList<>(16);
            // Each record is checked under two independent rules: removal when its file is gone or
            // a record without url is old, and a one-day timeout for rows still exporting or
            // importing.
            for (DynamicObject dy : query) {
                String url = dy.getString("url");
                Date modifydate = dy.getDate("modifydate");
                String status = dy.getString("status");

                // url不存在的,删除掉路径
                if ((StringUtils.isNotEmpty(url) && !this.getCache().exists(url))
                        && (!ExportFileStatusEnum.EXPORT_ING.getIndex().equals(status)
                        && !ExportFileStatusEnum.IMPORT_ING.getIndex().equals(status))){
                    // A url whose file the temp cache no longer holds means the download is gone.
                    // Rows still exporting or importing are excluded from this rule, because their
                    // file may not exist yet.
                    notExistsData.add(dy.getLong("id"));
                } else if (StringUtils.isEmpty(url) && modifydate != null) {
                    // 增加对失败记录的清理
                    Date tempDate = getDate(dy, modifydate, status);
                    Date date = DateUtils.addDays(tempDate, 2);
                    if (date.compareTo(TimeServiceHelper.now()) < 0) {
                        notExistsData.add(dy.getLong("id"));
                    }
                }
                // 将卡死的状态或者超时一天的状态给清理
                if (ExportFileStatusEnum.EXPORT_ING.getIndex().equals(status)
                        || ExportFileStatusEnum.IMPORT_ING.getIndex().equals(status)) {
                    if (modifydate != null) {
                        Date tempDate = getDate(dy, modifydate, status);
                        // 24 * 60 minutes is one day. A row exporting since 09:00 with no newer
                        // cached progress counts as timed out after 09:00 the next day.
                        Date date = DateUtils.addMinutes(tempDate, 24 * 60);
                        if (date.compareTo(TimeServiceHelper.now()) < 0) {
                            if (ExportFileStatusEnum.EXPORT_ING.getIndex().equals(status)) {
                                exportTimeOutData.add(dy.getLong("id"));
                            } else {
                                importTimeOutData.add(dy.getLong("id"));
                            }
                        }
                    }
                }
            }

            if (notExistsData.size() > 0){
                // Only database rows are removed here; no temp file is touched, since these rows
                // either have no url or point to a file already gone.
                DeleteServiceHelper.delete("eb_exportfilelist",new QFilter[]{new QFilter("id","in",notExistsData)});
            }

            if (exportTimeOutData.size() > 0) {
                // Timed-out exports and imports are passed separately, with SQL text that sets
                // fstatus to 2 or 3 respectively.
                updateTimeOutFail(exportTimeOutData, "update t_eb_exportfilelist set fstatus = 2 ");
            }
            if (importTimeOutData.size() > 0) {
                updateTimeOutFail(importTimeOutData, "update t_eb_exportfilelist set fstatus = 3 ");
            }
        }
        // Runs whether or not any records were found.
        setVisible();
    }

    /**
     * 获取模型id
     */
    @Override
    public Long getModelId() {
        // Reads the same model custom parameter the filters use; it feeds the permission check and
        // the export job cache key.
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        return IDUtils.toLong(model);
    }

    /**
     * 是否显示清空缓存按钮
     */
    private void setVisible() {
        // The clear-queue button is shown only when the current user has root permission on the
        // model.
        this.getView().setVisible(MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), getModelId() + ""), "btn_clearexportqueue");
    }

    /**
     * Returns the later of the row's modifydate and a timestamp cached under exportprocess_<id> or
     * importprocess_<id> for rows in progress, so a job that keeps reporting progress is not
     * judged stale by its saved modifydate alone. Other statuses, a missing cache value or an
     * unparsable one leave modifydate unchanged; a parse failure is only logged.
     */
    private Date getDate(DynamicObject dy, Date modifydate, String status) {
        String cacheKey = null;
        Date tempDate = modifydate;
        if (ExportFileStatusEnum.EXPORT_ING.getIndex().equals(status)) {
            cacheKey = "exportprocess_" + dy.getLong("id");
        }
        else if (ExportFileStatusEnum.IMPORT_ING.getIndex().equals(status)) {
            cacheKey = "importprocess_" + dy.getLong("id");
        }
        if (StringUtils.isNotEmpty(cacheKey)) {
            String cacheModifyDate = Cache.get().get(cacheKey);
            if (StringUtils.isNotEmpty(cacheModifyDate)) {
                try {
                    Date parse = simpleDateFormat.parse(cacheModifyDate);
                    // Only a later cached time replaces modifydate. A modifydate of 10:00 with a
                    // cached 12:30 gives 12:30, while a cached 09:00 keeps 10:00.
                    if (tempDate.compareTo(parse) < 0) {
                        tempDate = parse;
                    }
                } catch (ParseException parseException) {
                    log.error("parseException error");
                }
            }
        }
        return tempDate;
    }

    private void updateTimeOutFail(List<Long> exportTimeOutData, String sql) {
    }

    /**
     * 获取导出列表控件
     */
    private BillList getBillList() {
        // Same control that initialize registers for filtering.
        return this.getControl("billlistap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_download".equals(itemKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() > 0) {
                // Loads the selected rows as full data objects so downloadcount can be changed and
                // saved.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_exportfilelist", "id,url,filename,downloadcount", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
                int hasUrlCount = 0;
                for (DynamicObject dy : dynamicObjects) {
                    //下载写了这里
                    if (!StringUtil.isEmptyString(dy.getString("url"))) {
                        // Each row with a url gets a temp file check registered and a client
                        // download action queued. Rows without a url are not counted and stay
                        // unchanged.
                        ImportAndExportUtil.addTempFileCheck(dy.getString("url"), "epm_model", ApplicationTypeEnum.BGMD.getAppnum(), 10000);
                        this.getView().getService(IClientViewProxy.class).addAction("download", dy.getString("url"));
                        hasUrlCount ++;
                        // The counter rises once per click for each row that has a url.
                        int download = dy.getInt("downloadcount") + 1;
                        dy.set("downloadcount", download);
                    }
                }
                // Every loaded row is saved, including the unchanged ones.
                SaveServiceHelper.update(dynamicObjects);
                if (hasUrlCount == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中行没有生成可导出的文件", "ExportFileListPlugin_2", "epm-eb-formplugin"));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据行", "ExportFileListPlugin_0", "epm-eb-formplugin"));
            }
            // The list is refreshed and the selection cleared in both branches, so new download
            // counts show at once.
            billList.refreshData();
            billList.clearSelection();
        } else if ("bar_delete".equals(itemKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() > 0) {
                // The ids are kept in the page cache because the confirmation answer arrives in a
                // later confirmCallBack call, which reads them back under this same key.
                this.getPageCache().put("selectData", SerializationUtils.toJsonString(selectedRows.getPrimaryKeyValues()));
                this.getView().showConfirm(ResManager.loadKDString("确定要删除所选记录吗？", "ExportFileListPlugin_1", "epm-eb-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("delete_comfirm", this));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据行", "ExportFileListPlugin_0", "epm-eb-formplugin"));
            }
        } else if ("btn_queueprogress".equals(itemKey)) {
            showQueueProgress();
        } else if ("btn_clearexportqueue".equals(itemKey)) {
            // 清除所有导出任务
            ReportExportJobCacheHelper.clear(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(getModelId()));
            this.getView().showConfirm(ResManager.loadKDString("已将当前节点导出任务清除。", "ExportFileListPlugin_001", "epm-eb-formplugin"), MessageBoxOptions.OK);
        }
    }

    /**
     * 返回前面还有几个任务
     */
    private void showQueueProgress() {
        // Counts the queued export jobs ahead of one selected record.
        int progress = 0;
        BillList billList = this.getBillList();
        // 获取选中行
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Exactly one row must be selected.
        if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() > 1)
        {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个导出任务。", "ExportFileListPlugin_001", "epm-eb-formplugin"));
            return;
        }
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
        String primaryKeyValueStr = IDUtils.toString(primaryKeyValue);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_exportfilelist", "status, filetype",
                new QFilter[]{new QFilter("id", "=", IDUtils.toLong(primaryKeyValueStr))});
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("此导出任务不存在。", "ExportFileListPlugin_002", "epm-eb-formplugin"));
            return;
        }
        String filetype = dynamicObject.getString("filetype");
        // Rows with filetype "2" are refused with the same prompt as a bad selection.
        if (StringUtils.equals(filetype, "2")) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个导出任务。", "ExportFileListPlugin_001", "epm-eb-formplugin"));
            return;
        }
        String status = dynamicObject.getString("status");
        // Only rows whose status is none of exporting, finished or failed reach the queue lookup.
        if (ExportFileStatusEnum.EXPORT_ING.getIndex().equals(status))
        {
            this.getView().showTipNotification(ResManager.loadKDString("正在导出。", "ExportFileListPlugin_003", "epm-eb-formplugin"));
            return;
        }
        if (ExportFileStatusEnum.EXPORT_END.getIndex().equals(status)) {
            this.getView().showTipNotification(ResManager.loadKDString("已完成导出。", "ExportFileListPlugin_004", "epm-eb-formplugin"));
            return;
        }
        if (ExportFileStatusEnum.EXPORT_FAIL.getIndex().equals(status)) {
            this.getView().showTipNotification(ResManager.loadKDString("已导出失败。", "ExportFileListPlugin_005", "epm-eb-formplugin"));
            return;
        }
        List<Map<String, List<Integer>>> jobInfoHashCodeList = ReportExportJobCacheHelper.getJobInfoHashCodeList(
            ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(getModelId()));
        // The cached job list is walked in order, and progress counts the maps before the first
        // one keyed by this record's id. With three maps and the id in the third, the answer is 2;
        // if no map holds the id, the answer is the whole list size.
        for (Map<String, List<Integer>> stringSetMap : jobInfoHashCodeList) {
            List<Integer> integers = stringSetMap.get(primaryKeyValueStr);
            if (integers != null) {
                break;
            }
            progress++;
        }
        this.getView().showConfirm(ResManager.loadResFormat("前面还有%1个导出任务。",
                "ExportFileListPlugin_002",
                "epm-eb-formplugin",
                progress), MessageBoxOptions.OK);
    }

    /**
     * 删除导出文件的回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        if ("delete_comfirm".equals(key)) {
            // Only Yes goes on; any other result leaves the records and the page cache untouched.
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                String select = this.getPageCache().get("selectData");
                if (StringUtils.isNotEmpty(select)) {
                    // The JSON written in itemClick is read back as a generic list of ids.
                    List<Object> collect = (List<Object>) SerializationUtils.fromJsonString(select, Object.class);
                    QFilter qFilter = new QFilter("id", "in", collect);
                    // Rows still exporting or importing are filtered out, so they keep both their
                    // row and their file.
                    qFilter.and("status", "in", Arrays.asList(new String[]{ExportFileStatusEnum.EXPORT_END.getIndex(), ExportFileStatusEnum.EXPORT_FAIL.getIndex(), ExportFileStatusEnum.IMPORT_FAIL.getIndex(), ExportFileStatusEnum.IMPORT_END.getIndex()}));
                    DynamicObjectCollection query = QueryServiceHelper.query("eb_exportfilelist", "url,id", new QFilter[]{qFilter});
                    List<Long> ids = new ArrayList<>(16);
                    if (query != null && query.size() > 0) {
                        for (DynamicObject dynamicObject : query) {
                            // 如果url不存在，则不删除缓存文件
                            if (!StringUtil.isEmptyString(dynamicObject.getString("url"))){
                                //  删除缓存文件
                                this.getCache().remove(dynamicObject.getString("url"));
                            }
                            ids.add(dynamicObject.getLong("id"));
                        }
                    }
                    if (ids.size() > 0) {
                        //  删除记录
                        DeleteServiceHelper.delete("eb_exportfilelist", new QFilter[]{new QFilter("id", "in", ids)});

                    }
                    BillList billList = this.getControl("billlistap");
                    billList.refreshData();
                    billList.clearSelection();
                    // Compares the deleted count with the selected count: 3 selected and 3 deleted
                    // shows plain success, 3 selected and 1 deleted mentions excluded rows, and 0
                    // deleted shows an error. Selected ids with no matching row also count as
                    // excluded.
                    if (ids.size() > 0 && ids.size() == collect.size()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "ExportFileListPlugin_4", "epm-eb-formplugin"));
                    } else if (ids.size() > 0 && ids.size() < collect.size()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功,已自动排除导入中/导出中的记录", "ExportFileListPlugin_5", "epm-eb-formplugin"));
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("不能删除导入中/导出中的记录", "ExportFileListPlugin_6", "epm-eb-formplugin"));
                    }
                }
            }
        }
    }

    public TempFileCache getCache() {
        // Fetched once per plugin instance and reused by cleanup and delete.
        if (this.cache == null) {
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        return cache;
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        Object creater = this.getView().getFormShowParameter().getCustomParam("creater");
        QFilter qFilter = new QFilter("model", "=", model);
        qFilter.and(new QFilter("creater", "=", creater));
        //按模型和创建人过滤
        setFilterEvent.getQFilters().add(qFilter);
        // Newest records first.
        setFilterEvent.setOrderBy("createdate desc");
    }
}

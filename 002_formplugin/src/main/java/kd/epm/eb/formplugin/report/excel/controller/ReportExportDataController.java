/*
 * Accepts a batch of report export requests from a form, checks it and hands it to a background
 * consumer, reporting the outcome as a map keyed "success" or "failed". exportReportData strips
 * unsafe characters from file names, writes an operation log and packs the requests and form
 * context into a JobInfo. It rejects the batch if an equal batch is already cached for the model
 * or if the shared "breakReportExportConsumer" switch is set. Otherwise it saves a queued
 * eb_exportfilelist row and builds the consumer in one transaction. The consumer goes to the
 * export thread pool only after the transaction closes, and on a failure the job is removed from
 * the model's job cache.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 导出报表
 */
public class ReportExportDataController {
    private static final Log log = LogFactory.getLog(ReportExportDataController.class);

    /**
     * Holder class: the single instance is built lazily on the first getInstance call, guarded by
     * JVM class initialization.
     */
    private static class InnerClass {
        private static final ReportExportDataController INSTANCE = new ReportExportDataController();
    }

    public static ReportExportDataController getInstance() {
        return ReportExportDataController.InnerClass.INSTANCE;
    }

    private ReportExportDataController() {
    }

    /**
     * Logs one operation entry for the whole batch, typed by the first request, so the list must
     * be non-empty. Data and template exports describe the batch size, and export by organization
     * gives the first request's entity and range. Any other type logs an empty name and
     * description.
     */
    private void writeHandleLog(List<ReportExportDataRequest> exportDataRequestList) {
        ReportExportDataRequest request = exportDataRequestList.get(0);
        ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
        String opName = "";
        String opDescription = "";
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA) {
            opName = ResManager.loadKDString("导出数据", "ReportExportDataController_01", "epm-eb-formplugin");
            opDescription = ResManager.loadResFormat("导出的个数：%1", "", "epm-eb-formplugin", exportDataRequestList.size());
        } else if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            opName = ResManager.loadKDString("导出模板", "ReportExportDataController_02", "epm-eb-formplugin");
            opDescription = ResManager.loadResFormat("导出的个数：%1", "", "epm-eb-formplugin", exportDataRequestList.size());
        } else if (exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
            opName = ResManager.loadKDString("按组织导出", "ReportExportDataController_03", "epm-eb-formplugin");
            opDescription = ResManager.loadResFormat("导出组织：%1，组织范围：%2", "", "epm-eb-formplugin", exportDataRequestList.get(0).getEntityId(), exportDataRequestList.get(0).getExportByOrgRange());
        }
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, ApplicationTypeEnum.BGM.getAppnum(), request.getFormId());
        OperationLogUtil.log(logInfo);

    }

    /**
     * Removes every character in the set ` ~ ! @ # $ % ^ & * ( ) + = { } | : " ? > < 【 】 plus CR
     * and LF, leaving all others as they are. For example, "Q1:Plan?(v2)" becomes "Q1Planv2", and
     * null comes back as null.
     */
    public String getSecurityHeader(String sourceHeader){
        if(sourceHeader == null)
            return sourceHeader;
        Pattern pa = Pattern.compile("[`~!@#$%^&*()\\+\\=\\{}|:\"?><【】\\r\\n]");
        Matcher matcher = pa.matcher(sourceHeader);
        // find() runs first, so a name with nothing to remove is returned as the same string
        // without a replace pass.
        if (matcher.find()) {
            sourceHeader = matcher.replaceAll("");
        }
        return sourceHeader;
    }

    /**
     * The returned map holds one key: "failed" with the reason, or "success" with the confirmation
     * text.
     */
    public Map<String, String> exportReportData(List<ReportExportDataRequest> exportDataRequestList, IFormView formView, CloseCallBack closeCallBack) {


        Map<String, String> result = new HashMap<>(16);
        // Null or empty input fails at once, which also keeps every get(0) below from failing on
        // an empty list.
        if (CollectionUtils.isEmpty(exportDataRequestList)) {
            result.put("failed", ResManager.loadKDString("没有可导出的任务。", "ReportExportDataController_003", "epm-eb-formplugin"));
            return result;
        }
        Long modelId = exportDataRequestList.get(0).getModelId();
        // Names are cleaned in place on the caller's request objects, before logging and before
        // the JSON copy in the job params is made. The queued job and the saved file row therefore
        // both carry the cleaned name.
        for(ReportExportDataRequest request : exportDataRequestList){
            request.setFileName(getSecurityHeader(request.getFileName()));
        }
        // The log entry is written before the duplicate and stop-switch checks, so submissions
        // rejected by those checks are logged too.
        writeHandleLog(exportDataRequestList);
        JobInfo jobInfo = createJobInfo(exportDataRequestList, formView);
        // The hash codes compared there are those of the requests rebuilt from the job's JSON,
        // that is, after name cleaning.
        boolean isRepeatInQueue = checkRequestIsRepeatInQueue(jobInfo, exportDataRequestList.get(0).getModelId());
        if(isRepeatInQueue){
            result.put("failed", ResManager.loadKDString("队列中已存在相同的报表导出任务，请稍后再试。", "ReportExportDataController_005", "epm-eb-formplugin"));
            return result;
        }

        // A value of "1" under "breakReportExportConsumer" in the shared "epm" cache refuses new
        // exports for every user; any other value, or no entry, lets them through.
        DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm");
        String breakReportExportConsumer = (String)distributeSessionlessCache.get("breakReportExportConsumer");
        if(StringUtils.equals(breakReportExportConsumer, "1")){
            result.put("failed", ResManager.loadKDString("系统已停止执行导出任务，如果需要启动执行导出任务，请联系管理员。", "ReportExportDataController_004", "epm-eb-formplugin"));
            return result;
        }

        // Early returns above report through result; from here on the outcome is reported through
        // put.
        Map<String, String> put = new HashMap<>(16);
        ReportExportConsumer reportExportConsumer = null;
        // The export-file row is saved inside this transaction; if preparing the job fails, rolling back
        // removes the row so no stray queued entry appears in the download list. The job is
        // submitted only after the transaction commits.
        try (TXHandle tx = TX.required("changeBillStatus")) {
            try {
                Map<String, Object> params = jobInfo.getParams();
                // When params exist, the saved row's id becomes both the job id and its
                // "exportfileid" param, linking the job to its download-list row.
                if (params != null) {
                    String exportFileInfo = createExportFileInfo(exportDataRequestList);
                    params.put("exportfileid", exportFileInfo);
                    jobInfo.setId(exportFileInfo);
                }
                // Built inside the transaction, so an exception from the constructor also rolls
                // back the saved row.
                reportExportConsumer = new ReportExportConsumer(jobInfo);

                put.put("success", ResManager.loadKDString("报表导出任务提交成功，请关注下载列表的导出进度。", "ReportExportDataController_001", "epm-eb-formplugin"));
            } catch (Exception e) {
                log.error("reportExport submit error.");
                ReportExportJobCacheHelper.remove(getReportExportJobInfoCacheKey(modelId), jobInfo);
                tx.markRollback();
                String errorInfo = ResManager.loadResFormat("提交导出任务发生异常【%1】，请联系管理员。", "ReportExportPublisher_002", "epm-eb-formplugin", RequestContext.get().getTraceId());
                // Business exceptions show their own message; any other exception shows a generic
                // text carrying the request's trace id.
                if (e instanceof KDBizException) {
                    errorInfo = e.getMessage();
                }
                put.put("failed", errorInfo);
            }
        }
        // Runs only when the transaction block stored "success". The file row is committed by then
        // and is not removed here if the pool rejects the task.
        if (reportExportConsumer != null && put.containsKey("success")) {
            try {
                EpmThreadPools.exportConsumerThreadPool.submit(reportExportConsumer);
            } catch (Exception e) {
                log.error("reportExport submit error.");
                ReportExportJobCacheHelper.remove(getReportExportJobInfoCacheKey(modelId), jobInfo);
                // Drops the success text so the map again holds only the "failed" entry.
                put.clear();
                put.put("failed", ResManager.loadResFormat("提交导出任务发生异常【%1】，请联系管理员。", "ReportExportPublisher_002", "epm-eb-formplugin", RequestContext.get().getTraceId()));
            }
        }
        return put;
    }

    private String getReportExportJobInfoCacheKey(Long modelId){
        return ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(modelId);
    }

    /**
     * Reports a duplicate when the model's cache holds a batch with the same number of requests
     * and a hash-code list containing every current request's hash code. For example, current
     * hashes 11 and 22 match a stored [22, 11], but [11, 22, 33] is skipped for its size. No cache
     * entry, or no requests in the params, means no duplicate.
     */
    private boolean checkRequestIsRepeatInQueue(JobInfo jobInfo, Long modelId){
        String cacheKey = this.getReportExportJobInfoCacheKey(modelId);
        List<Map<String, List<Integer>>> currentRequestHashCodeSetList = ReportExportJobCacheHelper.getJobInfoHashCodeList(cacheKey);
        if(CollectionUtils.isEmpty(currentRequestHashCodeSetList))
            return false;

        Map<String, Object> params = jobInfo.getParams();
        Object exportDataRequestListStr = params.get("exportDataRequestList");
        List<ReportExportDataRequest> requests = new ArrayList<>(16);
        if(exportDataRequestListStr !=null){
            requests = SerializationUtils.fromJsonStringToList(exportDataRequestListStr.toString(), ReportExportDataRequest.class);
        }
        if(CollectionUtils.isEmpty(requests))
            return false;

        for(Map<String, List<Integer>> currentRequestHashCodeSetMap : currentRequestHashCodeSetList){
            for(Map.Entry<String, List<Integer>> entry : currentRequestHashCodeSetMap.entrySet()){
                List<Integer> currentRequestHashCodeSet = entry.getValue();
                if(requests.size() != currentRequestHashCodeSet.size())
                    continue;
                boolean isCommon = true;
                for(ReportExportDataRequest request : requests){
                    if(!currentRequestHashCodeSet.contains(request.hashCode())){
                        isCommon = false;
                        break;
                    }
                }
                if(isCommon)
                    return true;
            }
        }
        return false;
    }

    /**
     * Saves one eb_exportfilelist row for the whole batch from the first request's model and file
     * name only. The row has status queued, progress "0%", download count 0 and the current user
     * as creator and modifier, and its generated id is returned as text.
     */
    private String createExportFileInfo(List<ReportExportDataRequest> exportDataRequests) {
        ReportExportDataRequest reportExportDataRequest = exportDataRequests.get(0);
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_exportfilelist");
        dy.set("model", reportExportDataRequest.getModelId());
        dy.set("fileName", reportExportDataRequest.getFileName());
        dy.set("creater", UserUtils.getUserId());
        dy.set("createdate", TimeServiceHelper.now());
        dy.set("downloadcount", 0);
        dy.set("status", ExportFileStatusEnum.QUEUE.getIndex());
        // 导出数据和按组织导出类型为0，其他类型为1
        dy.set("filetype", reportExportDataRequest.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_DATA || reportExportDataRequest.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_BY_ORG ? '0' : '1');
        dy.set("modifier", UserUtils.getUserId());
        dy.set("modifydate", TimeServiceHelper.now());
        dy.set("progress", "0%");
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{dy});
        return ((DynamicObject)save[0]).getString("id");
    }

    /**
     * Wraps a newly built JobInfo, separate from the one exportReportData uses, in a JobFormInfo.
     * The job may run in the background, has timeout 1200000, uses ReportExportTaskClick as its
     * click handler and is tied to the form's parent and root page ids.
     */
    @NotNull
    private JobFormInfo getJobFormInfo(List<ReportExportDataRequest> exportDataRequestList, IFormView formView) {
        JobInfo jobInfo = createJobInfo(exportDataRequestList, formView);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(1200000);
        jobFormInfo.setClickClassName("kd.epm.eb.formplugin.report.excel.controller.ReportExportTaskClick");
        jobFormInfo.setParentPageId(formView.getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(formView.getFormShowParameter().getRootPageId());
        return jobFormInfo;
    }


    private boolean createExportMessageList(List<ReportExportDataRequest> exportDataRequestList, IFormView formView) {
        return true;
    }

    /**
     * Puts everything the job needs into its params: the requests as JSON, the first request's
     * model id, and the page, app, form entity type and parent and root page ids. It also adds the
     * current RequestContext serialized to Base64 text.
     */
    private JobInfo createJobInfo(List<ReportExportDataRequest> exportDataRequestList, IFormView formView) {
        JobInfo jobInfo = new JobInfo();
        Map<String, Object> params = new HashMap<>(16);
        params.put("exportDataRequestList", SerializationUtils.toJsonString(exportDataRequestList));
        params.put("modelId", exportDataRequestList.get(0).getModelId());
        params.put("pageId", formView.getFormShowParameter().getPageId());
        params.put("appId", formView.getFormShowParameter().getServiceAppId());
        FormConfig formConfig = formView.getFormShowParameter().getFormConfig();
        params.put("formConfig", formConfig.getEntityTypeId());
        params.put("parentPageId", formView.getFormShowParameter().getParentPageId());
        params.put("rootPageId", formView.getFormShowParameter().getRootPageId());
        params.put("requestContext", SerializationUtils.serializeToBase64(RequestContext.get()));
        // Optional form fields are copied only when the form's model defines the property and its
        // value is non-null, so forms without them still build a job. Note that "exporttype" is
        // stored under the key "exportType".
        IDataEntityProperty userebuildspreadv1Property = formView.getModel().getProperty("userebuildspreadv1");
        if (userebuildspreadv1Property != null) {
            Object userebuildspreadv1 = formView.getModel().getValue("userebuildspreadv1");
            if (userebuildspreadv1 != null) {
                params.put("userebuildspreadv1", userebuildspreadv1);
            }
        }
        IDataEntityProperty exporttypeProperty = formView.getModel().getProperty("exporttype");
        if (exporttypeProperty != null) {
            Object exporttype = formView.getModel().getValue("exporttype");
            if (exporttype != null) {
                params.put("exportType", exporttype);
            }
        }
        jobInfo.setParams(params);
        return jobInfo;
    }

}

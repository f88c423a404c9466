/*
 * Runs one queued report export job: the constructor records the job in a per-model cache, run
 * skips the job when a shared break flag is set, and doExport executes the export on a separate
 * pool with a one-hour limit. Any failure is turned into a message and reported against the export
 * file id taken from the job parameters. The finally block removes the cached job entry once a
 * command was built and holds export requests, so the cache entry lasts only as long as the job.
 */
package kd.epm.eb.formplugin.report.excel.mq.consumer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

public class ReportExportConsumer implements Runnable {

    private final static Log log = LogFactory.getLog(ReportExportConsumer.class);

    /**
     * Job whose params carry modelId and exportfileid; when it is null, doExport returns at once.
     */
    private final JobInfo jobInfo;

    /**
     * Caching happens at construction, before run, so the job is listed in its model's cache while
     * it waits for a thread; with a null job or null params nothing is cached.
     */
    public ReportExportConsumer(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
        if (jobInfo!=null && jobInfo.getParams()!=null) {
            Map<String, Object> params = jobInfo.getParams();
            Object modelId = params.get("modelId");
            ReportExportJobCacheHelper.cache(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(IDUtils.toLong(modelId)), jobInfo);
        }
    }

    @Override
    public void run() {
        // The break flag is read from the distributed cache named epm, so it can be set from
        // outside this process to stop pending exports.
        DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm");
        boolean isBreak = isBreak(distributeSessionlessCache);
        if (isBreak){
            log.info("exportReport:breakExport.");
            return;
        }
        doExport();
    }

    /**
     * True only when the cached value is exactly the string "1"; a missing key or any other value
     * lets the export proceed.
     */
    private boolean isBreak(DistributeSessionlessCache distributeSessionlessCache) {
        String breakReportExportConsumer = (String) distributeSessionlessCache.get("breakReportExportConsumer");
        return StringUtils.equals(breakReportExportConsumer,"1");
    }

    public void doExport(){
        if (jobInfo==null){
            return;
        }
        // Declared outside the try so the catch block can still mark the right export file as
        // failed.
        String exportFileId = "";
        // Declared here so the finally block can read its export requests even after a failure.
        POIExportCommand poiExportCommand = null;
        try {
            log.info("reportExport:traceId:"+ RequestContext.get().getTraceId());
            log.info("reportExport:tenantId:"+ RequestContext.get().getTenantId());
            log.info("reportExport:userName:"+ RequestContext.get().getUserName());
            log.info("reportExport:jobInfo"+ SerializationUtils.toJsonString(jobInfo));
            Map<String, Object> params = jobInfo.getParams();
            if (params!=null && params.get("exportfileid")!=null) {
                exportFileId = params.get("exportfileid")+"";
            }

            poiExportCommand = new POIExportCommand(jobInfo);
            Future<?> submit = null;
            try{
                // execute runs on the export pool while this thread blocks in get; an exception
                // thrown by execute comes back wrapped in ExecutionException and falls to the
                // outer catch, where it gets the generic message.
                submit = EpmThreadPools.exportConsumerExecuteThreadPool.submit(new ExportRunnable(poiExportCommand));
                submit.get(3600, TimeUnit.SECONDS);// 1个小时
            } catch (TimeoutException e){
                // 销毁导出线程
                submit.cancel(true);
                // Thrown inside the outer try, so its localized text becomes the message that
                // handleError records.
                throw new KDBizException(
                        ResManager.loadKDString("导出超时，请重新再试。","POIExportCommand_002","epm-eb-formplugin",new Object[]{})
                );
            }
        } catch (Exception e){
            log.info("ReportExportConsumer jobInfo:"+ SerializationUtils.toJsonString(jobInfo));
            log.error(e);
            String exceptionInfo = ResManager.loadResFormat("消费导出任务发生异常[%1]，请联系管理员。", "ReportExportConsumer_001", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()});
            // Only a KDBizException raised directly in this method keeps its own text; every other
            // exception uses the message carrying the trace id, so the failure can be matched to
            // the logs.
            if (e instanceof KDBizException) {
                exceptionInfo = e.getMessage();
            }
            // 设置失败
            new POIExportCommand().handleError(exportFileId, exceptionInfo);
        } finally {
            if (poiExportCommand!=null){
                List<ReportExportDataRequest> exportDataRequests = poiExportCommand.getExportDataRequests();
                if (CollectionUtils.isNotEmpty(exportDataRequests)) {
                    // The key is built from the model id of the first export request, read from
                    // the command after it has run, rather than from the job params used in the
                    // constructor.
                    ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(exportDataRequests.get(0).getModelId()), jobInfo);
                }
            }
        }
    }

    /**
     * Adapter that lets the command's execute method be submitted to the export thread pool.
     */
    static class ExportRunnable implements Runnable{
        private final POIExportCommand poiExportCommand;

        public ExportRunnable(POIExportCommand poiExportCommand){
            this.poiExportCommand = poiExportCommand;
        }

        public void run(){
            poiExportCommand.execute();
        }
    }

}

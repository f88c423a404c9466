/*
 * Queries general-ledger balances for a list of period parameters in parallel and turns them into
 * middle-table rows. doQueryGLDataAndAssembly first has getThreadSizeAndSplitOrgs group each
 * parameter's organization ids by period, cut by splitArr into chunks of at most splitSize ids. It
 * then submits one pool task per chunk, and each task calls invokeGLService on a deep copy of the
 * parameter narrowed to that chunk. A latch sized to the chunk count makes the caller wait for the
 * tasks, after which one recorded task error is rethrown or the collected rows are returned. The
 * shared singleton's splitSize is refreshed from GlobalVar whenever getInstance is called.
 */
package kd.epm.eb.business.dataGather.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.JSONUtils;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.datagather.GlobalVar;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

public final class SyncLoadDataForGlService {
    private static final Log LOG = LogFactory.getLog(DataGatherGLDATAQueryService.class);
    /**
     * Holder class: the single instance is built when InnerClass is first touched, which happens
     * on the first getInstance call.
     */
    private static class InnerClass {
        private static SyncLoadDataForGlService instance = new SyncLoadDataForGlService();
    }
    /**
     * Re-reads the split size on every call and stores it on the one shared instance, so later
     * splitting uses the value current at the most recent getInstance call.
     */
    public static SyncLoadDataForGlService getInstance(){
        InnerClass.instance.splitSize = GlobalVar.splitSize.get();
        return InnerClass.instance;
    }
    private SyncLoadDataForGlService(){
    }

    /**
     * Maximum number of organization ids sent in one balance query; splitArr divides by it, so it
     * must be positive.
     */
    private Integer splitSize = GlobalVar.splitSize.get();

    /**
     * Builds a fresh pool for each query run with three core threads; because the queue is
     * unbounded, extra tasks wait in it instead of starting threads beyond the core three.
     */
    private ThreadPoolExecutor createThread() {
        return new ThreadPoolExecutor(3,
                Math.max(3, Runtime.getRuntime().availableProcessors() + 1), 30, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>());
    }

    /**
     * Returns null when no parameters are given. Otherwise it returns a Vector of the rows from
     * all chunk queries in completion order, which may be empty, or throws if a chunk failed or
     * the wait was interrupted.
     */
    protected List<DataGatherMiddleTable> doQueryGLDataAndAssembly(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo, List<BalanceQueryParam> balanceQueryParams, Map<Long, String> tableAccounts, DataGatherHandCallParam param) {
        if (balanceQueryParams == null || balanceQueryParams.size() == 0) {
            return null;
        }

        // Keyed by period id and kept in insertion order. A later param with the same period
        // appends its chunks after the earlier ones.
        Map<Long,List<long[]>> loopData = new LinkedHashMap<>(balanceQueryParams.size() * 2);
        // Fills loopData and returns the total chunk count, which sizes the latch below.
        int threadSize = getThreadSizeAndSplitOrgs(balanceQueryParams, loopData);

        ThreadPoolExecutor poolExecutor = createThread();
        // Lets idle threads, core ones included, end after the 30-second keep-alive, since this
        // method does not shut the pool down.
        poolExecutor.allowCoreThreadTimeOut(true);
        ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(poolExecutor);

        // Each submitted task counts down once in its finally block, so the await returns only
        // after every submitted task has ended, whether it succeeded or failed.
        CountDownLatch countDownLatch = new CountDownLatch(threadSize);
        // A Vector, because several pool threads append to it at the same time.
        Vector<DataGatherMiddleTable> GlDataTableDatas = new Vector<>(DataGatherCommon.initSize);
        Set<String> errInfos = new HashSet<>(DataGatherCommon.initSize);

        for (BalanceQueryParam balanceQueryParam : balanceQueryParams) { //period
            final long periodId = balanceQueryParam.getPeriodId();

            List<long[]> longs = loopData.get(periodId);
            long[] orgIds = balanceQueryParam.getOrgIds();
            // periods without organizations were skipped when splitting
            if (longs == null || orgIds == null) {
                continue;
            }
            // Take this param's own chunks, which were appended in param order when splitting.
            for (int taken = 0; taken < orgIds.length && !longs.isEmpty(); ) {
                long[] splitOrgIds = longs.remove(0);
                taken += splitOrgIds.length;
                // Each task gets its own copy, so setting a chunk's org ids doesn't change the
                // shared param or another task's copy.
                BalanceQueryParam deepCopyParam = (BalanceQueryParam) ObjectSerialUtil.deepCopy(balanceQueryParam);
                deepCopyParam.setOrgIds(splitOrgIds);

                es.execute(() -> {
                    List<DataGatherMiddleTable> middleTables;
                    try {
                        middleTables = invokeGLService(excuteSchemeInfo, collectSchemeInfo, tableAccounts, param, deepCopyParam);

                        if (middleTables != null && middleTables.size() > 0) {
                            GlDataTableDatas.addAll(middleTables);
                        }
                    } catch (Exception e) {
                        LOG.info("DataGather: doQueryGLDataAndAssembly_error!", e);
                        // The error is only recorded here; it is rethrown on the calling thread
                        // once the latch has been released.
                        errInfos.add(e.getMessage() + e.getCause() + e.getStackTrace());
                    } finally {
                        countDownLatch.countDown();
                    }
                });
            }
        }

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            LOG.info("DataGather: doQueryGLDataAndAssembly_interrupted!", e);
            // Wraps the interruption in a business exception; tasks that are still running are
            // left running.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }

        if (errInfos.size() > 0) {
            // Only one message is reported, the first in the set's iteration order.
            throw new KDBizException(errInfos.iterator().next());
        }

        return GlDataTableDatas;
    }

    /**
     * Skips params whose period id IDUtils.isNull rejects or whose org array is null or empty, so
     * those get no chunks and no tasks. Chunks of params that share a period are appended to one
     * list in param order, which the taking loop above relies on.
     */
    private int getThreadSizeAndSplitOrgs(List<BalanceQueryParam> balanceQueryParams, Map<Long, List<long[]>> loopData) {
        int threadSize = 0;
        for (BalanceQueryParam balanceQueryParam : balanceQueryParams) {
            Long periodId = balanceQueryParam.getPeriodId();
            if (IDUtils.isNull(periodId)) {
                continue;
            }

            long[] orgIds = balanceQueryParam.getOrgIds();
            if (orgIds == null || orgIds.length == 0)
                continue;

            List<long[]> splitArr = splitArr(orgIds);
            loopData.computeIfAbsent(periodId, k -> new ArrayList<>()).addAll(splitArr);
            threadSize += splitArr.size();
        }
        return threadSize;
    }

    /**
     * Calls the ledger's getBalance service with the param's string form, parses the JSON reply
     * into a list of maps and hands it to DataGatherGLMiddleTableService for row assembly. A null
     * reply is passed on as null data.
     */
    private List<DataGatherMiddleTable> invokeGLService(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo, Map<Long, String> tableAccounts, DataGatherHandCallParam param, BalanceQueryParam deepCopyParam) {
        long periodId = deepCopyParam.getPeriodId();
        // Used only to label the log lines with the budget period mapped to this ledger period.
        String logEbPeriod = collectSchemeInfo.getGlGather().getEbGLYearPeriodMap().get(periodId);
        DataGatherCommon.doLogWithTime(0, "invokeGLService: " + logEbPeriod, LOG);

        List<Map<String, Object>> gldatas = null;
        try {
            String result = (String) DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService", "getBalance", new Object[]{deepCopyParam.toString()});
            if (result != null) {
                gldatas = JSONUtils.cast(result, List.class);
            }

        } catch (KDBizException | IOException e) {
            DataGatherCommon.doLogWithTime(0, "invokeGLService err: " + e.getMessage(), LOG);
            // Rethrows as a business exception whose message is the localized failure text joined
            // with the cause's message.
            throw new KDBizException(StringUtils.join(new String[]{ResManager.loadKDString("同步总账科目余额表数据失败，请稍后再试。", "DataGatherGLDATAQueryService_0", "epm-eb-business", new Object[0]), e.getMessage()}));
        }

        DataGatherCommon.doLogWithTime(0, "invokeGLService: " + logEbPeriod + " GlDataCounts:" + ((gldatas == null) ? "null" : (gldatas.size() + "")), LOG);

        return DataGatherGLMiddleTableService.getInstance().assemblyData(excuteSchemeInfo, collectSchemeInfo, gldatas, tableAccounts, deepCopyParam, param);
    }

    /**
     * Cuts the array into consecutive chunks of splitSize ids, the last one holding the remainder;
     * for 1200 ids and splitSize 500 the result is chunks of 500, 500 and 200. Null or empty input
     * yields an empty list.
     */
    private List<long[]> splitArr(long[] orgIds) {
        if (orgIds == null || orgIds.length == 0)
            return new ArrayList<>(0);

        int length = orgIds.length;
        int size = length / splitSize;

        // Rounds up: 1200 / 500 = 2 with remainder 200, so size becomes 3. It only presizes the
        // result list.
        size = (length % splitSize == 0) ? size : size + 1;

        List<long[]> results = new ArrayList<>(size * 2 + 1);
        int subArrInitLen = splitSize * 2 + 1;
        List<Long> chunk = new ArrayList<>(subArrInitLen);

        for (int index = 0; index < length; ) {
            Long next = orgIds[index++];
            chunk.add(next);

            // Flushes the chunk when it is full or when the last id has been added, so a short
            // final chunk is still emitted.
            if (chunk.size() == splitSize || index >= length) {
                long[] longs = new long[chunk.size()];

                int idx = 0;
                for (long orgId : chunk) {
                    longs[idx++] = orgId;
                }

                results.add(longs);
                chunk.clear();
            }
        }
        return results;
    }
}

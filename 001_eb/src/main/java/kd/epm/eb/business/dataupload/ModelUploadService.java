/*
 * Copies cell data from a source model's business model into a target model. It reads the selected
 * source cells from OLAP, rewrites each cell's member numbers for the target and writes them back
 * through a shared thread pool. The dimension-mapping rows on the upload bill and the active
 * member-mapping tables decide, per dimension, which source members are read and which target
 * members receive the values. An upload runs in this order: a repeat-run check, optional transfer
 * of missing leaf members into the target dimensions, a running log record, deletion of the target
 * range, then paged reads and batched writes. Progress goes to a cache key and the outcome to the
 * log record. checkCover builds the same target range as the deletion step and reports whether any
 * data already exists there.
 */
package kd.epm.eb.business.dataupload;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataupload.entity.DatasetMapperGroup;
import kd.epm.eb.business.dataupload.entity.ModeluploadMemberMapper;
import kd.epm.eb.business.utils.PageUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Singleton with no instance fields. Per-upload data travels only through method parameters, so
 * concurrent uploads share only the static pool and the two limits read from system properties.
 */
public class ModelUploadService {

    private static final Log log = LogFactory.getLog(ModelUploadService.class);

    private ModelUploadService() {}

    /**
     * Lazy holder idiom: the JVM initialises InnerClass, and with it the single instance, on the
     * first call, and class initialisation is thread-safe.
     */
    public static ModelUploadService getInstance() {
        return ModelUploadService.InnerClass.instance;
    }

    private static class InnerClass {

        private static ModelUploadService instance = new ModelUploadService();

    }

    /**
     * Sixteen fixed threads over an unbounded queue, so submit never rejects a batch. Every upload
     * running in this JVM shares the pool, and executeUpload throttles itself by polling the
     * active count against ACTIVE_COUNT.
     */
    public static final EBThreadPoolExecutor pool = new EBThreadPoolExecutor(16, 16, 50, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    /**
     * Cells per write batch, default 100000, read once at class load. A non-numeric property value
     * makes class initialisation fail with NumberFormatException.
     */
    private static final int QUERY_COUNT = Integer.parseInt(System.getProperty("eb_modelupload_query_count", "100000"));
    /**
     * Page size handed to PageUtil when each source query is split into several SelectCommandInfo
     * pages; default 1.
     */
    private static final int ORG_SIZE = Integer.parseInt(System.getProperty("eb_modelupload_org_size", "1"));
    /**
     * The reading thread sleeps while more than this many pool threads are busy, so with 16
     * threads a new page is read only once at most 8 are active.
     */
    private static final int ACTIVE_COUNT = 8;


    /**
     * 目标方案维度成员是否有重复的数据
     */
    public boolean checkCover(Long id, Map<String, String> pageParamMap) {
        // Version, organisation and budget period arrive as member numbers; org and bp are
        // comma-separated lists such as "E1,E2" or "P1,P2". The method rebuilds the target-side
        // range that cleanTargetData would delete and probes OLAP once per target dataset. It
        // returns true as soon as any dataset yields a row.
        String tarVersion = pageParamMap.get("tarVersion");
        String org = pageParamMap.get("org");
        String bp = pageParamMap.get("bp");
        // 加载单据
        DynamicObject modelUpload = BusinessDataServiceHelper.loadSingle(id, "eb_modelupload");
        DynamicObject srcmodel = modelUpload.getDynamicObject("srcmodel");
        DynamicObject srcbiz = modelUpload.getDynamicObject("srcbiz");

        DynamicObject tarbiz = modelUpload.getDynamicObject("tarbiz");
        DynamicObject tarmodel = modelUpload.getDynamicObject("tarmodel");

        DynamicObjectCollection dimmapentity = modelUpload.getDynamicObjectCollection("dimmapentity");

        // 加载源方案的维度和成员
        Map<Long, List<ModeluploadMemberMapper>> membermapperMap = getMembermapperMap(dimmapentity);

        long srcModelId = srcmodel.getLong("id");
        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
        // Source members are needed even for a target-only check, because
        // buildTarQueryDimMemberMap keeps an unmapped target member only when a source member with
        // the same number exists.
        Map<String, List<Member>> srcDimMemberMap = getSrcDimMemberMap(srcbiz, srcModelCache);

        long tarModelId = tarmodel.getLong("id");
        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(tarModelId);

        // The target map holds only leaf members per dimension, plus the account members of the
        // target business model's datasets.
        Map<String, List<Member>> tarDimMemberMap = getTraDimMemberMap(tarbiz, tarModelCache);
        Map<String, List<Member>> queryDimmemberMap = buildTarQueryDimMemberMap(dimmapentity, membermapperMap, srcDimMemberMap, tarDimMemberMap, tarModelCache);


        //预算周期
        List<Member> bpMemberList = tarDimMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        // bp must not be null: StringUtils.split returns null for it, and Arrays.asList then
        // throws NullPointerException. The target map must also contain a BudgetPeriod entry.
        List<String> bpMemberStrList = Arrays.asList(StringUtils.split(bp, ","));
        // Keeps only the chosen periods. With bp "P1,P3" and target leaves P1, P2 and P3, the
        // filter is [P1, P3].
        bpMemberList = bpMemberList.stream().filter(e -> bpMemberStrList.contains(e.getNumber())).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpMemberList);
        //版本
        List<Member> verMemberList = tarDimMemberMap.get(SysDimensionEnum.Version.getNumber());
        // Exact number match, so the list holds the one selected target version, or nothing if
        // that number is not a leaf.
        verMemberList = verMemberList.stream().filter(e -> e.getNumber().equals(tarVersion)).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.Version.getNumber(), verMemberList);
        //组织
        List<Member> tarOrgMembers = tarDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        // Organisations are matched by target number here. The upload side translates them back to
        // source numbers in getSrcOrgMemberList.
        List<String> orgMemberStrList = Arrays.asList(StringUtils.split(org, ","));
        tarOrgMembers = tarOrgMembers.stream().filter(e -> orgMemberStrList.contains(e.getNumber())).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.Entity.getNumber(), tarOrgMembers);

        //科目
        List<Member> tarAccMemberList = queryDimmemberMap.get(SysDimensionEnum.Account.getNumber());
        // Without mapped accounts there is nothing to compare, so this fails with a business
        // error. cleanTargetData returns quietly in the same situation.
        if (CollectionUtils.isEmpty(tarAccMemberList)) {
            throw new KDBizException(ResManager.loadKDString("此方案下没有有效的科目映射", "ModelUploadService_0", "epm-eb-business", new Object[0]));
        }

        //根据数据集创建map
        Map<Long, List<Member>> tarAccGroupMap = tarAccMemberList.stream().collect(Collectors.groupingBy(Member::getDatasetId));

        // Accounts are grouped by the dataset they belong to, so each target dataset gets one OLAP
        // query filtered to its own accounts.
        for (Map.Entry<Long, List<Member>> datasetEntry : tarAccGroupMap.entrySet()) {
            Long tarDatasetId = datasetEntry.getKey();
            List<Member> tarAccMembers = datasetEntry.getValue();

            // Every dimension of the dataset must receive a filter. A dimension with no members,
            // and no fixed target member, makes the whole dataset be skipped.
            List<Dimension> tarDimensions = tarModelCache.getDimensionList(tarDatasetId);

            SelectCommandInfo queryInfo = new SelectCommandInfo();
            Boolean queryFlag = Boolean.TRUE;
            for (Dimension tarDim : tarDimensions) {
                String tarDimNumber = tarDim.getNumber();
                if (SysDimensionEnum.Account.getNumber().equals(tarDimNumber)) {
                    List<String> tarAccMemberNumber = tarAccMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    queryInfo.addFilter(tarDimNumber, tarAccMemberNumber.toArray(new String[tarAccMembers.size()]));
                    continue;
                }
                List<Member> members = queryDimmemberMap.get(tarDimNumber);
                // Takes the first mapping row whose target dimension is this one. getDimNumber
                // returns "" for a row without a target dimension, so equals never sees null.
                Optional<DynamicObject> optDimMapper = dimmapentity.stream().filter(item -> getDimNumber(item.getDynamicObject("tardim")).equals(tarDimNumber)).findFirst();
                if (optDimMapper.isPresent()) {
                    DynamicObject dimMapper = optDimMapper.get();
                    String tarmembernumber = getMemberNumber(dimMapper.getDynamicObject("tarmember"));
                    // A fixed target member on the mapping row overrides the member list, because
                    // an upload writes only that member for this dimension.
                    if (StringUtils.isNotBlank(tarmembernumber)) {
                        queryInfo.addFilter(tarDimNumber, new String[]{tarmembernumber});
                        continue;
                    }
                }
                if (!CollectionUtils.isEmpty(members)) {
                    queryInfo.addFilter(tarDimNumber, members.stream().map(BaseCache::getNumber).collect(Collectors.toList()).toArray(new String[members.size()]));
                } else {
                    // An empty member list means the upload could not write anything here either,
                    // so this dataset is not queried at all.
                    queryFlag = Boolean.FALSE;
                    break;
                }
            }
            if (queryFlag) {
                // Only the money measure is read; the dimensions are set in the dataset's own
                // order.
                queryInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
                queryInfo.setDimensions(Arrays.asList(tarModelCache.getDimensionNums(tarDatasetId)));
                log.info("覆盖校验发起olap#reder查询：" + JSON.toJSONString(queryInfo));
                Dataset tarDataSet = DatasetServiceHelper.getInstance().getDataSet(tarDatasetId);
                // The reader is closed by try-with-resources, including on the early return. A
                // single row is enough to answer true.
                try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(tarModelCache.getModelobj(), tarDataSet, queryInfo, new LogStats(this.getClass().getSimpleName()))) {
                    if (reader.hasNext()) {
                        return true;
                    }
                }
            }

        }

        // Reached when every dataset was skipped or returned no rows.
        return Boolean.FALSE;

    }


    /**
     * 模型数据上传
     */
    public void executeUpload(Long id, Map<String, String> pageParamMap, IPageCache pageCache) {

        // Runs on the caller's thread until all batches of all pages are awaited. Failures are
        // recorded in the log record, not thrown to the caller.
        log.info("开始执行数据上传");
        Double progress = 5D;
        // The key is per bill and per page. For bill 42 opened on page "abc" it is
        // "eb_modelupload_42_abc", so two pages watching the same bill track their own progress.
        String progressKey = "eb_modelupload_" + id + "_" + pageCache.getPageId();
        CacheServiceHelper.put(progressKey, String.valueOf(progress.intValue()));

        log.info("处理页面参数");
        //源版本
        String srcVersion = pageParamMap.get("srcVersion");
        String srcVersionName = pageParamMap.get("srcVersionName");
        //目标版本
        String tarVersion = pageParamMap.get("tarVersion");
        String tarVersionName = pageParamMap.get("tarVersionName");
        //组织
        String org = pageParamMap.get("org");
        String orgName = pageParamMap.get("orgName");
        //预算周期
        String bp = pageParamMap.get("bp");

        // validRepeatRun runs before this run's own log record exists. Otherwise the status-3
        // record created by addLog would make every run block itself.
        log.info("校验重复执行");
        // 校验单据是否在执行中
        validRepeatRun(id);
        // 加载单据
        DynamicObject modelUpload = BusinessDataServiceHelper.loadSingle(id, "eb_modelupload");
        DynamicObject srcmodel = modelUpload.getDynamicObject("srcmodel");
        DynamicObject srcbiz = modelUpload.getDynamicObject("srcbiz");

        DynamicObject tarbiz = modelUpload.getDynamicObject("tarbiz");
        DynamicObject tarmodel = modelUpload.getDynamicObject("tarmodel");

        DynamicObjectCollection dimmapentity = modelUpload.getDynamicObjectCollection("dimmapentity");

        //成员传输
        Set<String> transferDimNumbers = queryRecParameter(tarmodel.getLong("id"), Long.parseLong(pageParamMap.get("tarVersionId")));
        // Member transfer runs before any data is read, so cells for newly transferred members can
        // map to them. tarVersionId must be present, or Long.parseLong throws before the log
        // record is created. transferDimMember catches its own failures and returns messages only
        // for dimensions that succeeded, so the upload continues either way.
        List<String> transferInfo = transferDimMember(transferDimNumbers, srcmodel.getLong("id"), tarmodel.getLong("id"), dimmapentity);

        // totalCnt counts source cells read and successCnt counts cells mapped and written. The
        // log stores their difference as the fail count.
        int totalCnt = 0, successCnt = 0, failCnt = 0;

        // The record is saved at once with status 3. That status is what validRepeatRun looks for,
        // and it stays until updateSuccessLog or updateFailLog overwrites it.
        DynamicObject dymLog = addLog(id, srcVersionName, tarVersionName, orgName, bp, successCnt, failCnt, transferInfo);

        // 开始查询数据
        Long start = System.currentTimeMillis();
        try {

            // 加载源方案的维度和成员
            Map<Long, List<ModeluploadMemberMapper>> membermapperMap = getMembermapperMap(dimmapentity);

            long srcModelId = srcmodel.getLong("id");
            IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
            Map<String, List<Member>> srcDimMemberMap = getSrcDimMemberMap(srcbiz, srcModelCache);

            long tarModelId = tarmodel.getLong("id");
            IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(tarModelId);
            Map<String, List<Member>> tarDimMemberMap = getTraDimMemberMap(tarbiz, tarModelCache);

            log.info("开始删除目标数据");
            // Tags the deletions that follow as a data-upload audit event. saveToOlap sets the
            // same context again for each write batch in the pool threads.
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataUpload));
            // Deletion finishes before any source row is read, so write batches add cells into an
            // already emptied target range.
            cleanTargetData(tarmodel, tarbiz, tarVersion, org, bp, dimmapentity, membermapperMap, srcDimMemberMap, tarModelCache, tarDimMemberMap);
            log.info("删除目标数据完成");
            // Progress moves from 5 to 14 once the delete step is done.
            progress = updateProgress(progress + 9, progressKey);

            // The source-side counterpart of the target query map, keyed by source dimension
            // number. It also feeds getQueryFlag, validMember and getMapperCell.
            Map<String, List<Member>> queryDimmemberMap = buildSrcQueryDimMemberMap(dimmapentity, membermapperMap, srcDimMemberMap, tarDimMemberMap, srcModelCache);

            //预算周期
            log.info("预算期间处理");
            List<Member> bpMemberList = srcDimMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            List<String> bpMemberStrList = Arrays.asList(StringUtils.split(bp, ","));
            // Periods are selected by number in the source model. getMapperCell later writes the
            // same period number on the target side.
            bpMemberList = bpMemberList.stream().filter(item -> bpMemberStrList.contains(item.getNumber())).collect(Collectors.toList());
            queryDimmemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpMemberList);
            //版本
            log.info("版本处理");
            List<Member> verMemberList = srcDimMemberMap.get(SysDimensionEnum.Version.getNumber());
            // Here the source version is chosen. The target version number is applied per cell in
            // getMapperCell.
            verMemberList = verMemberList.stream().filter(item -> item.getNumber().equals(srcVersion)).collect(Collectors.toList());
            queryDimmemberMap.put(SysDimensionEnum.Version.getNumber(), verMemberList);

            //组织
            log.info("组织处理");
            // The org parameter holds target organisation numbers. getSrcOrgMemberList turns them
            // into the source members whose data lands on those targets.
            List<Member> orgMemberList = getSrcOrgMemberList(org, dimmapentity, membermapperMap, srcDimMemberMap.get(SysDimensionEnum.Entity.getNumber()));
            queryDimmemberMap.put(SysDimensionEnum.Entity.getNumber(), orgMemberList);

            //科目
            List<Member> srcAccMemberList = queryDimmemberMap.get(SysDimensionEnum.Account.getNumber());
            // Stops the upload through the outer catch, which marks the log as failed.
            if (CollectionUtils.isEmpty(srcAccMemberList)) {
                throw new KDBizException(ResManager.loadKDString("此方案下没有有效的科目映射", "ModelUploadService_0", "epm-eb-business", new Object[0]));
            }
            // Keyed by source account number. Every source account must resolve to an existing
            // target account, or getTarAccMember throws.
            Map<String, Member> tarAccMemberMap = getTarAccMember(srcAccMemberList, dimmapentity, membermapperMap, tarDimMemberMap);

            //根据数据集创建map
            Map<Long, List<Member>> srcAccGroupMap = srcAccMemberList.stream().collect(Collectors.groupingBy(Member::getDatasetId));

            // One pass per source dataset. Its accounts are then split further by the dataset of
            // their target accounts.
            for (Map.Entry<Long, List<Member>> datasetEntry : srcAccGroupMap.entrySet()) {
                Long srcDatasetId = datasetEntry.getKey();
                List<Member> srcAccMembers = datasetEntry.getValue();

                // A source dataset whose accounts land in two target datasets yields two groups.
                // Each group is read and written separately.
                List<DatasetMapperGroup> dmgList = getDatasetMapperGroups(tarAccMemberMap, srcDatasetId, srcAccMembers);

                //准备查询条件
                for (DatasetMapperGroup dmg : dmgList) {
                    List<Dimension> srcDimensions = srcModelCache.getDimensionList(srcDatasetId);

                    Map<String, Dimension> tarDimensionMap = tarModelCache.getDimensionMap(dmg.getTarDatasetId());

                    SelectCommandInfo queryInfo = new SelectCommandInfo();
                    // Fills queryInfo with one filter per source dimension. It returns false when
                    // some dimension has no members, which skips the group.
                    Boolean queryFlag = getQueryFlag(srcmodel, dimmapentity, membermapperMap, queryDimmemberMap, srcDatasetId, srcAccMembers, srcDimensions, tarDimensionMap, queryInfo, srcModelCache);
                    if (!queryFlag) {
                        continue;
                    }


                    Dataset srcDataSet = DatasetServiceHelper.getInstance().getDataSet(srcDatasetId);
                    //进行数据查询olap#reader查询
                    List<SelectCommandInfo> subList = PageUtil.getSelectCommandInfoPage2(queryInfo, ORG_SIZE,
                            Integer.MAX_VALUE);

                    // Each page is read, batched and fully awaited before the next page starts.
                    // Batches therefore never span pages.
                    for (SelectCommandInfo sci : subList) {
                        sci.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
                        sci.setDimensions(Arrays.asList(srcModelCache.getDimensionNums(srcDatasetId)));
                        // The reader is opened before the throttle wait, and the
                        // try-with-resources below closes it.
                        ShrekOlapReader srcReader = ShrekOlapServiceHelper.queryReader(srcModelCache.getModelobj(), srcDataSet, sci, new LogStats(this.getClass().getSimpleName()));

                        //等待线程池活跃线程数下降
                        while (pool.getPoolExecutor().getActiveCount() > ACTIVE_COUNT) {
                            // Polls once per second until at most ACTIVE_COUNT pool threads are
                            // busy, so one upload cannot queue unlimited pages' worth of work.
                            TimeUnit.SECONDS.sleep(1);
                        }
                        // Per-page accumulators. cells collects the current batch, and futures
                        // holds every batch submitted for this page.
                        List<IKDCell> cells = new ArrayList<>(10);
                        List<Future<Integer>> futures = new ArrayList<>(10);
                        try (ShrekOlapReader reader = srcReader) {

                            while (reader.hasNext()) {
                                Object[] row = reader.next();
                                // Rows that KDCell.of turns into null are skipped and not counted
                                // in totalCnt.
                                IKDCell cell = KDCell.of(row);
                                if (cell == null) {
                                    continue;
                                }
                                totalCnt++;
                                cells.add(cell);

                                // totalCnt is cumulative across pages and groups, so batches close
                                // at global multiples. With QUERY_COUNT 100000 and a first page of
                                // 150000 cells, the batches are 100000 and 50000; the next page's
                                // first batch closes after its first 50000 cells, when the total
                                // reaches 200000.
                                if (totalCnt % QUERY_COUNT == 0) {
                                    // The task gets its own copy because cells is cleared and
                                    // reused right after. doService clears the copy once it is
                                    // done.
                                    ArrayList<IKDCell> newCells = new ArrayList<>(cells);
                                    // The login IP is read on the request thread and set again
                                    // inside the task, so the pool thread's request context
                                    // carries the same IP during its save.
                                    String loginIP = RequestContext.getOrCreate().getLoginIP();
                                    Future<Integer> future = pool.submit(() -> {
                                        RequestContext.getOrCreate().setLoginIP(loginIP);
                                        // All tasks only read the shared mapping maps and model
                                        // caches. They use the group's target dataset id for both
                                        // mapping and saving.
                                        return doService(newCells, srcDataSet, srcModelCache, dmg.getTarDatasetId(), tarModelCache, tarAccMemberMap, tarVersion, dimmapentity, membermapperMap, tarDimMemberMap, queryDimmemberMap);
                                    });
                                    futures.add(future);
                                    //清除cells列表
                                    cells.clear();
                                }
                            }
                        }
                        // Flushes the cells left over after the reader is exhausted, so a page
                        // smaller than QUERY_COUNT still produces one batch.
                        if (!cells.isEmpty()) {
                            ArrayList<IKDCell> newCells = new ArrayList<>(cells);
                            String loginIP = RequestContext.getOrCreate().getLoginIP();
                            Future<Integer> future = pool.submit(() -> {
                                RequestContext.getOrCreate().setLoginIP(loginIP);
                                return doService(newCells, srcDataSet, srcModelCache, dmg.getTarDatasetId(), tarModelCache, tarAccMemberMap, tarVersion, dimmapentity, membermapperMap, tarDimMemberMap, queryDimmemberMap);
                            });
                            futures.add(future);
                            //清除cells列表
                            cells.clear();
                        }
                        // The step is a share of 100 per page, but it is added once per finished
                        // future. Example: progress 14, 4 pages and 2 futures per page gives
                        // 14+25+25 = 64 after page one. updateProgress caps every value at 99.
                        Double step = (100D / subList.size()) * 1.0D;
                        for (Future<Integer> future : futures) {
                            try {
                                // Futures are awaited in submission order. The first failure
                                // becomes a KDBizException that ends the upload through the outer
                                // catch; already submitted tasks are not cancelled.
                                Integer futureResult = future.get();
                                progress = updateProgress(progress + step, progressKey);
                                successCnt += futureResult;
                            } catch (Exception futureError) {
                                log.error("数据传输失败:" + futureError.getMessage(), futureError);
                                throw new KDBizException(ResManager.loadResFormat("数据传输失败%1", "ModelUploadService_4", "epm-eb-business", new Object[]{futureError.getMessage()}));
                            }
                        }
                    }
                }
            }

        } catch (Exception exception) {

            // Any failure, including one from member mapping or a missing account, lands here. The
            // log gets status 2 and a truncated message, and progress is forced to 100 so the page
            // stops polling.
            log.error("数据上传异常:" + ExceptionUtils.getStackTrace(exception), exception);
            updateFailLog(totalCnt, successCnt, dymLog, exception);
            progress = 100D;
            CacheServiceHelper.put(progressKey, String.valueOf(progress.intValue()));
            return;

        } finally {
            // Runs on both the success and the failure path, logging the counters and the elapsed
            // milliseconds.
            Long end = System.currentTimeMillis();
            log.info("查询数据总数：" + totalCnt + ", 成功映射数量：" + successCnt + "失败数量：" + failCnt + "传输耗时：" + (end - start));
        }

        // Reached only if no exception escaped, because the catch block returns.
        updateSuccessLog(totalCnt, successCnt, dymLog);

        // Only these explicit puts ever store 100; updateProgress never goes above 99.
        progress = 100D;
        CacheServiceHelper.put(progressKey, String.valueOf(progress.intValue()));
    }

    /**
     * Runs inside a pool thread. It maps one batch to target cells, saves them, and returns how
     * many cells survived mapping. Cells dropped by mapping lower successCnt, which is what the
     * log's fail count reflects.
     */
    private Integer doService(List<IKDCell> cells, Dataset srcDataSet, IModelCacheHelper srcModelCache,
                              Long tarDataSetId, IModelCacheHelper tarModelCache, Map<String, Member> tarAccMemberMap, String tarVersion, DynamicObjectCollection dimmapentity, Map<Long, List<ModeluploadMemberMapper>> membermapperMap, Map<String, List<Member>> tarDimMemberMap, Map<String, List<Member>> queryDimmemberMap) {

        log.info("doService-size:" + cells.size());

        int successCount = 0;
        // Unmapped cells are skipped silently. A target dimension with no mapping row makes
        // getMapperCell throw, which fails the whole upload through future.get.
        List<IKDCell> newCells = getMapperCell(cells, srcDataSet.getId(), tarDataSetId, tarAccMemberMap, tarVersion, dimmapentity, membermapperMap, tarDimMemberMap, queryDimmemberMap, srcModelCache, tarModelCache);
        successCount += newCells.size();
        // An empty batch opens no OLAP saver.
        if (!newCells.isEmpty()) {
            saveToOlap(tarDataSetId, newCells, tarModelCache);
        }
        //清除cells列表
        cells.clear();
        // The count is taken before saveToOlap clears the list.
        return successCount;
    }


    /**
     * 1.将目标方案按照条件进行数据删除
     */
    private void cleanTargetData(DynamicObject tarmodel, DynamicObject tarbiz, String tarVersion, String org, String bp, DynamicObjectCollection dimmapentity, Map<Long, List<ModeluploadMemberMapper>> membermapperMap, Map<String, List<Member>> srcDimMemberMap, IModelCacheHelper tarModelCache, Map<String, List<Member>> tarDimMemberMap
    ) {

        // Builds the target range exactly as checkCover does: mapped and same-number target
        // members per dimension, then the selected periods, version and organisations. It then
        // deletes that range dataset by dataset.
        Map<String, List<Member>> queryDimmemberMap = buildTarQueryDimMemberMap(dimmapentity, membermapperMap, srcDimMemberMap, tarDimMemberMap, tarModelCache);

        //预算周期
        List<Member> bpMemberList = tarDimMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        // Same precondition as in checkCover: bp must not be null.
        List<String> bpMemberStrList = Arrays.asList(StringUtils.split(bp, ","));
        bpMemberList = bpMemberList.stream().filter(item -> bpMemberStrList.contains(item.getNumber())).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpMemberList);
        //版本
        List<Member> verMemberList = tarDimMemberMap.get(SysDimensionEnum.Version.getNumber());
        verMemberList = verMemberList.stream().filter(item -> item.getNumber().equals(tarVersion)).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.Version.getNumber(), verMemberList);
        //组织
        List<Member> tarOrgMembers = tarDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        List<String> orgMemberStrList = Arrays.asList(StringUtils.split(org, ","));
        tarOrgMembers = tarOrgMembers.stream().filter(item -> orgMemberStrList.contains(item.getNumber())).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.Entity.getNumber(), tarOrgMembers);

        //科目
        List<Member> tarAccMemberList = queryDimmemberMap.get(SysDimensionEnum.Account.getNumber());
        // No mapped target accounts means no range to delete. The upload then fails later on its
        // own account check.
        if (CollectionUtils.isEmpty(tarAccMemberList)) {
            return;
        }

        // Each target dataset is cleared separately, limited to its own accounts.
        Map<Long, List<Member>> tarAccGroupMap = tarAccMemberList.stream().collect(Collectors.groupingBy(Member::getDatasetId));

        for (Map.Entry<Long, List<Member>> datasetEntry : tarAccGroupMap.entrySet()) {
            Long tarDatasetId = datasetEntry.getKey();
            List<Member> tarAccMembers = datasetEntry.getValue();

            List<Dimension> tarDimensions = tarModelCache.getDimensionList(tarDatasetId);
            Boolean queryFlag = Boolean.TRUE;

            // Maps each target dimension number to the set of member numbers to delete.
            Map<String, Set<String>> deleteRange = new HashMap<>(16);
            // Metric numbers come only from the query map. A metric fixed through a mapping row's
            // target member is not added here, and with an empty set the loop below deletes
            // nothing.
            Set<String> metricNumberSet = Sets.newHashSet();
            for (Dimension tarDim : tarDimensions) {
                String tarDimNumber = tarDim.getNumber();
                if (SysDimensionEnum.Account.getNumber().equals(tarDimNumber)) {
                    List<String> tarAccMemberNumber = tarAccMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    deleteRange.put(tarDimNumber, new HashSet<>(tarAccMemberNumber));
                    continue;
                }
                List<Member> members = queryDimmemberMap.get(tarDimNumber);
                if (SysDimensionEnum.Metric.getNumber().equals(tarDimNumber) && members != null) {
                    metricNumberSet.addAll(members.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }

                // As in checkCover, a fixed target member on the mapping row narrows the range to
                // that single member.
                Optional<DynamicObject> optDimMapper = dimmapentity.stream().filter(item -> getDimNumber(item.getDynamicObject("tardim")).equals(tarDimNumber)).findFirst();
                if (optDimMapper.isPresent()) {
                    DynamicObject dimMapper = optDimMapper.get();
                    String tarmembernumber = getMemberNumber(dimMapper.getDynamicObject("tarmember"));
                    if (StringUtils.isNotBlank(tarmembernumber)) {
                        deleteRange.put(tarDimNumber, Sets.newHashSet(tarmembernumber));
                        continue;
                    }
                }
                // A dimension without members stops the range for this dataset, so nothing is
                // deleted there.
                if (CollectionUtils.isEmpty(members)) {
                    queryFlag = Boolean.FALSE;
                    break;
                } else {
                    List<String> memberList = members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    deleteRange.put(tarDimNumber, new HashSet<>(memberList));
                }
            }
            if (queryFlag) {
                //按删除范围逐个度量清除数据
                log.info("数据清除olap#reader清数：" + JSON.toJSONString(deleteRange));
                // Deletion is issued once per metric, with the Metric dimension left out of the
                // range and the metric passed separately. Removing the key on every pass has no
                // effect after the first.
                for (String metricNumber : metricNumberSet) {
                    deleteRange.remove(SysDimensionEnum.Metric.getNumber());
                    ShrekOlapServiceHelper.deleteData(tarModelCache.getModelobj().getId(), tarDatasetId, deleteRange, metricNumber);
                }
            }
        }
    }

    /**
     * 更新日志状态--成功
     */
    private void updateSuccessLog(int totalCnt, int successCnt, DynamicObject dymLog) {
        // Status 1 marks success. With 1000 cells read and 940 written, the fail count is 60.
        dymLog.set("status", 1);
        dymLog.set("successcount", successCnt);
        dymLog.set("failcount", (totalCnt - successCnt));
        SaveServiceHelper.save(new DynamicObject[]{dymLog});
    }

    /**
     * 更新日志状态--失败
     */
    private void updateFailLog(int totalCnt, int successCnt, DynamicObject dymLog, Exception e) {
        // Status 2 marks failure. Messages over 200 characters are cut to their first 200, and a
        // null message is stored as null.
        dymLog.set("status", 2);
        dymLog.set("successcount", successCnt);
        dymLog.set("failcount", (totalCnt - successCnt));
        String failmsg = (e.getMessage() != null && e.getMessage().length() > 200) ? StringUtils.substring(e.getMessage(), 0, 200) : e.getMessage();
        dymLog.set("failmsg", failmsg);
        SaveServiceHelper.save(new DynamicObject[]{dymLog});
    }


    /**
     * Adds one filter per source dimension to queryInfo and returns false as soon as a dimension
     * has no query members. When it returns false, queryInfo is partly filled and unused. Accounts
     * are filtered to srcAccMembers. Other dimensions use the mapping row found by source
     * dimension, handled in order: a fixed source member, removal of the root, the root alone, or
     * every query member.
     */
    private Boolean getQueryFlag(DynamicObject srcmodel, DynamicObjectCollection dimmapentity, Map<Long, List<ModeluploadMemberMapper>> membermapperMap, Map<String, List<Member>> queryDimmemberMap, Long srcDatasetId, List<Member> srcAccMembers, List<Dimension> srcDimensions, Map<String, Dimension> tarDimensionMap, SelectCommandInfo queryInfo, IModelCacheHelper srcModelCache) {
        Boolean queryFlag = Boolean.TRUE;
        for (Dimension srcDim : srcDimensions) {
            String srcDimNumber = srcDim.getNumber();
            if (SysDimensionEnum.Account.getNumber().equals(srcDimNumber)) {
                List<String> srcMemberNumbers = srcAccMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                queryInfo.addFilter(srcDimNumber, srcMemberNumbers.toArray(new String[srcMemberNumbers.size()]));
                continue;
            }
            List<Member> members = queryDimmemberMap.get(srcDimNumber);
            if (CollectionUtils.isEmpty(members)) {
                log.warn("数据集:[" + srcDatasetId + "]关联的维度[" + srcDimNumber + "]没有维度成员");
                queryFlag = Boolean.FALSE;
                break;
            }
            String tardimnumber = null;
            // The first mapping row whose source dimension matches supplies both the target
            // dimension number and any fixed source member.
            Optional<DynamicObject> optDimMapper = dimmapentity.stream().filter(item -> getDimNumber(item.getDynamicObject("srcdim")).equals(srcDimNumber)).findFirst();
            if (optDimMapper.isPresent()) {
                DynamicObject dimMapper = optDimMapper.get();
                tardimnumber = getDimNumber(dimMapper.getDynamicObject("tardim"));
                //指定成员
                String srcmembernumber = getMemberNumber(dimMapper.getDynamicObject("srcmember"));
                if (StringUtils.isNotBlank(srcmembernumber)) {
                    queryInfo.addFilter(srcDimNumber, new String[]{srcmembernumber});
                    continue;
                }

                DynamicObject membermap = dimMapper.getDynamicObject("membermap");
                Set<String> srcMapMember = Sets.newHashSet();
                if (membermap != null) {
                    long membermapId = membermap.getLong("id");
                    // Collects the source numbers the member map covers, so the check below can
                    // see whether the root itself is mapped.
                    srcMapMember = (membermapperMap.get(membermapId)).stream().map(ModeluploadMemberMapper::getSrcmembernumber).collect(Collectors.toSet());
                }
                Dimension srcDimension = srcModelCache.getDimension(srcDimNumber);
                // If the root is not mapped, the root is removed from the filter when the target
                // dataset has the mapped target dimension, or when no query member is top-level
                // (parent id 0). For InternalCompany the removed root is ICTotal. Example: members
                // [Root, A, B], the target has the dimension and there is no member map, so the
                // filter is [A, B].
                String rootNumber = srcDimension.getRootMember().get(0).getNumber();

                //根成员未配置成员映射时，查询条件去掉根成员；目标数据集没有该维度且查询含根成员时，下面只取根成员
                if ((membermap == null || !srcMapMember.contains(rootNumber)) && (tarDimensionMap.containsKey(tardimnumber) || members.stream().noneMatch(item -> item.getParentId().equals(0L)))) {
                    List<String> qMember = members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    if (SysDimensionEnum.InternalCompany.getNumber().equals(srcDimNumber)) {
                        qMember.remove("ICTotal");
                    } else {
                        qMember.remove(rootNumber);
                    }
                    queryInfo.addFilter(srcDimNumber, qMember.toArray(new String[0]));
                    continue;
                }


            }
            // The mapped target dimension is absent from the target dataset, so only the top-level
            // member is read. That single aggregate is what validMember lets through.
            if (StringUtils.isNotBlank(tardimnumber) && !tarDimensionMap.containsKey(tardimnumber)) {
                // Needs a member with parent id 0 in the list. buildSrcQueryDimMemberMap adds one
                // for InternalCompany and for non-system dimensions.
                Member rootMember = members.stream().filter(item -> item.getParentId().equals(0L)).findFirst().get();
                queryInfo.addFilter(srcDimNumber, new String[]{rootMember.getNumber()});
                continue;
            }
            // Reached when there is no mapping row or no target dimension: every query member is
            // read.
            List<String> qMember = members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            queryInfo.addFilter(srcDimNumber, qMember.toArray(new String[0]));

        }
        return queryFlag;
    }

    /**
     * Splits a source dataset's accounts by the dataset of their target accounts. Example: source
     * accounts A and B, where A maps into target dataset 20 and B into 30, give two groups. Every
     * source account must be a key of tarAccMemberMap, or getDatasetMapperGroups throws
     * NullPointerException.
     */
    private List<DatasetMapperGroup> getDatasetMapperGroups(Map<String, Member> tarAccMemberMap, Long srcDatasetId, List<Member> srcAccMembers) {
        Map<Long, List<Member>> srcAccMemberMap = Maps.newHashMapWithExpectedSize(20);
        for (Member srcAccMember : srcAccMembers) {
            Member tarAccMember = tarAccMemberMap.get(srcAccMember.getNumber());
            Long tardatasetId = tarAccMember.getDatasetId();
            List<Member> accMembers = srcAccMemberMap.computeIfAbsent(tardatasetId, v -> new ArrayList<>(10));
            accMembers.add(srcAccMember);
        }

        List<DatasetMapperGroup> dmgList = new ArrayList<>(10);

        for (Map.Entry<Long, List<Member>> entry : srcAccMemberMap.entrySet()) {
            DatasetMapperGroup dmg = new DatasetMapperGroup(srcDatasetId, entry.getValue(), entry.getKey());
            dmgList.add(dmg);
        }
        return dmgList;
    }

    /**
     * 执行前新增日志
     */
    private DynamicObject addLog(Long id, String srcVersionName, String tarVersionName, String orgName, String bp, int successCnt, int failCnt, List<String> transferInfo) {
        // 日志单中新增一条执行中的数据
        log.info("新增上传日志");
        // The log record links back to the upload bill and keeps the user, the time, the selected
        // names and the period list for display.
        DynamicObject dymLog = BusinessDataServiceHelper.newDynamicObject("eb_modelupload_log");
        dymLog.set("modelupload", id);
        // Status 3 means running. validRepeatRun queries fstatus '3' to detect concurrent runs.
        dymLog.set("status", 3);
        dymLog.set("successcount", successCnt);
        dymLog.set("failcount", failCnt);
        dymLog.set("createrfield", UserUtils.getUserId());
        dymLog.set("createdatefield", new Date());
        dymLog.set("org", orgName);
        dymLog.set("bp", bp);
        dymLog.set("srcversion", srcVersionName);
        dymLog.set("tarversion", tarVersionName);
        // Transfer messages are joined with ";" and stored only when some dimension transferred
        // members.
        if (!transferInfo.isEmpty()) {
            dymLog.set("transferinfo", String.join(";", transferInfo));
        }

        SaveServiceHelper.save(new DynamicObject[]{dymLog});
        return dymLog;
    }

    /**
     * 校验执行中的任务是否重复执行
     *
     * @param id
     */
    public void validRepeatRun(Long id) {
        // 十分钟内的日志单
        Date limitTime = DateUtils.addMinutes(new Date(), -10);
        // Only running-status logs created in the last ten minutes count. A run whose log never
        // left status 3 stops blocking its source model once ten minutes have passed.
        String sql = "select fmodelupload,forg from t_eb_modelupload_log where fstatus='3' and fcreatedatefield > ?";
        List<Long> modeluploadIds = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql,
                new Object[]{limitTime})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                modeluploadIds.add(row.getLong("fmodelupload"));
            }
        }
        if (modeluploadIds.isEmpty()) {
            return;
        }
        // Turns the running log records into their bills' source models. Blocking is per source
        // model, regardless of target model or organisation.
        DynamicObjectCollection idColl = QueryServiceHelper.query("eb_modelupload", "srcmodel", new QFilter[]{new QFilter("id", "in", modeluploadIds)});
        Set<Long> executeSrcModelIds = idColl.stream().map(item -> item.getLong("srcmodel")).collect(Collectors.toSet());

        // 加载单据
        DynamicObject modelUpload = BusinessDataServiceHelper.loadSingle(id, "eb_modelupload");
        // The check compares source models only, so another bill with the same source model is
        // refused too.
        long srcmodelId = modelUpload.getDynamicObject("srcmodel").getLong("id");

        // 当前源体系已有任务在执行中
        if (executeSrcModelIds.contains(srcmodelId)) {
            throw new KDBizException(ResManager.loadKDString("此源体系有正在执行中的任务，请稍后再试", "ModelUploadService_1",
                    "epm-eb-business", new Object[0]));
        }
    }


    /**
     * 目标数据集中新增数据
     *
     * @param tarDatasetId 目标数据集id
     * @param newCells     新列表
     */
    private void saveToOlap(Long tarDatasetId, List<IKDCell> newCells, IModelCacheHelper tarModelCache) {
        // The saver receives the target dimension numbers from getDimensionNums. Each cell's
        // number array, built by getMapperCell in getDimensionList order, must list the dimensions
        // in that same order.
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-modelupload");
        stats.addInfo("data_size:" + newCells.size());
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(tarDatasetId);

        // Set here too because this runs in a pool thread rather than the thread that called
        // executeUpload.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataUpload));

        // Each cell is added with its number array and raw value, and the saver is closed when the
        // block ends.
        try (IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveData(tarModelCache.getModelobj(), dataSet, tarModelCache.getDimensionNums(tarDatasetId), ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
            for (IKDCell cell : newCells) {
                String[] numbers = cell.getMeta().getNumber();
                shrekOlapSave.add(numbers, cell.getValue().getValue());
            }
        }
        //清除cells列表
        newCells.clear();
    }


    /**
     * Rewrites each source cell's member numbers for the target dataset, one target dimension at a
     * time in target dimension order. Version takes the chosen target version and BudgetPeriod
     * keeps the source number. Any other dimension needs a mapping row and takes, in order: the
     * target none member, a fixed target member, the member-map target, or the same number. A cell
     * whose member cannot be resolved is dropped. Dropped cells only lower the success count.
     */
    private List<IKDCell> getMapperCell(List<IKDCell> cells, Long srcDatasetId, Long tarDatasetId, Map<String, Member> tarAccMemberMap, String tarVersion, DynamicObjectCollection dimmapentity, Map<Long, List<ModeluploadMemberMapper>> membermapperMap, Map<String, List<Member>> tarDimMemberMap, Map<String, List<Member>> queryDimmemberMap, IModelCacheHelper srcModelCache, IModelCacheHelper tarModelCache) {
        List<Dimension> srcDimensions = srcModelCache.getDimensionList(srcDatasetId);
        Map<String, Dimension> srcDimensionMap = srcModelCache.getDimensionMap(srcDatasetId);

        List<Dimension> tarDimensions = tarModelCache.getDimensionList(tarDatasetId);
        Map<String, Dimension> tarDimensionMap = tarModelCache.getDimensionMap(tarDatasetId);
        // Indexes mapping rows by target dimension number. When two rows share a target dimension,
        // the later row wins.
        Map<String, DynamicObject> tarDimEntityMap = dimmapentity.stream().collect(Collectors.toMap(item -> {
            DynamicObject tardim = item.getDynamicObject("tardim");
            if (tardim != null) {
                return tardim.getString("number");
            }
            return null;
        }, item -> item, (oldv, newv) -> newv));

        List<IKDCell> newCells = new ArrayList<>(cells.size());

        for (IKDCell cell : cells) {
            Map<String, String> srcMemberMap = new HashMap<>(16);
            String[] number = cell.getMeta().getNumber();
            // Positions in the cell's number array follow the source dataset's dimension order,
            // the same order the reader was given through setDimensions.
            for (int i = 0; i < srcDimensions.size(); i++) {
                String srcDimNumber = srcDimensions.get(i).getNumber();
                srcMemberMap.put(srcDimNumber, number[i]);
            }

            // Drops cells that carry a non-top-level member on a dimension the target dataset
            // cannot hold.
            Boolean saveFlag = validMember(dimmapentity, queryDimmemberMap, srcDimensionMap, tarDimensionMap, cell, srcMemberMap);
            if (!saveFlag) {
                continue;
            }
            List<String> tarMemberNumberList = new ArrayList<>(tarDimensions.size());
            for (Dimension dimension : tarDimensions) {
                String tarDimNumber = dimension.getNumber();
                if (SysDimensionEnum.Version.getNumber().equals(tarDimNumber)) {
                    tarMemberNumberList.add(tarVersion);
                    continue;
                }
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(tarDimNumber)) {
                    // Looks up the source member by the target dimension number, so both models
                    // must use the same budget-period dimension number.
                    tarMemberNumberList.add(srcMemberMap.get(tarDimNumber));
                    continue;
                }
                DynamicObject dimMapper = tarDimEntityMap.get(tarDimNumber);
                // Every target dimension other than Version and BudgetPeriod needs a mapping row,
                // and a missing one fails the whole upload.
                if (dimMapper == null) {
                    log.error("目标维度没有配置维度映射:" + tarDimNumber);
                    throw new KDBizException(ResManager.loadResFormat("目标维度没有配置维度映射:%1", "ModelUploadService_2", "epm-eb-business", new Object[]{tarDimNumber}));
                }

                String srcdimnumber = getDimNumber(dimMapper.getDynamicObject("srcdim"));
                // The mapped source dimension is absent from the source dataset, so the target's
                // none member is written.
                if (StringUtils.isNotBlank(srcdimnumber) && !srcDimensionMap.containsKey(srcdimnumber)) {
                    //说明源维度没有，那么目标维度成员取目标维度默认值
                    tarMemberNumberList.add(dimension.getNoneNumber());
                    continue;
                }
                // No source dimension: the fixed target member from the mapping row is written, or
                // "" when the row has none.
                if (StringUtils.isBlank(srcdimnumber)) {
                    String tarmembernumber = getMemberNumber(dimMapper.getDynamicObject("tarmember"));
                    tarMemberNumberList.add(tarmembernumber);
                    continue;
                }

                String srcMemberNumber = srcMemberMap.get(srcdimnumber);
                // An explicit member-map entry takes priority over a same-number match.
                String memberMapperNumber = getMemberMapperTarNumber(membermapperMap, dimMapper, srcMemberNumber);
                if (StringUtils.isNotBlank(memberMapperNumber)) {
                    tarMemberNumberList.add(memberMapperNumber);
                    continue;
                }

                // The same-number fallback can be switched off by maponly or blocked by the member
                // map. A blank result drops the cell.
                String sameMapperNumber = getSameMapperNumber(tarDimMemberMap, tarDimNumber, dimMapper, srcMemberNumber, membermapperMap);
                if (!StringUtils.isNotBlank(sameMapperNumber)) {
                    saveFlag = Boolean.FALSE;
                    break;
                }
                tarMemberNumberList.add(sameMapperNumber);

            }
            if (!saveFlag) {
                log.info("成员映射不上：" + JSON.toJSONString(cell));
                continue;
            }
            String[] members = tarMemberNumberList.toArray(new String[tarMemberNumberList.size()]);
            // The new cell is built from the target numbers and takes over the source cell's value
            // unchanged.
            IKDCell newCell = KDCell.of(members);
            newCell.setValue(cell.getValue());
            newCells.add(newCell);
        }
        return newCells;
    }

    /**
     * For each mapping row whose source dimension is in the source dataset while its named target
     * dimension is missing from the target dataset, the cell's member must have a parent id of 0
     * or less; otherwise the cell is rejected. That member must also be in queryDimmemberMap, or
     * the Optional.get throws.
     */
    private Boolean validMember(DynamicObjectCollection dimmapentity, Map<String, List<Member>> queryDimmemberMap, Map<String, Dimension> srcDimensionMap, Map<String, Dimension> tarDimensionMap, IKDCell cell, Map<String, String> srcMemberMap) {
        for (DynamicObject mapEntity : dimmapentity) {
            String srcdimnumber = getDimNumber(mapEntity.getDynamicObject("srcdim"));
            String tardimnumber = getDimNumber(mapEntity.getDynamicObject("tardim"));
            if (srcDimensionMap.containsKey(srcdimnumber) && !tarDimensionMap.containsKey(tardimnumber) && StringUtils.isNotBlank(tardimnumber)) {
                String srcMemberNumber = srcMemberMap.get(srcdimnumber);
                List<Member> srcMembers = queryDimmemberMap.get(srcdimnumber);
                Member srcMember = srcMembers.stream().filter(item -> item.getNumber().equals(srcMemberNumber)).findFirst().get();
                if (srcMember.getParentId() > 0) {
                    log.info("此条数据不是根成员：" + JSON.toJSONString(cell));
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Returns the source number itself when a target leaf with that number exists. It returns ""
     * when maponly is set or when the number appears anywhere in the member map, on either side.
     * Example: with map A→X, source A never falls back to target A; source B maps to target B if B
     * is a target leaf.
     */
    private String getSameMapperNumber(Map<String, List<Member>> tarDimMemberMap, String tarDimNumber, DynamicObject dimMapper, String srcMemberNumber, Map<Long, List<ModeluploadMemberMapper>> membermapperMap) {
        boolean maponly = dimMapper.getBoolean("maponly");
        if (maponly) {
            return "";
        }
        List<Member> tarMemberList = tarDimMemberMap.get(tarDimNumber);
        DynamicObject membermap = dimMapper.getDynamicObject("membermap");
        if (membermap != null) {
            List<ModeluploadMemberMapper> memberMapperList = membermapperMap.get(membermap.getLong("id"));
            if (CollectionUtils.isNotEmpty(memberMapperList)) {
                Set<String> srcMapperMemberSet = memberMapperList.stream().map(ModeluploadMemberMapper::getSrcmembernumber).collect(Collectors.toSet());
                Set<String> tarMapperMemberSet = memberMapperList.stream().map(ModeluploadMemberMapper::getTarmembernumber).collect(Collectors.toSet());
                log.info("过滤前tarMemberList_size:" + tarMemberList.size());
                tarMemberList = tarMemberList.stream().filter(item -> !srcMapperMemberSet.contains(item.getNumber()) && !tarMapperMemberSet.contains(item.getNumber())).collect(Collectors.toList());
                log.info("过滤后tarMemberList_size:" + tarMemberList.size());
            }
        }
        if (tarMemberList.stream().anyMatch(item -> item.getNumber().equals(srcMemberNumber))) {
            return srcMemberNumber;
        }
        return "";
    }

    /**
     * Returns the target number of the first entry whose source number matches, or "" when there
     * is no active map or no entry.
     */
    private String getMemberMapperTarNumber(Map<Long, List<ModeluploadMemberMapper>> membermapperMap, DynamicObject dimMapper, String srcMemberNumber) {
        DynamicObject membermap = dimMapper.getDynamicObject("membermap");
        if (membermap != null) {
            List<ModeluploadMemberMapper> memberMapperList = membermapperMap.get(membermap.getLong("id"));
            if (CollectionUtils.isNotEmpty(memberMapperList)) {
                Optional<ModeluploadMemberMapper> optMemberMapper = memberMapperList.stream().filter(item -> item.getSrcmembernumber().equals(srcMemberNumber)).findFirst();
                if (optMemberMapper.isPresent()) {
                    return optMemberMapper.get().getTarmembernumber();
                }
            }
        }
        return "";
    }

    /**
     * Resolves each selected source account to a target account Member. A member-map entry applies
     * when its source is selected; the first entry wins on duplicates. Any other account keeps its
     * own number. Example: map A→X plus unmapped B gives {A: X, B: B}. A mapping row for Account
     * must exist, and every resulting number must be a target account, or Optional.get throws.
     */
    private Map<String, Member> getTarAccMember(List<Member> srcAccmembers, DynamicObjectCollection dimmapentity, Map<Long, List<ModeluploadMemberMapper>> membermapperMap, Map<String, List<Member>> tarDimMemberMap) {
        Set<String> srcAccNumbers = srcAccmembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());

        DynamicObject accMapper = dimmapentity.stream().filter(item -> SysDimensionEnum.Account.getNumber().equals(getDimNumber(item.getDynamicObject("srcdim")))).findFirst().get();
        DynamicObject membermap = accMapper.getDynamicObject("membermap");
        Map<String, String> tarAccMap = Maps.newHashMapWithExpectedSize(30);

        if (membermap != null) {
            List<ModeluploadMemberMapper> memberMapperList = membermapperMap.get(membermap.getLong("id"));
            if (CollectionUtils.isNotEmpty(memberMapperList)) {
                tarAccMap = memberMapperList.stream().filter(item -> srcAccNumbers.contains(item.getSrcmembernumber())).collect(Collectors.toMap(ModeluploadMemberMapper::getSrcmembernumber, ModeluploadMemberMapper::getTarmembernumber, (v1, v2) -> v1));
            }
        }
        for (String srcAccNumber : srcAccNumbers) {
            if (!tarAccMap.containsKey(srcAccNumber)) {
                tarAccMap.put(srcAccNumber, srcAccNumber);
            }
        }
        List<Member> tarAccMembers = tarDimMemberMap.get(SysDimensionEnum.Account.getNumber());
        Map<String, Member> tarAccMemberMap = Maps.newHashMapWithExpectedSize(30);
        for (Map.Entry<String, String> entry : tarAccMap.entrySet()) {
            Member member = tarAccMembers.stream().filter(item -> item.getNumber().equals(entry.getValue())).findFirst().get();
            tarAccMemberMap.put(entry.getKey(), member);
        }
        return tarAccMemberMap;
    }

    /**
     * Turns target organisation numbers into source organisation members. Mapped targets are
     * looked up backwards through the member map: with S1→T1 and org "T1,S2", S1 is included.
     * Unless maponly is set, a number that is no map target is kept as the same-number source
     * member if one exists, so S2 is added too. A mapping row for Entity is required, or
     * Optional.get throws.
     */
    private List<Member> getSrcOrgMemberList(String org, DynamicObjectCollection dimmapentity, Map<Long, List<ModeluploadMemberMapper>> membermapperMap, List<Member> srcOrgMembers) {

        String[] orgArry = StringUtils.split(org, ",");
        //---------组织
        //组织成员处理
        DynamicObject orgMapper = dimmapentity.stream().filter(item -> SysDimensionEnum.Entity.getNumber().equals(getDimNumber(item.getDynamicObject("srcdim")))).findFirst().get();
        DynamicObject orgMembermap = orgMapper.getDynamicObject("membermap");
        List<Member> orgMemberList = new ArrayList<>(16);
        List<String> orgTarmemberList = new ArrayList<>(16);
        if (orgMembermap != null) {
            List<ModeluploadMemberMapper> orgMemberMapperList = membermapperMap.get(orgMembermap.getLong("id"));
            if (CollectionUtils.isNotEmpty(orgMemberMapperList)) {
                orgTarmemberList = orgMemberMapperList.stream().map(ModeluploadMemberMapper::getTarmembernumber).collect(Collectors.toList());
                //要以目标成员去查源成员
                List<String> srcOrgMemberNumbers = orgMemberMapperList.stream().filter(item -> ArrayUtils.contains(orgArry, item.getTarmembernumber())).map(ModeluploadMemberMapper::getSrcmembernumber).collect(Collectors.toList());
                orgMemberList.addAll(srcOrgMembers.stream().filter(item -> srcOrgMemberNumbers.contains(item.getNumber())).collect(Collectors.toList()));
            }
        }
        boolean maponly = orgMapper.getBoolean("maponly");
        if (!maponly) {
            //组织
            for (String orgNumber : orgArry) {
                if (!orgTarmemberList.contains(orgNumber)) {
                    Optional<Member> filterMember = srcOrgMembers.stream().filter(item -> item.getNumber().equals(orgNumber)).findFirst();
                    if (filterMember.isPresent()) {
                        orgMemberList.add(filterMember.get());
                    }
                }
            }
        }


        return orgMemberList;
    }

    /**
     * 加载源体系的维度成员列表
     */
    private Map<String, List<Member>> getSrcDimMemberMap(DynamicObject srcbiz, IModelCacheHelper srcModelCache) {
        // Loads every member of each dimension in the business model's view, not only leaves, so
        // source queries can include parents and roots. The account list is then replaced by the
        // accounts of the business model's datasets.
        Long srcbizId = srcbiz.getLong("id");
        List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionBybizmodelId(srcbizId);
        Map<String, List<Member>> srcDimMemberMap = Maps.newHashMapWithExpectedSize(20);
        Map<String, Long> viewMap = srcModelCache.getViewsByBusModel(srcbizId);
        for (kd.epm.eb.common.model.Dimension dim : dimensions) {
            Dimension dimension = srcModelCache.getDimension(dim.getId());
            List<Member> members = srcModelCache.getMembers(viewMap.get(dimension.getNumber()), dimension.getNumber());

            srcDimMemberMap.put(dimension.getNumber(), new ArrayList<>(members));
        }
        List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(srcbizId);
        List<Member> accMembers = DatasetServiceHelper.getInstance().listAccountByDatasetId(datasetIds);
        String accNumber = SysDimensionEnum.Account.getNumber();
        srcDimMemberMap.put(accNumber, accMembers);

        return srcDimMemberMap;
    }


    /**
     * 加载目标体系的维度成员，只需要叶子节点成员
     */
    private Map<String, List<Member>> getTraDimMemberMap(DynamicObject tarbiz, IModelCacheHelper tarModelCache) {
        // Same loading as on the source side, but only leaf members are kept, so targets and
        // same-number matches are leaves. Accounts again come from the datasets.
        long tarbizId = tarbiz.getLong("id");
        List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionBybizmodelId(tarbizId);
        Map<String, List<Member>> tarDimMemberMap = Maps.newHashMapWithExpectedSize(20);
        Map<String, Long> viewMap = tarModelCache.getViewsByBusModel(tarbizId);
        for (kd.epm.eb.common.model.Dimension dim : dimensions) {
            Dimension dimension = tarModelCache.getDimension(dim.getId());

            List<Member> members = tarModelCache.getMembers(viewMap.get(dimension.getNumber()), dimension.getNumber());

            List<Member> memberNumberList = members.stream().filter(Member::isLeaf).collect(Collectors.toList());

            tarDimMemberMap.put(dimension.getNumber(), memberNumberList);
        }
        List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(tarbizId);

        List<Member> accMembers = DatasetServiceHelper.getInstance().listAccountByDatasetId(datasetIds);
        String accNumber = SysDimensionEnum.Account.getNumber();
        tarDimMemberMap.put(accNumber, accMembers);
        return tarDimMemberMap;
    }

    /**
     * 组织查询源--建立源查询条件
     * 1.普通维度--默认维度成员+成员映射+非映射成员
     * 2.仅映射维度--默认维度成员+成员映射（源+目标维度没有的成员）
     */
    private Map<String, List<Member>> buildSrcQueryDimMemberMap(DynamicObjectCollection dimmapentity, Map<Long, List<ModeluploadMemberMapper>> membermapperMap, Map<String, List<Member>> srcDimMemberMap, Map<String, List<Member>> tarDimMemberMap, IModelCacheHelper srcModelCache) {
        // Builds the source members to read, keyed by source dimension number. Rows with a source
        // dimension unknown to the source map are skipped. Rows with no target dimension read only
        // the source member numbered like the dimension itself. Otherwise valid mapped sources are
        // added, then, unless maponly, same-number members for target leaves not already covered.
        // InternalCompany and non-system dimensions also get their root.
        Map<String, List<Member>> queryDimmemberMap = Maps.newHashMapWithExpectedSize(30);
        for (DynamicObject dimMapper : dimmapentity) {
            String srcdimnumber = getDimNumber(dimMapper.getDynamicObject("srcdim"));
            String tardimnumber = getDimNumber(dimMapper.getDynamicObject("tardim"));
            if (StringUtils.isBlank(srcdimnumber) || !srcDimMemberMap.containsKey(srcdimnumber)) {
                continue;
            }
            List<Member> srcMembers = srcDimMemberMap.get(srcdimnumber);
            if (StringUtils.isBlank(tardimnumber)) {
                Member srcMember = srcMembers.stream().filter(item -> item.getNumber().equals(srcdimnumber)).findFirst().get();
                queryDimmemberMap.put(srcdimnumber, Collections.singletonList(srcMember));
                continue;
            }

            List<Member> tarMembers = tarDimMemberMap.get(tardimnumber);

            Map<String, Member> srcMemberMap = srcMembers.stream().collect(Collectors.toMap(BaseCache::getNumber, item -> item, (v1, v2) -> v1));
            Set<String> tarMemberSet = tarMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());

            List<Member> queryMembers = new ArrayList<>(16);
            DynamicObject membermap = dimMapper.getDynamicObject("membermap");

            List<ModeluploadMemberMapper> memberMapperList = new ArrayList<>(10);

            if (membermap != null) {
                long membermapId = membermap.getLong("id");
                if (membermapperMap.containsKey(membermapId)) {
                    memberMapperList = membermapperMap.get(membermapId);
                }
                if (CollectionUtils.isNotEmpty(memberMapperList)) {
                    //去掉源或目标维度不存在的
                    memberMapperList = memberMapperList.stream().filter(item -> srcMemberMap.containsKey(item.getSrcmembernumber()) && tarMemberSet.contains(item.getTarmembernumber())).collect(Collectors.toList());
                    if (memberMapperList.isEmpty()) {
                        log.info(srcdimnumber + "维度没有有效的成员映射");
                    }
                    List<String> srcMemberNumbers = memberMapperList.stream().map(ModeluploadMemberMapper::getSrcmembernumber).collect(Collectors.toList());
                    queryMembers.addAll(srcMembers.stream().filter(item -> srcMemberNumbers.contains(item.getNumber())).collect(Collectors.toList()));
                }
            }
            boolean maponly = dimMapper.getBoolean("maponly");
            if (!maponly) {
                Set<String> tarMapperMemberSet = memberMapperList.stream().map(ModeluploadMemberMapper::getTarmembernumber).collect(Collectors.toSet());
                Set<String> srcMapperMemberSet = queryMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());

                List<Member> srcChildren = new ArrayList<>(10);
                for (Member srcMem : queryMembers) {
                    srcChildren.addAll(srcModelCache.getChildren(srcMem, Boolean.FALSE));
                }
                Set<String> srcMapperChildrenMemberSet = srcChildren.stream().map(BaseCache::getNumber).collect(Collectors.toSet());

                // Example: map S1→T1 and target leaves [T1, S2, Q], where the source has S2 but
                // not Q: T1 is skipped as a map target, S2 is added and Q is skipped, giving [S1,
                // S2].
                for (Member tarMember : tarMembers) {
                    if (srcMapperMemberSet.contains(tarMember.getNumber()) || tarMapperMemberSet.contains(tarMember.getNumber())) {
                        continue;
                    }
                    //只取源维度中存在的同编码成员
                    if (!srcMemberMap.containsKey(tarMember.getNumber())) {
                        continue;
                    }

                    queryMembers.add(srcMemberMap.get(tarMember.getNumber()));

                }
            }
            //内部交易维度和非系统维度需要查询根成员
            if (SysDimensionEnum.InternalCompany.getNumber().equals(srcdimnumber)) {
                //内部交易维度根节点比较特殊，
                Member rootMember = srcMembers.stream().filter(item -> "ICTotal".equals(item.getNumber())).findFirst().get();

                //所以这里设置一下内部交易的父节点为0
                rootMember.setParentId(0L);
                // The ICTotal member's parent id is set to 0 before it is added. getQueryFlag and
                // validMember then treat it as the top-level member of this dimension.
                queryMembers.add(rootMember);
            } else if (SysDimensionEnum.getEnumByNumber(srcdimnumber) == null) {
                // For custom dimensions the first member with parent id 0 is added, so a query can
                // fall back to the root aggregate when the target dataset lacks the dimension.
                Member rootMember = srcMembers.stream().filter(item -> item.getParentId().equals(0L)).findFirst().get();
                queryMembers.add(rootMember);
            }
            queryDimmemberMap.put(srcdimnumber, queryMembers);
        }
        return queryDimmemberMap;
    }

    /**
     * 验证查询目标数据的查询条件
     * 1.默认维度
     * 2.已映射成员
     * 3.未映射成员---(源和目标都存在的才添加)
     */
    private Map<String, List<Member>> buildTarQueryDimMemberMap(DynamicObjectCollection dimmapentity, Map<Long, List<ModeluploadMemberMapper>> membermapperMap, Map<String, List<Member>> srcDimMemberMap, Map<String, List<Member>> tarDimMemberMap, IModelCacheHelper tarModelCache) {
        // Builds the target members to check or delete, keyed by target dimension number. Rows are
        // skipped when they have no target dimension or when either dimension's member list is
        // missing. A row with no source dimension uses only the target none member, which must be
        // a target leaf. Otherwise valid mapped targets are added, then, unless maponly, target
        // leaves whose number also exists in the source.
        Map<String, List<Member>> queryDimmemberMap = Maps.newHashMapWithExpectedSize(30);
        for (DynamicObject dimMapper : dimmapentity) {
            String srcdimnumber = getDimNumber(dimMapper.getDynamicObject("srcdim"));
            String tardimnumber = getDimNumber(dimMapper.getDynamicObject("tardim"));
            if (StringUtils.isBlank(tardimnumber)) {
                continue;
            }

            List<Member> srcMembers = StringUtils.isBlank(srcdimnumber) ? Collections.emptyList() : srcDimMemberMap.get(srcdimnumber);
            List<Member> tarMembers = tarDimMemberMap.get(tardimnumber);
            if (srcMembers == null || tarMembers == null) {
                continue;
            }
            Map<String, Member> srcMemberMap = srcMembers.stream().collect(Collectors.toMap(BaseCache::getNumber, item -> item, (v1, v2) -> v1));
            Set<String> tarMemberSet = tarMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            List<Member> queryMembers = new ArrayList<>(16);

            if (StringUtils.isBlank(srcdimnumber)) {
                //源维度为空时取目标维度的默认成员
                Dimension tarDim = tarModelCache.getDimension(tardimnumber);
                Member tarMember = tarMembers.stream().filter(item -> item.getNumber().equals(tarDim.getNoneNumber())).findFirst().get();
                queryDimmemberMap.put(tardimnumber, Collections.singletonList(tarMember));
                continue;
            }

            DynamicObject membermap = dimMapper.getDynamicObject("membermap");
            if (membermap != null) {
                long membermapId = membermap.getLong("id");
                List<ModeluploadMemberMapper> memberMapperList = membermapperMap.get(membermapId);
                if (CollectionUtils.isNotEmpty(memberMapperList)) {
                    //去掉源或目标维度不存在的
                    memberMapperList = memberMapperList.stream().filter(item -> srcMemberMap.containsKey(item.getSrcmembernumber()) && tarMemberSet.contains(item.getTarmembernumber())).collect(Collectors.toList());
                    if (memberMapperList.isEmpty()) {
                        log.info(srcdimnumber + "维度没有有效的成员映射");
                    }
                    List<String> tarMemberNumbers = memberMapperList.stream().map(ModeluploadMemberMapper::getTarmembernumber).collect(Collectors.toList());
                    queryMembers.addAll(tarMembers.stream().filter(item -> tarMemberNumbers.contains(item.getNumber())).collect(Collectors.toList()));
                }
            }
            boolean maponly = dimMapper.getBoolean("maponly");
            if (!maponly) {
                Set<String> mapSet = queryMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                for (Member tarMember : tarMembers) {
                    if (mapSet.contains(tarMember.getNumber())) {
                        continue;
                    }
                    //只取源维度中存在的同编码成员
                    if (!srcMemberMap.containsKey(tarMember.getNumber())) {
                        continue;
                    }
                    queryMembers.add(tarMember);
                }
            }
            queryDimmemberMap.put(tardimnumber, queryMembers);
        }

        return queryDimmemberMap;
    }

    /**
     * Returns the value rows of active member maps, grouped by map id. Inactive or unknown map ids
     * have no key, so a lookup for them returns null. The ids are numeric values from the bill and
     * are joined into the IN lists directly.
     */
    private Map<Long, List<ModeluploadMemberMapper>> getMembermapperMap(DynamicObjectCollection dimmapentity) {
        Map<Long, List<ModeluploadMemberMapper>> membermapperMap = Maps.newHashMapWithExpectedSize(20);

        Set<Long> membermapIds = dimmapentity.stream().filter(item -> item.getDynamicObject("membermap") != null).map(item -> item.getDynamicObject("membermap").getLong("id")).collect(Collectors.toSet());

        if (!membermapIds.isEmpty()) {
            String mapSql = "select fid from t_eb_dim_membermap where fstatus='1'  and fid in (" + membermapIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
            try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), mapSql)) {
                // The id set is reused to hold only the maps whose status is '1'.
                membermapIds.clear();
                while (ds.hasNext()) {
                    Row row = ds.next();
                    membermapIds.add(row.getLong("fid"));
                }
            }
            if (membermapIds.isEmpty()) {
                return membermapperMap;
            }
            // Only value rows in state '1' are loaded. Each row becomes one
            // ModeluploadMemberMapper carrying its map id, entry id, and source and target names
            // and numbers.
            String sql = "select fid,fentryid,fsrcmembername,fsrcmembernumber,ftarmembername,ftarmembernumber  from t_eb_dim_membermapval where fstate='1' and fid in (" + membermapIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";

            try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
                List<ModeluploadMemberMapper> mapperList = new ArrayList<>(16);
                while (ds.hasNext()) {
                    Row row = ds.next();
                    ModeluploadMemberMapper obj = new ModeluploadMemberMapper();
                    obj.setId(row.getLong("fid"));
                    obj.setEntryId(row.getLong("fentryid"));
                    obj.setSrcmembername(row.getString("fsrcmembername"));
                    obj.setSrcmembernumber(row.getString("fsrcmembernumber"));
                    obj.setTarmembername(row.getString("ftarmembername"));
                    obj.setTarmembernumber(row.getString("ftarmembernumber"));
                    mapperList.add(obj);
                }
                membermapperMap = mapperList.stream().collect(Collectors.groupingBy(ModeluploadMemberMapper::getId));
            }
        }

        return membermapperMap;
    }

    /**
     * Returns "" for a missing dimension, so callers can use equals and isBlank without null
     * checks.
     */
    private String getDimNumber(DynamicObject dimDy) {
        if (dimDy != null) {
            return dimDy.getString("number");
        }
        return "";
    }

    /**
     * Returns "" for a missing member, which the isBlank checks treat as no fixed member.
     */
    private String getMemberNumber(DynamicObject memberDy) {
        if (memberDy != null) {
            return memberDy.getString("number");
        }
        return "";
    }

    /**
     * Caps intermediate progress at 99, so only the final explicit puts ever report 100. Example:
     * 98.5 + 25 is stored as 99.
     */
    private Double updateProgress(Double progress, String progressKey) {
        if (progress >= 100D) {
            progress = 99D;
        }
        CacheServiceHelper.put(progressKey, progress.intValue());
        return progress;
    }


    /**
     * Transfers source leaf members that are missing by number in the target, for mapping rows
     * flagged istransfermember whose target dimension is in the receive parameters. Each dimension
     * runs in its own new transaction. A failure rolls that dimension back, is rethrown, and is
     * caught by the outer catch, which also skips the remaining dimensions. The returned messages
     * cover only dimensions that completed.
     */
    public List<String> transferDimMember(Set<String> transferDimNumbers, Long srcModelId, Long tarModelId
            , DynamicObjectCollection dimmapentity) {
        log.info("准备传输成员");
        List<DynamicObject> transferRows = dimmapentity.stream().filter(d ->
                d.getBoolean("istransfermember") && transferDimNumbers.contains(d.getString("tardim.number"))
        ).collect(Collectors.toList());

        IModelCacheHelper srcModelContext = ModelCacheContext.getOrCreate(srcModelId);
        IModelCacheHelper tarModelContext = ModelCacheContext.getOrCreate(tarModelId);
        List<String> successInfo = new ArrayList<>(10);
        try {
            for (DynamicObject transferRow : transferRows) {
                Dimension srcDimension = srcModelContext.getDimension(transferRow.getString("srcdim.number"));
                Dimension tarDimension = tarModelContext.getDimension(transferRow.getString("tardim.number"));
                // The source none-member number and the source dimension number are added to the
                // target set, so those members are never transferred.
                Set<String> tarAllNumbers = tarDimension.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                tarAllNumbers.add(srcDimension.getNoneNumber());
                tarAllNumbers.add(srcDimension.getNumber());
                List<Member> srcLeafMember = srcDimension.getLeafMembers().stream().filter(m -> !tarAllNumbers.contains(m.getNumber())).collect(Collectors.toList());
                // The target datasets that use this dimension. They are checked for existing data
                // on leaf parents and refreshed in OLAP after the save.
                List<Dataset> datasets = queryRefDataSets(tarModelId, tarDimension.getId());
                Set<String> transferFail = new HashSet<>(16);
                Map<String, DynamicObject> transferMembers = new HashMap<>(srcLeafMember.size());
                String srcDimNumber = srcDimension.getNumber(), tarDimNumber = tarDimension.getNumber();
                log.info("开始传输维度：" + srcDimNumber);
                try (TXHandle tx = TX.requiresNew("transfer-" + srcDimNumber)) {
                    try {
                        for (Member member : srcLeafMember) {
                            // 准备传输的成员
                            prepareTransferMember(tarModelContext.getModelobj(), srcDimension, tarDimension, datasets, transferFail, transferMembers, member);
                        }
                        // 保存传输的成员
                        Map<Long, DynamicObject> tranMemberMap = transferMembers.values().stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                        // New members are grouped by parent id, so buildTree can lay out each
                        // sibling group under its parent.
                        Map<Long, List<DynamicObject>> groupByPid = transferMembers.values().stream().collect(Collectors.groupingBy(t -> t.getLong("parent")));
                        Set<Long> hasHandle = new HashSet<>(16);
                        Set<Long> sysParents = new HashSet<>(16);
                        // Each parent group gets its level, sequence and long number. Groups whose
                        // parent is also new are placed after that parent has been laid out.
                        for (Map.Entry<Long, List<DynamicObject>> entry : groupByPid.entrySet()) {
                            Long pid = entry.getKey();
                            buildTree(tarDimension, tranMemberMap, hasHandle, entry.getValue(), pid, sysParents);
                        }

                        SaveServiceHelper.save(tranMemberMap.values().toArray(new DynamicObject[0]));
                        // Existing target members that gained their first children are marked as
                        // non-leaves after the new members are saved.
                        DynamicObject[] sysParentObject = BusinessDataServiceHelper.load("epm_userdefinedmembertree", "isleaf", new QFBuilder("id", "in", sysParents).toArrays());
                        Arrays.stream(sysParentObject).forEach(d -> d.set("isleaf", '0'));
                        SaveServiceHelper.save(sysParentObject);
                        // 校验维度结构
                        CubeUtils.get().checkDimension(tarModelId, tarDimension.getId());
                        //更新目标模型，刷新缓存
                        ModelCacheContext.removeModel(tarModelId);
                        // The cached target model is dropped and rebuilt, so the OLAP update and
                        // later dimensions see the saved members.
                        tarModelContext = ModelCacheContext.getOrCreate(tarModelId);
                        // 更新olap维度
                        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(tarModelContext.getModelobj());
                        ShrekOlapServiceHelper.updateDimension(tarModelContext.getModelobj(), datasets, tarDimNumber, config);
                        successInfo.add(ResManager.loadResFormat("【%1】传输成员: %2", "ModelUploadService_3", "epm-eb-business", new Object[]{srcDimension.getName(), tranMemberMap.size()}));
                    } catch (Exception transferError) {
                        log.error(srcDimNumber + "传输成员失败：" + transferError.getMessage(), transferError);
                        // Marks the transaction for rollback before rethrowing, so none of this
                        // dimension's member changes are committed.
                        tx.markRollback();
                        throw new RuntimeException(transferError.getMessage(), transferError);
                    }
                }
            }

        } catch (Exception exception) {
            log.error("传输成员失败：" + exception.getMessage(), exception);
        }
        return successInfo;

    }

    /**
     * Three cases for a parent id. A new parent that is already placed takes its children from
     * sequence 1. An existing target parent takes them after its highest child sequence; if it had
     * no children, its id is recorded so its leaf flag is cleared. A new parent not yet placed is
     * first placed under its own parent by recursion.
     */
    private void buildTree(Dimension tarDimension, Map<Long, DynamicObject> tranMemberMap, Set<Long> hasHandle, Collection<DynamicObject> children, Long pid, Set<Long> sysParent) {
        if (hasHandle.contains(pid)) {
            // 已经处理过的节点
            DynamicObject parent = tranMemberMap.get(pid);
            parent.set("isleaf", '0');
            int dseq = 1;
            handleChildren(hasHandle, children, dseq, parent.getInt("level"), parent.getString("longnumber"));
        } else if (!tranMemberMap.containsKey(pid)) {
            // 目标已经存在的父成员节点
            Member parent = tarDimension.getMember(pid);
            int dseq = 1;
            // Example: existing children with sequences 1 and 3 give a starting sequence of 4.
            if (!CollectionUtils.isEmpty(parent.getChildren())) {
                for (Member child : parent.getChildren()) {
                    dseq = Math.max(child.getSeq(), dseq);
                }
                dseq++;
            } else {
                sysParent.add(pid);
            }
            handleChildren(hasHandle, children, dseq, parent.getLevel(), parent.getLongNumber());
        } else {
            // 同期传输的父成员节点
            DynamicObject parent = tranMemberMap.get(pid);
            // Recursing on the parent alone sets its level and long number before its children
            // derive theirs from it.
            buildTree(tarDimension, tranMemberMap, hasHandle, Collections.singletonList(parent), parent.getLong("parent"), sysParent);
            parent.set("isleaf", '0');
            int dseq = 1;
            handleChildren(hasHandle, children, dseq, parent.getInt("level"), parent.getString("longnumber"));
        }
    }

    /**
     * Skips members that already have a place, and assigns the rest level + 1, consecutive
     * sequences and the parent's long number plus "!" plus their own number. Example: parent long
     * number "R!A" at level 2 and child B give level 3 and "R!A!B".
     */
    private void handleChildren(Set<Long> hasHandle, Collection<DynamicObject> children, int dseq, int level, String longnumber) {
        for (DynamicObject object : children) {
            if (hasHandle.contains(object.getLong("id"))) {
                continue;
            }
            object.set("level", level + 1);
            object.set("dseq", dseq++);
            object.set("isleaf", '1');
            object.set("longnumber", longnumber + "!" + object.getString("number"));
            hasHandle.add(object.getLong("id"));
        }
    }

    /**
     * @param tarModelId 目标方案
     * @param versionId  目标版本
     * @return 返回接收参数中接受的维度
     */
    private Set<String> queryRecParameter(Long tarModelId, Long versionId) {
        // Finds the receive parameter for the target model and version whose date range contains
        // today (start ≤ today < end). It returns the numbers of the dimensions it accepts, or an
        // empty set, which disables member transfer.
        Date today = TimeServiceHelper.today();

        QFilter qFilter = new QFilter("model", "=", tarModelId);
        QFilter qFilter1 = new QFilter("startdate", "<=", today);
        qFilter1.and("enddate", ">", today);
        QFilter qFilter2 = new QFilter("version", "=", versionId);
        DynamicObject object = BusinessDataServiceHelper.loadSingle("eb_receiveparameter", "id,recdims,recdims.recdim", new QFilter[]{qFilter, qFilter1, qFilter2});

        if (object != null) {
            DynamicObjectCollection recdims = object.getDynamicObjectCollection("recdims");
            if (recdims != null) {
                return recdims.stream().map(r -> r.getString("recdim.number")).collect(Collectors.toSet());
            }
        }

        return new HashSet<>(0);
    }


    /**
     * Loads the target datasets that reference the dimension, wrapped as Dataset objects; the list
     * is empty when none are found.
     */
    private List<Dataset> queryRefDataSets(Long modelId, Long dimensionId) {
        List<Long> datasetIds = DatasetServiceHelper.queryDatasetIds(modelId, dimensionId);

        List<Dataset> datasets = new ArrayList<>(datasetIds.size());
        DynamicObjectCollection datasetObjects = DatasetServiceHelper.loadDatasets(datasetIds.toArray(new Long[0]));
        if (datasetObjects != null) {
            datasetObjects.forEach(d -> datasets.add(Dataset.of(d)));
        }
        return datasets;
    }

    /**
     * Asks OLAP whether any stored data uses the member in the given datasets; with no datasets
     * the answer is false.
     */
    private boolean hasData(Model model, String dimNumber, List<Dataset> datasets, String memNumber) {
        if (datasets.isEmpty()) {
            return false;
        }
        return !ShrekOlapServiceHelper.getExistDataMember(model, datasets, dimNumber, Collections.singleton(memNumber)).isEmpty();
    }

    /**
     * Decides whether one source member can be transferred and where it attaches, recursing up
     * through missing ancestors. Disabled members, and members whose parent failed, go to
     * transferFail. Top-level members attach under the target dimension's root member. Other
     * members attach under a new parent or an existing target parent; an existing parent that is a
     * leaf with data rejects them. Otherwise the parent is transferred first.
     */
    private void prepareTransferMember(Model tarModel, Dimension srcDimension, Dimension tarDimension, List<Dataset> datasets, Set<String> transferFail, Map<String, DynamicObject> transferMembers, Member member) {
        String pNumber = member.getParentNumber(), number = member.getNumber();
        if (member.isDisable()) {
            // 禁用成员不传输
            transferFail.add(number);
        } else if (isTransfered(transferFail, transferMembers, number)) {
            // 已经传输过的成员，不传输
        } else if (transferFail.contains(pNumber)) {
            // 父成员未传输
            transferFail.add(number);
        } else if (pNumber.equals(srcDimension.getNumber())) {
            // 源维度的根成员, 需要把他们的父成员赋值为目标维度的根成员
            transferMembers.put(member.getNumber(), memberToDyObject(member, tarModel.getId(), tarDimension.getId(), tarDimension.getMember(tarDimension.getNumber()).getId()));
        } else if (transferMembers.containsKey(pNumber)) {
            // 父成员已经传输
            transferMembers.put(member.getNumber(), memberToDyObject(member, tarModel.getId(), tarDimension.getId(), transferMembers.get(pNumber).getLong("id")));
        } else if (tarDimension.getAllMemberMap().containsKey(pNumber)) {
            // 父成员已经存在
            Member parent = tarDimension.getAllMemberMap().get(pNumber);
            // An existing target leaf that already holds data does not receive transferred
            // children.
            if (parent.isLeaf() && hasData(tarModel, tarDimension.getNumber(), datasets, pNumber)) {
                // 父成员是叶子节点，且有数据。
                transferFail.add(number);
            } else {
                transferMembers.put(member.getNumber(), memberToDyObject(member, tarModel.getId(), tarDimension.getId(), parent.getId()));
            }
        } else {
            // 父成员未传输, 尝试传输父成员
            Member parent = srcDimension.getMember(pNumber);
            // A parent number unknown in the source dimension is recorded as failed. The child
            // then fails too, because the parent never enters transferMembers.
            if (parent == null) {
                transferFail.add(pNumber);
            } else {
                prepareTransferMember(tarModel, srcDimension, tarDimension, datasets, transferFail, transferMembers, parent);
                if (transferMembers.containsKey(pNumber)) {
                    // 父成员传输成功
                    transferMembers.put(member.getNumber(), memberToDyObject(member, tarModel.getId(), tarDimension.getId(), transferMembers.get(pNumber).getLong("id")));
                } else {
                    transferFail.add(number);
                }
            }
        }
    }

    /**
     * A member counts as handled once it has been accepted or rejected, which stops repeated work
     * when siblings share ancestors.
     */
    private boolean isTransfered(Set<String> transferFail, Map<String, DynamicObject> transferMembers, String number) {
        return transferMembers.containsKey(number) || transferFail.contains(number);
    }

    /**
     * Creates an enabled target member record with a fresh global id, also used as its master id,
     * marked as added and as a leaf. The level and sequence set here are provisional, since
     * buildTree overwrites them from the parent's position.
     */
    private DynamicObject memberToDyObject(Member member, Long modelId, Long dimensionId, Long pid) {

        DynamicObject dyna = BusinessDataServiceHelper.newDynamicObject("epm_userdefinedmembertree");
        dyna.set("id", DBServiceHelper.genGlobalLongId());
        dyna.set("status", "C");
        dyna.set("enable", "1");

        Date now = TimeServiceHelper.now();
        dyna.set("createtime", now);
        dyna.set("modifytime", now);
        // Uses the current request context's user as creator and modifier.
        Long currUserId = RequestContext.get().getCurrUserId();
        dyna.set("creator", currUserId);
        dyna.set("modifier", currUserId);

        dyna.set("model", modelId);
        dyna.set("dimension", dimensionId);
        // 成员信息
        dyna.set("number", member.getNumber());
        dyna.set("name", member.getName());

        dyna.set("membersource", MemberSourceEnum.ADD.getIndex());
        dyna.set("isleaf", '1');
        dyna.set("storagetype", "2");

        // 主成员取自身ID
        dyna.set("masterid", dyna.getLong("id"));
        dyna.set("aggoprt", '1');
        dyna.set("dseq", 1);
        dyna.set("level", member.getLevel());
        // 父成员
        dyna.set("parent", pid);
        // 默认类型
        dyna.set("datatype", "0");

        return dyna;
    }



}

/*
 * Replays a model's stored adjust and decompose records in the background and tracks progress in
 * the shared cache. execRecalculate hands the work to a shared thread pool; execRecal loads the
 * records, groups them by dimension string, resets their audit-trail cells, replays the adjust
 * values, and finally writes back existing decompose tasks before replaying the decompose values.
 * Progress uses three cache hashes keyed by the model id string, each written with a 30-minute
 * expiry: total count, current count and serialized task parameters. getTotalCount and
 * getCurrentNum read the counters, and cacheClear removes a model's entries.
 */
package kd.epm.eb.business.decompose.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.decompose.DecDimensionUtil;
import kd.epm.eb.business.decompose.entity.BgNumberCell;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.decompose.AdjustDecomposeUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.AadType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.cache.ICache;

/**
 * 调整分解初始化数据
 */
public class AdjustDecomposeRecalculateService {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance to another thread.
     */
    private static volatile AdjustDecomposeRecalculateService service = null;

    private static final Log LOG = LogFactory.getLog(AdjustDecomposeRecalculateService.class);

    private static final String ADJUST_DECOMPOSE_ID = "eb_decomposeadjust";

    private static final String FORM_SCHEME = "eb_decompose_scheme";

    private static final String REDIS_CACHE_TOTALCOUNT = "EPM:EB:BUSINESS:RECALCULATE:TOTALCOUNT";

    private static final String REDIS_CACHE_CURRENTNUM = "EPM:EB:BUSINESS:RECALCULATE:CURRENTNUM";

    private static final String REDIS_CACHE_MODEL = "EPM:EB:BUSINESS:RECALCULATE:MODEL";

    private static final String FIELD_NAME = "eb_decomposeadjustsub.adjusttrial";


    private AdjustDecomposeRecalculateService() {
    }

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static AdjustDecomposeRecalculateService getInstance() {
        if (service == null)
            synchronized (AdjustDecomposeRecalculateService.class) {
                if (service == null)
                    service = new AdjustDecomposeRecalculateService();
            }
        return service;
    }

    /**
     * Returns at once and the work runs on a pool thread; the caller's trace id is captured here
     * and set on the worker so that log lines from both threads share it.
     */
    public void execRecalculate(QFilter qFilter, Long schemeId) {
        String traceId = RequestContext.getOrCreate().getTraceId();
        EpmThreadPools.CommPools.execute(() -> {
            RequestContext.getOrCreate().setTraceId(traceId);
            getRunnable(qFilter, schemeId).run();
        });
    }

    /**
     * Any exception is only logged, so the caller learns of a failure only through the progress
     * counter falling short of the total.
     */
    private Runnable getRunnable(QFilter qFilter, Long schemeId) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    execRecal(qFilter, schemeId);
                } catch (Exception e) {
                    LOG.error("AdjustDecomposeRecalculateService.getRunnable error ", e);
                }

            }
        };
    }

    /**
     * Records come back ordered by entry modify time, so every later step sees each dimension's
     * values in chronological order.
     */
    private void execRecal(QFilter qFilter, Long schemeId) {
        // 1.加载调整分解记录
        DynamicObjectCollection collection = QueryServiceHelper.query(ADJUST_DECOMPOSE_ID, "model,dimensionjson," + FIELD_NAME + ",eb_decomposeadjustsub.type,eb_decomposeadjustsub.modifytime",
                qFilter.toArray(), " eb_decomposeadjustsub.modifytime ");
        //分录按时间排序

        if (collection == null || collection.size() == 0) {
            // With no records, nothing is written to the cache, so getTotalCount keeps returning
            // whatever was stored before, or 0.
            return;
        }
        //  2. 把 记录缓存下来；
        Map<String, List<BigDecimal>> adjustCacheMap = new HashMap<>(16);
        //临时缓存，需要做重算，所以为key-value
        Map<String, BigDecimal> decomposeCacheMap = new LinkedHashMap<>(16);
        //审计维度维度临时缓存
        Set<String> dimensionJson = new HashSet<>(collection.size() * 2);

        // Starts at 0 and is filled from the first record that IDUtils.isNull treats as unset; the
        // model field of later records is then not read.
        Long modelId = 0L;
        IModelCacheHelper modelCacheHelper = null;
        for (DynamicObject dynamicObject : collection) {
            // eb_decomposeadjustsub.type
            int type = dynamicObject.getInt("eb_decomposeadjustsub.type");
            // eb_decomposeadjustsub.adjusttrial
            BigDecimal adjustNum = dynamicObject.getBigDecimal(FIELD_NAME);
            // dimensionjson
            String dimensionjson = dynamicObject.getString("dimensionjson");
            // Decompose records keep only the latest value per dimension string, because later
            // records overwrite earlier ones; for example, 10 then 15 on one dimension leaves 15.
            // The LinkedHashMap keeps each key at its first-seen position.
            if (AadType.DECOMPOSE.getNumber().equals(type)) {
                decomposeCacheMap.put(dimensionjson, adjustNum);
            } else {
                // Records of any other type keep every value, appended in time order under their
                // dimension string.
                rangeData(adjustCacheMap, adjustNum, dimensionjson);
            }
            //审计维度
            dimensionJson.add(dimensionjson);
            // model
            if (IDUtils.isNull(modelId)) {
                modelId = dynamicObject.getLong("model");
                // This helper is used only for the audit-trail reset; the later steps get their
                // own helper from the model id.
                modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            }

        }

        //总数
        int totalSize = adjustCacheMap.size() + decomposeCacheMap.size() + 1;
        //存入缓存
        setTotalCount(modelId.toString(), totalSize);

        //olap 审计维度分离
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.AdjustDecompose));
        //修改为AuditTrail 为父成员

        // 1.审计维度成员统一置为父级  较复杂，逻辑拿出来  -- 单独的逻辑
        resetOlapForAdjustDecomposeAuditTrail(dimensionJson, modelId, modelCacheHelper);
        //3. 调整数据
        recalculateAdjustRecord(adjustCacheMap, modelId);
        //4. 分解数据需要找出回写，然后在重算 -- 关联任务回写 单独逻辑
        recalculateDecomposeRecord(schemeId, decomposeCacheMap, modelId);
    }

    /**
     * Adds the final progress step behind the total's extra 1; for example, 2 adjust dimensions
     * and 3 decompose entries give a total of 6, matched by 2 + 3 + 1 increments.
     */
    private void recalculateDecomposeRecord(Long schemeId, Map<String, BigDecimal> decomposeCacheMap, Long modelId) {
        reCal(modelId, schemeId, decomposeCacheMap);
        currentNumIncrease(modelId.toString());
    }

    /**
     * The dataset is resolved once per distinct dimension string; each stored value is then sent
     * on its own as a one-cell list, in time order. The counter rises once per dimension, not once
     * per value.
     */
    private void recalculateAdjustRecord(Map<String, List<BigDecimal>> adjustCacheMap, Long modelId) {
        Iterator<Map.Entry<String, List<BigDecimal>>> iterator = adjustCacheMap.entrySet().iterator();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        while (iterator.hasNext()) {
            Map.Entry<String, List<BigDecimal>> entry = iterator.next();
            // 按现在逻辑这里不管三七二十一都分解一次
            String dimensionJsonStr = entry.getKey();
            Map<String, String> dimens = AdjustUtil.parseMap(dimensionJsonStr);
            Long datasetId = AdjustDecomposeUtil.loadDatasetIdByDimensions(modelCacheHelper, dimens);
            List<BigDecimal> value = entry.getValue();
            for (BigDecimal adjustNum : value) {
                BgNumberCell bgNumberCell = new BgNumberCell(datasetId, dimens, adjustNum);
                List<BgNumberCell> bgNumberCells = new ArrayList<>(3);
                bgNumberCells.add(bgNumberCell);
                //下发
                DataDecomposeService.getInstance().portionToDetailFromEntityInput(modelId, bgNumberCells);
            }
            currentNumIncrease(modelId.toString());
        }
    }

    /**
     * Runs before both replays. It builds one zero-valued cell per distinct dimension string, with
     * the audit-trail member swapped, and sends them all to avgToDetail in a single batch. Set
     * iteration order is unspecified, so cells are not in record order.
     */
    private void resetOlapForAdjustDecomposeAuditTrail(Set<String> dimensionJson, Long modelId, IModelCacheHelper modelCacheHelper) {
        List<BgNumberCell> bgNumberCells = new ArrayList<>(16);
        for (String dimensionStr : dimensionJson) {
            Map<String, String> dimens = AdjustUtil.parseMap(dimensionStr);
            Long datasetId = AdjustDecomposeUtil.loadDatasetIdByDimensions(modelCacheHelper, dimens);
            //审计维度放入普通维度中
            String auditTrailNumber = AdjustDecomposeUtil.loadAdjustAndDecomposeTrail(modelCacheHelper, dimens.get(SysDimensionEnum.AuditTrail.getNumber()));
            // Overwrites the parsed audit-trail member with the member returned by
            // loadAdjustAndDecomposeTrail, while the other dimensions stay as parsed.
            dimens.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailNumber);
            BgNumberCell bgNumberCell = new BgNumberCell(datasetId, dimens, BigDecimal.ZERO);
            bgNumberCells.add(bgNumberCell);
        }
        //分解成明细dimensionjson然后在直接入库
        DataDecomposeService.getInstance().avgToDetail(modelId, bgNumberCells);
    }

    /**
     * Appends the value to the list under the dimension key, creating the list the first time the
     * key is seen; execRecal passes its adjust map here.
     */
    private void rangeData(Map<String, List<BigDecimal>> decomposeCacheMap, BigDecimal adjustNum, String dimensionjson) {
        List<BigDecimal> list = decomposeCacheMap.get(dimensionjson);
        if (list == null) {
            list = new ArrayList<>(16);
        }
        list.add(adjustNum);
        decomposeCacheMap.put(dimensionjson, list);
    }

    /**
     * Reads the whole hash, sets this key's entry, and writes the whole hash back, which also
     * restarts the 30-minute expiry.
     */
    public void setTotalCount(String key, int totalCount) {
        ICache cache = Cache.get();
        Map<String, String> totalCountMap = cache.hGet(REDIS_CACHE_TOTALCOUNT);
        if (totalCountMap == null) {
            totalCountMap = new HashMap<>(16);
        }
        totalCountMap.put(key, String.valueOf(totalCount));
        cache.hmSet(REDIS_CACHE_TOTALCOUNT, totalCountMap, 30, TimeUnit.MINUTES);
    }

    /**
     * Returns 0 when the hash is missing or empty or the key has no value; a non-numeric stored
     * value makes parseInt throw NumberFormatException.
     */
    public int getTotalCount(String key) {
        ICache cache = Cache.get();
        Map<String, String> cacheCount = cache.hGet(REDIS_CACHE_TOTALCOUNT);
        if (cacheCount == null || cacheCount.size() == 0) {
            return 0;
        }
        String totalCount = cacheCount.get(key);
        if (StringUtils.isEmpty(totalCount)) {
            return 0;
        }
        return Integer.parseInt(totalCount);
    }

    /**
     * Same lookup rules as getTotalCount, but on the current-number hash.
     */
    public int getCurrentNum(String key) {
        ICache cache = Cache.get();
        Map<String, String> cacheMap = cache.hGet(REDIS_CACHE_CURRENTNUM);
        if (cacheMap == null || cacheMap.size() == 0) {
            return 0;
        }
        String numStr = cacheMap.get(key);
        if (StringUtils.isEmpty(numStr)) {
            return 0;
        }
        return Integer.parseInt(numStr);
    }

    /**
     * A missing hash or key starts the count at 1; otherwise the stored value rises by one, for
     * example "4" becomes "5". The whole hash is then rewritten with a fresh expiry.
     */
    public void currentNumIncrease(String key) {
        ICache cache = Cache.get();
        Map<String, String> totalCountMap = cache.hGet(REDIS_CACHE_CURRENTNUM);
        if (totalCountMap == null) {
            totalCountMap = new HashMap<>(16);
            totalCountMap.put(key, String.valueOf(1));
        } else {
            String numStr = totalCountMap.get(key);
            if (StringUtils.isEmpty(numStr)) {
                totalCountMap.put(key, String.valueOf(1));
            } else {
                int parseInt = Integer.parseInt(numStr);
                parseInt++;
                totalCountMap.put(key, String.valueOf(parseInt));
            }
        }
        cache.hmSet(REDIS_CACHE_CURRENTNUM, totalCountMap, 30, TimeUnit.MINUTES);
    }

    /**
     * Removes this model's entries from all three progress hashes.
     */
    public void cacheClear(String key) {
        clear(REDIS_CACHE_CURRENTNUM, key);
        clear(REDIS_CACHE_TOTALCOUNT, key);
        clear(REDIS_CACHE_MODEL, key);
    }

    /**
     * When the last key has been removed, the hash itself is deleted; otherwise the rest of the
     * hash is written back with a fresh 30-minute expiry.
     */
    private void clear(String type, String key) {
        ICache cache = Cache.get();
        Map<String, String> cacheMap = cache.hGet(type);
        if (cacheMap == null || cacheMap.size() == 0) {
            return;
        }
        cacheMap.remove(key);
        if (cacheMap.size() == 0) {
            cache.remove(type);
        } else {
            cache.hmSet(type, cacheMap, 30, TimeUnit.MINUTES);
        }
    }

    /**
     * A null or empty parameter map is stored as an empty string, which loadTaskParamByModelId
     * then reports as null.
     */
    public void cacheCurrentTaskParam(String key, Map<String, Object> valueMap) {
        ICache cache = Cache.get();
        Map<String, String> cacheMap = cache.hGet(REDIS_CACHE_MODEL);
        if (cacheMap == null) {
            cacheMap = new HashMap<>(16);
        }
        if (valueMap == null || valueMap.size() == 0) {
            cacheMap.put(key, "");
        } else {
            cacheMap.put(key, ObjectSerialUtil.toByteSerialized(valueMap));
        }
        cache.hmSet(REDIS_CACHE_MODEL, cacheMap, 30, TimeUnit.MINUTES);
    }

    /**
     * Reads one field of the parameter hash and deserializes it with an unchecked cast; it returns
     * null when the field is missing or empty.
     */
    public Map<String, Object> loadTaskParamByModelId(String modelIdStr) {
        ICache cache = Cache.get();
        String paramStr = cache.get(REDIS_CACHE_MODEL, modelIdStr);
        if (StringUtils.isEmpty(paramStr)) {
            return null;
        }
        return (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(paramStr);
    }

    /**
     * Copies each cached parameter onto a new decompose-scheme object as a property of the same
     * name; it returns null when there are no parameters.
     */
    public DynamicObject loadDynamicObjectByModelId(String modelIdStr) {
        Map<String, Object> params = loadTaskParamByModelId(modelIdStr);
        if (params == null || params.size() == 0) {
            return null;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(FORM_SCHEME);
        Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            dynamicObject.set(next.getKey(), next.getValue());
        }
        return dynamicObject;
    }

    /**
     * First, every task of the scheme in START or DONE status has its source cell and value
     * written back one task at a time. Then all decompose entries are collected and sent together
     * in one portionToDetailFromEntityInput call.
     */
    public void reCal(Long Model, Long formSchemeId, Map<String, BigDecimal> dimensAuditdimenAndValue) {
        //查询历史开始的任务数据，并回写
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Model);
        DynamicObject[] tasks = DecomposeTaskService.getInstance().queryTaskBySchemeIdAndStatusList(formSchemeId,
                Arrays.asList(TaskStatus.START.getValue(), TaskStatus.DONE.getValue()));
        // A null or empty task array skips the write-back and goes straight to the replay.
        if (tasks != null && tasks.length > 0) {
            for (DynamicObject task : tasks) {
                String srcdimensionjson = task.getString("srcdimensionjson");
                BigDecimal value = task.getBigDecimal("value");
                Map<String, String> memberMap = DecomposeTaskService.getInstance().stringtoMap(srcdimensionjson);
                Long datasetId = DecDimensionUtil.getDatasetId(modelCache, memberMap);
                BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, value);
                DataDecomposeService.getInstance().portionRebackDetailFromEntityInput(Model, bgNumberCell);
            }
        }
        List<BgNumberCell> list = new ArrayList<>(dimensAuditdimenAndValue.size() * 2 + 1);
        Iterator<Map.Entry<String, BigDecimal>> iterator = dimensAuditdimenAndValue.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, BigDecimal> entry = iterator.next();
            String srcdimensionjson = entry.getKey();
            BigDecimal value = entry.getValue();
            Map<String, String> memberMap = DecomposeTaskService.getInstance().stringtoMap(srcdimensionjson);
            Long datasetId = DecDimensionUtil.getDatasetId(modelCache, memberMap);
            BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, value);
            list.add(bgNumberCell);
            // The counter rises for each entry while the list is being built, so the counts are
            // reached before the single batch dispatch below has run.
            currentNumIncrease(Model.toString());
        }
        DataDecomposeService.getInstance().portionToDetailFromEntityInput(Model, list);
    }
}

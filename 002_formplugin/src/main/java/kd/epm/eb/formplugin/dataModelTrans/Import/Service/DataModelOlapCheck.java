/*
 * Before an import, and for every import type except "3", finds members in the imported JSON that
 * are not leaves there but exist as leaves in the target model and are already referenced by data.
 * Each hit, plus the chain of ids reachable from it through the per-table parent map, goes into
 * the shared per-table set in DataModelGlobalParam. The member tables listed in
 * DataModelConfig.membertable are checked in parallel, one pool task each, and the caller blocks
 * until all finish. Each task reads shared maps from the global params. Results land in a
 * ConcurrentHashMap of CopyOnWriteArraySets so that tasks can write concurrently.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Part.DataModelThread;

import org.apache.commons.collections4.CollectionUtils;

public class DataModelOlapCheck {
    private static final Log log = LogFactory.getLog(DataModelOlapCheck.class);
    
    private static class InnerClass {
        private static DataModelOlapCheck instance = new DataModelOlapCheck();
    }
    
    public static DataModelOlapCheck getInstance() {
        return DataModelOlapCheck.InnerClass.instance;
    }
    
    private DataModelOlapCheck() {}
    
    /**
     * 导入时，校验维度叶子节点是否已被数据关联过
     *
     * @param importParam
     */
    public void checkAlreadyUsedDimen(DataModelImportParam importParam, DataModelGlobalParam globlaParams) {
        // Import type "3" skips the whole check, and the per-table worker repeats the same guard.
        if ("3".equals(importParam.getImportType())) {
            return;
        }
        
        ThreadPoolExecutor poolExecutor = DataModelThread.getInstance().createThread();
        // Letting core threads time out means the pool's idle threads end on their own once the
        // tasks are done.
        poolExecutor.allowCoreThreadTimeOut(true);
        ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(poolExecutor);
        // One count per member table; every task counts down in its finally block, so await
        // returns even when some tables fail.
        CountDownLatch latch = new CountDownLatch(DataModelConfig.membertable.size());
        // 可以获取到Cache，让该线程中的子线程可以获取到所需的Cache
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(importParam.getToModelID());
        // Vector is synchronised, so several tasks may add their exceptions at the same time.
        Vector<Exception> errors = new Vector<>(1);
        for (String table : DataModelConfig.membertable) {
            es.execute(() -> {
                try {
                    doCheckAlreadyUsedDimen(table, modelCacheHelper, importParam, globlaParams);
                } catch (Exception e1) {
                    // Errors are logged and the first one stops the import once every table is checked.
                    log.error(String.format("[%s]_DataModelOlapCheck_error!", table), e1);
                    errors.add(e1);
                } finally {
                    // 计数
                    latch.countDown();
                }
            });
        }
    
        // 阻塞等待
        try {
            // Blocks the caller until every table task has counted down. An interrupt is rethrown
            // as a business exception, and the tasks keep running.
            latch.await();
        } catch (InterruptedException e) {
            log.error("getExamDims_MianSubThread_interrupted!", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        if (!errors.isEmpty()) {
            throw new KDBizException(errors.get(0), new ErrorCode("", errors.get(0).getMessage()));
        }
    }
    
    /**
     * 具体的每个表对叶子节点的校验实现方法
     *
     * @param tableName
     * @param importParam
     */
    private void doCheckAlreadyUsedDimen(String tableName, IModelCacheHelper modelCacheHelper, DataModelImportParam importParam, DataModelGlobalParam globlaParams) {
        if (!"3".equals(importParam.getImportType())) {
            Map<String, Map<Long, String>> jsonDimNumberMap = globlaParams.getJsonDimNumberMap();
            Map<String, Map<Long, Boolean>> numberIsLeaf = globlaParams.getJsonDimNumberIsLeaf();
            ConcurrentHashMap<String, CopyOnWriteArraySet<Long>> memberIsAreadyUsed = globlaParams.getJsonDimMemberIsAreadyUsed();
            Long modelId = importParam.getToModelID();
    
            // The map goes from JSON member id to JSON number. A table with no imported members
            // contributes nothing to the shared results.
            Map<Long, String> dimens = jsonDimNumberMap.get(tableName);
            if (dimens == null || dimens.size() == 0) {
                return;
            }
            Map<Long, Boolean> leafMap = numberIsLeaf.get(tableName);
            // The table's result set is created here, so after the check any table with imported
            // members has an entry, even if it ends up empty.
            CopyOnWriteArraySet<Long> longSet = memberIsAreadyUsed.computeIfAbsent(tableName, k-> new CopyOnWriteArraySet<>());
            // The table must map to a system dimension (the custom structures' members name their own);
            // otherwise the import stops with an error.
            String dimensionNumber = SysDimensionEnum.getEnumByMemberTreeTable(tableName) == null ? "" : SysDimensionEnum.getEnumByMemberTreeTable(tableName);
            if(StringUtils.isEmpty(dimensionNumber) && !tableName.equalsIgnoreCase("t_eb_structofdefined")) {
                throw new KDBizException(String.format(ResManager.loadKDString("表【%1$s】对应的维度不存在", "DataModelOlapCheck_3", "epm-eb-formplugin", new Object[0]), tableName));
            }
    
            // 维度  members
            Map<Long, Set<Long>> memberIdMap = new HashMap<>(16);
            // json numbers memberId
            Map<String, Long> jsonNumberToId = new HashMap<>(16);
            // Collects two things: target-model leaf members grouped by dimension id, and a
            // number-to-JSON-id map used to translate quote results back.
            Iterator<Map.Entry<Long, String>> entryIterator = dimens.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<Long, String> entry = entryIterator.next();
                Long fid = entry.getKey();
    
                // 除特殊情况 number = jsonnumber
                String number = "";
                // Values for this table have the form "number!dimensionId". The dimension number
                // comes from the imported t_eb_dimension numbers, and rows whose dimension id is
                // not found there are skipped.
                if (tableName.equalsIgnoreCase("t_eb_structofdefined")) {
                    number = entry.getValue().split("!")[0];
                    dimensionNumber = globlaParams.getNumberJsonMap().get("t_eb_dimension").get(IDUtils.toLong(entry.getValue().split("!")[1]));
                    if(StringUtils.isEmpty(dimensionNumber)) {
                        continue;
                    }
                } else {
                    number = entry.getValue();
                }
    
                // fid有且导入账套中不存在 才校验
                if(fid != null && !globlaParams.getNumberJsonMap().get("t_eb_dimension").containsKey(fid)) {
                    jsonNumberToId.put(number, fid);
                    // Members already marked as leaves in the JSON are skipped. A member only
                    // matters when it is a non-leaf in the JSON and a leaf in the target model.
                    boolean isLeaf = leafMap.get(fid);
                    if(isLeaf) {
                        continue;
                    }
    
                    // For example, if JSON member "A" has children but the target model holds "A"
                    // as a leaf, it is gathered under its target dimension for the quote check.
                    Member member = modelCacheHelper.getMember(dimensionNumber, number);
                    if(member == null || !member.isLeaf()) {
                        continue;
                    }
                    memberIdMap.computeIfAbsent(member.getDimension().getId(), k-> new HashSet<>(16)).add(member.getId());
                }
            }
            
            // 循环校验被模型引用的叶子节点, 引用直接添加父节点全路径
            for (Map.Entry<Long, Set<Long>> entry : memberIdMap.entrySet()) {
                Long dimenId = entry.getKey();
                Set<Long> memberIdSet = entry.getValue();
                if (!CollectionUtils.isEmpty(memberIdSet)) {
                    Dimension dimension = modelCacheHelper.getDimension(dimenId);
                    if (dimension == null) {
                        continue;
                    }
                    // Asks the quote service which of the gathered target leaves are referenced by
                    // data in the target model. Dimensions missing from the cache, and empty sets,
                    // are skipped.
                    CheckQuote checkQuote = QuoteBuilder.build(modelId, dimenId, memberIdSet);
                    Set<Long> quoteSet = MemberQuote.get().checkDataQuote(checkQuote);
                    if (CollectionUtils.isNotEmpty(quoteSet)) {
                        // The referenced target ids are turned back into JSON ids by number, and
                        // each then seeds a walk through this table's parent map.
                        Set<Long> transJsonIdSet = transJsonMemberNumberSet(quoteSet, modelCacheHelper, dimension.getNumber(), jsonNumberToId);
                        for (Long memberId : transJsonIdSet) {
                            addSubMemberIds(globlaParams.getJsonDimParentAndMember().get(tableName), longSet, memberId);
                        }
                    }
                }
            }
        }
    }
    
    // 成员映射为json参数的members
    private Set<Long> transJsonMemberNumberSet(Set<Long> quoteSet, IModelCacheHelper modelCacheHelper, String dimenNumber, Map<String, Long> jsonNumberToId) {
        // Translates target member ids to numbers through the model cache, then to JSON ids
        // through jsonNumberToId. Ids unknown to the cache, and numbers absent from the JSON, are
        // dropped. For example, a quote set {7, 8} where only 7's number was imported yields one
        // JSON id.
        Set<String> tmpNumberSet = new HashSet<>((int) (quoteSet.size() * 1.75 + 1));
        for (Long quoteId : quoteSet) {
            Member member = modelCacheHelper.getMember(dimenNumber, quoteId);
            if (member != null) {
                tmpNumberSet.add(member.getNumber());
            }
        }
        if (CollectionUtils.isEmpty(tmpNumberSet)) {
            return new HashSet<>(0);
        }
    
        // IDUtils.isNotNull filters out numbers that have no JSON id before the second lookup maps
        // them.
        return tmpNumberSet.stream().filter(number -> IDUtils.isNotNull(jsonNumberToId.get(number))).map(number -> jsonNumberToId.get(number)).collect(Collectors.toSet());
    }
    
    // 添加全路径成员
    private void addSubMemberIds(Map<Long, Long> parentAndMember, Set<Long> targetSet, Long memberId) {
        // Nothing is added when the table has no parent map or the id fails IDUtils.isNotNull.
        if (parentAndMember == null || parentAndMember.size() == 0 || !IDUtils.isNotNull(memberId)) {
            return;
        }
        // Stops at an id already in the set. This avoids repeated work when chains share ids and
        // prevents endless recursion if the map loops.
        if (targetSet.contains(memberId)) {
            return;
        }
        targetSet.add(memberId);
        // Follows the map from key to value one step at a time. With {5→3, 3→1} and start id 5,
        // the set gains 5, 3 and 1, and the walk stops when the next lookup returns null.
        Long childrenId = parentAndMember.get(memberId);
        if (childrenId == null) {
            return;
        }
        addSubMemberIds(parentAndMember, targetSet, childrenId);
    }
}

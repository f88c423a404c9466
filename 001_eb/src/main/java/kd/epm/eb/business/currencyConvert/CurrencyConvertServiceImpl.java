/*
 * Runs currency conversion through three entry points. Each builds the same input shape, a map
 * from entity number to source currency to schemes, hands it to a worker object and calls call()
 * directly on the caller's thread, then logs the returned text. The range path uses
 * CurrentConvertExecuteThread with a member range. The entity and scheme paths use
 * CurrentConvertEntityThread with an entity set and extra filters.
 */
package kd.epm.eb.business.currencyConvert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 外币折算的执行：按报表范围、按组织、或按一个折算方案，把原币数据按方案汇率折成目标币写回。
 */
public class CurrencyConvertServiceImpl {

    private static final Log log = LogFactory.getLog(CurrencyConvertServiceImpl.class);

    /**
     * Single shared instance; the class holds no per-call fields, so sharing it keeps no state
     * between runs.
     */
    private static final CurrencyConvertServiceImpl INSTANCE = new CurrencyConvertServiceImpl();

    public static CurrencyConvertServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 折算报表范围内的数据：range 为维度编码到成员编码，版本须唯一。
     */
    public void executeConvertByRange(long modelId, Long datasetId, String templateNumber, Map<String, Set<String>> range) {
        Set<String> entitys = range.get(SysDimensionEnum.Entity.getNumber());
        Map<String, Map<String, List<CurrencyConvertScheme>>> entitySchemeMap =
                CurrencyConvertSchemeServiceImpl.getInstance().getSchemeByModelIdAndEntityCollection(modelId, entitys);
        // No entity in the range has a scheme, so nothing is converted and nothing is logged.
        if (entitySchemeMap.isEmpty()) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long versionId = null;
        Set<String> versions = range.get(SysDimensionEnum.Version.getNumber());
        // The version id is resolved only when exactly one version is given; with none, several,
        // or an unknown number, versionId stays null.
        if (versions != null && versions.size() == 1) {
            Member version = modelCache.getMember(SysDimensionEnum.Version.getNumber(), versions.iterator().next());
            versionId = version == null ? null : version.getId();
        }
        // 只折算有方案的组织
        Map<String, Set<String>> numberRange = new LinkedHashMap<>(range);
        // Copying range leaves the caller's map unchanged, and the entity set is narrowed to
        // entities with schemes: range entities {A, B} with a scheme only for A yield {A}.
        numberRange.put(SysDimensionEnum.Entity.getNumber(), new LinkedHashSet<>(entitySchemeMap.keySet()));
        // call() runs synchronously here, with no executor involved.
        String result = new CurrentConvertExecuteThread(entitySchemeMap, numberRange, modelCache, datasetId, versionId).call();
        log.info("currency-convert template:" + templateNumber + " " + result);
    }

    /**
     * 折算组织的全部数据（限定版本）。
     */
    public void executeConvertByEntity(long modelId, Long datasetId, String templateNumber, Set<String> versions, Set<String> entitys) {
        Map<String, Map<String, List<CurrencyConvertScheme>>> entitySchemeMap =
                CurrencyConvertSchemeServiceImpl.getInstance().getSchemeByModelIdAndEntityCollection(modelId, entitys);
        if (entitySchemeMap.isEmpty()) {
            return;
        }
        Map<String, Set<String>> otherFilter = new HashMap<>(2);
        // Empty or null versions leave the filter empty, so conversion is not limited by version.
        if (CollectionUtils.isNotEmpty(versions)) {
            otherFilter.put(SysDimensionEnum.Version.getNumber(), versions);
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String result = new CurrentConvertEntityThread(datasetId, modelCache, new LinkedHashSet<>(entitySchemeMap.keySet()),
                otherFilter, entitySchemeMap).call();
        log.info("currency-convert template:" + templateNumber + " " + result);
    }

    /**
     * 按一个折算方案折算：方案适用范围内的组织，在体系内所有含币种维度的数据集上，以该方案折算。
     */
    public void executeConvertByScheme(Long modelId, Long schemeId) {
        CurrencyConvertSchemeServiceImpl schemeService = CurrencyConvertSchemeServiceImpl.getInstance();
        List<CurrencyConvertScheme> schemes = schemeService.getSchemeByIds(Collections.singleton(String.valueOf(schemeId)));
        if (schemes.isEmpty()) {
            return;
        }
        // Only the first returned scheme is used.
        CurrencyConvertScheme scheme = schemes.get(0);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Member> entityMembers = schemeService.getSchemeRangeById(modelCache, schemeId);
        if (CollectionUtils.isEmpty(entityMembers)) {
            return;
        }
        // Every entity in the scheme's range maps to this one scheme under its source currency,
        // giving for example {E1: {USD: [scheme]}}.
        Map<String, Map<String, List<CurrencyConvertScheme>>> entitySchemeMap = new HashMap<>(entityMembers.size());
        for (Member entity : entityMembers) {
            Map<String, List<CurrencyConvertScheme>> bySource = new HashMap<>(1);
            List<CurrencyConvertScheme> list = new ArrayList<>(1);
            list.add(scheme);
            bySource.put(scheme.getSourceCurrency(), list);
            entitySchemeMap.put(entity.getNumber(), bySource);
        }
        Set<String> entitys = new LinkedHashSet<>(entitySchemeMap.keySet());
        // Each dataset of the model is queried, and those without a Currency dimension are
        // skipped; each remaining dataset runs its own conversion and writes its own log line.
        for (DynamicObject dataset : QueryServiceHelper.query("eb_dataset", "id",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            Long datasetId = dataset.getLong("id");
            if (!modelCache.getDimensionMap(datasetId).containsKey(SysDimensionEnum.Currency.getNumber())) {
                continue;
            }
            // An empty filter means this path sets no version limit.
            String result = new CurrentConvertEntityThread(datasetId, modelCache, entitys, new HashMap<>(0), entitySchemeMap).call();
            log.info("currency-convert scheme:" + schemeId + " " + result);
        }
    }
}

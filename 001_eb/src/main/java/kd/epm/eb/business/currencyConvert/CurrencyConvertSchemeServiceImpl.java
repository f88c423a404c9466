/*
 * Reads currency conversion schemes for a model and turns them into per-period rate tables, list
 * rows for display, and pending change-log records. A single shared instance uses
 * CurrencyConvertCache to map organizations to scheme ids and to resolve scheme range tags to
 * members. getSchemeByModelIdAndEntityCollection joins that mapping with getSchemeByIds, which
 * loads the schemes and fills rate gaps by carrying the last non-zero value forward. Period
 * numbers are built once per year and month and kept in a static concurrent map shared by all
 * callers.
 */
package kd.epm.eb.business.currencyConvert;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.currencyConvert.CurrencyConvertCache;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 汇率转换方案
 */
public class CurrencyConvertSchemeServiceImpl {

    /**
     * Eagerly created single instance; the private constructor means getInstance is the only way
     * to obtain it.
     */
    private static final CurrencyConvertSchemeServiceImpl instance = new CurrencyConvertSchemeServiceImpl();


    private CurrencyConvertSchemeServiceImpl(){

    }


    private CurrencyConvertCache cache = CurrencyConvertCache.getInstance();


    public static CurrencyConvertSchemeServiceImpl getInstance(){
        return instance;
    }


    /**
     * 按模型和组织获取方案, 每个组织下按源币种分组
     */
    public Map<String, Map<String,  List<CurrencyConvertScheme>>> getSchemeByModelIdAndEntityCollection(Long modelId, Collection<String> entitys) {
        // A null or zero model id, or no entities, returns an immutable empty map without touching
        // the cache.
        if(modelId==null || modelId==0 || CollectionUtils.isEmpty(entitys)){
            return Collections.emptyMap();
        }

        Map<String, Set<String>> entitySchemeMap = cache.getSchemeIdFromCacheByModelIdAndCollection(modelId, entitys);
        HashSet<String> schemeIds = new HashSet<>(16);
        // The scheme ids of all entities are merged so that every scheme is loaded with one
        // getSchemeByIds query.
        entitySchemeMap.forEach((k,v)-> schemeIds.addAll(v));

        List<CurrencyConvertScheme> schemeByIds = getSchemeByIds(schemeIds);
        Map<String, CurrencyConvertScheme> collect = schemeByIds.stream()
                .collect(Collectors.toMap(CurrencyConvertScheme::getId, v -> v));
        Map<String, Map< String,  List<CurrencyConvertScheme>>> returnmap = new HashMap<>(16);

        for (Map.Entry<String, Set<String>> entry: entitySchemeMap.entrySet()){
            String key = entry.getKey();
            Map< String, List<CurrencyConvertScheme>> value =  new HashMap<>(entry.getValue().size());
            for (String schemeid: entry.getValue()) {
                // A scheme id cached for an entity but skipped by getSchemeByIds (for example one
                // with no rate entries) gives null here and is left out.
                CurrencyConvertScheme scheme = collect.get(schemeid);
                if (scheme == null) {
                    continue;
                }
                // Schemes are grouped by source currency number. For example, an entity with s1
                // (USD to CNY) and s2 (USD to EUR) gives {USD: [s1, s2]}.
                List<CurrencyConvertScheme> currencyConvertSchemes = value.computeIfAbsent(scheme.getSourceCurrency(), v -> new ArrayList<>(16));
                currencyConvertSchemes.add(scheme);
            }
            // An entity whose schemes were all skipped still gets an entry, holding an empty map.
            returnmap.put(key,value);

        }
        return returnmap;
    }

    /**
     * Separator placed between the source and target currency names in display names built by
     * getSchemeVoByIds.
     */
    public static final String  jiantou = " → ";


    /**
     * 方案修改日志处理 新增或者修改
     */
    public void createOrUpdateSchemeUpdateLog(long modelId, boolean enable, Long schemeId){
        // Matches pending (status "0") log rows for this scheme in this model; these rows are
        // removed before the new record is written.
        QFilter qFilter = new QFilter("scheme", QCP.equals, schemeId);
        qFilter.and("status", QCP.equals, "0");
        qFilter.and("model",QCP.equals, modelId);

        DynamicObject dynamicObject = null;
        IModelCacheHelper model = ModelCacheContext.getOrCreate(modelId);
        // The record is built before the transaction starts; getEntitysString runs its own query
        // to fill the organization names.
        dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_currconvertupdate");
        dynamicObject.set("model", modelId);
        dynamicObject.set("scheme", schemeId);
        dynamicObject.set("entitys", getEntitysString(schemeId, model));
        dynamicObject.set("status","0");
        dynamicObject.set("creater", UserUtils.getUserId());
        dynamicObject.set("createdate", TimeServiceHelper.now());
        // requiresNew runs the delete and the save in their own transaction, so they commit or
        // roll back together, apart from the caller's transaction.
        try (TXHandle th = TX.requiresNew("deleteScheme")) {
            try {
                DeleteServiceHelper.delete("eb_currconvertupdate", qFilter.toArray());
                // When enable is false, only the delete runs, which clears the pending log entry
                // for the scheme.
                if (enable) {
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }
            } catch (Exception e) {
                // Marks the new transaction for rollback before rethrowing, so a failed save also
                // undoes the delete.
                th.markRollback();
                throw e;
            }
        }
    }

    /**
     * 方案适用的组织名称, 逗号分隔
     */
    private String getEntitysString( Long schemeId,IModelCacheHelper model){
        QFilter qFilter = new QFilter("id",QCP.equals, schemeId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_currencyconvertschem", "entityrang_tag", qFilter.toArray());
        String entityrang = dynamicObject.getString("entityrang_tag");
        List<Member> schemeEntityRange = cache.getSchemeEntityRange(model, entityrang);
        if(schemeEntityRange.isEmpty()){
            return "";
        }
        // Collecting into a set removes duplicate member names, and the joined order is not fixed.
        Set<String> collect = schemeEntityRange.stream().map(BaseCache::getName).collect(Collectors.toSet());
        return String.join(",",collect);
    }


    /**
     * 查询显示列表的方案信息
     */
    public List<CurrencyConvertSchemeVo> getSchemeVoByIds(Collection<String> schemeIds) {
        if(schemeIds==null || CollectionUtils.isEmpty(schemeIds)){
            return Collections.emptyList();
        }
        // Each id must be a numeric string; Long.valueOf throws NumberFormatException otherwise.
        List<Long> collect = schemeIds.stream().map(Long::valueOf).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", QCP.in, collect);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_currencyconvertschem", qFilter.toArray());
        if(objectMap==null || objectMap.isEmpty()){
            return Collections.emptyList();
        }
        ArrayList<CurrencyConvertSchemeVo> schemeVos = new ArrayList<>(objectMap.size());
        for (DynamicObject doj: objectMap.values() ) {

            CurrencyConvertSchemeVo vo = new CurrencyConvertSchemeVo();
            vo.setId(doj.getLong("id"));
            String sourceCurrencyName = doj.getString("currencyraw.name");
            String targetCurrencyName = doj.getString("currencyrate.name");
            // The display name is the source currency name, the arrow, then the target currency
            // name, for example "USD → CNY".
            vo.setName(sourceCurrencyName+jiantou+targetCurrencyName);

            vo.setCreator(doj.getString("creator.name"));
            vo.setCreatedate(doj.getDate("createtime"));
            schemeVos.add(vo);
        }

        return schemeVos;

    }

    /**
     * 获取方案。包括所有数据
     */
    public List<CurrencyConvertScheme> getSchemeByIds(Collection<String> schemeIds) {
        if(CollectionUtils.isEmpty(schemeIds)){
            return Collections.emptyList();
        }
        List<Long> collect = schemeIds.stream().map(Long::valueOf).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", QCP.in, collect);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_currencyconvertschem", qFilter.toArray());
        if(objectMap==null || objectMap.isEmpty()){
            return Collections.emptyList();
        }
        List<CurrencyConvertScheme> returncoll = new ArrayList<>(objectMap.size());
        // A single Calendar is reused to split each entry's budget date into year and month.
        Calendar calendar = Calendar.getInstance();
        for (DynamicObject doj: objectMap.values() ) {

            // 收集利率值
            DynamicObjectCollection entryentity = doj.getDynamicObjectCollection("entryentity");
            // Entries are sorted by budget date, ascending, so the carry-forward loop below walks
            // the periods in time order.
            entryentity.sort(new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    Date budgetdate1 = o1.getDate("budgetdate");
                    Date budgetdate2 = o2.getDate("budgetdate");
                    return budgetdate1.compareTo(budgetdate2);
                }
            });
            // Schemes without rate entries are left out of the result, and callers then find no
            // scheme for that id.
            if(entryentity==null || entryentity.isEmpty()){
                continue;
            }
            CurrencyConvertScheme dao = new CurrencyConvertScheme();
            dao.setId(doj.getString("id"));
            dao.setName(doj.getString("name"));
            dao.setBack(doj.getBoolean("paritiesoverturn"));
            dao.setScale(doj.getString("paritiesprecision"));
            dao.setSourceCurrency(doj.getString("currencyraw.number"));
            dao.setTargetCurrency(doj.getString("currencyrate.number"));

            //为了设置空值.需要用历史的值
            BigDecimal averageRate = null;
            BigDecimal totalAverageRate = null;
            BigDecimal closingRate = null;

            Map<String ,BigDecimal> averageRates = new HashMap<>(16);
            Map<String ,BigDecimal> totalAverageRates = new HashMap<>(16);
            Map<String ,BigDecimal> closingRates = new HashMap<>(16);

            Map<String, Map<String ,BigDecimal>> rates=new HashMap<>(16);
            rates.put(CurrencyConvertScheme.RateEnum.AverageRate.getKey(),averageRates);
            rates.put(CurrencyConvertScheme.RateEnum.totalAverageRate.getKey(),totalAverageRates);
            rates.put(CurrencyConvertScheme.RateEnum.closingRate.getKey(),closingRates);
            // This records every period that has an entry, even one for which no rate was stored.
            Set<String> allPeriodNumbers = Sets.newHashSetWithExpectedSize(entryentity.size());
            for (DynamicObject dynamicObject:entryentity) {
                Date date = dynamicObject.getDate("budgetdate");
                calendar.setTime(date);
                int year = calendar.get(Calendar.YEAR);
                //月份是从0开始的
                int month = calendar.get(Calendar.MONTH)+1;

                // The period number is "FY", the year, then ".M" and a two-digit month; for
                // example, month 3 ends in ".M03" and month 11 in ".M11".
                String periodNumber = getPeriodNumberFromCache(year,month);
                allPeriodNumbers.add(periodNumber);

                BigDecimal _averageRate = dynamicObject.getBigDecimal("meanparities");
                if (!isZero(_averageRate)) {
                    averageRate =_averageRate;
                }
                BigDecimal _totalAverageRate = dynamicObject.getBigDecimal("addmeanparities");
                if (!isZero(_totalAverageRate)) {
                    totalAverageRate =_totalAverageRate;
                }
                BigDecimal _closingRate = dynamicObject.getBigDecimal("endparities");
                if (!isZero(_closingRate)) {
                    closingRate =_closingRate;
                }
                // A rate is stored only once a non-zero value has been seen, so a zero in the
                // current row reuses the carried value.
                if(!isZero(averageRate)){
                    averageRates.put(periodNumber,averageRate);
                }
                if(!isZero(totalAverageRate)){
                    totalAverageRates.put(periodNumber,totalAverageRate);
                }
                if(!isZero(closingRate)){
                    closingRates.put(periodNumber,closingRate);
                }
            }
            dao.setAllPeriodNumbers(allPeriodNumbers);
            dao.setRates(rates);
            returncoll.add(dao);
        }

        return returncoll;
    }

    public List<Member> getSchemeRangeById(IModelCacheHelper modelCache,Long schemeId){
        // Loads the scheme, then resolves its entityrang_tag into organization members through the
        // cache.
        DynamicObject doj = BusinessDataServiceHelper.loadSingle(schemeId, "eb_currencyconvertschem");
        return cache.getSchemeEntityRange(modelCache, doj.getString("entityrang_tag"));
    }

    private boolean isZero(BigDecimal _averageRate) {
        // A null value counts as zero, and compareTo ignores scale, so 0.00 also counts as zero.
        return _averageRate==null || _averageRate.compareTo(BigDecimal.ZERO)==0;
    }


    private String getPeriodNumberFromCache(int year, int month){
        // The formatted string is built once per year and month, and later calls reuse it from the
        // shared map.
        return getCache().computeIfAbsent(year,v->new HashMap<>(16) )
                .computeIfAbsent(month,v->{
                    if(month<10){
                        return "FY"+year+".M0"+month;
                    }
                    return "FY"+year+".M"+month;
        });
    }

    /**
     * This map is static, so it is shared by every caller and thread, and it gains one entry for
     * each new year and month seen.
     */
    private  static volatile Map<Integer, Map<Integer,String>> dataCache= new ConcurrentHashMap<>(16);

    private Map<Integer, Map<Integer, String>> getCache() {
        return dataCache;
    }
}

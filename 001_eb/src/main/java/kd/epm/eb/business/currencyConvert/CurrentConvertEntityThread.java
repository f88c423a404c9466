/*
 * Converts stored money values of the requested entities from a source currency into each target
 * currency of the matching conversion schemes, and writes the results back to the same dataset.
 * preData must run first: it fills query, dimensionList and dimension2Index, which the read and
 * conversion steps depend on. call then reads every matching row and looks up the schemes by
 * entity number, then by currency number. For each scheme it multiplies the value by the rate
 * found for the row's account, metric and period. The converted cells are saved in batches through
 * the OlapService save call, and call returns the timing log.
 */
package kd.epm.eb.business.currencyConvert;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 币种转换线程：按照实体进行计算
 */
public class CurrentConvertEntityThread implements Callable<String> {


    /**
     * Entity number, then source currency number, then the schemes to apply; one value can be
     * converted by several schemes, giving one new cell per scheme.
     */
    private Map<String, Map<String, List<CurrencyConvertScheme>>> entitySchemeMap;


    /**
     * Requested entity numbers; preData keeps only those that are also members of the dataset's
     * entity view, or of the whole entity dimension when no view is bound.
     */
    private Set<String> entitySet;

    /**
     * Extra query filters, dimension number to member numbers; preData skips null or empty sets,
     * so such a dimension is not filtered.
     */
    private Map<String, Set<String>> otherFilter;

    private IModelCacheHelper modelCache;

    private Long datasetId;
    private Long bizmodelId;

    /**
     * Number of cells saved across all batches, reported in the final log entry.
     */
    private int totalSize;
    private StringBuilder log = new StringBuilder();
    /**
     * Time of the last log entry; appendLog resets it, so each entry measures only its own step.
     */
    private long start;

    /**
     * Captured on the thread that builds the task, because call may run on a worker thread whose
     * request context does not carry it.
     */
    private String loginIP;

    public CurrentConvertEntityThread(Long datasetId,
                                      IModelCacheHelper modelCache, Set<String> entitySet, Map<String, Set<String>> otherFilter, Map<String, Map<String, List<CurrencyConvertScheme>>> entitySchemeMap) {
        this.datasetId = datasetId;
        this.modelCache = modelCache;
        this.entitySet = entitySet;
        this.otherFilter = otherFilter;
        this.entitySchemeMap = entitySchemeMap;

        // For a null or 0 dataset id, bizmodelId stays null and is passed to the save request as
        // null.
        if (datasetId != null && datasetId != 0L) {
            bizmodelId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(datasetId);
        }
        this.loginIP = RequestContext.getOrCreate().getLoginIP();
    }

    @Override
    public String call() {
        RequestContext.getOrCreate().setLoginIP(loginIP);
        start = System.nanoTime();
        // Must come before the read: it builds query and the dimension positions used to pick
        // values from each row.
        preData();

        appendLog("end preSql");

        final String ENTITY = SysDimensionEnum.Entity.getNumber();
        final String CURRENCY = SysDimensionEnum.Currency.getNumber();
        final String PERIOD = SysDimensionEnum.BudgetPeriod.getNumber();
        final String ACCOUNT = SysDimensionEnum.Account.getNumber();
        final String METRIC = SysDimensionEnum.Metric.getNumber();

        LogStats stats = new LogStats("currencyConvert");

        DynamicObject datasetDoj = BusinessDataServiceHelper.loadSingle(
                datasetId,
                "eb_dataset");
        List<Object[]> allValues = new ArrayList<>(1024);
        // The reader is fully drained into memory and closed before any conversion or save starts.
        // In each row, index 0 holds the FMONEY value and index i holds the member of the
        // dimension that dimension2Index maps to i.
        try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReaderByExcludeDynamicCalc(modelCache.getModelobj(), Dataset.of(datasetDoj), query, stats)) {
            while (reader.hasNext()) {
                allValues.add(reader.next());
            }
        }

        for (Object[] values : allValues) {
            // Rows without a value produce no converted cell.
            if (values == null || values[0] == null) {
                continue;
            }

            //1. 实体  + 币种 + 期间 + 指标 + 科目
            Integer index = dimension2Index.get(ENTITY);
            String number = Convert.toStr(values[index]);
            Map<String, List<CurrencyConvertScheme>> firstMap = entitySchemeMap.get(number);
            if (MapUtils.isEmpty(firstMap)) {
                //没有方案
                continue;
            }
            index = dimension2Index.get(CURRENCY);
            number = Convert.toStr(values[index]);
            List<CurrencyConvertScheme> schemes = firstMap.get(number);
            if (schemes == null) {
                continue;
            }
            index = dimension2Index.get(PERIOD);
            number = Convert.toStr(values[index]);
            String accountNumber = Convert.toStr(values[dimension2Index.get(ACCOUNT)]);
            String metricNumber = Convert.toStr(values[dimension2Index.get(METRIC)]);

            // Worked example: stored value 100 with rate 6.5 gives a cell of 650 under the
            // scheme's target currency; every other dimension member is copied unchanged.
            for (CurrencyConvertScheme scheme : schemes) {
                Map<String, Map<String, BigDecimal>> rates = scheme.getRates();
                if (rates == null || rates.isEmpty()) {
                    continue;
                }
                BigDecimal rate = getRateByAccountAndMetricAndPeriodNumber(rates
                        , accountNumber, metricNumber, number);
                if (rate == null) {
                    continue;
                }
                BigDecimal value = Convert.toBigDecimal(values[0]);
                if (value == null) {
                    continue;
                }
                value = value.multiply(rate);
                buildCell(values, scheme, value);
            }

            // Flushes once 8000 cells are pending. The check runs after a whole row, so a batch
            // can hold a few more cells than that, one per scheme of the last row.
            if (saveCells.size() >= 8000) {
                saveCell();
            }
        }

        // Saves the remaining cells; saveCell returns at once when none are pending.
        saveCell();

        appendLog("end convert thread.  datasetid = " +
                datasetId +
                " total size = " + totalSize);

        return log.toString();
    }

    /**
     * Appends the message and the milliseconds since the previous entry, then moves start forward.
     */
    private void appendLog(String logS) {
        long end = System.nanoTime();
        log.append(logS).append("; use = ").append(LogUtils.use(start, end))
                .append("ms.").append("\r\n");
        start = end;
    }

    /**
     * Writes the pending cells as one save request, then adds them to totalSize and clears the
     * list for the next batch.
     */
    private void saveCell() {

        if (saveCells.size() < 1) {
            return;
        }
        // The save context is set before each request so the write is recorded under the currency
        // conversion audit event.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.CurrencyConvert));
        IKDOlapRequest saveRequest = KDOlapRequestUtils.of(
                Long.valueOf(555555555555555555L),
                modelCache.getModelobj().getId(),
                bizmodelId,
                datasetId,
                saveCells);
        // These properties ask the save to skip the permission check, the data lock check and the
        // comparison with the stored value.
        saveRequest.getProperties().setPropertyValue("IGNORE_PERM_SAVE", KDValue.TRUE);
        saveRequest.getProperties().setPropertyValue("IGNORE_DATA_LOCK", KDValue.TRUE);
        saveRequest.getProperties().setPropertyValue("IGNORE_SAVE_COMPARE_VALUE", KDValue.TRUE);

        DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "save", new Object[]{saveRequest});

        totalSize += saveCells.size();
        saveCells.clear();
    }


    // 转换后的形式
    private List<IKDCell> saveCells = new ArrayList<>(1024);

    /**
     * Dimensions of the dataset, or of the whole model when no dataset is given; its size is the
     * number of member positions in a built cell.
     */
    private List<kd.epm.eb.common.cache.impl.Dimension> dimensionList;

    /**
     * Builds the converted cell from a read row. The row is shifted by one because index 0 holds
     * the value. For example, if currency sits at dimension2Index 4, it is metas index 3 that
     * takes the target currency.
     */
    private void buildCell(Object[] oldValues, CurrencyConvertScheme scheme, BigDecimal newValue) {

        // fields + dims
        String[] metas = new String[dimensionList.size()];
        System.arraycopy(oldValues, 1, metas, 0, metas.length);

        //币种替换为目标币种
        metas[dimension2Index.get(SysDimensionEnum.Currency.getNumber()) - 1] = scheme.getTargetCurrency();

        IKDCell cell = KDCell.of(metas, newValue);
        if (cell != null) {
            cell.setDetail(true);
            saveCells.add(cell);
        }
    }


    /**
     * Finds the rate for one scheme. When the metric's datatype is "2", it returns one, so the
     * value is copied unchanged into the target currency. Otherwise it follows this chain: the
     * account's member rate map, keyed by metric member id, gives a rate key; the scheme's rates
     * map that key to a period map; and the period map gives the rate. Any missing link returns
     * null, and the caller then skips the scheme.
     */
    private BigDecimal getRateByAccountAndMetricAndPeriodNumber(Map<String, Map<String, BigDecimal>> rates,
                                                                String accountNumber, String metricNumber, String periodNumber) {
        Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumber);
        if (metricMember == null) {
            return null;
        }

        if ("2".equals(metricMember.getDatatype())) {
            return BigDecimal.ONE;
        }

        Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), accountNumber);
        if (accountMember == null) {
            return null;
        }
        Map<Long, String> memberRate = modelCache.getMemberRate(SysDimensionEnum.Account.getNumber(), accountMember.getId());

        if (memberRate == null) {
            return null;
        }
        String rateKey = memberRate.get(metricMember.getId());

        if (StringUtils.isEmpty(rateKey)) {
            return null;
        }

        Map<String, BigDecimal> periodRateMap = rates.get(rateKey);
        if (periodRateMap == null) {
            return null;
        }
        return periodRateMap.get(periodNumber);
    }

    private SelectCommandInfo query = new SelectCommandInfo();
    /**
     * Dimension number to its column in a read row, starting at 1 because column 0 is the measure.
     */
    private Map<String, Integer> dimension2Index;

    private void preData() {
        String[] dimensionNums;
        // A null or 0 dataset id falls back to the model-wide dimension list and dimension
        // numbers.
        if (datasetId == null || datasetId == 0L) {
            dimensionList = modelCache.getDimensionList();
            dimensionNums = modelCache.getDimensionNums();
        } else {
            dimensionList = modelCache.getDimensionList(datasetId);
            dimensionNums = modelCache.getDimensionNums(datasetId);
        }
        dimension2Index = Maps.newHashMapWithExpectedSize(dimensionNums.length);

        for (int i = 0; i < dimensionNums.length; i++) {
            // Example: dimensionNums[0] maps to 1, dimensionNums[1] to 2, and so on.
            dimension2Index.put(dimensionNums[i], i + 1); //fields start from 0
        }

        query.addDims(dimensionNums);
        query.addMeasures(new String[]{"FMONEY"});

        //启用实体用视图,过滤只分析启用的实体
        Dimension dimension = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());

        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetId);
        Long viewId = viewsByDataSet.get(SysDimensionEnum.Entity.getNumber());
        List<Member> allMembers = (viewId == null ? dimension : dimension.getView(viewId)).getAllMembers();
        Set<String> collect = allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        Collection<String> intersection = CollectionUtils.intersection(collect, entitySet);
        query.addFilter(SysDimensionEnum.Entity.getNumber(), intersection.toArray(new String[0]));

        if (otherFilter != null) {
            for (Map.Entry<String, Set<String>> dim : otherFilter.entrySet()) {
                if (dim.getValue() == null || dim.getValue().isEmpty()) {
                    continue;
                }
                query.addFilter(dim.getKey(), dim.getValue().toArray(new String[0]));
            }
        }
    }


}

/*
 * Converts money values into the target currencies of matching conversion schemes, reading and
 * saving the cells through the OlapService. The query's dimensions and filters come from
 * numberRange. initQueryInfo throws when a dimension other than Version has no members; an empty
 * Version falls back to the member of versionId. Once the cells are fetched, the positions of
 * entity, currency, period, metric and account are looked up from the dataset's dimension list.
 * Each cell's value is multiplied by the scheme rate for its account, metric and period. The
 * converted cells are saved in batches of about 8000, and call returns the timing log.
 */
package kd.epm.eb.business.currencyConvert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 币种转换线程
 */
public class CurrentConvertExecuteThread implements Callable<String> {


    /**
     * Entity number, then source currency number, then the schemes to apply; each applicable
     * scheme yields its own converted cell.
     */
    private Map<String, Map<String, List<CurrencyConvertScheme>>> entitySchemeMap;


    /**
     * Dimension number to member numbers; its keys become the query dimensions and its non-empty
     * sets become filters.
     */
    private Map<String, Set<String>> numberRange;

    private IModelCacheHelper modelCache;

    private Long dataSetId;
    private Long bizmodelId;
    private Long versionId;

    /**
     * Positions of the dimensions inside a cell's member number array, set by
     * initEntityAndCurrencyIndex; a dimension not found leaves its position at 0.
     */
    private int entityIndex;
    private int currencyIndex;

    private int periodIndex;
    private int metricIndex;
    private int accountIndex;
    private int totalSize;
    private StringBuilder sblog = new StringBuilder();
    private long start;

    /**
     * Captured when the task is built and restored inside call, which may run on another thread.
     */
    private final String loginIP;


    public CurrentConvertExecuteThread(Map<String, Map<String, List<CurrencyConvertScheme>>> entitySchemeMap
            , Map<String, Set<String>> numberRange, IModelCacheHelper modelCache, Long dataSetId, Long versionId) {
        this.entitySchemeMap = entitySchemeMap;
        this.numberRange = numberRange;
        this.modelCache = modelCache;
        this.dataSetId = dataSetId;
        this.versionId = versionId;
        // Stays null when the dataset id is null or 0, and is still passed to each save request.
        if (dataSetId != null && dataSetId != 0L) {
            bizmodelId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(dataSetId);
        }

        this.loginIP = RequestContext.getOrCreate().getLoginIP();
    }

    @Override
    public String call() {

        RequestContext.getOrCreate().setLoginIP(loginIP);
        start = System.nanoTime();
        //准备查询信息
        SelectCommandInfo queryInfo = initQueryInfo();

        IKDOlapRequest request = KDOlapRequestUtils.of(modelCache, modelCache.getModelobj().getId(), dataSetId, queryInfo, null);

        // Must run before the loop, which reads members by these positions.
        initEntityAndCurrencyIndex();
        List<IKDCell> cells = (List<IKDCell>) DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                new Object[]{request});

        // Sizes the pending list: above 8192 cells it starts at 8192, otherwise at half the cell
        // count, so 1000 cells give an initial capacity of 500.
        if (cells.size() > 8192) {
            saveCells = new ArrayList<>(8192);
        } else {
            saveCells = new ArrayList<>(cells.size() / 2);
        }

        appendLog("end queryData allCellSize = " + cells.size());


        for (IKDCell cell : cells) {
            String[] number = cell.getMeta().getNumber();
            String entityNumber = number[entityIndex];
            String currencyNumber = number[currencyIndex];
            String periodNumber = number[periodIndex];
            String metricNumber = number[metricIndex];
            String accountNumber = number[accountIndex];
            // Cells whose entity or currency has no scheme are left as they are.
            Map<String, List<CurrencyConvertScheme>> firstMap = entitySchemeMap.get(entityNumber);
            if (MapUtils.isEmpty(firstMap)) {
                //没有方案，不用转换
                continue;
            }
            List<CurrencyConvertScheme> schemes = firstMap.get(currencyNumber);
            if (schemes == null) {
                continue;
            }
            BigDecimal value = cell.getValue().getDecimal();
            if (value == null) {
                //value 为空的不管
                continue;
            }
            for (CurrencyConvertScheme scheme : schemes) {
                Map<String, Map<String, BigDecimal>> rates = scheme.getRates();
                if (MapUtils.isEmpty(rates)) {
                    continue;
                }
                BigDecimal rateDecimal = getRateKeyByaccountAndMetricAndPeriod(rates
                        , accountNumber, metricNumber, periodNumber);
                if (rateDecimal == null) {
                    continue;
                }

                // Worked example: value 200 with rate 0.15 gives 30.00 under the target currency.
                BigDecimal newValue = value.multiply(rateDecimal);

                //组装式子长度一致
                String[] numberCopy = new String[number.length];
                System.arraycopy(number, 0, numberCopy, 0, number.length);

                numberCopy[currencyIndex] = scheme.getTargetCurrency();

                IKDCell _cell = KDCell.of(numberCopy, newValue);
                _cell.setValue(KDValue.valueOf(newValue));
                saveCells.add(_cell);
            }

            // Flushes once 8000 cells are pending; the check runs after all schemes of a cell, so
            // a batch can slightly exceed that.
            if (saveCells.size() >= 8000) {
                saveCell();
            }
        }

        // Saves what is left; saveCell does nothing when the list is empty.
        saveCell();

        appendLog("end convert thread.  datasetid = " +
                dataSetId +
                ", versionid = " + versionId +
                " total size = " + totalSize);

        return sblog.toString();
    }

    /**
     * Sends the pending cells as one save request, with only the permission check skipped, then
     * counts them and clears the list.
     */
    private void saveCell() {

        if (saveCells.size() < 1) {
            return;
        }

        // Set before each save so the write is recorded under the currency conversion audit event.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.CurrencyConvert));
        IKDOlapRequest saveRequest = KDOlapRequestUtils.of(
                Long.valueOf(555555555555555555L),
                modelCache.getModelobj().getId(),
                bizmodelId,
                dataSetId,
                saveCells);
        saveRequest.getProperties().setPropertyValue("IGNORE_PERM_SAVE", KDValue.valueOf(BgConstant.TRUE_STR));

        DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "save", new Object[]{saveRequest});

        totalSize += saveCells.size();
        saveCells.clear();
    }

    // 转换后的形式
    private List<IKDCell> saveCells;

    /**
     * Per-task cache from account number to a map of metric number to rate key. Inside
     * getRateKeyByaccountAndMetricAndPeriod the parameter of the same name hides it, so there
     * rates means the scheme's rates.
     */
    private Map<String, Map<String, String>> rates = new HashMap<>(16);

    /**
     * When the metric's datatype is "2", it returns one and the value is copied unchanged.
     * Otherwise it maps the account and metric to a rate key, then uses the scheme's rates to map
     * that key and the period to a rate. A missing key or period returns null, and the caller
     * skips the scheme.
     */
    private BigDecimal getRateKeyByaccountAndMetricAndPeriod(Map<String, Map<String, BigDecimal>> rates
            , String accountNumber, String metricNumber, String periodNumber) {

        Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumber);

        if ("2".equals(metricMember.getDatatype())) {
            return BigDecimal.ONE;
        }
        String rateEnum = getRateKeyByaccountAndMetric(accountNumber, metricNumber);

        if (rateEnum == null) {
            return null;
        }

        Map<String, BigDecimal> periodRateMap = rates.get(rateEnum);
        if (periodRateMap == null) {
            return null;
        }
        return periodRateMap.get(periodNumber);
    }


    private String getRateKeyByaccountAndMetric(String accountNumber, String metricNumber) {
        // The first lookup of an account loads its member rate map, keyed by metric id, and rekeys
        // it by metric number; later lookups reuse the cached map. An account without a rate map
        // caches an empty map, so every metric then yields null.
        Map<String, String> accountRate = rates.computeIfAbsent(accountNumber, (value) -> {
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), accountNumber);
            Map<Long, String> memberRate = modelCache.getMemberRate(SysDimensionEnum.Account.getNumber(), accountMember.getId());
            if (memberRate != null) {
                Map<String, String> rates = new HashMap<>(memberRate.size());
                for (Map.Entry<Long, String> entry : memberRate.entrySet()) {
                    Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), entry.getKey());
                    rates.put(metricMember.getNumber(), entry.getValue());
                }
                return rates;
            } else {
                return Collections.emptyMap();
            }

        });

        return accountRate.get(metricNumber);
    }

    /**
     * Walks the dataset's dimension list in order and records the index of each of the five system
     * dimensions the conversion needs.
     */
    private void initEntityAndCurrencyIndex() {
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            String dimNumber = dimension.getNumber();
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                this.entityIndex = i;
            } else if (SysDimensionEnum.Currency.getNumber().equals(dimNumber)) {
                this.currencyIndex = i;
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                this.periodIndex = i;
            } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                this.metricIndex = i;
            } else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                this.accountIndex = i;
            }
        }
    }

    /**
     * Builds the query with the numberRange keys as dimensions and the money field as the only
     * measure.
     */
    private SelectCommandInfo initQueryInfo() {
        SelectCommandInfo queryInfo = new SelectCommandInfo();

        queryInfo.addDims(numberRange.keySet().toArray(new String[0]));
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});

        for (Map.Entry<String, Set<String>> stringSetEntry : numberRange.entrySet()) {
            // A non-empty member set becomes a filter for that dimension.
            if (stringSetEntry.getValue() != null && stringSetEntry.getValue().size() > 0) {
                queryInfo.addFilter(stringSetEntry.getKey(), stringSetEntry.getValue().toArray(new String[0]));
            } else {
                // An empty Version set is replaced by the single member of the task's versionId.
                if (stringSetEntry.getKey().equals(SysDimensionEnum.Version.getNumber())) {
                    Member member = modelCache.getMember(SysDimensionEnum.Version.getNumber(), versionId);
                    String[] strings = new String[]{member.getNumber()};
                    queryInfo.addFilter(stringSetEntry.getKey(), strings);
                } else {
                    // Any other dimension with no members stops the task, and the message names
                    // that dimension's number.
                    throw new KDBizException(ResManager.loadResFormat("编码为：%1的维度无有效成员，请联系管理员处理。", "CurrentConvertExecuteThread_0", "epm-eb-business",
                            stringSetEntry.getKey()));
                }

            }
        }
        return queryInfo;
    }

    /**
     * Appends the message with the milliseconds since the previous entry, then moves start
     * forward.
     */
    private void appendLog(String logS) {
        long end = System.nanoTime();
        sblog.append(logS).append("; use = ").append(LogUtils.use(start, end))
                .append("ms.").append("\r\n");
        start = end;
    }
}

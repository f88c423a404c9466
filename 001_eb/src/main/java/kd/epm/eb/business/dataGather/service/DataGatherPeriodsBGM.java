/*
 * Works out budget periods for a general-ledger gather, maps them to ledger period ids, and writes
 * gathered values into the OLAP dataset. setPeriodMapping fills the scheme's period map (ledger
 * period id to a budget period number such as FY2023.M03) from the model cache; setGlGatherPeriods
 * then picks budget periods from the current date or the hand-call period, looks each up in that
 * map, and stores the ledger ids plus a reverse map on the scheme's GL gather.
 * getDimNumberFromSchema reads that reverse map per period, and saveOlapBgm puts each row's
 * members into dataset dimension order before saving.
 */
package kd.epm.eb.business.dataGather.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherDataSetEntity;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

/**
 * @description bgm期间相关逻辑
 */
public class DataGatherPeriodsBGM {

    private final static Log LOG = LogFactory.getLog(DataGatherPeriodsBGM.class);
    /**
     * Prefix of the month part in period numbers, as in FY2023.M03.
     */
    private final static String PERIOD_FIX = "M";

    private static class InnerClass {
        private static DataGatherPeriodsBGM instance = new DataGatherPeriodsBGM();
    }

    public static DataGatherPeriodsBGM getInstance() {
        return InnerClass.instance;
    }

    private DataGatherPeriodsBGM() {
    }


    /**
     * 设置总账期间
     */
    public void setGlGatherPeriods(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectionScheme, DataGatherHandCallParam param) {
        //bgm期间对应的总账期间map
        Map<Long, String> glYearPeriodMap = collectionScheme.getGlGather().getEbGLYearPeriodMap();
        // The map is filled by getGlPeriods and set back on the GL gather, so an existing map
        // keeps its entries and gains new ones.
        if (glYearPeriodMap == null) {
            glYearPeriodMap = new HashMap<>(DataGatherCommon.initSize);
        }

        //bgm 期间（格式为 FY2023.M01）
        Set<String> yearPeriods;
        // Without a hand-call parameter the run is scheduled, so counting starts from the current
        // month; otherwise it starts from the period number passed in.
        if (excuteSchemeInfo.getHandCallParam() == null) {//自动执行方案
            //按当前日期，获取到预算开始期间
            yearPeriods = getBgmYearPeriodFromPeriodCount(excuteSchemeInfo.getFetchPeriod(), getEbYearPeriodByCurDate());
        } else {
            //页面传参控制的取数期间
            yearPeriods = getYearPeriodFromHandParams(excuteSchemeInfo.getFetchPeriod(), excuteSchemeInfo.getHandCallParam());
        }
        List<Long> glPeriods = getGlPeriods(yearPeriods, collectionScheme, glYearPeriodMap);
        collectionScheme.getGlGather().setPeriodIds(glPeriods);
        collectionScheme.getGlGather().setEbGLYearPeriodMap(glYearPeriodMap);
    }

    /**
     * 获取总账期间
     */
    private List<Long> getGlPeriods(Set<String> yearPeriods, DataGatherCollectScheme collectionScheme, Map<Long, String> yearPeriodMap) {
        List<Long> glPeriods = new ArrayList<>(DataGatherCommon.initSize);
        if (yearPeriods == null || yearPeriods.size() == 0) {
            return glPeriods;
        }

        // A budget period with no mapped ledger period yields id 0, which is still added to the
        // list, and key 0 in the map keeps the last such period; two budget periods sharing one
        // ledger id leave only the later one in the map.
        for (String ebYearPeriod : yearPeriods) {
            Long glPeriodId = getGlPeriodByYearPeriod(ebYearPeriod, collectionScheme);
            glPeriods.add(glPeriodId);
            yearPeriodMap.put(glPeriodId, ebYearPeriod);
        }
        return glPeriods;
    }

    /**
     * 获取总账期间
     *
     * @param yearPeriod 参数格式 ：fy2021.m01
     */
    private Long getGlPeriodByYearPeriod(String yearPeriod, DataGatherCollectScheme collectionScheme) {
        Long returns = 0L;
        if (collectionScheme == null || collectionScheme.getDimMpping() == null) {
            return returns;
        }
        Map<Long, String> periodMapping = collectionScheme.getDimMpping().getPeriodMapping();
        if (collectionScheme == null || periodMapping.size() == 0) {
            return returns;
        }

        // Linear, case-insensitive search by value; if several ledger periods map to the same
        // budget period, the first met in the map's iteration order wins.
        for (Map.Entry<Long, String> entry : periodMapping.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(yearPeriod)) {
                return entry.getKey();
            }
        }
        return returns;
    }

    /**
     * 按当前日期，获取到预算期间年期字符串（FYxxxx.Mxx格式）
     */
    private String getEbYearPeriodByCurDate() {
        Calendar localTime = Calendar.getInstance();
        int y = localTime.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added: March gives 3, formatted as M03.
        int m = localTime.get(Calendar.MONTH) + 1;

        return joinYearPeriod(y, m);
    }

    /**
     * 获取页面输入指定的bgm期间
     */
    private Set<String> getYearPeriodFromHandParams(Integer periodCount, DataGatherHandCallParam handParam) {
        // Returns null when no period number is given; getGlPeriods then treats it as no periods
        // and returns an empty list.
        if (handParam == null || handParam.getPeriodNum() == null) {
            return null;
        }

        String ebYearPeriod = handParam.getPeriodNum();

        return getBgmYearPeriodFromPeriodCount(periodCount, ebYearPeriod);
    }

    /**
     * 从起始期间向前取指定数量的期间，不跨年
     *
     * @param periodCount  期间数量
     * @param periodNumber 起始期间编码
     */
    private Set<String> getBgmYearPeriodFromPeriodCount(Integer periodCount, String periodNumber) {

        Set<String> returns = new HashSet<>(periodCount);
        if (periodNumber == null || periodNumber.isEmpty()) {
            return returns;
        }
        // Example: "FY2023.M03" splits on the dot into "FY2023" and "M03"; cutting the prefixes
        // gives year 2023 and period 3, combined as 2023.03.
        Integer year = Integer.valueOf(periodNumber.split("\\.")[0].substring("FY".length()));
        Integer period = Integer.valueOf(periodNumber.split("\\.")[1].substring(PERIOD_FIX.length()));
        double yearPeriod = year + period * 0.01;
        // Counts back one month per step and stops once the month reaches zero, so periods never
        // cross into the prior year: FY2023.M03 with a count of 5 gives M03, M02 and M01 only,
        // since 2023.01 drops to 2023.00 and the check breaks. The HashSet does not keep this
        // order.
        for (int i = 0; i < periodCount; i++) {
            // The month is recovered by rounding the fraction times 100, so 2023.02 gives 2.
            returns.add(joinYearPeriod((int) yearPeriod, (int) Math.round((yearPeriod - (int) yearPeriod) * 100)));
            yearPeriod -= 0.01;

            if (Math.round(yearPeriod * 100) % 100 == 0) {
                break;
            }
        }
        return returns;
    }

    /**
     * 根据年、期间，拼装为eb的年期
     */
    private String joinYearPeriod(int y, int m) {
        // Months below 10 get a leading zero: (2023, 3) gives FY2023.M03 and (2023, 11) gives
        // FY2023.M11.
        return String.format("%s.%s", "FY" + y, PERIOD_FIX + (m >= 10 ? String.valueOf(m) : "0" + m));
    }

    /**
     * 根据维度类型（bgm币种、bgm预算期间），获取执行方案上的对应维度
     *
     * @param dimKey           维度类型标记
     */
    public String getDimNumberFromSchema(String dimKey, DataGatherCollectScheme collectSchemeInfo, Long period) {
        String returns = "";
        // Switching on a null dimKey throws NullPointerException; other keys return the empty
        // string, and BudgetPeriod returns null for a ledger period missing from the map.
        switch (dimKey) {
            case "BudgetPeriod":
                returns = collectSchemeInfo.getGlGather().getEbGLYearPeriodMap().get(period);
                break;
            case "Currency":
                returns = collectSchemeInfo.getTargetCurrencyNumber();
                break;
			default:
				break;
        }
        return returns;
    }


    /**
     * 设置期间维度映射
     *
     * @param dimMpping 维度映射实体
     * @param dataRow   维度映射维护单据值
     */
    public void setPeriodMapping(DataGatherMappingDim dimMpping, DynamicObject dataRow, DataGatherHandCallParam param) {
        
        if (dataRow == null){
            return;
        }
        DynamicObject model = dataRow.getDynamicObject("model");
        if(model == null){
            return ;
        }
        Long modelId = model.getLong("id");
        if(IDUtils.isNull(modelId)){
            return ;
        }
        // The model cache resolves each budget period id to its member number.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<Long, String> periodMapping = new HashMap<>(DataGatherCommon.initSize);
        DynamicObjectCollection dt = (DynamicObjectCollection) dataRow.get("entityperiodmap");
        // Without the period entry collection the existing period mapping on dimMpping is not
        // replaced.
        if (dt == null) {
            DataGatherCommon.doLogWithTime(0L, "bgm-setPeriodMapping.dt = null ", LOG);
            return;
        }

        DataGatherCommon.doLogWithTime(0L, "bgm-setPeriodMapping.dt.count: " + dt.size(), LOG);

        for (int i = 0; i < dt.size(); i++) {
            Long acctperiodID = dt.get(i).getLong("accperiod.id");
            
            // Rows with a null budget period id, no member in the model cache, or an empty member
            // number are skipped; a ledger period repeated in a later row overwrites the earlier
            // number.
            Long budgetPeriodId = dt.get(i).getLong("budgetperiod_id");

            if (!IDUtils.isNull(budgetPeriodId)){
                Member member = modelCacheHelper
                        .getMember(SysDimensionEnum.BudgetPeriod.getNumber(), budgetPeriodId);
                if (member != null) {
                    String periodNumber = member.getNumber();
                    if (!StringUtils.isEmpty(periodNumber)) {
                        periodMapping.put(acctperiodID, periodNumber);
                    } 
                }
            }
        }

        dimMpping.setPeriodMapping(periodMapping);

    }

    /**
     * bgm的olap数据存储
     *
     * @param modelcache   模型缓存
     * @param datasetId    bgm中选中的数据集
     * @param datatotals   维度数值信息
     */
    protected void saveOlapBgm(IModelCacheHelper modelcache,
                               Long datasetId,
                               List<DataGatherDataSetEntity> datatotals) {
        if (datatotals == null || datatotals.size() == 0) {
            return;
        }

        List<IKDCell> cells = new ArrayList<>(16);
        // Dimension numbers in the dataset's order; each cell's member array follows this order.
        String[] dimensionNums = modelcache.getDimensionNums(datasetId);

        for (DataGatherDataSetEntity row : datatotals) {
            String ebDimStr = row.getEbdim();
            // ebdim is a serialized map from dimension number to member number; the lookup below
            // goes by key, so the parsed order does not decide the cell layout.
            LinkedHashMap<String, String> ebDimMapSort = ObjectSerialUtil.parseObject(ebDimStr, LinkedHashMap.class);

            Object fvalue = row.getValue();
            BigDecimal writeValue = BigDecimal.ZERO;
            // A value of any other type, including null, is written as zero.
            if (fvalue instanceof BigDecimal) {
                writeValue = (BigDecimal) fvalue;
            }

            String[] memberArr = getDimValueByDimOrd(dimensionNums, ebDimMapSort);

            IKDCell c = KDCell.of(memberArr, writeValue);
            cells.add(c);
        }

        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("DataGatherPeriodsBGM.saveOlapBgm");
        // The save context tags this write with the DataGather audit event and is set before the
        // save is opened.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataGather));
        // try-with-resources closes the save when the loop ends or throws.
        try (IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveData(modelcache.getModelobj(), dataSet, dimensionNums, ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
            for (IKDCell cell : cells) {
                shrekOlapSave.add(cell.getMeta().getNumber(), cell.getValue().getDecimal());
            }
        }
    }

    /**
     * 按域模型维度顺序，从eb的维度值map中取出对应的维度值
     *
     * @param allDimKey 域模型维度序列（维度字符串）
     * @param ebDimMap  eb预算模型，多个表的多条维度信息
     * @return 域模型维度值序列
     */
    private String[] getDimValueByDimOrd(String[] allDimKey, Map<String, String> ebDimMap) {
        // A null or empty map gives null rather than an array; otherwise each slot takes the
        // member for the dimension at that position, e.g. dimensions [Entity, Account] pick the
        // map's Entity then Account values, and a dimension absent from the map leaves null.
        if (ebDimMap == null || ebDimMap.size() == 0) {
            return null;
        }

        String[] returns = new String[allDimKey.length];
        for (int i = 0; i < allDimKey.length; i++) {
            returns[i] = ebDimMap.get(allDimKey[i]);
        }

        return returns;
    }

}

/*
 * Static helpers for budget adjustment bills. They build the list of custom dimensions a bill's
 * rows use, check balances against comparison rows, sort rows by period control type, and write or
 * reverse budget occupation in the cube. buildCustomDimInfo hands out the control keys
 * adjcustomdimN, which saveOccupationData2Olap later maps back to row fields, and
 * getRowCustomDimInfo narrows that list to one dataset. Balance queries run either once for all
 * rows or, through queryByPeriodType, once for each period type that isExitMixturePeriod finds.
 * Metadata comes from queries, ModelCacheContext or the passed cache helper, and the class keeps
 * no mutable state.
 */
package kd.epm.eb.business.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/**
 * 预算调整的公共方法
 */
public class AdjustHelper {

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private AdjustHelper() {
    }

    /**
     * 科目成员所属的数据集id，科目不存在时为 null
     */
    public static Long getDatasetId(Long accountId) {
        // With no account id there is nothing to look up, so no query is sent.
        if (accountId == null) {
            return null;
        }
        // A single row is enough because the lookup is by primary id; a deleted or unknown account
        // gives null here, and the caller skips that row.
        DynamicObject account = QueryServiceHelper.queryOne("epm_accountmembertree", "id,dataset.id",
                new QFilter("id", "=", accountId).toArray());
        return account == null ? null : account.getLong("dataset.id");
    }

    /**
     * The position of each name here is the position of the value in every addInfo call, and
     * getRowCustomDimInfo copies values back out by the same index. Adding or reordering a name
     * means changing both places.
     */
    private static final String[] CUSTOM_DIM_PROPS = {"controlkey", "number", "shortnumber", "name", "id", "defMemberId", "defMemberNum"};

    /**
     * 业务模型下的自定义维度：控件标识 adjcustomdim1、adjcustomdim2……按维度顺序，及编码、简码、名称和 id
     * （默认成员由调用方补充）。没有业务模型时取体系下全部自定义维度。
     */
    public static DynamicInfoCollection buildCustomDimInfo(Long modelId, Long bizModelId) {
        DynamicInfoCollection customDimInfo = new DynamicInfoCollection("customDimInfo--controlkey,number,shortnumber,name,id,defMemberId", CUSTOM_DIM_PROPS);
        // A null or zero model gives an empty but typed collection, so callers can still iterate
        // it and read its name.
        if (modelId == null || modelId == 0L) {
            return customDimInfo;
        }
        // Null means there is no business model filter, so every custom dimension of the model is
        // kept. An empty set instead would drop them all.
        Set<String> bizModelDims = null;
        if (bizModelId != null && bizModelId != 0L) {
            bizModelDims = new java.util.HashSet<>(16);
            for (Dimension dimension : ModelCacheContext.getOrCreate(modelId).getDimensionListByBusModel(bizModelId)) {
                bizModelDims.add(dimension.getNumber());
            }
        }
        QFilter filter = new QFilter("model", "=", modelId).and("issysdimension", "=", "0");
        // seq advances only for kept dimensions, so control keys stay consecutive. For example, if
        // dimensions A, B and C come back in dseq order and B is not in the business model, A gets
        // adjcustomdim1 and C gets adjcustomdim2.
        int seq = 1;
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "number,name,id,shortnumber", filter.toArray(), "dseq")) {
            if (bizModelDims != null && !bizModelDims.contains(dim.getString("number"))) {
                continue;
            }
            // Both default-member slots are left null here for the caller to fill.
            customDimInfo.addInfo("adjcustomdim" + seq++, dim.getString("number"), dim.getString("shortnumber"), dim.getString("name"),
                    dim.getString("id"), null, null);
        }
        return customDimInfo;
    }

    /**
     * 自定义维度中属于该数据集的那些（数据集为空时全部）。
     */
    public static DynamicInfoCollection getRowCustomDimInfo(DynamicInfoCollection customDims, Long modelId, Long datasetId) {
        DynamicInfoCollection rowCustomDims = new DynamicInfoCollection(customDims.getName(), CUSTOM_DIM_PROPS);
        // Without a dataset the map stays null and every custom dimension passes. modelId is only
        // read when a dataset is given.
        Map<String, Dimension> datasetDims = datasetId == null || datasetId == 0L ? null : ModelCacheContext.getOrCreate(modelId).getDimensionMap(datasetId);
        for (DynamicInfoCollection.InfoObject info : customDims.getValues()) {
            if (datasetDims != null && !datasetDims.containsKey((String) info.getValueByPropName("number"))) {
                continue;
            }
            // Each kept entry is copied value by value in CUSTOM_DIM_PROPS order, so the result
            // has the same shape as customDims.
            Object[] values = new Object[CUSTOM_DIM_PROPS.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = info.getValueByPropName(CUSTOM_DIM_PROPS[i]);
            }
            rowCustomDims.addInfo(values);
        }
        return rowCustomDims;
    }

    /**
     * 数据集是否有往来组织维度。
     */
    public static boolean isHasInternalCompany(Long modelId, Long datasetId) {
        // A missing model or dataset answers false without touching the cache.
        if (modelId == null || datasetId == null) {
            return false;
        }
        return ModelCacheContext.getOrCreate(modelId).getDimensionMap(datasetId).containsKey(SysDimensionEnum.InternalCompany.getNumber());
    }

    /**
     * 余额与比较行的维度成员是否一致：组织、科目、期间、年度、数据类型、变动类型、版本、币别、度量和各自定义维度
     * （比较行没有值的维度不比）。
     */
    public static boolean isDimMemberSame(IBudgetBalance budgetBalance, CompareDataPojo compareDataPojo, DynamicInfoCollection customDims) {
        // Insertion order fixes the order of comparison, so the first mismatching dimension in
        // this order ends the check.
        Map<String, String> members = new LinkedHashMap<>(16);
        members.put(SysDimensionEnum.Entity.getNumber(), compareDataPojo.getOrgnumber());
        members.put(SysDimensionEnum.Account.getNumber(), compareDataPojo.getAccountNumber());
        members.put(SysDimensionEnum.Period.getNumber(), compareDataPojo.getPreiod());
        members.put(SysDimensionEnum.Year.getNumber(), compareDataPojo.getYearNumber());
        members.put(SysDimensionEnum.DataType.getNumber(), compareDataPojo.getDatatypeNumber());
        members.put(SysDimensionEnum.ChangeType.getNumber(), compareDataPojo.getChangetypeNumber());
        members.put(SysDimensionEnum.Version.getNumber(), compareDataPojo.getVersionNumber());
        members.put(SysDimensionEnum.Currency.getNumber(), compareDataPojo.getCurrencyNumber());
        members.put(SysDimensionEnum.Metric.getNumber(), compareDataPojo.getMetricNumber());
        // Custom dimensions are compared only when both the row's member map and the dimension
        // list exist. A dimension absent from the row's map yields null and is skipped below.
        if (compareDataPojo.getCustomdimMemberMap() != null && customDims != null) {
            for (Object dimNumber : customDims.getAllValOfOneProp("number")) {
                members.put((String) dimNumber, compareDataPojo.getCustomdimMemberMap().get((String) dimNumber));
            }
        }
        for (Map.Entry<String, String> entry : members.entrySet()) {
            // A null value means the comparison row does not constrain that dimension, so it
            // matches any balance member.
            if (entry.getValue() == null) {
                continue;
            }
            Member member = budgetBalance.getMember(true, entry.getKey());
            // A balance with no member for a dimension the row does set counts as different.
            if (member == null || !entry.getValue().equals(member.getNumber())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 收集各行期间的控制方式（月、季、半年、年）到 types，期间类型多于一种时为混合期间。
     */
    public static boolean isExitMixturePeriod(List<Map<String, String>> dimList, Collection<String> types) {
        for (Map<String, String> dims : dimList) {
            String period = dims.get(SysDimensionEnum.Period.getNumber());
            // Rows that have no Period value fall back to the BudgetPeriod value. Rows with
            // neither are left out of the type count.
            if (period == null) {
                period = dims.get(SysDimensionEnum.BudgetPeriod.getNumber());
            }
            if (period == null) {
                continue;
            }
            String type;
            // The half-year prefixes are tested first because "Q_HF..." also starts with "Q_".
            // Testing quarter first would classify it as a quarter. Anything matching no prefix is
            // counted as year.
            if (period.startsWith("M_HF") || period.startsWith("Q_HF") || period.startsWith("HF_")) {
                type = BgControlSettingTypeEnum.HALFYEAR.getNumber();
            } else if (period.startsWith("M_Q") || period.startsWith("Q_")) {
                type = BgControlSettingTypeEnum.QUARTER.getNumber();
            } else if (period.startsWith("M_M")) {
                type = BgControlSettingTypeEnum.MONTH.getNumber();
            } else {
                type = BgControlSettingTypeEnum.YEAR.getNumber();
            }
            // The collection may already hold types from the caller, and those count toward the
            // result too. Each type is added once, so two rows of the same type still give a size
            // of 1.
            if (!types.contains(type)) {
                types.add(type);
            }
        }
        return types.size() > 1;
    }

    /**
     * 业务模型调整单的预算占用写入（提交）或冲回（撤销提交）：分录中小于 0 的金额按科目所属数据集，
     * 以审计线索 BudgetOccupation 累加写入立方体；提交取调整金额，撤销提交取已提交金额的相反数。
     * 单据（年度）与分录（预算期间、期间、度量）未给出的维度与单据读预算数相同：情景取 NoScenario，其余取该行预算数
     * 所在单元格的成员，没有预算数时取该维度的空成员。
     */
    public static void saveOccupationData2Olap(DynamicObject billObj, IModelCacheHelper cacheHelper, boolean isSubmit) {
        // Without the bill or the cache there is nothing to write, and the method returns
        // silently.
        if (billObj == null || cacheHelper == null) {
            return;
        }
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("adjdetailentity");
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Long modelId = cacheHelper.getModelobj().getId();
        DynamicObject bizModel = billObj.getDynamicObject("bizmodel");
        Long bizModelId = bizModel == null ? null : bizModel.getLong("id");
        DynamicInfoCollection customDims = buildCustomDimInfo(modelId, bizModelId);
        Map<String, String> headMembers = new HashMap<>(8);
        putNumber(headMembers, SysDimensionEnum.DataType.getNumber(), billObj.getDynamicObject("datatype"));
        putNumber(headMembers, SysDimensionEnum.ChangeType.getNumber(), billObj.getDynamicObject("changetype"));
        putNumber(headMembers, SysDimensionEnum.Version.getNumber(), billObj.getDynamicObject("version"));
        putNumber(headMembers, SysDimensionEnum.Currency.getNumber(), billObj.getDynamicObject("currency"));
        // Year is taken from the bill head only when the bill type has that field. Otherwise it is
        // left for the cube lookup or the dimension's none member.
        if (billObj.containsProperty("year")) {
            putNumber(headMembers, SysDimensionEnum.Year.getNumber(), billObj.getDynamicObject("year"));
        }
        // Every written cell carries this audit trail member. putBudgetMembers filters its read by
        // the display audit trail instead, so this value never affects which budget cell is found.
        headMembers.put(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
        // On submit the adjustment amount is written; on unsubmit the previously submitted amount
        // is taken and negated below.
        String valueField = isSubmit ? "adjustdata" : "submitvalue";
        // dataset to the cells' member key to the cell
        Map<Long, Map<String, IKDCell>> datasetCells = new LinkedHashMap<>(4);
        for (DynamicObject row : rows) {
            BigDecimal value = row.getBigDecimal(valueField);
            // Only negative amounts occupy budget. Zero, positive, empty amounts and rows without
            // an account are skipped.
            if (value == null || value.compareTo(BigDecimal.ZERO) >= 0 || row.getDynamicObject("account") == null) {
                continue;
            }
            Long datasetId = getDatasetId(row.getDynamicObject("account").getLong("id"));
            if (datasetId == null) {
                continue;
            }
            // Each row starts from a fresh copy of the head members, so one row's entity or custom
            // members never leak into the next.
            Map<String, String> members = new HashMap<>(headMembers);
            putNumber(members, SysDimensionEnum.Entity.getNumber(), row.getDynamicObject("entity"));
            putNumber(members, SysDimensionEnum.Account.getNumber(), row.getDynamicObject("account"));
            // These fields are read only when the row type has them; a missing field leaves the
            // dimension for the lookup below.
            for (String[] field : new String[][]{{"budgetperiod", SysDimensionEnum.BudgetPeriod.getNumber()}, {"period", SysDimensionEnum.Period.getNumber()},
                    {"metric", SysDimensionEnum.Metric.getNumber()}}) {
                if (row.containsProperty(field[0])) {
                    putNumber(members, field[1], row.getDynamicObject(field[0]));
                }
            }
            for (DynamicInfoCollection.InfoObject customDim : customDims.getValues()) {
                String controlKey = customDim.getValueByPropName("controlkey");
                // The row field name is the control key minus its first three letters, for example
                // adjcustomdim2 becomes customdim2.
                putNumber(members, customDim.getValueByPropName("number"), row.getDynamicObject(controlKey.substring(3)));
            }
            String[] dims = cacheHelper.getDimensionNums(datasetId);
            Map<String, Dimension> dimensions = cacheHelper.getDimensionMap(datasetId);
            // Scenario is fixed before the lookup, so it acts as a filter there and is never taken
            // from the found cell.
            members.put(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
            // This fills only dimensions still missing, from the first budget cell matching the
            // known members.
            putBudgetMembers(members, dims, billObj, cacheHelper);
            String[] numbers = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                numbers[i] = members.get(dims[i]);
                // A dimension still unresolved after the lookup takes that dimension's none
                // member, so every position of the cell key is filled.
                if (numbers[i] == null) {
                    numbers[i] = dimensions.get(dims[i]).getNoneNumber();
                }
            }
            // Example: submitting an adjustdata of -500 writes -500; unsubmitting with a
            // submitvalue of -500 writes +500, which cancels it under additive save.
            BigDecimal amount = isSubmit ? value : value.negate();
            Map<String, IKDCell> cells = datasetCells.computeIfAbsent(datasetId, k -> new LinkedHashMap<>(16));
            // Rows with the same member combination share one key, so their amounts are summed
            // into a single cell. For example, -300 and -200 become one cell of -500.
            String key = String.join("!", numbers);
            IKDCell old = cells.get(key);
            if (old != null) {
                amount = amount.add(old.getValue().getDecimal());
            }
            cells.put(key, KDCell.of(numbers, amount));
        }
        // Each dataset is saved in its own request, under the business model that the cache maps
        // to that dataset.
        datasetCells.forEach((datasetId, cells) -> new OlapServiceCaller().saveByAdd(
                KDOlapRequestUtils.of(modelId, cacheHelper.getBusModelByDataSet(datasetId), datasetId, new ArrayList<>(cells.values()))));
    }

    /**
     * 单据读预算数时未指定的维度（如度量、预算期间）取该行预算数所在单元格的成员：按单据读预算数的成员
     * （审计线索取调整参数的显示审计线索）查询立方体，取第一个有值的单元格。
     */
    private static void putBudgetMembers(Map<String, String> members, String[] dims, DynamicObject billObj, IModelCacheHelper cacheHelper) {
        // Every known member becomes a filter and every unknown dimension becomes an output
        // dimension, in the order collected in open.
        Long modelId = cacheHelper.getModelobj().getId();
        SelectCommandInfo read = new SelectCommandInfo();
        List<String> open = new ArrayList<>(4);
        for (String dim : dims) {
            // Audit trail is tested before members.containsKey, so the head's BudgetOccupation
            // member is not used as a read filter.
            if (SysDimensionEnum.AuditTrail.getNumber().equals(dim)) {
                read.addFilter(dim, new String[]{ControlParamsSettingUtil.getAuditTrailShow(modelId, billObj.getString("billtype"),
                        ModelUtil.isEbOrBgModel(modelId))});
            } else if (members.containsKey(dim)) {
                read.addFilter(dim, new String[]{members.get(dim)});
            } else {
                open.add(dim);
            }
        }
        // When nothing is unknown, no cube query is made.
        if (open.isEmpty()) {
            return;
        }
        read.addDims(open.toArray(new String[0]));
        read.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // Only the keys of the result are used; the money measure is requested so the query
        // returns cells that hold data.
        Iterator<String> cells = EbOlapServiceHelper.queryData(read, cacheHelper.getModelobj().getNumber()).keySet().iterator();
        if (cells.hasNext()) {
            // The first key's parts are assigned to the open dimensions in the order they were
            // added. If the query returns nothing, those dimensions stay unset.
            String[] numbers = cells.next().split(EbOlapServiceHelper.OLAPDATASEPARATION);
            for (int i = 0; i < open.size(); i++) {
                members.put(open.get(i), numbers[i]);
            }
        }
    }

    /**
     * A null member or a member without a number leaves any existing entry unchanged, so an empty
     * row field never erases a head value.
     */
    private static void putNumber(Map<String, String> members, String dimNumber, DynamicObject member) {
        if (member != null && member.getString("number") != null) {
            members.put(dimNumber, member.getString("number"));
        }
    }

    /**
     * 体系（非业务模型）的余额：各行维度成员按 types 中的控制方式一次查询。
     */
    public static Collection<IBudgetBalance> getAllIbCollection(Long modelId, List<Map<String, String>> dimList, Collection<String> types,
                                                                List<CompareDataPojo> compareDataPojoList, String formType) {
        // All rows are queried in one call with the caller's types, as found by
        // isExitMixturePeriod.
        return new BgControlCallerImpl().queryBalance(modelId, dimList, types, false);
    }

    /**
     * 业务模型的余额：各行维度成员按 types 中的控制方式一次查询。
     */
    public static Collection<IBudgetBalance> getBgmAllIbCollection(Long modelId, Long bizModelId, List<Map<String, String>> dimList, Collection<String> types,
                                                                   List<CompareDataPojo> compareDataPojoList, String formType) {
        // Same as getAllIbCollection, but the query is scoped to the given business model.
        return new BgControlCallerImpl().queryBalance(modelId, dimList, types, false, bizModelId);
    }

    /**
     * 混合期间时体系（非业务模型）的余额：每种期间的行按各自的控制方式分别查询。
     */
    public static Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> dimList, Collection<String> types,
                                                          List<CompareDataPojo> compareDataPojoList, String formType) {
        // Each period type's rows go into a separate query, and the results are appended in the
        // order the types first appear.
        return queryByPeriodType(dimList, (rows, type) -> new BgControlCallerImpl().queryBalance(modelId, rows, type, false));
    }

    /**
     * 混合期间时业务模型的余额：每种期间的行按各自的控制方式分别查询。
     */
    public static Collection<IBudgetBalance> queryBgmBalance(Long modelId, Long bizModelId, List<Map<String, String>> dimList, Collection<String> types,
                                                             List<CompareDataPojo> compareDataPojoList, String formType) {
        // The business model version of queryBalance; the grouping is the same and only the query
        // call differs.
        return queryByPeriodType(dimList, (rows, type) -> new BgControlCallerImpl().queryBalance(modelId, rows, type, false, bizModelId));
    }

    private static Collection<IBudgetBalance> queryByPeriodType(List<Map<String, String>> dimList,
                                                                BiFunction<List<Map<String, String>>, Collection<String>, Collection<IBudgetBalance>> query) {
        // A LinkedHashMap keeps the groups in the order their type first appears among the rows.
        Map<String, List<Map<String, String>>> rowsByType = new LinkedHashMap<>(4);
        for (Map<String, String> dims : dimList) {
            List<String> type = new ArrayList<>(1);
            // Classifying one row at a time puts at most one type into the list.
            isExitMixturePeriod(Collections.singletonList(dims), type);
            // A row with neither Period nor BudgetPeriod gives no type and is queried as a month
            // row.
            rowsByType.computeIfAbsent(type.isEmpty() ? BgControlSettingTypeEnum.MONTH.getNumber() : type.get(0), k -> new ArrayList<>(16)).add(dims);
        }
        List<IBudgetBalance> balances = new ArrayList<>(dimList.size());
        // Each group's query receives only its own type, so rows of different types never share a
        // control mode.
        rowsByType.forEach((type, rows) -> balances.addAll(query.apply(rows, Collections.singletonList(type))));
        return balances;
    }
}

/*
 * Drives the edit form of a budget adjustment bill: it fills header defaults (data type, change
 * type, adjustment rule and its periods), narrows member pickers by the chosen business model and
 * adjustment rule, and loads current budget amounts and balances into the rows. Rows live in two
 * entries: entryentity, with adj-prefixed dimension fields and numbered per-period columns, and
 * adjdetailentity, with one period per row and unprefixed fields. Budget figures come from one
 * OLAP query per distinct dimension combination, summed into maps keyed by period and member
 * numbers joined with "!!". Loading needs a complete header (billHeadOver), and the steps share
 * the entryEntityKeys list and page-cache entries such as customDimsInfoCache and CompletedRowNum.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustImpExpUtil;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 调整单编辑插件
 **/
public class OverallBudgetAdjustPlugin extends BaseEbAdjustBillEditPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // Dimension keys of a row, in the order used to build "!!"-joined member keys. entryentity
        // fields are named "adj"+key, while adjdetailentity fields use the key itself. The
        // non-custom keys also serve as OLAP dimension numbers and as lookup keys into maps filled
        // from SysDimensionEnum numbers, so they must match those numbers. updateDataAfterOpen
        // inserts BudgetPeriod at position 0 for a while and removes it again.
        this.entryEntityKeys = new ArrayList<>(Arrays.asList("Entity",
                "Account", "Metric",
                "customdim1", "customdim2", "customdim3", "customdim4", "customdim5",
                "customdim6", "customdim7", "customdim8", "customdim9", "customdim10",
                "customdim11", "customdim12", "customdim13", "customdim14", "customdim15",
                "customdim16", "customdim17", "customdim18", "customdim19", "customdim20"));
        // Field names of one period group in the detail entry, with budgetperiod as the field that
        // holds the group's period.
        this.periodGroupKeys = new String[]{"budgetperiod", "budgetdata", "adjustdata", "finaldata", "adjexplain"};
        this.periodKey = "budgetperiod";

    }

    @Override
    public void setF7Visible() {
        // Switches the header to the multi-period picker budgetperiods and the business model
        // field, hiding year and multperiod.
        getView().setVisible(false, "year", "multperiod");
        getView().setVisible(true, "bizmodel", "budgetperiods");
        // 预算管理模型隐藏业务模型字段
        Long id = getModelId();
        // The hide runs after the show above, so for such models bizmodel ends up hidden.
        boolean isBG = AdjustUtil.isBGModel(id);
        if (isBG) {
            getView().setVisible(false, "bizmodel");
        }
    }

    @Override
    public boolean needResponseTheChanged() {
        return super.needResponseTheChanged();
    }

    /**
     * Returns true only when all six header fields (bizmodel, datatype, budgetperiods, version,
     * changetype, currency) are set, and in that case also switches change handling on. An
     * incomplete header returns false without resetting the flag, so an earlier true state stays
     * as it was.
     */
    @Override
    public boolean billHeadOver() {
        IDataModel datamodel = getModel();
        if (null != datamodel.getValue("bizmodel") && null != datamodel.getValue("datatype") && null != datamodel.getValue("budgetperiods") && null != datamodel.getValue("version") && null != datamodel.getValue("changetype") && null != datamodel.getValue("currency")) {
            this.setResponseTheChanged(true);
            return true;
        }
        return false;
    }

    /**
     * Picks the default data type: the member numbered Budget when it is a leaf, otherwise its
     * direct leaf child with the lowest seq. The choice is written only when the current user has
     * write permission on it; a null permission set counts as no restriction, and a denied or
     * missing choice clears datatype. Any failure here, such as a missing Budget member, is
     * rethrown as KDBizException with the original cause in the message.
     */
    @Override
    public void setDefDataTypeMember(Long modelId) {
        try {
            if (IDUtils.isNull(modelId)) {
                return;
            }
            // 获取默认的数据类型成员
            Dimension dataTypes = ModelCacheContext.getOrCreate(modelId)
                    .getModelobj()
                    .getDimension(SysDimensionEnum.DataType.getNumber());

            Member budget = dataTypes.getMember("Budget");
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.DataType.getNumber(), this.getModelId(),
                    this.getBizModelId(), DataPermTypeEnum.WRITE, true);

            if (budget.isLeaf()) {
                if(writePermMembIds != null && !writePermMembIds.contains(budget.getId())){
                    this.getModel().setValue("datatype", null);
                }else {
                    this.getModel().setValue("datatype", budget.getId());
                }
            } else {
                // 获取默认的数据类型成员
                List<Member> leafMembers = new ArrayList<>(dataTypes.getLeafMembers());
                long budgetId = budget.getId();
                // getLeafMembers returns leaves of the whole dimension, so keeping those whose
                // parent is Budget leaves only its direct leaf children. For example, Budget with
                // leaf children of seq 3 and seq 1 picks the seq 1 child after the sort.
                leafMembers.removeIf(p -> budgetId != p.getParentId());

                leafMembers.sort(Comparator.comparingInt(BaseCache::getSeq));
                if (leafMembers.size() > 0) {
                    if(writePermMembIds != null && !writePermMembIds.contains(leafMembers.get(0).getId())){
                        this.getModel().setValue("datatype", null);
                    }else {
                        this.getModel().setValue("datatype", leafMembers.get(0).getId());
                    }
                } else {
                    this.getModel().setValue("datatype",null);
                }
            }
        } catch (Exception e) {
            throw new KDBizException(
                    ResManager.loadResFormat("获取默认的数据类型成员-预算数失败%1", "OverallBudgetAdjustPlugin_new_01", "epm-eb-formplugin", e.getCause()));

        }
    }

    /**
     * Defaults change type to the model's member numbered CurrentPeriod, and fails with a business
     * exception when the model has none. Write permission is checked as for data type, and the
     * field is cleared when it is denied. A null model id leaves the field untouched.
     */
    @Override
    public void setDefChangeTypeMember(Long modelId) {
        // 变动类型默认值为本期
        if (modelId != null) {
            QFBuilder qb = new QFBuilder("model", "=", modelId);
            qb.add("number", "=", "CurrentPeriod");
            DynamicObject memberObj = QueryServiceHelper.queryOne("epm_changetypemembertree", "id", qb.toArray());
            if (memberObj == null) {
                throw new KDBizException(ResManager.loadKDString("获取默认的变动类型成员-本期失败", "BaseEbAdjustBillEditPlugin_1", "epm-eb-formplugin"));
            }
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.ChangeType.getNumber(), this.getModelId(),
                    this.getBizModelId(), DataPermTypeEnum.WRITE, true);
            if(writePermMembIds != null && !writePermMembIds.contains(memberObj.get("id"))){
                this.getModel().setValue("changetype", null);
            }else {
                this.getModel().setValue("changetype", memberObj.get("id"));
            }
        }
    }

    /**
     * Builds effective and expiry dates for every selected period in selection order, so the list
     * holds two dates per period that has a record in epm_bperiodmembertree: [eff1, exp1, eff2,
     * exp2, ...]. Periods with no record add nothing. One query runs per period.
     */
    @Override
    public List<Date> getPeriodDateList() {
        List<Date> periodDateList = new ArrayList<>(16);
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("budgetperiods");
        for (DynamicObject period : periods) {
            Long baseDataId = period.getLong("fbasedataid.id");
            String periodNumber = period.getString("fbasedataid.number");
            // The year comes from characters 2 to 5 of the period number. For example, if those
            // characters read 2024 and effmonth and effday are 1, the date is 2024/1/1. A number
            // shorter than six characters throws StringIndexOutOfBoundsException.
            String year = periodNumber.substring(2, 6);
            DynamicObject periodDim = QueryServiceHelper.queryOne("epm_bperiodmembertree",
                    "effmonth,effday,expmonth,expday",
                    new QFilter[]{new QFilter("model", "=", getModelId()),
                            new QFilter("id", "=", baseDataId)});
            if (periodDim == null) {
                continue;
            }
            String effMonth = periodDim.getString("effmonth");
            String effDay = periodDim.getString("effday");
            String expMonth = periodDim.getString("expmonth");
            String expDay = periodDim.getString("expday");

            try {
                // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls
                // over instead of failing. Only text that cannot be parsed at all becomes a
                // KDBizException.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                Date effDate = dateFormat.parse(year + "/" + effMonth + "/" + effDay);
                periodDateList.add(effDate);
                Date expDate = dateFormat.parse(year + "/" + expMonth + "/" + expDay);
                periodDateList.add(expDate);
            } catch (ParseException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        return periodDateList;

    }

    @Override
    public DynamicInfoCollection getCustomDimsInfo() {
        return AdjustHelper.buildCustomDimInfo(this.getModelId(), this.getBizModelId());
    }

    @Override
    public void setFormShowParameter(FormShowParameter formShowParameter) {
        formShowParameter.setFormId("bgm_adjustproject");
        formShowParameter.setCustomParam("bizmodelId", this.getBizModelId());
        formShowParameter.setCustomParam("isBgm", true);
    }

    /**
     * Dispatches the check by form type: "1" goes to CheckAdjustment.bgmIsAdjustment and "2" to
     * CheckAdjust.bgmIsAdjust. Any other type returns false without checking.
     */
    @Override
    public boolean checkAdjustment(String itemClickBar) {
        IDataModel dataModel = this.getModel();
        DynamicInfoCollection customDimsInfoCache = this.getCustomDimsInfoCache();
        if (this.getFormType().equals("1")) {
            return CheckAdjustment.bgmIsAdjustment(dataModel, customDimsInfoCache, getView(), itemClickBar, this.getFormType());
        } else if (this.getFormType().equals("2")) {
            return CheckAdjust.bgmIsAdjust(dataModel, customDimsInfoCache, getView(), itemClickBar, this.getFormType());
        }
        return false;
    }

    /**
     * Sets up each picker before it opens. Rule filters are added first for every field except
     * bizmodel and adjustrule, because setAdjustRuleFilter also fills datasetList, which the
     * adjaccount branch reads later. Most branches then hand the collected filters to a member F7
     * limited to leaf, non-root members of the matching dimension.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);

        int row = e.getRow();
        Long modelId = this.getModelId();
        String propName = e.getProperty().getName();
        ListShowParameter showP = (ListShowParameter) e.getFormShowParameter();
       // 数据过滤
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        List<Long> datasetList = new ArrayList<>(16);
        // A rule id of 0 means no rule is selected, and then no rule filter is added.
        if (!"bizmodel".equalsIgnoreCase(propName) && !"adjustrule".equalsIgnoreCase(propName)) {
            Long ruleId = getAdjustRuleId();
            if (ruleId != 0) {
                this.setAdjustRuleFilter(qs, propName, ruleId, row, datasetList);
            }
        }
        // 根据字段进行填充
        if ("bizmodel".equals(propName)) {
            qs.add(new QFilter("model", "=", modelId));
        } else if ("datatype".equals(propName)) {
            //获取数据类型成员为预算及其子节点
            qs.add(new QFilter("longnumber", "like", "DataType!Budget%"));
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.DataType.getNumber()), ListSelectedRow.class.getName());
            f7Param.setOnlySelLeaf(true);
            f7Param.setBusModelId(getBizModelId());
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.addCustomFilter(qs);
            f7Param.setCanSelectRoot(false);
            NewF7Utils.openF7(e, f7Param);
        } else if ("adjustrule".equals(propName)) {
            // Rules belong to a business model, so opening the rule picker before one is chosen is
            // refused with an error.
            if (getBizModelId() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择业务模型。",
                    "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            // Only enabled rules of this model and business model qualify. A rule must be general
            // (billtype 0) or made for the current form type. It must also be assigned to everyone
            // (assigntype 0) or have a userid text that contains the current user id as a
            // substring.
            qs.add(new QFilter("model", "=", getModelId()));
            qs.add(new QFilter("bizmodel", "=", getBizModelId()));
            qs.add(new QFilter("rulestate", "=", "1"));
            qs.add(new QFilter("billtype", "=", "0").or(new QFilter("billtype", "=", this.getFormType())));
            qs.add(new QFilter("assigntype", "=", "0").or(new QFilter("userid", "like", "%" + UserUtils.getUserId() + "%")));
        } else if ("adjentity".equals(propName)) {
            if (getBizModelId() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择业务模型。",
                    "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            // The RatePreset entity member is never offered for adjustment rows.
            qs.add(new QFilter("number", "!=", "RatePreset"));
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            f7Param.setOnlySelLeaf(true);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.addCustomFilter(qs);
            f7Param.setCanSelectRoot(false);
            NewF7Utils.openF7(e, f7Param);
        } else if ("adjaccount".equals(propName)) {
            showP.setCustomParam("account", "adjaccount");

            if (getBizModelId() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择业务模型。",
                    "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Account.getNumber()), ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            // 科目按调整规则的数据集过滤，未配置时取业务模型的数据集
            if (!datasetList.isEmpty()) {
                f7Param.setDatasetIds(datasetList);
            } else {
                f7Param.setDatasetIds(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(f7Param.getBusModelId()));
            }
            f7Param.setOnlySelLeaf(true);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.addCustomFilter(qs);
            f7Param.setCanSelectRoot(false);
            NewF7Utils.openF7(e, f7Param);
        }else if ("adjmetric".equals(propName)) {
            if (getBizModelId() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择业务模型。",
                    "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Metric.getNumber()), ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            f7Param.setOnlySelLeaf(true);
            f7Param.addCustomFilter(qs);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.setCanSelectRoot(false);
            NewF7Utils.openF7(e, f7Param);
        } else if (propName.contains("customdim")) {
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, getCurrentDimNum(propName)), ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            f7Param.setOnlySelLeaf(true);
            f7Param.addCustomFilter(qs);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.setCanSelectRoot(false);
            NewF7Utils.openF7(e, f7Param);
        } else {
            if (!"model".equals(propName)) {
                QFilter _filter = getDimQFilter(propName);
                if (_filter != null) {
                    qs.add(_filter);
                }
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, getCurrentDimNum(propName)), ListSelectedRow.class.getName());
                f7Param.setBusModelId(getBizModelId());
                if ("budgetperiods".equals(propName)){
                    f7Param.setMultiSelect(true);
                }
                f7Param.addCustomFilter(qs);
                f7Param.setOnlySelLeaf(true);
                f7Param.setCanSelectRoot(false);
                NewF7Utils.openF7(e, f7Param);
            } else {
                qs.add(ModelUtil.getModelQfilterByApp(getView()));
            }
        }
    }

    @Override
    public void setRowEntity(DynamicObjectCollection entryWin, int count) {
        // Change handling is switched off before rows are added and is not switched back on here,
        // so the values set below are written while it is off.
        this.setResponseTheChanged(false);
        for (DynamicObject dynamicObject : entryWin) {
            // 逐行添加分录
            int row = this.getModel().createNewEntryRow("entryentity");
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", row);
            rowEntity.set("adjentity", dynamicObject.get("adjentity"));
            rowEntity.set("adjaccount", dynamicObject.get("adjaccount"));
            rowEntity.set("adjmetric", dynamicObject.get("adjmetric"));
            // count is the number of custom dimension fields to copy, adjcustomdim1 up to
            // adjcustomdimN; a count of 0 copies none.
            if (count > 0) {
                for (int i = 1; i <= count; i++) {
                    rowEntity.set("adjcustomdim" + i, dynamicObject.get("adjcustomdim" + i));
                }
            }
        }
    }

    /**
     * Refreshes budget amounts, and optionally balances, for the given completed rows of
     * entryentity. getAllAdjustData seeds a zero entry for each period and row combination. Each
     * distinct dimension combination then runs one OLAP query whose cells are summed into those
     * entries. Finally the sums are written to the numbered adjbudgetdata columns.
     */
    @Override
    public void changeBudgetDataForRow(List<Object> periodNums, Set<Integer> completedRowNums) {
        DynamicInfoCollection customDims = this.getCustomDimsInfoCache();
        Map<String, Object> allAdjustData = getAllAdjustData(customDims, periodNums, completedRowNums);
        List<String> headDimKeys = new ArrayList<>(16);
        Collections.addAll(headDimKeys, "DataType", "Version",
                "BudgetPeriods", "ChangeType", "Currency");
        Map<String,Set<String>> allDimMembNums = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
        // The header member numbers collected into allDimMembNums are applied as filters to every
        // row query below.
        setHeadDimNumbers(headDimKeys, allDimMembNums, qfBuilder);
        Set<String> rowDims = new HashSet<>(completedRowNums.size());
        for (Integer i : completedRowNums) {
            DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", i);
            String entityNumber = rowObj.getString("adjentity.number");
            String accountNumber = rowObj.getString("adjaccount.number");
            String metricNumber = rowObj.getString("adjmetric.number");
            // Rows missing entity, account or metric are skipped and keep their current budget
            // values.
            if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(accountNumber) || StringUtils.isEmpty(metricNumber)) {
                continue;
            }

            Map<String, String> sysDimMap = new HashMap<>(3);
            sysDimMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            sysDimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            sysDimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
            // 不允许科目为空
            String adjAccountId = rowObj.getString("adjaccount.id");
            if (StringUtils.isEmpty(adjAccountId)) {
                continue;
            }

            // currRowDims only prevents repeated queries: rows with the same entity, account,
            // metric and enabled custom members share one OLAP query. For example, rows 2 and 5
            // that both read E1!!A1!!M1 are queried once.
            StringBuilder currRowDims = new StringBuilder();
            currRowDims.append(entityNumber).append("!!").append(accountNumber)
                    .append("!!").append(metricNumber);

            Long datasetId = AdjustHelper.getDatasetId(Long.valueOf(adjAccountId));
            DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
            List<Object> customDimCtlKeys = rowCustomDim.getAllValOfOneProp("controlkey");
            if (customDimCtlKeys != null && customDimCtlKeys.size() > 0) {
                for (Object customDimKey : customDimCtlKeys) {
                    String customDimVal = rowObj.getString(customDimKey + ".number");
                    currRowDims.append("!!").append(customDimVal);
                }
            }

            if(rowDims.contains(currRowDims.toString())){
                continue;
            }else {
                rowDims.add(currRowDims.toString());
            }

            // 获取olap 预算数据
            SelectCommandInfo commandInfo = new SelectCommandInfo();
            allDimMembNums.forEach((dimNum, memberNums) -> {
                commandInfo.addFilter(dimNum, memberNums.toArray(new String[1]));
            });
            // BudgetPeriod is requested as a result dimension, so the returned cells differ by
            // period, which is the first segment of every accumulator key.
            commandInfo.addDims(new String[]{"BudgetPeriod"});

            // The audit trail is fixed to the member configured for this model and form type, so
            // only that trail's amounts are summed.
            commandInfo.addFilter(SysDimensionEnum.AuditTrail.getNumber(), new String[]{ControlParamsSettingUtil
                    .getAuditTrailShow(this.getModelId(), this.getFormType(), ModelUtil.isBGModel(this.getModelId()))});
            commandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});

            // A system key filters to the row's single member. A custom key is used only when its
            // adj field is enabled for the row's dataset and filled; it then filters to that
            // member under the dimension number looked up from its control key. An empty custom
            // field adds neither a filter nor a result dimension.
            for (String dimKey : entryEntityKeys) {
                if (dimKey.startsWith("customdim")) {
                    String customDimKey = "adj" + dimKey;
                    if (customDimCtlKeys != null && !customDimCtlKeys.contains(customDimKey)) {
                        continue;
                    }
                    String customDimNum = rowObj.getString(customDimKey + ".number");
                    if (StringUtils.isNotEmpty(customDimNum)) {
                        String customDimName = (String) rowCustomDim.getValOfOnePropByAnotherProp("number", "controlkey", customDimKey);
                        commandInfo.addFilter(customDimName, new String[]{customDimNum});
                        commandInfo.addDims(new String[]{customDimName});
                    }
                } else {
                    commandInfo.addFilter(dimKey, new String[]{sysDimMap.get(dimKey)});
                    commandInfo.addDims(new String[]{dimKey});
                }
            }
            // 判断数据集是否存在内部公司维度
            if(AdjustHelper.isHasInternalCompany(getModelId(),datasetId)){
                commandInfo.addFilter(SysDimensionEnum.InternalCompany.getNumber(), new String[]{"ICNone"});
            }
            // 累加olap预算数据，key为账期和维度成员组合，value为行号和预算数
            addOlapBudgetData(commandInfo, allAdjustData, datasetId);
        }

        // Each key starts with the period number before the first "!!". That period's position in
        // periodNums, plus one, picks the column, so the second period fills adjbudgetdata2 on the
        // row held in the pair.
        for (Map.Entry<String, Object> rowVals : allAdjustData.entrySet()) {
            Pair<Integer, BigDecimal> rowVal = (Pair<Integer, BigDecimal>) rowVals.getValue();
            String membNumStr = rowVals.getKey();
            String periodNum = membNumStr.substring(0, membNumStr.indexOf("!!"));
            int periodIndex = periodNums.indexOf(periodNum) + 1;
            this.getModel().setValue("adjbudgetdata" + periodIndex, rowVal.getValue(), rowVal.getKey());
        }

        // Balances are loaded only when the page-cache flag isShowBudgetBalance is "true".
        boolean isShowBudgetBalance = Boolean.parseBoolean(this.getPageCache().get("isShowBudgetBalance"));
        if (isShowBudgetBalance) {
            List<CompareDataPojo> compareDataPojoList = getCompareDataList(completedRowNums, true);
            Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(completedRowNums, true, compareDataPojoList, this.getFormType());

            // Each balance is matched by dimension members against the remaining compare entries.
            // Matched entries are removed so they are filled only once. Because the loop does not
            // stop at the first match, one balance can fill several period cells.
            for (IBudgetBalance budgetBalance : budgetBalances) {
                if (CollectionUtils.isNotEmpty(compareDataPojoList)) {
                    Iterator<CompareDataPojo> iterator = compareDataPojoList.iterator();
                    while (iterator.hasNext()) {
                        CompareDataPojo compareDataPojo = iterator.next();
                        if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, this.getCustomDimsInfoCache())) {
                            String periodNum = compareDataPojo.getPreiod();
                            int periodIndex = periodNums.indexOf(periodNum) + 1;
                            BigDecimal balance = budgetBalance.getBalance();
                            if (balance == null) {
                                balance = BigDecimal.ZERO;
                            }
                            this.getModel().setValue("adjbudgetbalance" + periodIndex, balance ,compareDataPojo.getRow());
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Seeds the accumulator for changeBudgetDataForRow. For each completed row whose required
     * fields are all filled, it joins the member numbers in entryEntityKeys order, skipping custom
     * keys not enabled for the row's dataset, then adds one key per period. For example, row 3
     * with E1, A1 and M1 and periods P1 and P2 gives P1!!E1!!A1!!M1 and P2!!E1!!A1!!M1, each
     * holding Pair(3, 0). Rows with the same members map to the same key, so the one iterated
     * later replaces the earlier one.
     */
    private Map<String, Object> getAllAdjustData(DynamicInfoCollection customDims, List<Object> periodNums, Set<Integer> completedRowNums) {
        List<String> rowDimNumList = new ArrayList<>(16);
        for (Integer i : completedRowNums) {
            DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", i);
            Long adjAccountId = rowObj.getLong("adjaccount.id");
            Long datasetId = AdjustHelper.getDatasetId(adjAccountId);
            DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
            List<Object> customDimKeys = rowCustomDim.getAllValOfOneProp("controlkey");
            StringBuilder numStr = new StringBuilder();
            boolean isCompleted = true;
            for (String key : entryEntityKeys) {
                // The custom test comes second, so system keys are never skipped even though their
                // adj names are not control keys.
                if (!customDimKeys.contains("adj" + key) && key.contains("custom")) {
                    continue;
                }
                DynamicObject f7Val = rowObj.getDynamicObject("adj" + key);
                if (f7Val == null) {
                    isCompleted = false;
                    break;
                } else {
                    numStr.append(f7Val.getString("number")).append("!!");
                }
            }
            // The row index is appended as the last segment and split off again at the final "!!"
            // below, which keeps it apart from the member numbers.
            numStr.append(i);
            if (isCompleted) {
                rowDimNumList.add(numStr.toString());
            }
            numStr.setLength(0);
        }
        Map<String, Object> allAdjustData = new HashMap<>(16);
        // Every row key becomes one entry per period, with the period number in front so that
        // periods map to separate columns later.
        for (String rowDimNumStr : rowDimNumList) {
            int signIndex = rowDimNumStr.lastIndexOf("!!");
            String membNumStr = rowDimNumStr.substring(0, signIndex);
            String rowIndex = rowDimNumStr.substring(signIndex + "!!".length());
            for (Object peroidNum : periodNums) {
                allAdjustData.put(peroidNum + "!!" + membNumStr, new Pair(Integer.parseInt(rowIndex), new BigDecimal(0)));
            }
        }
        return allAdjustData;
    }

    /**
     * Re-reads budget figures when a saved bill opens, but only if its header is complete and the
     * bill is neither passed nor discarded. Detail rows are grouped by period and members, and one
     * OLAP query per distinct row combination adds the current budget. Rows whose stored
     * budgetdata differs then get budgetdata and finaldata recomputed. Balances follow when they
     * are enabled.
     */
    @Override
    public void updateDataAfterOpen() {
        boolean billHeadOver = this.billHeadOver();
        if (!billHeadOver) {
            return;
        }
        IDataModel dataModel = this.getModel();

        String billStatus = (String) dataModel.getValue("billstatus");
        if (AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus)
                || AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus)) {
            return;
        }

        DynamicObjectCollection entityRows = dataModel.getEntryEntity("adjdetailentity");

        Map<String, Object> rowMembsValInfo = new HashMap<>(entityRows.size());
        // BudgetPeriod goes to the front only while selectAdjustData runs, so its keys start with
        // the period as those of changeBudgetDataForRow do. It is removed again before the row
        // queries below, which iterate the same list.
        entryEntityKeys.add(0, SysDimensionEnum.BudgetPeriod.getNumber());
        selectAdjustData(entityRows, rowMembsValInfo);
        entryEntityKeys.remove(0);
        // With no complete row there is nothing to refresh, and balances are not loaded either.
        if (rowMembsValInfo.isEmpty()) {
            return;
        }
        List<String> headDimKeys = new ArrayList<>(16);
        Collections.addAll(headDimKeys, "DataType", "Version",
                "BudgetPeriods", "ChangeType", "Currency");
        Map<String,Set<String>> allDimMembNums = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
        setHeadDimNumbers(headDimKeys, allDimMembNums, qfBuilder);

        //获取自定义维度属性
        DynamicInfoCollection customDims = this.getCustomDimsInfoCache();

        int beginRowNum = 0;
        int endRowNum = entityRows.size();
        Set<String> rowDims = new HashSet<>(16);
        for (int i = beginRowNum; i < endRowNum; i++) {
            DynamicObject rowObj = this.getModel().getEntryRowEntity("adjdetailentity", i);
            String entityNumber = rowObj.getString("entity.number");
            String accountNumber = rowObj.getString("account.number");
            String metricNumber = rowObj.getString("metric.number");
            if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(accountNumber)
                    || StringUtils.isEmpty(metricNumber)) {
                continue;
            }

            Map<String, String> sysDimMap = new HashMap<>(3);
            sysDimMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            sysDimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            sysDimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
            StringBuilder currRowDims = new StringBuilder();
            currRowDims.append(entityNumber).append("!!").append(accountNumber)
                    .append("!!").append(metricNumber);
            //获取数据集IDs
            Long adjAccountId = rowObj.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(adjAccountId);

            DynamicInfoCollection customDimRow = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
            List<Object> customDimCtlKeys = customDimRow.getAllValOfOneProp("controlkey");
            if (customDimCtlKeys != null && customDimCtlKeys.size() > 0) {
                for (Object customDimKey : customDimCtlKeys) {
                    // Control keys carry the adj prefix of entryentity; dropping the first three
                    // characters gives the adjdetailentity field, so adjcustomdim2 becomes
                    // customdim2.
                    String dimKey = customDimKey.toString().substring(3);
                    String customDimVal = rowObj.getString(dimKey + ".number");
                    currRowDims.append("!!").append(customDimVal);
                }
            }
            if (rowDims.contains(currRowDims.toString())) {
                continue;
            } else {
                rowDims.add(currRowDims.toString());
            }

            // 获取olap 预算数据
            SelectCommandInfo commandInfo = new SelectCommandInfo();
            commandInfo.addDims(new String[]{"BudgetPeriod"});
            allDimMembNums.forEach((dimNum, memberNums) -> {
                commandInfo.addFilter(dimNum, memberNums.toArray(new String[1]));
            });
            commandInfo.addFilter(SysDimensionEnum.AuditTrail.getNumber(), new String[]{ControlParamsSettingUtil
                    .getAuditTrailShow(this.getModelId(), this.getFormType(), ModelUtil.isBGModel(this.getModelId()))});
            commandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            for (String dimKey : entryEntityKeys) {
                if (dimKey.startsWith("customdim")) {
                    String customDimKey = "adj" + dimKey;
                    if (customDimCtlKeys != null && !customDimCtlKeys.contains(customDimKey)) {
                        continue;
                    }
                    String customDimNum = rowObj.getString(dimKey + ".number");
                    if (StringUtils.isNotEmpty(customDimNum)) {
                        String customDimName = (String) customDimRow.getValOfOnePropByAnotherProp("number", "controlkey", customDimKey);
                        commandInfo.addFilter(customDimName, new String[]{customDimNum});
                        commandInfo.addDims(new String[]{customDimName});
                    }
                } else {
                    commandInfo.addFilter(dimKey, new String[]{sysDimMap.get(dimKey)});
                    commandInfo.addDims(new String[]{dimKey});
                }
            }
            // 判断数据集是否存在内部公司维度
            if(AdjustHelper.isHasInternalCompany(getModelId(),datasetId)){
                commandInfo.addFilter(SysDimensionEnum.InternalCompany.getNumber(), new String[]{"ICNone"});
            }
            addOlapBudgetData(commandInfo, rowMembsValInfo, datasetId);

        }

        // A row is rewritten only when its stored budget differs from the fresh figure, and
        // finaldata is then its own adjustdata plus that figure. selectAdjustData adds later
        // duplicate rows' adjustments into the first row's pair. For example, an OLAP figure of
        // 1000 plus a duplicate row's adjustdata of 50 gives 1050, so the first row gets
        // budgetdata 1050 and finaldata equal to its adjustdata plus 1050. BigDecimal.equals also
        // compares scale, so 100 and 100.00 count as different and the same amount is simply
        // rewritten.
        for (Object indexAndVal : rowMembsValInfo.values()) {
            Pair<Integer, BigDecimal> vals = (Pair<Integer, BigDecimal>) indexAndVal;
            DynamicObject entityObj = entityRows.get(vals.getKey());
            BigDecimal budgetData = entityObj.getBigDecimal("budgetdata");
            if (!budgetData.equals(vals.getValue())) {
                BigDecimal adjustData = entityObj.getBigDecimal("adjustdata");
                entityObj.set("finaldata", adjustData.add(vals.getValue()));
                entityObj.set("budgetdata", vals.getValue());
            }
        }

        boolean isShowBudgetBalance = Boolean.parseBoolean(this.getPageCache().get("isShowBudgetBalance"));
        if (isShowBudgetBalance) {
            // Completed rows are recomputed for adjdetailentity just before they are read, so the
            // balance lookup works on that entry's rows and not on entryentity's.
            this.checkRowsCompleted("adjdetailentity");
            Set<Integer> completedRowNum = this.getCompletedRowNum();
            if (CollectionUtils.isEmpty(completedRowNum)) {
                return;
            }
            List<CompareDataPojo> compareDataPojoList = getCompareDataList(completedRowNum, false);
            Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(completedRowNum, false, compareDataPojoList, this.getFormType());

            // Here the search stops at the first match, so each balance fills at most one detail
            // row, and matched entries are removed so no row is filled twice.
            for (IBudgetBalance budgetBalance : budgetBalances) {
                if (CollectionUtils.isNotEmpty(compareDataPojoList)) {
                    Iterator<CompareDataPojo> iterator = compareDataPojoList.iterator();
                    while (iterator.hasNext()) {
                        CompareDataPojo compareDataPojo = iterator.next();
                        if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, this.getCustomDimsInfoCache())) {
                            BigDecimal balance = budgetBalance.getBalance();
                            if (balance == null) {
                                balance = BigDecimal.ZERO;
                            }
                            DynamicObject entityObj = entityRows.get(compareDataPojo.getRow());
                            entityObj.set("budgetbalance", balance);
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows one column per custom dimension of the model, headed with the dimension name. For
     * every row with an account, a cell is enabled only when that account's dataset contains the
     * dimension; otherwise it is disabled and cleared. All 20 columns are hidden first, so columns
     * beyond the model's dimensions stay hidden. The info is then cached under
     * customDimsInfoCache, even when it is empty.
     */
    @Override
    public void buildCustomDimInfo() {
        IFormView formView = this.getView();
        // 先隐藏自定维度所有列
        formView.setVisible(false, "adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5", "adjcustomdim6", "adjcustomdim7", "adjcustomdim8", "adjcustomdim9", "adjcustomdim10", "adjcustomdim11", "adjcustomdim12", "adjcustomdim13", "adjcustomdim14", "adjcustomdim15", "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19", "adjcustomdim20");

        DynamicInfoCollection customDimInfo = this.getCustomDimsInfoCache();
        if (!customDimInfo.isEmpty()) {
            IDataModel dataModel = this.getModel();
            int rowCounts = this.getModel().getEntryRowCount("entryentity");
            EntryGrid grid = (EntryGrid) this.getControl("entryentity");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
            // 显示自定义维度列
            for (DynamicInfoCollection.InfoObject info : customDimInfo.getValues()) {
                String controlKey = (String) info.getValueByPropName("controlkey");
                String id = (String) info.getValueByPropName("id");
                String name = (String) info.getValueByPropName("name");
                grid.setColumnProperty(controlKey, "header", new LocaleString(name));
                formView.setVisible(true, controlKey);

                // Rows without an account are left as they are, neither enabled nor cleared.
                for (int i = 0; i < rowCounts; i++) {
                    // 获取行数据
                    DynamicObject rowObj = entryEntity.get(i);
                    String adjAccountId = rowObj.getString("adjaccount.id");
                    if (StringUtils.isEmpty(adjAccountId)) {
                        continue;
                    }

                    Long datasetId = AdjustHelper.getDatasetId(Long.valueOf(adjAccountId));
                    // 当前行科目所属数据集的自定义维度
                    List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
                    List<String> ids = new ArrayList<>();
                    // Preset dimensions are excluded, so only custom dimension ids remain. They
                    // are compared as strings because the info object holds id as a String.
                    for (Dimension dimension : dimensions) {
                        if (!dimension.isPreset()) {
                            ids.add(String.valueOf(dimension.getId()));
                        }
                    }
                    if (!ids.contains(id)) {
                        formView.setEnable(false, i, controlKey);
                        dataModel.setValue(controlKey, null, i);
                    } else {
                        formView.setEnable(true, i, controlKey);
                    }
                }
            }
        }

        this.getPageCache().put("customDimsInfoCache", SerializationUtils.serializeToBase64(customDimInfo));
    }

    /**
     * Fills allAdjustData from adjdetailentity rows, keyed by member numbers in entryEntityKeys
     * order joined with "!!" with no trailing separator. The first row of each key gets Pair(row
     * index, 0), and each later row with the same key adds its non-zero adjustdata to that pair.
     * Rows with a missing system dimension are skipped but still advance index, so the stored
     * index always equals the row's position in entityObjs.
     */
    private void selectAdjustData(DynamicObjectCollection entityObjs, Map<String, Object> allAdjustData) {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        List<Object> customDimKeys = customDims.getAllValOfOneProp("controlkey");

        int index = 0;
        StringBuilder sb = new StringBuilder();
        for (DynamicObject entityObj : entityObjs) {
            boolean completed = true;
            for (String key : entryEntityKeys) {
                String membNum;
                if (!key.startsWith("customdim")) {
                    DynamicObject f7Val = entityObj.getDynamicObject(key);
                    if (f7Val == null) {
                        completed = false;
                        break;
                    }
                    membNum = f7Val.getString("number");
                    sb.append(membNum);
                    sb.append("!!");
                    continue;
                }
                // 遇到模型未启用的自定义维度即结束拼接
                if (!customDimKeys.contains("adj" + key)) {
                    break;
                }
                DynamicObject f7Val =entityObj.getDynamicObject(key);
                if (f7Val == null) {
                    continue;
                }
                membNum = f7Val.getString("number");
                sb.append(membNum);
                sb.append("!!");
            }

            if (!completed) {
                sb.setLength(0);
                index++;
                continue;
            }

            // Cutting the trailing "!!" leaves keys such as P1!!E1!!A1!!M1.
            String membNumStr = sb.substring(0, sb.length() - 2);

            Object val = allAdjustData.get(membNumStr);
            if (val != null) {
                BigDecimal adjustData = entityObj.getBigDecimal("adjustdata");
                // BigDecimal.equals checks scale, so an adjustdata of 0.00 passes this test but
                // adds nothing.
                if (!adjustData.equals(BigDecimal.ZERO)) {
                    ((Pair<Integer, BigDecimal>) val).setValue(((Pair<Integer, BigDecimal>) val).getValue().add(adjustData));
                }
            } else {
                allAdjustData.put(membNumStr, new Pair(index, new BigDecimal(0)));
            }
            sb.setLength(0);
            index++;
        }
    }

    /**
     * Runs one OLAP read for the given dataset within the business model's views. Each returned
     * money cell is added to every map entry whose key isSameDims reports as matching the cell's
     * member numbers. A cell with no decimal value falls back to parsing its string form, and an
     * empty string counts as zero. The map is shared across calls, so entries accumulate over all
     * the row queries of one refresh.
     */
    private void addOlapBudgetData(SelectCommandInfo commandInfo, Map<String, Object> allAdjustData, Long datasetId) {
        IOlapServiceCaller caller = new OlapServiceCaller();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(getBizModelId());
        IKDOlapRequest request = KDOlapRequestUtils.of(modelCacheHelper, getModelId(), getBizModelId(),
                datasetId, null, commandInfo, viewIds);
        request.getProperties().setPropertyValue("DATA_GET_ALL", KDValue.TRUE);
        request.getProperties().setPropertyValue("IGNORE_PERM_READ", KDValue.TRUE);

        List<IKDCell> olapData = caller.get(request);
        for (IKDCell kdCell : olapData) {
            // Every cell is compared with every entry, so the work grows with cells times entries.
            for (Map.Entry<String, Object> entry : allAdjustData.entrySet()) {
                if (isSameDims(kdCell.getMeta().getNumber(), entry.getKey())) {
                    Pair<Integer, BigDecimal> rowVal = (Pair<Integer, BigDecimal>) entry.getValue();
                    BigDecimal budget = kdCell.getValue().getDecimal();
                    if (budget == null) {
                        String budgetStr = kdCell.getValue().getString();
                        if (StringUtils.isNotEmpty(budgetStr)) {
                            budget = new BigDecimal(budgetStr);
                        } else {
                            budget = BigDecimal.ZERO;
                        }
                    }
                    rowVal.setValue(rowVal.getValue().add(budget));
                }
            }
        }
    }

    /**
     * Records which rows of entryentity or adjdetailentity have every required dimension filled:
     * entity, account, metric and each custom dimension enabled for the row's account dataset.
     * Keys are built with the adj prefix and stripped again for adjdetailentity. If no row
     * qualifies, the CompletedRowNum cache entry is set to null; an entry with no rows leaves the
     * cache untouched.
     */
    @Override
    public void checkRowsCompleted(String entryEntity) {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        boolean needReplace = StringUtils.equals("adjdetailentity", entryEntity);
        String accountIdKey = needReplace ? "account.id" : "adjaccount.id";
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryEntity);
        if (!rows.isEmpty()) {
            Set<Integer> rowNums = new HashSet<>(rows.getRowCount());
            for (int i = 0; i < rows.size(); i++) {
                Long accountId = rows.get(i).getLong(accountIdKey);
                Long datasetId = AdjustHelper.getDatasetId(accountId);
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
                List<Object> customDimKeys = rowCustomDims.getAllValOfOneProp("controlkey");
                boolean completed = true;
                // Rows whose account id or dataset id is 0 are left out of the completed set.
                if (accountId == 0L || datasetId == 0L) {
                    continue;
                }

                for (String key : entryEntityKeys) {
                    key = "adj" + key;
                    if (key.contains("customdim") && !customDimKeys.contains(key)) {
                        continue;
                    }
                    if (needReplace) {
                        // replace removes every "adj" occurrence, so adjcustomdim4 becomes
                        // customdim4 and adjEntity becomes Entity.
                        key = key.replace("adj", "");
                    }
                    if (rows.get(i).get(key) == null) {
                        completed = false;
                        break;
                    }
                }
                if (completed) {
                    rowNums.add(i);
                }
            }

            if (!rowNums.isEmpty()) {
                this.updateCompletedRowNum(false, false, rowNums.toArray(new Integer[1]));
            } else {
                this.getPageCache().put("CompletedRowNum", null);
            }
        }
    }

    /**
     * For each empty dimension of an entryentity row, appends a localized label followed by the
     * enumeration comma. Entity, account and metric are recognised by key; custom dimensions use
     * their name and are reported only when enabled for the row's account dataset. For example, an
     * empty account and metric give 预算科目、度量、.
     */
    @Override
    public void setErrorInfoForRowDim(DynamicObject row, StringBuilder errorInfo, DynamicInfoCollection customDims, int rowNum) {
        for (String dimKey : entryEntityKeys) {
            // The account and its dataset are read again for every key, and give the same result
            // on each pass of one row.
            Long accountId = row.getLong("adjaccount.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
            List<Object> customDimsCtrlKeys = rowCustomDims.getAllValOfOneProp("controlkey");
            dimKey = "adj" + dimKey;
            Object val = row.get(dimKey);
            if (val == null) {
                if (dimKey.contains("Entity")) {
                    errorInfo.append(ResManager.loadKDString("预算组织、",
                        "OverallBudgetAdjustPlugin_4", "epm-eb-formplugin", new Object[0]));
                } else if (dimKey.contains("Account")) {
                    errorInfo.append(ResManager.loadKDString("预算科目、",
                        "OverallBudgetAdjustPlugin_5", "epm-eb-formplugin", new Object[0]));
                } else if (dimKey.contains("Metric")) {
                    errorInfo.append(ResManager.loadKDString("度量、",
                        "OverallBudgetAdjustPlugin_6", "epm-eb-formplugin", new Object[0]));
                } else if (customDimsCtrlKeys.contains(dimKey)) {
                    Object valOfOnePropByAnotherProp = rowCustomDims.getValOfOnePropByAnotherProp("name", "controlkey", dimKey);
                    errorInfo.append(valOfOnePropByAnotherProp).append('、');
                }
            }
        }
    }

    /**
     * For a saved, not yet submitted bill with a rule, the header fields and adjustment info are
     * locked and a tip is shown when the rule is disabled or not assigned to the current user.
     * Project import is disabled whenever a rule is set. Without a rule nothing changes.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        super.setEntryEntityNewAddUserDefinedDimNoneMember();

        //在保存-待提交状态下，开启/禁用页面
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)) {
            //按分配类型或当前用户查找调整规则
            Long adjustRuleId = this.getAdjustRuleId();
            if (adjustRuleId == 0) {
                return;
            }
            QFBuilder qb = new QFBuilder("id", "=", adjustRuleId);
            // The rule is reloaded with the same assignment test as the rule picker; if the test
            // fails, nothing is loaded and the mismatch message is shown.
            qb.add(new QFilter("assigntype", "=", "0").or(new QFilter("userid", "like", "%" + UserUtils.getUserId() + "%")));
            DynamicObject adjustRule = BusinessDataServiceHelper.loadSingleFromCache("bgm_adjustrule", "billno,rulestate", qb.toArray());
            if (adjustRule != null) {
                String ruleCode = adjustRule.getString("billno");
                boolean ruleState = adjustRule.getBoolean("rulestate");
                if (!ruleState) {
                    this.getView().setEnable(false, "bizmodel", "adjustrule", "budgetperiods",
                            "version", "datatype", "changetype", "currency", "adjustinfoap");
                    this.getView().showTipNotification(ResManager.loadResFormat("调整规则%1被禁用，只能查看当前表单",
                            "OverallBudgetAdjustPlugin_new_03", "epm-eb-formplugin", ruleCode));
                }
            } else {
                this.getView().setEnable(false, "bizmodel", "adjustrule", "budgetperiods",
                        "version", "datatype", "changetype", "currency", "adjustinfoap");
                this.getView().showTipNotification(ResManager.loadKDString("当前用户与调整规则不匹配，只能查看当前表单",
                        "OverallBudgetAdjustPlugin_9", "epm-eb-formplugin"));
            }
            this.getView().setEnable(false, "projectimport");
        }
    }

    /**
     * Returns the detail lines of the selected rule, or null when no rule is chosen or it cannot
     * be loaded; callers treat null and empty alike.
     */
    @Override
    public DynamicObjectCollection getAdjustRuleInfo() {
        Object adjustrule = this.getModel().getValue("adjustrule");
        if (adjustrule == null) {
            return null;
        }
        QFilter qFilter = new QFilter("id", "=", ((DynamicObject) adjustrule).getLong("id"));
        DynamicObject adjustRule = BusinessDataServiceHelper.loadSingleFromCache("bgm_adjustrule", new QFilter[]{qFilter});
        if (adjustRule == null) {
            return null;
        }
        return adjustRule.getDynamicObjectCollection("entryentity");
    }

    /**
     * Decides whether a preset None member may be used for a field. It always may when the rule
     * has no details or does not restrict the field; otherwise only when the allowed numbers
     * include the dimension number followed by None. An empty allowed set therefore answers false.
     */
    @Override
    public boolean judgeNeedPresetDefined(String propName, int row, DynamicObjectCollection ruleDetailList) {
        if (ruleDetailList == null || ruleDetailList.size() == 0) {
            return true;
        }
        Set<String> dimMemNums = this.getRuleDimMembers(ruleDetailList, propName, row);
        if (dimMemNums != null) {
            return dimMemNums.contains(getCurrentDimNum(propName) + "None");
        }
        return true;
    }

    /**
     * Handles the answers to two confirmations. For adjustrule, Yes copies the new rule's header
     * values and clears the entries, while No restores the previous rule from oldRuleId. For
     * bizModelChange, Yes clears entries and caches and selects a rule again, while No restores
     * oldBizModel.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("adjustrule".equals(callBackId)) {
            if (MessageBoxResult.Yes == result) {
                DynamicObject adjustRule = null;
                QFBuilder qb = new QFBuilder("id", "=",
                        (this.getModel().getValue("adjustrule") == null) ? Long.parseLong("0") : ((DynamicObject) this.getModel().getValue("adjustrule")).getLong("id"));
                adjustRule = BusinessDataServiceHelper.loadSingleFromCache("bgm_adjustrule",
                        "datatype,changetype,currency,budgetperiods", qb.toArray());

                if (adjustRule == null) {
                    this.getModel().setValue("datatype", null);
                    this.getModel().setValue("changetype", null);
                    this.getModel().setValue("currency", null);
                    this.getModel().setValue("budgetperiods", null);
                    this.getView().setEnable(true, "projectimport");
                    this.getModel().deleteEntryData("entryentity");
                    return;
                }
                IModelCacheHelper modelCache = getModelCache(this.getModelId());
                // 数据类型、变动类型、币种、账期
                DynamicObject datatype = adjustRule.getDynamicObject("datatype");
                // A rule's data type is copied only when its member still exists and is enabled. A
                // rule without a data type keeps the current value, whereas change type, currency
                // and periods are copied even when empty.
                if (datatype != null) {
                    Member member = modelCache.getMember(SysDimensionEnum.DataType.getNumber(),
                            Long.valueOf(datatype.getLong("id")));
                    if (member != null && !member.isDisable()) {
                        this.getModel().setValue("datatype", datatype);
                    } else {
                        this.getModel().setValue("datatype", null);
                    }
                }

                this.getModel().setValue("changetype", adjustRule.get("changetype"));
                this.getModel().setValue("currency", adjustRule.get("currency"));
                this.getModel().setValue("budgetperiods", adjustRule.get("budgetperiods"));
                this.getView().setEnable(false, "projectimport");
                this.getModel().deleteEntryData("entryentity");
                this.getModel().deleteEntryData("adjdetailentity");
            } else {
                // The old value is restored between beginInit and endInit so it is not handled as
                // a new change, and updateView then refreshes the field on screen.
                this.getModel().beginInit();
                String oldRuleId = this.getPageCache().get("oldRuleId");
                if (StringUtils.isNotEmpty(oldRuleId)) {
                    this.getModel().setValue("adjustrule", IDUtils.toLong(oldRuleId));
                } else {
                    this.getModel().setValue("adjustrule", null);
                }
                this.getModel().endInit();
                this.getView().updateView("adjustrule");
            }
        }else if ("bizModelChange".equals(callBackId)) {
            if (MessageBoxResult.Yes == result) {
                // Rows and the completed-row cache belong to the previous business model, so they
                // are dropped, the custom columns are rebuilt for the new model and a default rule
                // is chosen.
                this.getModel().deleteEntryData("entryentity");
                this.getPageCache().remove("CompletedRowNum");
                this.getPageCache().put("rowNumChangedCache", "true");
                this.buildCustomDimInfo();
                // 调用调整规则过滤等操作
                setAdjustRuleMember(getModelId());
            } else {
                this.getModel().beginInit();
                Long oldBizModel = IDUtils.toLong(this.getPageCache().get("oldBizModel"));
                this.getModel().setValue("bizmodel", oldBizModel);
                this.getModel().endInit();
                this.getView().updateView("bizmodel");
            }
        }
    }

    /**
     * Selects the most recently modified enabled rule of the current business model that fits the
     * form type and the current user, using the same tests as the rule picker. It copies that
     * rule's data type, change type, currency and periods into the header. The rule id is written
     * in init mode so the write is not treated as a user change. When no rule fits, the rule is
     * cleared and project import is enabled again.
     */
    @Override
    public void setAdjustRuleMember(Long modelId) {
        // 默认选中第一个规则
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add(new QFilter("bizmodel", "=", this.getBizModelId()));
        qb.add(new QFilter("rulestate", "=", "1"));
        qb.add(new QFilter("billtype", "=", "0").or(new QFilter("billtype", "=", this.getFormType())));
        qb.add(new QFilter("assigntype", "=", "0").or(new QFilter("userid", "like", "%" + UserUtils.getUserId() + "%")));
        DynamicObject[] adjustRuleList = BusinessDataServiceHelper.load("bgm_adjustrule",
                "id,datatype,changetype,currency,budgetperiods", qb.toArray(), "modifydate desc");

        if (adjustRuleList != null && adjustRuleList.length > 0) {
            DynamicObject memberObj = adjustRuleList[0];
            this.getModel().beginInit();
            this.getModel().setValue("adjustrule", memberObj.get("id"));
            this.getModel().endInit();
            this.getView().setEnable(false, "projectimport");

            // 数据类型、变动类型、币种、账期
            if (memberObj.get("datatype") != null) {
                // The data type is kept only when the member exists in the model and is enabled;
                // otherwise it is cleared.
                IModelCacheHelper modelCache = getModelCache(this.getModelId());
                DynamicObject datatype = memberObj.getDynamicObject("datatype");
                Member member = modelCache.getMember(SysDimensionEnum.DataType.getNumber(),
                        Long.valueOf(datatype.getLong("id")));
                if (member != null && !member.isDisable()) {
                    this.getModel().setValue("datatype", datatype);
                } else {
                    this.getModel().setValue("datatype", null);
                }
            }
            if (memberObj.get("changetype") != null) {
                this.getModel().setValue("changetype", memberObj.get("changetype"));
            }
            if (memberObj.get("currency") != null) {
                this.getModel().setValue("currency", memberObj.get("currency"));
            }

            DynamicObjectCollection budgetperiods = memberObj.getDynamicObjectCollection("budgetperiods");
            // budgetPeriodChange runs only when the rule actually supplies periods. The other
            // values are copied only when present, so empty rule fields keep the current header
            // value.
            if (budgetperiods != null && budgetperiods.size() > 0) {
                this.getModel().setValue("budgetperiods", budgetperiods);
                this.budgetPeriodChange();
            }
        } else {
            this.getModel().beginInit();
            this.getModel().setValue("adjustrule", null);
            this.getModel().endInit();
            this.getView().setEnable(true, "projectimport");
        }
        this.getView().updateView("adjustrule");
    }

    /**
     * 调整单规则过滤逻辑
     *
     * @param qFilters
     * @param propName
     */
    private void setAdjustRuleFilter(List<QFilter> qFilters, String propName, Long ruleId, int row, List<Long> datasetList) {
        DynamicObject adjustRule = BusinessDataServiceHelper.loadSingle(ruleId, "bgm_adjustrule");

        if (adjustRule == null) {
            return;
        }

        // Header fields are narrowed to the single member number stored on the rule; an empty rule
        // value adds no filter.
        if ("datatype".equals(propName) || "changetype".equals(propName) || "currency".equals(propName)) {
            String number = adjustRule.getString(propName + ".number");
            if (StringUtils.isNotEmpty(number)) {
                qFilters.add(new QFilter("number", "=", number));
            }
        } else if ("budgetperiods".equals(propName)) {
            // Periods are narrowed to the ids selected on the rule.
            DynamicObjectCollection budgetperiod = adjustRule.getDynamicObjectCollection("budgetperiods");
            if (budgetperiod != null && budgetperiod.size() > 0) {
                Set<Long> ids = budgetperiod.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
                qFilters.add(new QFilter("id", "in", ids));
            }
        } else if (propName.startsWith("adj")) {
            // For row fields, the rule detail lines decide both the datasets and the members. A
            // line without a dataset empties datasetList; for fields other than entity the method
            // then returns with no member filter, while for entity the loop goes on and later
            // lines with datasets are collected again. For example, lines with datasets 11, none
            // and 12 leave [12] for adjentity, and leave [] with no filter for adjaccount.
            DynamicObjectCollection ruleDetailList = adjustRule.getDynamicObjectCollection("entryentity");
            if (ruleDetailList == null || ruleDetailList.size() == 0) {
                return;
            }
            for (DynamicObject ruleDetail : ruleDetailList) {
                Long datasetId = ruleDetail.getLong("dataset.id");
                if (IDUtils.isNull(datasetId)) {
                    datasetList.clear();
                    if (!SysDimensionEnum.Entity.getNumber().equals(getCurrentDimNumber(propName))) {
                        return;
                    }
                } else {
                    if (!datasetList.contains(datasetId)) {
                        datasetList.add(datasetId);
                    }
                }
            }
            // A null result means the rule does not restrict this field, so the picker stays
            // unfiltered by members.
            Set<String> dimMemNums = getRuleDimMembers(ruleDetailList, propName, row);
            if (dimMemNums != null) {
                qFilters.add(new QFilter("number", "in", dimMemNums));
            }
        }
    }

    /**
     * Collects the member numbers a rule allows for a row field. Rule values are ";"-separated
     * entries; except for entity they have the form number!!scope and are expanded through the
     * model cache, while entity entries are expanded with the business model's entity view. A null
     * result means the field is unrestricted, and an empty set means no detail line matched.
     */
    private Set<String> getRuleDimMembers(DynamicObjectCollection ruleDetailList, String propName, int row) {
        Set<String> dimMemSet = new HashSet<>(16);
        Set<String> dimMemNums = new HashSet<>(16);
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        Dimension dimension = modelCacheHelper.getDimension(getCurrentDimNumber(propName));

        if ("adjentity".equals(propName)) {
            int i = 0;
            Set<String> entityMemSet = new HashSet<>(16);
            for (DynamicObject ruleDetail : ruleDetailList) {
                String dimMemberStr = ruleDetail.getString(propName.substring(3));
                if (StringUtils.isEmpty(dimMemberStr)) {
                    i++;
                    continue;
                }
                String[] dimMemberArr = dimMemberStr.split(";");
                entityMemSet.addAll(Arrays.asList(dimMemberArr));
            }
            // A single detail line with no entity value makes the whole entity field unrestricted.
            if (i > 0) {
                return null;
            }
            dimMemSet.addAll(entityMemSet);
        } else {
            // Allowed accounts depend on the row's entity, so the account expansion is delegated
            // and its result returned directly.
            if ("adjaccount".equals(propName)) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", row);
                String rowEntityMemNum = rowObj.getString("adjentity.number");
                return AdjustImpExpUtil.getAllAccountNumber(rowEntityMemNum, ruleDetailList, getModelId(),
                        getBizModelId());
            }
            DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", row);
            String rowAccountMemNum = rowObj.getString("adjaccount.number");

            // A detail line with an account range contributes its members for this field only when
            // the row's account lies in that range or the row has no account yet. A line without
            // accounts always contributes. Any contributing line with no value for this field
            // makes the field unrestricted. For example, a line with account A1!!0 and metric
            // M1!!0 plus a line with no account and metric M2!!0 give both metrics when the row's
            // account is in A1's expansion.
            for (DynamicObject ruleDetail : ruleDetailList) {
                Set<String> accountMemSet = new HashSet<>(16);
                String accountMemberStr = ruleDetail.getString("account");
                if (StringUtils.isNotEmpty(accountMemberStr)) {
                    String[] dimMemberArr = accountMemberStr.split(";");
                    for (String perDimMem : dimMemberArr) {
                        // Each entry splits into a member number and an integer scope; an entry
                        // without "!!" or with a non-numeric scope throws.
                        String[] dimMemArr = perDimMem.split("!!");
                        // 成员编码
                        String memNum = dimMemArr[0];
                        // 成员范围
                        int memScope = Integer.parseInt(dimMemArr[1]);
                        // 行科目
                        List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), memNum, memScope);
                        if (memberList != null) {
                            List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                            accountMemSet.addAll(memberNumbers);
                        }
                    }

                    if (StringUtils.isNotEmpty(rowAccountMemNum)) {
                        if (accountMemSet.contains(rowAccountMemNum)) {
                            String dimMemberStr = ruleDetail.getString(propName.substring(3));
                            if (StringUtils.isEmpty(dimMemberStr)) {
                                return null;
                            }
                            String[] accMemberArr = dimMemberStr.split(";");
                            dimMemSet.addAll(Arrays.asList(accMemberArr));
                        }
                    } else {
                        String dimMemberStr = ruleDetail.getString(propName.substring(3));
                        if (StringUtils.isEmpty(dimMemberStr)) {
                            return null;
                        }
                        String[] accMemberArr = dimMemberStr.split(";");
                        dimMemSet.addAll(Arrays.asList(accMemberArr));
                    }
                } else {
                    String dimMemberStr = ruleDetail.getString(propName.substring(3));
                    if (StringUtils.isEmpty(dimMemberStr)) {
                        return null;
                    }
                    String[] accMemberArr = dimMemberStr.split(";");
                    dimMemSet.addAll(Arrays.asList(accMemberArr));
                }
            }
        }

        if (!dimMemSet.isEmpty()) {
            // Entity entries go to AdjustImpExpUtil with the business model's entity view. All
            // others are expanded by number and scope in the field's dimension, and numbers the
            // cache returns nothing for are dropped.
            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(),
                        SysDimensionEnum.Entity.getNumber());
                MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
                for (String dimMem : dimMemSet) {
                    dimMemNums.addAll(AdjustImpExpUtil.getEntityMemberNumberSet(modelCacheHelper, memberPropCache, dimMem, viewId));
                }
            } else {
                for (String dimMem : dimMemSet) {
                    String[] dimMemArr = dimMem.split("!!");
                    // 成员编码
                    String memNum = dimMemArr[0];
                    // 成员范围
                    int memScope = Integer.parseInt(dimMemArr[1]);
                    List<Member> memberList = modelCacheHelper.getMember(getCurrentDimNumber(propName), memNum, memScope);
                    if (memberList != null) {
                        List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        dimMemNums.addAll(memberNumbers);
                    }
                }
            }
        }
        return dimMemNums;
    }

    /**
     * Runs after the base handling, when a rule with details is selected and the new account is
     * not empty. It re-checks metric and each custom dimension enabled for the account's dataset
     * against the rule. A field with exactly one allowed enabled leaf is filled with it. Otherwise
     * a current value outside the allowed numbers is cleared, and unrestricted fields are left
     * alone.
     */
    @Override
    public void checkMetricAndCustomDimAfterSetAccount(PropertyChangedArgs e, int rowNum) {
        super.checkMetricAndCustomDimAfterSetAccount(e, rowNum);

        DynamicObjectCollection adjustRuleInfo = getAdjustRuleInfo();
        if (adjustRuleInfo == null || adjustRuleInfo.size() == 0) {
            return;
        }

        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }

        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        long accountId = ((DynamicObject) newValue).getLong("id");
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
        List<Object> customDimKeys = rowCustomDims.getAllValOfOneProp("controlkey");
        DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", rowNum);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // Metric is checked first, followed by the custom control keys.
        customDimKeys.add(0, "adjmetric");
        Map<String, Long> dimMemMap = new HashMap<>(16);
        for (Object dimKey : customDimKeys) {
            String propName = (String) dimKey;
            Set<String> dimMemNums = getRuleDimMembers(adjustRuleInfo, propName, rowNum);
            if (dimMemNums != null) {
                List<Long> dimMemIds = new ArrayList<>(16);
                for (String dimNum : dimMemNums) {
                    // Only enabled leaves count toward the single-member fill; a set with none of
                    // them falls through to the out-of-range check.
                    Member member = modelCacheHelper.getMember(getCurrentDimNumber(propName), dimNum);
                    if (member.isLeaf() && !member.isDisable()) {
                        dimMemIds.add(member.getId());
                    }
                }
                if (dimMemIds.size() == 1) {
                    dimMemMap.put(propName, dimMemIds.get(0));
                } else {
                    Object dynamicObject = rowObj.get(propName);
                    if (dynamicObject != null) {
                        String number = ((DynamicObject) dynamicObject).getString("number");
                        if (!dimMemNums.contains(number)) {
                            dimMemMap.put(propName, null);
                        }
                    }
                }
            }
        }
        // Changes are applied only after all fields are evaluated, so every evaluation sees the
        // same row state.
        for (Map.Entry<String, Long> dimMem : dimMemMap.entrySet()) {
            this.getModel().setValue(dimMem.getKey(), dimMem.getValue(), rowNum);
        }
    }

    /**
     * When the entity of a row that already has an account changes under a rule with details, the
     * account is cleared if the rule's accounts for the new entity no longer include it.
     */
    @Override
    public void checkAccountAfterSetEntity(PropertyChangedArgs e, String propKey, int rowNum) {
        super.checkAccountAfterSetEntity(e, propKey, rowNum);

        DynamicObjectCollection adjustRuleInfo = getAdjustRuleInfo();
        if (adjustRuleInfo == null || adjustRuleInfo.size() == 0) {
            return;
        }

        DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", rowNum);
        String rowAccountMemNum = rowObj.getString("adjaccount.number");
        if (StringUtils.isEmpty(rowAccountMemNum)) {
            return;
        }

        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }
        String entityNumber = ((DynamicObject) newValue).getString("number");

        Set<String> accountNumberSet = AdjustImpExpUtil.getAllAccountNumber(entityNumber, adjustRuleInfo,
                getModelId(), getBizModelId());

        if (!accountNumberSet.contains(rowAccountMemNum)) {
            this.getModel().setValue("adjaccount", null, rowNum);
        }
    }

    /**
     * Left empty, so calls here change nothing on this form.
     */
    @Override
    public void showMetricAndCustomDimValue(Long accountId, int rowNum) {

    }

    /**
     * Builds the dimension-member maps for balance queries from the header and the given rows. For
     * entryentity (isNew) each row yields one map per header period, so two rows and three periods
     * give six maps. For adjdetailentity each row yields one map with its own period. Custom
     * dimensions are keyed by dimension number and added only when filled. The header data type,
     * change type, version and currency must be set.
     */
    @Override
    public List<Map<String, String>> getDimList(Set<Integer> completedRowNums, boolean isNew) {
        DynamicInfoCollection customDims = this.getCustomDimsInfoCache();
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(this.getModelId(), this.getFormType(), ModelUtil.isBGModel(this.getModelId()));
        Long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        DynamicObject dataTypeObj = (DynamicObject) getModel().getValue("datatype");
        DynamicObject changeTypeObj = (DynamicObject) getModel().getValue("changetype");
        DynamicObject versionObj = (DynamicObject) getModel().getValue("version");
        DynamicObject currencyObj = (DynamicObject) getModel().getValue("currency");
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
        String dataTypeNumber = dataTypeObj.getString("number");
        String changeTypeNumber = changeTypeObj.getString("number");
        String versionNumber = versionObj.getString("number");
        String currencyNumber = currencyObj.getString("number");
        List<Map<String, String>> dimList = new ArrayList<>(16);
        for (Integer i : completedRowNums) {
            if (isNew) {
                DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", i);
                Long accountId = rowObj.getLong("adjaccount.id");
                Long datasetId = AdjustHelper.getDatasetId(accountId);
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);
                String entryNumber = rowObj.getString("adjentity.number");
                String accountNumber = rowObj.getString("adjaccount.number");
                String metricNumber = rowObj.getString("adjmetric.number");
                for (int j = 0; j < periods.size(); j++) {
                    String periodNumber = periods.get(j).getString("fbasedataid.number");
                    Map<String, String> dimMap = new HashMap<>(16);
                    dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                    dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
                    dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                    dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                    dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
                    dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                    dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                    dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
                    dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                    for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
                        String controlKey = (String) customDim.getValueByPropName("controlkey");
                        DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                        if (customDimObj != null) {
                            dimMap.put(customDim.getValueByPropName("number"), customDimObj.getString("number"));
                        }
                    }
                    dimList.add(dimMap);
                }
            } else {
                DynamicObject rowObj = getModel().getEntryRowEntity("adjdetailentity", i);
                Long accountId = rowObj.getLong("account.id");
                Long datasetId = AdjustHelper.getDatasetId(accountId);
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);
                String periodNumber = rowObj.getString("budgetperiod.number");
                String entryNumber = rowObj.getString("entity.number");
                String accountNumber = rowObj.getString("account.number");
                String metricNumber = rowObj.getString("metric.number");
                Map<String, String> dimMap = new HashMap<>(16);
                dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
                dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
                dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
                dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
                    String controlKey = (String) customDim.getValueByPropName("controlkey");
                    controlKey = controlKey.substring(3);
                    DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                    if (customDimObj != null) {
                        dimMap.put(customDim.getValueByPropName("number"), customDimObj.getString("number"));
                    }
                }
                dimList.add(dimMap);
            }
        }
        return dimList;
    }

    /**
     * Builds one comparison entry per row and period, tagged with the row index so a matched
     * balance can be written back. New rows read periods from adjbudgetperiod1 up to the header
     * period count, skipping empty ones, and carry a submit value of zero. Detail rows use their
     * own period and submitvalue. customdimMap is keyed by the row's field key and
     * customdimMemberMap by dimension number.
     */
    private List<CompareDataPojo> getCompareDataList(Set<Integer> completedRowNums, boolean isNew) {
        DynamicInfoCollection customDims = this.getCustomDimsInfoCache();
        Long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        DynamicObject dataTypeObj = (DynamicObject) getModel().getValue("datatype");
        DynamicObject changeTypeObj = (DynamicObject) getModel().getValue("changetype");
        DynamicObject versionObj = (DynamicObject) getModel().getValue("version");
        DynamicObject currencyObj = (DynamicObject) getModel().getValue("currency");
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
        // model holds the same header value as modelId.
        long model = ((DynamicObject) getModel().getValue("model")).getLong("id");
        long bizmodel = ((DynamicObject) getModel().getValue("bizmodel")).getLong("id");
        String dataTypeNumber = dataTypeObj.getString("number");
        String changeTypeNumber = changeTypeObj.getString("number");
        String versionNumber = versionObj.getString("number");
        String currencyNumber = currencyObj.getString("number");
        List<CompareDataPojo> compareDataPojoList = new ArrayList<>(16);
        for (Integer i : completedRowNums) {
            if (isNew) {
                DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", i);
                Long accountId = rowObj.getLong("adjaccount.id");
                Long datasetId = AdjustHelper.getDatasetId(accountId);
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);
                String entryNumber = rowObj.getString("adjentity.number");
                String accountNumber = rowObj.getString("adjaccount.number");
                String metricNumber = rowObj.getString("adjmetric.number");
                for (int j=1;j<periods.size()+1;j++) {
                    DynamicObject periodObj = (DynamicObject) rowObj.get("adjbudgetperiod"+j);
                    if(periodObj!=null) {
                        String periodNumber = periodObj.getString("number");
                        CompareDataPojo compareDataPojo = new CompareDataPojo();
                        compareDataPojo.setRow(i);
                        compareDataPojo.setPreiod(periodNumber);
                        compareDataPojo.setDatatypeNumber(dataTypeNumber);
                        compareDataPojo.setChangetypeNumber(changeTypeNumber);
                        compareDataPojo.setVersionNumber(versionNumber);
                        compareDataPojo.setCurrencyNumber(currencyNumber);
                        compareDataPojo.setOrgnumber(entryNumber);
                        compareDataPojo.setAccountNumber(accountNumber);
                        compareDataPojo.setMetricNumber(metricNumber);
                        compareDataPojo.setSubmitValue(BigDecimal.ZERO);
                        compareDataPojo.setModel(model);
                        compareDataPojo.setBizmodel(bizmodel);
                        Map<String, String> customdimMap = new HashMap<>(16);
                        Map<String, String> customdimMemberMap = new HashMap<>(16);
                        for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
                            String controlKey = (String) customDim.getValueByPropName("controlkey");
                            DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                            if (customDimObj != null) {
                                customdimMap.put(controlKey, customDimObj.getString("number"));
                                customdimMemberMap.put(customDim.getValueByPropName("number"), customDimObj.getString("number"));
                            }
                        }
                        compareDataPojo.setCustomdimMap(customdimMap);
                        compareDataPojo.setCustomdimMemberMap(customdimMemberMap);
                        compareDataPojoList.add(compareDataPojo);
                    }
                }
            } else {
                DynamicObject rowObj = getModel().getEntryRowEntity("adjdetailentity", i);
                Long accountId = rowObj.getLong("account.id");
                Long datasetId = AdjustHelper.getDatasetId(accountId);
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);
                String periodNumber = rowObj.getString("budgetperiod.number");
                String entryNumber = rowObj.getString("entity.number");
                String accountNumber = rowObj.getString("account.number");
                String metricNumber = rowObj.getString("metric.number");
                CompareDataPojo compareDataPojo = new CompareDataPojo();
                compareDataPojo.setRow(i);
                compareDataPojo.setPreiod(periodNumber);
                compareDataPojo.setDatatypeNumber(dataTypeNumber);
                compareDataPojo.setChangetypeNumber(changeTypeNumber);
                compareDataPojo.setVersionNumber(versionNumber);
                compareDataPojo.setCurrencyNumber(currencyNumber);
                compareDataPojo.setOrgnumber(entryNumber);
                compareDataPojo.setAccountNumber(accountNumber);
                compareDataPojo.setMetricNumber(metricNumber);
                compareDataPojo.setSubmitValue(rowObj.getBigDecimal("submitvalue"));
                compareDataPojo.setModel(model);
                compareDataPojo.setBizmodel(bizmodel);
                Map<String, String> customdimMap = new HashMap<>(16);
                Map<String, String> customdimMemberMap = new HashMap<>(16);
                for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
                    String controlKey = (String) customDim.getValueByPropName("controlkey");
                    controlKey = controlKey.substring(3);
                    DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                    if (customDimObj != null) {
                        customdimMap.put(controlKey, customDimObj.getString("number"));
                        customdimMemberMap.put(customDim.getValueByPropName("number"), customDimObj.getString("number"));
                    }
                }
                compareDataPojo.setCustomdimMap(customdimMap);
                compareDataPojo.setCustomdimMemberMap(customdimMemberMap);
                compareDataPojoList.add(compareDataPojo);
            }
        }
        return compareDataPojoList;
    }

    /**
     * getDimList builds the lookup dimensions, and isExitMixturePeriod fills types while choosing
     * between two AdjustHelper balance queries; both receive the comparison entries and the form
     * type.
     */
    private Collection<IBudgetBalance> queryBudgetBalance(Set<Integer> completedRowNums, boolean isNew, List<CompareDataPojo> compareDataPojoList, String formType) {
        List<Map<String, String>> dimList = this.getDimList(completedRowNums, isNew);
        log.info("[OverallBudgetAdjust] queryBudgetBalance dimList={}", dimList.toString());
        Collection<String> types = new ArrayList<>(16);
        if (!AdjustHelper.isExitMixturePeriod(dimList, types)) {
            return AdjustHelper.getBgmAllIbCollection(getModelId(), getBizModelId(), dimList, types, compareDataPojoList, formType);
        } else {
            return AdjustHelper.queryBgmBalance(getModelId(), getBizModelId(), dimList, types, compareDataPojoList, formType);
        }
    }

    /**
     * Header field keys for the model and the business model on this bill.
     */
    public String getModelFieldKey() {
        return "model";
    }

    public String getBizCtrlRangeKey() {
        return "bizmodel";
    }

    /**
     * After a copy, the page cache marks the form as a copied new bill with isCopyNew set to 1.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.getPageCache().put("isCopyNew","1");
    }

}

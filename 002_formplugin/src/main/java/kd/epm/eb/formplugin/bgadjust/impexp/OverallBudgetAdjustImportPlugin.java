/*
 * Configures the Excel import of budget adjustment bills: it trims and relabels template columns,
 * limits base-data lookups to the current model, fills fields the template hides, and validates
 * bills before they are saved. init must run first, because it captures the model, business model,
 * bill type, hidden-column lists, custom dimension map and model cache that every later callback
 * reads. beforeSaveData runs the header checks and then the detail checks. Each check gathers the
 * sequence numbers of failing bills, logs the reason with addErrorLog, and then drops those bills
 * from the map. The detail checks therefore never see a bill that failed a header check.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Workbook;

public class OverallBudgetAdjustImportPlugin extends AbstractBillImportHandler {

    /**
     * Prefixes of header field keys to drop from the template, matched with startsWith, so
     * "bizmodel" also drops sub-columns such as "bizmodel.number".
     */
    private List<String> headHiddenColumns;

    /**
     * Prefixes of detail field keys to drop. It grows in init with "groupnum" for bill type "1"
     * and with every unused customdim slot.
     */
    private List<String> detailHiddenColumns;

    /**
     * Detail field keys that become mandatory. Unlike the hidden lists, these are matched exactly
     * with contains.
     */
    private List<String> mustInputColumns;

    private IFormView iFormView;

    private String formKey;

    private Long modelId;

    private Long bizModelId;

    /**
     * Bill type from the import parameters. "1" hides the group number column; any other value
     * makes it a mandatory column titled as the adjustment group number.
     */
    private String billType;

    private IModelCacheHelper modelCacheHelper;

    /**
     * Custom dimensions of the model and business model. Its size n decides that only slots
     * customdim1..customdim n are used, and its keys plus "." are matched against detail column
     * keys.
     */
    private Map<String, Dimension> customDimMap;


    @Override
    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
        super.init(formview, params, entityKey);
        this.iFormView = formview;
        this.formKey = entityKey;
        this.modelId = (Long) params.get("model");
        this.bizModelId = (Long) params.get("bizmodel");
        this.billType = (String) params.get("billtype");

        // For a model where isBGModel is true, the business model column is hidden and
        // setBillHeadHiddenColumnValue writes bizModelId into each bill instead.
        headHiddenColumns = AdjustImpExpUtil.getBgmHeadHiddenColumns();
        if (ModelUtil.isBGModel(modelId)) {
            headHiddenColumns.add("bizmodel");
        }
        detailHiddenColumns = AdjustImpExpUtil.getBgmDetailHiddenColumns();
        mustInputColumns = AdjustImpExpUtil.getBgmMustInputColumns();

        if ("1".equals(billType)) {
            detailHiddenColumns.add("groupnum");
        }

        customDimMap = AdjustImpExpUtil.getCustomDimsByBizModel(modelId, bizModelId);
        int maxCustomDimSize = customDimMap.size();
        // Hides every custom dimension slot past the ones in use, up to slot 20. With 3 custom
        // dimensions this adds customdim4 through customdim20. Prefix matching cannot drop a used
        // slot, because "customdim2" only also matches "customdim20", which is hidden anyway.
        for (int i = maxCustomDimSize + 1; i < 21; i++) {
            detailHiddenColumns.add("customdim" + i);
        }

        // Model cache that isViewDetailDimExist uses for dataset dimension maps and view member
        // lookups.
        this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
    }

    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        // The parent builds the full column set first; everything below only prunes or adjusts it.
        super.addBillColsInfo(colConfig);
        //过滤隐藏字段，调整批次
        //分录头
        Map<String, ExcelCol> headColumnMap = colConfig.getBaseCols();
        // An explicit iterator is used so entries can be removed while looping without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, ExcelCol>> headIterator = headColumnMap.entrySet().iterator();
        while (headIterator.hasNext()) {
            Map.Entry<String, ExcelCol> headEntry = headIterator.next();
            String fieldKey = headEntry.getKey();
            for (String column : headHiddenColumns) {
                if (fieldKey.startsWith(column)) {
                    // The break is required because a second Iterator.remove on the same entry
                    // would throw IllegalStateException.
                    headIterator.remove();
                    break;
                }
            }
        }

        //分录体
        Map<String, BillColGroup> childMap = colConfig.getChildEntrys();
        Iterator<Map.Entry<String, BillColGroup>> childIterator = childMap.entrySet().iterator();
        while (childIterator.hasNext()) {
            Map.Entry<String, BillColGroup> childEntry = childIterator.next();
            String fieldKey = childEntry.getKey();
            // The whole "entryentity" group is removed so the template holds only the header and
            // the adjustment detail rows.
            if ("entryentity".equals(fieldKey)) {
                // 导入界面只存在单据头和明细分录
                childIterator.remove();
                continue;
            }
            if ("adjdetailentity".equals(fieldKey)) {
                BillColGroup billColGroup = childEntry.getValue();
                //满足明细不能为空的需求
                billColGroup.setMustInput(true);
                Map<String, ExcelCol> detailColumnMap = billColGroup.getBaseCols();
                Iterator<Map.Entry<String, ExcelCol>> detailIterator = detailColumnMap.entrySet().iterator();
                while (detailIterator.hasNext()) {
                    Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
                    String key = excelColEntry.getKey();
                    ExcelCol excelCol = excelColEntry.getValue();
                    if (mustInputColumns.contains(key)) {
                        excelCol.setMustInput(true);
                    }
                    // Outside bill type "1", the group number stays visible, gets a localized
                    // title and becomes mandatory; for type "1" the column is removed further down
                    // instead.
                    if ("groupnum".equals(key) && !"1".equals(billType)) {
                        excelCol.setTitle(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin"));
                        excelCol.setMustInput(true);
                    }
                    //自定义维度的excelcol标题显示维度名称,仅仅区分用到的自定义维度
                    for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                        // The "." is appended so that dimension key "customdim1" matches
                        // "customdim1.number" but not "customdim10.number".
                        String customDimKey = customDimEntry.getKey() + ".";
                        Dimension customDim = customDimEntry.getValue();
                        if (key.startsWith(customDimKey)) {
                            // Assumes every column of a used custom dimension is a BaseDataCol;
                            // its title is replaced by the dimension's name.
                            BaseDataCol col = (BaseDataCol) excelCol;
                            col.setTitle(customDim.getName());
                            col.setCombineQ(false);
                        }
                    }

                    // Hidden columns are removed last, after the mandatory and title changes, so
                    // the loop body needs no early continue; a removed column's changes are simply
                    // discarded.
                    for (String column : detailHiddenColumns) {
                        if (key.startsWith(column)) {
                            detailIterator.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, String colKey) {
        super.beforeBaseDataQuery(qFilterList, baseDataKey, colKey);
        // Restricts base-data lookups to the current model, then adds the filters that depend on
        // the business model and column key.
        AdjustImpExpUtil.setBaseDataQuery(qFilterList, baseDataKey, this.modelId);
        AdjustImpExpUtil.setBGMAndBGQueryFilter(qFilterList, baseDataKey, colKey, this.modelId, this.bizModelId);

    }

    @Override
    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook book, Map<String, Object> args) {
        // Header checks run first and remove failing bills, so the detail checks only walk bills
        // with a valid header.
        super.beforeSaveData(billObjs, book, args);
        //1.校验单据头的业务模型和维度成员权限
        checkBillHeaderColumn(billObjs);
        //2.校验明细分录的金额、调剂组号、维度存在性和行级维度权限
        checkBillDetailColumn(billObjs);
    }

    @Override
    public void addOpLog(String entityKey, int sussSize, int errorSize, Collection<DynamicObject> savedBillobjs, StringBuilder logInfo) {
        super.addOpLog(entityKey, sussSize, errorSize, savedBillobjs, logInfo);
        // Writes the operation log for the bills that were actually saved, after the parent's own
        // logging.
        AdjustImpExpUtil.saveOperateLog(savedBillobjs, logInfo);
    }


    /**
     * 给隐藏字段赋值
     *
     * @param billObj
     */
    @Override
    public void afterReadOneBill(int billSeq, DynamicObject billObj) {
        // Header values are set before detail values; both overwrite whatever the sheet supplied
        // for these fields.
        super.afterReadOneBill(billSeq, billObj);
        setBillHeadHiddenColumnValue(billObj);

        setBillDetailHiddenColumnValue(billObj);
    }

    private void setBillHeadHiddenColumnValue(DynamicObject billObj) {
        // The bill number comes from the code rule service for this form, computed from the bill's
        // current values, so it is generated once per bill read.
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        String billNumber = service.getNumber(formKey, billObj, null);

        Long userId = UserUtils.getUserId();
        // The user info map supplies company, department and position under those exact keys.
        Map<String, String> userInfo = AdjustImpExpUtil.getUserInfo(userId);

        billObj.set("billno", billNumber);
        billObj.set("applier", userId);
        billObj.set("company", userInfo.get("company"));
        billObj.set("department", userInfo.get("department"));
        billObj.set("position", userInfo.get("position"));
        // Every imported bill starts in status "A" with today's date as the apply date.
        billObj.set("billstatus", "A");
        billObj.set("billtype", this.billType);
        billObj.set("applydate", new Date());
        billObj.set("model", modelId);
        // bizmodel is set only when its column was hidden in init. Otherwise the sheet's value is
        // kept and checked in checkBillHeaderColumn.
        if (ModelUtil.isBGModel(modelId)) {
            billObj.set("bizmodel", bizModelId);
        }
    }

    private void setBillDetailHiddenColumnValue(DynamicObject billObj) {
        DynamicObjectCollection billDetails = billObj.getDynamicObjectCollection("adjdetailentity");
        // Detail rows get their hidden fields from the model, the custom dimension map and the
        // "budgetperiod" field.
        AdjustImpExpUtil.setHiddenEntryData(billDetails, modelId, customDimMap, "budgetperiod", null);
    }

    private void checkBillHeaderColumn(Map<Integer, DynamicObject> billMap) {
        // Failing sequence numbers are collected and removed only after the loop, because removing
        // from billMap while iterating its entry set would fail.
        Set<Integer> errorBillSeqs = new HashSet<>(billMap.size());
        for (Map.Entry<Integer, DynamicObject> billEntry : billMap.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billObj = billEntry.getValue();
            Long curBizModelId = billObj.getLong("bizmodel.id");
            // A business model mismatch is an error only when the model is not a BG model. For a
            // BG model the field was already set to bizModelId when the bill was read.
            if (!bizModelId.equals(curBizModelId) && !ModelUtil.isBGModel(modelId)) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billObj, ResManager.loadKDString("导入的业务模型不是当前选中的业务模型", "OverallBudgetAdjustImportPlugin_22", "epm-eb-formplugin"));
                continue;
            }
            // The permission check adds the bill to errorBillSeqs and logs the reason itself, so
            // nothing more is done with its result here.
            boolean hasPerm = hasPermForDimMember(billObj, billSeq, errorBillSeqs);
            if (!hasPerm) {
                continue;
            }
        }
        errorBillSeqs.forEach(billMap::remove);
    }

    private void checkBillDetailColumn(Map<Integer, DynamicObject> billMap) {
        Set<Integer> errorBillSeqs = new HashSet<>(billMap.size());
        for (Map.Entry<Integer, DynamicObject> billEntry : billMap.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billObj = billEntry.getValue();
            // Distinct period ids in detail-row order. They fill the header's period list and are
            // counted against the limit of 20.
            List<Long> periodIds = new ArrayList<>(16);
            //分录体没有命名，实质上更改的是分录头的预算期间
            DynamicObjectCollection budgetPeriods = billObj.getDynamicObjectCollection("budgetperiods");
            DynamicObjectCollection billDetails = billObj.getDynamicObjectCollection("adjdetailentity");
            Set<String> rowCustomDimSet = new HashSet<>(billDetails.size());
            for (int i = 0; i < billDetails.size(); i++) {
                DynamicObject billDetail = billDetails.get(i);
                Long periodId = billDetail.getLong("budgetperiod.id");
                if (!periodIds.contains(periodId)) {
                    periodIds.add(periodId);
                    // Each newly seen period adds one entry to the header's multi-select period
                    // list. For example, rows with periods P1, P2, P1 add two entries.
                    DynamicObject period = budgetPeriods.addNew();
                    period.set("fbasedataid_id", periodId);
                }

                BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
                // The integer part is the plain string before the dot. For 12345678901234.5 it is
                // "12345678901234", 14 characters, so the bill is rejected.
                String intStr = adjustData.toPlainString().split("\\.")[0];
                if (intStr.length() > 13) {
                    //整数部分最大值只能到13位
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("调整金额整数部分不能超过13位", "OverallBudgetAdjustImportPlugin_23", "epm-eb-formplugin"));
                    // Each failing check breaks out of the row loop, so a bill gets at most one
                    // row error and its later rows are neither checked nor added to the period
                    // list.
                    break;
                }
                // scale counts trailing zeros, so 1.230 is rejected just like 1.234, while 1.23
                // passes.
                if (adjustData.scale() > 2) {
                    //调剂金额最多输入两位小数
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("调整金额只能保留2位小数", "OverallBudgetAdjustImportPlugin_16", "epm-eb-formplugin"));
                    break;
                }
                String groupNum = billDetail.getString("groupnum");
                if (groupNum.length() > 10) {
                    //调剂组号长度最大为10
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("调剂组号最大长度为10", "OverallBudgetAdjustImportPlugin_24", "epm-eb-formplugin"));
                    break;
                }
                //去除字母和数字
                groupNum = groupNum.replaceAll("[a-zA-Z0-9]+", "");
                if (StringUtils.isNotEmpty(groupNum)) {
                    //调剂组号只能包含数值和字母
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("调剂组号只能包含数值和字母", "BaseEbAdjustBillEditPlugin_5", "epm-eb-formplugin"));
                    break;
                }
                // Runs before the existence and permission checks, because
                // hasPermForDetailDimMember reads the number of each custom dimension object and
                // needs those objects to be present.
                boolean isEmpty = isRowCustomDimEmpty(billDetail, billSeq, errorBillSeqs);
                if (isEmpty) {
                    break;
                }
                boolean isExist = isViewDetailDimExist(billDetail, billSeq, errorBillSeqs);
                if (!isExist) {
                    break;
                }
                // rowCustomDimSet is created per bill, so duplicate dimension combinations are
                // detected only within one bill's rows.
                boolean isSame = isRowCustomDimSame(billDetail, rowCustomDimSet);
                if (isSame) {
                    //单据分录存在相同的维度组合
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("单据分录存在相同的维度组合", "OverallBudgetAdjustImportPlugin_3", "epm-eb-formplugin"));
                    break;
                }

                boolean hasPerm = hasPermForDetailDimMember(billDetail, billSeq, errorBillSeqs);
                if (!hasPerm) {
                    break;
                }
            }
            // The check fires from 20 distinct periods upward, so 19 passes and 20 fails. It runs
            // even after a row error, and then only counts the periods gathered before the break.
            if (periodIds.size() >= 20) {
                //期间成员数量请选择20个以内的期间
                errorBillSeqs.add(billSeq);
                addErrorLog(billObj, ResManager.loadKDString("期间成员数量请选择20个以内的期间", "OverallBudgetAdjustImportPlugin_4", "epm-eb-formplugin"));
            }
        }
        errorBillSeqs.forEach(billMap::remove);
    }

    /**
     * Validates one row against the dataset of its account and the business model's views. It logs
     * every problem it finds rather than stopping at the first, and returns false if any was
     * found.
     */
    private boolean isViewDetailDimExist(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqs) {
        boolean isExistViewDim = true;
        Long accountId = billDetail.getLong("account.id");
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(datasetId);
        //按业务模型取视图
        Set<Long> dimIds = new HashSet<>(16);
        for (Map.Entry<String, Dimension> dimensionEntry : dimensionMap.entrySet()) {
            Dimension value = dimensionEntry.getValue();
            Long id = value.getId();
            dimIds.add(id);
        }

        // Maps each dataset dimension id to its view id in this business model; a dimension
        // without a view can come back null.
        Map<Long, Long> viewIds = BusinessModelServiceHelper.getInstance().getViewIds(bizModelId, dimIds);
        //校验维度存在性
        //组织
        Dimension entityDimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
        //科目
        Dimension accountDimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
        //度量
        Dimension metricDimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
        // Stays 0 when the dataset has no entity dimension; the member lookup below still runs
        // with that value.
        Long entityViewId = 0L;
        if (entityDimension == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("数据集不存在 %1 维度", "OverallBudgetAdjustImportPlugin_17", "epm-eb-formplugin", SysDimensionEnum.Entity.getChineseName()));

        } else {
            entityViewId = viewIds.get(entityDimension.getId());
        }

        // For the account, only the dimension's presence in the dataset is checked; its member is
        // not looked up in a view.
        if (accountDimension == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("数据集不存在 %1 维度", "OverallBudgetAdjustImportPlugin_17", "epm-eb-formplugin", SysDimensionEnum.Account.getChineseName()));
        }
        Long metricViewId = 0L;
        if (metricDimension == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("数据集不存在 %1 维度", "OverallBudgetAdjustImportPlugin_17", "epm-eb-formplugin", SysDimensionEnum.Metric.getChineseName()));
        } else {
            metricViewId = viewIds.get(metricDimension.getId());
        }
        //校验成员是否存在，是否为有效成员.按照业务模型取视图
        //组织
        Long entityId = billDetail.getLong("entity.id");

        Member entityMember = AdjustImpExpUtil.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId, this.modelCacheHelper);
        if (entityMember == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("%1 不在业务模型对应的视图里", "OverallBudgetAdjustImportPlugin_18", "epm-eb-formplugin", SysDimensionEnum.Entity.getChineseName()));
        }
        //度量
        Long metricId = billDetail.getLong("metric.id");

        Member metricMember = AdjustImpExpUtil.getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, metricId, this.modelCacheHelper);
        if (metricMember == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("%1 不在业务模型对应的视图里", "OverallBudgetAdjustImportPlugin_18", "epm-eb-formplugin", SysDimensionEnum.Metric.getChineseName()));
        }
        //自定义维度
        Set<Long> customDimMemberIds = new HashSet<>(16);
        int maxCustomDimSize = this.customDimMap.size();
        // Only slots 1..n of the custom dimension map are read, and empty ids are skipped.
        for (int i = 1; i <= maxCustomDimSize; i++) {
            Long customDimId = billDetail.getLong("customdim" + i + ".id");
            if (IDUtils.isNotNull(customDimId)) {
                customDimMemberIds.add(customDimId);
            }
        }
        List<String> dimList = new ArrayList<>(16);
        List<String> dimViewList = new ArrayList<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "in", customDimMemberIds);
        // This local customDimMap shadows the field: inside this loop it maps member id to the
        // member loaded from epm_userdefinedmembertree.
        Map<Object, DynamicObject> customDimMap = BusinessDataServiceHelper.loadFromCache("epm_userdefinedmembertree", filter.toArray());
        for (Map.Entry<Object, DynamicObject> mapEntry : customDimMap.entrySet()) {
            Object dimMemberId = mapEntry.getKey();
            DynamicObject value = mapEntry.getValue();
            DynamicObject dimensionObj = value.getDynamicObject("dimension");
            String dimensionNumber = dimensionObj.getString("number");
            String dimensionName = dimensionObj.getString("name");
            Dimension dimension = dimensionMap.get(dimensionNumber);
            // A member whose dimension is not in the account's dataset goes to dimList. A
            // dimension with no view, a zero view id, or a member missing from the view goes to
            // dimViewList.
            if (dimension == null) {
                dimList.add(dimensionName);
            } else {
                Long dimViewId = viewIds.get(dimension.getId());
                if (dimViewId == null || dimViewId == 0L) {
                    dimViewList.add(dimensionName);
                } else {
                    //判断是否在视图中
                    Member customMember = AdjustImpExpUtil.getMember(dimensionNumber, dimViewId, (Long) dimMemberId, this.modelCacheHelper);
                    if (customMember == null) {
                        dimViewList.add(dimensionName);
                    }
                }
            }
        }
        if (dimList.size() > 0) {
            //科目所属的数据集不存在维度：%1
            StringBuilder errorInfo = new StringBuilder();
            for (String name : dimList) {
                errorInfo.append(name).append(";");
            }
            // Drops the trailing separator, so names A and B become "A;B".
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("科目所属的数据集不存在维度：%1", "OverallBudgetAdjustImportPlugin_19", "epm-eb-formplugin", errorInfo.toString()));

        }

        if (dimViewList.size() > 0) {
            //不存在于该业务模型下
            StringBuilder errorInfo = new StringBuilder();
            for (String name : dimViewList) {
                errorInfo.append(name).append(";");
            }
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("%1 不在业务模型对应的视图里", "OverallBudgetAdjustImportPlugin_20", "epm-eb-formplugin", errorInfo.toString()));
        }
        return isExistViewDim;
    }

    /**
     * Reloads the user's permitted member numbers on every call, that is once per bill. It checks
     * change type, data type, version and currency in that order and stops at the first failure.
     */
    private boolean hasPermForDimMember(DynamicObject billObj, Integer billSeq, Set<Integer> errorBillSeqSet) {
        //获取用户的行列权限数据
        Map<String, List<String>> perDimMemberMap = AdjustImpExpUtil.getPermDimMembers(this.iFormView, this.modelId, this.bizModelId);
        //变动类型
        String changeTypeNumber = billObj.getString("changetype.number");
        List<String> permChangeTypeMembers = perDimMemberMap.get(SysDimensionEnum.ChangeType.getNumber());
        // A missing or empty permitted list means no member of that dimension is allowed.
        if (CollectionUtils.isEmpty(permChangeTypeMembers) || !permChangeTypeMembers.contains(changeTypeNumber)) {
            //变动类型的成员编码【%1】没有权限或为非明细节点
            errorBillSeqSet.add(billSeq);
            addErrorLog(billObj, ResManager.loadResFormat("变动类型的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_5", "epm-eb-formplugin", changeTypeNumber));
            return false;
        } else {
            //数据类型
            String dataTypeNumber = billObj.getString("datatype.number");
            List<String> permDataTypeMembers = perDimMemberMap.get(SysDimensionEnum.DataType.getNumber());
            if (CollectionUtils.isEmpty(permDataTypeMembers) || !permDataTypeMembers.contains(dataTypeNumber)) {
                //数据类型的成员编码【%1】没有权限或为非明细节点
                errorBillSeqSet.add(billSeq);
                addErrorLog(billObj, ResManager.loadResFormat("数据类型的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_6", "epm-eb-formplugin", dataTypeNumber));
                return false;
            } else {
                //版本
                String versionNumber = billObj.getString("version.number");
                List<String> permVersionMembers = perDimMemberMap.get(SysDimensionEnum.Version.getNumber());
                if (CollectionUtils.isEmpty(permVersionMembers) || !permVersionMembers.contains(versionNumber)) {
                    //版本的成员编码【%1】没有权限或为非明细节点
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(billObj, ResManager.loadResFormat("版本的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_7", "epm-eb-formplugin", versionNumber));
                    return false;
                } else {
                    // 币种
                    String currencyNumber = billObj.getString("currency.number");
                    List<String> permCurrencyMembers = perDimMemberMap.get(SysDimensionEnum.Currency.getNumber());
                    if (CollectionUtils.isEmpty(permCurrencyMembers) || !permCurrencyMembers.contains(currencyNumber)) {
                        //币种的成员编码【%1】没有权限或为非明细节点
                        errorBillSeqSet.add(billSeq);
                        addErrorLog(billObj, ResManager.loadResFormat("币种的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_8", "epm-eb-formplugin", currencyNumber));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Called once per detail row, and each call reloads the permission map. It checks entity,
     * account and metric, then every custom dimension of the account's dataset, stopping at the
     * first failure.
     */
    private boolean hasPermForDetailDimMember(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet) {
        //获取用户的行列权限数据
        Map<String, List<String>> perDimMemberMap = AdjustImpExpUtil.getPermDimMembers(this.iFormView, this.modelId, this.bizModelId);
        //组织
        String entityNumber = billDetail.getString("entity.number");
        //科目
        String accountNumber = billDetail.getString("account.number");
        //度量
        String metricNumber = billDetail.getString("metric.number");
        List<String> permEntityMembers = perDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        if (CollectionUtils.isEmpty(permEntityMembers) || !permEntityMembers.contains(entityNumber)) {
            //组织的成员编码【%1】没有权限或为非明细节点
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("组织的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_9", "epm-eb-formplugin", entityNumber));
            return false;
        } else {
            List<String> permAccountMembers = perDimMemberMap.get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isEmpty(permAccountMembers) || !permAccountMembers.contains(accountNumber)) {
                //科目的成员编码【%1】没有权限或为非明细节点
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("科目的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_10", "epm-eb-formplugin", accountNumber));
                return false;
            } else {
                List<String> permMetricMembers = perDimMemberMap.get(SysDimensionEnum.Metric.getNumber());
                if (CollectionUtils.isEmpty(permMetricMembers) || !permMetricMembers.contains(metricNumber)) {
                    //度量的成员编码【%1】没有权限或为非明细节点
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadResFormat("度量的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_11", "epm-eb-formplugin", metricNumber));
                    return false;
                } else {
                    //科目所属数据集的其他维度权限
                    Long accountId = billDetail.getLong("account.id");
                    Long datasetId = AdjustHelper.getDatasetId(accountId);
                    // The keys of this map are used directly as detail field names for the custom
                    // dimension objects.
                    Map<String, Dimension> rowCustomDimMap = AdjustImpExpUtil.getCustomDimsByDataset(this.modelId, datasetId, this.customDimMap);
                    for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                        String customDimKey = customDimEntry.getKey();
                        Dimension customDimension = customDimEntry.getValue();
                        DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
                        // isRowCustomDimEmpty has already rejected rows with a null object for any
                        // of these keys, so this read relies on that earlier check.
                        String customDimNumber = customDimObj.getString("number");
                        List<String> permCustomDimMembers = perDimMemberMap.get(customDimension.getNumber());
                        if (CollectionUtils.isEmpty(permCustomDimMembers) || !permCustomDimMembers.contains(customDimNumber)) {
                            //%1的成员编码【%2】没有权限或为非明细节点
                            errorBillSeqSet.add(billSeq);
                            addErrorLog(billDetail, ResManager.loadResFormat("%1的成员编码【%2】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_12", "epm-eb-formplugin", customDimension.getName(), customDimNumber));
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks only the custom dimensions that belong to the account's dataset; slots outside that
     * dataset may be empty. It logs and stops at the first empty one.
     */
    private boolean isRowCustomDimEmpty(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet) {
        boolean isEmpty = false;
        //行级代表 该科目所属数据集有的维度
        Long accountId = billDetail.getLong("account.id");
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        //该行对应的维度
        Map<String, Dimension> rowCustomDimMap = AdjustImpExpUtil.getCustomDimsByDataset(this.modelId, datasetId, this.customDimMap);
        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDim = customDimEntry.getValue();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            if (customDimObj == null) {
                //%1.编码为空
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("%1.编码为空", "OverallBudgetAdjustImportPlugin_13", "epm-eb-formplugin", customDim.getName()));
                isEmpty = true;
                break;
            }
        }
        return isEmpty;
    }

    private boolean isRowCustomDimSame(DynamicObject billDetail, Set<String> rowCustomDimSet) {
        boolean isSame = false;
        // The combination key comes from AdjustImpExpUtil. An empty key is never reported as a
        // duplicate and is not stored, so rows without one never clash.
        String rowCustomDim = AdjustImpExpUtil.getRowCustomDim(billDetail, this.modelId, this.customDimMap);
        if (StringUtils.isNotEmpty(rowCustomDim)) {
            if (rowCustomDimSet.contains(rowCustomDim)) {
                isSame = true;
            } else {
                rowCustomDimSet.add(rowCustomDim);
            }
        }
        return isSame;
    }
}

/*
 * Configures the Excel template for budget adjustment entry rows and validates each imported row
 * before it is saved. init reads the model, business model and bill type from the params, builds
 * the hidden and required column lists and loads the business model's custom dimensions, so it
 * must run before the other callbacks that read these fields. addBillColsInfo uses that state to
 * mark required columns, retitle custom-dimension columns and drop hidden ones. beforeSaveData
 * runs a fixed chain of per-row checks: amount format, group number, empty custom members,
 * dimension existence, member permission and adjust rule. A row stops at its first failing step,
 * and failed rows are removed from the map that is saved.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * @description: (整体预算调整)分录数据的导入模板处理器
 *
 */
public class OverallBudgetAdjustEntryImportHandler extends AbstractBillImportHandler {

    /**
     * Column key prefixes to strip from the template; filled in init and matched with startsWith
     * in addBillColsInfo.
     */
    private List<String> detailHiddenColumns;
    /**
     * Keys of columns that addBillColsInfo flags as mandatory.
     */
    private List<String> mustInputColumns;
    private IFormView iFormView;
    private Long modelId;
    private Long bizModelId;
    /**
     * Bill type from the import params; the value "1" hides the group number column, and any other
     * value makes it a titled, mandatory column.
     */
    private String billType;
    /**
     * Model cache shared by the existence and adjust-rule checks to resolve views and members; set
     * once per init.
     */
    private IModelCacheHelper modelCacheHelper;
    /**
     * 业务模型下的自定义维度
     */
    private Map<String, Dimension> customDimMap;

    @Override
    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
        // super.init runs first so the base handler is set up before this handler adds its own
        // state.
        super.init(formview, params, entityKey);
        this.iFormView = formview;
        this.modelId = (Long) params.get("model");
        this.bizModelId = (Long) params.get("bizmodel");
        this.billType = (String) params.get("billtype");

        List<String> headHiddenColumns = AdjustImpExpUtil.getBgmHeadHiddenColumns();
        if (ModelUtil.isBGModel(modelId)) {
            // 预算模型，去掉业务模型
            headHiddenColumns.add("bizmodel");
        }
        this.detailHiddenColumns = AdjustImpExpUtil.getBgmDetailHiddenColumns();
        this.mustInputColumns = AdjustImpExpUtil.getBgmMustInputColumns();
        // 单据类型为1时去掉调剂组号
        if ("1".equals(this.billType)) {
            this.detailHiddenColumns.add("groupnum");
        }

        // 获取业务模型下的所有自定义维度
        this.customDimMap = AdjustImpExpUtil.getCustomDimsByBizModel(modelId, bizModelId);
        // The template offers custom columns customdim1 to customdim20; those beyond the business
        // model's dimension count get hidden.
        int maxCustomDimSize = customDimMap.size();
        // excel支持20个自定义项，隐藏模型中不存在的
        for (int i = maxCustomDimSize + 1; i < 21; i++) {
            detailHiddenColumns.add("customdim" + i);
        }

        // 模型缓存
        this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
    }

    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        // Lets the base class fill the column group first; this method then adjusts and prunes the
        // base columns it produced.
        super.addBillColsInfo(colConfig);
        colConfig.setMustInput(true);
        // 遍历导入模板的所有字段
        Map<String, ExcelCol> detailColumnMap = colConfig.getBaseCols();
        // An explicit iterator is used so columns can be removed during the walk through
        // Iterator.remove without a ConcurrentModificationException.
        Iterator<Map.Entry<String, ExcelCol>> detailIterator = detailColumnMap.entrySet().iterator();
        while (detailIterator.hasNext()) {
            Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
            String key = excelColEntry.getKey();
            ExcelCol excelCol = excelColEntry.getValue();
            // 必输字段范围
            if (this.mustInputColumns.contains(key)) {
                excelCol.setMustInput(true);
            }
            // 单据类型不为1时，指定调剂组号列信息
            if ("groupnum".equals(key) && !"1".equals(this.billType)) {
                // 指定调剂组号列
                excelCol.setTitle(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin", new Object[0]));
                excelCol.setMustInput(true);
            }
            // 设置自定义项的列信息
            for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                // The trailing dot limits the match to that dimension's own sub-columns. For
                // example, "customdim1." matches "customdim1.number" but not "customdim10.number".
                String customDimKey = customDimEntry.getKey() + ".";
                Dimension customDim = customDimEntry.getValue();
                if (key.startsWith(customDimKey)) {
                    // 设置列属性
                    BaseDataCol col = (BaseDataCol) excelCol;
                    col.setTitle(customDim.getName());
                    col.setCombineQ(false);
                }
            }
            // 移除字段
            for (String column : this.detailHiddenColumns) {
                if (key.startsWith(column)) {
                    detailIterator.remove();
                    break;
                }
            }
        }
    }

    @Override
    public void beforeBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, String colKey) {
        super.beforeBaseDataQuery(qFilterList, baseDataKey, colKey);
        // Both helpers add filters to the same list in place, so base-data lookups are narrowed to
        // this model and, where relevant, this business model.
        AdjustImpExpUtil.setBaseDataQuery(qFilterList, baseDataKey, modelId);
        AdjustImpExpUtil.setBGMAndBGQueryFilter(qFilterList, baseDataKey, colKey, modelId, bizModelId);
    }

    @Override
    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook book, Map<String, Object> args) {
        // Rows still present in billObjs after the check are the ones that get saved; the check
        // removes failed rows from this map.
        super.beforeSaveData(billObjs, book, args);
        // 校验分录单元格
        checkBillDetailColumn(billObjs, args);
    }

    private void checkBillDetailColumn(Map<Integer, DynamicObject> billMap, Map<String, Object> args) {
        // Sequences of failed rows are collected and removed after the loop, because removing from
        // billMap while iterating its entrySet would fail.
        Set<Integer> errorBillSeqs = new HashSet<>(billMap.size());
        for (Map.Entry<Integer, DynamicObject> billEntry : billMap.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billDetail = billEntry.getValue();
            // 调整金额
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            // The integer part comes from the plain string before the dot. For example,
            // 12345678901234.5 gives "12345678901234", which is 14 characters and is rejected; a
            // minus sign counts toward the 13.
            String intStr = adjustData.toPlainString().split("\\.")[0];
            if (intStr.length() > 13) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail, ResManager.loadKDString("调整金额整数部分不能超过13位", "OverallBudgetAdjustImportPlugin_23", "epm-eb-formplugin", new Object[0]));
                continue;
            }
            // The check is on the BigDecimal scale, not the value. For example, 1.005 (scale 3) is
            // rejected, and so is 1.500, whose scale is also 3.
            if (adjustData.scale() > 2) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail, ResManager.loadKDString("调整金额只能保留2位小数", "OverallBudgetAdjustImportPlugin_16", "epm-eb-formplugin", new Object[0]));
                continue;
            }
            // 调剂组号
            String groupNum = billDetail.getString("groupnum");
            if (groupNum.length() > 10) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail, ResManager.loadKDString("调剂组号最大长度为10", "OverallBudgetAdjustImportPlugin_24", "epm-eb-formplugin", new Object[0]));
                continue;
            }
            // Deletes every run of ASCII letters and digits, so anything left is a forbidden
            // character. For example, "A1-2" leaves "-".
            groupNum = groupNum.replaceAll("[a-zA-Z0-9]+", "");
            if (StringUtils.isNotEmpty(groupNum)) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail, ResManager.loadKDString("调剂组号只能包含数值和字母", "BaseEbAdjustBillEditPlugin_5", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            // 校验行上的自定义维度成员不能为空
            boolean isEmpty = isRowCustomDimEmpty(billDetail, billSeq, errorBillSeqs);
            if (isEmpty) {
                continue;
            }
            // 判断维度是否存在
            boolean isExist = isViewDetailDimExist(billDetail, billSeq, errorBillSeqs);
            if (!isExist) {
                continue;
            }
            // 校验维度成员权限
            boolean hasPerm = hasPermForDetailDimMember(billDetail, billSeq, errorBillSeqs);
            if (!hasPerm) {
                continue;
            }
            // 判断单元格是否符合调整规则
            validAdjustRule(billDetail, billSeq, errorBillSeqs, args);
        }
        // 移除校验未通过的数据
        errorBillSeqs.forEach(billMap::remove);
    }

    /**
     * 校验数据行是否符合规则
     */
    private boolean validAdjustRule(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet, Map<String, Object> args) {
        // 调整规则，规则为空时，全量数据可操作，不进行规则判断
        Object adjustrule = args.get("adjustrule");
        // When no rule is passed in args, every organization, account and custom member is
        // allowed.
        if (adjustrule == null) {
            return true;
        }
        // Loads the rule by the id in args; its entry rows each hold the organization, account and
        // custom dimension ranges.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(adjustrule, "bgm_adjustrule");
        DynamicObjectCollection ruleDetailList = dynamicObject.getDynamicObjectCollection("entryentity");
        // 单元格的组织
        String entityNumber = billDetail.getString("entity.number");
        // 单元格的科目
        String accountNumber = billDetail.getString("account.number");

        // 组织的范围集合
        Set<String> entityMemSet = new HashSet<>(16);
        // 组织范围全部可以
        boolean validEntity = false;
        // A single entry with an empty organization range allows every organization. Otherwise the
        // ranges of all entries are merged. For example, "A;B" and "C" give {A, B, C}.
        for (DynamicObject ruleDetail : ruleDetailList) {
            String dimMemberStr = ruleDetail.getString("entity");
            if (StringUtils.isEmpty(dimMemberStr)) {
                // 没有范围限制
                validEntity = true;
                break;
            }
            String[] dimMemberArr = dimMemberStr.split(";");
            entityMemSet.addAll(Arrays.asList(dimMemberArr));
        }
        if (!validEntity) {
            // 预加载属性缓存
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
            // 业务模型下，组织的视图id
            Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Entity.getNumber());
            // 所有成员编码
            Set<String> entityNumberSet = new HashSet<>(16);
            // Each range string is expanded separately and the resulting member number sets are
            // combined.
            for (String entityStr : entityMemSet) {
                entityNumberSet.addAll(AdjustImpExpUtil.getEntityMemberNumberSet(modelCacheHelper, memberPropCache, entityStr, viewId));
            }
            if (!entityNumberSet.contains(entityNumber)) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("组织%1不在单据所选调整规则可选范围内", "OverallBudgetAdjustEntryImportHandler_1", "epm-eb-formplugin", entityNumber));
                return false;
            }
        }
        // 全部科目集合
        Set<String> allAccountNumber = AdjustImpExpUtil.getAllAccountNumber(entityNumber, ruleDetailList, modelId, bizModelId);
        if (allAccountNumber != null && !allAccountNumber.contains(accountNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("科目%1不在单据所选调整规则可选范围内", "OverallBudgetAdjustEntryImportHandler_2", "epm-eb-formplugin", accountNumber));
            return false;
        }

        // Only custom dimensions filled on the row are checked; a null number set from the helper
        // means that dimension is unrestricted.
        for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
            String key = entry.getKey();
            DynamicObject customObj = billDetail.getDynamicObject(key);
            if (customObj == null) {
                continue;
            }

            // 全部维度成员集合
            Set<String> dimNumberSet = AdjustImpExpUtil.getAllCustomDimNumbers(key, ruleDetailList, accountNumber, modelCacheHelper, modelId, bizModelId);
            if (dimNumberSet != null && !dimNumberSet.contains(customObj.getString("number"))) {
                errorBillSeqSet.add(billSeq);
                // The message names the dimension key, not the rejected member number.
                addErrorLog(billDetail, ResManager.loadResFormat("自定义维度%1不在单据所选调整规则可选范围内", "OverallBudgetAdjustEntryImportHandler_3", "epm-eb-formplugin", key));
                return false;
            }
        }
        return true;
    }

    /**
     * 该维度及其成员在业务模型中均存在
     */
    private boolean isViewDetailDimExist(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqs) {
        // Unlike the other checks, this one does not return early: each failed condition below
        // clears the flag and logs its own error, so one row can collect several messages.
        boolean isExistViewDim = true;
        Long accountId = billDetail.getLong("account.id");
        // The account decides which dataset applies, and that dataset's dimensions are the ones
        // the row must fit.
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        // 科目所属数据集中的所有维度，key为维度编码
        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(datasetId);
        // 数据集中所有维度id
        Set<Long> dimIds = new HashSet<>(16);
        for (Map.Entry<String, Dimension> dimensionEntry : dimensionMap.entrySet()) {
            Dimension d = dimensionEntry.getValue();
            Long id = d.getId();
            dimIds.add(id);
        }
        // 业务模型中维度下的视图，维度id-视图id
        Map<Long, Long> viewIds = BusinessModelServiceHelper.getInstance().getViewIds(bizModelId, dimIds);
        // 数据集中的组织维度、科目维度、度量维度
        Dimension entityDimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
        Dimension accountDimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
        Dimension metricDimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
        // 该数据集上的组织维度、度量维度在业务模型中的视图id
        Long entityViewId = 0L;
        if (entityDimension == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("数据集不存在 %1 维度", "OverallBudgetAdjustImportPlugin_17", "epm-eb-formplugin", SysDimensionEnum.Entity.getChineseName()));
        } else {
            entityViewId = viewIds.get(entityDimension.getId());
        }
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

        // 从缓存中获取该成员
        Long entityId = billDetail.getLong("entity.id");
        // Looks up the row's organization in the cache under the business model view resolved
        // above; null means the member is not in that view.
        Member entityMember = AdjustImpExpUtil.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId, modelCacheHelper);
        if (entityMember == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("%1 不在业务模型对应的视图里", "OverallBudgetAdjustImportPlugin_18", "epm-eb-formplugin", SysDimensionEnum.Entity.getChineseName()));
        }

        Long metricId = billDetail.getLong("metric.id");
        Member metricMember = AdjustImpExpUtil.getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, metricId, modelCacheHelper);
        if (metricMember == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("%1 不在业务模型对应的视图里", "OverallBudgetAdjustImportPlugin_18", "epm-eb-formplugin", SysDimensionEnum.Metric.getChineseName()));
        }

        /* ----------------------------------------------------------------------------
            判断自定义维度是否在数据集、业务模型、视图中
         ----------------------------------------------------------------------------*/
        // 收集行上按照顺序的自定义维度
        Set<Long> customDimMemberIds = new HashSet<>(16);
        // Reads the ids in customdim1 to customdimN, where N is the number of business model
        // custom dimensions; empty ids are skipped.
        int maxCustomDimSize = this.customDimMap.size();
        for (int i = 1; i <= maxCustomDimSize; i++) {
            // 自定义项id信息
            Long customDimId = billDetail.getLong("customdim" + i + ".id");
            if (IDUtils.isNotNull(customDimId)) {
                customDimMemberIds.add(customDimId);
            }
        }
        List<String> dimList = new ArrayList<>(16);
        List<String> dimViewList = new ArrayList<>(16);

        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "in", customDimMemberIds);
        // 获取行上自定义维度的具体信息
        Map<Object, DynamicObject> customDimMap = BusinessDataServiceHelper.loadFromCache("epm_userdefinedmembertree", filter.toArray());
        for (Map.Entry<Object, DynamicObject> mapEntry : customDimMap.entrySet()) {
            Object dimMemberId = mapEntry.getKey();
            DynamicObject value = mapEntry.getValue();
            DynamicObject dimensionObj = value.getDynamicObject("dimension");
            String dimensionNumber = dimensionObj.getString("number");
            String dimensionName = dimensionObj.getString("name");
            Dimension dimension = dimensionMap.get(dimensionNumber);
            // The member's dimension is not part of the account's dataset.
            if (dimension == null) {
                dimList.add(dimensionName);
                continue;
            }
            Long dimViewId = viewIds.get(dimension.getId());
            // The dimension is in the dataset but has no view in the business model; a missing
            // entry and 0 are treated alike.
            if (dimViewId == null || dimViewId == 0L) {
                dimViewList.add(dimensionName);
                continue;
            }
            // 自定义维度成员
            Member customMember = AdjustImpExpUtil.getMember(dimensionNumber, dimViewId, (Long) dimMemberId, modelCacheHelper);
            // A view exists but the member is not found in it, so it is reported with the
            // missing-view group.
            if (customMember == null) {
                dimViewList.add(dimensionName);
            }
        }
        if (dimList.size() > 0) {
            StringBuilder errorInfo = new StringBuilder();
            for (String name : dimList) {
                errorInfo.append(name).append(";");
            }
            // Removes the trailing separator. For example, "Dept;Project;" becomes "Dept;Project".
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("科目所属的数据集不存在维度：%1", "OverallBudgetAdjustImportPlugin_19", "epm-eb-formplugin", errorInfo.toString()));
        }
        if (dimViewList.size() > 0) {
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
     * 验证编辑的单据行上各个成员，是否具有权限
     */
    private boolean hasPermForDetailDimMember(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet) {
        // 维度成员数据权限，{维度编码-维度成员编码集合}
        Map<String, List<String>> perDimMemberMap = AdjustImpExpUtil.getPermDimMembers(iFormView, modelId, bizModelId);
        // 组织
        String entityNumber = billDetail.getString("entity.number");
        // 科目
        String accountNumber = billDetail.getString("account.number");
        // 度量
        String metricNumber = billDetail.getString("metric.number");

        // 判断组织
        List<String> permEntityMembers = perDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        // A missing or empty permission list for a dimension counts as no permission for any
        // member.
        if (CollectionUtils.isEmpty(permEntityMembers) || !permEntityMembers.contains(entityNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("组织的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_9", "epm-eb-formplugin", entityNumber));
            return false;
        }
        // 判断科目
        List<String> permAccountMembers = perDimMemberMap.get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isEmpty(permAccountMembers) || !permAccountMembers.contains(accountNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("科目的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_10", "epm-eb-formplugin", accountNumber));
            return false;
        }
        // 判断度量
        List<String> permMetricMembers = perDimMemberMap.get(SysDimensionEnum.Metric.getNumber());
        if (CollectionUtils.isEmpty(permMetricMembers) || !permMetricMembers.contains(metricNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("度量的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_11", "epm-eb-formplugin", metricNumber));
            return false;
        }

        /* ----------------------------------------------------------------------------
            判断行上的所有自定义维度
         ----------------------------------------------------------------------------*/
        Long accountId = billDetail.getLong("account.id");
        // Custom dimensions are resolved from the account's dataset in the same way as in
        // isRowCustomDimEmpty, so the members read here were already checked there.
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        Map<String, Dimension> rowCustomDimMap = AdjustImpExpUtil.getCustomDimsByDataset(modelId, datasetId, this.customDimMap);
        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDimension = customDimEntry.getValue();
            // 按自定义项容器key获取自定义项成员
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            // No null check here: an empty member would have stopped the row in
            // isRowCustomDimEmpty before this step.
            String customDimNumber = customDimObj.getString("number");
            List<String> permCustomDimMembers = perDimMemberMap.get(customDimension.getNumber());
            // Lists are keyed by dimension number, so each custom member is checked against its
            // own dimension's permitted numbers.
            if (CollectionUtils.isEmpty(permCustomDimMembers) || !permCustomDimMembers.contains(customDimNumber)) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("%1的成员编码【%2】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_12", "epm-eb-formplugin",
                        customDimension.getName(), customDimNumber));
                return false;
            }
        }
        return true;
    }

    /**
     * 行上数据集对应的任一自定义维度成员为空时，校验不通过
     */
    private boolean isRowCustomDimEmpty(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet) {
        // Only the custom dimensions of the account's dataset are required; other custom columns
        // on the row may stay empty.
        boolean isEmpty = false;
        Long accountId = billDetail.getLong("account.id");
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        Map<String, Dimension> rowCustomDimMap = AdjustImpExpUtil.getCustomDimsByDataset(modelId, datasetId, this.customDimMap);
        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDim = customDimEntry.getValue();
            // 按自定义项容器key获取自定义项成员
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            // Stops at the first empty member, so at most one such error is logged per row.
            if (customDimObj == null) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("%1.编码为空", "OverallBudgetAdjustImportPlugin_13", "epm-eb-formplugin", customDim.getName()));
                isEmpty = true;
                break;
            }
        }
        return isEmpty;
    }
}

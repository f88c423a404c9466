/*
 * Adapts the generic bill import to budget adjustment bills for one model. init reads the model
 * and bill type from the parameters, loads the model's custom dimensions and works out which head
 * and detail columns to hide. addBillColsInfo uses those lists to trim the Excel template and mark
 * required columns. afterReadOneBill fills the hidden head and entry values for each bill as it is
 * read. beforeSaveData then checks head permissions and detail rows and drops any bill that fails
 * from the map before saving. modelId, billType and customDimMap are set only in init, so init
 * must run before every other hook.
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * @description 费用预算调整单导入插件
 */
public class ExpenseBudgetAdjustImportPlugin extends AbstractBillImportHandler {

    /**
     * Prefixes of head column keys; any head column whose key starts with one of them is removed
     * from the template.
     */
    private List<String> headHiddenColumns;

    /**
     * Prefixes of detail column keys to remove; init adds groupnum and the unused customdim
     * columns to it.
     */
    private List<String> detailHiddenColumns;

    /**
     * Detail column keys marked as required; these match the whole key, not a prefix.
     */
    private List<String> mustInputColumns;

    /**
     * Form view passed on when the permitted dimension members are looked up.
     */
    private IFormView iFormView;

    /**
     * Entity key of the imported bill, used as the form key when a bill number is generated.
     */
    private String formKey;

    /**
     * Model id from the "model" parameter; the cast requires that value to be a Long or null.
     */
    private Long modelId;

    /**
     * Bill type from the "billtype" parameter; "1" hides the group number column, and any other
     * value makes it required.
     */
    private String billType;

    /**
     * Custom dimensions of the model, keyed by the detail field that holds each one; its size
     * decides how many customdim columns stay visible.
     */
    private Map<String, Dimension> customDimMap;

    @Override
    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
        super.init(formview, params, entityKey);
        this.iFormView = formview;
        this.formKey = entityKey;
        this.modelId = (Long) params.get("model");
        this.billType = (String) params.get("billtype");
        // 需要隐藏的表头字段
        this.headHiddenColumns = AdjustImpExpUtil.getHeadHiddenColumns();
        // 需要隐藏的分录字段
        this.detailHiddenColumns = AdjustImpExpUtil.getDetailHiddenColumns();
        // 必须录入的字段
        this.mustInputColumns = AdjustImpExpUtil.getMustInputColumns();
        // With bill type "1" the group number column is hidden; otherwise addBillColsInfo keeps
        // it, retitles it and makes it required.
        if ("1".equals(billType)) {
            this.detailHiddenColumns.add("groupnum");
        }
        customDimMap = AdjustImpExpUtil.getCustomDimsByModel(this.modelId);
        int maxCustomDimSize = this.customDimMap.size();
        // Hides the customdim slots above the model's count, up to slot 6: with 4 custom
        // dimensions i runs 5 and 6, so customdim5 and customdim6 are hidden; with 0 all six are
        // hidden; with 6 or more none are.
        for (int i = maxCustomDimSize + 1; i < 7; i++) {
            this.detailHiddenColumns.add("customdim" + i);
        }
    }

    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        super.addBillColsInfo(colConfig);
        Map<String, ExcelCol> headColumnMap = colConfig.getBaseCols();
        // 去掉隐藏列头
        Iterator<Map.Entry<String, ExcelCol>> headIterator = headColumnMap.entrySet().iterator();
        // Matching is by prefix, so one hidden key also removes any head column whose key starts
        // with it.
        while (headIterator.hasNext()) {
            Map.Entry<String, ExcelCol> headEntry = headIterator.next();
            String fieldKey = headEntry.getKey();
            // The break stops after the first match, because calling remove twice on the same
            // entry would throw IllegalStateException.
            for (String column : headHiddenColumns) {
                if (fieldKey.startsWith(column)) {
                    headIterator.remove();
                    break;
                }
            }
        }
        // 处理分录
        Map<String, BillColGroup> childMap = colConfig.getChildEntrys();
        Iterator<Map.Entry<String, BillColGroup>> childIterator = childMap.entrySet().iterator();
        while (childIterator.hasNext()) {
            Map.Entry<String, BillColGroup> childEntry = childIterator.next();
            String fieldKey = childEntry.getKey();
            // The process management entry is dropped from the template as a whole.
            if ("entryentity".equals(fieldKey)) {
                // 去掉流程管理分录
                childIterator.remove();
            } else if ("adjdetailentity".equals(fieldKey)) {
                // The adjustment detail entry is required as a whole, and its columns are then
                // adjusted one by one.
                BillColGroup billColGroup = childEntry.getValue();
                // 调整明细分录设置成必填
                billColGroup.setMustInput(true);
                Map<String, ExcelCol> detailColumnMap = billColGroup.getBaseCols();
                // 去掉隐藏列头
                Iterator<Map.Entry<String, ExcelCol>> detailIterator = detailColumnMap.entrySet().iterator();
                while (detailIterator.hasNext()) {
                    Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
                    String key = excelColEntry.getKey();
                    ExcelCol excelCol = excelColEntry.getValue();
                    // Required flags and titles are set before the hidden check below, so a column
                    // that is later removed keeps none of these settings.
                    if (mustInputColumns.contains(key)) {
                        // 设置为必填字段
                        excelCol.setMustInput(true);
                    }
                    // For bill type "1" this branch is skipped and groupnum is removed by the
                    // hidden list instead.
                    if ("groupnum".equals(key) && !"1".equals(billType)) {
                        excelCol.setTitle(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin"));
                        excelCol.setMustInput(true);
                    }
                    // Custom dimension columns have keys such as "customdim1.number", so the check
                    // matches the map key followed by a dot; each such column takes the
                    // dimension's name as its title.
                    for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                        String customDimKey = customDimEntry.getKey() + ".";
                        Dimension customDim = customDimEntry.getValue();
                        if (key.startsWith(customDimKey)) {
                            // The cast expects every custom dimension column to be a base data
                            // column.
                            BaseDataCol col = (BaseDataCol) excelCol;
                            col.setTitle(customDim.getName());
                            col.setCombineQ(false);
                        }
                    }
                    // Hidden columns are removed last, and the break keeps one entry from being
                    // removed twice.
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
        // Both helpers add their model-based conditions to the same filter list in place, after
        // the base class has added its own.
        super.beforeBaseDataQuery(qFilterList, baseDataKey, colKey);
        // 通用过滤
        AdjustImpExpUtil.setBaseDataQuery(qFilterList, baseDataKey, modelId);
        // EB模块维度过滤
        AdjustImpExpUtil.setEBQueryFilter(qFilterList, baseDataKey, colKey, modelId);
    }

    @Override
    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook book, final Map<String, Object> args) {
        // Order matters: the header check removes failed bills first, so the detail check sees
        // only the bills still left, and a bill that fails both logs only its header error.
        super.beforeSaveData(billObjs, book, args);
        checkBillHeaderColumn(billObjs);
        checkBillDetailColumn(billObjs);
    }

    @Override
    public void addOpLog(String entityKey, int sussSize, int errorSize, Collection<DynamicObject> savedBillobjs, StringBuilder logInfo) {
        // After the base log, the helper writes an operation log for the bills that were saved.
        super.addOpLog(entityKey, sussSize, errorSize, savedBillobjs, logInfo);
        // 操作日志
        AdjustImpExpUtil.saveOperateLog(savedBillobjs, logInfo);
    }

    @Override
    public void afterReadOneBill(int billSeq, DynamicObject billObj) {
        // Runs for each bill as it is read, so the hidden head and entry values are in place
        // before beforeSaveData validates them.
        super.afterReadOneBill(billSeq, billObj);
        setBillHeadHiddenColumnValue(billObj);
        setBillDetailHiddenColumnValue(billObj);
    }

    /**
     * 单据头隐藏字段赋值
     *
     * @param billObj 单据对象
     */
    private void setBillHeadHiddenColumnValue(DynamicObject billObj) {
        // The code rule service is looked up by name, and the bill number is generated from
        // formKey and the bill's current values.
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        String billNumber = service.getNumber(formKey, billObj, null);
        // The current user becomes the applier, and the company, department and position come from
        // that user's info map.
        Long userId = UserUtils.getUserId();
        Map<String, String> userInfo = AdjustImpExpUtil.getUserInfo(userId);
        billObj.set("billno", billNumber);
        billObj.set("applier", userId);
        billObj.set("company", userInfo.get("company"));
        billObj.set("department", userInfo.get("department"));
        billObj.set("position", userInfo.get("position"));
        // Each imported bill starts with status "A" and today's date as its apply date.
        billObj.set("billstatus", "A");
        // 类型
        billObj.set("billtype", this.billType);
        billObj.set("applydate", new Date());
        // 模型
        billObj.set("model", this.modelId);
        // 数据类型
        billObj.set("datatype", getDataType(this.modelId));
        // 变动类别
        billObj.set("changetype", getChangeType(this.modelId));
    }

    /**
     * 单据分录隐藏字段赋值
     *
     * @param billObj 单据对象
     */
    private void setBillDetailHiddenColumnValue(DynamicObject billObj) {
        // 为分录隐藏列赋值
        DynamicObjectCollection billDetails = billObj.getDynamicObjectCollection("adjdetailentity");
        // Fills the hidden values of every adjustment row from the model and its custom
        // dimensions.
        AdjustImpExpUtil.setHiddenEntryData(billDetails, this.modelId, this.customDimMap, "period", null);
    }

    /**
     * 单据头校验
     *
     * @param billMap 单据对象
     */
    private void checkBillHeaderColumn(Map<Integer, DynamicObject> billMap) {
        // Failed sequences are collected first and removed after the loop, because removing from
        // billMap while iterating its entry set would throw ConcurrentModificationException.
        Set<Integer> errorBillSeqs = new HashSet<>(billMap.size());
        for (Map.Entry<Integer, DynamicObject> billEntry : billMap.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billObj = billEntry.getValue();
            // The boolean result is not needed here; the method records any failure in
            // errorBillSeqs itself and logs it.
            hasPermForDimMember(billObj, billSeq, errorBillSeqs);
        }
        // 移除错误数据
        errorBillSeqs.forEach(billMap::remove);
    }

    /**
     * 单据分录校验
     *
     * @param billMap 单据对象
     */
    private void checkBillDetailColumn(Map<Integer, DynamicObject> billMap) {
        Set<Integer> errorBillSeqs = new HashSet<>(billMap.size());
        for (Map.Entry<Integer, DynamicObject> billEntry : billMap.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billObj = billEntry.getValue();
            // 表头期间成员列表
            List<Long> periodIds = new ArrayList<>(16);
            DynamicObjectCollection budgetPeriods = billObj.getDynamicObjectCollection("multperiod");
            DynamicObjectCollection billDetails = billObj.getDynamicObjectCollection("adjdetailentity");
            // 每一行自定义维度过滤
            Set<String> rowCustomDimSet = new HashSet<>(billDetails.size());
            for (DynamicObject billDetail : billDetails) {
                // 期间校验
                Long periodId = billDetail.getLong("period.id");
                // Rows with periods P1, P1, P2 add two entries to the head collection multperiod.
                // Only rows reached before a failing row's break are counted.
                if (!periodIds.contains(periodId)) {
                    periodIds.add(periodId);
                    // 表头新增期间
                    DynamicObject period = budgetPeriods.addNew();
                    period.set("fbasedataid_id", periodId);
                }
                // 调整金额 校验
                BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
                // The integer part is the text before the decimal point: 12345.67 gives "12345",
                // which has 5 characters, so it passes the limit of 13.
                String intStr = adjustData.toPlainString().split("\\.")[0];
                if (intStr.length() > 13) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("调整金额整数部分不能超过13位", "OverallBudgetAdjustImportPlugin_23", "epm-eb-formplugin"));
                    // Each failure stops the checks for the rest of the bill's rows, so a bill
                    // logs at most one row error.
                    break;
                }
                // scale counts trailing zeros as well, so 1.20 (scale 2) passes while 1.200 (scale
                // 3) is rejected.
                if (adjustData.scale() > 2) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("调整金额只能保留2位小数", "OverallBudgetAdjustImportPlugin_16", "epm-eb-formplugin"));
                    break;
                }
                // 调剂组号校验
                String groupNum = billDetail.getString("groupnum");
                if (groupNum.length() > 10) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("调剂组号最大长度为10", "OverallBudgetAdjustImportPlugin_24", "epm-eb-formplugin"));
                    break;
                }
                // Removing every run of letters and digits leaves only the other characters:
                // "A1-2" leaves "-" and is rejected. An empty group number passes both of these
                // checks.
                groupNum = groupNum.replaceAll("[a-zA-Z0-9]+", "");
                if (StringUtils.isNotEmpty(groupNum)) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("调剂组号只能包含数值和字母", "BaseEbAdjustBillEditPlugin_5", "epm-eb-formplugin"));
                    break;
                }
                // 自定义维度非空校验
                boolean isEmpty = isRowCustomDimEmpty(billDetail, billSeq, errorBillSeqs);
                if (isEmpty) {
                    break;
                }
                // 自定义维度重复校验，不能存在相同的维度组合
                boolean isSame = isRowCustomDimSame(billDetail, rowCustomDimSet);
                if (isSame) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("单据分录存在相同的维度组合", "OverallBudgetAdjustImportPlugin_3", "epm-eb-formplugin"));
                    break;
                }
                // 当前用户是否对模型上的维度成员有权限
                boolean hasPerm = hasPermForDetailDimMember(billDetail, billSeq, errorBillSeqs);
                if (!hasPerm) {
                    break;
                }
            }
            // 期间成员
            if (periodIds.size() >= 20) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billObj, ResManager.loadKDString("期间成员数量请选择20个以内的期间", "OverallBudgetAdjustImportPlugin_4", "epm-eb-formplugin"));
            }
        }
        // 移除错误数据
        errorBillSeqs.forEach(billMap::remove);
    }


    /**
     * 当前用户是否对模型上的维度成员有权限
     *
     * @param billObj      单据实体
     * @param billSeq      第几行
     * @param errorBillSeq 错误单据行集合
     */
    private boolean hasPermForDimMember(DynamicObject billObj, Integer billSeq, Set<Integer> errorBillSeq) {
        // The map goes from a dimension number to the member numbers the user may use; a missing
        // or empty list counts as no permission.
        Map<String, List<String>> perDimMemberMap = AdjustImpExpUtil.getEBPermDimMembers(this.iFormView, this.modelId);
        String versionNumber = billObj.getString("version.number");
        List<String> permVersionMembers = perDimMemberMap.get(SysDimensionEnum.Version.getNumber());
        // Version is checked before currency, and only the first failure is logged.
        if (!CollectionUtils.isEmpty(permVersionMembers) && permVersionMembers.contains(versionNumber)) {
            String currencyNumber = billObj.getString("currency.number");
            List<String> permCurrencyMembers = perDimMemberMap.get(SysDimensionEnum.Currency.getNumber());
            if (!CollectionUtils.isEmpty(permCurrencyMembers) && permCurrencyMembers.contains(currencyNumber)) {
                return true;
            } else {
                errorBillSeq.add(billSeq);
                addErrorLog(billObj, ResManager.loadResFormat("币种的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_8", "epm-eb-formplugin", currencyNumber));
                return false;
            }
        } else {
            errorBillSeq.add(billSeq);
            addErrorLog(billObj, ResManager.loadResFormat("版本的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_7", "epm-eb-formplugin", versionNumber));
            return false;
        }
    }

    /**
     * 当前用户是否对模型上的维度成员有权限
     *
     * @param billDetail   单据详情
     * @param billSeq      第几行
     * @param errorBillSeq 错误单据行集合
     */
    private boolean hasPermForDetailDimMember(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeq) {
        // The permission map is fetched again for every detail row.
        Map<String, List<String>> perDimMemberMap = AdjustImpExpUtil.getEBPermDimMembers(this.iFormView, this.modelId);
        String entityNumber = billDetail.getString("entity.number");
        String accountNumber = billDetail.getString("account.number");
        List<String> permEntityMembers = perDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        // The order is entity, then account, then each custom dimension; the first member without
        // permission is logged and the method returns false.
        if (!CollectionUtils.isEmpty(permEntityMembers) && permEntityMembers.contains(entityNumber)) {
            List<String> permAccountMembers = perDimMemberMap.get(SysDimensionEnum.Account.getNumber());
            if (!CollectionUtils.isEmpty(permAccountMembers) && permAccountMembers.contains(accountNumber)) {
                // 自定义维度明细校验
                for (Map.Entry<String, Dimension> customDimEntry : this.customDimMap.entrySet()) {
                    String customDimKey = customDimEntry.getKey();
                    Dimension customDimension = customDimEntry.getValue();
                    // customDimObj is non-null here because isRowCustomDimEmpty has already
                    // rejected rows with an empty custom dimension.
                    DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
                    String customDimNumber = customDimObj.getString("number");
                    List<String> permCustomDimMembers = perDimMemberMap.get(customDimension.getNumber());
                    if (CollectionUtils.isEmpty(permCustomDimMembers) || !permCustomDimMembers.contains(customDimNumber)) {
                        errorBillSeq.add(billSeq);
                        addErrorLog(billDetail, ResManager.loadResFormat("%1的成员编码【%2】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_12", "epm-eb-formplugin", customDimension.getName(), customDimNumber));
                        return false;
                    }
                }
                return true;
            } else {
                errorBillSeq.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("科目的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_10", "epm-eb-formplugin", accountNumber));
                return false;
            }
        } else {
            errorBillSeq.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("组织的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_9", "epm-eb-formplugin", entityNumber));
            return false;
        }
    }

    /**
     * 自定义维度非空校验（行内维度）
     *
     * @param billDetail   单据详情
     * @param billSeq      第几行
     * @param errorBillSeq 错误单据行集合
     */
    private boolean isRowCustomDimEmpty(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeq) {
        // Stops at the first empty custom dimension, so each row logs at most one such error.
        boolean isEmpty = false;
        for (Map.Entry<String, Dimension> customDimEntry : this.customDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDim = customDimEntry.getValue();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            if (customDimObj == null) {
                errorBillSeq.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("%1.编码为空", "OverallBudgetAdjustImportPlugin_13", "epm-eb-formplugin", customDim.getName()));
                isEmpty = true;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * 自定义维度重复校验，不能存在相同的维度组合（行内维度）
     *
     * @param billDetail       单据详情
     * @param rowCustomDimSet  已出现的维度组合
     */
    private boolean isRowCustomDimSame(DynamicObject billDetail, Set<String> rowCustomDimSet) {
        boolean isSame = false;
        StringBuilder rowCustomDims = new StringBuilder();
        String periodNumber = billDetail.getString("period.number");
        String entityNumber = billDetail.getString("entity.number");
        String accountNumber = billDetail.getString("account.number");
        // The key joins the member numbers with "!!", for example "P1!!E01!!A01" followed by
        // "!!C1" for each custom dimension, so two rows clash only if every one of these parts is
        // equal.
        rowCustomDims.append(periodNumber).append("!!").append(entityNumber).append("!!").append(accountNumber);
        for (Map.Entry<String, Dimension> customDimEntry : this.customDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            // Null custom dimensions are skipped when the key is built.
            if (customDimObj != null) {
                rowCustomDims.append("!!").append(customDimObj.getString("number"));
            }
        }
        if (StringUtils.isNotEmpty(rowCustomDims.toString())) {
            // The first occurrence of a key is stored; any later row with the same key is reported
            // as a duplicate.
            if (rowCustomDimSet.contains(rowCustomDims.toString())) {
                isSame = true;
            } else {
                rowCustomDimSet.add(rowCustomDims.toString());
            }
        }
        return isSame;
    }

    /**
     * 获取模型上的 数据类型维度
     *
     * @param modelId 模型ID
     * @return 数据类型成员ID
     */
    public String getDataType(Long modelId) {
        // Looks up the data type member numbered "Budget" in this model and returns its id as a
        // string. The model must have such a member.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=", "Budget"));
        DynamicObject memberObj = QueryServiceHelper.queryOne("epm_datatypemembertree", "id", qFilter.toArray());
        return memberObj.getString("id");
    }

    /**
     * 获取模型上的 变动类别维度
     *
     * @param modelId 模型ID
     * @return 变动类别成员ID
     */
    public String getChangeType(Long modelId) {
        // Looks up the change type member numbered "CurrentPeriod" in this model and returns its
        // id as a string. The model must have such a member.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=", "CurrentPeriod"));
        DynamicObject memberObj = QueryServiceHelper.queryOne("epm_changetypemembertree", "id", qFilter.toArray());
        return memberObj.getString("id");
    }

}

/*
 * Import counterpart of the entry export handler. It builds the template columns the same way,
 * additionally marks the whole group required, and turns off setCombineQ on custom-dimension
 * columns. beforeBaseDataQuery narrows base-data lookups by the model id. beforeSaveData validates
 * every parsed row in a fixed order: amount digits and scale, transfer group number length and
 * characters, presence of each custom dimension, then member permissions. A row stops at its first
 * failure, gets one error log entry, and is removed from the row map after the loop.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 调整单明细分录引入handler
 */
public class ExpenseBudgetAdjustEntryImportHandler extends AbstractBillImportHandler {
    private List<String> detailHiddenColumns;
    private List<String> mustInputColumns;
    /**
     * Kept for the permission lookup in hasPermForDetailDimMember.
     */
    private IFormView iFormView;
    /**
     * Scopes both base-data query filters and the permission lookup.
     */
    private Long modelId;
    private String billType;
    private Map<String, Dimension> customDimMap;

    @Override
    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
        super.init(formview, params, entityKey);
        this.iFormView = formview;

        this.modelId = (Long) params.get("model");
        this.billType = (String) params.get("billtype");
        //分录默认隐藏字段集合
        detailHiddenColumns = AdjustImpExpUtil.getDetailHiddenColumns();
        //分录默认必填字段集合
        mustInputColumns = AdjustImpExpUtil.getMustInputColumns();
        // For bill type "1", groupnum is hidden; other types keep it as a required column.
        if ("1".equals(billType)) {
            //若是费用预算类型，则不显示调剂组号
            detailHiddenColumns.add("groupnum");
        }
        //查询该模型的自定义维度
        this.customDimMap = AdjustImpExpUtil.getCustomDimsByModel(modelId);

        // Example: with 3 custom dimensions the loop adds customdim4 through customdim6 to the
        // hidden prefixes. With 6 or more it adds nothing.
        int maxCustomDimSize = customDimMap.size();
        //大于该模型实际的自定义维度个数的分录自定义维度属性，都预先隐藏掉
        for (int i = maxCustomDimSize + 1; i < 7; i++) {
            String customDim = "customdim" + i + "";
            detailHiddenColumns.add(customDim);
        }
    }

    /**
     * 调整明细分录的列信息：设置必填、标题，并移除隐藏列
     *
     * @param colConfig 该handler对应的分录配置列信息
     */
    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        super.addBillColsInfo(colConfig);
        // 整体设为必填
        colConfig.setMustInput(true);
        //拿分录的字段列配置
        Map<String, ExcelCol> detailColumnMap = colConfig.getBaseCols();
        Iterator<Map.Entry<String, ExcelCol>> detailIterator = detailColumnMap.entrySet().iterator();
        while (detailIterator.hasNext()) {
            Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
            //分录属性
            String key = excelColEntry.getKey();
            //分录属性对应的excel列
            ExcelCol excelCol = excelColEntry.getValue();
            //若分录属性包含在分录必填集合中，则对应excel列设为必填
            if (mustInputColumns.contains(key)) {
                excelCol.setMustInput(true);
            }
            if ("groupnum".equals(key) && !"1".equals(billType)) {
                //若不是费用预算类型，设置调剂组号标题并设为必填
                excelCol.setTitle(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin", new Object[0]));
                excelCol.setMustInput(true);
            }
            //遍历维度名称集合
            for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                String customDimKey = customDimEntry.getKey() + ".";
                Dimension customDim = customDimEntry.getValue();
                //则证明分录属性属于维度属性
                if (key.startsWith(customDimKey)) {
                    //excel标题，更新为维度名称
                    BaseDataCol col = (BaseDataCol) excelCol;
                    col.setTitle(customDim.getName());
                    // Applies only to columns whose key starts with a model custom-dimension key
                    // followed by "."; the cast assumes they are BaseDataCol.
                    col.setCombineQ(false);
                }
            }
            //遍历隐藏的分录属性集合
            for (String column : detailHiddenColumns) {
                // Prefix match, so a hidden name also drops its sub-property columns. The break
                // avoids calling remove twice on one entry, which would throw
                // IllegalStateException.
                if (key.startsWith(column)) {
                    //遍历到需要隐藏的分录属性，则移除对应excel列配置，这样模板中将不包含该分录属性列
                    detailIterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * 基础数据查询前，按模型限定其查询范围
     *
     * @param qFilterList 查询条件
     * @param baseDataKey 基础数据key
     * @param colKey      列key
     */
    @Override
    public void beforeBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, String colKey) {
        super.beforeBaseDataQuery(qFilterList, baseDataKey, colKey);
        // Both calls add model-scoped conditions to the same filter list after the base class has
        // added its own.
        AdjustImpExpUtil.setBaseDataQuery(qFilterList, baseDataKey, modelId);
        AdjustImpExpUtil.setEBQueryFilter(qFilterList, baseDataKey, colKey, modelId);
    }

    /**
     * 保存前校验分录行，剔除校验失败的行
     * @param updateMap 按行号存放的分录数据
     * @param book 工作簿
     * @param args    自定义参数
     */
    @Override
    public void beforeSaveData(Map<Integer, DynamicObject> updateMap, Workbook book, Map<String, Object> args) {
        super.beforeSaveData(updateMap, book, args);
        checkBillDetailColumn(updateMap);
    }

    /**
     * 校验调整金额、调剂组号、自定义维度及维度成员权限，
     * 校验失败的行记录错误信息并从集合中剔除
     *
     * @param billObjs           按行号存放的分录数据
     */
    private void checkBillDetailColumn(Map<Integer,DynamicObject> billObjs) {
        // Failing row numbers are collected and removed only after the loop. Removing from the map
        // while iterating its entrySet with for-each would throw ConcurrentModificationException.
        Set<Integer> errorBillSeqs = new HashSet<>(billObjs.size());
        for (Map.Entry<Integer, DynamicObject> billEntry : billObjs.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billDetail = billEntry.getValue();
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            // Integer-part length check. Example: 12345678901234.5 gives "12345678901234", which
            // is 14 characters, more than 13, so the row is rejected. toPlainString prevents
            // exponent notation from hiding digits.
            String intStr = adjustData.toPlainString().split("\\.")[0];
            if (intStr.length() > 13) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail, ResManager.loadKDString("调整金额整数部分不能超过13位", "OverallBudgetAdjustImportPlugin_23", "epm-eb-formplugin", new Object[0]));
                continue;
            } else if (adjustData.scale() > 2) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail, ResManager.loadKDString("调整金额只能保留2位小数", "OverallBudgetAdjustImportPlugin_16", "epm-eb-formplugin", new Object[0]));
                continue;
            }
            //校验调剂组号
            String groupNum = billDetail.getString("groupnum");
            // Example: "A1B2C3D4E5F" has 11 characters, more than 10, so it is rejected here
            // before the character check.
            if (groupNum.length() > 10) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail, ResManager.loadKDString("调剂组号最大长度为10", "OverallBudgetAdjustImportPlugin_24", "epm-eb-formplugin", new Object[0]));
                continue;
            } else {
                // Deletes every run of ASCII letters and digits, so any leftover character is
                // illegal. "A1B2" becomes "" and passes; "A-1" becomes "-" and is rejected.
                groupNum = groupNum.replaceAll("[a-zA-Z0-9]+", "");
                if (StringUtils.isNotEmpty(groupNum)) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("调剂组号只能包含数值和字母", "BaseEbAdjustBillEditPlugin_5", "epm-eb-formplugin", new Object[0]));
                    continue;
                }
            }
            //校验自定义维度
            boolean isEmpty = isRowCustomDimEmpty(billDetail,billSeq, errorBillSeqs);
            if (isEmpty) {
                continue;
            }
            //校验维度成员权限
            hasPermForDetailDimMember(billDetail, billSeq, errorBillSeqs);
        }
        //剔除校验失败的行
        errorBillSeqs.forEach(billObjs::remove);
    }

    /**
     * 校验该行组织、科目及自定义维度成员是否有权限
     * @param billDetail 明细分录
     * @param billSeq 行号
     * @param errorBillSeqSet 错误行号集合
     * @return 是否全部有权限
     */
    private boolean hasPermForDetailDimMember(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet) {
        // Maps a dimension number to the member numbers that are permitted. It is fetched on every
        // call, which means once for each row that reaches this check.
        Map<String, List<String>> perDimMemberMap = AdjustImpExpUtil.getEBPermDimMembers(iFormView, modelId);
        String entityNumber = billDetail.getString("entity.number");
        String accountNumber = billDetail.getString("account.number");
        List<String> permEntityMembers = perDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        // A missing member list and a number not in the list both fail with the same message.
        if (CollectionUtils.isEmpty(permEntityMembers) || !permEntityMembers.contains(entityNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("组织的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_9", "epm-eb-formplugin", new Object[]{entityNumber}));
            return false;
        }
        List<String> permAccountMembers = perDimMemberMap.get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isEmpty(permAccountMembers) || !permAccountMembers.contains(accountNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("科目的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_10", "epm-eb-formplugin", new Object[]{accountNumber}));
            return false;
        }
        //校验自定义维度成员权限
        for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDimension = customDimEntry.getValue();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            String customDimNumber = customDimObj.getString("number");
            // Permissions are looked up by the dimension's number, while the entry field is read
            // by the customDimMap key.
            List<String> permCustomDimMembers = perDimMemberMap.get(customDimension.getNumber());
            if (CollectionUtils.isEmpty(permCustomDimMembers) || !permCustomDimMembers.contains(customDimNumber)) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("%1的成员编码【%2】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_12", "epm-eb-formplugin", new Object[]{customDimension.getName(), customDimNumber}));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验行自定义维度是否为空
     * @param billDetail  明细分录
     * @param billSeq 行号
     * @param errorBillSeqSet 需要批量剔除的错误行集合
     * @return 是否有自定义维度为空
     */
    private boolean isRowCustomDimEmpty(DynamicObject billDetail,Integer billSeq, Set<Integer> errorBillSeqSet) {
        boolean isEmpty = false;
        //遍历模型自定义维度集合，取该行分录对应的自定义维度
        for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDim = customDimEntry.getValue();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            //若自定义维度基础数据对象为空，记录错误
            if (customDimObj == null ) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat(
                            "%1.编码为空",
                            "OverallBudgetAdjustImportPlugin_13",
                            "epm-eb-formplugin",
                            new Object[]{customDim.getName()}));
                isEmpty = true;
                break;
            }
        }
        return isEmpty;
    }
}

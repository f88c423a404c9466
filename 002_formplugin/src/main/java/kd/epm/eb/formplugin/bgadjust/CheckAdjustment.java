/*
 * Validates budget adjustment documents before submit or save, either for one form's entry rows or
 * for a batch of bills. In the single-form path, the first problem found raises a business
 * exception. In the batch paths, every problem becomes a line appended to the matching bill's
 * errorInfo. Both paths find duplicates by joining dimension member numbers with '@' into a row
 * key and storing key-to-first-row-index in a map, so both offending rows can be reported 1-based.
 * The negative-amount check runs only when the control parameter for the model and form type
 * disallows negatives.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 调整单、调剂单提交（保存）前的校验：分录不能为空，同一维度组合不能重复录入，
 * 不允许调整后为负时调整后金额不能小于0。CheckAdjust 在此之前做调剂组的平衡校验。
 */
public class CheckAdjustment {

    private static final String ENTRYENTITY = "entryentity";
    private static final String DETAILENTITY = "adjdetailentity";
    /**
     * Number of customdimN columns read when no custom dimension list is known for a bill's model.
     */
    private static final int MAX_CUSTOM_DIM = 20;

    private CheckAdjustment() {
    }

    /**
     * 业务模型（按预算期间）的调整单校验；失败时抛出业务异常，通过返回 true。
     */
    public static boolean bgmIsAdjustment(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, IFormView view, String itemClickBar, String formType) {
        // Variant keyed by budget period: the row key includes the metric, and the negative-check
        // flag comes from isBGModel.
        return checkEntry(dataModel, customDimsInfoCache, itemClickBar, formType, "budgetperiods", true,
                ModelUtil.isBGModel(getModelId(dataModel)));
    }

    /**
     * 体系（按年度、期间）的调整单校验；失败时抛出业务异常，通过返回 true。
     */
    public static boolean IsAdjustment(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, IFormView view, String itemClickBar, String formType) {
        // Variant keyed by multperiod: the metric is left out of the row key, and the flag comes
        // from isEbOrBgModel instead.
        return checkEntry(dataModel, customDimsInfoCache, itemClickBar, formType, "multperiod", false,
                ModelUtil.isEbOrBgModel(getModelId(dataModel)));
    }

    private static boolean checkEntry(IDataModel dataModel, DynamicInfoCollection customDims, String itemClickBar, String formType,
                                      String periodField, boolean withMetric, boolean isBgModel) {
        // Text of the clicked action, used as the first placeholder in every message.
        String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
        DynamicObjectCollection rows = dataModel.getEntryEntity(ENTRYENTITY);
        if (rows == null || rows.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("%1失败，调整明细不能为空", "CheckAdjustment_0", "epm-eb-formplugin", itemClickType));
        }
        DynamicObjectCollection periods = (DynamicObjectCollection) dataModel.getValue(periodField);
        // The period count sets how many adjfinaldataN columns are checked; with no periods, the
        // negative check inspects nothing.
        int periodCount = periods == null ? 0 : periods.size();
        // Each controlkey is used as a field prefix. For example, entity E1, account A1, metric M1
        // and one custom key x give the key "E1@A1@M1@" followed by the number in x.number.
        List<Object> customKeys = customDims == null ? new ArrayList<>(0) : customDims.getAllValOfOneProp("controlkey");
        Map<String, Integer> rowKeys = new HashMap<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder key = new StringBuilder();
            key.append(row.getString("adjentity.number")).append('@').append(row.getString("adjaccount.number"));
            if (withMetric) {
                key.append('@').append(row.getString("adjmetric.number"));
            }
            for (Object customKey : customKeys) {
                key.append('@').append(row.getString(customKey + ".number"));
            }
            // putIfAbsent keeps the earliest index and returns it on a repeat. If rows 0 and 2
            // share a key, first is 0 and the message names rows 1 and 3.
            Integer first = rowKeys.putIfAbsent(key.toString(), i);
            if (first != null) {
                throw new KDBizException(ResManager.loadResFormat("%1失败，第%2行和第%3行的维度成员相同", "CheckAdjustment_1", "epm-eb-formplugin",
                        itemClickType, first + 1, i + 1));
            }
        }
        // Runs only after every row has passed the duplicate check, so a duplicate is reported
        // before any negative amount.
        if (!ControlParamsSettingUtil.adjustAllowNegative(getModelId(dataModel), formType, isBgModel)) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                // Columns are suffixed from 1, so p runs 1..periodCount. Null amounts are skipped,
                // and the first negative cell ends validation.
                for (int p = 1; p <= periodCount; p++) {
                    BigDecimal finalData = row.getBigDecimal("adjfinaldata" + p);
                    if (finalData != null && finalData.compareTo(BigDecimal.ZERO) < 0) {
                        throw new KDBizException(ResManager.loadResFormat("%1失败，第%2行调整后预算数小于0", "CheckAdjustment_2", "epm-eb-formplugin",
                                itemClickType, i + 1));
                    }
                }
            }
        }
        return true;
    }

    private static Long getModelId(IDataModel dataModel) {
        Object model = dataModel.getValue("model");
        // Falls back to 0 when the model field is empty or not an entity.
        return model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : 0L;
    }

    /**
     * 业务模型调整单批量提交前的校验：每张单据的明细中同一期间、维度组合不能重复，
     * 不允许调整后为负时调整后金额不能小于0。错误写入 billInfos 中同单据编号的 errorInfo。
     *
     * @param definedDimMap 体系 id 到其自定义维度（按分录 customdim1、customdim2……的顺序）
     */
    public static void bgmbatchIsSubmitAdjustment(DynamicObject[] bills, Map<Long, List<DynamicObject>> definedDimMap,
                                                  DynamicInfoCollection billInfos) {
        // Each bill is checked on its own with a fresh key map, so equal keys in different bills
        // are not duplicates.
        for (DynamicObject bill : bills) {
            long modelId = bill.getLong("model.id");
            List<DynamicObject> customDims = definedDimMap == null ? null : definedDimMap.get(modelId);
            // Without a list for this model, all 20 custom columns are read into the key.
            int customDimCount = customDims == null ? MAX_CUSTOM_DIM : customDims.size();
            String formType = bill.getString("billtype");
            boolean allowNegative = ControlParamsSettingUtil.adjustAllowNegative(modelId, formType, ModelUtil.isBGModel(modelId));
            StringBuilder errors = new StringBuilder();
            Map<String, Integer> rowKeys = new HashMap<>(16);
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(DETAILENTITY);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                StringBuilder key = new StringBuilder();
                // The budget period leads the key, so the same dimension members may appear once
                // per period.
                key.append(row.getString("budgetperiod.number")).append('@').append(row.getString("entity.number"))
                        .append('@').append(row.getString("account.number")).append('@').append(row.getString("metric.number"));
                for (int c = 1; c <= customDimCount; c++) {
                    key.append('@').append(row.getString("customdim" + c + ".number"));
                }
                // Unlike the single-form check, this does not stop: every duplicate and every
                // negative row adds its own line, and one row can add both.
                Integer first = rowKeys.putIfAbsent(key.toString(), i);
                if (first != null) {
                    errors.append(ResManager.loadResFormat("第%1行和第%2行的维度成员相同，不允许提交", "CheckAdjustment_3", "epm-eb-formplugin",
                            first + 1, i + 1)).append("\r\n");
                }
                BigDecimal finalData = row.getBigDecimal("finaldata");
                if (!allowNegative && finalData != null && finalData.compareTo(BigDecimal.ZERO) < 0) {
                    errors.append(ResManager.loadResFormat("第%1行调整后预算数小于0，不允许提交", "CheckAdjustment_4", "epm-eb-formplugin", i + 1))
                            .append("\r\n");
                }
            }
            // Called even when no error was found; an empty string leaves errorInfo unchanged
            // apart from turning null into empty.
            appendError(billInfos, bill.getString("billno"), errors.toString());
        }
    }

    /**
     * 体系调整单批量提交前的校验：每张单据的分录维度串（括号前部分）不能重复。
     * 错误写入 billInfos 中同单据编号的 errorInfo。
     */
    public static void batchIsSubmitAdjustment(DynamicInfoCollection billInfos, List<String> headDimKeys,
                                               Map<String, DynamicInfoCollection> customDimInfo) {
        // Each info's own entityDimStrs list is checked; the headDimKeys and customDimInfo
        // arguments are not read here.
        for (DynamicInfoCollection.InfoObject info : billInfos.getValues()) {
            String billNo = info.getValueByPropName("billno");
            List<String> entityDimStrs = info.getValueByPropName("entityDimStrs");
            StringBuilder errors = new StringBuilder();
            // A missing list skips the check, but errorInfo is still rewritten below.
            if (entityDimStrs != null) {
                Map<String, Integer> dimKeys = new HashMap<>(entityDimStrs.size());
                for (int i = 0; i < entityDimStrs.size(); i++) {
                    String dimStr = entityDimStrs.get(i);
                    // Only the text before the first '(' is compared, so "A(1)" and "A(2)" both
                    // reduce to "A" and count as duplicates.
                    int bracket = dimStr.indexOf('(');
                    String dimKey = bracket < 0 ? dimStr : dimStr.substring(0, bracket);
                    Integer first = dimKeys.putIfAbsent(dimKey, i);
                    if (first != null) {
                        errors.append(ResManager.loadResFormat("第%1行和第%2行的维度成员相同，不允许提交", "CheckAdjustment_3", "epm-eb-formplugin",
                                first + 1, i + 1)).append("\r\n");
                    }
                }
            }
            String errorInfo = info.getValueByPropName("errorInfo");
            // Appends rather than replaces, keeping messages already on the bill; a null errorInfo
            // counts as empty.
            info.setValueByPropName("errorInfo", (errorInfo == null ? "" : errorInfo) + errors);
        }
    }

    /**
     * Adds the messages to every info whose billno matches; if none matches, the messages are
     * dropped.
     */
    private static void appendError(DynamicInfoCollection billInfos, String billNo, String errors) {
        for (DynamicInfoCollection.InfoObject info : billInfos.getValues()) {
            if (!StringUtils.equals(billNo, info.getValueByPropName("billno"))) {
                continue;
            }
            String errorInfo = info.getValueByPropName("errorInfo");
            info.setValueByPropName("errorInfo", (errorInfo == null ? "" : errorInfo) + errors);
        }
    }
}

/*
 * Reads saved parameter settings and answers single switches from them. getParamMap finds the
 * parameter tree node by its code, reads the JSON saved for that node and model, and parses it
 * into a map. The other methods each pick one key, whose name often depends on the form type:
 * redistribution forms use "_redistribute" keys and every other type uses "_adjust". Each call
 * queries the database again. A missing model, node, row or JSON gives null, which the readers
 * treat as false or as the default.
 */
package kd.epm.eb.common.utils.controlParamsSetting;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 参数设置的读取。参数按参数树节点（eb_paramtree，编码即节点编码）和体系保存在 t_eb_param_setting，
 * 是参数界面数据包的 JSON（见 AbstractParamShowPlugin）。
 */
public class ControlParamsSettingUtil {

    /** 参数树：节点的编码 number */
    private static final String PARAM_TREE = "eb_paramtree";
    /** 预算控制参数节点（BudgetControlParamShowPlugin：lock_orgunit、reduce_adjust、reduce_redistribute） */
    public static final String NODE_BUDGET_CONTROL = "bgc_budget_control";
    /** 调整、调剂参数节点：预算编制体系与预算管理体系各一 */
    public static final String NODE_ADJUST_EB = "eb_adjust_control";
    public static final String NODE_ADJUST_BG = "bgm_adjust_control";

    /** 调剂单的单据类型；其余按调整单 */
    private static final String FORM_TYPE_REDISTRIBUTE = "2";
    /**
     * Audit trail code returned by getAuditTrailShow when no value is saved.
     */
    private static final String DEFAULT_AUDIT_TRAIL = "ATTotal";

    private ControlParamsSettingUtil() {
    }

    /**
     * The parameters saved for the node (by its code) and model, or null when none were saved.
     */
    @SuppressWarnings("rawtypes")
    public static Map getParamMap(Long modelId, String nodeCode) {
        // Null or empty input returns null without querying.
        if (IDUtils.isNull(modelId) || StringUtils.isEmpty(nodeCode)) {
            return null;
        }
        DynamicObject node = QueryServiceHelper.queryOne(PARAM_TREE, "id", new QFilter("number", QCP.equals, nodeCode).toArray());
        if (node == null) {
            return null;
        }
        String json = null;
        try (DataSet ds = DB.queryDataSet("ControlParamsSettingUtil.getParamMap", BgBaseConstant.epm,
                "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?",
                new Object[] { node.getLong("id"), modelId })) {
            // When several rows match, the loop keeps the fparams of the last row read.
            while (ds.hasNext()) {
                Row row = ds.next();
                json = row.getString("fparams");
            }
        }
        return StringUtils.isEmpty(json) ? null : SerializationUtils.fromJsonString(json, Map.class);
    }

    /** 是否按组织加锁（预算控制参数 lock_orgunit） */
    public static boolean isLockOrgUnit(Long modelId) {
        return isTrue(getParamMap(modelId, NODE_BUDGET_CONTROL), "lock_orgunit");
    }

    /** 调整单（调剂单）提交时是否扣减占用（预算控制参数 reduce_adjust / reduce_redistribute） */
    public static boolean isOpenReduceBill(Long modelId, String formType) {
        // Form type "2" reads reduce_redistribute; any other type, null included, reads
        // reduce_adjust.
        String key = FORM_TYPE_REDISTRIBUTE.equals(formType) ? "reduce_redistribute" : "reduce_adjust";
        return isTrue(getParamMap(modelId, NODE_BUDGET_CONTROL), key);
    }

    /** 调整（调剂）后的预算是否允许为负 */
    public static boolean adjustAllowNegative(Long modelId, String formType, boolean isBgModel) {
        return isTrue(getAdjustParams(modelId, isBgModel), adjustKey("allownegative", formType));
    }

    /** 调整（调剂）单是否按顺序占用：其他已提交、审批中的单据的调整额也要算进来 */
    public static boolean isOnOrder(Long modelId, String formType) {
        Map<?, ?> params = getAdjustParams(modelId, false);
        // The node for isBgModel false is read first. The other node is used only when nothing is
        // saved for the first; a saved map that lacks the key does not fall back.
        if (params == null) {
            params = getAdjustParams(modelId, true);
        }
        return isTrue(params, adjustKey("onorder", formType));
    }

    /** 调整（调剂）单显示预算数所取的审计线索成员编码；未设置时取 ATTotal */
    public static String getAuditTrailShow(Long modelId, String formType, boolean isBgModel) {
        Map<?, ?> params = getAdjustParams(modelId, isBgModel);
        Object value = params == null ? null : params.get(adjustKey("audittrail", formType));
        // The saved value may be a map holding the member's fields, and then its number is used.
        if (value instanceof Map) {
            value = ((Map<?, ?>) value).get("number");
        }
        return value == null || StringUtils.isEmpty(value.toString()) ? DEFAULT_AUDIT_TRAIL : value.toString();
    }

    private static Map<?, ?> getAdjustParams(Long modelId, boolean isBgModel) {
        return getParamMap(modelId, isBgModel ? NODE_ADJUST_BG : NODE_ADJUST_EB);
    }

    private static String adjustKey(String name, String formType) {
        // Example: ("onorder", "2") gives "onorder_redistribute", and ("onorder", "1") gives
        // "onorder_adjust".
        return name + (FORM_TYPE_REDISTRIBUTE.equals(formType) ? "_redistribute" : "_adjust");
    }

    private static boolean isTrue(Map<?, ?> params, String key) {
        Object value = params == null ? null : params.get(key);
        // A Boolean is used as it is. Text is true only for "true" in any case or for "1";
        // anything else, including a missing key, is false.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}

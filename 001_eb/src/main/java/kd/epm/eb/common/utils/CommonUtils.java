package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * Checks of what kind of model a model is.
 */
public class CommonUtils {

    private CommonUtils() {
    }

    private static String reportType(Long modelId) {
        DynamicObject model = ModelUtils.getModel(modelId);
        // A model that does not exist gives null, so isBgModel and hasBusinessModel both return
        // false for it.
        return model == null ? null : model.getString("reporttype");
    }

    /** Whether the model is a business model of the budget handbook (BGMD). */
    public static boolean isBgmdModel(Long modelId) {
        return ApplicationTypeEnum.isBGMD(reportType(modelId));
    }

    /** Whether the model belongs to the new budgeting application (BG). */
    public static boolean isBgModel(Long modelId) {
        return ApplicationTypeEnum.BG.getIndex().equals(reportType(modelId));
    }

    /** Whether the model keeps its data by business model (every model but those of the old EB application). */
    public static boolean hasBusinessModel(Long modelId) {
        String reportType = reportType(modelId);
        // An unknown model, with no report type, counts as having no business model.
        return reportType != null && !ApplicationTypeEnum.isEB(reportType);
    }

    /** 审批参数节点（BgmApproveParamPlugin 保存的参数：approveedit） */
    private static final String APPROVE_PARAM_NODE = "bgm_approve_control";

    /**
     * Whether reports may still be edited while their approval bill is in approval: the
     * "approveedit" approval parameter of the model (off when never saved). The parameter is
     * kept per model, so the application the form was opened in does not change the answer.
     */
    public static boolean approveEdit(Long modelId, String appId) {
        java.util.Map<?, ?> params = kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil.getParamMap(modelId, APPROVE_PARAM_NODE);
        Object value = params == null ? null : params.get("approveedit");
        // The stored value is read as text. Only "true", in any case, turns the setting on.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}

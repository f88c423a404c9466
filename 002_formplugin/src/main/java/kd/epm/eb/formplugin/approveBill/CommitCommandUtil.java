package kd.epm.eb.formplugin.approveBill;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.ObjectSerialUtil;

/**
 * 提交审批单的公共方法：错误提示、打开提交确认（维度范围）界面、组织视图id转换。
 */
public class CommitCommandUtil {

    private CommitCommandUtil() {
    }

    /** Shows the check errors collected in the result. */
    public static void showErrInfo(OperationResult result, IFormView formView) {
        // A null result or one without errors shows nothing.
        if (result != null && !result.getAllErrorInfo().isEmpty()) {
            formView.showOperationResult(result);
        }
    }

    /**
     * Opens the submit confirmation form with the bill info; its close comes back to the plugin under
     * the action id "commit", returning the submit type kept in the page cache.
     */
    public static void showConfirmFormWithCloseCallBack(ApproveBillSubMitInfo bgmBill, IFormView formView, String formId, IFormPlugin formPlugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The bill goes over as a byte-serialized copy, so changes made in the confirm form do not
        // reach this object.
        parameter.setCustomParam("rptinfo", ObjectSerialUtil.toByteSerialized(bgmBill));
        // This is null if no submit type was ever put in the page cache.
        parameter.setCustomParam("submitType", formView.getPageCache().get("submitType"));
        parameter.setCloseCallBack(new CloseCallBack(formPlugin, "commit"));
        formView.showForm(parameter);
    }

    /**
     * The org view id the approval bill keeps: the id of an existing dimension view, else 0 (the
     * organization's own structure).
     */
    public static Long changeViewId(Long viewId) {
        // Null and 0 both mean the organization's own structure.
        if (viewId == null || viewId == 0L) {
            return 0L;
        }
        // An id that matches no dimension view, e.g. a deleted one, falls back to 0.
        boolean exists = QueryServiceHelper.exists("eb_dimensionview", new QFilter("id", "=", viewId).toArray());
        return exists ? viewId : 0L;
    }
}

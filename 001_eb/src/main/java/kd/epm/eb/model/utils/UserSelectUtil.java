package kd.epm.eb.model.utils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * Remembers the model a user last chose in an application (epm_userselect: application, modifier,
 * model, date), so forms opened later start on it.
 */
public class UserSelectUtil {

    private UserSelectUtil() {
    }

    /**
     * The model the current user last chose in the form's application, or null when there is none
     * or the user may no longer use it (not managed, and unless onlyManager also not permitted on
     * this form or through roles) or it no longer exists. The model field key is the form's model
     * field, which the caller fills with the returned id.
     */
    public static Long getModelIdAfterCreateNewData(IFormView view, String modelFieldKey, boolean onlyManager) {
        ApplicationTypeEnum application = ModelUtil.queryApp(view);
        if (application == null) {
            return null;
        }
        QFilter filter = new QFilter("application", "=", application.getIndex());
        filter.and("modifier", "=", UserUtils.getUserId());
        filter.and("date", "is not null", "");
        List<DynamicObject> rows = QueryServiceHelper.query("epm_userselect", "model", filter.toArray(), "date desc", 1);
        if (rows.isEmpty()) {
            return null;
        }
        long modelId = rows.get(0).getLong("model");
        if (modelId == 0L || !QueryServiceHelper.exists("epm_model", modelId)) {
            return null;
        }
        Set<Long> permitted = new HashSet<>(MemberPermHelper.getLimitedModelListByUser(application));
        if (!onlyManager) {
            permitted.addAll(FunPermissionHelper.getEffectiveByPermModel(view.getEntityId(), application));
            permitted.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application));
        }
        return permitted.contains(modelId) ? modelId : null;
    }

    /**
     * Records the model as the current user's choice in the form's application: the user's record
     * for the application is updated, or made when there is none. A model not in the store is not
     * recorded.
     */
    public static void saveUserSelectWhenModelChange(IFormView view, Long modelId) {
        ApplicationTypeEnum application = ModelUtil.queryApp(view);
        if (application == null || modelId == null || modelId == 0L) {
            return;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        if (model == null) {
            return;
        }
        Long userId = UserUtils.getUserId();
        QFilter filter = new QFilter("application", "=", application.getIndex());
        filter.and("modifier", "=", userId);
        DynamicObject[] selects = BusinessDataServiceHelper.load("epm_userselect", "model,date", filter.toArray(), "date desc");
        DynamicObject select;
        if (selects != null && selects.length > 0) {
            select = selects[0];
        } else {
            select = BusinessDataServiceHelper.newDynamicObject("epm_userselect");
            select.set("application", application.getIndex());
            select.set("modifier", userId);
        }
        // The model is a reference to epm_model, so paths such as model.reporttype resolve.
        select.set("model", model);
        select.set("date", new Date());
        SaveServiceHelper.save(new DynamicObject[]{select});
    }
}

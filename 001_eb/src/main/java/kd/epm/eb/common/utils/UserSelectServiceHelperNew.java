package kd.epm.eb.common.utils;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.UserSelectModel;

/**
 * The choices a user remembers per application and form (epm_userselect: application, modifier,
 * formid, model, bizmodel, date): read back when a form opens, saved when the user changes them.
 */
public class UserSelectServiceHelperNew {

    private static final String USER_SELECT = "epm_userselect";

    private UserSelectServiceHelperNew() {
    }

    /** The model to start on when the remembered one is not permitted: the lowest id of the permitted models. */
    public static Long strMoedlChcea(Set<Long> permModelList) {
        // A null or empty set gives null.
        if (permModelList == null || permModelList.isEmpty()) {
            return null;
        }
        Long modelId = null;
        for (Long id : permModelList) {
            // Null ids are skipped, e.g. {12, 7, null} gives 7. A set holding only nulls gives
            // null.
            if (id != null && (modelId == null || id < modelId)) {
                modelId = id;
            }
        }
        return modelId;
    }

    /**
     * The current user's newest choice (model, bizmodel) in one of the applications, the one made on
     * this form if there is one; null when the user has none or its model no longer exists.
     */
    public static DynamicObject getUserSelect(IFormView view, List<String> appTypes) {
        QFilter filter = new QFilter("application", "in", appTypes);
        filter.and("modifier", "=", UserUtils.getUserId());
        // Rows without a date are ignored. With "date desc" the first usable row is the newest.
        filter.and("date", "is not null", "");
        DynamicObjectCollection rows = QueryServiceHelper.query(USER_SELECT, "id,model,bizmodel,formid", filter.toArray(), "date desc");
        DynamicObject found = null;
        // Without a view no row can match the form, so the newest usable row of any form is
        // returned.
        String formId = view == null ? null : view.getEntityId();
        for (DynamicObject row : rows) {
            // A choice whose model is 0 or no longer exists is skipped. This costs one exists
            // query per row.
            if (row.getLong("model") == 0L || !QueryServiceHelper.exists("epm_model", row.getLong("model"))) {
                continue;
            }
            // A row of this form wins at once, even over newer rows of other forms.
            if (formId != null && formId.equals(row.getString("formid"))) {
                return row;
            }
            // Otherwise the newest usable row is kept as the fallback.
            if (found == null) {
                found = row;
            }
        }
        return found;
    }

    /**
     * The user's newest choice in the application, with the selected fields read; null when there is
     * none or its model no longer exists.
     */
    public static UserSelectModel getUserSelect(Long userId, String selectFields, ApplicationTypeEnum application, IFormView view) {
        QFilter filter = new QFilter("application", "=", application.getIndex());
        filter.and("modifier", "=", userId);
        filter.and("date", "is not null", "");
        // Only the newest row is read. When its model is gone the result is null, and older rows
        // are not tried.
        DynamicObjectCollection rows = QueryServiceHelper.query(USER_SELECT, selectFields, filter.toArray(), "date desc", 1);
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        long modelId = row.getLong("model");
        if (modelId == 0L || !QueryServiceHelper.exists("epm_model", modelId)) {
            return null;
        }
        UserSelectModel select = new UserSelectModel();
        select.setId(row.getLong("id"));
        select.setModel(modelId);
        // bizmodel is copied only when it is among the selected fields.
        if (row.getDataEntityType().getProperty("bizmodel") != null) {
            select.setBizModelId(row.getLong("bizmodel"));
        }
        return select;
    }

    /** The current user's choices in the form's application, newest first. */
    public static DynamicObjectCollection queryUserSelectByTask(IFormView view) {
        ApplicationTypeEnum application = kd.epm.eb.model.utils.ModelUtil.queryApp(view);
        QFilter filter = new QFilter("modifier", "=", UserUtils.getUserId());
        // When no application is known for the view, choices of all applications are returned.
        if (application != null) {
            filter.and("application", "=", application.getIndex());
        }
        filter.and("date", "is not null", "");
        return QueryServiceHelper.query(USER_SELECT, "id,model,bizmodel", filter.toArray(), "date desc");
    }

    /** Remembers the model and business model the current user chose on the form in the application. */
    public static void saveUserSelectBizModel(Long modelId, Long bizModelId, String formId, String appIndex) {
        // With no model (null or 0) nothing is saved, and the earlier choice stays.
        if (IDUtils.isNull(modelId) || modelId == 0L) {
            return;
        }
        QFilter filter = new QFilter("application", "=", appIndex);
        filter.and("modifier", "=", UserUtils.getUserId());
        filter.and("formid", "=", formId);
        // There is one row per user, application and form. The newest is updated, and older
        // duplicates are left unchanged.
        DynamicObject[] selects = BusinessDataServiceHelper.load(USER_SELECT, "model,bizmodel,date", filter.toArray(), "date desc");
        DynamicObject select;
        if (selects != null && selects.length > 0) {
            select = selects[0];
        } else {
            select = BusinessDataServiceHelper.newDynamicObject(USER_SELECT);
            select.set("application", appIndex);
            select.set("modifier", UserUtils.getUserId());
            select.set("formid", formId);
        }
        select.set("model", modelId);
        // A null bizModelId is written as it is.
        select.set("bizmodel", bizModelId);
        // The date makes this row the newest for the reads above, which order by date desc.
        select.set("date", new Date());
        SaveServiceHelper.save(new DynamicObject[]{select});
    }
}

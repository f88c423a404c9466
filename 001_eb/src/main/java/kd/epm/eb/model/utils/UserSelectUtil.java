package kd.epm.eb.model.utils;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Remembers the model (and on permission forms the business model) a user last chose in an
 * application (epm_userselect: application, modifier, formid, model, bizmodel, date), so forms
 * opened later start on it.
 */
public class UserSelectUtil {

    private static final String USER_SELECT = "epm_userselect";

    private UserSelectUtil() {
    }

    /**
     * The model the current user last chose in the form's application, or null when there is none
     * or the user may no longer use it (not managed, and unless onlyManager also not permitted on
     * this form or through roles) or it no longer exists. The model field key is the form's model
     * field, which the caller fills with the returned id.
     */
    public static Long getModelIdAfterCreateNewData(IFormView view, String modelFieldKey, boolean onlyManager) {
        // The record id and business model of the full result are dropped here.
        return getUserSelectAfterCreateNewData(view, modelFieldKey, onlyManager).getModel();
    }

    /**
     * The current user's last choice in the form's application (record id, model and business
     * model), on the terms of {@link #getModelIdAfterCreateNewData(IFormView, String, boolean)}; never
     * null: with no usable choice the model is null.
     */
    public static UserSelectModel getUserSelectAfterCreateNewData(IFormView view, String modelFieldKey, boolean onlyManager) {
        UserSelectModel select = new UserSelectModel();
        ApplicationTypeEnum application = ModelUtil.queryApp(view);
        // Forms outside the known applications have no remembered choice here.
        // getUserSelect4PermForm instead falls back to the other application number.
        if (application == null) {
            return select;
        }
        QFilter filter = new QFilter("application", "=", application.getIndex());
        filter.and("modifier", "=", UserUtils.getUserId());
        // Records without a date are never picked.
        filter.and("date", "is not null", "");
        // Only the user's newest record in the application counts, from any form. When it is
        // unusable, older records are not tried.
        List<DynamicObject> rows = QueryServiceHelper.query(USER_SELECT, "id,model,bizmodel", filter.toArray(), "date desc", 1);
        if (rows.isEmpty()) {
            return select;
        }
        long modelId = rows.get(0).getLong("model");
        // A model of 0 means the record holds none, and a model deleted since counts as no choice.
        if (modelId == 0L || !QueryServiceHelper.exists("epm_model", modelId)) {
            return select;
        }
        // getModelIds queries epm_model with the same filters, so the application's report type
        // limit applies too.
        if (ModelUtil.getModelIds(view, onlyManager).contains(modelId)) {
            select.setId(rows.get(0).getLong("id"));
            select.setModel(modelId);
            long bizModelId = rows.get(0).getLong("bizmodel");
            // The business model is kept only while it exists under this model; otherwise it is
            // null while the model stays.
            select.setBizModelId(bizModelId == 0L || !QueryServiceHelper.exists("eb_businessmodel",
                    new QFilter("id", "=", bizModelId).and("model", "=", modelId).toArray()) ? null : bizModelId);
        }
        return select;
    }

    /**
     * The current user's last choice on a permission form: the model and business model (control
     * range) he last worked on in the form's application, on this form only or, when acrossForms, on
     * any form. The model counts only while it exists and the user manages it or, when withGivePerm
     * (the data permission forms), may give data permissions on it; the business model only while it
     * belongs to the model and, for a user who does not manage the model, he may give permissions
     * within it. Never null: with no usable choice the model is null.
     */
    public static UserSelectModel getUserSelect4PermForm(IFormView view, String modelFieldKey, boolean withGivePerm, boolean acrossForms) {
        UserSelectModel select = new UserSelectModel();
        Long userId = UserUtils.getUserId();
        QFilter filter = new QFilter("application", "=", getAppIndex(view));
        filter.and("modifier", "=", userId);
        filter.and("date", "is not null", "");
        // Without acrossForms only this form's records count; with it, the newest record of the
        // application from any form.
        if (!acrossForms) {
            filter.and("formid", "=", view.getEntityId());
        }
        // Only the newest matching record is read; when it fails a check, no older one is tried.
        List<DynamicObject> rows = QueryServiceHelper.query(USER_SELECT, "id,model,bizmodel", filter.toArray(), "date desc", 1);
        if (rows.isEmpty()) {
            return select;
        }
        DynamicObject row = rows.get(0);
        long modelId = row.getLong("model");
        if (modelId == 0L || !QueryServiceHelper.exists("epm_model", modelId)) {
            return select;
        }
        // A manager is a user whose manager-only model set for this form contains the model.
        boolean manager = ModelUtil.getModelIds(view, true).contains(modelId);
        // A non-manager passes only on data permission forms (withGivePerm), and only for models
        // on which he may give permissions.
        if (!manager && !(withGivePerm && MembPermRecordUtil.getModelIdsOnGivePerm(userId).contains(modelId))) {
            return select;
        }
        select.setId(row.getLong("id"));
        select.setModel(modelId);
        long bizModelId = row.getLong("bizmodel");
        // Without withGivePerm no business model is returned, even to a manager.
        if (withGivePerm && bizModelId != 0L
                && QueryServiceHelper.exists("eb_businessmodel", new QFilter("id", "=", bizModelId).and("model", "=", modelId).toArray())
                && (manager || MembPermRecordUtil.getBCRIdsOnGivePerm(modelId, userId).contains(bizModelId))) {
            select.setBizModelId(bizModelId);
        }
        return select;
    }

    /**
     * Records the model and business model (control range) as the current user's choice on this form
     * in its application: the user's record for the form is updated, or made when there is none. A
     * model not in the store is not recorded; a business model not in the store is recorded as none.
     */
    public static void saveUserSelectWhenBizModelChange(IFormView view, Long modelId, Long bizModelId) {
        // Null or 0 saves nothing and leaves any earlier choice as it was.
        if (modelId == null || modelId == 0L) {
            return;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        if (model == null) {
            return;
        }
        // Forms outside the known applications are kept under their app id, so unlike
        // saveUserSelectWhenModelChange this still saves for them.
        String appIndex = getAppIndex(view);
        Long userId = UserUtils.getUserId();
        QFilter filter = new QFilter("application", "=", appIndex);
        filter.and("modifier", "=", userId);
        filter.and("formid", "=", view.getEntityId());
        // Only the newest record for this application, user and form is updated; older ones with
        // the same keys are left as they are.
        DynamicObject[] selects = BusinessDataServiceHelper.load(USER_SELECT, "model,bizmodel,date", filter.toArray(), "date desc");
        DynamicObject select;
        if (selects != null && selects.length > 0) {
            select = selects[0];
        } else {
            select = BusinessDataServiceHelper.newDynamicObject(USER_SELECT);
            select.set("application", appIndex);
            select.set("modifier", userId);
            select.set("formid", view.getEntityId());
        }
        select.set("model", model);
        DynamicObject bizModel = bizModelId == null || bizModelId == 0L ? null
                : BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
        select.set("bizmodel", bizModel);
        // The date is set on every save so this record becomes the newest for the date-desc reads.
        select.set("date", new Date());
        SaveServiceHelper.save(new DynamicObject[]{select});
    }

    /** The id of the base data chosen in the form's F7 field, 0 when it is empty. */
    public static Long getF7SelectId(IFormView view, String fieldKey) {
        return IDUtils.toLong(view.getModel().getValue(fieldKey));
    }

    /** The value the form's choices are kept under: its application's index, else its other application number. */
    private static String getAppIndex(IFormView view) {
        ApplicationTypeEnum application = ModelUtil.queryApp(view);
        // Falls back to the app id of the nearest view, or "" when there is none, so every form
        // without any app id shares one key.
        return application == null ? ModelUtil.getOtherAppNum(view) : application.getIndex();
    }

    /**
     * Records the model as the current user's choice in the form's application: the user's record
     * for the application is updated, or made when there is none. A model not in the store is not
     * recorded.
     */
    public static void saveUserSelectWhenModelChange(IFormView view, Long modelId) {
        ApplicationTypeEnum application = ModelUtil.queryApp(view);
        // Forms outside the known applications save nothing here, matching
        // getUserSelectAfterCreateNewData, which reads nothing for them.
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
        // There is no formid filter, so the user's newest record in the application is overwritten
        // whatever its form. That may be a record saveUserSelectWhenBizModelChange made for one
        // form.
        DynamicObject[] selects = BusinessDataServiceHelper.load(USER_SELECT, "model,date", filter.toArray(), "date desc");
        DynamicObject select;
        if (selects != null && selects.length > 0) {
            select = selects[0];
        } else {
            select = BusinessDataServiceHelper.newDynamicObject(USER_SELECT);
            select.set("application", application.getIndex());
            select.set("modifier", userId);
        }
        // The model is a reference to epm_model, so paths such as model.reporttype resolve.
        select.set("model", model);
        select.set("date", new Date());
        SaveServiceHelper.save(new DynamicObject[]{select});
    }
}

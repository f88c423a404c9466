package kd.epm.eb.model.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * Model helpers for forms: the application a form runs in, and the models it may offer.
 */
public class ModelUtil {

    private ModelUtil() {
    }

    /** Whether the model belongs to the budgeting application (BG). */
    public static boolean isBGModel(Long modelId) {
        return kd.epm.eb.common.utils.CommonUtils.isBgModel(modelId);
    }

    /**
     * The application of the form, found by its app id; a form opened without one (e.g. inside a
     * home page) takes its parent's. Null when the app is none of the known applications.
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        // Walks up through parent views until one has an app id. The first app id found decides,
        // even when it matches no known application.
        IFormView current = view;
        while (current != null) {
            String appId = current.getFormShowParameter().getAppId();
            if (StringUtils.isNotEmpty(appId)) {
                for (ApplicationTypeEnum app : ApplicationTypeEnum.values()) {
                    // The application number is compared with the app id ignoring case.
                    if (app.getAppnum().equalsIgnoreCase(appId)) {
                        return app;
                    }
                }
                // A non-empty app id matching no application gives null here, where getOtherAppNum
                // returns that id instead.
                return null;
            }
            current = current.getParentView();
        }
        return null;
    }

    /** The model filters of {@link #getModelFilter(IFormView, boolean)} with the models held by permission too. */
    public static List<QFilter> getModelFilter(IFormView view) {
        return getModelFilter(view, false);
    }

    /**
     * Filters on epm_model keeping the models the form may offer: those the current user manages,
     * and unless onlyManager also those he holds functional permission or roles on for this form;
     * limited to the report type of the form's application when it is known.
     */
    public static List<QFilter> getModelFilter(IFormView view, boolean onlyManager) {
        ApplicationTypeEnum application = queryApp(view);
        // With onlyManager this is the manager set alone. Otherwise it is the union of managed,
        // permitted and role models for this form's entity.
        Set<Long> modelIds = onlyManager ? MemberPermHelper.getLimitedModelListByUser(application)
                : getModelIdsWithPerm(view.getEntityId(), application);
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("id", "in", modelIds));
        // BGBD, or an unknown application, adds no report type filter, so such forms offer models
        // of any report type.
        if (application != null && application != ApplicationTypeEnum.BGBD) {
            filters.add(new QFilter("reporttype", "=", application.getIndex()));
        }
        return filters;
    }

    /** Whether the model belongs to the budget compiling application (EB) or to the new budgeting application (BG). */
    public static boolean isEbOrBgModel(Long modelId) {
        kd.bos.dataentity.entity.DynamicObject model = kd.epm.eb.common.utils.ModelUtils.getModel(modelId);
        String reportType = model == null ? null : model.getString("reporttype");
        // A model that is not found, or that has a null report type, gives false.
        return reportType != null && (ApplicationTypeEnum.isEB(reportType) || ApplicationTypeEnum.BG.getIndex().equals(reportType));
    }

    /** The filters of {@link #getModelFilter(IFormView)} joined into one filter on epm_model. */
    public static QFilter getModelQfilterByApp(IFormView view) {
        List<QFilter> filters = getModelFilter(view);
        // getModelFilter always returns the id filter first, so index 0 exists; any others are
        // and-ed onto it.
        QFilter filter = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            filter = filter.and(filters.get(i));
        }
        return filter;
    }

    /** The ids of the models (epm_model) that {@link #getModelFilter(IFormView, boolean)} keeps. */
    public static Set<Long> getModelIds(IFormView view, boolean onlyManager) {
        Set<Long> ids = new HashSet<>(16);
        // Queries epm_model on every call, so callers checking many ids should keep the returned
        // set.
        kd.bos.servicehelper.QueryServiceHelper.query("epm_model", "id", getModelFilter(view, onlyManager).toArray(new QFilter[0]))
                .forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /**
     * The ids of the models of the application the current user may use on the form (entity): those
     * he manages, those he holds functional permission on for the form, and those his roles grant.
     */
    public static Set<Long> getModelIdsWithPerm(String entityId, ApplicationTypeEnum application) {
        // Copied into a new set, so adding the permission and role models leaves the set
        // MemberPermHelper returned unchanged.
        Set<Long> modelIds = new HashSet<>(MemberPermHelper.getLimitedModelListByUser(application));
        modelIds.addAll(FunPermissionHelper.getEffectiveByPermModel(entityId, application));
        modelIds.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application));
        return modelIds;
    }

    /**
     * The application number of a form that runs in none of the known applications: its own app id,
     * or the nearest parent's when it was opened without one; empty when no view has one. Choices
     * made on such forms are remembered under this number.
     */
    public static String getOtherAppNum(IFormView view) {
        // Same upward walk as queryApp, but any non-empty app id is returned as it is.
        IFormView current = view;
        while (current != null) {
            String appId = current.getFormShowParameter().getAppId();
            if (StringUtils.isNotEmpty(appId)) {
                return appId;
            }
            current = current.getParentView();
        }
        return "";
    }

    /** Whether every one of the models exists and belongs to the new budgeting application (BG), e.g. all are upgraded. */
    public static boolean isAllBGModel(List<Long> modelIds) {
        // A null or empty list gives false, not true.
        if (modelIds == null || modelIds.isEmpty()) {
            return false;
        }
        // Duplicates are folded first, so a list repeating one BG model id still passes the count
        // check below.
        Set<Long> ids = new HashSet<>(modelIds);
        DynamicObjectCollection models = QueryServiceHelper.query("epm_model", "id,reporttype", new QFilter("id", "in", ids).toArray());
        // Fewer rows than distinct ids means some id has no model. E.g. ids {1, 2} with only model
        // 1 stored gives false.
        if (models.size() < ids.size()) {
            return false;
        }
        for (DynamicObject model : models) {
            if (!ApplicationTypeEnum.BG.getIndex().equals(model.getString("reporttype"))) {
                return false;
            }
        }
        return true;
    }

    /** Hides the business model column (bussmodel.name) of a list when its model is an EB or BG model, which keep no business model there. */
    public static void hideBussModelNameByEbOrBgModel(Set<String> colsToHide, Long modelId) {
        // Null and 0 mean no model is chosen, and nothing is hidden. colsToHide is changed in
        // place.
        if (modelId != null && modelId != 0L && isEbOrBgModel(modelId)) {
            colsToHide.add("bussmodel.name");
        }
    }
}

package kd.epm.eb.model.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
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
        IFormView current = view;
        while (current != null) {
            String appId = current.getFormShowParameter().getAppId();
            if (StringUtils.isNotEmpty(appId)) {
                for (ApplicationTypeEnum app : ApplicationTypeEnum.values()) {
                    if (app.getAppnum().equalsIgnoreCase(appId)) {
                        return app;
                    }
                }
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
        Set<Long> modelIds = new HashSet<>(MemberPermHelper.getLimitedModelListByUser(application));
        if (!onlyManager) {
            modelIds.addAll(FunPermissionHelper.getEffectiveByPermModel(view.getEntityId(), application));
            modelIds.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application));
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("id", "in", modelIds));
        if (application != null && application != ApplicationTypeEnum.BGBD) {
            filters.add(new QFilter("reporttype", "=", application.getIndex()));
        }
        return filters;
    }

    /** Whether the model belongs to the budget compiling application (EB) or to the new budgeting application (BG). */
    public static boolean isEbOrBgModel(Long modelId) {
        kd.bos.dataentity.entity.DynamicObject model = kd.epm.eb.common.utils.ModelUtils.getModel(modelId);
        String reportType = model == null ? null : model.getString("reporttype");
        return reportType != null && (ApplicationTypeEnum.isEB(reportType) || ApplicationTypeEnum.BG.getIndex().equals(reportType));
    }

    /** The filters of {@link #getModelFilter(IFormView)} joined into one filter on epm_model. */
    public static QFilter getModelQfilterByApp(IFormView view) {
        List<QFilter> filters = getModelFilter(view);
        QFilter filter = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            filter = filter.and(filters.get(i));
        }
        return filter;
    }
}

package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * Tells the new budgeting application (BG, 预算管理（新）) and its models and pages apart from the old
 * one (EB). The new application's pages are the "_nbg" variants of the old forms; its models carry
 * the BG report type.
 */
public class NewEbAppUtil {

    /** The suffix of the form ids of the new application's pages. */
    public static final String NEW_EB_PAGE_SUFFIX = "_nbg";

    private NewEbAppUtil() {
    }

    /** Whether the model belongs to the new application (report type BG). */
    public static boolean isNewEbModel(Long modelId) {
        // The id check runs first, so an id it rejects never reaches the model cache and simply
        // gives false.
        return IDUtils.isNotNull(modelId) && ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByNewEB();
    }

    /** Whether the model belongs to the old application (report type EB). */
    public static boolean isOldEbModel(Long modelId) {
        return IDUtils.isNotNull(modelId) && ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByEB();
    }

    /** Whether the view (or the view it was opened from) runs in the new application. */
    public static boolean isNewEbApp(IFormView view) {
        // Called on the enum's app number, so a view chain with no app id anywhere (getAppId gives
        // null) gives false rather than failing.
        return ApplicationTypeEnum.BG.getAppnum().equalsIgnoreCase(getAppId(view));
    }

    /** Whether the view shows one of the new application's pages. */
    public static boolean isNewEbForm(IFormView view) {
        return view != null && isNewEbPage(view.getFormShowParameter().getFormId());
    }

    /** Whether the form (entity) id is one of the new application's pages. */
    public static boolean isNewEbPage(String entityKey) {
        // Only the suffix decides, case-sensitively: "xxx_nbg" counts as a new page, "xxx_NBG"
        // does not.
        return entityKey != null && entityKey.endsWith(NEW_EB_PAGE_SUFFIX);
    }

    /**
     * The application a form was opened for: its "app_special" parameter (handed on from form to
     * form), else the app of the view or of the views it was opened from.
     */
    public static String getSpecialApp(IFormView view) {
        // Walks from this view up through its parents. The nearest view with a non-empty parameter
        // wins, so a child form can override the app it was opened for.
        for (IFormView current = view; current != null; current = current.getParentView()) {
            Object special = current.getFormShowParameter().getCustomParam("app_special");
            // An empty parameter counts as absent, and the walk goes on to the parent.
            if (special != null && !special.toString().isEmpty()) {
                return special.toString();
            }
        }
        // With no parameter anywhere, the same chain is walked again for its app id.
        return getAppId(view);
    }

    /** Whether the form was opened for the budget report application (BGRP). */
    public static boolean isSpecialBGRPApp(IFormView view) {
        return ApplicationTypeEnum.BGRP.getAppnum().equalsIgnoreCase(getSpecialApp(view));
    }

    /** The model's default record (number "default") of the entity, e.g. its default dataset or business model. */
    public static DynamicObject getDefaultObj(String entity, Long modelId) {
        return getDefaultObj(entity, modelId, "id,number,name", null);
    }

    /**
     * The model's default record of the entity with the selected fields (id and number always), under
     * the extra filter when one is given; null when there is none.
     */
    public static DynamicObject getDefaultObj(String entity, Long modelId, String selectors, QFilter filter) {
        // A null id gives null without a query.
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("number", "=", "default");
        // A null extra filter is skipped by the builder, so the plain model-and-number lookup
        // runs.
        builder.add(filter);
        // The id and number are always selected. Blank selectors give only those two fields.
        String fields = StringUtils.isEmpty(selectors) ? "id,number" : "id,number," + selectors;
        return BusinessDataServiceHelper.loadSingle(entity, fields, builder.toArray());
    }

    /**
     * The nearest non-empty app id from the view upward. Null when there is none, or when the view
     * itself is null.
     */
    private static String getAppId(IFormView view) {
        for (IFormView current = view; current != null; current = current.getParentView()) {
            String appId = current.getFormShowParameter().getAppId();
            if (appId != null && !appId.isEmpty()) {
                return appId;
            }
        }
        return null;
    }
}

package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.UpgradeStatus;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * Queries on models (epm_model): their application (report type) and who manages them (the users
 * and user groups of epm_modelperm.modelpermentry.eusers).
 */
public class ModelServiceHelper {

    private ModelServiceHelper() {
    }

    /**
     * One model of the given report type with the selected fields, or null when there is none;
     * which one is not determined.
     */
    public static DynamicObject getOneModelByReportType(String selectFields, String reportType) {
        // Filters on report type alone, so with several matching models the one returned is not
        // fixed.
        return QueryServiceHelper.queryOne("epm_model", selectFields, new QFilter("reporttype", "=", reportType).toArray());
    }

    /** Whether the model is a model of the old budgeting application (report type EB). */
    public static boolean isEBModel(DynamicObject model) {
        return model != null && ApplicationTypeEnum.isEB(model.getString("reporttype"));
    }

    public static boolean isOldEbModel(Long modelId) {
        // Null and 0 are rejected before a model cache context is created for them.
        return IDUtils.isNotNull(modelId) && ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByEB();
    }

    /** Whether the model is a business model of the budget handbook (report type BGMD). */
    public static boolean isBGMDModel(Long modelId) {
        return IDUtils.isNotNull(modelId)
                && ApplicationTypeEnum.isBGMD(ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType());
    }

    /** Whether the current user manages the model. */
    public static boolean isModelManager(Long modelId) {
        return MemberPermHelper.isModelManager(modelId);
    }

    /** Whether the user (or one of the user's groups) manages the model. */
    public static boolean isUserHasRootPermByModel(Long userId, Long modelId) {
        return MemberPermHelper.ifUserHasRootPermByModel(userId, modelId);
    }

    /** The models of the application (all applications for null) the current user manages. */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        return MemberPermHelper.getLimitedModelListByUser(application);
    }

    /** The users and user groups set as the model's managers. */
    public static Set<Long> getManagersByModel(Long modelId) {
        Set<Long> managers = new LinkedHashSet<>(8);
        if (IDUtils.isNull(modelId)) {
            return managers;
        }
        for (DynamicObject row : QueryServiceHelper.query("epm_modelperm", "modelpermentry.eusers",
                new QFilter("model", "=", modelId).toArray())) {
            // Each entry row gives one user or group. Unreadable values become 0 and are skipped,
            // and repeated ones collapse in the set.
            Long user = IDUtils.toLong(row.get("modelpermentry.eusers"));
            if (user != 0L) {
                managers.add(user);
            }
        }
        return managers;
    }

    /**
     * Whether the model of the form (its "model" field, else the KEY_MODEL_ID parameter) is being
     * upgraded right now: the newest upgrade record is still running and names the model.
     */
    public static boolean isUpgradeInterceptModel(IFormView view) {
        if (view == null) {
            return false;
        }
        Long modelId = null;
        IDataModel model = view.getModel();
        if (model != null && model.getProperty("model") != null) {
            Object value = model.getValue("model");
            // A referenced record gives its "id". Any other value is read as an id, and gives 0 if
            // it is not a number.
            modelId = value instanceof DynamicObject ? Long.valueOf(((DynamicObject) value).getLong("id")) : IDUtils.toLong(value);
        }
        if (IDUtils.isNull(modelId) || modelId == 0L) {
            // Used when the form has no "model" field or the field holds no id.
            modelId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        }
        if (IDUtils.isNull(modelId) || modelId == 0L) {
            return false;
        }
        // the newest upgrade record (eb_upgradesrecord keeps its models as a JSON list of ids)
        DynamicObjectCollection records = QueryServiceHelper.query("eb_upgradesrecord", "status,refmodels", null, "begintime desc", 1);
        if (records == null || records.isEmpty()) {
            return false;
        }
        DynamicObject record = records.get(0);
        // Any status other than ING means no upgrade is running.
        if (UpgradeStatus.getStatusByVal(record.getInt("status")) != UpgradeStatus.ING) {
            return false;
        }
        String refModels = record.getString("refmodels");
        // The JSON list is read as Long values, so contains compares them as Long with modelId.
        return refModels != null && !refModels.isEmpty()
                && SerializationUtils.fromJsonStringToList(refModels, Long.class).contains(modelId);
    }
}

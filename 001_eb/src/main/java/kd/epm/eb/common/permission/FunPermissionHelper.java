package kd.epm.eb.common.permission;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Functional permission on models: a model is a permission dimension object ("epm_model"), and a
 * user may use a form of an application on a model when the platform's permission service grants
 * the form's permission item on that model.
 */
public class FunPermissionHelper {

    /**
     * 查看 permission item.
     */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /**
     * Permission dimension type of models, and also the entity queried for the model ids.
     */
    private static final String MODEL_DIM_TYPE = "epm_model";

    private FunPermissionHelper() {
    }

    /**
     * The models of the application on which the current user may view the given form (entity).
     * The returned set is a new, modifiable set.
     */
    public static Set<Long> getEffectiveByPermModel(String entityId, ApplicationTypeEnum application) {
        // The form itself is the permission entity here, so the view item is checked on the given
        // form.
        return permittedObjects(UserUtils.getUserId(), MODEL_DIM_TYPE, application, entityId, VIEW_PERM_ITEM);
    }

    /**
     * The objects of the dimension type (e.g. "epm_model") of the application that the user may
     * view through the roles granted to him.
     */
    public static Set<Long> getRoleModel(Long userId, String dimType, ApplicationTypeEnum application) {
        // Here the dimension type is also the entity the view item is checked on.
        return permittedObjects(userId, dimType, application, dimType, VIEW_PERM_ITEM);
    }

    /**
     * The objects of the dimension type of the application on which the user's roles grant the
     * permission item of the given form (entity).
     */
    public static Set<Long> getRoleModel(Long userId, String dimType, ApplicationTypeEnum application, String entityId, String permItemId) {
        return permittedObjects(userId, dimType, application, entityId, permItemId);
    }

    private static Set<Long> permittedObjects(Long userId, String dimType, ApplicationTypeEnum application, String entityId, String permItemId) {
        Set<Long> ids = new HashSet<>(16);
        // With no application, appId is null and there is no report type filter, so every object
        // of the type is checked.
        String appId = application == null ? null : application.getAppnum();
        // One permission call is made per object, so the cost grows with the number of objects.
        for (DynamicObject row : QueryServiceHelper.query(dimType, "id", reportTypeFilter(dimType, application))) {
            long id = row.getLong("id");
            // Only 1 counts as granted.
            if (PermissionServiceHelper.checkPermission(userId, dimType, id, appId, entityId, permItemId) == 1) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Models are limited to the report types of the application; the budget control console (BGBD)
     * also works on the models of EB, BGMD and BG.
     */
    private static QFilter[] reportTypeFilter(String dimType, ApplicationTypeEnum application) {
        // For a dimension type other than epm_model, or with no application, there is no filter
        // and every object is checked.
        if (application == null || !MODEL_DIM_TYPE.equals(dimType)) {
            return new QFilter[0];
        }
        QFilter filter = new QFilter("reporttype", "=", application.getIndex());
        // For BGBD the filter becomes reporttype = BGBD or EB or BGMD or BG.
        if (application == ApplicationTypeEnum.BGBD) {
            filter.or("reporttype", "=", ApplicationTypeEnum.EB.getIndex());
            filter.or("reporttype", "=", ApplicationTypeEnum.BGMD.getIndex());
            filter.or("reporttype", "=", ApplicationTypeEnum.BG.getIndex());
        }
        return filter.toArray();
    }

    /**
     * Deletes the users' model permission records: the entries naming the users (bos_user) in the
     * model's manager record (epm_modelperm, entry modelpermentry) are removed and the record saved.
     */
    public static void delPermByUser(Long modelId, List<Long> userIds) {
        // With no model or no users there is nothing to do.
        if (modelId == null || userIds == null || userIds.isEmpty()) {
            return;
        }
        DynamicObject[] modelPerms = BusinessDataServiceHelper.load("epm_modelperm",
                "id,model,modelpermentry.seq,modelpermentry.etype,modelpermentry.eusers", new QFilter("model", "=", modelId).toArray());
        // A set, so that checking each entry does not scan the list.
        Set<Long> users = new HashSet<>(userIds);
        for (DynamicObject modelPerm : modelPerms) {
            DynamicObjectCollection entries = modelPerm.getDynamicObjectCollection("modelpermentry");
            // Only user entries (etype bos_user) are removed; entries of other types naming the
            // same id stay.
            boolean removed = entries.removeIf(entry -> "bos_user".equals(entry.getString("etype")) && users.contains(userIdOf(entry.get("eusers"))));
            if (removed) {
                // The remaining entries are renumbered from 1 without gaps. Removing the 2nd of 3
                // leaves seq 1 and 2.
                int seq = 1;
                for (DynamicObject entry : entries) {
                    entry.set("seq", seq++);
                }
                // A record is saved only when an entry was removed, one record per call.
                SaveServiceHelper.save(new DynamicObject[]{modelPerm});
            }
        }
    }

    /**
     * eusers may hold the user object or the bare id. Anything else gives null, which matches no
     * user.
     */
    private static Long userIdOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : null;
    }
}

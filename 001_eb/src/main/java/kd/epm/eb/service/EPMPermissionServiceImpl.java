package kd.epm.eb.service;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * The app's permission service ("EPMPermissionService"): function permission checks on a model
 * and the model's managers (epm_modelperm).
 */
public class EPMPermissionServiceImpl {

    private static final String MODEL_DIM_TYPE = "epm_model";
    private static final String MODEL_PERM = "epm_modelperm";
    private static final String PERM_ENTRY = "modelpermentry";
    private static final String USER_TYPE = "bos_user";

    /**
     * Passes when the user manages the model (or one of his groups does) or holds the permission
     * item of the form of the app on the model; otherwise throws a KDBizException.
     */
    public void checkPermission(Long modelId, Long userId, String appId, String formId, String permItem) {
        // Model managers pass without the function permission check.
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            return;
        }
        // Only a result of 1 counts as a grant.
        if (PermissionServiceHelper.checkPermission(userId, MODEL_DIM_TYPE, modelId, appId, formId, permItem) == 1) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "EPMPermissionServiceImpl_0", "epm-eb-business", new Object[0]));
    }

    /**
     * Makes the users managers of the model: adds to the model's permission record (made when the
     * model has none) an entry for each user it does not list yet.
     */
    public void addEPMPermByUsers(Long modelId, Collection<Long> userIds) {
        // A missing model or no users changes nothing.
        if (modelId == null || userIds == null || userIds.isEmpty()) {
            return;
        }
        // Only the listed fields are loaded, which are the fields this method reads or sets.
        DynamicObject modelPerm = BusinessDataServiceHelper.loadSingle(MODEL_PERM,
                "id,model,username,creator,createtime,modifier,modifytime," + PERM_ENTRY + ".seq," + PERM_ENTRY + ".etype,"
                        + PERM_ENTRY + ".eusers", new QFilter("model", "=", modelId).toArray());
        if (modelPerm == null) {
            modelPerm = BusinessDataServiceHelper.newDynamicObject(MODEL_PERM);
            DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, MODEL_DIM_TYPE);
            if (model == null) {
                model = BusinessDataServiceHelper.newDynamicObject(MODEL_DIM_TYPE);
                model.set("id", modelId);
            }
            modelPerm.set("model", model);
            modelPerm.set("username", RequestContext.get().getUserName());
            DimensionServiceHelper.initCommonDyObject(modelPerm);
        }
        DynamicObjectCollection entries = modelPerm.getDynamicObjectCollection(PERM_ENTRY);
        Set<Long> listed = new HashSet<>(16);
        for (DynamicObject entry : entries) {
            // Only user entries count as listed. A user whose group is listed is still added.
            if (USER_TYPE.equals(entry.getString("etype"))) {
                listed.add(idOf(entry.get("eusers")));
            }
        }
        boolean added = false;
        for (Long userId : userIds) {
            // Null ids are skipped. Since add returns false for ids already seen, repeats within
            // userIds are also added only once.
            if (userId == null || !listed.add(userId)) {
                continue;
            }
            DynamicObject entry = entries.addNew();
            entry.set("etype", USER_TYPE);
            DynamicObject user = BusinessDataServiceHelper.newDynamicObject(USER_TYPE);
            user.set("id", userId);
            entry.set("eusers", user);
            // Seq is the size after addNew, so it counts from 1. With two existing entries the new
            // one gets 3.
            entry.set("seq", entries.size());
            added = true;
        }
        // Nothing is saved when no user was added, including a new record whose users were all
        // null or already listed.
        if (added) {
            SaveServiceHelper.save(new DynamicObject[]{modelPerm});
        }
    }

    /**
     * The id comes from a referenced object, a plain number, or is 0 for anything else.
     */
    private static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}

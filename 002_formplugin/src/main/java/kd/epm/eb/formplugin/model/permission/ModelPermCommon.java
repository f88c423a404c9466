package kd.epm.eb.formplugin.model.permission;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * The model scope of the permission forms: the models (epm_model ids, comma separated) on which
 * the current user may grant permissions.
 */
public class ModelPermCommon {

    private static final String MODEL_DIM_TYPE = "epm_model";

    private ModelPermCommon() {
    }

    /**
     * A system administrator here is a user (or one of his groups) that manages at least one model.
     */
    public static boolean isSysAdmin() {
        return !MemberPermHelper.getLimitedModelListByUser().isEmpty();
    }

    /**
     * The models the user manages plus those his roles grant him for the form (entity) of the app.
     */
    public static String getModelScop(String appId, String entity) {
        // The TreeSet keeps ids unique and ascending, so a model that is both managed and granted
        // by a role appears once; e.g. {5, 3} and {3, 9} give "3,5,9".
        Set<Long> modelIds = new TreeSet<>(MemberPermHelper.getLimitedModelListByUser());
        // Role models are looked up for the current user with dimension type epm_model and the
        // given entity.
        modelIds.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId(), MODEL_DIM_TYPE, null, entity, "47150e89000000ac"));
        return join(modelIds);
    }

    /**
     * Only the models the user manages, whatever his roles grant.
     */
    public static String getModelScopWithoutRole(String appId, String entity) {
        return join(new TreeSet<>(MemberPermHelper.getLimitedModelListByUser()));
    }

    private static String join(Set<Long> modelIds) {
        // No models give an empty string.
        return modelIds.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}

package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * Keeps the cube of a model in step with its metadata. The cube reads its dimensions, views and
 * members through the model's cache, which is the cube's version: a change of the metadata drops
 * it, so the next read of the cube takes the new version from the store.
 */
public class CubeUtils {

    private static final CubeUtils INSTANCE = new CubeUtils();

    private CubeUtils() {
    }

    public static CubeUtils get() {
        return INSTANCE;
    }

    /** The model's metadata changed as a whole: its cube is read again. */
    public static void updateCubeVersion(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        // Drops the whole cached model. The next read loads every dimension again, not only the
        // changed one.
        ModelCacheContext.removeModel(modelId);
    }

    /** A dimension's members or views changed: the model's cube is read again. */
    public static void updateDimensionVersion(Long modelId, Long dimensionId) {
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId)) {
            return;
        }
        // The dimension id only decides whether anything happens. The whole model cache is still
        // dropped.
        ModelCacheContext.removeModel(modelId);
    }

    /** The dimension's members changed: the cube takes the dimension again. */
    public void checkDimension(Long modelId, Long dimensionId) {
        updateDimensionVersion(modelId, dimensionId);
    }

    /** A view of the dimension was added or changed: the cube takes the dimension again. */
    public void checkView(Long modelId, Long dimensionId, Long viewId) {
        // The view id does not affect what is dropped.
        updateDimensionVersion(modelId, dimensionId);
    }

    /** The business model (its dimensions, datasets) changed: the cube of the model is taken again. */
    public void checkBusModel(Long modelId, Long bizModelId) {
        // The business model id is not used. The cache of the whole model is dropped.
        updateCubeVersion(modelId);
    }

    /** Members of the dimension (in the view, if one is given) were deleted. */
    public void deleteMember(Long modelId, Long dimensionId, Long viewId, Long[] memberIds) {
        if (memberIds == null || memberIds.length == 0) {
            // An empty or null member list leaves the cache as it is.
            return;
        }
        updateDimensionVersion(modelId, dimensionId);
    }

    /** The dimension was deleted from the model. */
    public void deleteDimension(Long modelId, Long dimensionId) {
        updateCubeVersion(modelId);
    }

    /** A view of the dimension was deleted. */
    public void deleteView(Long modelId, Long dimensionId, Long viewId) {
        updateDimensionVersion(modelId, dimensionId);
    }
}

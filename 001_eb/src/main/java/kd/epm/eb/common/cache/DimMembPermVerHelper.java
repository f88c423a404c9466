package kd.epm.eb.common.cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The versions of the member permissions of dimensions: a change of a dimension's members,
 * views or permission records raises its version, so what was worked out from the older
 * permissions is known to be stale.
 */
public class DimMembPermVerHelper {

    /**
     * Held in memory in this JVM only, so every version is 0 again after a restart.
     */
    private static final Map<Long, Long> VERSIONS = new ConcurrentHashMap<>(16);

    private DimMembPermVerHelper() {
    }

    /** The permission version of the dimension (0 when never changed). */
    public static long getVer(Long dimensionId) {
        return dimensionId == null ? 0L : VERSIONS.getOrDefault(dimensionId, 0L);
    }

    private static void raise(Long dimensionId) {
        if (dimensionId != null) {
            // A dimension never raised goes from 0 to 1, then 2; merge keeps concurrent raises
            // from being lost.
            VERSIONS.merge(dimensionId, 1L, Long::sum);
        }
    }

    /** Raises the versions of the dimensions. */
    public static void upateVer4BatDimension(Collection<Long> dimensionIds) {
        if (dimensionIds != null) {
            dimensionIds.forEach(DimMembPermVerHelper::raise);
        }
    }

    /** A business model's views of the dimensions changed: the dimensions' versions are raised. */
    public static void updateVer4refViewChanged(Long bizModelId, Collection<Long> dimensionIds) {
        upateVer4BatDimension(dimensionIds);
    }

    /**
     * The members of a view of the dimension changed (the reason names the change): the
     * dimension's version is raised; without a dimension, that of the view's dimension.
     */
    public static void updateVer4MembChanged(Long viewId, Long modelId, Long dimensionId, String reason) {
        if (dimensionId == null && viewId != null) {
            // An unknown view leaves the dimension null, and then nothing is raised.
            DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "dimension.id", new QFilter("id", "=", viewId).toArray());
            dimensionId = view == null ? null : view.getLong("dimension.id");
        }
        raise(dimensionId);
    }
}

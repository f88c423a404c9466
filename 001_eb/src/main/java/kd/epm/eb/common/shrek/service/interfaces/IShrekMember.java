package kd.epm.eb.common.shrek.service.interfaces;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

/**
 * Checks of the members of a dimension against the cubes of a model.
 */
public interface IShrekMember {

    /**
     * The members (of those given; all of the dimension when null) whose data in the cube of a
     * dataset does not fit the member: data kept under a number that is no member of the
     * dimension, or data stored on a parent member, when checkParent is set or the cube calculates
     * parents from their children (taken so when no config is given). Keyed by dataset number;
     * datasets without such members are left out.
     */
    Map<String, Set<String>> verifyMemberFactors(IModelCacheHelper modelCache, List<Dataset> datasets, String dimNumber,
                                                 Collection<String> memberNumbers, boolean checkParent, ShrekConfig config);
}

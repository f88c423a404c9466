package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * Member look-ups by model record, through the model's structure cache.
 */
public class ModelCacheServiceHelper {

    private ModelCacheServiceHelper() {
    }

    /**
     * The members of the dimension in the range (a RangeEnum index) of the member, in tree order.
     */
    public static List<Member> getMember(Model model, String dimNumber, String memberNumber, int range) {
        // A null view means the members are taken from the dimension itself.
        return getMember(model, dimNumber, null, memberNumber, range);
    }

    /**
     * The members of the dimension's view (the dimension itself when no view) in the range of the
     * member, in tree order.
     */
    public static List<Member> getMember(Model model, String dimNumber, Long viewId, String memberNumber, int range) {
        // A model without an id has no structure cache, so an empty list is returned instead of
        // null and callers can always iterate.
        if (model == null || model.getId() == null) {
            return new ArrayList<>(0);
        }
        return ModelCacheContext.getOrCreate(model.getId()).getMember(dimNumber, viewId, memberNumber, range);
    }
}

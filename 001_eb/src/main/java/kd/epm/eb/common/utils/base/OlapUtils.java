package kd.epm.eb.common.utils.base;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/**
 * Cube look-ups by member number: the data set an account belongs to, the views of its business model, and members
 * read in those views.
 */
public class OlapUtils {

    private OlapUtils() {
    }

    /** The data set of the account member (by number) of the model, or null when there is no such member or data set. */
    public static Dataset getDatasetByAccountMember(Long modelIdLong, String accountMemberNumberString) {
        Long datasetIdLong = getDatasetIdByAccountMember(modelIdLong, accountMemberNumberString);
        return datasetIdLong == null ? null : DatasetServiceHelper.getInstance().getDataSet(datasetIdLong);
    }

    /** The views (dimension number to view id) of the business model of the account member's data set; empty when unknown. */
    public static Map<String, Long> getViewMap(Long modelIdLong, String accountMemberNumberString) {
        Long datasetIdLong = getDatasetIdByAccountMember(modelIdLong, accountMemberNumberString);
        if (datasetIdLong == null) {
            // A new empty map is returned, so callers never get null.
            return new LinkedHashMap<>(0);
        }
        Map<String, Long> viewMap = ModelCacheContext.getOrCreate(modelIdLong).getViewsByDataSet(datasetIdLong);
        return viewMap == null ? new LinkedHashMap<>(0) : viewMap;
    }

    /** As {@link #getViewMap(Long, String)} for the account member of the members by dimension number. */
    public static Map<String, Long> getViewMap(Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap) {
        String accountMemberNumberString = dimensionAndMemberNumberMap == null ? null
                : dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
        return getViewMap(modelIdLong, accountMemberNumberString);
    }

    /** The member of the dimension by number, read in the dimension's view when the view map has one; null when not found. */
    public static Member getMember(Long modelIdLong, String dimensionNumberString, Map<String, Long> viewMap, String memberNumberString) {
        if (memberNumberString == null) {
            return null;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Long viewIdLong = viewMap == null ? null : viewMap.get(dimensionNumberString);
        // A view id of 0 counts as no view, so the dimension-wide lookup below is used.
        if (viewIdLong != null && viewIdLong != 0L) {
            Member member = modelCacheHelper.getMember(dimensionNumberString, viewIdLong, memberNumberString);
            if (member != null) {
                return member;
            }
        }
        // This is also reached when the member is not in the view; the member is then taken from
        // the whole dimension.
        return modelCacheHelper.getMember(dimensionNumberString, memberNumberString);
    }

    private static Long getDatasetIdByAccountMember(Long modelIdLong, String accountMemberNumberString) {
        // A null model or number gives null without touching the model cache.
        if (modelIdLong == null || accountMemberNumberString == null) {
            return null;
        }
        Member accountMember = ModelCacheContext.getOrCreate(modelIdLong).getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString);
        // A data set id of 0 counts as none, the same as null.
        if (accountMember == null || accountMember.getDatasetId() == null || accountMember.getDatasetId() == 0L) {
            return null;
        }
        return accountMember.getDatasetId();
    }
}

/*
 * Checks that the current user may read each member in a map of dimension number to member number.
 * It first collects the read-permitted member numbers of each dimension, scoped by the dataset's
 * business model. It then tests each requested member and throws on the first miss.
 */
package kd.epm.eb.business.analysiscanvas;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;

import org.apache.commons.collections4.CollectionUtils;

public class AnalysisCanvasUtils
{
    public static boolean checkPermRead(long modelId, long datasetId, Map<String, String> memberInfo)
    {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        long bizCtrlRangeId = modelCache.getBusModelByDataSet(datasetId);

        Map<String, Set<String>> permissionMap = Maps.newHashMapWithExpectedSize(16);
        for(String dimNumber : memberInfo.keySet())
        {
            Set<String> permMemberNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, bizCtrlRangeId, DimMembPermType.READ, true);
            permissionMap.put(dimNumber, permMemberNumbers);

        }


        for(Map.Entry<String, String> entry : memberInfo.entrySet())
        {
            String dimNumber = entry.getKey();
            String memNumber = entry.getValue();
            Set<String> permMembNumbers = permissionMap.get(dimNumber);
            // A null set skips the dimension. Intersecting the one-element set with the permitted
            // set tests membership: for E01 against {E02} the result is empty, so the exception
            // names that dimension.
            if(permMembNumbers != null && CollectionUtils.isEmpty(Sets.intersection(Sets.newHashSet(memNumber), permMembNumbers)))
            {
                //当前用户没有 %1 维度的成员读取权限。
                throw new KDBizException(ResManager.loadResFormat("当前用户没有 %1 维度的成员读取权限。", "AnalysisService_21", "epm-eb-business", dimNumber));
            }
        }
        // Reached only when every dimension passed, so a failure always surfaces as the exception
        // and never as false.
        return true;
    }
}

/*
 * Narrows the shared member numbers to the dimension relation when relation filtering is on, then
 * appends them to memberNumbers, or with filterNoneData appends only those that the OLAP lookup
 * finds holding data in any of the model's datasets. Unlike the control variant it does not clear
 * memberNumbers first, and it changes the caller's shared set in place.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;

public class EbShareDimensionTreef7ByDimRelationPlugin extends EbShareDimensionTreef7Plugin {

    @Override
    public void getFilterDataMemberNumbers(List<String> memberNumbers,Set<String> shareMemberNumbers,Boolean filterNoneData) {
        log.info("EbShareDimensionTreef7ByDimRelation begin");

        List<String> relationMems = getRelationMems();
        log.info("EbShareDimensionTreef7ByDimRelation relationMems " + JSON.toJSONString(relationMems));

        // retainAll changes the passed set; a null relation list means no narrowing, e.g. shared
        // {A,B,C} with relation [B,D] becomes {B}.
        if(isFilterRelation() && relationMems!=null){
            shareMemberNumbers.retainAll(relationMems);
        }
        String dimensionNumber = getDimmensionNumber();
        if(filterNoneData){
            //shareMemberNumbers 需要进一步过滤有数据的成员
            boolean isIgnoreZero=true;
            Long modelId = getModelId();
            List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(modelId);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Model model = modelCacheHelper.getModelobj();

            Set<String> existDataMembers = ShrekOlapServiceHelper.getExistDataMemberByNotNull(model,datasets,dimensionNumber,shareMemberNumbers,isIgnoreZero);
            memberNumbers.addAll(existDataMembers);
        }else{
            memberNumbers.addAll(shareMemberNumbers);
        }
        log.info("EbShareDimensionTreef7ByDimRelation end memberNumbers " + JSON.toJSONString(memberNumbers));
    }
}

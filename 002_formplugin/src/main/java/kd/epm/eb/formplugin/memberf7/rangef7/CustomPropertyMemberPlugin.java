/*
 * Fills the form's entry grid with the members that carry a given custom property value. On new
 * data it reads model, dimension, property value, business model and view from the custom show
 * parameters and resolves the view id. It then takes the matching members from the model's
 * property cache, optionally keeps only those the user may read, and writes dimension number and
 * name and member number and name into one row per member.
 */
package kd.epm.eb.formplugin.memberf7.rangef7;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/*
 *自定义属性成员插件
 */
public class CustomPropertyMemberPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Without custom params nothing is loaded and the grid stays empty.
        if (null == customParams){
            return;
        }
        Long modelId = IDUtils.toLong(customParams.get("model"));
        Long dimensionId = IDUtils.toLong(customParams.get("dimId"));
        Long propertyValueId = IDUtils.toLong(customParams.get("propertyValueId"));
        String dimNumber = (String) customParams.get("dimNumber");
        Boolean needCheckPerm = (Boolean) customParams.get("needCheckPerm");
        long bizModel = 0L;
        if (StringUtils.isNotEmpty(customParams.get("bizModel") + "")) {
            bizModel = IDUtils.toLong(customParams.get("bizModel"));
        }
        Object viewIdStr = customParams.get("viewId");

        // A viewId param that is present and non-zero is used as given. When it is absent or 0,
        // the view is looked up by business model, dimension number and model, so viewId "0" leads
        // to the same lookup as a missing one.
        long viewId = 0L;
        if (viewIdStr != null){
            viewId = Long.parseLong(String.valueOf(viewIdStr));
            if(viewId == 0){
                viewId = BusinessModelServiceHelper.getInstance().getViewId(bizModel, dimNumber, modelId);
            }
        }else {
            viewId = BusinessModelServiceHelper.getInstance().getViewId(bizModel, dimNumber, modelId);
        }


        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
        List<Member> propertyMemberSort = propCache.getMembersByPropValues(dimensionId, viewId, propertyValueId);
        // A null set here means no permission filtering, and refreshEntity relies on that.
        Set<Long> permMembIds = null;
        if (needCheckPerm){
            permMembIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, bizModel, true);
        }
        refreshEntity(propertyMemberSort,permMembIds);
    }

    /**
     * With no permission set, every member gets a row in the order the cache returned them.
     * Otherwise only members whose id is in the set get rows, and when none pass no rows are made.
     * Rows are first created in bulk between beginInit and endInit and then filled by index, so
     * row i holds member i.
     */
    private void refreshEntity(List<Member> propertyMemberSort,Set<Long> permMembIds){
        if (CollectionUtils.isNotEmpty(propertyMemberSort)) {
          	Dimension dimension = null; 
            if(permMembIds == null) {
                this.getModel().beginInit();
                this.getModel().batchCreateNewEntryRow("entryentity", propertyMemberSort.size());
                this.getModel().endInit();
                for(int i=0; i< propertyMemberSort.size(); i++) {
                    Member member = propertyMemberSort.get(i);
                    // The dimension is taken from the first member and reused for every row, since
                    // all members come from the same dimension id query.
                    if(dimension==null) {
                        dimension = member.getDimension();
                    }
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", i);
                    dynamicObject.set("dimnumber", dimension.getNumber());
                    dynamicObject.set("dimname", dimension.getName());
                    dynamicObject.set("membernumber", member.getNumber());
                    dynamicObject.set("membername", member.getName());
                }
            }else {
                List<Member> collect = propertyMemberSort.stream().filter(member -> {
                    return permMembIds.contains(member.getId());
                }).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(collect)){
                    return;
                }
                this.getModel().beginInit();
                this.getModel().batchCreateNewEntryRow("entryentity", collect.size());
                this.getModel().endInit();
                for(int i=0; i< collect.size(); i++) {
                    Member member = collect.get(i);
                    if(dimension==null) {
                        dimension = member.getDimension();
                    }
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", i);
                    dynamicObject.set("dimnumber", dimension.getNumber());
                    dynamicObject.set("dimname", dimension.getName());
                    dynamicObject.set("membernumber", member.getNumber());
                    dynamicObject.set("membername", member.getName());
                }
            }
            this.getModel().endInit();
        }
    }

}

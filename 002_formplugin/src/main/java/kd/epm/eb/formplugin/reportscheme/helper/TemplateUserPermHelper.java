/*
 * Finds the report templates in a model that the current user may use, whether granted to the user
 * directly or to any of the user's groups. It collects the user id and group ids into one set,
 * then queries eb_templateuser_entity by model id and those ids. It returns the distinct template
 * ids found.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 获取当前用户在模型下有权限的报表模板
 **/
public class TemplateUserPermHelper {

    /**
     * 获得报表模板的用户权限，模板合集，用户以及用户组
     *
     * @param modelId 模型ID
     * @return
     */
    public Set<Long> getHasPermTemplateIdSet(Long modelId) {
        Set<Long> result = new HashSet<>(16);
        long currUserId = RequestContext.get().getCurrUserId();
        Set<Long> userAndGroupIds = new HashSet<>(16);
        // Direct groups of the user come first, and getAllUserGroupIds derives further group ids
        // from them; either set may be empty and is then skipped.
        Set<Long> groupIdSet = UserUtils.queryAllGroupByUserId(currUserId);
        Set<Long> allUserGroupIds = UserUtils.getAllUserGroupIds(groupIdSet);
        if(CollectionUtils.isNotEmpty(groupIdSet)){
            userAndGroupIds.addAll(groupIdSet);
        }
        if(CollectionUtils.isNotEmpty(allUserGroupIds)){
            userAndGroupIds.addAll(allUserGroupIds);
        }
        // Adding the user id keeps the id set non-empty, so the "in" filter always has at least
        // one value.
        userAndGroupIds.add(currUserId);

        QFilter filter = new QFilter("modelid", "=", modelId);
        // User ids and group ids are matched against the same userid column.
        filter.and("userid", "in", userAndGroupIds);
        DynamicObjectCollection collection = QueryServiceHelper.query("eb_templateuser_entity", "templateid", filter.toArray());
        // No matching grant rows gives an empty set, not null.
        if (CollectionUtils.isEmpty(collection)) {
            return result;
        }
        for (DynamicObject dynamicObject : collection) {
            result.add(dynamicObject.getLong("templateid"));
        }
        return result;
    }
}

/*
 * Finds the user groups a user belongs to, caching the result per thread. It also lists the staff
 * rows of one user group with each user's name, phone and email. Both come from
 * bos_usergroupstaff.
 */
package kd.epm.eb.model.serviceHelper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户组成员引入逻辑
 */
public class UserDistributeSpreadLogic {

    /**
     * 找出当前用户所在的所有用户组
     * @param userId
     * @return
     */
    Set<Long> queryAllGroupByUserId(long userId) {

        // 结果按线程缓存
        String cacheKey = "usergroup" + userId;
        if (ThreadCache.exists(cacheKey)) {
            // The key includes userId, so each user in the same thread gets their own groups.
            return (Set<Long>) ThreadCache.get(cacheKey);
        }

        Set<Long> usergroupIdList = new HashSet<>();
        QFilter userFilter = new QFilter("user", "=", userId);
        // try-with-resources closes the DataSet after its rows are read.
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bos_usergroupstaff","usergroup",new QFilter[]{userFilter},null)){
            for (Row row : ds) {
                usergroupIdList.add(row.getLong("usergroup"));
            }
        }

        // An empty set is cached too, so a user with no groups is not queried again in this
        // thread.
        ThreadCache.put(cacheKey,usergroupIdList);
        return usergroupIdList;
    }

    /**
     * 找出该用户组下的所有用户
     * @param userGroupId
     * @return
     */
    DynamicObjectCollection queryAllUsersByGroupId(Object userGroupId) {
        QFilter userGroupFilter = new QFilter("usergroup", "=", userGroupId);
        // Returns one row per staff entry, with the user reference and the user's fields aliased
        // as name, phone and email.
        return QueryServiceHelper.query("bos_usergroupstaff", "user,user.name as name,user.phone as phone,user.email as email", new QFilter[]{userGroupFilter});
    }
}

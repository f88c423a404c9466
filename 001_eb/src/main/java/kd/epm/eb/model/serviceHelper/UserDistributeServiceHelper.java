package kd.epm.eb.model.serviceHelper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 用户组成员引入逻辑
 */
public class UserDistributeServiceHelper {

    /**
     * 找出当前用户所在的所有用户组
     * @param userId
     * @return
     */
    public static Set<Long> queryAllGroupByUserId(long userId) {
        // Results are cached per thread and user, so a second call for the same user in the same
        // thread returns the first result.
        UserDistributeSpreadLogic udsl =  new UserDistributeSpreadLogic();
        return udsl.queryAllGroupByUserId(userId);
    }

    /**
     * 找出该用户组下的所有用户
     * @param userGroupId
     * @return
     */
    public static DynamicObjectCollection queryAllUsersByGroupId(Object userGroupId) {
        // Each row holds user, name, phone and email.
        UserDistributeSpreadLogic udsl =  new UserDistributeSpreadLogic();
        return udsl.queryAllUsersByGroupId(userGroupId);
    }

}

/*
 * Serializable holder of two id sets for a list: the ids the user picked and the ids preselected
 * on entry. Getters return the live sets, so caller changes alter this object, and setters replace
 * the set reference without copying it.
 */
package kd.epm.eb.formplugin.sonmodel.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * @Description: 缓存列表选择值
 */
public class MainSubModelBillListCache implements Serializable {

    /**
     * 用户选择的数据
     */
    private Set<Long> userSelectIds = new HashSet<>(16);

    /**
     * 跳转进入默认选中的数据
     */
    private Set<Long> defaultSelectIds = new HashSet<>(16);

    public Set<Long> getDefaultSelectIds() {
        return defaultSelectIds;
    }

    public void setDefaultSelectIds(Set<Long> defaultSelectIds) {
        this.defaultSelectIds = defaultSelectIds;
    }

    public Set<Long> getUserSelectIds() {
        return userSelectIds;
    }

    public void setUserSelectIds(Set<Long> userSelectIds) {
        this.userSelectIds = userSelectIds;
    }

}

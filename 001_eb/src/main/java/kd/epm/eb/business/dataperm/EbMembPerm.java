package kd.epm.eb.business.dataperm;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * 按维度成员数据权限工作的界面插件：知道自己的体系（模型），由此取得模型缓存来查成员与权限。
 */
public interface EbMembPerm {

    Long getModelId();

    default IModelCacheHelper getIModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    /**
     * The dimension number of the member field (F7) with this control key; by default the key is
     * the dimension number itself. Plugins with other keys (e.g. the spread F7) override it.
     */
    default String getCurrentDimNumber(String controlKey) {
        return controlKey;
    }
}

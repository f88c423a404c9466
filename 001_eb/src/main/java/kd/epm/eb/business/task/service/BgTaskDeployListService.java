/*
 * Picks the organisation view that task deployment uses, through one stateless shared instance:
 * the view stored on the task package comes first, then the entity dimension's view of the
 * business model from the model cache, and otherwise 0.
 */
package kd.epm.eb.business.task.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 任务下达列表的服务。
 */
public class BgTaskDeployListService {

    private static final BgTaskDeployListService INSTANCE = new BgTaskDeployListService();

    public static BgTaskDeployListService getInstance() {
        return INSTANCE;
    }

    /**
     * 下达使用的组织视图：任务包（eb_tasklist）上设置的组织视图优先；未设置时取业务模型上组织维度的视图；都没有时为 0。
     */
    public Long getDefaultViewId(Long modelId, long bizModelId, long taskPackId) {
        // A package id of 0 means there is no package, so the query is skipped; a package row
        // whose orgview is not set also falls through to the model lookup.
        if (taskPackId != 0L) {
            DynamicObject taskList = QueryServiceHelper.queryOne("eb_tasklist", "orgview",
                    new QFilter[]{new QFilter("id", "=", taskPackId)});
            if (taskList != null && IDUtils.isNotNull(taskList.getLong("orgview"))) {
                return taskList.getLong("orgview");
            }
        }
        if (bizModelId != 0L && IDUtils.isNotNull(modelId)) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Map<String, Long> views = modelCache.getViewsByBusModel(bizModelId);
            // Views are keyed by dimension number, and only the entity dimension's view is used.
            Long viewId = views.get(SysDimensionEnum.Entity.getNumber());
            if (viewId != null) {
                return viewId;
            }
        }
        return 0L;
    }
}

/*
 * Carries the inputs of MainSubModelTransApi.loadModelJson as one mutable bean: the model entity,
 * the filter map, the main and sub model caches, the output type, the sub-model sync flags with
 * their cutoff date, and the main model id. Setters store the given references as they are, with
 * no checks and no copying.
 */
package kd.epm.eb.formplugin.dataModelTrans.api;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;

public class MainSubLoadModelJsonParam {

	/** 模型的属性信息，不含有成员关系和数据 **/
	private MainSubModelPoJo modelEntity;
	/** 过滤参数 **/
	private Map<String, Set<Long>> param;
	/** 主模型 MODELCACHE **/
	private IModelCacheHelper mainModelCacheHelper;
	/** 子模型 MODELCACHE **/
	private IModelCacheHelper subModelCacheHelper;
	/** 转换类型 **/
	private OutputTypeEnum transType;
	/** 子模型是否存在上报 **/
	private boolean isSubModelSync;
	/** 子模型是否存在使用 特殊操作标字典 **/
	private boolean isSyncSpecialFilter;
	/** 上报截止日期 **/
	private Date syncDate;
	/**
	 * Scopes the dataset query and the internal-company lookup in loadModelJson; when it is empty,
	 * no dataset ids are added to the filter.
	 */
	private Long mainModelId;

    public MainSubModelPoJo getModelEntity() {
        return modelEntity;
    }

    public void setModelEntity(MainSubModelPoJo modelEntity) {
        this.modelEntity = modelEntity;
    }

    public Map<String, Set<Long>> getParam() {
        return param;
    }

    public void setParam(Map<String, Set<Long>> param) {
        this.param = param;
    }

    public IModelCacheHelper getMainModelCacheHelper() {
        return mainModelCacheHelper;
    }

    public void setMainModelCacheHelper(IModelCacheHelper mainModelCacheHelper) {
        this.mainModelCacheHelper = mainModelCacheHelper;
    }

    public IModelCacheHelper getSubModelCacheHelper() {
        return subModelCacheHelper;
    }

    public void setSubModelCacheHelper(IModelCacheHelper subModelCacheHelper) {
        this.subModelCacheHelper = subModelCacheHelper;
    }

    public OutputTypeEnum getTransType() {
        return transType;
    }

    public void setTransType(OutputTypeEnum transType) {
        this.transType = transType;
    }

    public boolean isSubModelSync() {
        return isSubModelSync;
    }

    public void setSubModelSync(boolean subModelSync) {
        isSubModelSync = subModelSync;
    }

    public boolean isSyncSpecialFilter() {
        return isSyncSpecialFilter;
    }

    public void setSyncSpecialFilter(boolean syncSpecialFilter) {
        isSyncSpecialFilter = syncSpecialFilter;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public Long getMainModelId() {
        return mainModelId;
    }

    public void setMainModelId(Long mainModelId) {
        this.mainModelId = mainModelId;
    }
}

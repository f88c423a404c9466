/*
 * Carries the inputs a condition tree reads while it is evaluated: dimension member group
 * executors by ID, OLAP values per dataset ID keyed by member combination, page and function
 * dimension members, and the model cache helper. Every field starts null, and each getter returns
 * the exact reference its setter stored.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.Map;

import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;

/**
 * @Description 条件类上下文信息
 */
public class ConditionContext {
	/**
	 * key为维度成员组执行类的ID, value为维度成员组执行类
	 */
	private Map<Long, IDimGroupExecutor> memberGroupMap;
	/**
	 * 数据集正常的OLAP数据
	 */
	private Map<Long, Map<MembersKey, Object>> olapData;
	/**
	 * 页面维度编码
	 */
	private Map<String, String> pageDimMembers;
	/**
	 * 取函数维
	 */
	private Map<String, String> functionDimMembers;

	/**
	 * 缓存Helper
	 */
	private IModelCacheHelper modelCacheHelper;

	/**
	 * Read without a null check whenever a condition row names a nonzero group ID, so it must be
	 * set before such rows are evaluated.
	 */
	public Map<Long, IDimGroupExecutor> getMemberGroupMap() {
		return memberGroupMap;
	}

	public void setMemberGroupMap(Map<Long, IDimGroupExecutor> memberGroupMap) {
		this.memberGroupMap = memberGroupMap;
	}

	public Map<Long, Map<MembersKey, Object>> getOlapData() {
		return olapData;
	}

	public void setOlapData(Map<Long, Map<MembersKey, Object>> olapData) {
		this.olapData = olapData;
	}

	public Map<String, String> getPageDimMembers() {
		return pageDimMembers;
	}

	public void setPageDimMembers(Map<String, String> pageDimMembers) {
		this.pageDimMembers = pageDimMembers;
	}

	public Map<String, String> getFunctionDimMembers() {
		return functionDimMembers;
	}

	public void setFunctionDimMembers(Map<String, String> functionDimMembers) {
		this.functionDimMembers = functionDimMembers;
	}

	/**
	 * Must be set whenever a group executor is found, because the model ID for each group lookup
	 * is read from its model object.
	 */
	public IModelCacheHelper getModelCacheHelper() {
		return modelCacheHelper;
	}

	public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
		this.modelCacheHelper = modelCacheHelper;
	}

}

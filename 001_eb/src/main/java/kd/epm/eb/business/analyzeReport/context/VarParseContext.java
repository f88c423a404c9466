/*
 * Gathers the executors and lookups that functions and function dimension parsing share, so one
 * instance can be handed to several function execution contexts. Function, condition and dimension
 * member group executors are kept in ID-keyed maps that exist from construction. The member codes
 * per group and the model cache helper stay null until they are set.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.analyzeReport.execute.IConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.business.analyzeReport.execute.IFunctionExecutor;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * @Description 由于取函数及函数需要获取相同的上下文信息，将该部分信息单独抽取出来
 */
public class VarParseContext {
	private Map<Long, IFunctionExecutor> functionMap = new HashMap<>(16);
	private Map<Long, IConditionExecutor> conditionMap = new HashMap<>(16);
	private Map<Long, IDimGroupExecutor> dimMemberGroup = new HashMap<>(16);
	private IModelCacheHelper modelCacheHelper;
	/**
	 * 维度成员组对应维度的成员编码集合
	 */
	private Map<Long, Map<String, Set<String>>> dimMemberNums;

	public Map<Long, IFunctionExecutor> getFunctionMap() {
		return functionMap;
	}

	public void setFunctionMap(Map<Long, IFunctionExecutor> functionMap) {
		this.functionMap = functionMap;
	}

	public Map<Long, IConditionExecutor> getConditionMap() {
		return conditionMap;
	}

	public void setConditionMap(Map<Long, IConditionExecutor> conditionMap) {
		this.conditionMap = conditionMap;
	}

	public Map<Long, IDimGroupExecutor> getDimMemberGroup() {
		return dimMemberGroup;
	}

	public void setDimMemberGroup(Map<Long, IDimGroupExecutor> dimMemberGroup) {
		this.dimMemberGroup = dimMemberGroup;
	}

	/**
	 * Keyed by group ID and then by dimension, giving that dimension's member codes; it stays null
	 * until a setter supplies it, so readers must check for null.
	 */
	public Map<Long, Map<String, Set<String>>> getDimMemberNums() {
		return dimMemberNums;
	}

	public void setDimMemberNums(Map<Long, Map<String, Set<String>>> dimMemberNums) {
		this.dimMemberNums = dimMemberNums;
	}

	public IModelCacheHelper getModelCacheHelper() {
		return modelCacheHelper;
	}

	public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
		this.modelCacheHelper = modelCacheHelper;
	}

}

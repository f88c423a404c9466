/*
 * Collects, during the selection pass that walks executors through select, which dimensions each
 * dataset needs and which executors are in play. The two referenced-dimension maps, keyed by
 * dataset ID, are created up front, while the two executor maps are created on the first get.
 * After a setter is passed null, the next get of an executor map builds a fresh empty map, but a
 * referenced-dimension map stays null.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.analyzeReport.execute.IConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;

/**
 * @Description 数据源筛选上下文信息
 */
public class DatasetSelContext {
	/**
	 * 数据集被变量引用的维度
	 */
	private Map<Long, Set<String>> refParamDimOnDataset = new HashMap<>(16);

	/**
	 * 数据集被函数引用的维度
	 */
	private Map<Long, Set<String>> refFunctionDimOnDataset = new HashMap<>(16);
	/**
	 * 结构树维度成员组执行类
	 */
	private Map<Long, IDimGroupExecutor> dimGroupExecutorMap;

	/**
	 * 条件类
	 */
	private Map<Long, IConditionExecutor> conditionExecutorMap;

	public Map<Long, Set<String>> getRefParamDimOnDataset() {
		return refParamDimOnDataset;
	}

	public void setRefParamDimOnDataset(Map<Long, Set<String>> refParamDimOnDataset) {
		this.refParamDimOnDataset = refParamDimOnDataset;
	}

	public Map<Long, Set<String>> getRefFunctionDimOnDataset() {
		return refFunctionDimOnDataset;
	}

	public void setRefFunctionDimOnDataset(Map<Long, Set<String>> refFunctionDimOnDataset) {
		this.refFunctionDimOnDataset = refFunctionDimOnDataset;
	}

	public Map<Long, IDimGroupExecutor> getDimGroupExecutorMap() {
		// Created on demand so callers can add to the returned map without a null check; later
		// calls return the same instance.
		if (dimGroupExecutorMap == null) {
			dimGroupExecutorMap = new HashMap<>(16);
		}
		return dimGroupExecutorMap;
	}

	public void setDimGroupExecutorMap(Map<Long, IDimGroupExecutor> dimGroupExecutorMap) {
		this.dimGroupExecutorMap = dimGroupExecutorMap;
	}

	public Map<Long, IConditionExecutor> getConditionExecutorMap() {
		if (conditionExecutorMap == null) {
			conditionExecutorMap = new HashMap<>(16);
		}
		return conditionExecutorMap;
	}

	public void setConditionExecutorMap(Map<Long, IConditionExecutor> conditionExecutorMap) {
		this.conditionExecutorMap = conditionExecutorMap;
	}

}

/*
 * Holds what one dimension member group executor reads to compute its value: the model ID, OLAP
 * data by dataset ID, page and function dimension members, and the other group executors by ID. A
 * condition row builds a new instance for each group it evaluates, copying the map references from
 * its condition context and taking the model ID from the model cache helper.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.Map;

import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.common.cache.impl.MembersKey;

/**
 * @Description 维度成员组执行上下文信息
 */
public class DimGroupExecContext {
	/**
	 * 模型ID
	 */
	private Long modelId;
	/**
	 * olap查询结果
	 */
	private Map<Long, Map<MembersKey, Object>> olapData;
	/**
	 * 页面维度编码
	 */
	private Map<String, String> pageDimMembers;
	/**
	 * 取函数维
	 */
	private Map<String, String> functionDimMembs;

	/**
	 * key为维度成员组执行类的ID, value为维度成员组执行类
	 */
	private Map<Long, IDimGroupExecutor> memberGroupMap;

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	/**
	 * Indexed by dataset ID; a budget rate group whose dataset has no entry here returns null.
	 */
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

	public Map<String, String> getFunctionDimMembs() {
		return functionDimMembs;
	}

	public void setFunctionDimMembs(Map<String, String> functionDimMembs) {
		this.functionDimMembs = functionDimMembs;
	}

	public Map<Long, IDimGroupExecutor> getMemberGroupMap() {
		return memberGroupMap;
	}

	public void setMemberGroupMap(Map<Long, IDimGroupExecutor> memberGroupMap) {
		this.memberGroupMap = memberGroupMap;
	}

}

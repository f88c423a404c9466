/*
 * Holds the state a function executor reads: the shared variable parse context, OLAP data per
 * dataset ID, page dimension member codes, and log sign settings loaded on demand.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.LogSignHelper;

/**
 * @Description 取函数执行上下文信息
 */
public class FunctionExecContext {
	/**
	 * 变量解析类
	 */
	private VarParseContext varParseContext;
	/**
	 * olap数据
	 */
	private Map<Long, Map<MembersKey, Object>> olapData;
	/**
	 * 页面维度成员编码
	 */
	private Map<String, String> pageDimNums;

	/**
	 * 【功能块/报表】轻分析：日志记录
	 */
	private Set<String> logSigns;

	public FunctionExecContext() {
		super();
	}

	public Set<String> getLogSigns() {
		// Loaded for the RptFunctionExec group on the first call and kept afterwards; there is no
		// setter, and a null answer is not kept, so the lookup runs again on the next call.
		if (this.logSigns == null) {
			this.logSigns = LogSignHelper.getLogSignByGropNum("RptFunctionExec");
		}
		return this.logSigns;
	}

	public VarParseContext getVarParseContext() {
		return varParseContext;
	}

	public void setVarParseContext(VarParseContext varParseContext) {
		this.varParseContext = varParseContext;
	}

	public Map<Long, Map<MembersKey, Object>> getOlapData() {
		return olapData;
	}

	public void setOlapData(Map<Long, Map<MembersKey, Object>> olapData) {
		this.olapData = olapData;
	}

	public Map<String, String> getPageDimNums() {
		return pageDimNums;
	}

	public void setPageDimNums(Map<String, String> pageDimNums) {
		this.pageDimNums = pageDimNums;
	}

}

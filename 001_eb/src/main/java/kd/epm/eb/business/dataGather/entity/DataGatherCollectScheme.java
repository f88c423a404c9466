/*
 * Holds the settings of one collect scheme: its identity, model and business-model references,
 * target currency, organisation scope, and nested ledger-gather and dimension-mapping settings. It
 * is a plain mutable bean with no checks. Unset fields stay null, and collections and nested
 * objects are kept by reference.
 */
package kd.epm.eb.business.dataGather.entity;

import java.util.List;
import java.util.Set;

public class DataGatherCollectScheme {
	// 汇总方案名称
	String name;
	// 汇总方案编码
	String number;
	// 汇总方案ID
	Long ID;
	// 关联方案状态
	Boolean status;
	// 预算模型ID
	Long modelID;
	// 预算模型编码
	String modelNumber;
	// 预算模型名称
	String modelName;
	// 业务模型ID
	Long bizModelID;
	// 业务模型编码
	String bizModelNumber;
	// 业务模型名称
	String bizModelName;
	// 数据集ID
	Long datasetId;
	// 适用组织
	List<String> suitOrgs;
	// 混合模式组织
	Set<String> mixOrgs;
	// 目标货币
	Long targetCurrencyID;
	// 目标货币编码
	String targetCurrencyNumber;
	// 目标货币名称
	String targetCurrencyName;
	// 归集方案所属应用
	String gatherApp;
	// 总账数据采集设置
	DataGatherGL glGather;
	// 维度映射设置
	DataGatherMappingDim dimMpping;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * Returns null until setID is called, because ID is a boxed Long. Unboxing it to long then
	 * throws NullPointerException.
	 */
	public Long getID() {
		return ID;
	}

	/**
	 * The parameter iD is assigned to the field ID without this., which works only because the two
	 * names differ in case.
	 */
	public void setID(Long iD) {
		ID = iD;
	}

	/**
	 * This is a boxed Boolean, so null means never set and is distinct from false. Testing it
	 * directly in an if throws when it is null.
	 */
	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public Long getModelID() {
		return modelID;
	}

	public void setModelID(Long modelID) {
		this.modelID = modelID;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public Long getBizModelID() {
		return bizModelID;
	}

	public void setBizModelID(Long bizModelID) {
		this.bizModelID = bizModelID;
	}

	public String getBizModelNumber() {
		return bizModelNumber;
	}

	public void setBizModelNumber(String bizModelNumber) {
		this.bizModelNumber = bizModelNumber;
	}

	public String getBizModelName() {
		return bizModelName;
	}

	public void setBizModelName(String bizModelName) {
		this.bizModelName = bizModelName;
	}

	public Long getDatasetId() {
		return datasetId;
	}

	public void setDatasetId(Long datasetId) {
		this.datasetId = datasetId;
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this scheme.
	 */
	public List<String> getSuitOrgs() {
		return suitOrgs;
	}

	/**
	 * Keeps the caller's list reference, so later edits by the caller show up here.
	 */
	public void setSuitOrgs(List<String> suitOrgs) {
		this.suitOrgs = suitOrgs;
	}

	/**
	 * Unlike suitOrgs this is a Set, so duplicate organisation strings collapse and iteration
	 * order depends on the set implementation supplied.
	 */
	public Set<String> getMixOrgs() {
		return mixOrgs;
	}

	public void setMixOrgs(Set<String> mixOrgs) {
		this.mixOrgs = mixOrgs;
	}

	public Long getTargetCurrencyID() {
		return targetCurrencyID;
	}

	public void setTargetCurrencyID(Long targetCurrencyID) {
		this.targetCurrencyID = targetCurrencyID;
	}

	public String getTargetCurrencyNumber() {
		return targetCurrencyNumber;
	}

	public void setTargetCurrencyNumber(String targetCurrencyNumber) {
		this.targetCurrencyNumber = targetCurrencyNumber;
	}

	public String getTargetCurrencyName() {
		return targetCurrencyName;
	}

	public void setTargetCurrencyName(String targetCurrencyName) {
		this.targetCurrencyName = targetCurrencyName;
	}

	public String getGatherApp() {
		return gatherApp;
	}

	public void setGatherApp(String gatherApp) {
		this.gatherApp = gatherApp;
	}

	/**
	 * The nested object is shared, not copied, so edits to the returned DataGatherGL change this
	 * scheme.
	 */
	public DataGatherGL getGlGather() {
		return glGather;
	}

	public void setGlGather(DataGatherGL glGather) {
		this.glGather = glGather;
	}

	/**
	 * The accessors keep the field's spelling dimMpping, so callers must use getDimMpping and
	 * setDimMpping.
	 */
	public DataGatherMappingDim getDimMpping() {
		return dimMpping;
	}

	public void setDimMpping(DataGatherMappingDim dimMpping) {
		this.dimMpping = dimMpping;
	}

}

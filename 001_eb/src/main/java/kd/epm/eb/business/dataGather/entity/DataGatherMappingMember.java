/*
 * Holds a member mapping setup: business and model references, its own row ID, number and name,
 * base-data and dimension settings, and several Boolean flags. It also holds three separate lists
 * of DataGatherMappingMemberEntry. It is a plain mutable bean: every field starts null, and the
 * lists are stored and returned by reference.
 */
package kd.epm.eb.business.dataGather.entity;

import java.util.List;

public class DataGatherMappingMember {
	// 业务模型ID
	Long bussModelID;
	// 业务模型编码
	String bussModelNumber;
	// 业务模型名称
	String bussModelName;
	// 预算模型ID
	Long modelID;
	// 预算模型编码
	String modelNumber;

	// 预算模型名称
	String modelName;

	// 行数据ID
	Long FID;

	// 编码
	String number;

	// 名称
	String name;

	// 业务基础数据
	String businessBaseData;
	// 业务基础数据名称
	String businessBaseDataName;

	// 可更改基础数据类型
	Boolean useMoreBussData;

	// 基础数据维度
	String dimKey;

	// 基础数据维度名称
	String dimKeyName;

	// 是否启用
	Boolean enable;
	// 是否使用维度辅助资料
	Boolean useAssistData;
	// 业务模型基础数据维度设置
	String businessBaseDataExt;
	// 业务模型基础数据维度设置名称
	String businessBaseDataExtName;
	
	// 一级分组成员映射
	List<DataGatherMappingMemberEntry> memberMappingEntryFirst;
	// 成员mapping
	List<DataGatherMappingMemberEntry> memberMappingEntry;
	// 最后一级基础数据直接映射
	List<DataGatherMappingMemberEntry> memberMappingEntryLast;

	public Long getBussModelID() {
		return bussModelID;
	}

	public void setBussModelID(Long bussModelID) {
		this.bussModelID = bussModelID;
	}

	public String getBussModelNumber() {
		return bussModelNumber;
	}

	public void setBussModelNumber(String bussModelNumber) {
		this.bussModelNumber = bussModelNumber;
	}

	public String getBussModelName() {
		return bussModelName;
	}

	public void setBussModelName(String bussModelName) {
		this.bussModelName = bussModelName;
	}

	/**
	 * modelID, modelNumber and modelName are set independently, and nothing ties the ID to the
	 * number or name.
	 */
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

	/**
	 * The field FID is upper case, so the accessors are getFID and setFID. setFID assigns without
	 * this. because its parameter is named fID.
	 */
	public Long getFID() {
		return FID;
	}

	public void setFID(Long fID) {
		FID = fID;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBusinessBaseData() {
		return businessBaseData;
	}

	public void setBusinessBaseData(String businessBaseData) {
		this.businessBaseData = businessBaseData;
	}

	public String getBusinessBaseDataName() {
		return businessBaseDataName;
	}

	public void setBusinessBaseDataName(String businessBaseDataName) {
		this.businessBaseDataName = businessBaseDataName;
	}

	/**
	 * This boxed Boolean has three states: true, false, and null when never set. Using it directly
	 * in an if throws NullPointerException when it is null.
	 */
	public Boolean getUseMoreBussData() {
		return useMoreBussData;
	}

	public void setUseMoreBussData(Boolean useMoreBussData) {
		this.useMoreBussData = useMoreBussData;
	}

	public String getDimKey() {
		return dimKey;
	}

	public void setDimKey(String dimKey) {
		this.dimKey = dimKey;
	}

	public String getDimKeyName() {
		return dimKeyName;
	}

	public void setDimKeyName(String dimKeyName) {
		this.dimKeyName = dimKeyName;
	}

	/**
	 * Boolean.TRUE.equals(getEnable()) treats null as false without throwing.
	 */
	public Boolean getEnable() {
		return enable;
	}

	public void setEnable(Boolean enable) {
		this.enable = enable;
	}

	/**
	 * This is also a nullable Boolean, and null is distinct from false.
	 */
	public Boolean getUseAssistData() {
		return useAssistData;
	}

	public void setUseAssistData(Boolean useAssistData) {
		this.useAssistData = useAssistData;
	}

	public String getBusinessBaseDataExt() {
		return businessBaseDataExt;
	}

	public void setBusinessBaseDataExt(String businessBaseDataExt) {
		this.businessBaseDataExt = businessBaseDataExt;
	}

	public String getBusinessBaseDataExtName() {
		return businessBaseDataExtName;
	}

	public void setBusinessBaseDataExtName(String businessBaseDataExtName) {
		this.businessBaseDataExtName = businessBaseDataExtName;
	}

	/**
	 * Returns the live list, so adding entries through it changes this mapping.
	 */
	public List<DataGatherMappingMemberEntry> getMemberMappingEntryFirst() {
		return memberMappingEntryFirst;
	}

	/**
	 * Keeps the given list without copying it, so the caller and this object share it.
	 */
	public void setMemberMappingEntryFirst(List<DataGatherMappingMemberEntry> memberMappingEntryFirst) {
		this.memberMappingEntryFirst = memberMappingEntryFirst;
	}

	/**
	 * The three lists are independent fields, and nothing here stops an entry from appearing in
	 * more than one of them.
	 */
	public List<DataGatherMappingMemberEntry> getMemberMappingEntry() {
		return memberMappingEntry;
	}

	public void setMemberMappingEntry(List<DataGatherMappingMemberEntry> memberMappingEntry) {
		this.memberMappingEntry = memberMappingEntry;
	}

	public List<DataGatherMappingMemberEntry> getMemberMappingEntryLast() {
		return memberMappingEntryLast;
	}

	/**
	 * Stores the reference as given. Passing null leaves the field null, and
	 * getMemberMappingEntryLast then returns null.
	 */
	public void setMemberMappingEntryLast(List<DataGatherMappingMemberEntry> memberMappingEntryLast) {
		this.memberMappingEntryLast = memberMappingEntryLast;
	}

}

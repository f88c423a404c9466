/*
 * Describes how one template dimension is filled: which source field and table supply it, which
 * dimension and member mappings apply, and which member is the default. Each referenced item is
 * carried as an ID, number and name. It is a plain bean with no checks, and every field starts
 * null.
 */
package kd.epm.eb.business.dataGather.entity;

public class DataGatherMappingDimEntry {
	// 模板维度Key
	String dimKeyNumber;
	// 模板维度名称
	String dimKeyName;
	// 数据来源字段ID
	Long sourceFieldID;
	// 数据来源字段
	String sourceFieldName;
	// 字段来源表
	String sourceFieldTable;
	// 维度映射ID
	Long dimMappingID;
	// 维度映射编码
	String dimMappingNumber;
	// 维度映射名称
	String dimMappingName;
	// 模板成员映射关系
	DataGatherMappingMember memberMapping;
	// 默认成员ID
	Long dimDefaultID;
	// 默认成员编码
	String dimDefaultNumber;
	// 默认成员名称
	String dimDefaultName;

	/**
	 * This key is a plain string, and nothing here checks its format.
	 */
	public String getDimKeyNumber() {
		return dimKeyNumber;
	}

	public void setDimKeyNumber(String dimKeyNumber) {
		this.dimKeyNumber = dimKeyNumber;
	}

	public String getDimKeyName() {
		return dimKeyName;
	}

	public void setDimKeyName(String dimKeyName) {
		this.dimKeyName = dimKeyName;
	}

	/**
	 * The source ID, name and table are set separately, so nothing keeps the three consistent with
	 * each other.
	 */
	public Long getSourceFieldID() {
		return sourceFieldID;
	}

	public void setSourceFieldID(Long sourceFieldID) {
		this.sourceFieldID = sourceFieldID;
	}

	public String getSourceFieldName() {
		return sourceFieldName;
	}

	public void setSourceFieldName(String sourceFieldName) {
		this.sourceFieldName = sourceFieldName;
	}

	public String getSourceFieldTable() {
		return sourceFieldTable;
	}

	public void setSourceFieldTable(String sourceFieldTable) {
		this.sourceFieldTable = sourceFieldTable;
	}

	public Long getDimMappingID() {
		return dimMappingID;
	}

	public void setDimMappingID(Long dimMappingID) {
		this.dimMappingID = dimMappingID;
	}

	public String getDimMappingNumber() {
		return dimMappingNumber;
	}

	public void setDimMappingNumber(String dimMappingNumber) {
		this.dimMappingNumber = dimMappingNumber;
	}

	public String getDimMappingName() {
		return dimMappingName;
	}

	public void setDimMappingName(String dimMappingName) {
		this.dimMappingName = dimMappingName;
	}

	/**
	 * Returns the nested DataGatherMappingMember itself, so changes to it affect this entry.
	 */
	public DataGatherMappingMember getMemberMapping() {
		return memberMapping;
	}

	public void setMemberMapping(DataGatherMappingMember memberMapping) {
		this.memberMapping = memberMapping;
	}

	/**
	 * null means no default member ID was set, and unboxing it without a check throws
	 * NullPointerException.
	 */
	public Long getDimDefaultID() {
		return dimDefaultID;
	}

	public void setDimDefaultID(Long dimDefaultID) {
		this.dimDefaultID = dimDefaultID;
	}

	public String getDimDefaultNumber() {
		return dimDefaultNumber;
	}

	public void setDimDefaultNumber(String dimDefaultNumber) {
		this.dimDefaultNumber = dimDefaultNumber;
	}

	public String getDimDefaultName() {
		return dimDefaultName;
	}

	public void setDimDefaultName(String dimDefaultName) {
		this.dimDefaultName = dimDefaultName;
	}

}

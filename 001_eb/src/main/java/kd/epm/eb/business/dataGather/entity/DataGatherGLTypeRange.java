/*
 * Describes one type range: a value type, parent and type identifiers, an optional flex field and
 * the configured members. It is held as a plain bean.
 */
package kd.epm.eb.business.dataGather.entity;

import java.util.Collection;

public class DataGatherGLTypeRange {
	// 值类型
	int valueType;
	/**
	 * parentId, typeId and the string fields are null until they are set.
	 */
	Long parentId;
	String typeFormId;
	Long typeId;
	String typeNumber;
	String typeName;
	// 多核算维度
	String flexField;
	// 科目配置范围值
	Collection<DataGatherGLMember> subMembers;

	/**
	 * valueType is a primitive int, so it reads 0 until set and can never be null. A value of 0
	 * therefore looks the same as unset.
	 */
	public int getValueType() {
		return valueType;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getTypeFormId() {
		return typeFormId;
	}

	public void setTypeFormId(String typeFormId) {
		this.typeFormId = typeFormId;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public String getTypeNumber() {
		return typeNumber;
	}

	public void setTypeNumber(String typeNumber) {
		this.typeNumber = typeNumber;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getFlexField() {
		return flexField;
	}

	public void setFlexField(String flexField) {
		this.flexField = flexField;
	}

	public Collection<DataGatherGLMember> getSubMembers() {
		return subMembers;
	}

	/**
	 * Keeps the caller's collection; it is not copied.
	 */
	public void setSubMembers(Collection<DataGatherGLMember> subMembers) {
		this.subMembers = subMembers;
	}

}

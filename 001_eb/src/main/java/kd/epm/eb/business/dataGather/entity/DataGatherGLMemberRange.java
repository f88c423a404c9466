/*
 * Groups a parent member with its child members, the type range it belongs to and an Integer range
 * setting. It is a plain bean that holds references, not copies.
 */
package kd.epm.eb.business.dataGather.entity;

import java.util.Collection;

public class DataGatherGLMemberRange {
	// 科目模型范围
	DataGatherGLTypeRange glTypeRange;
	// 科目父节点
	DataGatherGLMember glMember;
	// 科目范围
	Integer range;
	// 科目子节点列表
	Collection<DataGatherGLMember> subMembers;

	public DataGatherGLTypeRange getGlTypeRange() {
		return glTypeRange;
	}

	public void setGlTypeRange(DataGatherGLTypeRange glTypeRange) {
		this.glTypeRange = glTypeRange;
	}

	public DataGatherGLMember getGlMember() {
		return glMember;
	}

	public void setGlMember(DataGatherGLMember glMember) {
		this.glMember = glMember;
	}

	/**
	 * This is a boxed Integer that is null if never set, and unboxing it then throws
	 * NullPointerException.
	 */
	public Integer getRange() {
		return range;
	}

	public void setRange(Integer range) {
		this.range = range;
	}

	public Collection<DataGatherGLMember> getSubMembers() {
		return subMembers;
	}

	public void setSubMembers(Collection<DataGatherGLMember> subMembers) {
		this.subMembers = subMembers;
	}

}

/*
 * A plain holder that pairs a dimension id and entity type with a business-data id and entity
 * type, plus a position index. Equality and hashing use only the four string fields and ignore the
 * index. Two instances that differ only in index therefore collapse to one entry in a HashSet or
 * HashMap, which is how repeated member mappings get filtered out.
 */
package kd.epm.eb.formplugin.mapping.pojo;

/**
 * 维度成员映射的pojo类,防止重复成员
 *
 */
public class MemberMappingPojo {
	/**
	 * Not part of equals or hashCode, so it can record where an entry came from without changing
	 * which entries count as duplicates.
	 */
	private int index;
	private String dimId;
	private String dimEntityType;
	private String bussinessDataId;
	private String bussinessDataEntityType;
	
	
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getDimId() {
		return dimId;
	}
	public void setDimId(String dimId) {
		this.dimId = dimId;
	}
	public String getDimEntityType() {
		return dimEntityType;
	}
	public void setDimEntityType(String dimEntityType) {
		this.dimEntityType = dimEntityType;
	}
	public String getBussinessDataId() {
		return bussinessDataId;
	}
	public void setBussinessDataId(String bussinessDataId) {
		this.bussinessDataId = bussinessDataId;
	}
	public String getBussinessDataEntityType() {
		return bussinessDataEntityType;
	}
	public void setBussinessDataEntityType(String bussinessDataEntityType) {
		this.bussinessDataEntityType = bussinessDataEntityType;
	}
	/**
	 * Standard 31-multiplier hash over the same four fields that equals compares, with a null
	 * field contributing 0, so equal objects always hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bussinessDataEntityType == null) ? 0 : bussinessDataEntityType.hashCode());
		result = prime * result + ((bussinessDataId == null) ? 0 : bussinessDataId.hashCode());
		result = prime * result + ((dimEntityType == null) ? 0 : dimEntityType.hashCode());
		result = prime * result + ((dimId == null) ? 0 : dimId.hashCode());
		return result;
	}
	/**
	 * The getClass comparison means an instance of a subclass is never equal to a
	 * MemberMappingPojo, even with identical fields. Two null fields count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MemberMappingPojo other = (MemberMappingPojo) obj;
		if (bussinessDataEntityType == null) {
			if (other.bussinessDataEntityType != null) {
				return false;
			}
		} else if (!bussinessDataEntityType.equals(other.bussinessDataEntityType)) {
			return false;
		}
		if (bussinessDataId == null) {
			if (other.bussinessDataId != null) {
				return false;
			}
		} else if (!bussinessDataId.equals(other.bussinessDataId)) {
			return false;
		}
		if (dimEntityType == null) {
			if (other.dimEntityType != null) {
				return false;
			}
		} else if (!dimEntityType.equals(other.dimEntityType)) {
			return false;
		}
		if (dimId == null) {
			if (other.dimId != null) {
				return false;
			}
		} else if (!dimId.equals(other.dimId)) {
			return false;
		}
		return true;
	}
	
	
}

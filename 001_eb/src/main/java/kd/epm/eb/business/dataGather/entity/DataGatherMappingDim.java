/*
 * Holds one period map and a list of per-dimension mapping entries, both stored and returned by
 * reference.
 */
package kd.epm.eb.business.dataGather.entity;

import java.util.List;
import java.util.Map;

public class DataGatherMappingDim {
	// 期间映射关系
	Map<Long, String> periodMapping;

	// 维度对应成员映射
	List<DataGatherMappingDimEntry> dimMemberMapping;

	/**
	 * Keys are Long and values are String, and the map is null until setPeriodMapping is called.
	 */
	public Map<Long, String> getPeriodMapping() {
		return periodMapping;
	}

	public void setPeriodMapping(Map<Long, String> periodMapping) {
		this.periodMapping = periodMapping;
	}

	public List<DataGatherMappingDimEntry> getDimMemberMapping() {
		return dimMemberMapping;
	}

	public void setDimMemberMapping(List<DataGatherMappingDimEntry> dimMemberMapping) {
		this.dimMemberMapping = dimMemberMapping;
	}

}

/*
 * Carries call parameters: application, year and period numbers, a set of organisation numbers and
 * a batch size.
 */
package kd.epm.eb.business.dataGather.entity;

import java.util.Set;

public class DataGatherHandCallParam {
	String appNum;
	String yearNum;
	String periodNum;
	Set<String> orgNums;
	/**
	 * The batch size starts at 8000 unless setSqlBatch changes it, and nothing here checks that it
	 * stays positive.
	 */
	int sqlBatch = 8000;
	
	public int getSqlBatch() {
		return sqlBatch;
	}
	public void setSqlBatch(int sqlBatch) {
		this.sqlBatch = sqlBatch;
	}
	public String getYearNum() {
		return yearNum;
	}
	public void setYearNum(String yearNum) {
		this.yearNum = yearNum;
	}
	public String getPeriodNum() {
		return periodNum;
	}
	public void setPeriodNum(String periodNum) {
		this.periodNum = periodNum;
	}
	public String getAppNum() {
		return appNum;
	}
	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}
	public Set<String> getOrgNums() {
		return orgNums;
	}
	public void setOrgNums(Set<String> orgNums) {
		this.orgNums = orgNums;
	}

}

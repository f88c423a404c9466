/*
 * Carries the progress of a scheme execution run: the current scheme name, counts of succeeded,
 * failed and pre items, a detail progress value and a status string, with plain accessors and no
 * checks or derived values.
 */
package kd.epm.eb.business.sharecost;

import java.io.Serializable;

public class ExecuteStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private int preCount;

	private String curerntSchemeName;

	private int succeedCount;

	private int failCount;
	
	private int detailProgress;
	
	private String status;
	
	public String getCurerntSchemeName() {
		return curerntSchemeName;
	}

	public int getSucceedCount() {
		return succeedCount;
	}

	public int getFailCount() {
		return failCount;
	}

	public int getPreCount() {
		return preCount;
	}

	public int getDetailProgress() {
		return detailProgress;
	}
	
	public ExecuteStatus() {
	}

	/**
	 * Argument order is name, succeeded, failed, pre, detail progress, status. The three counts
	 * are all int, so swapping them still compiles.
	 */
	public ExecuteStatus(String curerntSchemeName,int succeedCount,int failCount,int preCount,int detailProgress,String status) {
		this.curerntSchemeName = curerntSchemeName;
		this.failCount = failCount;
		this.succeedCount = succeedCount;
		this.preCount = preCount;
		this.detailProgress = detailProgress;
	    this.status = status;
	}

	public void setPreCount(int preCount) {
		this.preCount = preCount;
	}

	public void setCurerntSchemeName(String curerntSchemeName) {
		this.curerntSchemeName = curerntSchemeName;
	}

	public void setSucceedCount(int succeedCount) {
		this.succeedCount = succeedCount;
	}

	public void setFailCount(int failCount) {
		this.failCount = failCount;
	}

	public void setDetailProgress(int detailProgress) {
		this.detailProgress = detailProgress;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	
}

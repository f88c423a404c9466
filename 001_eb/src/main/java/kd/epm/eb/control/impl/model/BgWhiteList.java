/*
 * Holds a flag named black, an optional set of business org id strings and a whitelist set that
 * starts empty; the getter returns the live set for callers to fill.
 */
package kd.epm.eb.control.impl.model;

import java.util.HashSet;
import java.util.Set;

public class BgWhiteList {

	private boolean isBlack = false;
	public void setBlack(boolean isBlack){
		this.isBlack = isBlack;
	}
	public boolean isBlack(){
		return this.isBlack;
	}

	private Set<String> bizOrgIds = null;
	public void setBizOrgIds(Set<String> bizOrgIds){
		this.bizOrgIds = bizOrgIds;
	}
	public Set<String> getBizOrgIds(){
		return this.bizOrgIds;
	}
	
	private Set<String> whitelist = new HashSet<>();
	public Set<String> getWhitelist(){
		return this.whitelist;
	}

}

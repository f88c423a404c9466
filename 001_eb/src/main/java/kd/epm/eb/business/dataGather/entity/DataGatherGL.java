/*
 * Holds ledger-gather settings: book type, period type, account table and currency, each as an ID,
 * number and name. It also holds the ledger organisations, period IDs, a period map and per-key
 * assist lists. It is a plain bean with no checks: unset fields are null, and collections and maps
 * are kept by reference.
 */
package kd.epm.eb.business.dataGather.entity;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DataGatherGL {
	// 总账账簿类型ID
	Long bookType;
	// 总账账簿类型编码
	String bookTypeNumber;
	// 总账账簿类型名称
	String bookTypeName;
	// 总账期间类型ID
	Long periodTypeID;
	// 总账期间类型编码
	String periodTypeNumber;
	// 总账期间类型名称
	String periodTypeName;
	// 总账科目表ID
	Long accountTableID;
	// 总账科目表编码
	String accountTableNumber;
	// 总账科目表名称
	String accountTableName;
	// 币别ID
	Long currencyID;
	// 币别编码
	String currencyNumber;
	// 币别名称
	String currencyName;
	// 总账核算组织
	Collection<DataGatherGLMember> glOrgs;
	// 总账期间
	Collection<Long> glPeriodIds;
	// 预算年-期间映射
	Map<Long, String> ebGLYearPeriodMap;
	// 多核算维度(科目维度-多核算维度mapping)
	Map<Long, List<Map<String,Long>>> accountAssgrp;

	/**
	 * Returns the ID, not the number or name, and is null until setBookType is called.
	 */
	public Long getBookType() {
		return bookType;
	}

	public void setBookType(Long bookType) {
		this.bookType = bookType;
	}

	public String getBookTypeNumber() {
		return bookTypeNumber;
	}

	public void setBookTypeNumber(String bookTypeNumber) {
		this.bookTypeNumber = bookTypeNumber;
	}

	public String getBookTypeName() {
		return bookTypeName;
	}

	public void setBookTypeName(String bookTypeName) {
		this.bookTypeName = bookTypeName;
	}

	public Long getPeriodTypeID() {
		return periodTypeID;
	}

	public void setPeriodTypeID(Long periodTypeID) {
		this.periodTypeID = periodTypeID;
	}

	public String getPeriodTypeNumber() {
		return periodTypeNumber;
	}

	public void setPeriodTypeNumber(String periodTypeNumber) {
		this.periodTypeNumber = periodTypeNumber;
	}

	public String getPeriodTypeName() {
		return periodTypeName;
	}

	public void setPeriodTypeName(String periodTypeName) {
		this.periodTypeName = periodTypeName;
	}

	public Long getAccountTableID() {
		return accountTableID;
	}

	public void setAccountTableID(Long accountTableID) {
		this.accountTableID = accountTableID;
	}

	public String getAccountTableNumber() {
		return accountTableNumber;
	}

	public void setAccountTableNumber(String accountTableNumber) {
		this.accountTableNumber = accountTableNumber;
	}

	public String getAccountTableName() {
		return accountTableName;
	}

	public void setAccountTableName(String accountTableName) {
		this.accountTableName = accountTableName;
	}

	/**
	 * This is a boxed Long that is null when unset, so unboxing it without a check throws.
	 */
	public Long getCurrencyID() {
		return currencyID;
	}

	public void setCurrencyID(Long currencyID) {
		this.currencyID = currencyID;
	}

	public String getCurrencyNumber() {
		return currencyNumber;
	}

	public void setCurrencyNumber(String currencyNumber) {
		this.currencyNumber = currencyNumber;
	}

	public String getCurrencyName() {
		return currencyName;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	/**
	 * Returns the stored collection itself, or null if it was never set.
	 */
	public Collection<DataGatherGLMember> getGlOrgs() {
		return glOrgs;
	}

	public void setGlOrgs(Collection<DataGatherGLMember> glOrgs) {
		this.glOrgs = glOrgs;
	}

	/**
	 * The accessor names drop the gl prefix of the field glPeriodIds, so callers see them as
	 * getPeriodIds and setPeriodIds.
	 */
	public Collection<Long> getPeriodIds() {
		return glPeriodIds;
	}

	/**
	 * Stores the caller's collection directly without copying it.
	 */
	public void setPeriodIds(Collection<Long> glPeriodIds) {
		this.glPeriodIds = glPeriodIds;
	}

	/**
	 * Returns the live map, so puts made through it change this setting.
	 */
	public Map<Long, String> getEbGLYearPeriodMap() {
		return ebGLYearPeriodMap;
	}

	public void setEbGLYearPeriodMap(Map<Long, String> ebGLYearPeriodMap) {
		this.ebGLYearPeriodMap = ebGLYearPeriodMap;
	}

	/**
	 * Each Long key maps to a list whose elements are maps from a string key to a Long. Every
	 * level is returned as stored, so an edit anywhere in it alters this object.
	 */
	public Map<Long, List<Map<String, Long>>> getAccountAssgrp() {
		return accountAssgrp;
	}

	public void setAccountAssgrp(Map<Long, List<Map<String, Long>>> accountAssgrp) {
		this.accountAssgrp = accountAssgrp;
	}

}

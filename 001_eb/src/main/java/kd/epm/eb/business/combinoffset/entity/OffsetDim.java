/*
 * Serializable holder for one offset dimension: its id, number, name, short number, key, a
 * system-dimension flag, a sort order, an optional view and an ordered map of its members keyed by
 * string. All state is plain fields filled through the constructor or the setters, and nothing is
 * derived or validated.
 */
package kd.epm.eb.business.combinoffset.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 合并抵消维度.
 */
public class OffsetDim implements Serializable {

	/**
	 * Fixed serial id, so serialized instances stay readable for as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 8859158948699939958L;

	/**
	 * 维度id
	 */
	private long id;

	/**
	 * 维度编码
	 */
	private String number;

	/**
	 * 维度名称
	 */
	private String name;

	/**
	 * 简短编码
	 */
	private String simpleNumber;

	/**
	 * 是否系统维度
	 */
	private boolean isSysDim;
	/**
	 * 维度顺序
	 */
	private int dseq;
	/**
	 * 维度key
	 */
	private String key;

	/**
	 * 维度视图
	 */
	private OffsetDimView view = null;

	/**
	 * LinkedHashMap keeps members in the order they were put. The getter hands out this live map,
	 * so callers who add to it change this dimension directly. The setter replaces it outright and
	 * does not copy or check the new map.
	 */
	private Map<String, OffsetDimMember> offsetDimMemberMap = new LinkedHashMap<>(16);

	public OffsetDim() {
	}

	/**
	 * Leaves simpleNumber and key null and view unset, and starts with the empty member map from
	 * the field initializer.
	 */
	public OffsetDim(long id, String number, String name, boolean isSysDim, int dseq) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.isSysDim = isSysDim;
		this.dseq = dseq;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public boolean isSysDim() {
		return isSysDim;
	}

	public void setSysDim(boolean sysDim) {
		isSysDim = sysDim;
	}

	public int getDseq() {
		return dseq;
	}

	public void setDseq(int dseq) {
		this.dseq = dseq;
	}

	public Map<String, OffsetDimMember> getOffsetDimMemberMap() {
		return offsetDimMemberMap;
	}

	/**
	 * Ordering only holds if the supplied map is itself ordered; a plain HashMap here loses the
	 * insertion order the default keeps.
	 */
	public void setOffsetDimMemberMap(Map<String, OffsetDimMember> offsetDimMemberMap) {
		this.offsetDimMemberMap = offsetDimMemberMap;
	}

	public String getSimpleNumber() {
		return simpleNumber;
	}

	public void setSimpleNumber(String simpleNumber) {
		this.simpleNumber = simpleNumber;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public OffsetDimView getView() {
		return view;
	}

	public void setView(OffsetDimView view) {
		this.view = view;
	}
}

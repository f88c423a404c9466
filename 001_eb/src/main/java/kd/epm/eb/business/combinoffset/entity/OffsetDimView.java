/*
 * Serializable value holder with the same id, number and name shape as the member holder, here for
 * a view; values come only from the constructor or the setters.
 */
package kd.epm.eb.business.combinoffset.entity;

import java.io.Serializable;

/**
 * 合并抵消维度的视图.
 */
public class OffsetDimView implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	private String number;

	private String name;

	/**
	 * A no-argument instance has id 0 and null strings.
	 */
	public OffsetDimView() {
	}

	public OffsetDimView(long id, String number, String name) {
		this.id = id;
		this.number = number;
		this.name = name;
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
}

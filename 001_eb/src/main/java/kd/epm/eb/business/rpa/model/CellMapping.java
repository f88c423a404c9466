/*
 * Plain data holder for one cell link: an EB table cell, a jQuery table cell, and an optional
 * fixed value; the constructor sets all three fields, and the getters and setters check nothing.
 */
package kd.epm.eb.business.rpa.model;

/**
 * 单元格影射
 *
 */
public class CellMapping {

	/**
	 * EB表格单元格
	 */
	private String ebCell;
	/**
	 * Jquery表格单元格
	 */
	private String jqCell;
	/**
	 * -- 用来设置固定值,比如:填入Dev001,否则留空mapping
	 */
	private String value;

	public CellMapping(String ebCell, String jqCell, String value) {
		this.ebCell = ebCell;
		this.jqCell = jqCell;
		this.value = value;
	}

	public String getEbCell() {
		return ebCell;
	}

	public void setEbCell(String ebCell) {
		this.ebCell = ebCell;
	}

	public String getJqCell() {
		return jqCell;
	}

	public void setJqCell(String jqCell) {
		this.jqCell = jqCell;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}

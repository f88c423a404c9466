/*
 * Plain data holder that pairs a table area string with the list of CellMapping entries for that
 * area; the constructor and setter store the given list reference without copying it.
 */
package kd.epm.eb.business.rpa.model;

import java.util.List;

/**
 * 单元格区域影射
 *
 */
public class CellAreaMapping {

	/**
	 * 表格区域
	 */
	private String area;
	/**
	 * 单元格映射关系
	 */
	private List<CellMapping> mappings;

	public CellAreaMapping(String area, List<CellMapping> mappings) {
		this.area = area;
		this.mappings = mappings;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public List<CellMapping> getMappings() {
		return mappings;
	}

	public void setMappings(List<CellMapping> mappings) {
		this.mappings = mappings;
	}

}

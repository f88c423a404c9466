/*
 * Pairs one dimension key with a numeric value. DataGatherSum creates one of these for each
 * distinct key, holding that key's summed total.
 */
package kd.epm.eb.business.dataGather.entity;

import java.math.BigDecimal;

public class DataGatherDataSetEntity {
	private String ebdim;
	private BigDecimal value;
	public String getEbdim() {
		return ebdim;
	}
	public void setEbdim(String ebdim) {
		this.ebdim = ebdim;
	}
	public BigDecimal getValue() {
		return value;
	}
	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public DataGatherDataSetEntity(String ebdim, BigDecimal value) {
		this.ebdim = ebdim;
		this.value = value;

	}
}

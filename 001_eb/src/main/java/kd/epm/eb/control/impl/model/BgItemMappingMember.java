/*
 * Result of BgItemMapping.mapping: unit and item Members plus the matched row, or null.
 */
package kd.epm.eb.control.impl.model;

import java.util.Map;

import kd.epm.eb.common.model.Member;

public class BgItemMappingMember {

	public Member[] member = null;

	public Map<String,String> mapping = null;

	public BgItemMappingMember() {
		super();
	}

}

/*
 * Declares string constants, each valued as its own name, for use as parameter keys.
 */
package kd.epm.eb.formplugin.dimension;

public interface MemberTreeF7CustomParam {
	String dimNum = "dimNum";
	String dimId = "dimId";
	String model = "model";
	// 名称
	String comboName = "comboName";
	// 维度可选成员范围
	String dimRang = "dimRang";
	// 成员维度
	String dimension = "dimension";

}

/*
 * Binds the inherited dimension member editing to the year member tree entity.
 */
package kd.epm.eb.formplugin.memberedit;

/**
 * @class: YearMemberEdit
 * @descrip: 年度维度成员编辑插件
*/
public class YearMemberEdit extends DimensionMemberBaseEdit {
	
	@Override
	protected String getTreeModelType() {
		return "epm_yearmembertree";
	}

}

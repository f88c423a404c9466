package kd.epm.eb.formplugin.dataset;

/**
 * 描述：科目-批量编辑维度成员
 */
public class SelectRelateAccountPlugin extends AccountMemberBatchUpdatePlugin {

}

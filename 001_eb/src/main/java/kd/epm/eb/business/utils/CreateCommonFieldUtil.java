/*
 * Assembles the common member property fields for a dimension member tree by joining lists from
 * the ebBusiness CreateCommonFieldUtil helpers.
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 动态创建数据集字段工具类
 */
public class CreateCommonFieldUtil {
    /**
     * 公共成员 属性设置
     *
     * @param dimensionKey
     * @return
     */
    public static List<Map<String, String>> getMembList(String dimensionKey) {

        List<Map<String, String>> memberList = new ArrayList<>(16);
        // Account trees get the use and type fields plus their list variants, and entity trees get
        // the IC flag and entity list fields, in that order.
        if ("epm_accountmembertree".equals(dimensionKey)) {
            //科目维
            memberList.addAll(kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil.getAccountUse4TreeNode());
            memberList.addAll(kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil.getAccountUseList4TreeNode());
            memberList.addAll(kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil.getAccountType4TreeNode());
            memberList.addAll(kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil.getAccountTypeList4TreeNode());

        } else if ("epm_entitymembertree".equals(dimensionKey)) {
            //实体维
            memberList.addAll(kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil.getIsICEntityTreeNode());
            memberList.addAll(kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil.getEntityList4TreeNode());
        }
        // Any other key, null included, yields an empty mutable list.
        return memberList;
    }

}

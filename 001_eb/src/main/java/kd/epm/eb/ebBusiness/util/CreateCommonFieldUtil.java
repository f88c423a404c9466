/*
 * Builds, on each call, fresh small lists of tree nodes for three member properties. Each property
 * has one method for its single root node, whose id and number are the property key, and one for
 * its value nodes, whose id is key_value and whose parentid is the key, so joining the two lists
 * gives a two-level tree. Names come from the localized resources of epm-eb-business.
 */
package kd.epm.eb.ebBusiness.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * The common member properties a dataset can take as fields, as tree nodes: a property node (parentid empty) and
 * its value nodes (parentid = the property's id). Each node is a map of id, parentid, number and name.
 */
public class CreateCommonFieldUtil {

    /** 科目用途 (account member property "accountuse") */
    public static final String ACCOUNT_USE = "accountuse";
    /** 科目类型 (account member property "accounttype": 50 财务类, 51 统计类) */
    public static final String ACCOUNT_TYPE = "accounttype";
    /** 是否内部往来组织 (entity member property "isinnerorg") */
    public static final String IS_INNER_ORG = "isinnerorg";

    /**
     * Root node: parentid is the empty string, marking it as top level.
     */
    public static List<Map<String, String>> getAccountUse4TreeNode() {
        return singleton(node(ACCOUNT_USE, "", ACCOUNT_USE,
                ResManager.loadKDString("科目用途", "CreateCommonFieldUtil_0", "epm-eb-business")));
    }

    public static List<Map<String, String>> getAccountUseList4TreeNode() {
        List<Map<String, String>> list = new ArrayList<>(2);
        // Value ids join key and value, as accountuse_1, so they stay unique across properties
        // while the number holds the raw value.
        list.add(node(ACCOUNT_USE + "_1", ACCOUNT_USE, "1",
                ResManager.loadKDString("预算", "CreateCommonFieldUtil_1", "epm-eb-business")));
        list.add(node(ACCOUNT_USE + "_2", ACCOUNT_USE, "2",
                ResManager.loadKDString("分析", "CreateCommonFieldUtil_2", "epm-eb-business")));
        return list;
    }

    public static List<Map<String, String>> getAccountType4TreeNode() {
        return singleton(node(ACCOUNT_TYPE, "", ACCOUNT_TYPE,
                ResManager.loadKDString("科目类型", "CreateCommonFieldUtil_3", "epm-eb-business")));
    }

    public static List<Map<String, String>> getAccountTypeList4TreeNode() {
        List<Map<String, String>> list = new ArrayList<>(2);
        // Numbers 50 and 51 are the account type values; the id accounttype_50 keeps the node
        // apart from other properties' nodes.
        list.add(node(ACCOUNT_TYPE + "_50", ACCOUNT_TYPE, "50",
                ResManager.loadKDString("财务类", "CreateCommonFieldUtil_4", "epm-eb-business")));
        list.add(node(ACCOUNT_TYPE + "_51", ACCOUNT_TYPE, "51",
                ResManager.loadKDString("统计类", "CreateCommonFieldUtil_5", "epm-eb-business")));
        return list;
    }

    /**
     * The entity property's root uses the key isinnerorg for both id and number.
     */
    public static List<Map<String, String>> getIsICEntityTreeNode() {
        return singleton(node(IS_INNER_ORG, "", IS_INNER_ORG,
                ResManager.loadKDString("内部往来组织", "CreateCommonFieldUtil_6", "epm-eb-business")));
    }

    /**
     * Values for isinnerorg: 1 for yes and 0 for no, listed yes first.
     */
    public static List<Map<String, String>> getEntityList4TreeNode() {
        List<Map<String, String>> list = new ArrayList<>(2);
        list.add(node(IS_INNER_ORG + "_1", IS_INNER_ORG, "1",
                ResManager.loadKDString("是", "CreateCommonFieldUtil_7", "epm-eb-business")));
        list.add(node(IS_INNER_ORG + "_0", IS_INNER_ORG, "0",
                ResManager.loadKDString("否", "CreateCommonFieldUtil_8", "epm-eb-business")));
        return list;
    }

    /**
     * A mutable one-element list, so callers may add to it.
     */
    private static List<Map<String, String>> singleton(Map<String, String> node) {
        List<Map<String, String>> list = new ArrayList<>(1);
        list.add(node);
        return list;
    }

    /**
     * Every node carries the same four keys, all strings.
     */
    private static Map<String, String> node(String id, String parentId, String number, String name) {
        Map<String, String> node = new HashMap<>(4);
        node.put("id", id);
        node.put("parentid", parentId);
        node.put("number", number);
        node.put("name", name);
        return node;
    }
}

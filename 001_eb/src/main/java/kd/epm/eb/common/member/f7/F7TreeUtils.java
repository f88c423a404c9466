package kd.epm.eb.common.member.f7;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.utils.LogStats;

/**
 * Helpers of the member F7 tree: the text of a node and the tree kept in the page cache.
 */
public class F7TreeUtils {

    /** Show the name of a member. */
    public static final int SHOW_NAME = 0;
    /** Show the number of a member. */
    public static final int SHOW_NUMBER = 1;
    /** Show number and name. */
    public static final int SHOW_NUMBER_NAME = 2;

    private F7TreeUtils() {
    }

    /**
     * The text of a tree node from its row: the name, the number, or both (showType, see the
     * SHOW_ constants); the number stands in for a missing name.
     */
    public static String nodeShowType(Map<String, Object> nodeData, int showType) {
        // The row is read by DEFAULT_SHOW_FIELDS, index 0 the number and 1 the name, so the order
        // of that array matters here.
        Object numberValue = nodeData.get(F7Constant.DEFAULT_SHOW_FIELDS[0]);
        Object nameValue = nodeData.get(F7Constant.DEFAULT_SHOW_FIELDS[1]);
        // Missing values read as empty text, so the result is never null.
        String number = numberValue == null ? "" : numberValue.toString();
        String name = nameValue == null ? "" : nameValue.toString();
        switch (showType) {
            case SHOW_NUMBER:
                return number;
            case SHOW_NUMBER_NAME:
                // Number 1001 with name Sales gives "1001 Sales"; with no name, just "1001".
                return name.isEmpty() ? number : number + " " + name;
            // Any show type other than the two above falls back to the name.
            default:
                return name.isEmpty() ? number : name;
        }
    }

    /**
     * Keeps the node with its subtree in the page cache under the key, as JSON.
     */
    public static void cacheTreeNodeData(IPageCache pageCache, String cacheKey, TreeNode node, LogStats stats) {
        // Without a cache or a key, nothing is stored and nothing is counted.
        if (pageCache == null || cacheKey == null) {
            return;
        }
        // A null node stores null under the key.
        pageCache.put(cacheKey, node == null ? null : SerializationUtils.toJsonString(node));
        if (stats != null) {
            stats.add("cache-tree-node:" + cacheKey);
        }
    }
}

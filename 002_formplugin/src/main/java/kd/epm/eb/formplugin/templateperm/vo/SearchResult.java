/*
 * Keeps the tree nodes found by a search together with a cursor, so a caller can walk the hits one
 * by one; next moves the cursor, while pre and get only read it.
 */
package kd.epm.eb.formplugin.templateperm.vo;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * @Description: 快速定位搜索结果
 */
public class SearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<TreeNode> searchNodes;

    private int pos;

    public SearchResult(List<TreeNode> nodes) {
        this.searchNodes = nodes;
        // -1 means before the first node, so the first next(1) returns index 0.
        this.pos = -1;
    }

    /**
     * 获取往后 step 个位置的搜索结果，并移动到该位置；越界时位置不变
     */
    public TreeNode next(int step) {
        pos = pos + step;
        if (pos >= 0 && pos < searchNodes.size()) {
            return searchNodes.get(pos);
        }
        // Undo the step on a miss: with 3 nodes and pos at 2, next(1) reaches 3, restores 2 and
        // returns null.
        pos = pos - step;
        return null;
    }

    /**
     * 获取往前 step 个位置的搜索结果，不移动当前位置
     */
    public TreeNode pre(int step) {
        int preIndex = pos - step;
        if (preIndex >= 0 && preIndex < searchNodes.size()) {
            return searchNodes.get(preIndex);
        }
        return null;
    }

    /**
     * 获取当前的搜索结果
     */
    public TreeNode get() {
        if (pos >= 0 && pos < searchNodes.size()) {
            return searchNodes.get(pos);
        }
        return null;
    }

}

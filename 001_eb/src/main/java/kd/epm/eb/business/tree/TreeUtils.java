package kd.epm.eb.business.tree;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;

public class TreeUtils {

    /** Sorts the children of every node under the root (stable, so the query order stays within a group). */
    public static void sortNodes(TreeNode root, Comparator<TreeNode> comparator) {
        // Recurses once per level, so the depth is the tree depth.
        if (root == null || comparator == null) {
            return;
        }
        List<TreeNode> children = root.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }
        children.sort(comparator);
        for (TreeNode child : children) {
            sortNodes(child, comparator);
        }
    }

    /**
     * Orders the members by their source: the ordinary members first, the view members (preset members in
     * view mode, analyse-view members otherwise) after them.
     */
    public static Comparator<TreeNode> getSortByMemberSource(boolean isView) {
        String viewSource = isView ? MemberSourceEnum.PRESET.getIndex() : MemberSourceEnum.ANALYZE_VIEW.getIndex();
        return Comparator.comparingInt(node -> {
            Object data = node.getData();
            Object source = data instanceof Map ? ((Map<?, ?>) data).get("membersource") : null;
            // Nodes without map data or without a source sort as ordinary members. The match uses
            // equals on the index string, so a source stored as another type never counts as a
            // view member.
            return viewSource.equals(source) ? 1 : 0;
        });
    }
}

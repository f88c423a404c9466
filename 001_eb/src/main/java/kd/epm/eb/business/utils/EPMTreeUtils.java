/*
 * Builds and reshapes TreeNode hierarchies: flat rows keyed by id, parentid and name are grouped
 * by parent and turned into child nodes under a root, trees can be fully expanded, and leaves
 * failing a predicate are pruned in place. Both builders share createNode, which recurses from the
 * head id through the parent-to-rows map, so rows not reachable from the head id get no node.
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

import kd.bos.entity.tree.TreeNode;

public class EPMTreeUtils {
    /**
     * Recurses depth-first, marking the given node and every descendant opened; a null node or
     * null child list ends that branch.
     */
    public static void spreadAllNode(TreeNode treenode){
        if(treenode==null){
            return;
        }
        treenode.setIsOpened(true);
        if(null!=treenode.getChildren()){
            List<TreeNode> nodes = treenode.getChildren();
            for(TreeNode t:nodes){
                spreadAllNode(t);
            }
        }
    }

    public static TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId){
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>(16);
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");

            List<Map<String, String>> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = new ArrayList<>(16);
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        return createNode(root, nodeMap, headId);
    }


    /**
     * Same as setEntryNode except that a row whose parentid is not the id of any row is hung under
     * headId; for rows A (parent X, absent) and B (parent A), A becomes a child of the root and B
     * a child of A.
     */
    public static TreeNode setEntryNodeWithBreak(TreeNode root, List<Map<String, String>> rootNodeList, String headId){
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>(16);
        Set<String> membIds = new HashSet<>(16);
        rootNodeList.forEach(memb ->membIds.add(memb.get("id")));
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            if(!membIds.contains(parentId)){
                parentId = headId;
            }
            List<Map<String, String>> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = new ArrayList<>(16);
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        return createNode(root, nodeMap, headId);
    }

    /**
     * Prunes in place with an iterative depth-first walk: wayStack holds the path from the root,
     * indexStack the index of each path node within its parent (a dummy 0 for the root). Only
     * leaves are tested; a failing leaf is removed from its parent's child list, and a parent
     * emptied this way is later tested as a leaf itself. Returns null when the root is removed,
     * otherwise the same root.
     */
    public static TreeNode filterTree(TreeNode root,Predicate<? super TreeNode> predicate) {
        if(root==null || predicate==null){
            throw new IllegalArgumentException();
        }
        Stack<TreeNode> wayStack = new Stack<>();
        Stack<Integer> indexStack = new Stack<>();

        wayStack.push(root);
        indexStack.push(0);

        while (wayStack.size() != 0 ) {
            TreeNode current = wayStack.peek();
            if(current.getChildren()!=null && current.getChildren().size() >0){
                // Equal stack sizes mean this node's children are not yet entered, so descend to
                // child 0.
                if(wayStack.size() == indexStack.size()){
                    wayStack.push(current.getChildren().get(0));
                    indexStack.push(0);
                    continue;
                }else if(wayStack.size() + 1 == indexStack.size()) {
                    int nextPoint = indexStack.peek() + 1;
                    if (nextPoint < current.getChildren().size()) {
                        indexStack.pop();
                        wayStack.push(current.getChildren().get(nextPoint));
                        indexStack.push(nextPoint);
                    }else{
                        indexStack.pop();
                        wayStack.pop();
                    }
                    continue;
                }
            }
            if(current.getChildren() == null || current.getChildren().size() ==0 ){
                // 判断是否 可见
                boolean CouldView = predicate.test(current);

                if(!CouldView){
                    // 删除该元素
                    TreeNode self = wayStack.pop();
                    int selfIndex = indexStack.pop();
                    if(wayStack.size()==0){
                        // 根节点被过滤
                        return null;
                    }

                    TreeNode parent = wayStack.peek();
                    // Popping the child's index leaves the stacks equal in size, so the walk
                    // restarts at the parent's first remaining child and retests earlier kept
                    // siblings.
                    parent.getChildren().remove(selfIndex);
                }else{
                    // 保留该元素
                    wayStack.pop();
                }
            }
        }
        return root;
    }

    /**
     * Adds a node for each row listed under headId to root, appending to any existing children,
     * with the row map as node data, then recurses with that row's id as the new head.
     */
    private static TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
        List<Map<String, String>> list = nodeMap.get(headId);
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if (children == null) {
                children = new ArrayList<>(list.size());
                root.setChildren(children);
            }
            for (Map<String, String> map : list) {
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name"));
                entry.setData(map);

                String entryHeadId = map.get("id");
                createNode(entry, nodeMap, entryHeadId);
                children.add(entry);
            }
        }
        return root;
    }
}

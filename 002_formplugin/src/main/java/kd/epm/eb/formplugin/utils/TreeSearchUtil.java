/*
 * Searches a tree for nodes whose text, or optionally a "number" entry in the node data, contains
 * a search string, ignoring case. It highlights the first match and lets previous/next buttons
 * step through the others. The whole tree is read as JSON from the page cache under a key the
 * caller fills. The match list, current index and last selected node are kept in the page cache
 * under keys carried by TreeSearchParam, so searchMember must run before getLeftOrRight. Selecting
 * a node restores the previous node's color, focuses the new one and expands its ancestors. The
 * remaining helpers flatten, index, walk or uncheck a whole tree.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.tree.Recorder;
import kd.epm.eb.common.utils.StringUtils;

/**
 *  搜索树中的节点
 *
 *  如果需要在一个页面上使用多个搜索框，
 *  可以通过 TreeSearchParam 的后缀参数区分各自的缓存key
 *
 */
public class TreeSearchUtil {

	/***************************常量**********************/
	/**
	 * 搜索框字段
	 */
	public static final String SEARCHCONTROL = "searchap";

	/**
	 * 上一个，下一个
	 */
	public static final String SEARCH_BEFORE = "searchbefore";
	public static final String SEARCH_NEXT = "searchnext";

	/**
	 * 展开上级节点的最大层数
	 */
	public static final int MAX_lEVEL = 20;

	/**
	 * 搜索框对应树默认的key
	 */
	public static final String TREE_KEY = "treeviewap";

	/**
	 * Default page cache keys for the current index into the match list and for the serialized
	 * match list; the suffix constructors append a suffix to these base names.
	 */
	public static final String FOCUS = "focus";
	public static final String RESULT_LIST = "resultList";

	/**
	 * 默认树缓存
	 */
	public static final String TREE_CACHE_NAME = "treeCacheName";
	/**
	 * Default page cache key for the last selected node, whose color is restored when the next
	 * node is selected.
	 */
	public static final String OLD_NODE_CACHE_NAME = "oldNodeCacheName";


	/**
	 * Bundles the tree control key and the page cache keys used by one search box. The suffix
	 * constructors give each box its own result, focus and old-node keys, but the tree cache name
	 * is still passed explicitly.
	 */
	public static class TreeSearchParam{

		private String treeKey;
		private String treeCacheName;
		private String resultList;
		private String focus;
		private String oldNodeCacheName;

		/**
		 * 设置跳过根节点
		 */
		private boolean skipRoot ;

		/**
		 * getLeftOrRight reads this to choose the direction, so a parameter built without a status
		 * always steps backward.
		 */
		private kd.epm.eb.formplugin.utils.TreeSearchUtil.SearchBtnStatus status =kd.epm.eb.formplugin.utils.TreeSearchUtil.SearchBtnStatus.LEFT;


		public TreeSearchParam(){
			// Uses the default tree key and the default, unsuffixed cache keys.
			this(TreeSearchUtil.TREE_KEY, TreeSearchUtil.TREE_CACHE_NAME, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME);
		}

		@Deprecated
		public TreeSearchParam(String treeKey){
			this(treeKey, TreeSearchUtil.TREE_CACHE_NAME, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME);
		}

		public TreeSearchParam(String treeKey, String treeCacheName) {
			this(treeKey, treeCacheName, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME);
		}

		public TreeSearchParam(String treeKey, SearchBtnStatus status){
			this(treeKey, TreeSearchUtil.TREE_CACHE_NAME, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME,status);
		}

		/**
		 * noAp is appended to the three search-state keys but not to treeCacheName; for example,
		 * noAp "2" gives "resultList2", "focus2" and "oldNodeCacheName2".
		 */
		public TreeSearchParam(String treeKey, String treeCacheName, String noAp) {
			this(treeKey, treeCacheName, RESULT_LIST + noAp, FOCUS + noAp, TreeSearchUtil.OLD_NODE_CACHE_NAME+noAp);
		}

		public TreeSearchParam(String treeKey, String treeCacheName, String noAp, SearchBtnStatus status) {
			this(treeKey, treeCacheName, RESULT_LIST + noAp, FOCUS + noAp, TreeSearchUtil.OLD_NODE_CACHE_NAME+noAp, status);
		}
		@Deprecated
		public TreeSearchParam(String treeKey, String treeCacheName, SearchBtnStatus status) {
			this(treeKey, treeCacheName, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME, status);
		}

		/**
		 * Leaves status at LEFT and skipRoot at false.
		 */
		@Deprecated
		public TreeSearchParam(String treeKey, String treeCacheName, String resultList, String focus,
				String oldNodeCacheName) {
			this.treeKey = treeKey;
			this.treeCacheName = treeCacheName;
			this.resultList = resultList;
			this.focus = focus;
			this.oldNodeCacheName = oldNodeCacheName;
		}

		@Deprecated
		public TreeSearchParam(String treeKey, String treeCacheName, String resultList, String focus,
				String oldNodeCacheName, SearchBtnStatus status) {
			this(treeKey, treeCacheName, resultList, focus, oldNodeCacheName);
			this.status = status;
		}

		public String getTreeKey() {
			return treeKey;
		}

		public SearchBtnStatus getStatus() {
			return status;
		}

		public String getTreeCacheName() {
			return treeCacheName;
		}

		public String getResultList() {
			return resultList;
		}

		public String getFocus() {
			return focus;
		}

		public boolean isSkipRoot() {
			return skipRoot;
		}

		public void setSkipRoot(boolean skipRoot) {
			this.skipRoot = skipRoot;
		}

		public String getOldNodeCacheName() {
			return oldNodeCacheName;
		}

	}

	/**
	 * 上一个，下一个按钮的状态
	 */
	public enum SearchBtnStatus{
		LEFT, RIGHT
	}
	
	/**
	 * 逐级展开节点的上级节点
	 * @param parentid
	 * @param treeView
	 * @param root
	 */
	public static void expand(final String parentid, final TreeView treeView, final TreeNode root){
		// Does nothing without a root, a view or a starting id.
		if(root == null || treeView == null || StringUtils.isEmpty(parentid)){
			return ;
		}
		// Indexes every node of the tree by id once, so each step up to a parent is a map lookup.
		final Map<String, TreeNode> outRefMap = new HashMap<>(16);
		TreeSearchUtil.getNode2Map(root, outRefMap);
		String pid = parentid;
		// Walks up from parentid, expanding each ancestor, for at most MAX_lEVEL levels. For
		// root→A→B→C, expand(B) expands B, then A, then stops at root, so the root is expanded
		// only when parentid is the root id.
		for(int i = 0; i< MAX_lEVEL; i++){
			final TreeNode treeNode = outRefMap.get(pid);
			if(treeNode == null) break;
			treeView.expand(treeNode.getId());
			pid = treeNode.getParentid();
			if(StringUtils.isEmpty(pid) || pid.equals(root.getId())){
				break;
			}
		}
	}
	
	
    /**
     * 搜索，高亮引用的树节点
     * @param text
     * @param view
     * @param pageCache
     */
	public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeSearchParam param){
		// Matches on node text only, never on the number.
		searchMember(text, view, pageCache, param, false);
	}

    /**
     * 搜索，高亮引用的树节点
     * @param text
     * @param view
     * @param pageCache
     */
	public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeSearchParam param, boolean queryByNumber){
		//判断是否有搜索内容
		String tempText = text;
		// Empty input clears only the match list; the focus and old-node entries stay as they
		// were.
		if(text== null || "".equals(text)) {
			//如果没有搜索内容则提示，同时清空搜索result，并且不做进一步处理
			pageCache.put(param.getResultList(), null);
			view.showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "TreeSearchUtil_0", "epm-eb-formplugin", new Object[0]));
			return;
		}

		// The caller must have cached the tree as JSON under treeCacheName; without it nothing is
		// searched.
		String treeCache = pageCache.get(param.getTreeCacheName());
		if(treeCache == null) {
			view.showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeSearchUtil_1", "epm-eb-formplugin", new Object[0]));
			return;
		}
		TreeNode root = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
		// Matches are collected depth-first in pre-order, with the root first if it matches.
		List<TreeNode> nodes = TreeSearchUtil.seekChildrenIf(root, p -> {return isMatch(p, tempText, queryByNumber);});

		// seekChildrenIf adds the root first, so only index 0 can hold it.
		if(!nodes.isEmpty() && param.isSkipRoot()) {
			//不能选择根节点
			if(nodes.get(0).equals(root)) {
				nodes.remove(0);
			}
		}
		
		if(!nodes.isEmpty()) {
			// The first match is selected, and the full list is stored with focus "0" so the
			// next/previous buttons start from it.
			selectNode(nodes.get(0), TreeSearchUtil.getControl(view, param.getTreeKey()), root, pageCache, param.getOldNodeCacheName());
			pageCache.put(param.getResultList(), SerializationUtils.serializeToBase64(nodes));
			pageCache.put(param.getFocus(), "0");
		}else {
			//搜索不到的情况下
			String oldnode =  pageCache.get(param.getOldNodeCacheName());
			// With no match, the previous highlight is cleared to "" before the search keys are
			// emptied.
			TreeNode old = oldnode == null? null : (TreeNode) SerializationUtils.deSerializeFromBase64(oldnode);
			if(old != null){
				old.setColor("");
				TreeSearchUtil.getControl(view, param.getTreeKey()).updateNode(old);
			}
			//清空搜索相关缓存
			TreeSearchUtil.clearSearchPageCache(pageCache, param);
			view.showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeSearchUtil_1", "epm-eb-formplugin", new Object[0]));
		}
		
	}

	/**
	 * Case-insensitive substring test; for example, "ab" matches the text "XAbc". The number is
	 * only checked when the text misses and number search is on.
	 */
	private static boolean isMatch(TreeNode node, String text, boolean isQueryNumber) {
		if(node == null) {
			// 空值
			return false;
		}
		
		// An empty filter matches every node.
		if(StringUtils.isEmpty(text)) {
			// 空筛选，匹配所有节点
			return true;
		}
		
		boolean isMatch = node.getText().toLowerCase().contains(text.toLowerCase());
		if(!isMatch && isQueryNumber) {
			String number = getNumber(node);
			isMatch = number != null && number.toLowerCase().contains(text.toLowerCase());
		}
		
		return isMatch;
	}

	/**
	 * Returns the "number" entry of the node's data only when the data is a Map and the entry is a
	 * String; otherwise it returns null.
	 */
	private static String getNumber(TreeNode node) {
		if(node.getData() instanceof Map) {
			Object obj = ((Map<?, ?>)node.getData()).get("number");
			if(obj instanceof String) {
				return (String) obj;
			}
		}
		
		return null;
	}


	/**
	 * 清空搜索相关对缓存
	 * @param cache
	 */
    public static void clearSearchPageCache(IPageCache cache, TreeSearchParam param) {
 	   // Writes null under each of the three search-state keys.
 	   cache.put(param.getResultList(), null);
 	   cache.put(param.getFocus(), null);
 	   cache.put(param.getOldNodeCacheName(), null);
    }
	
	
    /**
     * 选中节点
     * @param fnode：要选中的节点
     * @param tree：要操作的树
     * @param root：根节点
     * @param pageCache:视图的缓存
     * @param oldNodeCacheName:上一个的缓存key
     */
	private static void selectNode(TreeNode fnode, TreeView tree, TreeNode root, IPageCache pageCache, String oldNodeCacheName) {
		// The previous node gets back the "color" stored in its data map, or "" when there is
		// none, so the old highlight disappears.
		String oldnode =  pageCache.get(oldNodeCacheName);
		TreeNode old = oldnode == null? null : (TreeNode) SerializationUtils.deSerializeFromBase64(oldnode);
		if(old != null){
			//把已经选中的节点 颜色恢复
			Object data = old.getData();
			if(data instanceof Map && ((Map<?,?>) data).get("color")!=null) {
				Object color = ((Map<?,?>) data).get("color");
				if(color != null) {
					old.setColor(color.toString());
				}
			}else {
				old.setColor("");
			}
			// When CONTROL_SET_ORG_FLAG is true the tree nodes are not refreshed, but the cache is
			// still updated and the node is still focused and its ancestors expanded.
			if(!TreeSearchUtil.CONTROL_SET_ORG_FLAG)
				tree.updateNode(old);
		}
		if(!TreeSearchUtil.CONTROL_SET_ORG_FLAG)
			tree.updateNode(fnode);
		// Stores the new node as the "old" node for the next selection.
		pageCache.put(oldNodeCacheName, SerializationUtils.serializeToBase64(fnode));
		//获得焦点,并展开
		tree.focusNode(fnode);
		TreeSearchUtil.expand(fnode.getParentid(), tree, root);
	}
	
	/**
     * 上一个，下一个的切换
     * @param pageCache，这个对象的缓存
     * @param view，这个页面对象
     * @param param:搜索参数，包含当前点击的状态
     */
	public static void getLeftOrRight(IPageCache pageCache, IFormView view, final TreeSearchParam param) {
    	
		//获得搜索结果列表
        String rowcache = pageCache.get(param.getResultList());
        // A missing match list means no successful search has run, or the last search was cleared.
        if(rowcache==null) {
        	view.showTipNotification(ResManager.loadKDString("未找到匹配项。", "TreeSearchUtil_4", "epm-eb-formplugin", new Object[0]));
        	return;
        }
        //获得焦点的位置
        List<TreeNode> rowList = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(rowcache);
        // The index was stored by searchMember or by an earlier call here.
        int rowCount = Integer.parseInt(pageCache.get(param.getFocus()));

        // Example with 3 matches and index 2: RIGHT hits size-1 and only shows a tip; LEFT moves
        // to index 1.
        if(SearchBtnStatus.LEFT == param.getStatus()) {
        	if(0==rowCount) {
            	//表示已经是第一行了
				view.showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "TreeSearchUtil_2", "epm-eb-formplugin", new Object[0]));
            	return;
            }else {
            	rowCount = rowCount - 1;
            }
        }else if(SearchBtnStatus.RIGHT == param.getStatus()) {
        	//表示已经是最后一行了   这个就是数组大小-1
        	if(rowList.size()-1 == rowCount) {
				view.showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "TreeSearchUtil_3", "epm-eb-formplugin", new Object[0]));
            	return;
            }else {
            	rowCount = rowCount + 1;
            }
        }else {
        	return;
        }
        // The new index is saved before the node is selected.
        pageCache.put(param.getFocus(), String.valueOf(rowCount));
    	TreeNode focusNode = rowList.get(rowCount);
		String treeJsonStr = pageCache.get(param.getTreeCacheName());
    	// The tree is rebuilt from the cached JSON so expand can find the node's ancestors.
    	TreeNode root = SerializationUtils.fromJsonString(treeJsonStr, TreeNode.class);

        selectNode(focusNode, TreeSearchUtil.getControl(view, param.getTreeKey()), root, pageCache, param.getOldNodeCacheName());
	}
	
	/**
	 * 获取树形控件
	 * @param view:视图
	 * @param treeKey:树的key
	 * @return
	 */
	private static TreeView getControl(IFormView view,String treeKey){
		return (TreeView) view.getControl(treeKey);
	}
	
	
	
	
	
    /**
     * <h3>获取根节点下满足条件的节点集</h3>.<br/>
     * @param root 树根
     * @param p 对所有的TreeNode自定义过滤条件
     * @return 获取所有符合条件的TreeNode构成的List
     */
    public static List<TreeNode> seekChildrenIf(TreeNode root, Predicate<TreeNode> p) {
        // A null root yields an empty list.
        if(root == null) return new ArrayList<>(1);
        // One list is shared through r.getRecord() by the whole recursion.
        Recorder<List<TreeNode>> r = new Recorder<>(new ArrayList<TreeNode>(16));
        // The root is tested before its descendants, which keeps the result in pre-order.
        if( p.test(root) ) r.getRecord().add(root);
        if(root.getChildren()!=null) TreeSearchUtil.cycleSeekNodes(root, p, r);
        return r.getRecord();
    }
    
    /**
     * Recurses depth-first, testing each child before its own subtree.
     */
    private static void cycleSeekNodes(TreeNode node, Predicate<TreeNode> p, Recorder<List<TreeNode>> r) {
        node.getChildren()
            .forEach(t -> {
                if(p.test(t) ) r.getRecord().add(t);
                if(t.getChildren()!=null)cycleSeekNodes(t,p,r);
            });
    }
    
    /**
     * 将树的所有节点按id放入map
     * @param root
     * @param outRefMap
     */
    public static void getNode2Map(TreeNode root, Map<String, TreeNode> outRefMap) {
        // Nodes sharing an id overwrite each other; the one visited later in pre-order wins.
        outRefMap.put(root.getId(), root);
        if(root.getChildren()!=null) {
            for (TreeNode treeNode : root.getChildren()) {
            	getNode2Map(treeNode, outRefMap);
            }
        }
    }

    /**
     * 获取全树所有节点的集合(扁平化树)
     * @param root
     * @return
     */
    public static List<TreeNode> getNodeList(TreeNode root) {
        // Flattens the whole tree in pre-order with no filter; root must not be null.
        Recorder<List<TreeNode>> r = new Recorder<>(new ArrayList<TreeNode>(16));
        r.getRecord().add(root);
        if(root.getChildren()!=null) addChildren2List(root, r);
        return r.getRecord();
    }

    private static void addChildren2List(TreeNode node, Recorder<List<TreeNode>> r) {
        node.getChildren()
                .forEach(t -> {
                	r.getRecord().add(t);
                    if(t.getChildren()!=null)addChildren2List(t, r);
                });
    }

    /**
     * Breadth-first order; for root R with children A and B, where A has child C, the result is R,
     * A, B, C.
     */
    public static Queue<TreeNode> getQueue(TreeNode root) {
        Queue<TreeNode> queue = new LinkedList<>();
        Queue<TreeNode> result = new LinkedList<>();
        queue.add(root);
        while (! queue.isEmpty()){
            TreeNode node = queue.poll();
            result.add(node);
            List<TreeNode> children = node.getChildren();
            if(children!=null){
                for (TreeNode child : children) {
                    queue.add(child);
                }
            }
        }
        return result;
    }

    /**
     * Recursively unchecks root and every descendant in the view.
     */
    public static void allClear(TreeNode root, TreeView tree){
        tree.uncheckNode(root.getId());
        if(root.getChildren()!=null) root.getChildren().forEach(t -> allClear(t, tree));
    }
    
    
    /**
     * 为true时，选中节点时不刷新树节点
     */
    public static boolean CONTROL_SET_ORG_FLAG = false;

    
}

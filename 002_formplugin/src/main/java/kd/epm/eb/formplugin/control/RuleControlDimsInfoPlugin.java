/*
 * Shows one dimension's member tree in the left tree view, pruned to the members whose ids came in
 * the "dimIds" form parameter plus their ancestors, and lets the user expand, collapse, refresh
 * and search it. When the form's data is created, getLeftRoot works out the dimension from the
 * form parameters and loads its members. It drops the ids returned by the permission helper and
 * links the rest with setEntryNode, and dealTree then prunes the result before it is shown. The
 * pruned tree is stored as JSON in the page cache under "treeNodeleft". Expand and collapse
 * rebuild the view from that copy, so they only act after initLeftTree has run. Searching and
 * stepping through matches go to CommonServiceHelper with the same cache key, and its result codes
 * 1 and 2 decide which tip is shown.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 树插件（用户 二级）展现，成员过滤
 * 
 **/

public class RuleControlDimsInfoPlugin extends AbstractFormPlugin {
	/**
	 * Key of the TreeView control that every tree operation here redraws.
	 */
	private static final String treeKey = "treeleft";// 左边树

	/**
	 * Page-cache key holding the JSON of the pruned tree; it has the same value as TreeNodeLeft,
	 * so the tree cache and the search helper calls share one key.
	 */
	private static final String treeNodeKey = "treeNodeleft";// 左边具体的树递归内容

	/**
	 * Ids the tree is pruned to; filled lazily from the "dimIds" form parameter by
	 * getRightCheckNodeIds.
	 */
	private List<String> rightTreeCheckedNodeIds = new ArrayList<String>(16);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		this.addClickListeners(new String[] { "allexpand", "allshrink", "buttonreflesh", "searchbefore", "searchnext" });// 全部展开、收起
		// 左边查询框注册回车监听
		Search sl = this.getControl("searchapleft");
		// Enter in the search box starts a new search; the searchbefore and searchnext buttons
		// then step through its matches.
		sl.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {

				searchTreeNodes(event.getText());
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initLeftTree();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String actionKey = ((Control) evt.getSource()).getKey();
		if (actionKey.equals("allexpand")) {// 全部展开
			this.spreadAll();
		} else if (actionKey.equals("allshrink")) {// 全部收起
			this.collapseAll();
		} else if (actionKey.equals("buttonreflesh")) {// 刷新
			// The search helper is first called with empty text on the same key, then the tree is
			// reloaded from the database and pruned again.
			CommonServiceHelper.searchTreeNode(this.getPageCache(), this.getControl("treeNodeleft"), TreeNodeLeft, "");
			this.initLeftTree();
		} else if (actionKey.equals("searchbefore")) {
			searchBefore();
		} else if (actionKey.equals("searchnext")) {
			searchNext();
		}
	}

	/**
	 * 初始化左侧树
	 */
	private void initLeftTree() {
		TreeView leftTree = (TreeView) this.getControl(treeKey);
		TreeNode root = this.getLeftRoot();
		// Pruning happens before the root is added and cached, so both the view and the cached
		// copy hold only checked members and their ancestors; the root itself is never removed,
		// even if nothing under it is checked.
		this.dealTree(root);
		leftTree.deleteAllNodes();
		leftTree.addNode(root);
		// The JSON is written before the opened flags below are set, so the cached copy is stored
		// collapsed and spreadAll sets the flags again when it reads it back.
		this.cacheLeftRoot(root);
		if (root.getChildren() != null) {
			root.setIsOpened(true);
			spreadChild(root);
		}
	}

	private final static String TreeNodeLeft = "treeNodeleft";

	/**
	 * 查询左边树节点
	 *
	 * @param SearchInfo
	 */
	private void searchTreeNodes(String SearchInfo) {
		IPageCache pageCache = this.getPageCache();
		TreeView leftTreeView = this.getControl(treeKey);
		// Results 1 and 2 select the tips below; any other value shows nothing.
		int result = CommonServiceHelper.searchTreeNode(pageCache, leftTreeView, TreeNodeLeft, SearchInfo);
		if (result == 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请输入内容并按回车键进行搜索", "RuleControlDimsInfoPlugin_0", "epm-eb-formplugin", new Object[]{}));
		} else if (result == 2) {
			this.getView().showTipNotification(ResManager.loadKDString("没有响应数据", "RuleControlDimsInfoPlugin_1", "epm-eb-formplugin", new Object[]{}));
		}
	}

	private Object getInfoFromFormParam(String key) {
		FormShowParameter formParam = this.getView().getFormShowParameter();
		return formParam.getCustomParam(key);
	}

	/**
	 * 
	 * 获取树的root节点
	 * 
	 * @return
	 * 
	 */
	private TreeNode getLeftRoot() {
		// modelId is read twice: here as text for the filter and the permission call, and below as
		// a number for the model cache.
		String modelID = String.valueOf(this.getInfoFromFormParam("modelId"));
		QFilter qModel = new QFilter("model", "=", IDUtils.toLong(modelID));
		QFilter qSys = new QFilter("issysdimension", "=", false);
		DynamicObjectCollection org = null;
		// Non-system dimensions of the model in dseq order; they are only used when columnIndex is
		// given.
		DynamicObjectCollection dimensions = QueryServiceHelper.query("epm_dimension", "id,number", new QFilter[] { qModel, qSys }, "dseq");// 获取模板中的维度，需要确认的需要注意维度排序是否按照列表排序
		String dimNum;
		Long dimensionId = null;
		Object columnIndex = this.getInfoFromFormParam("columnIndex");
		// Without columnIndex the dimension is looked up in the model cache by the dimNumber
		// parameter, which must then be present.
		if(columnIndex==null) {
			Object dimNumber=this.getInfoFromFormParam("dimNumber");
			dimNum=dimNumber.toString();
			Object modelId = this.getInfoFromFormParam("modelId");
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.parseLong(modelId.toString()));
			dimensionId = modelCache.getDimension(dimNum).getId();
		}else {
			// columnIndex is 1-based: a value of 2 picks dimensions.get(1), the second non-system
			// dimension by dseq.
			DynamicObject customDim = dimensions.get(Integer.parseInt(columnIndex.toString()) - 1);
			dimensionId = customDim.getLong("id");
			dimNum = customDim.getString("number");
		}
		qModel.and("dimension", "=", dimensionId);
		TreeNode membertree = new TreeNode();
		// Members are sorted by parent and the first row is taken as the root; it is removed from
		// org, so only the other rows go through the permission filter.
		org = QueryServiceHelper.query("epm_userdefinedmembertree", "id,number,name,parent", new QFilter[] { qModel }, "parent");
		String rootID = org.get(0).getString("id");
		membertree.setId(rootID);
		membertree.setText(org.get(0).getString("number") + " " + org.get(0).getString("name"));
		org.remove(0);
		/**
		 * 获取无权限
		 */
		Set<Long> noPermMembIds = DimMembPermHelper.getReadPermMembIds(dimNum, Long.parseLong(modelID), 0l, false);
		List<Map<String, String>> memberList = getMemberList(org, noPermMembIds, rootID);
		this.setEntryNode(membertree, memberList, rootID);
		return membertree;
	}

	/**
	 * 
	 * 将树的节点信息转换为成员列表，跳过无权限的节点
	 * 
	 * @param dcs  树的节点信息集合
	 * @param noPermMembId  无权限的节点
	 * @param rootId 跟节点的id
	 */
	private List<Map<String, String>> getMemberList(DynamicObjectCollection dcs, Set<Long> noPermMembId, String rootId) {
		List<Map<String, String>> memberList = new ArrayList<>(16);
		if (noPermMembId == null) {
			noPermMembId = new HashSet<>(16);
		}
		String id = null;
		String pid = null;
		if (dcs != null && dcs.size() > 0) {
			for (DynamicObject task : dcs) {
				id = task.getString("id");
				if (noPermMembId.contains(Long.valueOf(id))) {
					continue;
				}
				Map<String, String> memberMap = new HashMap<String, String>();
				memberMap.put("id", task.get("id").toString());
				memberMap.put("number", task.getString("number"));
				memberMap.put("name", task.getString("number") + "\n\n" + task.getString("name"));
				pid = task.getString("parent");
				if (noPermMembId.contains(Long.valueOf(pid))) {
					pid = rootId;
				}
				
				memberMap.put("parentid", pid);
				memberList.add(memberMap);
			}
		}
		return memberList;

	}

	/**
	 * 递归实体成员到树节点
	 * 
	 * @param root         树根节点
	 * @param rootNodeList 成员列表
	 * @param headId       树结构head id
	 * @return TreeNode
	 */
	private TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
		Iterator<Map<String, String>> iter = rootNodeList.iterator();
		while (iter.hasNext()) {
			Map<String, String> map = iter.next();
			if (map.get("parentid").equals(headId)) {
				TreeNode entry = new TreeNode();
				entry.setParentid(headId);
				entry.setId(map.get("id"));
				entry.setText(map.get("name"));
				String entryHeadId = map.get("id");
				map.put("isNew", "1");
				entry.setData(map);
				setEntryNode(entry, rootNodeList, entryHeadId);
				List<TreeNode> children = root.getChildren();
				if (children == null) {
					children = new ArrayList<TreeNode>();
					root.setChildren(children);
				}
				children.add(entry);
			}
		}
		return root;
	}

	/**
	 * 递归设置数据 递归清除多余未选中的节点
	 * @param node （树对象）
	 * @return 树节点是否勾选
	 */
	private boolean dealTree(TreeNode node) {
		boolean haveCheck = true;
		List<TreeNode> childs = node.getChildren();
		boolean isCheck = this.checkNodeOfLeftIsChecked(node);
		if (childs == null) {
			haveCheck = isCheck;
		} else {
			ListIterator<TreeNode> iterator = childs.listIterator();
			while (iterator.hasNext()) {
				TreeNode childNode = iterator.next();
				if (!this.dealTree(childNode)) {
					iterator.remove();
				}
			}
			if (childs.size() == 0) {
				node.setChildren(null);
				haveCheck = isCheck;
			}
		}
		return haveCheck;
	}

	private List<String> getRightCheckNodeIds() {
		// dimIds is read only while the list is empty, so an absent or empty parameter is looked
		// up again on each call; the value is cast unchecked to List<String>.
		if (this.rightTreeCheckedNodeIds.isEmpty()) {
			Object ids = this.getInfoFromFormParam("dimIds");
			if (ids != null) {
				this.rightTreeCheckedNodeIds = (List<String>) ids;
			}
		}
		return this.rightTreeCheckedNodeIds;
	}

	/**
	 * 判断左边节点是否被选中
	 * @param node (树节点对象)
	 * @return 是否被选中
	 */
	private boolean checkNodeOfLeftIsChecked(TreeNode node) {
		String nodeId = node.getId();
		List<String> checkIds = this.getRightCheckNodeIds();
		// Matching is by exact string id against the dimIds list.
		return checkIds.contains(nodeId);
	}

	/**
	 * 收起
	 */
	private void collapseAll() {
		TreeNode leftRoot = this.getCacheLeftRoot();
		// Returns without changing the view when nothing is cached, as before initLeftTree has
		// run.
		if (leftRoot == null) {
			return;
		}
		TreeView treeleft = (TreeView) this.getView().getControl(treeKey);
		if (leftRoot.getChildren() != null) {
			// Only descendants that have children are marked closed; the root's opened flag is
			// left as it was cached.
			this.collapseChild(leftRoot);
		}
		// The view is cleared and the whole cached tree is added again; the changed flags are not
		// written back to the cache.
		treeleft.deleteAllNodes();
		treeleft.addNode(leftRoot);
	}

	/**
	 * 展开
	 */
	private void spreadAll() {
		TreeNode leftRoot = this.getCacheLeftRoot();
		if (leftRoot == null) {
			return;
		}
		TreeView treeleft = (TreeView) this.getView().getControl(treeKey);
		if (leftRoot.getChildren() != null) {
			leftRoot.setIsOpened(true);
			spreadChild(leftRoot);
		}
		treeleft.deleteAllNodes();
		treeleft.addNode(leftRoot);
	}

	/**
	 * 递归展开所有子节点
	 *
	 * @param leftRoot
	 */
	private void spreadChild(TreeNode leftRoot) {
		// Marks every descendant that has children as opened and skips leaves. The caller must
		// make sure the node has children, because getChildren() is used without a null check.
		leftRoot.getChildren().forEach(new Consumer<TreeNode>() {

			@Override
			public void accept(TreeNode t) {
				if (t.getChildren() != null) {
					t.setIsOpened(true);
					spreadChild(t);
				}
			}
		});
	}

	/**
	 * 查看缓存的TreeNode
	 *
	 * @return
	 */
	private TreeNode getCacheLeftRoot() {
		// An absent or empty cache entry gives null, which the expand and collapse handlers treat
		// as nothing to do.
		if (StringUtils.isNotEmpty(this.getPageCache().get(treeNodeKey))) {
			TreeNode leftRoot = SerializationUtils.fromJsonString(this.getPageCache().get(treeNodeKey),
					TreeNode.class);
			return leftRoot;
		}
		return null;
	}

	/**
	 * 缓存左侧树node对象
	 *
	 * @param rootleft
	 */
	private void cacheLeftRoot(TreeNode rootleft) {
		this.getPageCache().put(treeNodeKey, SerializationUtils.toJsonString(rootleft));
	}

	/**
	 * 递归收起所有子节点
	 *
	 * @param leftRoot
	 */
	private void collapseChild(TreeNode leftRoot) {
		leftRoot.getChildren().forEach(new Consumer<TreeNode>() {

			@Override
			public void accept(TreeNode t) {
				if (t.getChildren() != null) {
					t.setIsOpened(false);
					collapseChild(t);
				}
			}
		});
	}

	/** 下一个匹配 **/
	private void searchNext() {
		TreeView leftTreeView = this.getControl(treeKey);
		// false steps forward through the matches of the last search; code 2 shows the tip that
		// the last match is already selected.
		int result = CommonServiceHelper.nextOrBeforeMatchNode(this.getPageCache(), leftTreeView, TreeNodeLeft, false);
		if (result == 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请输入内容并按回车键进行搜索", "RuleControlDimsInfoPlugin_0", "epm-eb-formplugin", new Object[]{}));
		} else if (result == 2) {
			this.getView().showTipNotification(ResManager.loadKDString("当前已经是最后一条数据。", "RuleControlDimsInfoPlugin_4", "epm-eb-formplugin", new Object[]{}));
		}
	}

	/** 上一个匹配 **/
	private void searchBefore() {
		TreeView leftTreeView = this.getControl(treeKey);
		// true steps backward; code 2 shows the tip that the first match is already selected.
		int result = CommonServiceHelper.nextOrBeforeMatchNode(this.getPageCache(), leftTreeView, TreeNodeLeft, true);
		if (result == 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请输入内容并按回车键进行搜索", "RuleControlDimsInfoPlugin_0", "epm-eb-formplugin", new Object[]{}));
		} else if (result == 2) {
			this.getView().showTipNotification(ResManager.loadKDString("当前已经是第一条数据。", "RuleControlDimsInfoPlugin_5", "epm-eb-formplugin", new Object[]{}));
		}
	}

}

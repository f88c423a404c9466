/*
 * Drives a dialog for choosing organizations. The left tree shows the organization structure of
 * the view type picked in the orgsource field, and the right tree holds the organizations assigned
 * so far. Both trees are kept as JSON in the page cache under lefttree and righttree; each handler
 * reads the cached tree, changes it, redraws the control and writes the tree back, so the cache
 * and the control must be updated together. The right tree starts from the form's custom
 * parameters, filtered to the business type of the current source. The OK button returns the
 * cached right tree and that business type to the parent form.
 */
package kd.epm.eb.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.epm.eb.common.enums.OrgViewTypeBizNumberEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class WhiteListSetOrgPlugin extends AbstractFormPlugin {
	/**
	 * Page cache key for a JSON set of org numbers; createNode colors a left node green when its
	 * number is in this set and also in the set under assignAllNumbers.
	 */
	private String assignNumbers = "assignNumbers";
	/**
	 * Page cache key for a JSON set of org numbers; a left node whose number is here but not under
	 * assignNumbers is colored red, and red nodes cannot be moved right.
	 */
	private String assignAllNumbers = "assignAllNumbers";
	/**
	 * Control keys of the two TreeView controls; leftTree and rightTree below are the page cache
	 * keys under which their JSON trees are kept.
	 */
	private static final String left_tree_key = "treeleft";
	private static final String right_tree_key = "treeright";
	/* 缓存组织树 */

	/**
	 * 组织树
	 */
	public static final String leftTree = "lefttree";
	public static final String rightTree = "righttree";

	/**
	 * Depth limit passed to getTreeNode when singleMoveRight looks up a selected id in the cached
	 * left tree.
	 */
	protected static final int MAXLEVEL = 20;
	/**
	 * Page cache keys handed to TreeSearchUtil for the left tree's search state; the R keys below
	 * do the same for the right tree, so each tree keeps its own matches and position.
	 */
	protected static final String LList = "llist";
	protected static final String LFocus = "lfocus";
	protected static final String LOldNodeCache = "loldnode";

	protected static final String RList = "rlist";
	protected static final String RFocus = "rfocus";
	protected static final String ROldNodeCache = "roldnode";

	/** 关闭按钮 */
	private static final String BTNOK = "btnok";
	private static final String BTNGO = "btngo";
	private static final String BTNBACK = "btnback";

	// tab
	public static final String STATUS_TAB_SELECTED = "statusTabSelected";

	// toolabap
	private static final String ADVCONTOOLBARAP = "advcontoolbarap";
	// 数据来源
	private static final String ORG_SOURCE = "orgsource";
	/**
	 * Compared with the confirm dialog's result value; only this value switches the source, and
	 * any other answer restores the old one.
	 */
	public static final String YES = "Yes";
	/**
	 * Page cache key holding the orgsource value from before a change; it is written before the
	 * confirm dialog opens so that a cancel can put the value back.
	 */
	public static final String CACHE_ORG_SOURCE_OLD_DATA = "orgSourceOldData";

	/**
	 * Each search box is bound to its own tree and its own cache keys. The text is lowercased and
	 * trimmed before TreeSearchUtil runs the search, and the view and page cache are captured once
	 * for both listeners.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 添加按钮事件的监听
		this.addClickListeners(new String[] { BTNOK, BTNGO, BTNBACK });
		// 工具栏操作事件
		this.addItemClickListeners(new String[] { ADVCONTOOLBARAP });

		// tab切换
		this.addTabListeners();
		// 添加页面点击事件的监听
		this.addClickListeners(new String[] { "searchbefore", "searchnext", "searchbefore1", "searchnext1" });
		this.addClickListeners(new String[] { "allexpand", "allshrink" });

		final Search leftSearch = this.getControl("searchapleft");
		final IPageCache pageCache = this.getPageCache();
		final IFormView view = this.getView();
		leftSearch.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), view, pageCache,
						new TreeSearchUtil.TreeSearchParam(left_tree_key, leftTree, LList, LFocus, LOldNodeCache));
			}
		});
		final Search rightSearch = this.getControl("searchapright");
		rightSearch.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), view, pageCache,
						new TreeSearchUtil.TreeSearchParam(right_tree_key, rightTree, RList, RFocus, ROldNodeCache));
			}
		});

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Builds both trees when the form opens; if orgsource has no value yet, the left tree
		// stays empty and a tip is shown.
		this.initLeftTree();
		this.initRightTree();

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// In edit status the model's changed flag is cleared, so edits made in this dialog are not
		// treated as unsaved data when it closes.
		if (this.getView().getFormShowParameter().getStatus().getValue() == OperationStatus.EDIT.getValue()) {
			this.getModel().setDataChanged(false);
		}
	}

	/**
	 * Remembers the key of the tab that raised the event under STATUS_TAB_SELECTED.
	 */
	private void statusTabSelected(TabSelectEvent evt) {
		String key = evt.getTabKey();
		this.getPageCache().put(STATUS_TAB_SELECTED, key);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		// 工具栏操作
		@SuppressWarnings("unused")
		String key = evt.getItemKey();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		String opkey = ((Control) evt.getSource()).getKey();
		// Note the pairing: searchbefore1 and searchnext1 step through matches in the left tree,
		// while searchbefore and searchnext step through the right tree. allexpand and allshrink
		// act only on the left tree.
		switch (opkey) {
		case "btngo":
			singleMoveRight();
			break;
		case "btnback":
			singleMoveLeft();
			break;
		case "searchbefore1":
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
					new TreeSearchUtil.TreeSearchParam(left_tree_key, leftTree, LList, LFocus, LOldNodeCache,
							TreeSearchUtil.SearchBtnStatus.LEFT));
			break;
		case "searchnext1":
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
					new TreeSearchUtil.TreeSearchParam(left_tree_key, leftTree, LList, LFocus, LOldNodeCache,
							TreeSearchUtil.SearchBtnStatus.RIGHT));
			break;
		case "searchbefore":
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
					new TreeSearchUtil.TreeSearchParam(right_tree_key, rightTree, RList, RFocus, ROldNodeCache,
							TreeSearchUtil.SearchBtnStatus.LEFT));
			break;
		case "searchnext":
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
					new TreeSearchUtil.TreeSearchParam(right_tree_key, rightTree, RList, RFocus, ROldNodeCache,
							TreeSearchUtil.SearchBtnStatus.RIGHT));
			break;
		case "allexpand":
			spreadAll();
			break;
		case "allshrink":
			collapseAll();
			break;
		case "btnok":
			fillSetOrgToReturnData();
			break;
		default:
			break;
		}
	}

	/**
	 * 填充选中组织到返回数据
	 */

	private void fillSetOrgToReturnData() {
		// Sends the parent a Base64-serialized map: rightRoot holds the cached right tree JSON
		// string as stored, and bizType holds the text of the current source. If no organization
		// is assigned, nothing is returned and the dialog stays open with a tip.
		TreeNode rootRight = this.getCacheRightRoot();
		if (checkRightRoot(rootRight)) {
			Map<String, String> returnData = new HashMap<>(16);
			// The right tree goes back as the cached JSON string, not as a TreeNode object.
			returnData.put("rightRoot", this.getPageCache().get(rightTree));
			String bizType = getOrgSourceBizType();
			returnData.put("bizType", bizType);
			this.getView().returnDataToParent(SerializationUtils.serializeToBase64(returnData));
			this.getView().close();
		} else {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请至少分配一个组织", "WhiteListSetOrgPlugin_0", "epm-eb-formplugin"));
		}
	}

	/**
	 * Maps the orgsource value, read as an index, to the text of OrgViewTypeBizNumberEnum. An
	 * unknown or empty index gives an empty string, and the right-tree filters then compare
	 * against that.
	 */
	private String getOrgSourceBizType() {
		String bizType = "";
		String index = (String) this.getModel().getValue(ORG_SOURCE);
		OrgViewTypeBizNumberEnum orgViewTypeNumberEnum = OrgViewTypeBizNumberEnum.valueOfIndex(index);
		if (orgViewTypeNumberEnum != null) {
			bizType = orgViewTypeNumberEnum.getText();
		}
		return bizType;
	}

	/**
	 * Scans the nodes that TreeSearchUtil.getQueue yields for the right root and reports whether
	 * any of them has a non-empty child list. The right tree is a root with a flat list of
	 * assigned orgs, so this amounts to at least one org being assigned.
	 */
	private boolean checkRightRoot(TreeNode rootRight) {
		boolean flag = false;
		Queue<TreeNode> queue = TreeSearchUtil.getQueue(rootRight);
		while (!queue.isEmpty()) {
			TreeNode node = queue.poll();
			List<TreeNode> children = node.getChildren();
			if (children != null && !children.isEmpty()) {
				flag = true;
			}
		}
		return flag;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		@SuppressWarnings("unused")
		String key = source.getOperateKey();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		@SuppressWarnings("unused")
		String key = source.getOperateKey();

	}

	/**
	 * 将选中的组织进行分派
	 */
	private void singleMoveRight() {

		// Copies each node selected in the left tree under the right root. A selected id is
		// skipped when it is already among the cached right-tree ids, when it is not found in the
		// cached left tree within MAXLEVEL levels, or when copyTreeNode refuses it because it is
		// red. Copies carry no children, so moving a parent does not move its subtree. Example:
		// selecting 101 and 102 while 101 is already on the right adds only 102.
		TreeView leftTree = this.getView().getControl(left_tree_key);
		TreeView rightTree = this.getView().getControl(right_tree_key);

		TreeNode leftTreeRoot = this.getCacheLeftRoot();
		TreeNode rightTreeRoot = this.getCacheRightRoot();

		// These are the ids cached by cacheRightRoot, so the right tree must have been cached
		// first, which initRightTree does.
		Set<String> rightTreeNodeIds = getRightTreeNodeIds();

		List<String> selectIds_s = leftTree.getTreeState().getSelectedNodeId();
		List<Long> selectIds = IDUtils.toLongs(selectIds_s);
		Set<Long> hasSelect = new HashSet<>(16);
		selectIds.forEach(selectId -> {
			if (!rightTreeNodeIds.contains(String.valueOf(selectId)) && !hasSelect.contains(selectId)) {
				TreeNode node = leftTreeRoot.getTreeNode(String.valueOf(selectId), MAXLEVEL);
				TreeNode copy = node == null ? null : copyTreeNode(node);
				if (copy != null) {
					rightTreeRoot.addChild(copy);
				}
			}
		});
		// The control is cleared and redrawn from the changed root. cacheRightRoot then refreshes
		// the JSON tree and the id sets, so the next move sees this one.
		rightTree.deleteAllNodes();
		rightTree.addNode(rightTreeRoot);
		rightTree.expand(rightTreeRoot.getId());
		if (hasSelect.size() > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("已跳过已分配的组织。",
					"ControlProcessAssignOrgPlugin_6", "epm-eb-formplugin"), 1000);
		}
		cacheRightRoot(rightTreeRoot);
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case ORG_SOURCE:
			// Confirmation is asked only when the form was opened with a non-empty setOrg
			// collection. With an empty collection the trees are rebuilt at once, and with no
			// setOrg parameter at all nothing is rebuilt here.
			String setOrgStr = (String) this.getView().getFormShowParameter().getCustomParam("setOrg");
			if (StringUtils.isNotBlank(setOrgStr)) {

				DynamicObjectCollection selectOrg = (DynamicObjectCollection) SerializationUtils
						.deSerializeFromBase64(setOrgStr);
				if (selectOrg.size() > 0) {
					// The old value must be cached before the confirm is shown, because the
					// callback runs only after the user answers and reads it from the page cache.
					setPageCacheByPropertyChanged(e);
					this.getView().showConfirm(ResManager.loadKDString("切换数据来源会清除已分配组织，是否继续?",
							"WhiteListSetOrgPlugin_3", "epm-eb-formplugin"),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ORG_SOURCE, this));
				} else {
					changeOrgSource();
				}

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Takes only the first change row's old value; a null old value leaves any earlier cached
	 * value in place.
	 */
	private void setPageCacheByPropertyChanged(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		if (changeSet != null && changeSet[0].getOldValue() != null) {
			this.getPageCache().put(CACHE_ORG_SOURCE_OLD_DATA, changeSet[0].getOldValue().toString());
		}
	}

	/**
	 * Rebuilds both trees for the new source. The right tree is rebuilt from the form's custom
	 * parameters, filtered by the new business type, so moves made since the dialog opened are
	 * dropped.
	 */
	private void changeOrgSource() {
		this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据来源切换中，请稍候...",
				"WhiteListSetOrgPlugin_5", "epm-eb-budget")));
		initLeftTree();
		initRightTree();
		this.getView().showSuccessNotification(ResManager.loadKDString("切换数据来源成功", "WhiteListSetOrgPlugin_4", "epm-eb-formplugin"));
		this.getView().hideLoading();
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String action = event.getCallBackId();
		switch (action) {
		case ORG_SOURCE:
			if (YES.equals(event.getResultValue())) {
				changeOrgSource();
			} else {
				// Between beginInit and endInit the old value is set without raising
				// propertyChanged again, which would otherwise reopen the confirm. updateView then
				// shows the restored value in the field.
				this.getModel().beginInit();
				String oldData = this.getPageCache().get(CACHE_ORG_SOURCE_OLD_DATA);
				if (oldData != null) {
					this.getModel().setValue(ORG_SOURCE, oldData);
				}
				this.getView().updateView(ORG_SOURCE);
				this.getModel().endInit();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);

		@SuppressWarnings("unused")
		String actionId = evt.getActionId();
	}

	@SuppressWarnings("serial")
	private void addTabListeners() {
		// Selecting the setorg tab rebuilds both trees from scratch, so the right tree goes back
		// to what the custom parameters give and earlier moves are lost.
		Tab tab = this.getControl("dimset");
		tab.addTabSelectListener(new TabSelectListener() {
			public void tabSelected(TabSelectEvent tabEvent) {
				if ("setorg".equals(tabEvent.getTabKey())) {
					initLeftTree();
					initRightTree();
				}
			}
		});

	}

	/**
	 * Clears the left control and builds the full org tree for the chosen source. The root comes
	 * from getLeftRoot and the rest from a parent-id map, and the tree is cached before it is
	 * drawn. With no source chosen it shows a tip and returns, leaving the control empty and the
	 * cached left tree unchanged.
	 */
	private void initLeftTree() {
		TreeView leftTree = (TreeView) this.getControl(left_tree_key);

		leftTree.deleteAllNodes();
		String orgSource = (String) this.getModel().getValue(ORG_SOURCE);
		if (StringUtils.isBlank(orgSource)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据来源", "WhiteListSetOrgPlugin_1", "epm-eb-formplugin"));
			return;
		}
		TreeNode root = getLeftRoot(orgSource);
		if (root != null) {
			Map<String, List<TreeNode>> orgChildrenTreeDataEB = this.getOrgChildrenTreeDataEB(orgSource);// 根据上下级关系构造树
			this.expandleftNextLevel(root, orgChildrenTreeDataEB);
			this.cacheLeftRoot(root);
			leftTree.addNode(root);
			leftTree.expand(root.getId());

		}

	}

	/**
	 * The first org returned for an empty parent id, ordered by level, becomes the root. If none
	 * is returned, a placeholder root with id -1 and the text loaded under WhiteListSetOrgPlugin_2
	 * is used instead.
	 */
	protected TreeNode getLeftRoot(String orgSource) {
		QFilter filter = null;
		DynamicObjectCollection root = OrgTreeUtils.getSubOrgByParentId("", orgSource, filter, "level", false);
		TreeNode rootNode;
		if (CollectionUtils.isEmpty(root)) {
			LocaleString text = new LocaleString(
					ResManager.loadKDString("全部", "WhiteListSetOrgPlugin_2", "epm-eb-formplugin"));
			rootNode = new TreeNode("", "-1", text.getLocaleValue());
		} else {
			DynamicObject orgObj = root.get(0);
			rootNode = genTreeNode(orgObj);
			rootNode.setParentid("");
			rootNode.setIsOpened(true);
		}
		return rootNode;
	}

	/**
	 * The node id is the org field as a string, matching the parent-id keys of the map built by
	 * getOrgChildrenTreeDataEB. data.number is read from longnumber, while the node's long number
	 * is read from longNumber.
	 */
	private TreeNode genTreeNode(DynamicObject orgObj) {
		TreeNode rootleft = new TreeNode();
		Long leftRootId = orgObj.getLong("org");
		// 这里要求id为String类型的
		rootleft.setId(leftRootId.toString());
		rootleft.setLongNumber(orgObj.getString("longNumber"));
		rootleft.setText(orgObj.getString("name"));
		Map<String, String> data = new HashMap<>();
		data.put("isNew", "1");
		data.put("name", orgObj.getString("name"));
		data.put("number", orgObj.getString("longnumber"));
		data.put("id", orgObj.getString("org"));
		rootleft.setData(data);
		return rootleft;
	}

	/**
	 * Writes the set as JSON under assignAllNumbers, the form in which getCacheAllAssignNumbers
	 * reads it back.
	 */
	private void cacheAllAssignNumbers(Set<String> numbers) {
		this.getPageCache().put(assignAllNumbers, SerializationUtils.toJsonString(numbers));
	}

	/**
	 * Writes the set as JSON under assignNumbers, which getCacheAssignNumbers reads back.
	 */
	private void cacheAssignNumbers(Set<String> numbers) {
		this.getPageCache().put(assignNumbers, SerializationUtils.toJsonString(numbers));
	}

	/**
	 * Attaches to each node the list the map holds under its id, then recurses into the children.
	 * A node left with an empty child list has it set to null, so leaves carry null children,
	 * which spreadChild and collapseChild rely on. Example: with the map {100:[A,B], A:[C]} and
	 * root 100, the root gets A and B, A gets C, and B and C end as leaves.
	 */
	private void expandleftNextLevel(TreeNode parentNode, Map<String, List<TreeNode>> childrenDataMap) {
		List<TreeNode> treeNodes = childrenDataMap.get(parentNode.getId());
		if (treeNodes != null) {
			parentNode.addChildren(treeNodes);
		}
		if (parentNode.getChildren() != null) {
			if (parentNode.getChildren().size() == 0) {
				parentNode.setChildren(null);
			} else {
				for (TreeNode child : parentNode.getChildren()) {
					expandleftNextLevel(child, childrenDataMap);
				}
			}
		}
	}

	/**
	 * 缓存左侧树形结构
	 * 
	 * @param rootleft
	 */
	protected void cacheLeftRoot(TreeNode rootleft) {
		this.getPageCache().put(WhiteListSetOrgPlugin.leftTree, SerializationUtils.toJsonString(rootleft));
	}

	/**
	 * 根据上下级关系构造树
	 */
	private Map<String, List<TreeNode>> getOrgChildrenTreeDataEB(String ovType) {

		// Reads the org structure rows of the given view type that are enabled and not frozen,
		// ordered by level, sortcode and longnumber. It groups them into nodes keyed by parent id,
		// so each sibling list keeps that query order. When an org id appears twice, only its
		// first row is kept.
		Set<String> allNumbers = getCacheAllAssignNumbers();
		Set<String> numbers = getCacheAssignNumbers();

		Map<String, List<TreeNode>> orgHashMap = new HashMap<>(16);
		Set<String> idset = new HashSet<>(16);

		ORM ormOV = ORM.create();
		QFilter treeTypeFilter = new QFilter("view.treetype", "=", ovType);

		QFilter enabledFilter = new QFilter("org.enable", "=", "1");// 启用
		QFilter freezeFilter = new QFilter("isfreeze", "=", "0");// 未冻结
		QFilter freezeUnsetFilter = new QFilter("isfreeze", "is null", null);

		// freezeFilter is widened in place to also accept a null isfreeze, so unfrozen rows pass
		// whether the flag is 0 or unset.
		freezeFilter.or(freezeUnsetFilter);
		String selectFields = "org.id,org.name,org.number,org.fcomment,parent.id,isleaf,longNumber,level,isfreeze";
		DataSet ds = ormOV.queryDataSet(OrgViewServiceHelper.class.getName(), "bos_org_structure", selectFields,
				new QFilter[] { treeTypeFilter, enabledFilter, freezeFilter }, "level,sortcode,longnumber");
		if (ds != null) {
			try {
				Iterator iter = ds.iterator();
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					String id = row.getString("org.id");
					if (idset.contains(id)) {
						continue;
					}
					idset.add(id);
					String parentid = row.getString("parent.id");
					
					String number = row.getString("longNumber");
					String orgNumber = row.getString("org.number");
					String name = row.getString("org.name");
					
					TreeNode orgLeft = createNode(id, parentid, number, orgNumber, name, allNumbers, numbers);
					List<TreeNode> treeNodeList = orgHashMap.get(parentid);
					if (treeNodeList == null) {
						treeNodeList = new ArrayList<TreeNode>(16);
						orgHashMap.put(parentid, treeNodeList);
					}
					treeNodeList.add(orgLeft);
				}
			} catch (Throwable ex) {
				throw ex;
			} finally {
				// The DataSet is closed in every case, including when iteration throws.
				if (ds != null) {
					ds.close();
				}
			}
		}
		return orgHashMap;

	}

	/**
	 * Returns null, not an empty set, when nothing is cached; createNode treats a null set as
	 * holding no numbers, so no coloring happens.
	 */
	protected Set<String> getCacheAllAssignNumbers() {
		if (StringUtils.isNotEmpty(this.getPageCache().get(assignAllNumbers))) {
			Set<String> assignnumbers = (Set<String>) SerializationUtils
					.fromJsonString(this.getPageCache().get(assignAllNumbers), Set.class);
			return assignnumbers;
		} else {
			return null;
		}
	}

	/**
	 * 获取缓存的已分配编码
	 */
	protected Set<String> getCacheAssignNumbers() {
		if (StringUtils.isNotEmpty(this.getPageCache().get(assignNumbers))) {
			Set<String> assignnumbers = (Set<String>) SerializationUtils
					.fromJsonString(this.getPageCache().get(assignNumbers), Set.class);
			return assignnumbers;
		} else {
			return null;
		}
	}

	/**
	 * Node text is the org number and name joined by a space; for example, 1001 and Sales give
	 * "1001 Sales". Coloring applies only to numbers found in allNumbers: green when the number is
	 * also in numbers, red otherwise.
	 */
	private TreeNode createNode(String id, String parentid, String number, String orgNumber, String name,
			Set<String> allNumbers, Set<String> numbers) {

		TreeNode orgLeft = new TreeNode();
		orgLeft.setId(id);
		orgLeft.setLongNumber(number);

		Map<String, String> data = new HashMap<>(16);
		data.put("name", name);
		data.put("number", orgNumber);
		orgLeft.setData(data);

		orgLeft.setText(orgNumber + " " + name);
		if (allNumbers != null && allNumbers.contains(orgNumber)) {
			if (numbers != null && numbers.contains(orgNumber)) {
				data.put("color", "green");
				orgLeft.setColor("green");
			} else {
				data.put("color", "red");
				orgLeft.setColor("red");
			}
		}
		orgLeft.setParentid(parentid);
		return orgLeft;
	}

	/**
	 * 初始化右侧树
	 */
	private void initRightTree() {
		// The right tree is a fixed root with id -1 and a flat list of children built according to
		// the custom parameter source. whiteList queries the whitelists named by nameIds,
		// whitePage reads the serialized setOrg collection, and any other value leaves the root
		// empty. The root is cached before it is drawn, which later moves need.
		final TreeView rightTree = this.getControl(right_tree_key);
		rightTree.deleteAllNodes();

		TreeNode root = this.getRigthRoot();
		this.getPageCache().put("isJoin", "1");

		String source = (String) getView().getFormShowParameter().getCustomParam("source");
		if ("whiteList".equals(source)) {
			String nameIdsStr = (String) getView().getFormShowParameter().getCustomParam("nameIds");
			List<Long> nameIds = SerializationUtils.fromJsonString(nameIdsStr, List.class);
			this.expandRightNextLevelByChoose(root, nameIds);
		} else if ("whitePage".equals(source)) {
			String setOrgStr = (String) this.getView().getFormShowParameter().getCustomParam("setOrg");
			DynamicObjectCollection selectOrg = (DynamicObjectCollection) SerializationUtils
					.deSerializeFromBase64(setOrgStr);
			this.expandRightNextLevelByPage(root, selectOrg);
		}

		this.cacheRightRoot(root);
		rightTree.addNode(root);
		rightTree.expand(root.getId());

	}

	/**
	 * Keeps only entries whose orgbiztype equals the current business type and replaces the root's
	 * children with them. The node id is orgbizid and the text is number and name joined by a
	 * space. Entries are not de-duplicated on this path, unlike the whitelist path.
	 */
	private void expandRightNextLevelByPage(TreeNode root, DynamicObjectCollection selectOrg) {
		List<TreeNode> children = new ArrayList<>(16);
		String bizType = getOrgSourceBizType();
		for (DynamicObject dynamicObject : selectOrg) {
			if (bizType.equals(dynamicObject.getString("orgbiztype"))) {
				Map<String, Object> data = new HashMap<>(16);
				data.put("name", dynamicObject.getString("orgbizname"));
				data.put("number", dynamicObject.getString("orgbiznumber"));
				children.add(new TreeNode(root.getId(), dynamicObject.getString("orgbizid"),
						dynamicObject.getString("orgbiznumber") + " " + dynamicObject.getString("orgbizname"), data));
			}
		}
		root.setChildren(children);
	}

	/**
	 * Queries whitelist entries of the current business type. The query is limited to the ids in
	 * nameIds when that list is non-empty, and covers all whitelists when it is empty or null.
	 * Each org id is kept once, so an org found in two whitelists appears only once; the root's
	 * children are replaced with the result.
	 */
	private void expandRightNextLevelByChoose(TreeNode root, List<Long> nameIds) {
		QFBuilder qfBuilder = new QFBuilder();
		if (CollectionUtils.isNotEmpty(nameIds)) {
			qfBuilder.add(new QFilter("id", "in", nameIds));
		}
		qfBuilder.add(new QFilter("orgentryentity.orgbiztype", "=", getOrgSourceBizType()));
		DynamicObjectCollection result = QueryServiceHelper.query("eb_whitelist",
				"id,number,orgentryentity.orgbiztype,orgentryentity.orgbiznumber,orgentryentity.orgbizname,orgentryentity.orgbizid",
				qfBuilder.toArray());
		List<TreeNode> children = new ArrayList<>(16);
		Set<Long> orgIdSet = new HashSet<>(16);
		for (DynamicObject dynamicObject : result) {
			long orgId = dynamicObject.getLong("orgentryentity.orgbizid");
			if (orgIdSet.contains(orgId)) {
				continue;
			}
			orgIdSet.add(orgId);
			Map<String, Object> data = new HashMap<>(16);
			data.put("name", dynamicObject.getString("orgentryentity.orgbizname"));
			data.put("number", dynamicObject.getString("orgentryentity.orgbiznumber"));
			children.add(new TreeNode(root.getId(), dynamicObject.getString("orgentryentity.orgbizid"),
					dynamicObject.getString("orgentryentity.orgbiznumber") + " "
							+ dynamicObject.getString("orgentryentity.orgbizname"),
					data));
		}
		root.setChildren(children);
	}

	/**
	 * Root id -1 is the id that cacheRightRoot removes from the cached id set.
	 */
	protected TreeNode getRigthRoot() {
		TreeNode rightTreeNode = new TreeNode();
		rightTreeNode.setId("-1");
		rightTreeNode.setText(ResManager.loadKDString("已分配组织", "ControlProcessAssignOrgPlugin_8",
				"epm-eb-formplugin"));
		return rightTreeNode;
	}

	/**
	 * 缓存树形root
	 * 
	 * @param rootRight
	 */
	protected void cacheRightRoot(TreeNode rootRight) {
		// Walks the nodes from TreeSearchUtil.getQueue, sets each child's parent id to its
		// parent's id, and collects the child ids, their names and an id-to-name map. The root id
		// is removed from the id set so it never counts as assigned. The id set is stored under
		// the key rigthTreeNodeIds, and getRightTreeNodeIds must read that same spelling.
		Queue<TreeNode> queue = TreeSearchUtil.getQueue(rootRight);
		Set<String> nodeIds = new HashSet<>();
		Set<String> nodeNames = new HashSet<>(16);
		Map<String, String> IdandNumber = new HashMap<>(16);
		while (!queue.isEmpty()) {
			TreeNode node = queue.poll();
			List<TreeNode> children = node.getChildren();
			if (children != null) {
				for (TreeNode child : children) {
					child.setParentid(node.getId());
					String id = child.getId();
					nodeIds.add(id);
					String name = (String) ((Map) child.getData()).get("name");
					String number = (String) ((Map) child.getData()).get("number");
					nodeNames.add(name);
					// The map stores the name under each id, not the number read above.
					IdandNumber.put(id, name);
				}
			}
		}
		nodeIds.remove(rootRight.getId());
		this.getPageCache().put(rightTree, SerializationUtils.toJsonString(rootRight));
		this.getPageCache().put("rightTreeNodeIdAndName", ObjectSerialUtil.toByteSerialized(IdandNumber));
		this.getPageCache().put("rightTreeNodeNames", ObjectSerialUtil.toByteSerialized(nodeNames));
		this.getPageCache().put("rigthTreeNodeIds", ObjectSerialUtil.toByteSerialized(nodeIds));
	}

	/**
	 * 获取缓存的左侧树形结构数据
	 */
	protected TreeNode getCacheLeftRoot() {
		// Returns null when no left tree is cached, which spreadAll and collapseAll check for.
		if (StringUtils.isNotEmpty(this.getPageCache().get(WhiteListSetOrgPlugin.leftTree))) {
			TreeNode leftRoot = SerializationUtils
					.fromJsonString(this.getPageCache().get(WhiteListSetOrgPlugin.leftTree), TreeNode.class);
			return leftRoot;
		} else {
			return null;
		}
	}

	/**
	 * 获取缓存的右侧树形结构数据
	 */
	protected TreeNode getCacheRightRoot() {
		// Reads the cached right tree without an emptiness check, so it relies on initRightTree
		// having cached the tree first.
		TreeNode rightRoot = SerializationUtils
				.fromJsonString(this.getPageCache().get(WhiteListSetOrgPlugin.rightTree), TreeNode.class);
		return rightRoot;
	}

	/**
	 * 获取右侧所有节点的ID
	 */
	private Set<String> getRightTreeNodeIds() {
		// If the cache entry is absent, a serialized empty set is stored in its place. A cached
		// empty set yields a fresh empty set, and a non-empty one is deserialized and returned.
		Set<String> nodeIds = null;
		String nodeIdsStr = this.getPageCache().get("rigthTreeNodeIds");
		if (nodeIdsStr == null) {
			nodeIds = new HashSet<>(16);

			this.getPageCache().put("rigthTreeNodeIds", ObjectSerialUtil.toByteSerialized(nodeIds));
		} else if (((HashSet) ObjectSerialUtil.deSerializedBytes(nodeIdsStr)).size() != 0) {
			nodeIds = (Set<String>) ObjectSerialUtil.deSerializedBytes(nodeIdsStr);
		} else {
			nodeIds = new HashSet<>(16);
		}
		return nodeIds;
	}

	private TreeNode copyTreeNode(TreeNode node) {
		TreeNode newNode = new TreeNode();
		// Red nodes are refused with null, which singleMoveRight checks before adding. The copy
		// shares the data map and leaves out children, color and parent id.
		if ("red".equals(node.getColor())) {
			return null;
		}
		newNode.setId(node.getId());
		newNode.setText(node.getText());
		newNode.setData(node.getData());
		return newNode;
	}

	private void singleMoveLeft() {
		// Removes from the cached right root each node whose box is checked in the right control;
		// the left side uses selection instead. With nothing checked it shows a tip and changes
		// nothing. Otherwise the control is redrawn and the tree is recached, so the id set again
		// matches the right tree.
		TreeView rightTree = (TreeView) this.getView().getControl(right_tree_key);
		List<String> checkOrgIds = rightTree.getTreeState().getCheckedNodeIds();
		if (checkOrgIds.size() == 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请至少选择右侧树的一个节点", "ControlProcessAssignOrgPlugin_5",
							"epm-eb-formplugin"));
			return;
		}
		TreeNode rightTreeNode = this.getCacheRightRoot();
		checkOrgIds.forEach(orgId -> {
			rightTreeNode.deleteChildNode(orgId);
		});

		rightTree.deleteAllNodes();
		rightTree.addNode(rightTreeNode);
		rightTree.expand(rightTreeNode.getId());
		cacheRightRoot(rightTreeNode);
	}

	/**
	 * 展开所有子组织
	 */
	protected void spreadAll() {
		// Sets isOpened on the cached root and on every descendant that has children, then redraws
		// the left control from that tree. Leaves are skipped because their child list is null.
		// The changed tree is only drawn, not written back to the cache.
		TreeNode leftRoot = this.getCacheLeftRoot();
		if (leftRoot == null) {
			return;
		}
		TreeView treeleft = (TreeView) this.getView().getControl(left_tree_key);

		if (leftRoot.getChildren() != null) {
			leftRoot.setIsOpened(true);
			this.spreadChild(leftRoot, treeleft);
		}
		treeleft.deleteAllNodes();
		treeleft.addNode(leftRoot);
	}

	/**
	 * 展开下级组织
	 */
	protected void spreadChild(TreeNode leftRoot, TreeView treeleft) {
		// Recurses once per level; the node passed in must have non-null children, which both
		// callers and the recursion check first.
		leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
			public void accept(TreeNode t) {
				if (t.getChildren() != null) {
					t.setIsOpened(true);
					spreadChild(t, treeleft);
				}
			}
		});
	}

	/**
	 * 收缩所有子组织
	 */
	protected void collapseAll() {
		// Clears isOpened on every descendant that has children but leaves the root's own state as
		// cached. The result is drawn but not recached.
		TreeNode leftRoot = this.getCacheLeftRoot();
		if (leftRoot == null) {
			return;
		}
		TreeView treeleft = (TreeView) this.getView().getControl(left_tree_key);
		if (leftRoot.getChildren() != null) {
			this.collapseChild(leftRoot, treeleft);
		}
		treeleft.deleteAllNodes();
		treeleft.addNode(leftRoot);
	}

	/**
	 * 收缩下级组织
	 */
	protected void collapseChild(TreeNode leftRoot, TreeView treeleft) {
		leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
			public void accept(TreeNode t) {
				if (t.getChildren() != null) {
					t.setIsOpened(false);
					collapseChild(t, treeleft);
				}
			}
		});
	}

	/**
	 * Reads the id-to-name map written by cacheRightRoot; when the entry is absent, it stores and
	 * returns an empty map.
	 */
	private Map<String, String> getRightTreeNodeIdAndName() {
		Map<String, String> nodeIdAndName = new HashMap<>(16);

		String nodeIdsStr = this.getPageCache().get("rightTreeNodeIdAndName");
		if (nodeIdsStr == null) {
			this.getPageCache().put("rightTreeNodeIdAndName", ObjectSerialUtil.toByteSerialized(nodeIdAndName));
		} else {
			nodeIdAndName = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(nodeIdsStr);
		}
		return nodeIdAndName;
	}

}

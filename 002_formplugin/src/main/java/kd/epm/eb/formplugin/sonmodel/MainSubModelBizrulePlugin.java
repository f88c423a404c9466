/*
 * Drives a list of business rules for the source model of a main/sub model, filtered by a left
 * tree of business models and their data sets. afterCreateNewData sets the model field, then
 * builds the tree and then the list. The tree root and the clicked node are kept as JSON in the
 * page cache, and setFilter reads them to derive the "bizmodels" filter. A nested data provider
 * splits filters into base and user filters and, in sync mode, adds sync status to the rows.
 * Clicking a rule number checks that the rule exists and opens it read-only in a new tab.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.sonmodel.sync.service.BgmdMainSubModelSyncService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 主子模型业务规则列表插件
 */
public class MainSubModelBizrulePlugin extends MainSubAbstractListPlugin implements TreeNodeClickListener, EBPermission, CreateListDataProviderListener {

	/**
	 * Key of the list control; initialize, registerListener and the hyperlink handler all look it
	 * up by this key.
	 */
	private static final String BILLLISTKEY = "billlistap";

	// 对应billlistap列表左侧业务模型左侧树
	private static final String TREE_VIEW_AP = "treeviewap";

	/**
	 * Used both as the form's model field and as the "model" property filtered in setFilter and
	 * generateTree.
	 */
	protected static final String MODEL_KEY = "model";

	// 左树缓存
	private static final String LEFT_TREE = "lefttree";

	/**
	 * Registering here makes createListDataProvider choose the provider for this list.
	 */
	@Override
	public void initialize() {
		super.initialize();
		BillList billList = this.getControl(BILLLISTKEY);
		billList.addCreateListDataProviderListener(this);
	}

	/**
	 * Tree clicks go to treeNodeClick, and list hyperlinks go to billListHyperLinkClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 绑定业务模型树节点点击事件
		TreeView leftTree = this.getControl(TREE_VIEW_AP);
		leftTree.addTreeNodeClickListener(this);
		BillList billList = this.getControl(BILLLISTKEY);
		billList.addHyperClickListener(this);
	}

	@Override
	protected TreeView getLeftTreeView() {
		return this.getControl(TREE_VIEW_AP);
	}

	/**
	 * Example: a clicked business-model node (parent "0") with data sets 11 and 12 gives bizmodels
	 * in {11,12}. A clicked data-set node 11 gives {11}. The root (parent "") or no cached node
	 * gives {"0"}.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		TreeNode currentNode = getClickNodeFromCache();
		Set<String> groupIds = new LinkedHashSet<>();
		if (currentNode != null) {
			// 父节点为根节点时取当前节点下所有子节点，否则取自己
			getChildrenNodeIds(groupIds, currentNode);
		} else {
			// 无选中节点时取根节点
			groupIds.add("0");
		}

		// The filter uses the source model from getModelId, not the value held in the form's model
		// field.
		e.getQFilters().add(new QFilter(MODEL_KEY, QCP.equals, getModelId()));
		e.getQFilters().add(new QFilter("bizmodels", QCP.in, groupIds));
		// 主模型只显示未分批的业务规则
		if (MainSubModelService.getInstance().isMainModel(this.getView())) {
			e.getQFilters().add(new QFilter("rulebatch", QCP.equals, 0L));
		}
	}

	/**
	 * 获取过滤用的节点id：父节点为根节点（"0"）时取当前节点的所有直接子节点id，否则取当前节点id
	 *
	 * @param ids 存放节点id的集合
	 * @param curNode 当前节点
	 */
	private void getChildrenNodeIds(Set<String> ids, TreeNode curNode) {
		// 获取当前节点的父节点ID
		String parentid = curNode.getParentid();
		// 如果父节点ID为"0"（表示根节点），则取所有子节点的ID
		if (StringUtils.equals("0", parentid)) {
			// 获取当前节点的所有子节点
			List<TreeNode> nodeChildren = curNode.getChildren();
			// 如果子节点列表为空，则直接返回，不进行后续操作
			if (nodeChildren ==  null) {
				// A business model with no data sets leaves the set unchanged, so the list filter
				// gets no ids from this node.
				return;
			}
			// 遍历子节点列表，将每个子节点的ID添加到ids集合中
			nodeChildren.forEach(p -> ids.add(p.getId()));
		} else {
			// 如果父节点不是根节点，则仅将当前节点的ID添加到ids集合中
			ids.add(curNode.getId());
		}
	}

	/**
	 * 取点击节点缓存
	 *
	 * @return TreeNode
	 */
	private TreeNode getClickNodeFromCache() {
		// A blank entry means no node has been chosen yet, or initLeftTree removed it; callers
		// then fall back to the root id.
		String treeNode = this.getPageCache().get("clickNodeCache");
		return org.apache.commons.lang.StringUtils.isBlank(treeNode) ? null : SerializationUtils
			.fromJsonString(treeNode, TreeNode.class);
	}

	/**
	 * 点击节点缓存
	 *
	 * @param clickNode clickNode
	 */
	private void putClickNodeToCache(TreeNode clickNode) {
		// The whole node, including its children, is stored, so getChildrenNodeIds can read the
		// children after deserialisation.
		this.getPageCache().put("clickNodeCache", SerializationUtils.toJsonString(clickNode));
	}

	/**
	 * 树节点点击事件
	 *
	 * @param evt evt
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// 获取树节点
		String id = evt.getNodeId().toString();
		// The clicked id is looked up in the cached tree so the full node with its children is
		// stored. If no root is cached, the previous click cache stays as it was.
		TreeNode root = this.getLeftRootFromCache();
		if (root != null) {
			this.putClickNodeToCache(root.getTreeNode(id, 20));
		}
		// The list is refreshed only after the cache update, so getClickNodeFromCache returns the
		// node just clicked.
		this.initBillList();
	}

	/**
	 * 从缓存取左侧树根节点
	 *
	 * @return TreeNode
	 */
	private TreeNode getLeftRootFromCache() {
		// Reads the root written by putLeftRootToCache during initLeftTree.
		return SerializationUtils.fromJsonString(this.getPageCache().get(LEFT_TREE), TreeNode.class);
	}

	/**
	 * 界面创建事件：设置模型并刷新页面
	 *
	 * @param e EventObject
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// With no model and no sync flow, the method stops after the tip, so the model field, tree
		// and list are left unset.
		if (!IDUtils.isNotNull(this.getModelId())) {
			// 当 模型tab无模型 且 非主子模型同步流程，则提示
			if (!isSubModelSync()) {
				this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u5b58\u5728\u4efb\u4f55\u4f53\u7cfb\uff0c\u8bf7\u5148\u65b0\u589e\u4f53\u7cfb\u3002", "MainSubModelBizrulePlugin_0",
						"epm-eb-formplugin", new Object[0]));
				return;
			}
		}
		// The field must be set before pageRefresh, because initLeftTree reads it through
		// getCurModelId and clears the tree when it is empty.
		this.getModel().setValue(MODEL_KEY, getModelId());
		this.getPageCache().put("KEY_MODEL_ID", getModelId().toString());
		this.pageRefresh();
		//主子模型同步需要显示流程状态列
		this.setMainSubModelSyncVisible();
	}

	private void setMainSubModelSyncVisible() {
		// The syncdate and syncstatus columns show only when the isSync parameter is Boolean true.
		this.getView().setVisible(isSubModelSync(), "syncdate", "syncstatus");
	}

	/**
	 * Only a Boolean value counts; a missing parameter or a value of any other type gives false.
	 */
	private boolean isSubModelSync() {
		Object isSync = this.getView().getFormShowParameter().getCustomParam("isSync");
		if (isSync instanceof Boolean) {
			return (Boolean) isSync;
		} else {
			return false;
		}
	}

	/**
	 * 刷新页面
	 */
	private void pageRefresh() {
		// The tree goes first because it caches the selected node, which the list filter then
		// reads.
		initLeftTree();
		initBillList();
	}

	/**
	 * 获取体系ID
	 *
	 * @return ID
	 */
	@Override
	public Long getModelId() {
		// This is the model used by the filters, the tree queries and the parameters for opening a
		// rule.
		return MainSubModelService.getInstance().getSourceModelId(this.getView());
	}

	/**
	 * 初始化树节点
	 */
	private void initLeftTree() {
		// A zero id from getCurModelId means the form has no model. The tree and the click cache
		// are cleared, so setFilter falls back to "0".
		TreeView treeLeft = (TreeView) this.getView().getControl(TREE_VIEW_AP);
		if (Objects.equal(0L, this.getCurModelId())) {
			treeLeft.deleteAllNodes();
			this.getPageCache().remove("clickNodeCache");
			return;
		}
		// The tree is rebuilt from the database on every refresh, and all old nodes are removed
		// before the new root is added.
		TreeNode leftNode = this.generateTree();
		treeLeft.deleteAllNodes();
		treeLeft.updateNode(leftNode);
		treeLeft.addNode(leftNode);
		// spread node
		this.spreadAllNode(leftNode);
		// store rootLeft in cache
		this.putLeftRootToCache(leftNode);

		// A previously clicked node is found again by id in the new tree. If it is gone, the
		// lookup yields null and the cache entry is removed below. With nothing cached and
		// business models A and B, A is focused. With no business models, the root is focused.
		TreeNode lastNode = getClickNodeFromCache();
		if (lastNode != null) {
			lastNode = leftNode.getTreeNode(lastNode.getId(), 20);
		} else if (leftNode.getChildren() != null && !leftNode.getChildren().isEmpty()) {//默认选中第一个
			lastNode = leftNode.getChildren().get(0);
		} else {
			lastNode = leftNode;
		}

		// focus node
		if (lastNode != null) {
			treeLeft.focusNode(lastNode);
			putClickNodeToCache(lastNode);
		} else {
			this.getPageCache().remove("clickNodeCache");
		}
	}

	/**
	 * 获取当前Tab页签的模型
	 *
	 * @return ID
	 */
	private Long getCurModelId() {
		// 0 stands for "no model" and is checked for in initLeftTree.
		DynamicObject curModel = (DynamicObject) this.getModel().getValue(MODEL_KEY);
		if (curModel == null) {
			return 0L;
		}
		return curModel.getLong("id");
	}

	/**
	 * 递归展开所有树节点
	 *
	 * @param treenode TreeNode
	 */
	private void spreadAllNode(TreeNode treenode) {
		// Depth-first recursion marks every node opened, so the whole tree shows expanded.
		if (treenode == null) {
			return;
		}
		treenode.setIsOpened(true);
		if (null != treenode.getChildren()) {
			List<TreeNode> nodes = treenode.getChildren();
			for (TreeNode t : nodes) {
				spreadAllNode(t);
			}
		}
	}

	/**
	 * 放左树根节点到缓存
	 *
	 * @param rootleft rootleft
	 */
	private void putLeftRootToCache(TreeNode rootleft) {
		this.getPageCache().put(LEFT_TREE, SerializationUtils.toJsonString(rootleft));
	}

	/**
	 * 生成左侧树：根节点 > 模型下的业务模型节点 > 业务模型下的数据集节点
	 *
	 * @return TreeNode
	 */
	private TreeNode generateTree() {
		// An optional "bizmodel" id list in the show parameters narrows the business models.
		// Results come ordered by number, then creation date.
		QFilter qFilter = new QFilter(MODEL_KEY, QCP.equals, getModelId());
		List<Long> bizmodel = (List<Long>) this.getView().getFormShowParameter().getCustomParam("bizmodel");
		if (bizmodel != null && bizmodel.size() > 0) {
			qFilter.and(new QFilter("id", QCP.in, bizmodel));
		}
		// 查询一级节点：业务模型
		DynamicObjectCollection businessModels = QueryServiceHelper
				.query("eb_businessmodel", "id,name", qFilter.toArray(), "number,createdate");
		// The root id "0" and the parent id "0" on business-model nodes are what
		// getChildrenNodeIds and setFilter test for.
		TreeNode root = new TreeNode();
		root.setId("0");
		root.setParentid("");
		List<TreeNode> level2Nodes = new ArrayList<>(16);
		// Collected ids restrict the data-set query to the business models shown in the tree.
		List<Long> businessId = new ArrayList<>(businessModels.size());

		for (DynamicObject businessModel : businessModels) {
			businessId.add(businessModel.getLong("id"));
			TreeNode node = new TreeNode();
			String nodeText = businessModel.getString("name");
			node.setId(businessModel.getString("id"));
			node.setText(nodeText);
			node.setParentid("0");
			level2Nodes.add(node);
		}
		root.setChildren(level2Nodes);

		// 查询二级节点：数据集
		Map<String, List<DynamicObject>> levelNode3 = new HashMap<>(16);
		QFilter qFilter1 = new QFilter(MODEL_KEY, QCP.equals, getModelId());
		qFilter1.and(new QFilter("businessmodel", QCP.in, businessId));
		DynamicObjectCollection dataSet = QueryServiceHelper
				.query("eb_dataset", "id,name,businessmodel", qFilter1.toArray());
		for (DynamicObject dynamicObject : dataSet) {
			// Example: data sets 11 and 12 with businessmodel 5 end up as "5" -> [11, 12].
			String businessmodel = String.valueOf(dynamicObject.getLong("businessmodel"));
			List<DynamicObject> buss = levelNode3.get(businessmodel);
			if (buss == null) {
				buss = new ArrayList<>(16);
				buss.add(dynamicObject);
				levelNode3.put(businessmodel, buss);
			} else {
				buss.add(dynamicObject);
				levelNode3.put(businessmodel, buss);
			}
		}

		// Business models with no data sets keep null children, which getChildrenNodeIds handles
		// by returning early.
		for (TreeNode nonRootNode : level2Nodes) {
			TreeNode node = null;
			String id = nonRootNode.getId();

			List<DynamicObject> objectList = levelNode3.get(id);
			if (objectList == null) {
				continue;
			}
			List<TreeNode> nodes = new ArrayList<>(16);

			for (DynamicObject object : objectList) {
				// 创建node
				node = new TreeNode();
				node.setId(String.valueOf(object.getLong("id")));
				node.setText(object.getString("name"));
				node.setParentid(id);
				nodes.add(node);
			}
			nonRootNode.setChildren(nodes);
		}
		return root;
	}

	// 主子模型同步  获取同步的子模型编码
	private String getSubModelNumber() {
		// An absent parameter gives an empty string. The data provider then treats the list as not
		// in sync mode.
		Object subModelNumber = this.getView().getFormShowParameter().getCustomParam("subModelNumber");
		if (subModelNumber == null) {
			return "";
		}
		return subModelNumber.toString();
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
		if (isSubModelSync()) {
			args.setListDataProvider(new MainSubModelBizRuleCreateListDataProvider(getSubModelNumber()));
		} else {
			args.setListDataProvider(new MainSubModelBizRuleCreateListDataProvider());
		}
	}

	/**
	 * Only the "number" column opens a rule, but setCancel(true) runs for every column, so no
	 * default hyperlink handling takes place.
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String fieldName = args.getFieldName();
		if ("number".equals(fieldName)) {
			BillList list = this.getControl(BILLLISTKEY);

			// The focused row picks the rule; when it is not among the selected rows, it is loaded
			// on its own into ruleMap.
			Long focusRowPkId = (Long) list.getFocusRowPkId();

			// 取列表勾选的业务规则，用于找到这条规则
			Map<Long, DynamicObject> ruleMap = getSelectRuleIdAndName(list);
			// Example: with rows 5 and 7 selected and the focus on 9, the map becomes {9}. With
			// the focus on 7, the loaded map {5,7} is kept and 7 is opened.
			if (focusRowPkId != null && focusRowPkId != 0 && !ruleMap.containsKey(focusRowPkId)) {
				ruleMap = new HashMap<>(16);
				for (DynamicObject value : list.getModel()
						.loadReferenceDataBatch(list.getEntityType(), new Object[]{focusRowPkId}).values()) {
					ruleMap.put(value.getLong("id"), value);
				}
			}

			editBizRule(ruleMap, focusRowPkId);
		}
		args.setCancel(true);
	}

	/**
	 * Loads the full rule objects for the selected primary keys, keyed by their "id". With no
	 * selection it returns an empty map, which makes editBizRule ask for a refresh.
	 */
	private Map<Long, DynamicObject> getSelectRuleIdAndName(BillList list) {
		ListSelectedRowCollection selectedRows = list.getSelectedRows();

		if (CollectionUtils.isEmpty(selectedRows)) {
			return Collections.emptyMap();
        }

		Map<Long, DynamicObject> ruleMap = new HashMap<>(16);
		Object[] idObjectArray = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
		Map<Object, DynamicObject> objectMap = list.getModel()
				.loadReferenceDataBatch(list.getEntityType(), idObjectArray);
		for (Map.Entry<Object, DynamicObject> entry : objectMap.entrySet()) {
			DynamicObject value = entry.getValue();
			ruleMap.put(value.getLong("id"), value);
		}
		return ruleMap;
	}

	/**
	 * An empty map shows a confirm box with the "refresh_comfirm" callback instead of opening a
	 * rule.
	 */
	private void editBizRule(Map<Long, DynamicObject> ruleMap, Long ruleId) {
		if (ruleMap.size() == 0) {
			this.getView().showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u5728\u4f9d\u8d56\u8ba1\u7b97\u4e2d\u51fa\u73b0\u53d8\u52a8\uff0c\u9700\u8981\u91cd\u65b0\u5237\u65b0\u754c\u9762",
					"BizRuleGroupListPlugin2_33", "epm-eb-formplugin", new Object[0]),
					MessageBoxOptions.OK, new ConfirmCallBackListener("refresh_comfirm", this));
		} else {
			// With no usable focus id, the first key of the map is used. For a HashMap that is not
			// tied to the selection order.
			if (ruleId == null || ruleId == 0) {
				//拿一个放进去
				ruleId = ruleMap.entrySet().iterator().next().getKey();
			}
			DynamicObject rule = ruleMap.get(ruleId);
			//主子模型同步  同步状态为已删除  不可打开
			if (rule.getString("syncstatus").compareTo("2") == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u6570\u636e\u4e3b\u4f53\u7cfb\u5df2\u5220\u9664\uff0c\u4e0d\u5141\u8bb8\u6253\u5f00\u3002",
						"MainSubModelDataSetPlugin_2", "epm-eb-formplugin", new Object[0]));
				return;
			}
			// The name goes into the caption of the opened tab.
			String rulename = rule.getString("name");

			editBizRule(ruleId, rulename);
		}
	}

	// 打开业务规则页面
	private void editBizRule(Long bizRuleId, String bizRuleName) {
		// Base show parameters: the rule form id, the rule id as a string, and the source model
		// id.
		Map<String, Object> openParameter = new HashMap<>(16);
		openParameter.put("formId", "eb_rulemanage4");
		openParameter.put("pkid", String.valueOf(bizRuleId));
		openParameter.put("MODELID", getModelId());

		// 执行SQL
		List<Map<String, Object>> rowMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
				"select fid,fgroupid,fbizctrlrangeid from t_eb_bizruleset where fid = ?",
				ObjUtils.getObjectArray(new Object[]{bizRuleId}));

		// Group and range ids come from the t_eb_bizruleset row for this id. If the row is
		// missing, a refresh confirm is shown instead.
		Long groupIdLong = null;
		Long bizCtrlRangeId = null;
		String pageKeyString;

		if (CollectionUtils.isNotEmpty(rowMapList)) {
			groupIdLong = ObjUtils.getLong(rowMapList.get(0).get("fgroupid"));
			bizCtrlRangeId = ObjUtils.getLong(rowMapList.get(0).get("fbizctrlrangeid"));
			// The page id joins this view's page id with the group id when it is non-zero,
			// otherwise with the rule id. Example: page "P" with group 12 gives "P12"; page "P"
			// with no group and rule 34 gives "P34". Rules that share a group share that page id.
			if (groupIdLong != null && groupIdLong != 0L) {
				pageKeyString = getView().getPageId() + groupIdLong;
			} else {
				pageKeyString = getView().getPageId() + bizRuleId;
			}

			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
			IFormView parentView = getView().getParentView();
			// Parent page is the parent view's page id, or an empty string when there is no parent
			// view.
			showParameter.setParentPageId(parentView == null ? "" : parentView.getPageId());
			showParameter.setPageId(pageKeyString);

			OpenRulePojo openRulePojo = new OpenRulePojo();
			openRulePojo.setModelIdLong(getModelId());
			openRulePojo.setRuleIdLongList(Lists.newArrayList(bizRuleId));
			// 检查业务规则是否存在
			List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
					.field("fid", "fnumber")
					.whereIn("fid", openRulePojo.getRuleIdLongList())
					.toRowList();
			// The existence check holds exactly one id, so the difference is either empty or that
			// id. In the second case a KDBizException naming it stops the open.
			Set<Long> existRuleIdLongSet = ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet());
			Collection<Long> subtractCollection = CollectionUtils.subtract(openRulePojo.getRuleIdLongList(), existRuleIdLongSet);
			if (CollectionUtils.isNotEmpty(subtractCollection)) {
				throw new KDBizException(ResManager.loadResFormat("ID\u4e3a%1\u7684\u4e1a\u52a1\u89c4\u5219\u4e0d\u5b58\u5728", "RuleManagePlugin3_9", "epm-eb-formplugin", StrUtils.join(",", subtractCollection)));
			}
			// The target form gets the OpenRulePojo as JSON under its class name, plus this page's
			// id and the main/sub marker "1".
			showParameter.setCustomParam(OpenRulePojo.class.getName(), JsonUtils.getJsonString(openRulePojo));
			showParameter.setCustomParam("RealParentPageId", getView().getPageId());
			showParameter.setCustomParam("!sign_main_sub_model", "1");

			// The rule opens read-only in a new main tab, captioned with its name.
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setCaption(ResManager.loadResFormat("\u4e1a\u52a1\u89c4\u5219-%1",
					"BizRuleGroupListPlugin2_37", "epm-eb-formplugin", bizRuleName));

			// 关闭回调
			CloseCallBack closeCallBack = new CloseCallBack(this, "eb_bizruleset");//回调标识
			// When the rule form closes, it calls back to this plugin with the identifier
			// "eb_bizruleset".
			showParameter.setCloseCallBack(closeCallBack);

			showParameter.setCustomParam("parentpageid", getView().getPageId());
			// Range id from fbizctrlrangeid; it may be null when the column is empty.
			showParameter.setCustomParam("bizModelId", bizCtrlRangeId); //业务规则所属业务模型
			getView().showForm(showParameter);
		} else {
			this.getView().showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u5728\u4f9d\u8d56\u8ba1\u7b97\u4e2d\u51fa\u73b0\u53d8\u52a8\uff0c\u9700\u8981\u91cd\u65b0\u5237\u65b0\u754c\u9762",
					"BizRuleGroupListPlugin2_33", "epm-eb-formplugin", new Object[0]),
					MessageBoxOptions.OK, new ConfirmCallBackListener("refresh_comfirm", this));
		}
	}

	/**
	 * 获取左侧树的根节点
	 *
	 * @return TreeNode
	 */
	@Override
	protected TreeNode getLeftTreeViewRootNode() {
		// Reads the same "lefttree" entry as getLeftRootFromCache, but returns null for a blank
		// entry instead of parsing it.
		String lefttreeStr = this.getPageCache().get("lefttree");
		if (org.apache.commons.lang3.StringUtils.isBlank(lefttreeStr)) {
			return null;
		} else {
			return SerializationUtils.fromJsonString(lefttreeStr, TreeNode.class);
		}
	}

	/**
	 * 主子模型业务规则列表数据提供者
	 */
	class MainSubModelBizRuleCreateListDataProvider extends ListDataProvider {

		/**
		 * Stays null with the no-argument constructor, which getData treats as non-sync.
		 */
		private String subModelNumber;

		public MainSubModelBizRuleCreateListDataProvider(String subModelNumber) {
			this.subModelNumber = subModelNumber;
		}

		public MainSubModelBizRuleCreateListDataProvider() {
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// Clearing first makes getRealCount fall back to the superclass count during this
			// call, until the new size is stored at the end.
			MainSubModelBizrulePlugin.this.getView().getPageCache().remove("realCount");
			List<QFilter> qFilters = getQFilters();
			List<QFilter> baseFilter = new ArrayList<>(qFilters.size());// 基础过滤条件
			List<QFilter> userFilter = new ArrayList<>(10);    // 前端过滤条件
			for (QFilter qFilter : qFilters) {
				String property = qFilter.getProperty();
				// Properties listed in templateProperties count as user (front-end) filters; all
				// others are base filters.
				if (MainSubListDataFilterUtil.templateProperties.contains(property)) {
					userFilter.add(qFilter);
				} else {
					baseFilter.add(qFilter);
				}
			}
			// 一次最多查询10000条数据
			DynamicObjectCollection allRows = super.getData(start, 10000);
			if (org.apache.commons.lang3.StringUtils.isNotBlank(subModelNumber)) {
				// In sync mode the provider keeps only base filters; otherwise it keeps all of
				// them. In both cases the query builder is set to base filters only.
				setQFilters(baseFilter);
			} else {
				setQFilters(qFilters);
			}
			QueryBuilder queryBuilder = this.getQueryBuilder();
			queryBuilder.setFilters(baseFilter.toArray(new QFilter[0]));
			this.setQueryBuilder(queryBuilder);
			// When user filters exist, rows are reloaded from 0 up to the superclass count,
			// because realCount was cleared at the start.
			if (CollectionUtils.isNotEmpty(userFilter)) {//前端条件过滤
				allRows = super.getData(0, this.getRealCount());
			}

			// Null or empty results are returned as they are, and realCount stays cleared.
			if (allRows == null || allRows.size() == 0) {
				return allRows;
			}
			if (StringUtils.isNotEmpty(subModelNumber)) {
				// 同步模式需要追加显示同步状态列
				new BgmdMainSubModelSyncService()
						.renderSyncInfoToBillList(allRows, subModelNumber, "eb_bizruleset", userFilter);
			}
			// Restores the user's selection marks on the rows, offset by the page start.
			MainSubModelBizrulePlugin.this.setUserSelect(allRows, start);
			for (DynamicObject allRow : allRows) {
				// periodoffset is blanked on every returned row.
				allRow.set("periodoffset", "");
			}
			// The data count and the cached realCount both come from the final row count, so
			// paging follows the rows actually returned.
			this.getQueryResult().setDataCount(allRows.size());
			// getRealCount reads this value back; once set, it takes precedence over the
			// provider's own count until the next getData call clears it.
			MainSubModelBizrulePlugin.this.getView().getPageCache().put("realCount", allRows.size() + "");

			return allRows;
		}

		@Override
		public int getRealCount() {
			// Returns the count cached by the last getData when present, otherwise the superclass
			// count.
			String realCount = MainSubModelBizrulePlugin.this.getView().getPageCache().get("realCount");
			if (StringUtils.isNotEmpty(realCount)) {
				return Integer.parseInt(realCount);
			}
			return super.getRealCount();
		}
	}


	/**
	 * Delegates to the cache helper, passing the helper itself, the bill list and the page start
	 * index.
	 */
	public void setUserSelect(DynamicObjectCollection data, int startIndex) {
		getMainSubModelCacheHelper().setUserSelect(data, getBillList(), getMainSubModelCacheHelper(), startIndex);
	}
}

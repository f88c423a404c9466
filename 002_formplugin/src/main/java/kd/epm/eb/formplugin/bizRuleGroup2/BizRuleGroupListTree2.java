/*
 * Builds and shows the left catalog tree of the business-rule group list in one of two forms,
 * chosen by the tab stored in the page cache. The dependency form is a tree of template catalogs
 * and the templates that have rules. The other form is a flat tree of the datasets that rule sets
 * refer to. refreshTree empties the TreeView and dispatches to one builder. Each builder uses root
 * id "0", writes the serialized tree and the root/focus keys to the page cache, resets tree-search
 * state, and then showTree adds and expands every node. The dataset tree is reused from
 * "treelistdata1" until clearTreeCache empties it, while the dependency tree is rebuilt on each
 * call.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class BizRuleGroupListTree2{

	private AbstractListPlugin formPlugin;
	private IDataModel dataModel;

	/**
	 * Each call makes a new instance bound to the given plugin and model; it keeps no state beyond
	 * those two references.
	 */
	public static BizRuleGroupListTree2 getInstance(AbstractListPlugin formPlugin, IDataModel dataModel) {
		return new BizRuleGroupListTree2(formPlugin, dataModel);
	}

	private BizRuleGroupListTree2(AbstractListPlugin formPlugin,IDataModel dataModel) {
		this.formPlugin = formPlugin;
		this.dataModel=dataModel;
	}

	/**
	 * 刷新树的转发
	 */
	public void refreshTree() {
		Long bizModelID=BizRuleGroupListCommon2.getBizModelId(dataModel);
		// getBizModelId returns 0 when nothing is chosen, so the 0 test is the effective one; the
		// method labels a prompt and stops before touching the tree.
		if(bizModelID==null || bizModelID==0) {
			// 未选择业务模型时提示选择
			Label bizmodellable=(Label) formPlugin.getControl("bizmodellabel");
			bizmodellable.setText(ResManager.loadKDString("请选择业务模型", "BizRuleGroupListTree2_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// 当前选择的类型
		String tab = BizRuleGroupListCommon2.getTabInfo(getTab());

		// 得到对应类型的树
		TreeView tree = (TreeView) formPlugin
				.getControl(BizRuleGroupListCommon2.getControlNameFromTab(BizRuleGroupListCommon2.CONTROL_BIZRULECATALOG_PREFIX, getTab()));
		// Old nodes are removed first, because both builders add a fresh root and would otherwise
		// stack trees.
		tree.deleteAllNodes();
		
		// Any tab other than "depend" (compared case-insensitively), for example "data", builds
		// the dataset tree.
		if (tab.equalsIgnoreCase(BizRuleGroupListCommon2.CONTROL_SUFFIX_DEPEND)) {// 依赖树
			// 初始化业务规则树
			initDependTree();

		} else {
			// 初始化多维数据集树
			initCubeTree();
		}

	}
	/**
	 * Clearing these keys makes the next refreshTree re-query the dataset tree instead of
	 * deserializing the old JSON.
	 */
	public void clearTreeCache() {
		formPlugin.getPageCache().put("treelistdata1",null);
		formPlugin.getPageCache().put("treeCacheName",null);
	}
	/**
	 * 取得当前视图模型ID
	 */
	private Long getModelID() {
		// Long.valueOf throws NumberFormatException if the page cache holds no model id.
		return Long.valueOf( formPlugin.getPageCache().get(BizRuleGroupListCommon2.CACHE_MODEL));
	}

	/**
	 * 初始化多维数据集树
	 */
	private void initCubeTree() {
		String rootNodeId = "0";

		// 优先使用缓存中的树
		String rootCache = formPlugin.getPageCache().get("treelistdata1");

		TreeNode rootTreeNode;
		// An empty or absent cache triggers a rebuild from the database; otherwise the stored JSON
		// is reused.
		if (StringUtils.isEmpty(rootCache)) {

			Long modelIdLong=getModelID();
			Long bizModelIdLong=BizRuleGroupListCommon2.getBizModelId(dataModel);
			// 查规则集...应用场景
			List<Map<String, Object>> rowMapList = DbUtils.getRowMapList(
					this.getClass().getName(), DBRoute.of("epm"),
					"select fid,fbizmodels from t_eb_bizruleset where fmodel = ? and fbizctrlrangeid = ?",
					ObjUtils.getObjectArray(modelIdLong,bizModelIdLong));
			// With no rule set for this model and business model, the tree stays empty after
			// deleteAllNodes and nothing is cached, so the next call queries again.
			if (CollectionUtils.isEmpty(rowMapList)) {
				return;
			}

			// 将应用场景Id组合起来
			Set<Long> appScenIdLongSet = new LinkedHashSet<>();
			for (Map<String, Object> rowMap : rowMapList) {
				String fbizmodelsString = ObjUtils.getString(rowMap.get("fbizmodels"));
				if (StringUtils.isBlank(fbizmodelsString)) {
					continue;
				}

				String[] fbizmodelIdLongStringArray = StringUtils.split(fbizmodelsString, ",");
				if (ArrayUtils.isEmpty(fbizmodelIdLongStringArray)) {
					continue;
				}

				for (String fbizmodelIdLongString : fbizmodelIdLongStringArray) {
					Long fbizmodelIdLong = ObjUtils.getLong(fbizmodelIdLongString);
					// Ids that are unparsable, zero or negative are skipped, so only positive ids
					// reach the dataset query.
					if (fbizmodelIdLong == null || fbizmodelIdLong <= 0L) {
						continue;
					}

					appScenIdLongSet.add(fbizmodelIdLong);
				}
			}

			// The result is collected into a HashMap, so dataset children are not listed in the
			// set's order.
			Map<Long, String> datasetMap = QueryServiceHelper
					.query("eb_dataset", "id,name", new QFilter[] { new QFilter("id", QCP.in, appScenIdLongSet) })
					.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name")));
			rootTreeNode = new TreeNode();
			// The root sits at level "1" and each dataset child at level "2".
			getRooTreeNode(rootTreeNode, rootNodeId, ResManager.loadKDString("数据集","BizRuleGroupListTree2_1" ,"epm-eb-formplugin", new Object[0]));
			for (Map.Entry<Long, String> dataSetMapEntry : datasetMap.entrySet()) {
				// The child list is created only when the first dataset arrives, so a root with no
				// datasets keeps null children.
				List<TreeNode> childrenTreeNodeList = rootTreeNode.getChildren();
				if(childrenTreeNodeList==null) {
					childrenTreeNodeList=new ArrayList<>(16);
					rootTreeNode.setChildren(childrenTreeNodeList);
				}
				TreeNode datasetNode = new TreeNode();
				datasetNode.setParentid(rootTreeNode.getId());
				datasetNode.setId(String.valueOf(dataSetMapEntry.getKey()));
				datasetNode.setText(dataSetMapEntry.getValue());

				// 附加数据
				Map<String, Object> data = new HashMap<String, Object>(16);
				data.put("id", datasetNode.getId());
				data.put("name", datasetNode.getText());
				data.put("level", "2");
				datasetNode.setData(data);

				childrenTreeNodeList.add(datasetNode);
			}

			// Keys are named per tab, e.g. "focus_node_id_data" and "rootnodeid_data", both set to
			// "0".
			formPlugin.getPageCache().put(
					BizRuleGroupListCommon2.getControlNameFromTab(BizRuleGroupListCommon2.CACHE_FOCUSROOTNODE_PREFIX, getTab()), rootNodeId);
			formPlugin.getPageCache().put(
					BizRuleGroupListCommon2.getControlNameFromTab(BizRuleGroupListCommon2.CACHE_ROOTNODE_PREFIX, getTab()),
					rootNodeId);

			// 将树形结构放入缓存
			formPlugin.getPageCache().put("treelistdata1", SerializationUtils.toJsonString(rootTreeNode));
			// Search state refers to the previous tree's nodes, so it is reset after a rebuild.
			TreeSearchUtil.clearSearchPageCache(formPlugin.getPageCache(), new TreeSearchUtil.TreeSearchParam());
		} else {
			// On reuse, the root and focus keys keep the values written when the tree was built.
			rootTreeNode = SerializationUtils.fromJsonString(rootCache, TreeNode.class);
		}

		// 将树显示出来
		showTree(rootTreeNode, rootNodeId);

	}
	/**
	 * 初始化依赖树
	 */
	private void initDependTree() {
		// The JSON text of the model and business model ids is used below as a page-cache key.
		ObjectNode objectNode=JsonUtils.createObjectNode();
		objectNode.put("modelIdLong",formPlugin.getModelId());
		objectNode.put("bizModelIdLong", BizRuleGroupListCommon2.getBizModelId(dataModel));
		
		String rootNodeId = "0";
		// ----生成一颗综合树
		TreeNode root = new TreeNode();// 全部
		getRooTreeNode(root, rootNodeId, ResManager.loadKDString("全部","BizRuleGroupListTree2_2" ,"epm-eb-formplugin", new Object[0]));

		// When that cached flag reads true, all catalog queries are skipped and only the root node
		// is shown and cached.
		boolean noRuleBoolean=CacheUtils.getBoolean(formPlugin.getPageCache(), objectNode.toString());
		if(!noRuleBoolean) {
		// 对数据集,过滤
		Long bizModelIdLong=BizRuleGroupListCommon2.getBizModelId(dataModel);
		// This limits the lookup to datasets that belong to the selected business model.
		DynamicObjectCollection dataSet=QueryServiceHelper.query("eb_dataset", "id", new QFilter[] {new QFilter("businessmodel","=", bizModelIdLong)});
		Set<Long> dataSetId=dataSet.stream().map(e->e.getLong("id")).collect(Collectors.toSet());

		// 得到右侧列表中的模板
		QFilter qFilter = new QFilter("dataset", QCP.in, dataSetId);
		qFilter.and("model", QCP.equals, getModelID());
		DynamicObjectCollection templateCollection = QueryServiceHelper.query("eb_templateentity",
				"id, name, number, templatecatalog.id", new QFilter[] { qFilter });
		// tempMap maps template id to {catalog id: template name}, one entry per template row.
		Map<Long, Map<String, String>> tempMap = getTemplateMap(templateCollection, "id", "templatecatalog.id");

		Map<Long, Map<String, String>> templateMap=new HashMap<>(16);
	    if(tempMap.size()!=0) {
	    	//对已有业务规则的过滤
	    	Set<Long> templateWithRule=RuleRelationService.getInstance().listTemplateByTemplateId(tempMap.keySet());
	    	templateWithRule.forEach(e->{
		    	Map<String,String> info=tempMap.get(e);
		    	Map.Entry<String,String> entry=info.entrySet().iterator().next();
		    	// Regrouped by catalog: template 7 named "A" in catalog 3 turns tempMap
		    	// {7:{"3":"A"}} into templateMap {3:{"7":"A"}}.
		    	long tempCatalog=Long.parseLong(entry.getKey());
		    	Map<String,String> info_new=templateMap.get(tempCatalog);
		    	if(info_new==null) {
		    		info_new=new HashMap<>(16);
		    	}
		    	info_new.put(e.toString(),entry.getValue());
		    	templateMap.put(tempCatalog, info_new);
	    	});
	    }
		// 获取左侧树的节点，作为基础展示节点
		String selectFields = "id,name,number,parent,sequence,longnumber";
		QFilter fModelId = new QFilter("model", QCP.equals, getModelID());
		QFilter[] filters = { fModelId };
		String orderBys = "sequence";
		// Catalogs are queried by sequence, but getTemplateMap stores them in HashMaps, so that
		// order is not kept among siblings.
		DynamicObjectCollection dys = QueryServiceHelper.query("eb_templatecatalog", selectFields, filters, orderBys);
		// Maps each parent catalog id to {child catalog id: name}; catalogs whose parent is 0
		// become the root's children.
		Map<Long, Map<String, String>> templateArrMap = getTemplateMap(dys, "parent", "id");

		// The return value is ignored, so the root stays visible even when every catalog is
		// pruned.
		getTreeNode(root, templateArrMap, templateMap, "2");
		}
		// This is stored under a different key from the dataset tree and is only written here,
		// never read back.
		formPlugin.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(root));
		TreeSearchUtil.clearSearchPageCache(formPlugin.getPageCache(), new TreeSearchUtil.TreeSearchParam());

		formPlugin.getPageCache().put(
				BizRuleGroupListCommon2.getControlNameFromTab(BizRuleGroupListCommon2.CACHE_FOCUSROOTNODE_PREFIX, getTab()), rootNodeId);
		formPlugin.getPageCache().put(
				BizRuleGroupListCommon2.getControlNameFromTab(BizRuleGroupListCommon2.CACHE_ROOTNODE_PREFIX,getTab()), rootNodeId);
		// 将树显示出来
		showTree(root, rootNodeId);
	}
	
	/**
	 * Groups rows by the keyWord field into key -> {id-field value: name}; a repeated id under the
	 * same key overwrites the earlier name.
	 */
	private Map<Long, Map<String, String>> getTemplateMap(DynamicObjectCollection templates,String keyWord,String id){
		Map<Long, Map<String, String>> templateMap=new HashMap<>(16);
		for (DynamicObject template : templates) {
			Long key = template.getLong(keyWord);
			Map<String, String> templateInfoMap=templateMap.get(key);
			if(templateInfoMap==null) {
				templateInfoMap=new HashMap<>(16);
			}
			templateInfoMap.put(template.getString(id), template.getString("name"));
			templateMap.put(key, templateInfoMap);
		}
		return templateMap;
	}
	
	private void showTree(TreeNode root, String rootNodeId) {
		TreeView tree = (TreeView) formPlugin
				.getControl(BizRuleGroupListCommon2.getControlNameFromTab(BizRuleGroupListCommon2.CONTROL_BIZRULECATALOG_PREFIX, getTab()));
		// The root is added, focused and expanded, then expandAll opens every descendant.
		tree.addNode(root); 
		tree.focusNode(root); 
		 tree.expand(rootNodeId);
		 expandAll(root);
	}
	
	/**
	 * Expands depth-first down to the leaves; nodes with null or empty children end the recursion.
	 */
	private void expandAll(TreeNode root) {  
		TreeView tree = (TreeView) formPlugin
				.getControl(BizRuleGroupListCommon2.getControlNameFromTab(BizRuleGroupListCommon2.CONTROL_BIZRULECATALOG_PREFIX, getTab()));
	    List<TreeNode> child = root.getChildren(); 
	    if (child == null || child.size() == 0) { 
	    } else { 
	       for (TreeNode childNode : child) {  
	           tree.expand(childNode.getId());  
	           expandAll(childNode); 
	     } 
	 } 
	} 

	/**
	 * 生成树结构
	 * 
	 * @param templateArrays 左侧树的节点
	 * @param templates      左侧树的节点下的具体模板，右侧列表中的模板
	 */
	private TreeNode getTreeNode(TreeNode node, Map<Long, Map<String, String>> templateArrays, Map<Long, Map<String, String>> templates,String level) {

		// Returns the node if it has a kept template or a descendant that does, and null
		// otherwise; null subtrees are never attached.
		List<TreeNode> children = node.getChildren();
		boolean hasNextNode = false;
		if (children == null) {
			children = new ArrayList<>(16);
		}
		// Node ids must parse as longs, which holds for root "0" and for catalog ids.
		Map<String,String> templateArraySet = templateArrays.get(Long.parseLong(node.getId())) ;
		Map<String,String>  templateSet = templates.get(Long.parseLong(node.getId())) ;
		// 获取下一级节点
		if (templateArraySet != null && templateArraySet.size() != 0) {
			for (Map.Entry<String, String> templateArray : templateArraySet.entrySet()) {
			  // 生成子节点
				TreeNode childNode =getChildNode(node.getId(),templateArray.getKey(), templateArray.getValue(),level);
				// The level grows by one with each depth: root's children get "2" and
				// grandchildren "3".
				TreeNode nextNodeNode = getTreeNode(childNode, templateArrays, templates,String.valueOf(Integer.parseInt(level)+1));
				if (nextNodeNode != null) {
					children.add(childNode);
					// The list is attached only when the first kept child appears, so pruned nodes
					// keep null children.
					if(node.getChildren()==null) {
						node.setChildren(children);
					}
					hasNextNode = true;
				}
			}
		}
		// 获取叶子节点
		if (templateSet != null && templateSet.size() != 0) {
			for (Map.Entry<String, String> template : templateSet.entrySet()) {
				// 生成子节点
				TreeNode childNode =getChildNode(node.getId(),template.getKey(), template.getValue(),level);
				children.add(childNode);
				if(node.getChildren()==null) {
					node.setChildren(children);
				}
			}
		}
		//如果没有子节点，并且也不是模板，不显示在树上
		if (!hasNextNode && (templateSet==null || templateSet.size() == 0)) {
			return null;
		}
		return node;
	}
	
	/**
	 * 生成子树
	 */
	private TreeNode getChildNode(String parentId,String id,String name,String level) {
		TreeNode childNode =new TreeNode() ;
		childNode.setParentid(parentId);
		childNode.setId(id);
		childNode.setText(name);
		Map<String, Object> data = new HashMap<>(16);
		data.put("id", id);
		data.put("name",name);
		data.put("level", level);
		childNode.setData(data);
		return childNode; 
		
	}

	/**
	 * 选择的tab 标签
	 */
	private String getTab() {
		// This is null when no tab is cached; callers pass it through getTabInfo or
		// getControlNameFromTab, which treat null as "depend".
		return formPlugin.getPageCache().get(BizRuleGroupListCommon2.CACHE_TAB);
	}

	private void getRooTreeNode(TreeNode root, String rootNodeId, String text) {
		root.setId(rootNodeId);
		root.setParentid("");
		// The already-localized label is passed as the default text of a second resource lookup.
		root.setText(ResManager.loadKDString(text,"bizRuleGroupListPlugin_6" ,"BizRuleGroupListTree2_3", new Object[0]));
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("id", rootNodeId);
		data.put("name", root.getText());
		data.put("level", "1");
		root.setData(data);
	}
}

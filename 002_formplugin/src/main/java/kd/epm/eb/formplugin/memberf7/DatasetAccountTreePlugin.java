/*
 * Drives an account picker whose left tree and right list are both narrowed to one dataset within
 * the model that the caller passes in. initialize turns the caller's custom parameters into an
 * equality filter on the tree model. afterCreateNewData picks a default dataset and then builds
 * the left tree of non-leaf accounts for it. Changing the dataset rebuilds that tree and refreshes
 * the list, and setFilter keeps list rows to the chosen dataset. getPageParam is the single lookup
 * for caller parameters: it prefers the nested mbg_queryFilter map and falls back to 0.
 */
package kd.epm.eb.formplugin.memberf7;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.CommonMethod;

/**
 * @description DatasetAccountTree  F7树插件
 */


public class DatasetAccountTreePlugin extends StandardTreeListPlugin implements BeforeF7SelectListener,CommonMethod {
	
		/**
		 * Keys used as page parameters, query fields and control names; model and businessmodel
		 * are read as parameters and also used as filter fields.
		 */
		private static final String MODEL_KEY = "model";
		private static final String DATASET_KEY = "dataset";
		private static final String TREEVIEW_KEY = "treeview";
		private static final String BUSINESS_MODEL_KEY = "businessmodel";
		
		@Override
		public void initialize() {
			// 部分数据集科目过滤列表
			ITreeListView treeView = this.getTreeListView();
			if (null != treeView) {
				ITreeModel treeModel = treeView.getTreeModel();
				if (treeModel instanceof TreeListModel) {
					TreeListModel treeListModel = (TreeListModel) treeModel;
					// Starts from an always-true condition so each parameter can be appended with
					// and(); if only businessmodel is passed, the filter stays always-true.
					QFilter qfUserdefineds = new QFilter("1", "=", 1);
					// 外层过滤条件
					Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
					if (params != null && !params.isEmpty()) {
						// Removed before the loops below so these two keys never become equality
						// filters.
						params.remove("searchValueMap");
						params.remove("searchFields");
						// When the caller nests its conditions under mbg_queryFilter, only that
						// map is used and an empty one is rejected; otherwise every top-level
						// parameter is used.
						if(params.containsKey("mbg_queryFilter")) {
							Map<String, Object> queryParams = (Map<String, Object>) params.get("mbg_queryFilter");
							if (queryParams == null || queryParams.isEmpty()) {
								throw new KDBizException(ResManager.loadKDString("请选择体系。", "DatasetAccountTreePlugin_0",
										"epm-eb-formplugin", new Object[0]));
							}
							for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
								// businessmodel is not a tree field condition here; it is only
								// used to choose datasets in initDataset and beforeF7Select.
								if(!BUSINESS_MODEL_KEY.equalsIgnoreCase(entry.getKey())) {
									qfUserdefineds.and(new QFilter(entry.getKey(), "=", entry.getValue()));
								}
							}
						}
						else {
							for (Map.Entry<String, Object> entry : params.entrySet()) {
								if(!BUSINESS_MODEL_KEY.equalsIgnoreCase(entry.getKey())) {
									qfUserdefineds.and(new QFilter(entry.getKey(), "=", entry.getValue()));
								}
							}
						}
					} else {
						throw new KDBizException(ResManager.loadKDString("请选择体系。", "DatasetAccountTreePlugin_0",
								"epm-eb-formplugin", new Object[0]));
					}
					// Example: params {model: 5, businessmodel: 9} give 1=1 and model=5, with
					// businessmodel adding nothing.
					treeListModel.getTreeFilter().add(qfUserdefineds);
				}
			}
		}

		@Override
		public void setView(IFormView formView) {
			super.setView(formView);
			setBgMarkOnSetView(formView);
		}
		
		@Override
		public void registerListener(EventObject e) {
			super.registerListener(e);
			// The listener is attached only if the form has a dataset field; beforeF7Select then
			// receives that field's F7 events.
			BasedataEdit edit = this.getControl(DATASET_KEY);
			if (edit != null) {
				edit.addBeforeF7SelectListener(this);
			}
		}
		
		
		@Override
		public void afterCreateNewData(EventObject e) {
			// initDataset must run first because generateTree reads the selected dataset from the
			// model; otherwise the tree would be built for dataset 0.
			super.afterCreateNewData(e);
			// 默认选中数据集
			initDataset();
			// 初始化树，选中默认数据集
			initLeftTree();			
		}
		// 刷新科目单据列表（根据数据集过滤）
		private void initBillList() {
			BillList billList = this.getControl("billlistap");
			billList.refresh();
		}
				
		private void initLeftTree() {
			TreeView treeLeft = this.getControl(TREEVIEW_KEY);
			// 体系为0时清空树
			if (getPageParam(MODEL_KEY).equals(0)) {
				treeLeft.deleteAllNodes();
			} else {
				// The tree is cleared before the new root is added so nodes from a previously
				// selected dataset do not remain, and spreadAllNode then opens every node.
				TreeNode leftNode = generateTree();
				treeLeft.deleteAllNodes();
				treeLeft.updateNode(leftNode);
				treeLeft.addNode(leftNode);
				treeLeft.focusNode(leftNode);
				spreadAllNode(leftNode);
			}
		}
		
		private TreeNode generateTree() {
			TreeNode rootleft = null; // 最终返回真正的树的根节点
			// 获取当前体系下全部非叶子科目成员
			QFilter qf = new QFilter(MODEL_KEY, QCP.equals, getPageParam(MODEL_KEY)).and("isleaf", QCP.equals, "0");
			String selectFields = "id,name,parent.id,isleaf,level,dataset";
			// Ordering by level puts parents before children, which the loop below needs: a node
			// is attached only if its parent is already in the tree.
			DynamicObjectCollection docs = QueryServiceHelper.query("epm_accountmembertree", selectFields, qf.toArray(), "level,parent,createtime");
			if (null != docs && !docs.isEmpty()) {
				// 只生成当前模型对应维度的树（获取到的所有根节点）
				List<DynamicObject> root = docs.stream().filter(p -> "1".equals(p.getString("level")))
						.collect(Collectors.toList());
				// The first level-1 account becomes the root whatever its dataset; if no level-1
				// row comes back, root.get(0) throws.
				rootleft = new TreeNode(null, root.get(0).getString("id"), root.get(0).getString("name"));
				// 科目分为数据集和公共两部分（公共指的是数据集设置为null）
				DynamicObject dataset=(DynamicObject)getModel().getValue(DATASET_KEY);
				// With no dataset selected the id is 0, so only accounts whose dataset column
				// reads 0 are kept.
				long curDatasetId = dataset!=null?dataset.getLong("id"):0;
				// 获取当前数据集下的科目节点
				List<DynamicObject> accounts = docs.stream().filter(p ->curDatasetId==p.getLong("dataset")).collect(Collectors.toList());
				//左侧树，遍历构造成员树
				for (DynamicObject account : accounts) {
					TreeNode node = new TreeNode();
					node.setId(account.getString("id"));
					node.setText(account.getString("name"));
					node.setParentid(account.getString("parent.id"));			 
					Map<String, String> data = new HashMap<>();
					data.put("name", account.getString("name"));
					data.put("level", account.getString("level"));
					data.put("id", account.getString("id"));
					node.setData(data);									
					if (null != rootleft) {
						// getTreeNode is called with 20. An account whose parent is not in the
						// tree is skipped together with its children. For example, if its parent
						// belongs to another dataset, that parent was never added, so the account
						// is dropped.
						TreeNode parentNode = rootleft.getTreeNode(node.getParentid(), 20);
						if (null == parentNode) {
							continue;
						}
						if(null==parentNode.getChildren()) {
							parentNode.setChildren(new ArrayList<TreeNode>(16));
						}
						parentNode.getChildren().add(node);
					}
				}
			}
			return rootleft;
		}
		
		private void spreadAllNode(TreeNode treenode) {
			// Marks the node and every descendant opened; a null root from an empty query is
			// ignored.
			if (null == treenode) {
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
		
		private void initDataset() {
			// 数据集全部
			QFilter qf = new QFilter(MODEL_KEY, "=", getPageParam(MODEL_KEY)).and("businessmodel", "=", 
					getPageParam("businessmodel"));
			// Only datasets of the page's model and business model are candidates.
			DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset", "id,number", qf.toArray());
			// 如果存在，找到default数据集，默认选中，否则选第一个选中
			if(datasets!=null && datasets.size()>0) {
				// Every dataset numbered default, matched case-insensitively, is set in turn, so
				// with duplicates the last one wins.
				datasets.stream().filter(p -> "default".equalsIgnoreCase(p.getString("number"))).forEach(dataset ->{
					getModel().setValue(DATASET_KEY, dataset.get("id"));			
				});
				//未设置,则默认第一个
				if(getModel().getValue(DATASET_KEY)==null){
					getModel().setValue(DATASET_KEY, datasets.get(0).get("id"));
				}
			}
			//默认
			if(isNewEbForm())
				setBgDefaultField();
		}
		
		private Object getPageParam(String key) {
			Object value;
			// When mbg_queryFilter exists, keys are read only from it, even if a key is missing
			// there. A missing value becomes Long 0 and never null: e.g. no model parameter gives
			// 0L, and the tree query then matches model = 0.
			Map<String, Object> params = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("mbg_queryFilter");
			if (params != null) {
				value = params.get(key);
			} else {
				value = this.getView().getFormShowParameter().getCustomParam(key);
			}
			return value == null ? Long.valueOf(0L) : value;
		}
		
	
		@Override
		public void propertyChanged(PropertyChangedArgs e) {
			super.propertyChanged(e);
			String propKey = e.getProperty().getName();
			switch (propKey) {
				// Both the tree rebuild and the list refresh reread the dataset just set, keeping
				// the two sides on the same dataset.
				case DATASET_KEY:
					Object obj=getModel().getValue(DATASET_KEY);
					// A cleared dataset leaves the tree and list as they were. setFilter would
					// otherwise show only the common part.
					if(obj!=null){
						// 选中和右侧同步的科目树
						initLeftTree();							
						// 右侧科目同步
						initBillList();
					}	
					break;
			}
		}

		@Override
		public void beforeF7Select(BeforeF7SelectEvent event) {
			String f7Key = event.getProperty().getName();
			ListShowParameter showP = (ListShowParameter) event.getFormShowParameter();
			List<QFilter> qs = showP.getListFilterParameter().getQFilters();
			switch (f7Key) {
				case DATASET_KEY:
					// The dataset picker only offers datasets with the same model and
					// businessmodel that initDataset used to pick the default.
					qs.add(new QFilter(MODEL_KEY, "=", getPageParam(MODEL_KEY)));
					qs.add(new QFilter(BUSINESS_MODEL_KEY, "=", getPageParam(BUSINESS_MODEL_KEY)));
					break;
			}
		}
		
		@Override
		public void setFilter(SetFilterEvent e) {
			super.setFilter(e);
			// A missing dataset selection maps to 0, the common part, matching generateTree.
			DynamicObject dataset = (DynamicObject)getModel().getValue(DATASET_KEY);
			e.getQFilters().add(new QFilter(DATASET_KEY, "=", dataset != null ? dataset.getLong("id") : 0L));
			// List rows are sorted by number after the dataset condition is added.
			e.setOrderBy("number");
		}

		/**
		 * Returns the dataset field key, the same key used by the tree, the list filter and the
		 * F7.
		 */
		public String getBizModelKey() {
			return DATASET_KEY;
		}
}

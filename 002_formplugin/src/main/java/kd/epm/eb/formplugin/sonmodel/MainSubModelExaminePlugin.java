/*
 * Drives a list of reconciliation rules inside the main/sub model setup, with a category tree on
 * the left and a bill list on the right. Creating the page resolves the owning model, rebuilds the
 * tree from stored categories and business models, and reloads the list. Clicking a tree node
 * caches its id and reloads the list. Rows are limited in setFilter and loaded by an inner data
 * provider that turns stored formulas and dimension numbers into names and caches the row count
 * for getRealCount. The form parameters isSync, subModelNumber, dataSet and bizmodel decide which
 * rows and columns show.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.examine.ExamineListPlugin;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.sonmodel.sync.service.BgmdMainSubModelSyncService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 搭建 - 勾稽关系
 */

public class MainSubModelExaminePlugin extends ExamineListPlugin {

    private static final String BILLLISTKEY = "billlistap";
    protected static final String TREE_VIEW_AP = "treeviewap";
    protected static final String CATEGORY_ROOT_CODE = "kingdeeVirtualRoot";

    @Override
    public void registerListener(EventObject e) {
        // Hooks hyperlink clicks, the list filter and tree clicks; setFilter is registered as a
        // method reference, so list queries pass through it.
        BillList billList = this.getControl(BILLLISTKEY);
        billList.addHyperClickListener(this);
        billList.addSetFilterListener(this::setFilter);
        this.addTreeNodeClickListener(this, TREE_VIEW_AP);
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // A provider given a sub model number also merges sync information into the rows;
        // otherwise it only rewrites the rows for display.
        if (isSubModelSync()){
            args.setListDataProvider(new ExamineListDataProvider(getSubModelNumber()));
        }else{
            args.setListDataProvider(new ExamineListDataProvider());
        }
    }

    private String getSubModelNumber(){
        Object subModelNumber = getView().getFormShowParameter().getCustomParam("subModelNumber");
        // An absent parameter yields "", which the provider treats as no sub model because it
        // tests isNotBlank.
        if (subModelNumber == null){
            return "";
        }
        return subModelNumber.toString();
    }

    private void setOtherFilter(QFilter qf) {
        // Applies only to a main model; a missing or empty bizmodel list leaves the filter
        // unchanged.
        if (MainSubModelService.getInstance().isMainModel(getView())) {
            List<Long> bizmodel = (List<Long>) this.getView().getFormShowParameter().getCustomParam("bizmodel");
            if (bizmodel != null && bizmodel.size() > 0) {
                qf.and(new QFilter("id", QCP.in, bizmodel));
            }
        }
    }

   
    
    /**
     * Loads rows in one batch rather than page by page, then replaces codes with names in the
     * formula and main dimension columns.
     */
    class ExamineListDataProvider extends ListDataProvider {
		private String subModelNumber;

        public ExamineListDataProvider(String subModelNumber) {
            this.subModelNumber = subModelNumber;
        }

        public ExamineListDataProvider() {
        }

  
    	@Override
       	public DynamicObjectCollection getData(int start, int limit) {
       		
       		//先获取真实的过滤，再获取所有数据
       		List<QFilter> qFilters = getQFilters();
       		// Filters on properties listed in MainSubListDataFilterUtil.templateProperties are
       		// split off as user filters, and the rest form the base filter.
       		List<QFilter> baseFilter = new ArrayList<>(qFilters.size());
       		List<QFilter> userFilter = new ArrayList<>(10);
       		for (QFilter qFilter : qFilters) {
       			String property = qFilter.getProperty();
       			if (MainSubListDataFilterUtil.templateProperties.contains(property)) {
       				userFilter.add(qFilter);
       			} else {
       				baseFilter.add(qFilter);
       			}
       		}
       		
       		// The first read uses the full filter list and takes at most 10000 rows from start.
       		DynamicObjectCollection allRows = super.getData(start, 10000);
       		// With a sub model number only the base filters are kept; otherwise the original list
       		// is set back.
       		if (StringUtils.isNotBlank(subModelNumber)) {
       			setQFilters( baseFilter);
       		} else {
       			setQFilters( qFilters);
       		}
       		QueryBuilder queryBuilder = getQueryBuilder();
       		// The query builder gets the base filters in both cases.
       		queryBuilder.setFilters(baseFilter.toArray(new QFilter[0]));
       		setQueryBuilder(queryBuilder);			
       		// When user filters exist, rows are read again from 0 up to the count reported by the
       		// parent provider, replacing the earlier 10000-row read.
       		if (CollectionUtils.isNotEmpty(userFilter)) {
       			allRows = super.getData(0, super.getRealCount());
       		}
       		// A null or empty result returns before any name lookup.
       		if (allRows == null || allRows.size() == 0) {
       			return allRows;
       		}
       		if(StringUtils.isNotBlank(subModelNumber)) {
       			// The user filters are handed to the sync service together with the rows and the
       			// entity key eb_examine.
       			BgmdMainSubModelSyncService service = new BgmdMainSubModelSyncService();
       			service.renderSyncInfoToBillList(allRows, subModelNumber, "eb_examine", userFilter);
       		}
       		
       		// A first pass gathers member references from every formula, so member details are
       		// fetched in one query rather than per row.
       		List<String> membInfoStrList = new ArrayList<>(16);
       		for (DynamicObject row : allRows) {
       			String formulaStr = row.getString("formula");
       			// 将勾稽关系中维度成员编码取出放入List
       			ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);
       		}

       		// MAP 存入：key 维度编码，value 成员编码
       		Map<String, Set<String>> dimMapMembNums = ExamineServiceHelper.mapDimMembNums(null, membInfoStrList);

       		// 查询维度的成员信息
       		Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper
       				.qureyDimMembInfo(dimMapMembNums, MainSubModelExaminePlugin.this.getCurModelId());
       		// 获取模板:key 模板ID、value 模板名称
       		Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(MainSubModelExaminePlugin.this.getModelId());

       		IModelCacheHelper modelCacheHelper = MainSubModelExaminePlugin.this.getIModelCacheHelper();
       		// 循环修改勾稽数据 ：将编码修改为名称
       		for (DynamicObject row : allRows) {
       			String formulaStr = row.getString("formula");

       			// A blank main dimension falls back to the Account dimension; otherwise the second
       			// "-"-separated segment is the dimension number, so "a-b-c" gives "b".
       			String maindimension = row.getString("maindimension");
       			String dimNum;
       			if (org.apache.commons.lang.StringUtils.isBlank(maindimension)) {
       				dimNum = SysDimensionEnum.Account.getNumber();
       			} else {
       				dimNum = maindimension.split("-")[1];
       			}
       			Dimension dimension = modelCacheHelper.getDimension(dimNum);
       			// 勾稽主分析维度 --名称
       			row.set("maindimension", dimension.getName());

       			// The formula is rewritten using the member details and template names fetched
       			// above, read against the row's main dimension.
       			row.set("formula", ExamineServiceHelper.changeFormulaShow(formulaStr, dimMembFullInfo, templateInfoMap,
       					modelCacheHelper.getDimension(dimNum)));
       		}
       		
       		MainSubModelExaminePlugin.this.setUserSelect(allRows, start);
       		// The count set here is the size of the whole batch, and the same value is cached as
       		// realCount for getRealCount to return.
       		getQueryResult().setDataCount(allRows.size());
       		MainSubModelExaminePlugin.this.getView().getPageCache().put( "realCount", allRows.size() + "");
       		       		       		
       		return allRows;
       	}
    	
    	@Override
    	public int getRealCount() {
    		// Prefers the count cached by getData; when none is cached yet, it falls back to the
    		// parent's count.
    		String realCount = MainSubModelExaminePlugin.this.getView().getPageCache().get( "realCount");
    		if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(realCount)) {
    			return Integer.parseInt(realCount);
    		}
    		return super.getRealCount();
    	}
    	
    }

    @Override
    protected TreeView getLeftTreeView() {
        return (TreeView) this.getControl(TREE_VIEW_AP);
    }

    @Override
    protected TreeNode getLeftTreeViewRootNode() {
        // Returns null when nothing is cached under lefttree; otherwise it rebuilds the root node
        // from its JSON form.
        String lefttreeStr = getPageCache().get("lefttree");
        if (StringUtils.isBlank(lefttreeStr)){
            return null;
        }
        return SerializationUtils.fromJsonString(lefttreeStr, TreeNode.class);
    }

    public void setUserSelect(DynamicObjectCollection data, int startIndex) {
        // Delegates to the cache helper with the bill list and the page start index.
        getMainSubModelCacheHelper().setUserSelect(data, getBillList(), getMainSubModelCacheHelper(), startIndex);
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        // The group tab filter is applied first, then rows are limited to the current model.
        this.examineGroupTabFilter(e);
        e.getQFilters().add(new QFilter("model", QCP.equals, getModelId()));

        if (MainSubModelService.getInstance().isMainModel(getView())) {
            // For a main model the dataSet parameter holds a JSON set of rule ids; a blank value
            // adds the always-false condition 1 != 1, so the list shows no rows.
            String dataSet = (String) this.getView().getFormShowParameter().getCustomParam("dataSet");
            if (!StringUtils.isNotEmpty(dataSet)) {
                e.getQFilters().add(new QFilter("1", QCP.not_equals, 1));
                return;
            }
            Set<Long> set = SerializationUtils.fromJsonString(dataSet, Set.class);
            e.getQFilters().add(new QFilter("id", QCP.in, set));
        }
    }

    /**
     * 获取 新增数据 所属模型ID
     */
    @Override
    protected Long getModelIdAfterCreateNewData() {
        // The source check runs before the model is resolved. A view that is neither a main model
        // nor a sync view gets null, and afterCreateNewData then leaves the model field as it is.
        MainSubModelService.getInstance().checkSource(getView(), "flexpanelap1", "flexpanel_treebtn");
        if (MainSubModelService.getInstance().isMainModel(getView()) || isSubModelSync()) {
            return MainSubModelService.getInstance().getSourceModelId(getView());
        }
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Long modelId = getModelIdAfterCreateNewData();
        // The model field and the KEY_MODEL_ID page cache entry are written only when a model id
        // was resolved.
        if (IDUtils.isNotNull(modelId)){
            this.getModel().setValue("model", modelId);
            this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }
        pageRefresh();
        setMainSubModelSyncVisible();
    }

    @Override
    protected void pageRefresh() {
        // The tree is rebuilt first, so its default node is cached before the list reloads.
        initExamineGroupTree();
        initBillList();
    }

    /**
     * 初始化左侧树
     */
    private void initExamineGroupTree() {
        TreeView treeLeft = (TreeView) this.getView().getControl(TREE_VIEW_AP);
        TreeNode leftNode = this.generateExamineGroupTree();
        // Old nodes are removed before the new root is added, so a refresh does not stack a second
        // tree.
        treeLeft.deleteAllNodes();
        treeLeft.updateNode(leftNode);
        treeLeft.addNode(leftNode);
        this.spreadAllNode(leftNode);
        this.putLeftRootToCache(leftNode, false);
        // 默认选中节点
        TreeNode lastNode = null;
        // Default focus is the first child, which is the first business model node when any exist;
        // with no children the root itself is focused.
        if (leftNode.getChildren() != null && !leftNode.getChildren().isEmpty()) {
            lastNode = leftNode.getChildren().get(0);
        } else {
            lastNode = leftNode;
        }
        if (lastNode != null) {
            treeLeft.focusNode(lastNode);
            this.putClickNodeToCache(lastNode.getId(), false);
        }
    }

    private TreeNode generateExamineGroupTree() {
        // Categories are read with this model filter alone, because setOtherFilter is called only
        // after that query has run.
        QFilter qf = new QFilter("model", QCP.equals, getModelId());
        // get all group data
        String categorysFields = "id,name,parent.id,isleaf,level,businessmodel";
        // Ordering by level lets parent nodes enter the map before their children are processed.
        DynamicObjectCollection categorys = QueryServiceHelper.query("eb_examinecategory", categorysFields,
                qf.toArray(), "level,parent,createdate");

        //-- root
        DynamicObject rootObj = null;
        // The root is the level-1 category with parent id 0; when several match, the first in
        // query order is used.
        List<DynamicObject> root = categorys.stream().filter(p -> "1".equals(p.getString("level")) && 0L == p.getLong("parent.id")).collect(Collectors.toList());
        if (root.size() == 0) {
            // 初始化虚拟的根节点，并入库。这里采用编码进行标识
            rootObj = BusinessDataServiceHelper.newDynamicObject("eb_examinecategory");
            rootObj.set("id", DBServiceHelper.genGlobalLongId());
            rootObj.set("model", this.getCurModelId());
            rootObj.set("isleaf", 1);
            rootObj.set("name", ResManager.loadKDString("勾稽关系分类", "ExamineListPlugin_4", "epm-eb-formplugin"));
            rootObj.set("code", CATEGORY_ROOT_CODE);
            rootObj.set("level", 1);
            rootObj.set("parent", 0);
            rootObj.set("creater", UserUtils.getUserId());
            rootObj.set("createdate", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{rootObj});
        } else {
            rootObj = root.get(0);
        }
        TreeNode rootLeft = setRootLeft(rootObj);
        setOtherFilter(qf);
        Map<String, TreeNode> allNode = new HashMap<String, TreeNode>(16);
        // -- level 2 --
        DynamicObjectCollection businessModels = QueryServiceHelper.query("eb_businessmodel", "id,name", qf.toArray(), "number,createdate");
        String rootId = rootLeft.getId();
        List<TreeNode> level2Nodes = new ArrayList<>(16);
        boolean isNewEb = this.isNewEbForm();
        String level2NodeText = ResManager.loadKDString("全部","ExamineListPlugin_30","epm-eb-formplugin");
        for (DynamicObject businessModel : businessModels) {
            TreeNode node = new TreeNode();
            // In the new form every business model node shows the localized "all" caption instead
            // of its own name.
            String nodeText = isNewEb ? level2NodeText : businessModel.getString("name");
            node.setId(businessModel.getString("id"));
            node.setText(nodeText);
            node.setParentid(rootId);

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("name", nodeText);
            data.put("level", "2");
            data.put("id", businessModel.getLong("id"));
            data.put("businessModelId", businessModel.getLong("id"));
            node.setData(data);

            level2Nodes.add(node);
            allNode.put(node.getId(), node);
        }
        rootLeft.setChildren(level2Nodes);

        // -- non-root categories --
        List<DynamicObject> nonRootNodes = categorys.stream().filter(p -> !"1".equals(p.getString("level"))).collect(Collectors.toList());
        for (DynamicObject nonRootNode : nonRootNodes) {
            TreeNode node = new TreeNode();
            node.setId(nonRootNode.getString("id"));
            node.setText(nonRootNode.getString("name"));
            TreeNode parentNode = null;
            // Level-3 categories hang under their business model node and other levels under their
            // parent category. A node whose parent id is not yet in the map is left out of the
            // tree but still registered, so its own children can attach to it.
            if ("3".equals(nonRootNode.getString("level"))) {
                node.setParentid(nonRootNode.getString("businessmodel"));
            } else {
                node.setParentid(nonRootNode.getString("parent.id"));
            }
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("name", nonRootNode.getString("name"));
            data.put("level", nonRootNode.getString("level"));
            data.put("id", nonRootNode.getLong("id"));
            data.put("businessModelId", nonRootNode.getLong("businessmodel"));
            node.setData(data);
            parentNode = allNode.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            }
            allNode.put(node.getId(), node);
        }
        return rootLeft;
    }



    private TreeNode setRootLeft(DynamicObject rootObj) {
        TreeNode rootLeft = new TreeNode();
        rootLeft.setId(rootObj.getString("id"));
        rootLeft.setText(rootObj.getString("name"));
        rootLeft.setParentid(rootObj.getString("parent.id"));
        // Unlike the other nodes, the root's data map has no businessModelId entry.
        Map<String, Object> data = new HashMap<String, Object>(16);
        data.put("name", rootObj.getString("name"));
        data.put("level", rootObj.getString("level"));
        data.put("id", rootObj.getLong("id"));
        // The parent id copied from the stored record is cleared here, so the returned node
        // carries no parent id.
        rootLeft.setParentid(null);
        rootLeft.setData(data);
        return rootLeft;
    }

    /**
     * 节点点击事件，缓存当前节点Id
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        final String nodeId = (String) evt.getNodeId();
        // The clicked node id is cached first, then the list is reloaded.
        this.putClickNodeToCache(nodeId, false);
        this.initBillList();
    }

    /**
     * 子模型同步时，同步日期/同步状态可见
     */
    private void setMainSubModelSyncVisible() {
        // Sync date and sync status columns show only when the view is a sub model sync.
        this.getView().setVisible(isSubModelSync(), "syncdate", "syncstatus");
    }

    private boolean isSubModelSync(){
        // Only a Boolean true counts; a missing value or a value of another type, such as the
        // string "true", yields false.
        Object isSync = getView().getFormShowParameter().getCustomParam("isSync");
        if (isSync instanceof Boolean){
            return (Boolean)isSync;
        }
        return false;
    }
}

/*
 * Drives a form for exporting a budget model: the left tree lists the models the current user may
 * see, and the right side shows basic-data types for the clicked model in one tree plus a second
 * tree of items moved across with the go and back buttons. The class has no instance fields, so
 * every handler reads its state from the page cache, changes it and writes it back: clicked node
 * JSON, cached tree roots, per-model checked node lists and the flattened selected list. The
 * normal order is afterCreateNewData (build the left tree and cache the tab), a left-node click
 * (cache the model id and rebuild both right trees), checks on the right tree (accumulated per
 * model id), go or back (move items), and finally the export toolbar button. That button reads the
 * clicked model and the cached tab key to choose between whole-model export and the selected-items
 * branch. Import opens a modal form and reloads the trees when it returns data; two repair buttons
 * run fixes on the clicked model.
 */
package kd.epm.eb.formplugin.dataModelTrans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.DataModelExportMain;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DataModelRepairPeriod;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelIsLeafUtil;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @Description: 体系导出插件类
 */
public class DataModelExportBillV2Plugin extends AbstractFormPlugin {
    /**
     * Page-cache key that holds the key of the active tab, either exportall or exportselect;
     * getCacheExportMode reads it to choose single or multi check on the basic-data tree and which
     * branch doExport takes.
     */
    private static final String EXPORT_TAB = "radiogroupfield";

    //体系树
    private static final String CACHE_MODEL_TREE = "model_tree";
    /**
     * Control key of the left model tree; it is compared with the event source key to tell which
     * tree raised a click.
     */
    private static final String MODEL_TREE_VIEW ="modeltreeap";

    //基础资料树
    private static final String CACHE_DIM_TREE = "dim_tree";
    /**
     * Page-cache key for the JSON of the selected-items tree root, which goNode and backNode read,
     * change and store again.
     */
    private static final String CACHE_SELECT_DIM_TREE = "dim_select_tree";
    private static final String DIM_TREE_VIEW = "dimtreeap";
    private static final String DIM_SELECT_TREE= "dimselecttreeap";



    //基础资料维度明细树
    private static final String CACHE_DIM_DETAIL_TREE = "dim_detail_tree";
    private static final String DIM_DETAIL_TREE_VIEW = "dimdetailtreeap";


    //基础资料上下搜索
    private static final String DIM_SEARCH_CONTROL = "dimsearchap";
    private static final String DIM_SEARCH_CONTROL_1 = "dimsearchap1";
    private static final String DIM_SEARCH_BEFORE = "dimsearchbefore";
    private static final String SELECT_SEARCH_BEFORE = "selectsearchbefore";

    private static final String DIM_SEARCH_NEXT = "dimsearchnext";
    private static final String SELECT_SEARCH_NEXT = "selectsearchnext";


    private static final String FOCUS1 = "focus1";
    private static final String RESULT_LIST1 = "resultList1";

    private static final String FOCUS2 = "focus2";
    private static final String RESULT_LIST2 = "resultList2";
    private static final String OLD_NODE_CACHE_NAME1 = "oldNodeCacheName1";
    private static final String OLD_NODE_CACHE_NAME2 = "oldNodeCacheName2";

    //体系树上点击的节点key
    private static final String CURRENT_MODEL_NODE_ID = "current_model_node_id";

    /**
     * 基础资料树上点击的节点key
     */
    private static final String CURRENT_DIM_NODE_ID = "current_dim_node_id";

    /**
     * 左树点击的树节点Node
     */
    private static final String CLICK_LEFT_NODE_CACHE = "clickLeftNodeCache";

    /**
     * 右树点击的树节点Node
     */
    private static final String CLICK_RIGHT_NODE_CACHE = "clickRightNodeCache";

    //体系树当前TreeNode
    private static final String CACHE_MODEL_TREE_NODE = "cachemodeltreenode";

    //基础资料树已勾选节点
    private static final String CACHE_DIM_TREE_NODE = "cachedimtreenode";

    //关键字:基础资料树已选择节点集合
    private static final String CACHE_SELECT_TREE_NODES = "cacheselecttreenode";

    //关键字:体系树已选择的中树节点
    private static final String CACHE_MODEL_CHECK_ALL_NODE = "cachemodelcheckallnode";

    /**
     * Page-cache key for a map from model id to the basic-data root built for that model, stored
     * with ObjectSerialUtil rather than JSON.
     */
    private static final String CACHE_RIGHT_TREE_ROOT_NODE = "getCacheRightTreeRootNode";



    //工具栏
    private static final String TOOLBARAP = "toolbarap";
    private static final String BTN_EXPORT = "exportap";
    private static final String BTN_IMPORT = "importap";
    private static final String BTN_REFRESH = "refreshap";

    private static final String BTN_GO = "go";

    private static final String BTN_BACK = "back";


    private static Log log = LogFactory.getLog(DataModelExportBillV2Plugin.class);

    /**
     * Used only as the initial capacity of the maps, sets and lists created here; it does not
     * limit their size.
     */
    private static final int COLLECTION_SIZE = 16;

    /**
     * Passed as the second argument to each TreeNode.getTreeNode lookup in this class.
     */
    private static final int TREE_MAX_SIZE = 10;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, then listeners for tree clicks, tree checks, the three
        // search boxes, the search and move buttons, the toolbar and the tab control.
        super.registerListener(e);
        // 注册体系树的节点点击事件
        addTreeNodeClickListeners();
        //注册基础资料树的节点选中事件
        addTreeNodeCheckListeners();
        // 注册查询按钮的事件
        addTreeSearchClickListeners();

        //自定义搜索框
        addClickListeners(new String[] { "searchbefore", "searchnext"});
        // These keys must stay lower case, because click lower-cases the control key before
        // matching it against these same strings.
        addClickListeners(new String[] { "dimsearchbefore", "dimsearchnext","selectsearchbefore", "selectsearchnext","go","back"});

        // 注册工具栏点击事件
        addItemClickListeners(new String[] { TOOLBARAP });
        // 注册切换数据的tab切换事件
        addTabSelectListener();
    }

    /**
     * Wires Enter in the three search boxes; each box has its own tree key, cache key and suffix
     * so its results and focus state are kept apart from the other two.
     */
    private void addTreeSearchClickListeners() {
        Search searchLeft = getControl("searchap");
        searchLeft.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // An empty or blank search text only shows a tip; no search runs and no cache
                // entry changes.
                if (StringUtils.isNotBlank(event.getText())){
                    TreeSearchUtil.TreeSearchParam treeSearchParam = new TreeSearchUtil.TreeSearchParam(
                            MODEL_TREE_VIEW,
                            CACHE_MODEL_TREE);
                    // The text is lower-cased and trimmed before matching; the helper searches the
                    // cached tree and writes its hits to the page cache under the result key named
                    // by the param object.
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(),getView(),getPageCache(),treeSearchParam);
                    String resultStr = getPageCache().get(treeSearchParam.getResultList());
                    if (StringUtils.isNotBlank(resultStr)) {
                        // The result list is stored Base64-serialized; a blank entry or an empty
                        // list means no hit, and nothing is selected in that case.
                        List<TreeNode> nodes = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(resultStr);
                        if (nodes != null && nodes.size() > 0){
                            TreeNode node = nodes.get(0);
                            TreeView tree = getView().getControl(treeSearchParam.getTreeKey());
                            // Only the first hit is selected, located by its parent id and id; the
                            // searchnext and searchbefore buttons walk through the remaining hits.
                            tree.treeNodeClick(node.getParentid(), node.getId());
                        }
                    }
                }else{
                    getView().showTipNotification(
                            ResManager.loadKDString("输入名称或编码后按回车键", "DataModelExportBillV2Plugin_0",
                                    "epm-eb-formplugin"));
                }
            }
        });


        Search searchRight = getControl("dimsearchap");
        searchRight.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (StringUtils.isNotBlank(event.getText())){
                    // The "_1" suffix is the same one the dimsearchbefore and dimsearchnext
                    // buttons and refreshRightTree pass, so all three work on the same search
                    // state for the basic-data tree.
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(),getView(),getPageCache(),new TreeSearchUtil.TreeSearchParam(DIM_TREE_VIEW, CACHE_DIM_TREE,"_1"));
                }else{
                    getView().showTipNotification(
                            ResManager.loadKDString("输入名称或编码后按回车键", "DataModelExportBillV2Plugin_0",
                                    "epm-eb-formplugin"));
                }
            }
        });

        Search searchSelected = getControl("dimsearchap1");
        searchSelected.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (StringUtils.isNotBlank(event.getText())){
                    // The "_2" suffix matches the selectsearch buttons and refreshSelectedTree,
                    // tying this box to the selected-items tree.
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(),getView(),getPageCache(),new TreeSearchUtil.TreeSearchParam(DIM_SELECT_TREE, CACHE_SELECT_DIM_TREE,"_2"));
                }else{
                    getView().showTipNotification(
                            ResManager.loadKDString("输入名称或编码后按回车键", "DataModelExportBillV2Plugin_0",
                                    "epm-eb-formplugin"));
                }
            }
        });
    }


    private void addTabSelectListener() {
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(final TabSelectEvent tabSelectEvent) {
                // In exportall only the first panel is shown; any other tab key shows all three
                // panels.
                final String key = tabSelectEvent.getTabKey();
                if ("exportall".equalsIgnoreCase(key)) {
                    getView().setVisible(true,"flexpanelap8");
                    getView().setVisible(false, "flexpanelap9","flexpanelap10");
                } else {
                    getView().setVisible(true, "flexpanelap8","flexpanelap9","flexpanelap10");

                    // The selected-items tree is rebuilt as a bare "1000" root only once a model
                    // has been clicked, because without a model there is nothing to select from.
                    if (getCacheCurrentLeftNodeID() != null) {
                        // 初始化已选树
                        initSelectedTree();
                    }
                }
                // The tab key has to be cached before setMulti2DimTree runs, since that method
                // reads it back through getCacheExportMode.
                getPageCache().put(EXPORT_TAB, key);
                setMulti2DimTree();
            }
        });
    }

    private void setMulti2DimTree() {
        // Whole-model export allows one check at a time on the basic-data tree, while select mode
        // allows multi-check; any other cached key leaves the tree's setting unchanged.
        TreeView tree = getView().getControl(DIM_TREE_VIEW);
        if (StringUtils.equals(getCacheExportMode(), "exportall")) {
            tree.setMulti(false);
        } else if (StringUtils.equals(getCacheExportMode(), "exportselect")) {
            tree.setMulti(true);
        } else {
            return;
        }
    }

    /**
     *  通过左树节点刷新基础资料树
     */
    private void getRightTreeByLeftTree() {
        // Skipped when no model id is cached, for example before the first left-tree click, so no
        // empty basic-data tree is built.
        if(!StringUtils.isEmpty(getCacheCurrentLeftNodeID())){
            refreshRightTree();
            refreshSelectedTree();
        }
    }


    /**
     * 体系树上点击选中节点处理事件
     * @param evt
     */
    public void clickTreeNode(final TreeNodeEvent evt) {
        // Handles left-tree clicks by caching the clicked model and then rebuilding or clearing
        // the two right trees; clicks from other trees fall through and do nothing.
        String nodeId = (String) evt.getNodeId();
        // 改动树的标识，判断用哪个树的点击事件
        TreeView source = (TreeView) evt.getSource();


        if (MODEL_TREE_VIEW.equals(source.getKey())) {
            //当前体系树节点写入缓存
            cacheModelNode(nodeId);
            // "100" is the id generateLeftTree gives the root; clicking the root empties both
            // right trees instead of building basic-data for a model that does not exist.
            if ("100".equals(nodeId)) {
                TreeView treeRight = getView().getControl(DIM_TREE_VIEW);
                treeRight.deleteAllNodes();
                TreeView treeSelected = getView().getControl(DIM_SELECT_TREE);
                treeSelected.deleteAllNodes();
            } else {
                // 刷新基础资料树
                getRightTreeByLeftTree();
            }
        }
    }





    /**
     * A blank cache key means nothing is stored; otherwise the node is kept as JSON, which
     * getClickNodeFromCache reads back.
     */
    private void putClickNodeToCache(TreeNode clickNode,final String caheTreeKey){
        if (StringUtils.isNotBlank(caheTreeKey)) {
            getPageCache().put(caheTreeKey, SerializationUtils.toJsonString(clickNode));
        }
    }




    /**
     * 刷新右树
     */
    private void refreshRightTree() {
        // Rebuilds the basic-data tree, then blanks its search box and clears the cached search
        // results, so the previous-or-next buttons cannot step through hits from the old tree.
        initRightTree();
        //清空搜索内容,右侧树
        Search searchSelected =  getControl("dimsearchap");
        searchSelected.setSearchKey("");
        TreeSearchUtil.clearSearchPageCache(getPageCache(),new TreeSearchUtil.TreeSearchParam(DIM_TREE_VIEW, CACHE_DIM_TREE,"_1"));
    }

    /**
     * 刷新右侧已选树
     */
    private void refreshSelectedTree() {
        // Does the same for the selected-items tree: resets it to its bare root and clears the
        // "_2" search state.
        initSelectedTree();
        //清空搜索内容,右侧树
        Search searchSelected =  getControl("dimsearchap1");
        searchSelected.setSearchKey("");
        TreeSearchUtil.clearSearchPageCache(getPageCache(),new TreeSearchUtil.TreeSearchParam(DIM_SELECT_TREE, CACHE_SELECT_DIM_TREE,"_2"));
    }


    private void initRightTree() {
        // Sets the check mode, builds a new root, and then replaces all view nodes with it.
        TreeView treeRight = getView().getControl(DIM_TREE_VIEW);
        if (StringUtils.equals(getCacheExportMode(), "exportall")) {
            treeRight.setMulti(false);
        } else {
            treeRight.setMulti(true);
        }
        TreeNode rightNode= generateRightTree();
        treeRight.deleteAllNodes();
        treeRight.addNode(rightNode);
        spreadAllNode(rightNode);
        // The root is stored twice: as JSON under CACHE_DIM_TREE for check lookups, search and
        // addNodeToSelectedTree, and in the per-model map under the current model id.
        cacheRootNode(rightNode,CACHE_DIM_TREE);
        cacheRightTreeRootNode(rightNode);
        // Clearing the checked-node map drops the pending checks of every model, not just the
        // current one, so checks never outlive the tree they were made on.
        getPageCache().put(CACHE_DIM_TREE_NODE, null);
    }


    /**
     * 初始化右侧树
     */
    private void initSelectedTree() {
        // The selected-items tree is always multi-check so backNode can remove several items at
        // once; its cached root becomes a root with no children.
        TreeView treeRight = getView().getControl(DIM_SELECT_TREE);
        treeRight.setMulti(true);
        TreeNode selectNode= generateSelectedTree();
        treeRight.deleteAllNodes();
        treeRight.addNode(selectNode);
        spreadAllNode(selectNode);
        cacheRootNode(selectNode,CACHE_SELECT_DIM_TREE);
    }


    /**
     * Never returns null: a blank cache entry yields a new empty map, so callers can put into the
     * result directly.
     */
    private Map<String, TreeNode> getCacheRightTreeRootNode() {
        Map<String, TreeNode> rootMap = null;
        String cache = getPageCache().get(CACHE_RIGHT_TREE_ROOT_NODE);
        if (StringUtils.isNotBlank(cache)) {
            rootMap = (Map<String,TreeNode>)ObjectSerialUtil.deSerializedBytes(cache);
        }else{
            rootMap = new HashMap<>(COLLECTION_SIZE);
        }
        return rootMap;
    }

    private void cacheRightTreeRootNode(TreeNode root){
        Map<String, TreeNode> rootMap = getCacheRightTreeRootNode();
        if (rootMap != null){
            rootMap.put(getCacheCurrentLeftNodeID(),root);
        }
        // The whole map is serialized again on each call, so an entry made for an earlier model
        // stays in the map next to the new one.
        getPageCache().put(CACHE_RIGHT_TREE_ROOT_NODE,ObjectSerialUtil.toByteSerialized(rootMap));
    }


    /**
     * 生成老的右树数据
     * @return
     */
    private TreeNode generateRightTree(){
        // Builds the basic-data tree: a fixed root with id "1000" and one child per
        // DataModelTransEnum number. Each child has the enum number as id and long number, the
        // enum form id as type, and data level "2"; no deeper nodes are added here.
        TreeNode rootRight = new TreeNode();
        rootRight.setId("1000");
        rootRight.setText(ResManager.loadKDString("基础资料", "DataModelExportBillV2Plugin_1", "epm-eb-formplugin"));
        rootRight.setParentid("");
        Map<String, String> data = new HashMap<>(COLLECTION_SIZE);
        data.put("name", ResManager.loadKDString("基础资料", "DataModelExportBillV2Plugin_1", "epm-eb-formplugin"));
        data.put("level", "1");
        data.put("id", "1000");

        rootRight.setData(data);

        Long.valueOf(getCacheCurrentLeftNodeID());
        List<String> numbers = DataModelTransEnum.getNumberByLevel(0);
        // Level 0 and level 1 numbers are merged into one list, the model entry itself is removed,
        // and in the new app the ignored forms are filtered out too.
        numbers.addAll(DataModelTransEnum.getNumberByLevel(1));
        numbers.remove(DataModelTransEnum.model.getNumber());
        this.filter4NewEbApp(numbers);

        List<TreeNode> treeNodes = new ArrayList<>(COLLECTION_SIZE);
        for (String number:numbers){
            DataModelTransEnum dataModel = DataModelTransEnum.getEnumByNumber(number);
            TreeNode node = new TreeNode();
            node.setId(dataModel.getNumber());
            node.setText(dataModel.getChineseName());
            node.setLongNumber(dataModel.getNumber());
            node.setType(dataModel.getFormID());
            node.setParentid(rootRight.getId());

            Map<String, String> nodeData = new HashMap<>();
            // The data id is the enum's dseq value, while the node id is the enum number; code
            // that looks nodes up by id relies on the number.
            nodeData.put("id", String.valueOf(dataModel.getDseq()));
            nodeData.put("name", dataModel.getChineseName());
            nodeData.put("number", dataModel.getNumber());
            nodeData.put("level","2");

            node.setData(nodeData);

            treeNodes.add(node);

            if (node.getChildren() != null && node.getChildren().size() == 0) {
                continue;
            }
        }
        rootRight.setChildren(treeNodes);
        return rootRight;
    }


    /**
     * 生成右侧已选资料树
     * @return
     */
    private TreeNode generateSelectedTree() {
        // Returns only the "1000" root with the same text and data as the basic-data root, so
        // nodes that goNode moves across can find their "1000" parent by id.
        TreeNode rootRight = new TreeNode();
        rootRight.setId("1000");
        rootRight.setText(ResManager.loadKDString("基础资料", "DataModelExportBillV2Plugin_1", "epm-eb-formplugin"));
        rootRight.setParentid("");
        Map<String, String> data = new HashMap<>(COLLECTION_SIZE);
        data.put("name", ResManager.loadKDString("基础资料", "DataModelExportBillV2Plugin_1", "epm-eb-formplugin"));
        data.put("level", "1");
        data.put("id", "1000");
        rootRight.setData(data);
        return rootRight;
    }


    private String getCacheExportMode() {
        // Returns null until afterCreateNewData or a tab switch has stored a key.
        return getPageCache().get(EXPORT_TAB);
    }


    private void  cacheModelNode(String nodeId){
        // A new model click also forgets the clicked basic-data node id, so the same-node check on
        // that tree starts fresh.
        getPageCache().put(CURRENT_MODEL_NODE_ID, nodeId);
        getPageCache().remove(CURRENT_DIM_NODE_ID);

        TreeNode root = getCacheRootNode(CACHE_MODEL_TREE);
        // The clicked node is looked up in the cached left root; before that root is cached,
        // CLICK_LEFT_NODE_CACHE is left unchanged.
        if (root != null) {
            TreeNode node = root.getTreeNode(nodeId, TREE_MAX_SIZE);
            putClickNodeToCache(node,CLICK_LEFT_NODE_CACHE);
        }
    }

    private String getCacheCurrentLeftNodeID(){
        // Holds the raw clicked id, including "100" when the root was clicked; callers treat that
        // value as "no model".
        return getPageCache().get(CURRENT_MODEL_NODE_ID);
    }



    /**
     * 注册基础资料树勾选事件
     */
    private void addTreeNodeCheckListeners() {
        // Only the basic-data tree gets a check listener; checks on the selected-items tree are
        // read straight from its tree state in backNode.
        TreeView treeRight = getView().getControl(DIM_TREE_VIEW);
        treeRight.addTreeNodeCheckListener(new TreeNodeCheckListener() {
            @Override
            public void treeNodeCheck(TreeNodeCheckEvent evt) {
                checkTreeNode(evt);
            }
        });
    }

    /**
     * Returns null when the key was never stored or holds an empty string; callers test for null
     * before using the root.
     */
    private TreeNode getCacheRootNode(String cacheTreeKey) {
        String cache = getPageCache().get(cacheTreeKey);
        if (StringUtils.isNotEmpty(cache)) {
           return SerializationUtils.fromJsonString(cache, TreeNode.class);
        }
        return null;
    }


    /**
     * 处理基础资料树的选中情况
     * @param evt 事件
     */
    private void checkTreeNode(TreeNodeCheckEvent evt) {
        // Finds the checked node in the cached basic-data root by id and records the check or
        // uncheck for the current model; nothing happens if the root is not cached yet.
        TreeNode root = null;
        TreeView source = (TreeView) evt.getSource();
        String nodeId = evt.getNodeId().toString();
        boolean isChecked = evt.getChecked();

        if (DIM_TREE_VIEW.equals(source.getKey())) { // 右边树
            root = getCacheRootNode(CACHE_DIM_TREE);
            if (root != null) {
                TreeNode treeNode = root.getTreeNode(nodeId, TREE_MAX_SIZE);
                cacheCheckedTreeNodes(treeNode,isChecked);
            }
        }
    }

    /**
     * 缓存基础资料树的选中情况
     * @param treeNode    选中的节点
     * @param isChecked   是否选中
     */
    private void cacheCheckedTreeNodes(TreeNode treeNode, boolean isChecked) {
        // Reads the live checked ids from the view rather than the cache, so the "1000" root test
        // reflects what the user sees right now.
        TreeView tree = getView().getControl(DIM_TREE_VIEW);
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        // When the "1000" root is checked, the current model id joins the set of models with
        // everything checked; otherwise it is removed from that set.
        if (checkedNodeIds.contains("1000")){
            cacheAllCheckedModel(true);
        }else{
            cacheAllCheckedModel(false);
        }

        // Checked nodes are kept per model id, so moving between models keeps each model's list
        // separate until initRightTree or goNode clears the map.
        Map<String,List<TreeNode>> treeNodeMap = getCacheCheckedRightTreeNodes();
        List<TreeNode> treeNodes = treeNodeMap.get(getCacheCurrentLeftNodeID());
        if (null == treeNodes){
            treeNodes = new ArrayList<>(COLLECTION_SIZE);
        }
        putTreeNode2List(treeNodes,treeNode,isChecked);
        treeNodeMap.put(getCacheCurrentLeftNodeID(),treeNodes);
        getPageCache().put(CACHE_DIM_TREE_NODE,ObjectSerialUtil.toByteSerialized(treeNodeMap));

    }

    /**
     * A check adds the node and all its descendants that are not yet in the list, matched by id;
     * an uncheck removes them. Example: checking A with children B and C on an empty list gives A,
     * B, C; unchecking B afterwards leaves A, C.
     */
    private void putTreeNode2List(List<TreeNode> treeNodes, TreeNode treeNode,boolean isChecked) {
        if (null == treeNodes){
            return;
        }

        List<TreeNode> allChildren = new ArrayList<>(COLLECTION_SIZE);
        getAllChildren(treeNode,allChildren);
        allChildren.forEach(child -> {
            if (isChecked){
                if (!containsNode(treeNodes,child)){
                    treeNodes.add(child);
                }
            }else{
                if (containsNode(treeNodes,child)){
                    removeNode(treeNodes,child);
                }
            }
        });

    }

    private boolean containsNode(List<TreeNode> treeNodes, TreeNode treeNode) {
        for(TreeNode node:treeNodes){
            // Equality is by id only; two different TreeNode objects with the same id count as the
            // same node.
            if (StringUtils.equals(treeNode.getId(),node.getId())){
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every entry with a matching id, not only the first one.
     */
    private void removeNode(List<TreeNode> treeNodes, TreeNode treeNode) {
        Iterator<TreeNode> iterator = treeNodes.iterator();
        while(iterator.hasNext()){
            TreeNode node = iterator.next();
            if (StringUtils.equals(treeNode.getId(),node.getId())){
                iterator.remove();
            }
        }
    }

    /**
     * Collects the node itself and then its descendants in depth-first order. A grandchild can be
     * added once through its parent's child list and again by the recursion, so the result can
     * hold duplicates; putTreeNode2List checks ids before it adds anything.
     */
    private void getAllChildren(TreeNode treeNode,List<TreeNode> treeNodes) {
        treeNodes.add(treeNode);
        if (treeNode.getChildren() == null || treeNode.getChildren().size() <=0){
            return;
        }else {
            for(TreeNode node:treeNode.getChildren()){
                if (node != null && node.getChildren() != null){
                    treeNodes.addAll(node.getChildren());
                }
                getAllChildren(node,treeNodes);
            }

        }
    }

    /**
     * 获取缓存中各体系已勾选的基础资料树节点Map
     *
     * @return
     */
    private Map<String, List<TreeNode>> getCacheCheckedRightTreeNodes() {
        // Returns an empty map when the cache entry is blank, which also covers the null that
        // initRightTree and goNode store to clear it.
        Map<String, List<TreeNode>> treeNodeMap = null;
        String treeNodeCache = getPageCache().get(CACHE_DIM_TREE_NODE);
        if (StringUtils.isNotBlank(treeNodeCache)) {
            treeNodeMap = (Map)ObjectSerialUtil.deSerializedBytes(treeNodeCache);
        } else {
            treeNodeMap = new HashMap<>(COLLECTION_SIZE);
        }
        return treeNodeMap;
    }

    private void cacheAllCheckedModel(boolean isChecked){
        Set<String>  modelIds = getCacheAllCheckedModel();
        if (isChecked){
            // In a set, adding an id that is already present changes nothing, so repeated checks
            // of the root are harmless.
            modelIds.add(getCacheCurrentLeftNodeID());
        }else{
            Iterator<String> iterator = modelIds.iterator();
            while (iterator.hasNext()){
                String id = iterator.next();
                if (StringUtils.equals(id,getCacheCurrentLeftNodeID())){
                    iterator.remove();
                }
            }
        }
        // The set is written back on every call, including calls that leave it unchanged.
        getPageCache().put(CACHE_MODEL_CHECK_ALL_NODE,ObjectSerialUtil.toByteSerialized(modelIds));
    }

    private  Set<String> getCacheAllCheckedModel(){
        Set<String> set = null;
        // A blank cache entry yields a new empty set, so the method never returns null.
        String cache = getPageCache().get(CACHE_MODEL_CHECK_ALL_NODE);
        if (StringUtils.isNotBlank(cache)){
            set = (Set<String>)ObjectSerialUtil.deSerializedBytes(cache) ;
        }else{
            set = new HashSet<>(COLLECTION_SIZE);
        }
        return set;
    }


    /**
     * 注册体系树的节点点击事件
     */
    private void addTreeNodeClickListeners() {
        TreeView treeLeft = getView().getControl(MODEL_TREE_VIEW);
        treeLeft.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(final TreeNodeEvent evt) {
                // Clicking the model that is already current is ignored, so its right trees are
                // not rebuilt and the checks made on them are not lost.
                if (isClickedTheSameNode(evt)) {
                    return;
                }
                clickTreeNode(evt);
            }
        });


    }

    private boolean isClickedTheSameNode(final TreeNodeEvent evt){
        String nodeId = (String) evt.getNodeId();
        // 改动树的标识，判断用哪个树的点击事件
        TreeView source = (TreeView) evt.getSource();
        if (MODEL_TREE_VIEW.equals(source.getKey())) {
            // For the left tree the click is compared with the cached model id; for the basic-data
            // tree, with the cached basic-data node id; any other tree counts as a new click.
            return StringUtils.equals(nodeId,getCacheCurrentLeftNodeID());
        }else if (DIM_TREE_VIEW.equals(source.getKey())) {
            return StringUtils.equals(nodeId,getCacheCurrentRightNodeID());
        }
        return false;
    }

    private String getCacheCurrentRightNodeID(){
        return getPageCache().get(CURRENT_DIM_NODE_ID);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The left tree is built before the tab panels are shown, and the active tab key is cached
        // last so later handlers can read the export mode.
        super.afterCreateNewData(e);
        //初始化左侧树
        initLeftTree();
        //根据tab页控制列是否展示
        setTabVisible();
        // 缓存
        cacheExportMode();
    }

    private void setTabVisible() {
        Tab tab = getControl("tabap");
        // Uses the same rule as the tab listener: exportall shows only the first panel, any other
        // tab shows all three.
        String currentTab = tab.getCurrentTab();
        if ("exportall".equalsIgnoreCase(currentTab)) {
            getView().setVisible(true,"flexpanelap8");
            getView().setVisible(false, "flexpanelap9","flexpanelap10");
        } else {
            getView().setVisible(true, "flexpanelap8", "flexpanelap9", "flexpanelap10");
        }
    }

    private void cacheExportMode() {
        // Stores the tab that is active right now, so the cached mode matches the tab control
        // after create or refresh.
        String key = ((Tab) this.getControl("tabap")).getCurrentTab();
        this.getPageCache().put(EXPORT_TAB, key);
    }

    private void initLeftTree() {
        // Replaces all left-tree nodes with a new root and caches that root as JSON under
        // CACHE_MODEL_TREE, which cacheModelNode and the left search read.
        TreeView treeLeft = getView().getControl(MODEL_TREE_VIEW);
        TreeNode leftNode =  generateLeftTree();

        treeLeft.deleteAllNodes();
        treeLeft.addNode(leftNode);

        if (leftNode != null) {
            leftNode.setIsOpened(true);
        }
        cacheRootNode(leftNode,CACHE_MODEL_TREE);

    }


    /**
     * Always includes the app-based model filter. With a parent view of epm_user_assignperm it
     * also limits ids to ModelServiceHelper's list; with any other parent view it limits them to
     * MemberPermHelper's list. With no parent view only the app filter applies.
     */
    public static List<QFilter> getModelFilter(IFormView view) {
        QFilter qf = ModelUtil.getModelQfilterByApp(view);
        List<QFilter> modelQFilters= new ArrayList<>();
        modelQFilters.add(qf);
        if (view.getParentView() != null) {
            if ("epm_user_assignperm".equals(view.getParentView().getEntityId())) {// 指定权限
                Set<Long> ids = ModelServiceHelper.getLimitedModelListByUser(null);
                modelQFilters.add(new QFilter("id", "in", ids));
            } else {
                String source = view.getEntityId();
                if (view instanceof ListView && "bos_list".equals(source))
                    source = ((ListView) view).getBillFormId();
                else if (view instanceof ListView && "bos_templatetreelist".equals(source))
                    source = ((ListView) view).getBillFormId();
                else if (view instanceof ListView && "bos_treelist".equals(source))
                    source = ((ListView) view).getBillFormId();
                //权限过滤
                QFilter superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
                modelQFilters.add(superid);
            }
        }
        return modelQFilters;
    }


    /**
     * 生成老的左树的根节点数据
     * @return
     */
    private TreeNode generateLeftTree() {
        // Builds the left tree: a fixed root with id "100" and one child per model the filters
        // allow. Each child has the model id as id, "name(shownumber)" as text, and shownumber as
        // long number, which doExport later passes on as the model number.
        TreeNode rootleft = new TreeNode();
        rootleft.setId("100");
        rootleft.setText(ResManager.loadKDString("体系", "DataModelExportBillV2Plugin_2", "epm-eb-formplugin"));
        rootleft.setParentid("");
        Map<String, String> data = new HashMap<>(COLLECTION_SIZE);
        data.put("name", ResManager.loadKDString("体系", "DataModelExportBillV2Plugin_2", "epm-eb-formplugin"));
        data.put("level", "1");
        data.put("id", "100");
        rootleft.setData(data);


        List<QFilter> modelFilter = getModelFilter(this.getView());
        QFilter[] qfilters = modelFilter.toArray(new QFilter[modelFilter.size()]);
        // The filters are combined by the query service; an empty or null result returns the root
        // with no children, and any left-tree click then lands on "100".
        DynamicObjectCollection modelList = QueryServiceHelper.query("epm_model", "id,name,number,shownumber", qfilters);
        if (modelList == null || modelList.size() == 0)
            return rootleft;

        List<TreeNode> treeNodes = new ArrayList<>(COLLECTION_SIZE);
        for (DynamicObject model : modelList) {
            TreeNode node = new TreeNode();
            node.setId(model.getString("id"));

            StringBuilder sb = new StringBuilder();
            sb.append(model.getString("name")).append('(').append(model.getString("shownumber")).append(')');
            node.setText(sb.toString());
            node.setLongNumber(model.getString("shownumber"));

            node.setParentid(rootleft.getId());

            Map<String, String> nodeData = new HashMap<>();
            nodeData.put("id", model.getString("id"));
            nodeData.put("name", model.getString("name"));
            nodeData.put("number", model.getString("shownumber"));
            nodeData.put("level","2");

            node.setData(nodeData);
            treeNodes.add(node);
        }
        rootleft.setChildren(treeNodes);

        return rootleft;
    }



    /**
     * 展开所有节点
     *
     * @param treenode 展开的节点
     */
    private void spreadAllNode(TreeNode treenode) {
        // Only the given node is marked opened; its children keep their own state, which is enough
        // for the single-level trees built here.
        if (treenode == null)
            return;
        treenode.setIsOpened(true);
    }

    private void cacheRootNode(TreeNode root,final String cacheTreeKey){
        // Same storage rule as putClickNodeToCache: a blank key stores nothing, otherwise the root
        // is stored as JSON.
        if (StringUtils.isNotBlank(cacheTreeKey)) {
            getPageCache().put(cacheTreeKey, SerializationUtils.toJsonString(root));
        }
    }


    /**
     * 自定义控件点击事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The key is lower-cased, so a control key that differs only in case still matches these
        // cases.
        String key = control.getKey().toLowerCase();
        switch (key) {
            case "searchbefore":
                // The left-tree buttons first check that a search has left results under
                // "resultList"; if not, they show a tip and do not move.
                if (checkResultList("resultList")){
                    TreeSearchUtil.getLeftOrRight(getPageCache(),this.getView(),new TreeSearchUtil.TreeSearchParam(MODEL_TREE_VIEW,
                            CACHE_MODEL_TREE, TreeSearchUtil.SearchBtnStatus.LEFT));
                }
                break;
            case "searchnext":
                if (checkResultList("resultList")){
                    TreeSearchUtil.getLeftOrRight(getPageCache(),this.getView(),new TreeSearchUtil.TreeSearchParam(MODEL_TREE_VIEW,
                            CACHE_MODEL_TREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                }
                break;
            // The basic-data and selected-tree buttons pass their suffix and a direction straight
            // to the helper, without the result-list check the left tree uses.
            case "dimsearchbefore":
                TreeSearchUtil.getLeftOrRight(getPageCache(),this.getView(),new TreeSearchUtil.TreeSearchParam(DIM_TREE_VIEW,
                        CACHE_DIM_TREE,"_1", TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "dimsearchnext":
               TreeSearchUtil.getLeftOrRight(getPageCache(),this.getView(),new TreeSearchUtil.TreeSearchParam(DIM_TREE_VIEW,
                       CACHE_DIM_TREE,"_1", TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case "selectsearchbefore":
                TreeSearchUtil.getLeftOrRight(getPageCache(),this.getView(),new TreeSearchUtil.TreeSearchParam(DIM_SELECT_TREE,
                CACHE_SELECT_DIM_TREE,"_2", TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "selectsearchnext":
                TreeSearchUtil.getLeftOrRight(getPageCache(),this.getView(),new TreeSearchUtil.TreeSearchParam(DIM_SELECT_TREE,
                        CACHE_SELECT_DIM_TREE,"_2", TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case "go":
                goNode();
                break;
            case "back":
                backNode();
                break;
            default:
                break;
        }
    }

    private boolean checkResultList(String resultList) {
        // Only a missing entry counts as "no search yet"; a stored empty value passes this check.
        String rowcache = getPageCache().get(resultList);
        if (rowcache == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("输入名称或编码后按回车键", "DataModelExportBillV2Plugin_0",
                            "epm-eb-formplugin"));
            return false;
        }
        return true;
    }


    /**
     * 工具栏按钮的点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Dispatches on the toolbar item key; unknown keys do nothing.
        String actionKey = evt.getItemKey();
        switch (actionKey) {
            case BTN_IMPORT: {
                doImport();
                break;
            }
            case BTN_EXPORT: {
                doExport();
                break;
            }
            case BTN_REFRESH: {
                // doRefresh rebuilds the left tree and clears the right trees, but the cached
                // model id survives, so getRightTreeByLeftTree can rebuild the right trees for
                // that same model.
                doRefresh();
                getRightTreeByLeftTree();
                //定位左侧树
                TreeNode node = getClickNodeFromCache(CLICK_LEFT_NODE_CACHE);
                if (node != null){
                    TreeView tree = getView().getControl(MODEL_TREE_VIEW);
                    tree.focusNode(node);
                }
                break;
            }
            case "btn_periodtime": {//修复版本期间数据
                repairPeriod();
                break;
            }
            case "btn_prepareisleaf": {//修复基础资料成员数据
                repairDimMemberLeaf();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs only when a real model, not the "100" root, has been clicked; otherwise it returns
     * without any message.
     */
    private void repairDimMemberLeaf() {
        TreeNode node = getClickNodeFromCache("clickLeftNodeCache");
        if (node != null && !StringUtils.equals("100", node.getId())) {
            DataModelIsLeafUtil.repairDimMemberLeafStatus(Long.parseLong(node.getId()), true);
            getView()
                    .showTipNotification(ResManager.loadKDString("修复完成。", "DataModelExportBillV2Plugin_4",
                            "epm-eb-formplugin"));
        }
    }

    private void repairPeriod() {
        TreeNode node = getClickNodeFromCache("clickLeftNodeCache");
        if (node != null && !StringUtils.equals("100", node.getId())) {
            // The success tip appears only when the repair returns true; a false result shows
            // nothing.
            if (DataModelRepairPeriod.getInstance().repairPeriod(Long.parseLong(node.getId()))) {
                getView()
                        .showTipNotification(ResManager.loadKDString("修复完成。", "DataModelExportBillV2Plugin_4",
                                "epm-eb-formplugin"));
            }
        } else {
            // Shown when no model or only the root was clicked, asking the user to choose a model.
            getView()
                    .showTipNotification(ResManager.loadKDString("请勾选需要修复的体系。", "DataModelExportBillV2Plugin_3",
                            "epm-eb-formplugin"));
        }
    }

    /**
     * Resets the page to whole-model export: rebuilds the left tree, activates and selects the
     * exportall tab, caches that mode, and empties both right trees.
     */
    private void doRefresh() {
        // 刷新左侧树
        initLeftTree();
        Tab tab = getControl("tabap");
        tab.activeTab("exportall");
        tab.selectTab("exportall");
        cacheExportMode();

        cleanTree();
    }

    private void cleanTree() {
        // Removes only the view nodes; cached roots, checked lists and the selected list in the
        // page cache stay as they were.
        TreeView tree = getView().getControl(DIM_TREE_VIEW);
        TreeView treeSelect = getView().getControl(DIM_SELECT_TREE);
        tree.deleteAllNodes();
        treeSelect.deleteAllNodes();
    }

    /**
     * Moves the current model's checked basic-data nodes into the selected-items tree, unchecks
     * both trees, and stores the new root and its flattened node list.
     */
    private void goNode() {
        TreeView treeSelected = getView().getControl(DIM_SELECT_TREE);
        TreeView treeRight = getView().getControl(DIM_TREE_VIEW);
        TreeNode selectRoot = getCacheRootNode(CACHE_SELECT_DIM_TREE);
        Map<String, List<TreeNode>> treeNodeMap = getCacheCheckedRightTreeNodes();
        // With no checked nodes for any model the method returns early, and no tree or cache is
        // changed.
        if (treeNodeMap == null || treeNodeMap.size() == 0){
            return;
        }
        addNodeToSelectedTree(selectRoot,treeNodeMap.get(getCacheCurrentLeftNodeID()));
        List<String> checkedSelNodeIds = treeSelected.getTreeState().getCheckedNodeIds();
        List<String> checkedRightNodeIds = treeRight.getTreeState().getCheckedNodeIds();
        // Both trees are unchecked after the move so the next go starts with nothing checked.
        treeSelected.uncheckNodes(checkedSelNodeIds);
        treeRight.uncheckNodes(checkedRightNodeIds);

        cacheRootNode(selectRoot,CACHE_SELECT_DIM_TREE);
        // Clearing the checked map matches the unchecked trees; it drops the pending checks of
        // every model.
        getPageCache().put(CACHE_DIM_TREE_NODE,null);
        List<TreeNode> list = new ArrayList<>(COLLECTION_SIZE);
        // The selected root is flattened into a list stored under CACHE_SELECT_TREE_NODES;
        // backNode and doExport read that list.
        TreeNodeUtils.treeConvertList(selectRoot,list);
        cacheSelectNodeList(list);

    }

    private void cacheSelectNodeList(List<TreeNode> list) {
        // The list is stored with ObjectSerialUtil, the same way getCacheSelectNodeList reads it
        // back.
        getPageCache().put(CACHE_SELECT_TREE_NODES, ObjectSerialUtil.toByteSerialized(list));
    }

    private List<TreeNode> getCacheSelectNodeList() {
        List<TreeNode> treeList = null;
        String treeNodeCache = getPageCache().get(CACHE_SELECT_TREE_NODES);
        // A blank entry yields an empty list, so doExport's empty check covers the case where
        // nothing was ever moved.
        if (StringUtils.isNotBlank(treeNodeCache)){
            treeList = (List<TreeNode>)ObjectSerialUtil.deSerializedBytes(treeNodeCache);
        }else{
            treeList = new ArrayList<>(COLLECTION_SIZE);
        }
        return treeList;
    }

    /**
     * Removes the checked items from the selected-items tree, except the "1000" root, and then
     * from the cached root and the flattened list so all three stay in step.
     */
    private void backNode() {
        TreeView treeSelected = getView().getControl(DIM_SELECT_TREE);
        List<String> checkedNodeIds = treeSelected.getTreeState().getCheckedNodeIds();
        // With nothing checked there is nothing to move back.
        if (checkedNodeIds == null || checkedNodeIds.size() == 0){
            return;
        }

        if (checkedNodeIds != null && checkedNodeIds.contains("1000")){
            checkedNodeIds.remove("1000");
        }
        // View nodes are deleted before the cache is touched, so the user sees the change even if
        // the cached root is missing.
        treeSelected.deleteNodes(checkedNodeIds);

        TreeNode selectRoot = getCacheRootNode(CACHE_SELECT_DIM_TREE);
        if (selectRoot == null){
            return;
        }
        
        List<TreeNode> selectNodeList = getCacheSelectNodeList();
        Iterator<TreeNode> iterator = selectNodeList.iterator();
        while (iterator.hasNext()){
            TreeNode node = iterator.next();
            String id = node.getId();
            // Only items whose id was checked are taken out of the list and from the cached root;
            // the others stay.
            if (checkedNodeIds.contains(id)) {
                iterator.remove();
                selectRoot.deleteChildNode(id);
            }
        }
        cacheRootNode(selectRoot, CACHE_SELECT_DIM_TREE);
        cacheSelectNodeList(selectNodeList);
    }


    /**
     * Adds moved nodes under their parents in the selected root. Parents that are missing from the
     * list are fetched from the cached basic-data root along their path, and nodes are sorted by
     * level so each parent is placed before its children.
     */
    private void addNodeToSelectedTree(TreeNode selectRoot,List<TreeNode> nodes) {
        if (nodes == null) {
            return;
        }

        List<String> nodeIds = nodes.stream().map(e -> e.getId()).collect(Collectors.toList());
        Set<String> notExist= new HashSet<>(COLLECTION_SIZE);

        for (TreeNode node : nodes) {
            // Nodes that are the root or sit directly under it need no extra path, since their
            // parent already exists in the selected tree.
            if ("1000".equals(node.getId()) || "1000".equals(node.getParentid())){
                continue;
            }else{
                // Example: if the list holds X with parent P and P is not in the list, P is
                // recorded here and its path from the cached root is inserted at the front below.
                if (!nodeIds.contains(node.getParentid())){
                    notExist.add(node.getParentid());
                }
            }
        }
        TreeNode root = getCacheRootNode(CACHE_DIM_TREE);
        if (root == null){
            return;
        }
        for(String s:notExist){
            List<TreeNode> childPathNodes = root.getChildPathNodes(s);
            Iterator<TreeNode> iterator = childPathNodes.iterator();
            while(iterator.hasNext()){
                TreeNode node = iterator.next();
                // The "1000" root is dropped from the path because the selected tree already has
                // its own root with that id.
                if ("1000".equals(node.getId())){
                    iterator.remove();
                }
            }
            // Path nodes go to the front, so after the stable sort a parent is placed before a
            // child of equal or missing level.
            nodes.addAll(0,childPathNodes);
        }

        Collections.sort(nodes, new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                Map<String, String> data1 = (Map<String, String>) o1.getData();
                Map<String, String> data2 = (Map<String, String>) o2.getData();
                // Levels are compared as strings, so "1" sorts before "2"; nodes missing a level
                // compare as equal and keep their order, since Collections.sort is stable.
                if (data1 != null && StringUtils.isNotEmpty(data1.get("level"))
                        && data2 != null && StringUtils.isNotEmpty(data2.get("level"))) {
                    return data1.get("level").compareTo(data2.get("level"));
                } else {
                    return 0;
                }
            }
        });

        for(TreeNode node:nodes){
            // Children are cleared so that only the parent links rebuilt here make the tree;
            // subtrees carried over from the basic-data tree are not copied.
            node.setChildren(null);
            TreeNode parent = selectRoot.getTreeNode(node.getParentid(), TREE_MAX_SIZE);
            if (parent != null){
                List<TreeNode> childrens = parent.getChildren();
                // A node whose id is already under that parent is skipped, so pressing go twice
                // does not attach it twice in the cached root.
                if (childrens != null && containsNode(childrens,node)){
                    continue;
                }
                parent.addChild(node);
            }
        }
        TreeView treeSelected = getView().getControl(DIM_SELECT_TREE);
        // The same node list is also pushed to the view, which places nodes by their parent ids.
        treeSelected.addNodes(nodes);
    }

    /**
     * 导出动作
     * <p>
     * 1.根据选择的节点，进行体系的导出 2.生成下载链接
     */
    private void doExport() {
        // Exports the clicked model. It refuses when no model or only the root is clicked, and
        // refuses sub-models unless exportmain is ticked. In exportall mode it runs the full
        // export and returns a download URL; in exportselect mode it first requires a non-empty
        // selected list.
        TreeNode node = getClickNodeFromCache(CLICK_LEFT_NODE_CACHE);
        if (node == null || StringUtils.equals("100", node.getId())) {
            getView().showTipNotification(ResManager.loadKDString("请勾选需要引出的数据", "DataModelExportBillV2Plugin_5", "epm-eb-formplugin"));
            return;
        }

        // A level above 1 means a sub-model or deeper; that check is skipped when exportmain is
        // true. Example: level 2 with exportmain false shows the tip and stops.
        int level = MainSubModelService.getInstance().queryModelLevel(Long.parseLong(node.getId()));
        if (!(Boolean) getModel().getValue("exportmain") && (level > 1)) {
            getView().showTipNotification(
                    ResManager.loadKDString("子、孙体系不能引出。", "DataModelExportBillV2Plugin_7", "epm-eb-formplugin"));
            return;
        }

        String downloadUrl = null;
        // 构建导出参数
        DataModelExportParam dmParam = new DataModelExportParam();
        // An empty id would give a null model id; here the id is already known to be neither null
        // nor "100".
        dmParam.setModelid(StringUtils.isEmpty(node.getId()) ? null : Long.valueOf(node.getId()));
        dmParam.setModelNumber(node.getLongNumber());
        // The checkbox values are cast straight to Boolean, so each of these fields must exist on
        // the form model.
        dmParam.setExportType(OutputTypeEnum.DEFAULT);
        dmParam.setCheckDataValiad((Boolean) getModel().getValue("docheckdatavaliad"));
        dmParam.setBreakOutput((Boolean) getModel().getValue("breakoutput"));
        dmParam.setUseMultiThread((Boolean) getModel().getValue("usemultithread"));
        dmParam.setUseEncry((Boolean) getModel().getValue("useencry"));

        if (StringUtils.equals(getCacheExportMode(), "exportall")) {
            downloadUrl = getExportUrls(dmParam);
        } else if (StringUtils.equals(getCacheExportMode(), "exportselect")) {
            // 引出资料
            List<TreeNode> rightTreeNodes = getCacheSelectNodeList();
            if (null == rightTreeNodes || rightTreeNodes.size() == 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("请添加需要引出的基础资料", "DataModelExportBillV2Plugin_6",
                                "epm-eb-formplugin"));
                return;
            }


            // Level-1 enum numbers are the basic-data type nodes themselves, not members, and are
            // skipped below.
            List<String> numbers = DataModelTransEnum.getNumberByLevel(1);
            // 选中的成员
            Map<String, Set<String>> memberMap = new HashMap<>(COLLECTION_SIZE);
            for (TreeNode rnode : rightTreeNodes) {
                // 判断是基础资料level=2
                if (StringUtils.equals("1000", rnode.getId()) || numbers.contains(rnode.getLongNumber())) {
                    continue;
                }
                // 判断是成员还是资料，非成员，不用处理;成员的type为固定的epm_dimension
                if (StringUtils.equals(rnode.getType(), "epm_dimension")) {// 维度
                    continue;
                }
                DataModelTransEnum dataModel = DataModelTransEnum.getEnumByFormID(rnode.getType());

                // Form ids that no enum matches are skipped rather than raising an error.
                if (null == dataModel) {
                    continue;
                }


                // Groups selected long numbers by form id; duplicate long numbers in one group
                // fold into the set.
                Set<String> memberSet = memberMap.get(rnode.getType());
                if (null == memberSet) {
                    memberSet = new HashSet<>(COLLECTION_SIZE);
                }

                memberSet.add(rnode.getLongNumber());
                memberMap.put(rnode.getType(), memberSet);
            }
        }

        // A blank URL shows the failure message and nothing is downloaded.
        if (StringUtils.isEmpty(downloadUrl)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("引出文件出错或者体系中存在错误数据，引出失败。", "DataModelExportBillV2Plugin_5",
                            "epm-eb-formplugin"));
            return;
        }
        // 客户端打开链接
        DataModelFormCommon.getClientViewProxy(getView()).addAction("download", downloadUrl);
        stop();
    }

    private String getExportUrls(DataModelExportParam dmParam) {

        // Runs the export with the built parameters, then writes the result log to file under
        // "<model number>_out" and returns the result's output file URL.
        DataModelExportMain sv = new DataModelExportMain();
        // 体系转换主逻辑
        DataModelImportResult result = sv.dataModelExport(dmParam);
        // 日志写入文件服务器
        DataModelFormCommon.logTipInfoToFile(result, dmParam.getModelNumber() + "_out", this.getView());
        return result.getOutFileUrl();
    }

    public void stop() {

    }

    public void start() {

    }


    private TreeNode getClickNodeFromCache(final String caheTreeKey){
        // Returns null for a blank key or a missing cache entry, and otherwise the node parsed
        // from the JSON written by putClickNodeToCache.
        if (StringUtils.isNotBlank(caheTreeKey)) {
            String treeNode = getPageCache().get(caheTreeKey);
            return StringUtils.isBlank(treeNode) ? null:
                    SerializationUtils.fromJsonString(treeNode,TreeNode.class);
        }
        return null;
    }


    /**
     * 导入动作
     * <p>
     * 弹出导入界面
     */
    private void doImport() {
        // Opens the import form as a modal dialog; in the new app the newEbForm flag is passed so
        // the dialog can take that into account.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_dataimport");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (NewEbAppUtil.isNewEbApp(getView())) {
            showParameter.setCustomParam("newEbForm", "true");
        }
        // The callback action id is BTN_IMPORT, which closedCallBack matches to decide whether to
        // reload.
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_IMPORT);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    /**
     * 关闭动态表单回调
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        // Only returns from the import dialog are handled; a null return value leaves the trees as
        // they are.
        String actionKey = evt.getActionId();
        Object backData = evt.getReturnData();
        if (StringUtils.equals(actionKey, BTN_IMPORT)) {
            if (null == backData) {
                return;
            }

            // 重新载入树
            doRefresh();
            this.getView().showSuccessNotification(backData.toString());
        }
    }


    @Override
    public boolean isCheckModel() {
        return false;
    }

    /**
     * 新简易版中需要隐藏的基础资料从列表中移除
     * @param formNumbs
     */
    private void filter4NewEbApp(List<String> formNumbs) {
        // Removes, in place, the form numbers that DataModelTransEnum marks to be ignored in the
        // new app; in the other app the list is left unchanged.
        if(this.isNewEbForm()){
            Set<String> newEbIgnoreForm = DataModelTransEnum.getNewEbIgnoreForm();
            formNumbs.removeIf(number -> newEbIgnoreForm.contains(number));
        }
    }
}

/*
 * Shows the datasets of one model as a tree on the left and, for the focused dataset, its account
 * members as an editable tree grid on the right, then writes the edited fields back in a batch.
 * The model id comes from the page parameter in afterCreateNewData; initTree builds the tree,
 * caches it serialized in the page cache and clicks the first dataset, and treeOnClick or
 * refreshList reload the grid through refreshAccountEntry. Search stores the ordered list of
 * matching member ids and a cursor in the page cache, and the up and down images move that cursor
 * through preAndNextSearch. dealEbMembSearch brings the focused member and its missing ancestors
 * into the grid. After every grid reload, dealEntryLock disables the editable fields of rows at
 * level 0.
 */
package kd.epm.eb.formplugin.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.servicehelper.SearchHelper;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 科目成员批量修改插件
 */
public class AccountMemberBatchUpdatePlugin extends MainSubAbstractFormPlugin {

    /**
     * 焦点结点id
     */
    private final static String FOCUSNODEID = "focusnodeid";

    //头结点id
    private static final String HEADNODEID = "headnodeid";

    /**
     * Used for three things under one key: the model F7 field, the custom parameter read from the
     * show parameters, and the page cache entry that Search and preAndNextSearch read back.
     */
    public static final String KEY_MODEL_ID = "model";
    /** 维度id */
    public static final String KEY_DIM_ID = "KEY_DIM_ID";
    /**
     * Only ever cleared in modelChanged; nothing here writes a value under this key.
     */
    public static final String ACCOUNTDIM = "ACCOUNTDIM";

    /**
     * 搜索时待展示的行id集合
     */
    private static String allshowrowid = "allshowrowid";

    /**
     * 当前查询缓存的结果
     */
    private static String rowlist = "rowlist";

    /**
     * 当前的行号在查询结果中位于第几个
     */
    private static String rowcount = "rowcount";

    /**
     * Entry fields filled from each member; level is included so that dealEntryLock can read it
     * back from the rows.
     */
    private String[] proArr = new String[]{"number", "name", "aggoprt", "storagetype","accounttype","drcrdirect","description", "level"};

    /**
     * 注册事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The base class registers its listeners first, and this plugin's listeners are added
        // after them.
        super.registerListener(e);
        BasedataEdit modelBaseData = this.getView().getControl(KEY_MODEL_ID);
        // The model F7 adds no filter of its own, as in the dimension manager; the model itself is
        // taken from the page parameter in afterCreateNewData.
        modelBaseData.addBeforeF7SelectListener(evt -> { });

        // Toolbar clicks go to itemClick, and the two image clicks go to click, which moves
        // through the search results.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("imageup", "imagedown");
        TreeView tview = this.getControl("treeviewap");

        // The node click listener below passes this reference to treeOnClick; it is looked up by
        // the same key as tview.
        TreeView tree = this.getView().getControl("treeviewap");

        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // Caches the clicked id before reloading; treeOnClick itself reads the focus from
                // the tree state, not from this cache.
                getPageCache().put(FOCUSNODEID, evt.getNodeId().toString());
                // Runs over the rows still showing before the reload; refreshAccountEntry locks
                // again once the new rows are in.
                dealEntryLock();
                treeOnClick(tree);
            }
        });

        final TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        treeEntry.addHyperClickListener(this);

        Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Search starts from the first selected row, or from row 0 when nothing is
                // selected.
                int[] rows = treeEntry.getSelectRows();
                int selectRow = 0;
                if (rows.length > 0) {
                    selectRow = rows[0];
                }
                DynamicObject select = getModel().getEntryRowEntity("treeentryentity", selectRow);
                // An empty grid has no row 0, so there is nothing to search from.
                if (select == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先添加科目。", "AccountMemberBatchUpdatePlugin_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                String selectPk = select.getString("id");
                if (event.getText() != null && !"".equals(event.getText())) {
                    // The text is lower-cased and trimmed before matching, and the selected row's
                    // id lets Search continue from that position.
                    Search(event.getText().toLowerCase().trim(), selectRow, selectPk);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "AccountMemberBatchUpdatePlugin_1", "epm-eb-formplugin", new Object[0]));
                }
            }
        });
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // With no model parameter the form stays empty and only shows a tip; no tree is built.
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(KEY_MODEL_ID));
        if (IDUtils.isNotNull(modelId)) {
            getModel().setValue(KEY_MODEL_ID, modelId);
            getPageCache().put(KEY_MODEL_ID, modelId.toString());
            //切换模型
            modelChanged(modelId);
            dealEntryLock();
            // 刷新视图
            this.getView().updateView("treeentryentity");
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AccountMemberBatchUpdatePlugin_2", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Builds the tree first and then resets the cached dimension and model values, so that
     * getAndCacheDimId queries the dimension again for the new model.
     */
    public void modelChanged(Long modelId) {
        this.initTree(null);
        this.getPageCache().put(KEY_MODEL_ID, modelId.toString());
        this.getPageCache().put("modelNum", null);
        // The literal here equals the value of KEY_DIM_ID, so this clears the same entry that
        // getAndCacheDimId fills.
        this.getPageCache().put("KEY_DIM_ID", null);
        this.getPageCache().put(ACCOUNTDIM, null);
    }

    public void initTree(String newId) {
        //构建当前体系的数据集树
        long modelId = this.getModelId();
        // A new root id is generated on every build, so HEADNODEID and the cached tree always
        // describe the latest build.
        String rootId = String.valueOf(GlobalIdUtil.genGlobalLongId());
        // When getModelId gives 0 nothing is built, and the tree and grid keep their old content.
        if (modelId != 0L) {
            TreeNode root = new TreeNode();
            QFilter qb = new QFilter("model", "=", modelId);
            DynamicObjectCollection dataset = QueryServiceHelper.query("eb_dataset", "id,number,name,catalog", new QFilter[]{qb});

            List<Map<String, String>> treeList = new ArrayList<>();
            if (!dataset.isEmpty()) {
                for (DynamicObject data : dataset) {
                    Map<String, String> datasetMap = new HashMap<>();
                    datasetMap.put("id", data.getString("id"));
                    datasetMap.put("number", data.getString("number"));
                    datasetMap.put("name", data.getString("name"));
                    // Every dataset hangs directly under the synthetic root, so the tree is always
                    // exactly two levels deep.
                    datasetMap.put("parentid", rootId);
                    // The type becomes the node data, and treeOnClick loads accounts only for
                    // nodes whose data is dataset.
                    datasetMap.put("type", "dataset");
                    treeList.add(datasetMap);
                }
            }
            root.setId(rootId);
            root.setParentid("");
            root.setText(ResManager.loadKDString("数据集", "AccountMemberBatchUpdatePlugin_3", "epm-eb-formplugin", new Object[0]));
            // The root's data is catalog, so clicking the root clears the grid and loads nothing.
            root.setData("catalog");
            setEntryNode(root, treeList, rootId);
            spreadAllNode(root);//展开所有节点
            //缓存全部树结构
            this.getPageCache().put("treelist", SerializationUtils.serializeToBase64(root));
            //缓存树的根结构ID
            this.getPageCache().put(HEADNODEID, rootId);

            TreeView tree = this.getControl("treeviewap");
            tree.deleteAllNodes();
            tree.addNode(root);
            this.getView().updateView("treeviewap");

            // Simulates a click on the first dataset so that the grid opens filled; with no
            // datasets the grid is left as it is.
            if (root.getChildren() != null && root.getChildren().size() > 0 && root.getChildren().get(0) != null){
                tree.focusNode(root.getChildren().get(0));
                tree.treeNodeClick(root.getId(), root.getChildren().get(0).getId());
                treeOnClick(tree);
            }
            // Stores the id the tree reports as focused, which is null when there was no dataset
            // to click.
            this.getPageCache().put(FOCUSNODEID, tree.getTreeState().getFocusNodeId());
        }
    }


    /**
     * 使树结构完全展开
     *
     * @param treenode
     */
    public static void spreadAllNode(TreeNode treenode) {
        // Recursion stops at a null node and at nodes without a child list, opening every node on
        // the way.
        if (treenode == null)
            return;
        treenode.setIsOpened(true);
        if (null != treenode.getChildren()) {
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode t : nodes) {
                spreadAllNode(t);
            }
        }
    }

    /**
     * 左侧树点击事件处理
     *
     * @param tree
     */
    protected void treeOnClick(TreeView tree) {
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        String nodeId = tree.getTreeState().getFocusNodeId();
        // With no focused node the grid is left untouched, including its current rows.
        if (nodeId == null) {
            return;
        }

        // Clears the grid before the type check, so a non-dataset node leaves it empty.
        this.getModel().deleteEntryData("treeentryentity");
        TreeNode treeNode = getSelectedNode(nodeId);//选中的节点
        if ("dataset".equals(treeNode.getData())) {
            refreshAccountEntry(treeEntry, nodeId);
        }
        this.getPageCache().put(FOCUSNODEID, nodeId);
    }

    /******************************************************************
     * 树结构的处理
     *******************************************************************/

    //给树设置子结点与父结点的关系
    private TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        // Groups the flat node maps by parentid so that createNode can attach children by looking
        // up the parent's id.
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>();
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = new ArrayList<>();
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        // Starts the recursion at headId; maps whose parentid is not reachable from headId are
        // never attached.
        return createNode(root, nodeMap, headId);
    }

    private TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
        // A node whose id is not a key in nodeMap has no children, and its child list stays null.
        List<Map<String, String>> list = nodeMap.get(headId);
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if (children == null) {
                children = new ArrayList<>(16);
                root.setChildren(children);
            }
            for (Map<String, String> map : list) {
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name"));
                entry.setData(map.get("type"));
                String entryHeadId = map.get("id");
                // Builds the child's own subtree before adding it to its parent, so the tree is
                // finished depth-first.
                createNode(entry, nodeMap, entryHeadId);
                children.add(entry);
            }
        }
        return root;
    }

    public String getCurrentNodeId() {
        String nodeId = null;
        TreeView treeView = this.getControl("treeviewap");
        nodeId = treeView.getTreeState().getFocusNodeId();
        return nodeId;
    }

    /**
     * 获取缓存的左树
     *
     * @return
     */
    public TreeNode getCacheLefTreeRoot() {
        // The cached tree exists only after initTree has run for a model; a missing entry raises a
        // business exception instead of returning null.
        String rootStr = getPageCache().get("treelist");
        TreeNode root = null;
        if (rootStr != null) {
            root = (TreeNode) SerializationUtils.deSerializeFromBase64(rootStr);
        } else {
            throw new KDBizException(ResManager.loadKDString("获取缓存的左树失败", "AccountMemberBatchUpdatePlugin_4", "epm-eb-formplugin", new Object[0]));
        }
        return root;
    }

    private TreeNode getSelectedNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }

        TreeNode root = this.getCacheLefTreeRoot();
        // Searches the cached tree down to a depth of 20 levels, which is more than the two levels
        // initTree builds.
        return root.getTreeNode(nodeId, 20);
    }

    /**
     * 刷新列表
     */
    private void refreshList() {
        TreeView tree = this.getView().getControl("treeviewap");
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");

        // Does the same work as treeOnClick, but does not write FOCUSNODEID.
        String nodeId = tree.getTreeState().getFocusNodeId();
        if (nodeId == null) {
            return;
        }
        this.getModel().deleteEntryData("treeentryentity");
        TreeNode treeNode = getSelectedNode(nodeId);//选中的节点

        if ("dataset".equals(treeNode.getData())) {
            refreshAccountEntry(treeEntry, nodeId);
        }

    }

    /**
     * 获取成员查询的字段
     *
     * @return
     */
    private String getSelectMemberField() {
        // This field list loads members for the grid reload, and getSelectMemberFields is a
        // separate list used by the search paths.
        return "id,name,number,dseq,parent,aggoprt,storagetype,isleaf,level,drcrdirect,description,accounttype";
    }

    /**
     * 填充entry的Account实体信息
     *
     * @param treeEntry
     * @param datasetId
     */
    private void refreshAccountEntry(TreeEntryGrid treeEntry, String datasetId) {
        String menberentityid = "epm_accountmembertree";
        String selectMemberFields = this.getSelectMemberField();
        long modelId = this.getModelId();
        // The tree node id is the dataset id, so it is parsed as a long.
        QFilter qFilter = new QFilter("dataset", "=", Long.parseLong(datasetId));
        // The member numbered Account is added by an OR filter, so it is loaded for every dataset
        // and even when the permission set leaves it out.
        QFilter rootQf = new QFilter("number", "=", "Account");
        QFilter modelQf = new QFilter("model", "=", modelId);
        Set<Long> permIds = DimMembPermUtil.getDimManagerHasPermMembIds(modelId, UserUtils.getUserId(), SysDimensionEnum.Account.getNumber(), false);

        QFilter[] memberFilters = null;
        // A null permission set means no id filter is applied, so every member of the dataset is
        // loaded.
        if (permIds == null) {
            memberFilters = new QFilter[]{qFilter.or(rootQf), modelQf};
        } else {
            QFilter perQf = new QFilter("id", "in", permIds);
            // Reads as (dataset and permitted id) or Account root, with the model filter applied
            // to both branches.
            memberFilters = new QFilter[]{qFilter.and(perQf).or(rootQf), modelQf};
        }

        // Ordering by dseq gives the row order that fillTreeEntryEntityUserSeq turns into the tree
        // entry.
        DynamicObject[] dobjs = BusinessDataServiceHelper.load(menberentityid, selectMemberFields, memberFilters, "dseq");
        DynamicObjectCollection members = new DynamicObjectCollection();
        members.addAll(Arrays.asList(dobjs));
        List<String> properties = this.getProperties();
        // With no members, the grid keeps the cleared state from the caller and no lock or view
        // update happens.
        if (members.size() == 0) {
            return;
        }

        TreeEntryEntityUtils.fillTreeEntryEntityUserSeq(this.getModel(), members, properties, true);

        treeEntry.setCollapse(true);
        // Collapses the whole grid and then opens only the first row, so just the top level and
        // its direct children show.
        treeEntry.expandOne(0);

        dealEntryLock();// 设置锁
        // 刷新视图
        this.getView().updateView("treeentryentity");
    }

    private List<String> getProperties() {
        // Returns a new mutable list on each call, so getPropertiesAndLeaf can append to it
        // without changing proArr.
        List<String> properties = new ArrayList<>();
        properties.addAll(Arrays.asList(this.proArr));
        return properties;
    }

    @Override
    public Long getModelId() {
        return UserSelectUtil.getF7SelectId(getView(), KEY_MODEL_ID);
    }

    private void dealEntryLock() {
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection docs = billObj.getDynamicObjectCollection("treeentryentity");
        // The row index i matches the grid row index, which setEnable needs to disable the cells
        // of that row.
        for (int i = 0, j = docs.size(); i < j; i++) {
            DynamicObject obj = docs.get(i);
            int level = obj.getInt("level");
            // Only rows whose level is 0 are locked; every other row stays fully editable.
            if (level == 0) {
                this.getView().setEnable(false, i, new String[]{"number", "name", "memberid", "aggoprt", "storagetype","accounttype", "dimentryentity", "drcrdirect", "description"});
            }
        }
    }

    /**
     * 工具栏点击事件处理
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("baritemsave".equals(key)) {
            // Saves first and then reloads from the database, so the grid shows the stored values
            // even when saving fails.
            batchUpdateDimMemberInfo();//保存，提交成员变更
            this.refreshList();
        }
        if ("baritemrefresh".equals(key)) {
            this.refreshList();
        }

    }

    /**
     * 批量修改维度成员信息
     */
    private void batchUpdateDimMemberInfo() {

        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection docs = billObj.getDynamicObjectCollection("treeentryentity");

        //获取前端修改后的成员名称,编码等字段
        List<Object> toUpdateIds = docs.stream().map(e1 -> e1.get("id")).collect(Collectors.toList());

        String memberForm = "epm_accountmembertree";
        //通过修改后的成员的id从后台查出对应的bo数组修改
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(memberForm);
        // Loads the full member objects by id, so fields absent from the grid keep their stored
        // values when saved.
        DynamicObject[] toUpdateMembers = BusinessDataServiceHelper.load(toUpdateIds.toArray(), dy.getDataEntityType());

        //将修改后的成员值赋值给从后台捞出来的成员BO
        docs.forEach((doc) -> {
            // Matches grid rows to loaded members with a nested scan by id; a row with no stored
            // member is skipped.
            for (DynamicObject member : toUpdateMembers) {
                if (doc.getLong("id") == member.getLong("id")) {
                    //更新
                    member.set("number", doc.get("number"));
                    member.set("name", doc.get("name"));
                    member.set("aggoprt", doc.get("aggoprt"));
                    member.set("storagetype", doc.get("storagetype"));
                    member.set("description", doc.get("description"));
                    member.set("accounttype", doc.get("accounttype"));
                    member.set("drcrdirect", doc.get("drcrdirect"));
                }
            }
        });

        // A failure in the save, the dimension lookup or checkDimension shows the same error tip,
        // and the exception is not passed on.
        try {
            SaveServiceHelper.save(toUpdateMembers);
            Long modelId = this.getModelId();
            Long dimensionId = getAndCacheDimId();
            // Runs only after a successful save, checking the account dimension of the model.
            CubeUtils.get().checkDimension(modelId, dimensionId);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "AccountMemberBatchUpdatePlugin_5", "epm-eb-formplugin", new Object[0]));
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "AccountMemberBatchUpdatePlugin_6", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * 获取维度id并缓存
     *
     * @return
     */
    private Long getAndCacheDimId() {
        // The id is looked up once per page and then read from the cache until modelChanged clears
        // it.
        String dimId = getPageCache().get(KEY_DIM_ID);
        if (dimId != null) {
            return Long.valueOf(dimId);
        } else {
            QFilter modelQf = new QFilter("model", "=", getModelId());
            QFilter numberQf = new QFilter("number", "=", "Account");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[]{modelQf, numberQf});

            dimId = dynamicObject.getString("id");
            getPageCache().put(KEY_DIM_ID, dimId);
            return Long.valueOf(dimId);
        }
    }

    /**
     * 搜索事件
     *
     * @param text
     * @param selectRow
     * @param selectPk
     */
    protected void Search(String text, int selectRow, Object selectPk) {
        // Every return path below calls endInit, so the model does not stay in init mode after an
        // early exit.
        this.getModel().beginInit();
        final TreeEntryGrid treeEntry = this.getControl("treeentryentity");

        Long dimensionID = this.getAndCacheDimId();
        String defaultModelId = this.getPageCache().get(KEY_MODEL_ID);
        if (StringUtils.isEmpty(defaultModelId)) {
            getView().showTipNotification(ResManager.loadKDString("没有体系。", "AccountMemberBatchUpdatePlugin_7", "epm-eb-formplugin", new Object[0]));
            this.getModel().endInit();
            return;
        }
        Long modelId = Long.valueOf(defaultModelId);

        String menberentityid = "epm_accountmembertree";
        QFilter qcf = new QFilter("model", "=", modelId);
        QFilter qcd = new QFilter("dimension", "=", dimensionID);
        // The focused tree node id must parse as a long; the node is taken as the dataset to
        // search.
        QFilter qdataset = new QFilter("dataset", "=", Long.parseLong(getCurrentNodeId()));
        QFilter qdroot = new QFilter("number", "=", "Account");

        // Same member set as the grid reload, also limited to the Account dimension, but with no
        // permission filter.
        QFilter[] memberFilters = {qcf, qcd, qdataset.or(qdroot)};

        String selectMemberFields = this.getSelectMemberFields();
        DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), menberentityid, selectMemberFields, memberFilters, "dseq");
        int memberSize = members.size();
        if (memberSize == 0) { //一条也没有时返回
            this.getModel().endInit();
            return;
        }

        TreeMap<Integer, Long> rowTreeMapAll = new TreeMap<>();
        // rowTreeMapAll is filled with entries keyed by position in members and valued by id; the
        // returned map holds only the matching entries, ordered by key.
        TreeMap<Integer, Long> rowTreeMap = SearchHelper.getSearchItemId(text, members, rowTreeMapAll, true);
        if (rowTreeMap.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AccountMemberBatchUpdatePlugin_8", "epm-eb-formplugin", new Object[0]));
            treeEntry.selectRows(0);
            this.getModel().endInit();
            return;
        }

        // 根据查询的结果构建成员信息。
        List<Long> rowList = new ArrayList<>(rowTreeMap.values());
        // The matches in position order become the list that the up and down images move through.
        getPageCache().put(rowlist, SerializationUtils.toJsonString(rowList));
        //返回第一条数据
        long focusID = rowList.get(0);

        // The cursor starts at the first match unless a later match is chosen below.
        getPageCache().put(rowcount, "0");
        // 搜索原节点，查出下一条的内容
        if (selectRow > 0 && selectPk != null) {
            // If the selected id is not found, the scan starts at position 0 and so picks the
            // first match.
            int realSelectRow = 0;
            Iterator<Map.Entry<Integer, Long>> iter = rowTreeMapAll.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, Long> entry = iter.next();
                if (entry.getValue().toString().equals(String.valueOf(selectPk))) {
                    realSelectRow = entry.getKey();
                    break;
                }
            }
            // Picks the first match at or after the selected position; for example, with matches
            // at positions 2, 5 and 9 and the selection at 4, focus goes to position 5 and the
            // cursor to 1.
            for (int i = realSelectRow; i < memberSize; i++) {
                if (rowTreeMap.get(i) != null) {
                    focusID = rowTreeMap.get(i);
                    Iterator<Map.Entry<Integer, Long>> iterRowTreeMap = rowTreeMap.entrySet().iterator();
                    int selectRowCount = 0;
                    // Counts the matches before the focus in key order, which gives the focus's
                    // index in rowList.
                    while (iterRowTreeMap.hasNext()) {
                        Map.Entry<Integer, Long> entrySelRow = iterRowTreeMap.next();
                        if (entrySelRow.getValue().equals(focusID)) {
                            break;
                        }
                        selectRowCount++;
                    }
                    getPageCache().put(rowcount, selectRowCount + "");
                    break;
                }
            }
        }

        //定位到焦点成员
        dealEbMembSearch(modelId, dimensionID, String.valueOf(focusID), menberentityid, true);
        //清除待展示的成员缓存集合
        getPageCache().put(allshowrowid, SerializationUtils.toJsonString(new HashSet<>()));
        // The allshowrowid set is emptied before init mode ends.
        this.getModel().endInit();
    }

    /**
     * 定位到搜索的成员节点
     */
    public void dealEbMembSearch(Long model, Long dimension, String focusID, String entityname, boolean isCol) {

        // The ancestors of the focused member; after focusID is put in front, index 0 is the focus
        // and higher indexes lie further up the tree.
        List<String> parentlist = SearchHelper.getOrgParentNodeList(model, dimension, focusID, entityname);
        Set<String> allShowRowid = new HashSet<>();
        allShowRowid.add(String.valueOf(focusID));

        //从客户端移除所有客户端与查到的父节点相关联的节点
        parentlist.add(0, focusID);
        //移除之后，客户端该节点及其父节点添加为最后一个兄弟节点
        List<Integer> matchRowIndex = removeExistNodeForSearchShow(parentlist, this.getModel().getEntryEntity("treeentryentity"));

        // A single element left means the focus itself is already a grid row: it is selected, and
        // the rows found before it are expanded.
        if (parentlist.size() == 1) {
            TreeEntryGrid entryGrid = this.getControl("treeentryentity");
            entryGrid.selectRows(matchRowIndex.get(matchRowIndex.size() - 1));
            matchRowIndex.remove(matchRowIndex.size() - 1);
            int[] pRowIndexs = new int[matchRowIndex.size()];
            for (int i = 0; i < matchRowIndex.size(); i++) {
                pRowIndexs[i] = matchRowIndex.get(i);
            }
            entryGrid.expandOne(pRowIndexs);
        } else {
            // The focus is dropped here because it will be inserted as the child of its parent.
            parentlist.remove(0);
            QFilter qcd = new QFilter("dimension", "=", dimension);
            // Walks from the deepest ancestor already shown down to the direct parent, collecting
            // the children of each so the whole path can be drawn.
            for (int i = parentlist.size() - 1; i >= 0; i--) {
                String parentid = parentlist.get(i);
                QFilter qf1 = new QFilter("parent", "=", parentid);
                DynamicObjectCollection theSameLevel = QueryServiceHelper.query(entityname, "id", new QFilter[]{qcd, qf1});
                if (theSameLevel != null && theSameLevel.size() > 0) {
                    for (DynamicObject dy : theSameLevel) {
                        allShowRowid.add(dy.getString("id"));
                    }
                }
            }
            // The last element is the deepest ancestor already in the grid, and its row becomes
            // the insertion point.
            allShowRowid.add(parentlist.get(parentlist.size() - 1));

            //根据parentlist包含的成员，构建树的分录
            insertAndRefreshTreeEntry(allShowRowid, entityname, Long.parseLong(focusID), isCol, matchRowIndex.get(matchRowIndex.size() - 1), parentlist.get(parentlist.size() - 1));
        }
    }

    /**
     * 刷新树
     *
     * @param allShowRowid
     * @param entityname
     * @param focusID
     * @param col
     * @param parentRow
     * @param parentId
     */
    private void insertAndRefreshTreeEntry(Set<String> allShowRowid, String entityname, long focusID, boolean col, int parentRow, String parentId) {
        QFilter qf2 = new QFilter("id", "in", allShowRowid.toArray());
        String selectFields = this.getSelectMemberFields();

        DynamicObjectCollection membercolls = QueryServiceHelper.query(entityname, selectFields, new QFilter[]{qf2});
        if (membercolls.size() == 0) {//一条也没有时返回
            return;
        }
        List<String> properties = getPropertiesAndLeaf();

        int focusrow = 0;//定位到的行号
        // Inserts the fetched members under parentRow and returns the grid row of the focused
        // member.
        focusrow = SearchHelper.fillTreeEntryEntity(this.getModel(), membercolls, properties, String.valueOf(focusID), parentRow, parentId);
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        // 刷新视图
        this.getView().updateView("treeentryentity");

        // Gives the rows that must be expanded to show the focused row.
        int[] eids = TreeEntryEntityUtils.focus(this.getModel(), focusrow);

        // A new search collapses everything from row 0; moving with the up and down images keeps
        // the current expansion.
        if (col) {
            treeEntry.collapse(0); // 折叠所有节点,新搜索时使用
        }
        //折叠除了刚创建的子结点之外的其他所有同级节点，考虑到上下切换的情况
        collapseExpNode(parentRow + 1, membercolls.size() - 1, treeEntry);
        treeEntry.expandOne(eids);
        treeEntry.selectRows(focusrow);
    }

    private List<String> getPropertiesAndLeaf() {
        List<String> list = this.getProperties();
        // Adds isleaf to the fill list so that the inserted search rows can be told apart from
        // parents.
        list.add("isleaf");
        return list;
    }

    /**
     * 折叠节点
     *
     * @param beginRow
     * @param rowCount
     * @param entryGrid
     */
    private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
        // With no rows to collapse it returns early; for example, beginRow 3 and rowCount 2
        // collapse rows 3 and 4.
        if (rowCount == 0) {
            return;
        }
        int[] allRowIndexs = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            allRowIndexs[i] = beginRow + i;
        }
        entryGrid.collapseOne(allRowIndexs);
    }

    protected String getSelectMemberFields() {
        // The aliases give memberid and modifier columns for the search fill, and the modifier is
        // read through a reference as its name.
        return "id,id as memberid,name,number,dseq,parent,aggoprt,storagetype,modifier.name as modifier,modifyTime,isleaf,level ,description ,accounttype,drcrdirect";
    }

    /**
     * 定位上一条与下一条。
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String currentNodeId = this.getCurrentNodeId();
        // Both images need a focused tree node; without one only a tip is shown.
        if (currentNodeId == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择一个左树节点", "AccountMemberBatchUpdatePlugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The key is lower-cased before matching, so the case of the control keys does not matter.
        switch (c.getKey().toLowerCase()) {
            case "imageup":
            case "imagedown":
                preAndNextSearch(c.getKey().toLowerCase());
                break;
        }
    }

    /**
     * 上一条或者下一条。
     */
    private void preAndNextSearch(String key) {

        if ("imageup".equals(key) || "imagedown".equals(key)) {
            // The result list exists only after a Search that found at least one match.
            String rowcache = this.getPageCache().get(rowlist);
            if (rowcache == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "AccountMemberBatchUpdatePlugin_10", "epm-eb-formplugin", new Object[0]));
                return;
            }
            Long dimensionID = this.getAndCacheDimId();
            Long defaultModelId = Long.valueOf(this.getPageCache().get(KEY_MODEL_ID));
            String menberentityid = "epm_accountmembertree";
            List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
            // The cursor stored by Search or by an earlier move gives the index of the focused
            // match in rowList.
            int rowCount = Integer.parseInt(this.getPageCache().get(rowcount));

            long focusID;
            if ("imageup".equals(key)) {
                // At the first match the up image does nothing but show a tip, so the cursor never
                // goes below 0.
                if (0 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "AccountMemberBatchUpdatePlugin_11", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                rowCount--;
                this.getPageCache().put(rowcount, String.valueOf(rowCount));
                focusID = rowList.get(rowCount);
                // Passes false so the grid is not fully collapsed and the rows opened earlier stay
                // open.
                this.dealEbMembSearch(defaultModelId, dimensionID, String.valueOf(focusID), menberentityid, false);
            } else {
                // At the last match the down image does nothing but show a tip, so the cursor
                // never goes past rowList.size() - 1.
                if (rowList.size() - 1 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "AccountMemberBatchUpdatePlugin_12", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                rowCount++;
                this.getPageCache().put(rowcount, String.valueOf(rowCount));
                focusID = rowList.get(rowCount);
                this.dealEbMembSearch(defaultModelId, dimensionID, String.valueOf(focusID), menberentityid, false);
            }
        }
    }

    /**
     * Scans the grid rows from the top, expecting to meet the chain's ancestors in order from the
     * top down, so their indexes in parentlist must keep falling; a rise means the grid no longer
     * matches the stored structure.
     */
    public static List<Integer> removeExistNodeForSearchShow(List<String> parentlist, DynamicObjectCollection currentRowObjs) {
        int rowIndex = 0;
        // lastIndex is the chain length, and currentIndex starting there means no member of the
        // chain has been found yet.
        int lastIndex = parentlist.size();
        int currentIndex = lastIndex;
        List<Integer> pRowIndexs = new ArrayList<>();
        if (!currentRowObjs.isEmpty()) {
            for (DynamicObject row : currentRowObjs) {
                String rowId = row.getString("id");
                if (parentlist.contains(rowId)) {
                    if (parentlist.indexOf(rowId) > currentIndex) {
                        throw new KDBizException(ResManager.loadKDString("成员结构已发生变化，请进行刷新", "AccountMemberBatchUpdatePlugin_13", "epm-eb-formplugin", new Object[0]));
                    }
                    pRowIndexs.add(rowIndex);
                    currentIndex = parentlist.indexOf(rowId);
                }
                // Stops once the focus itself has been found, since nothing deeper can follow.
                if (currentIndex == 0) {
                    break;
                }
                rowIndex++;
            }
        }
        // It is also an error when the only ancestor found is the top of a chain longer than one
        // element.
        if (currentIndex == lastIndex - 1 && lastIndex != 1) {
            throw new KDBizException(ResManager.loadKDString("成员结构已发生变化，请进行刷新", "AccountMemberBatchUpdatePlugin_13", "epm-eb-formplugin", new Object[0]));
        }
        // Drops every chain element above the deepest one found; for example, [F, P, R] with R and
        // P shown becomes [F, P] and returns their two row indexes.
        for (int i = lastIndex - 1; i >= 0; i--) {
            if (currentIndex < i) {
                parentlist.set(i, null);
            }
        }
        // Removing the nulled slots at the end keeps the remaining elements in order from focus
        // upward.
        parentlist.removeIf(pid -> pid == null);
        return pRowIndexs;
    }
}

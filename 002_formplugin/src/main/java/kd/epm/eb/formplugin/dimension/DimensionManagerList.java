/*
 * Drives a dimension management form with three areas: a dimension tree, a view tree for the
 * chosen dimension, and a member tree entry grid. Split panels are collapsed so that either the
 * dimension tree or the view tree shows beside the members. Double-clicking a dimension opens its
 * view tree, clicking a view reloads the members filtered by that view, and the back button
 * returns to the dimension tree. Dimension and view searches walk trees serialized in the page
 * cache, while member search re-queries every member, rebuilds parent links in memory, expands the
 * ancestor rows and selects the match. The match list, the current focus and the search target
 * stay in the page cache so the previous and next buttons can step through the results.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimShowPropertyEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSelectFields;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSelectFieldsEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewShowProperyEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 维度管理
 */
public class DimensionManagerList extends BaseDimensionManager {

    /**
     * Key of the split container whose left panel hideDimTree collapses and hideViewTree reopens.
     */
    private static final String SPLIT_OUTSIDE = "splitcontainer_outside";
    /**
     * Key of the split container whose left panel hideViewTree collapses and hideDimTree reopens.
     */
    private static final String SPLIT_INSIDE = "splitcontainer_inside";
    private static final String BTN_BACK = "btn_back";
    // 搜索
    private static final String SEARCH_DIMENSION = "searchdim";
    /**
     * Search box over the view tree. doSearch sends it down the same path as the dimension search
     * box.
     */
    private static final String SEARCH_VIEW = "searchview";
    /**
     * Search box over the member grid. Any search key that is neither dimension nor view reaches
     * searchMember.
     */
    private static final String SEARCH_MEMBER = "searchmember";

    // 搜索 维度、视图 上一条
    private static final String DIM_PREVIOUS = "updim";
    private static final String VIEW_PREVIOUS = "upview";
    // 成员左树的上一条
    private static final String MEMBER_PREVIOUS = "upmember";
    // 搜索 维度、视图 下一条
    private static final String DIM_DOWN = "downdim";
    private static final String VIEW_DOWN = "downview";
    // 成员左树的下一条
    private static final String MEMBER_DOWN = "downmember";

    /**
     * Page cache key that holds the Base64-serialized view tree root. initViewTree writes it, and
     * the view search and view previous/next read it back.
     */
    public static final String CACHE_VIEWTREE = "viewTreeCache";
    /**
     * Page cache key recording which tree the last search ran on: "dim", "view" or "member". The
     * previous/next handlers compare it with the clicked button, so a button of another tree does
     * nothing.
     */
    private static final String CACHE_SEARCHTARGET = "treeTarget";
    /**
     * Id of the base view node in the view tree. It is also the parent value that marks top-level
     * views when views are grouped by parent.
     */
    private static final String ORGAN = "0";

	@Override
	public void initialize() {
		super.initialize();

        TreeView viewTree = this.getControl("viewtree");
        viewTree.addTreeNodeClickListener(this);
	}

    @Override
    public void registerListener(EventObject e) {
        // Hooks up the view buttons and the previous/next buttons of all three searches to click,
        // and the three search boxes to search and doSearch.
        super.registerListener(e);

        // 视图新增、编辑、复制、删除
        this.addClickListeners(new String[]{"btn_addview", "btn_editview", "btn_copyview", "btn_delview"
                ,BTN_BACK, DIM_PREVIOUS, VIEW_PREVIOUS, DIM_DOWN, VIEW_DOWN
                ,MEMBER_PREVIOUS, MEMBER_DOWN
                ,"btn_batchmodify","btn_cut","btn_paste","btn_customproperty"});
        // 搜索 维度、视图、成员
        Search searchDim = this.getControl(SEARCH_DIMENSION);
        searchDim.addEnterListener(this);
        Search searchView = this.getControl(SEARCH_VIEW);
        searchView.addEnterListener(this);
        Search searchMember = this.getControl(SEARCH_MEMBER);
        searchMember.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The form opens in dimension mode, so only the dimension tree and the member grid show.
        super.afterCreateNewData(e);
        // 首先隐藏视图树
        this.hideViewTree();
    }
    
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt){
        super.hyperLinkClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
    	// The base class handles the shared buttons first. The switch below only adds back and
    	// search navigation.
    	super.click(evt);
        String clickKey = ((Control)evt.getSource()).getKey();
        switch(clickKey) {
            case BTN_BACK:
                backDimTree();
                break;
            case DIM_PREVIOUS:
            case VIEW_PREVIOUS:
            case DIM_DOWN:
            case VIEW_DOWN:
                this.dimAndViewSearchOperate(clickKey);
                break;
            case MEMBER_PREVIOUS:
            case MEMBER_DOWN:
                this.memberSearchOperate(clickKey);
                break;
            default:
                break;
        }
        // Runs after every click, including keys not handled here, so the view or search state
        // changed above persists into the next request.
        this.cacheDimManagerInfo();
    }
    
    private void backDimTree() {
        // Leaves view mode. View 0 is set before initMemberTree so the member query builders see
        // no selected view and load the base dimension members.
        this.clearCutCache();
        dimInfo.setView(0L);
        initMemberTree();
        hideViewTree();
        // The member label goes back to the dimension name because no view is active any more.
        this.setLabelName(ResManager.loadResFormat( "%1维度成员", "DimensionManagerList_3", "epm-eb-formplugin", new Object[] { dimInfo.getDimension().getName() }));
        cacheDimManagerInfo();
        this.setBtnVisible(dimInfo);
        this.setHyperLink(0L);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
    	// Reacts to the view add and edit dialogs closing. Other action ids are left to the base
    	// class.
    	super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch(actionId) {
            case "addViewCloseBack":
                // Rebuilds the view tree and focuses its last top-level node. The old match list
                // may lack the new view, so it is cleared.
                AddNewViewTree();
                // 新增视图后, 清除一次搜索缓存的结果 防止结果不正确
                this.clearSearchCache();
                break;
            case "editViewCloseBack":
                // Keeps the selected view but requeries the tree, then reloads the members because
                // the view's contents may have changed.
                refreshViewTree();
                refreshMember();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
    	super.confirmCallBack(evt);
    }

    /**
     * Numbers of the system dimensions returned by getHideDims. The set is static and shared by
     * all form instances, and it is filled once by the block below.
     */
    public final static Set<String> hideDims = new HashSet<>();

    static {
        hideDims.add(SysDimensionEnum.Process.getNumber());
        hideDims.add(SysDimensionEnum.Scenario.getNumber());
        hideDims.add(SysDimensionEnum.Account.getNumber());
        hideDims.add(SysDimensionEnum.Period.getNumber());
        hideDims.add(SysDimensionEnum.Year.getNumber());
    }
    
    @Override
    protected Set<String> getHideDims() {
        return hideDims;
    }

    /**
     * 初始化视图树 进入成员管理界面(点击维度或者初始化视图树界面)默认选中默认视图
     */
    public void initViewTree() {
        // Mode A: rebuilds the tree and selects its first node, which is the base view node.
        initViewTree(EnumTime.A);
    }

    /**
     * 新增视图树 会使用最新创建的视图 默认选中
     */
    public void AddNewViewTree() {
        // Mode B: rebuilds the tree and selects its last top-level node.
        initViewTree(EnumTime.B);
    }

    /**
     * 刷新视图树 会重新查询视图 重置视图的其他属性 但是保留选中的
     */
    public void refreshViewTree() {
        // Mode C: rebuilds the tree and refocuses the view already in dimInfo without clicking it.
        initViewTree(EnumTime.C);
    }

    /**
     * Reloads dimInfo from the cache, replaces every node of the view tree with a freshly queried
     * root, and caches that root for searching. The view to select then depends on the mode. Modes
     * A and B click the node and store its id in dimInfo. Mode C only moves the focus. Either way
     * dimInfo is cached at the end.
     */
    private void initViewTree(EnumTime clickTime) {
        log.info("initViewTree - " + clickTime.name());
        dimInfo = this.getDimManagerInfo();
        TreeNode root = getViewTreeRoot(dimInfo);
        TreeView viewTree = this.getView().getControl("viewtree");
        viewTree.deleteAllNodes();
        viewTree.addNode(root);
        viewTree.expand("root");
        // 将视图树序列化到缓存中
        this.getPageCache().put(CACHE_VIEWTREE, SerializationUtils.serializeToBase64(root));
        // 根据调用时机确定选中的视图
        if(clickTime == EnumTime.A) {
            // getViewTreeRoot adds the base node "0" before any queried view, so mode A always
            // selects it and the view becomes 0.
            TreeNode focusNode = root.getChildren().get(0); // 默认值为默认视图 也是顺序排序的
            viewTree.focusNode(focusNode);
            viewTree.treeNodeClick("root", focusNode.getId());
            dimInfo.setView(Long.valueOf(focusNode.getId()));
        } else if (clickTime == EnumTime.B) {
            List<TreeNode> children = root.getChildren();
            // Top-level views are sorted by dseq, so this is the view with the largest dseq. If no
            // views exist, it is the base node.
            TreeNode focusNode = children.get(children.size() - 1); // 最新的为最后一个视图
            viewTree.focusNode(focusNode);
            viewTree.treeNodeClick("root", focusNode.getId());
            dimInfo.setView(Long.valueOf(focusNode.getId()));
        } else if (clickTime == EnumTime.C) {
            Long focusNodeId = dimInfo.getView().getId();
            // Searches up to 20 levels for the node whose id matches the stored view. View 0 finds
            // the base node.
            viewTree.focusNode(root.getTreeNode(focusNodeId.toString(), 20));
        }

        cacheDimManagerInfo();
    }

    /**
     * 获取视图树的根节点
     * 
     * @param dimInfo 默认不能为空
     * @return 视图树的根节点
     */
    private TreeNode getViewTreeRoot(@NotNull DimManagerInfo dimInfo) {
        long modelId = dimInfo.getModel().getId();
        long dimensionId = dimInfo.getDimension().getId();
        String selectFields = "id,name,number,parent,usage,dseq,baseview";
        TreeNode root = new TreeNode("","root", "");
        String name = ResManager.loadResFormat("基准%1视图", "DimensionManagerList_38", "epm-eb-formplugin", new Object[]{dimInfo.getDimension().getName()});
        if (isChangeType(dimInfo)) {
            name = ResManager.loadKDString("默认变动类型视图", "DimensionManagerList_40", "epm-eb-formplugin");
        }
        TreeNode baseViewNode = new TreeNode("root", ORGAN, name);
        baseViewNode.setLongText(name);
        // The base node's data is "0", while queried view nodes carry their usage string. Searches
        // therefore match view nodes on text or longText, never on a DynamicObject number.
        baseViewNode.setData(ORGAN);
        root.addChild(baseViewNode);
        // 查询视图
        List<DynamicObject> dims = queryAllView(modelId, dimensionId, selectFields);

        // 视图不多, 准备在内存中组织 每个子List维护的父视图是一样的
        Map<String, List<DynamicObject>> groupBy = dims.stream().collect(Collectors.groupingBy(d -> d.getString("parent")));
        // 同一父视图下按 dseq 排序
        for(List<DynamicObject> value : groupBy.values()) {
            // Ascending dseq. For example, dseq 3 against 1 gives a positive result, so 1 sorts
            // first.
            value.sort((o1, o2) -> {
                int o1seq = o1.getInt("dseq");
                int o2seq = o2.getInt("dseq");
                int seq = o1seq - o2seq;
                return Integer.compare(seq, 0);
            });
        }

        buildTree(groupBy, root, dimInfo);

        return root;
    }

    /**
     * 构建视图树
     * 
     * @param groupBy 按父视图分组的视图
     * @param node 父节点
     */
    private void buildTree(Map<String, List<DynamicObject>> groupBy, TreeNode node, DimManagerInfo dimInfo) {

        List<DynamicObject> objects = groupBy.get(ORGAN);
        if (null != objects) {
            for(DynamicObject object : objects) {
                String id = object.getString("id");
                TreeNode child = new TreeNode(ORGAN, id, object.getString("name"));
                // The longText "number@name" lets getMatchByTree match a view by its number as
                // well as its name.
                child.setLongText(String.format("%s@%s", object.getString("number"), object.getString("name")));
                List<DynamicObject> dynamicObjects = groupBy.get(id);
                if (null != dynamicObjects) {
                    for(DynamicObject dynamicObject : dynamicObjects) {
                        TreeNode childLower = new TreeNode(id, dynamicObject.getString("id"), dynamicObject.getString("name"));
                        childLower.setData(dynamicObject.getString("usage"));
                        // Child nodes are opened so the whole two-level tree shows expanded.
                        childLower.setIsOpened(true);
                        child.addChild(childLower);
                    }
                }
                child.setData(object.getString("usage"));
                child.setIsOpened(true);
                node.addChild(child);
            }
        }

        // 上一级的基础视图
        QFilter qfModel = new QFilter("model", "=", dimInfo.getModelId());
        QFilter qfDimension = new QFilter("dimension", "=", dimInfo.getDimensionId());
        QFilter qfSource = new QFilter("source", "=", "1");
        // Only the first row is used if several views of this model and dimension have source "1".
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id", new QFilter[] {qfModel, qfDimension, qfSource });
        if (null != query && query.size() > 0) {
            String id = query.get(0).getString("id");
            if (null != groupBy.get(id)) {
                List<DynamicObject> dynamicObjects = groupBy.get(id);
                // The base node was added by getViewTreeRoot, so it is found within the 20-level
                // search.
                TreeNode baseview = node.getTreeNode(ORGAN, 20);
                for (DynamicObject object : dynamicObjects) {
                    // The parent id is given as the base node id "0" because these views are
                    // placed under the base node.
                    TreeNode child = new TreeNode(ORGAN, object.getString("id"), object.getString("name"));
                    child.setData(object.getString("usage"));
                    baseview.addChild(child);
                }
                baseview.setIsOpened(true);
            }
        }
    }

    @Override
    protected void dimTreeNodeClick(TreeNodeEvent evt, DimManagerInfo dimInfo, Map<String, Object> focusNode) {
        super.dimTreeNodeClick(evt, dimInfo, focusNode);
        // 恢复维度树的时候 非常有可能存在 之前点的维度是没有视图的 就要隐藏视图树
        this.hideViewTree();
    }

    @Override
    protected void viewTreeNodeClick(TreeNodeEvent evt, DimManagerInfo dimInfo, Map<String, Object> focusNode) {
        // After the base handling, stores the clicked node's id as the current view. For example,
        // the base node gives view 0 and a queried view gives its own id.
        super.viewTreeNodeClick(evt, dimInfo, focusNode);
        if (null != focusNode) {
            Long viewId = Long.valueOf(focusNode.get("id").toString());
            dimInfo.setView(viewId);
        }
    }

    /**
     * Opens view mode for a double-clicked dimension. Double-clicks on the view tree are ignored,
     * and so are dimensions listed in View.NoViewDimNums. In the new form, BudgetPeriod, Account,
     * ChangeType and non-system dimensions are also ignored. Otherwise it sets the labels,
     * collapses the dimension tree, rebuilds the view tree in mode A, and sets the view buttons
     * for the dimension.
     */
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        log.info("baseDimensionManger-treeNodeDoubleClick");
        
        dimInfo = this.getDimManagerInfo();
        
        TreeView treeView = (TreeView) evt.getSource();
        String key = treeView.getKey();
        if("viewtree".equals(key)) {
            return;
        }
        
        String dimNumber = dimInfo.getDimension().getNumber();
        if (!View.NoViewDimNums.contains(dimNumber)) {
            
            if (isNewEbForm()) {//新页面
                //如果是暂不开放的双击效果 则不响应
                if ("BudgetPeriod".equals(dimNumber) || "Account".equals(dimNumber) || "ChangeType".equals(dimNumber) || !dimInfo.getDimension().isSysDimension()) {
                    return;
                }
            }
            
            setLabelName("viewname", ResManager.loadResFormat("维度视图", "DimensionManagerList_41", "epm-eb-formplugin", new Object[]{dimInfo.getDimension().getName()}));
            // This label is built before initViewTree, so it uses the view that dimInfo held
            // before the base view gets selected.
            setLabelName(ResManager.loadResFormat( "%1成员", "DimensionManagerList_42", "epm-eb-formplugin", new Object[] { dimInfo.getView().getName() }));
            this.hideDimTree();
            this.initViewTree();

            //内部往来维度的视图编辑、删除和复制按钮暂不开放
            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
                getView().setVisible(Boolean.FALSE, new String[]{"btn_editview", "btn_delview", "btn_copyview"});
                getView().setEnable(Boolean.FALSE, new String[]{"btn_editview", "btn_delview", "btn_copyview"});
            } else if(SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)){
                getView().setVisible(Boolean.FALSE, new String[]{"btn_copyview"});
                getView().setEnable(Boolean.FALSE, new String[]{"btn_copyview"});
                getView().setVisible(Boolean.TRUE, new String[]{"btn_editview", "btn_delview"});
                getView().setEnable(Boolean.TRUE, new String[]{"btn_editview", "btn_delview"});
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"btn_editview", "btn_delview", "btn_copyview"});
                getView().setEnable(Boolean.TRUE, new String[]{"btn_editview", "btn_delview", "btn_copyview"});
            }
        }
    }

    @Override
    protected void initMemberTree() {
        super.initMemberTree();
    }

    @Override
    protected QFBuilder getQueryMemberBuilder(DimManagerInfo dimInfo) {
        QFBuilder builder = super.getQueryMemberBuilder(dimInfo);
        builder.add("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        boolean isBaseView = true;
        long modelId = dimInfo.getModel().getId();
        long dimensionId = dimInfo.getDimension().getId();
        long viewId = dimInfo.getView() != null ? dimInfo.getView().getId() : 0L;
        // isBaseView stays true on this branch, so the permission filter below applies to change
        // type even when a view is selected.
        if (isChangeType(dimInfo)) {
            // 变动类型没有基础视图的概念
            if (IDUtils.isNull(viewId)) {
                viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(modelId, dimensionId);
            }
            builder.add(new QFilter("view", "=", viewId).or("view", "=", 0L));
        } else if (isEntity(dimInfo) && IDUtils.isNull(viewId)) {
            // 实体维没有显示公共的选项
            // 公共实际为没有视图的节点 但是也是offsetsource=2 要排除
            builder.add(new QFilter("offsetsource", "!=", "2"));
        } else if(IDUtils.isNotNull(viewId)){
            // 选中了视图 但是不是变动类型
            isBaseView = false;
            builder.add("view", "=", viewId);
        }
        
        // 非管理员 取可以查看的id 
        if (isBaseView && !this.isModelAdmin(dimInfo)) {
            builder.add("id", "in", getBaseViewHasPermMemberIds(dimInfo, this.isVirtual(dimInfo)));
        } else if(this.isVirtual(dimInfo)) {
            // 虚拟维度
            builder.add("level", "in", new int[] { 1, 2 });
        }
        
        return builder;
    }

    @Override
    protected QFBuilder getQueryChildrenBuilder(DimManagerInfo dimInfo, DynamicObject parent) {
        QFBuilder builder = super.getQueryChildrenBuilder(dimInfo, parent);
        builder.add("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());// 分析视图
        
        // 根据视图进行过滤, 不然引入视图成员也会加入进来
        long modelId = dimInfo.getModel().getId();
        long viewId = dimInfo.getView() != null ? dimInfo.getView().getId() : 0L;
        if (isChangeType(dimInfo)) {
            if (IDUtils.isNull(viewId)) {
                viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(modelId,
                        dimInfo.getDimension().getId());
            }
            builder.add(new QFilter("view", "=", viewId).or("view", "=", 0L));
        } else if (dimInfo.getView() != null && IDUtils.isNotNull(viewId)) {
            builder.add("view", "=", viewId);
        } else if (isEntity(dimInfo) && dimInfo.getView() != null && IDUtils.isNull(viewId)) {
            // 实体维没有显示公共的选项
            // 公共实际为没有视图的节点 但是也是offsetsource=2 要排除
            builder.add(new QFilter("offsetsource", "!=", "2"));
        }
        
        return builder;
    }
    
    @Override
    protected String getSelectFields(DimManagerInfo dimInfo) {
        // 查询字段可以根据视图id判断是否查询视图表
        String entityNumber = dimInfo.getDimension().getMembermodel();
        if (dimInfo.getView() != null && !IDUtils.isNull(dimInfo.getView().getId()) && !isChangeType(dimInfo)) {
            return ViewMemberSelectFieldsEnum.getSelectFields(entityNumber);
        } else {
            return MemberSelectFields.getSelectFields(entityNumber);
        }
    }

    @Override
    protected String[] getProperties(DimManagerInfo dimInfo) {
        // 显示属性根据视图id判断取视图成员还是维度成员的
        List<String> showList = null;
        if (dimInfo.getView() != null && IDUtils.isNotNull(dimInfo.getView().getId())) {
            // The columns are copied into an ArrayList because Arrays.asList is fixed-size and the
            // remove below would otherwise throw UnsupportedOperationException.
            showList = new ArrayList<>(Arrays.asList(ViewShowProperyEnum.getShowList(dimInfo.getDimension().getMembermodel())));
        } else {
            DimShowPropertyEnum showProp = DimShowPropertyEnum.getEnumBySign(dimInfo.getDimension().getMembermodel());
            showList = new ArrayList<>(Arrays.asList(showProp.getShowlist()));
        }

        if(dimInfo.getDimension().getNumber().equals(SysDimensionEnum.Entity.getNumber())
                && isNewEbForm()){
            showList.remove("orgcata");
        }

        return showList.toArray(new String[0]);
    }

    /**
     * isHide true collapses the container's left panel, and false shows it.
     */
    private void setSplitVisible(String key, Boolean isHide) {
        SplitContainer splitContainer = this.getControl(key);
        splitContainer.hidePanel(SplitDirection.left, isHide);
    }

    protected void hideDimTree() {
        // The two calls always act together, so exactly one of the two left panels is visible.
        setSplitVisible(SPLIT_OUTSIDE, true);
        setSplitVisible(SPLIT_INSIDE, false);
    }

    protected void hideViewTree() {
        setSplitVisible(SPLIT_INSIDE, true);
        setSplitVisible(SPLIT_OUTSIDE, false);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        super.search(evt);
    }

    @Override
    public void doSearch(SearchEnterEvent evt) {
        Search source = (Search) evt.getSource();
        String key = source.getKey();
        // Trimmed and lowercased once here. Every matcher lowercases its own side, so matching
        // ignores case.
        String text = evt.getText().trim().toLowerCase();
        // 维度 和 视图的搜索方式一样
        if (SEARCH_DIMENSION.equals(key) || SEARCH_VIEW.equals(key)) {
            this.searchDimAndView(key, text);
        } else {
            this.searchMember(text);
        }

    }

    /**
     * 从维度树 或者 视图树中 查询
     * 
     * @param key 搜索控件的标识
     * @param text 为查询字段的值
     */
    private void searchDimAndView(String key, String text) {
        TreeNode root; 
        String treeKey;
        String target;
        // 从缓存中获取 查询视图或者维度的根节点以及查询树的target值
        if (SEARCH_DIMENSION.equals(key)) {
            root = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("dimTreeCache"));
            treeKey = "dimtree";
            target = "dim";
        } else {
            root = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CACHE_VIEWTREE));
            treeKey = "viewtree";
            target = "view";
        }

        List<String> ids = new LinkedList<String>();
        List<TreeNode> children = root.getChildren();
        // 递归调用 匹配维度
        if (children != null) {
            for (TreeNode child : children) {
                getMatchByTree(ids, text, child);
            }
        }

        if (ids.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有找到相匹配的维度",
                            "DimensionManagerList_49", "epm-eb-formplugin"));
            return;
        }

        // Searches up to 20 levels below root for the first match.
        TreeNode treeNode = root.getTreeNode(ids.get(0), 20);
        TreeView treeView = this.getControl(treeKey);
        treeView.focusNode(treeNode);
        // Clicking the node, and not only focusing it, runs the same handling as a user selecting
        // it.
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        this.getPageCache().put("searchResult", SerializationUtils.serializeToBase64(ids));
        this.getPageCache().put("currentFocus", ids.get(0));
        this.getPageCache().put(CACHE_SEARCHTARGET, target);
    }

    private void getMatchByTree(List<String> ids, String text, TreeNode node) {

        if (node.getText().toLowerCase().contains(text)) {
            ids.add(node.getId());
        } else if (node.getData() instanceof DynamicObject) {
            DynamicObject _dimension = (DynamicObject) node.getData();
            if (_dimension.getString("number").toLowerCase().contains(text)) {
                ids.add(node.getId());
            }
        } else if (node.getLongText() != null && node.getLongText().toLowerCase().contains(text)) {
            ids.add(node.getId());
        }

        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                getMatchByTree(ids, text, child);
            }
        }
    }

    /**
     * 维度和视图的 上一条 和 下一条
     * 
     * @param key 点击按钮的标示
     */
    private void dimAndViewSearchOperate(String key) {

        String target = this.getPageCache().get(CACHE_SEARCHTARGET);
        String focusId = this.getPageCache().get("currentFocus");
        String result = this.getPageCache().get("searchResult");

        if (target == null || focusId == null || result == null) {
            return;
        }

        if (!"dim".equals(target) && (DIM_PREVIOUS.equals(key) || DIM_DOWN.equals(key))) {
            return;
        }
        if (!"view".equals(target) && (VIEW_PREVIOUS.equals(key) || VIEW_DOWN.equals(key))) {
            return;
        }

        boolean isNext = DIM_DOWN.equals(key) || VIEW_DOWN.equals(key);

        List<String> searchResult = (List<String>) SerializationUtils.deSerializeFromBase64(result);
        int i = searchResult.indexOf(focusId);
        // The focused id is missing from the list, so nothing moves.
        if (i == -1) {
            return;
        } else if (i == 0 && !isNext) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("已经是第一条。",
                            "DimensionManagerList_50", "epm-eb-formplugin"));
            return;
        } else if (i == searchResult.size() - 1 && isNext) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("已经是最后一条。",
                            "DimensionManagerList_51", "epm-eb-formplugin"));
            return;
        }

        TreeNode root = null;
        String treeKey = null;

        // 从缓存中获取根节点
        if ("dim".equals(target)) {
            root = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("dimTreeCache"));
            treeKey = "dimtree";
        } else if ("view".equals(target)) {
            root = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CACHE_VIEWTREE));
            treeKey = "viewtree";
        }

        if (root == null) {
            return;
        }

        if (isNext) {
            focusId = searchResult.get(i + 1);
        } else {
            focusId = searchResult.get(i - 1);
        }
        TreeView control = this.getControl(treeKey);
        // The cached tree is the one the ids came from, so the node is found within 20 levels.
        TreeNode focusNode = root.getTreeNode(focusId, 20);
        control.focusNode(focusNode);
        control.treeNodeClick(focusNode.getParentid(), focusId);
        // Only the focus is stored again. The match list stays as the search left it.
        this.getPageCache().put("currentFocus", focusId);
        return;
    }

    /**
     * 搜索成员
     * 
     * @param text 搜索的内容
     */
    private void searchMember(String text) {

        // 第一步获取所有成员, 成员搜索是在左侧树中全搜 而且会有搜索结果的一键展开跳转 显然要对所有成员进行从根节点的排序
        // 需要根据成员进行 找父节点一直到根节点 将集合形成对应关系 然后进行渲染
        DynamicObjectCollection members = getAllSearchMember();
        Map<Long, DynamicObject> map = new HashMap<>(members.size());
        for (DynamicObject member : members) {
            map.put(member.getLong("id"), member);
        }

        Map<Long, List<DynamicObject>> parentKeyMap =
                members.stream().collect(Collectors.groupingBy(m -> m.getLong("parent")));
        // 排序
        Set<Map.Entry<Long, List<DynamicObject>>> entrySet = parentKeyMap.entrySet();
        for (Map.Entry<Long, List<DynamicObject>> entry : entrySet) {
            entry.getValue().sort(TreeEntryEntityUtils.getMembDseqComparator());
        }

        // Takes the first top-level member after sorting as the root. The search starts from it,
        // so matches under other top-level members are reached only through the re-hanging below.
        DynamicObject root = parentKeyMap.get(0L).get(0);
        // 父成员不在查询结果中的成员 挂到根节点下
        for (DynamicObject member : members) {
            Long parentId = member.getLong("parent");
            if (parentId != 0L && !map.containsKey(parentId)) {
                List<DynamicObject> noParentMembers = parentKeyMap.get(parentId);
                if (noParentMembers == null) {
                    continue;
                }
                // The group is removed before being appended to the root's children. Other members
                // sharing the same missing parent then find no group and are skipped at the
                // continue above.
                parentKeyMap.remove(parentId);
                Long rootId = root.getLong("id");
                List<DynamicObject> twolevel = parentKeyMap.computeIfAbsent(rootId, k -> new ArrayList<>(10));
                twolevel.addAll(noParentMembers);
            }
        }

        List<Long> searchResult = new LinkedList<Long>();
        getSearchResult(searchResult, root, parentKeyMap, text);

        if (searchResult.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有找到匹配项",
                            "DimensionManagerList_52", "epm-eb-formplugin"));
            return;
        }

        // 找到第一个匹配项的树节点 定位到缓存中
        Long focusId = searchResult.get(0);
        // 但是如果当前选中项 还有第一个匹配项存在关联 取关联的第一个
        Long selectMemberId = getSelectMemberId();
        // 成员不为空 并且有匹配项
        Long matchId = findMatchChild(parentKeyMap, selectMemberId, searchResult);
        if (matchId != null) {
            focusId = matchId;
        }

        List<Long> parentList = new ArrayList<Long>(16);
        if (root == null) {
            return;
        }

        // parentList becomes [focus, parent, ..., root]. For example, focus F under P under root R
        // gives [F, P, R].
        findHasLoadParent(map, focusId, parentList, root.getLong("id"));

        List<Integer> expendRows = new ArrayList<Integer>(parentList.size());
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        // Walks from index size-1 down to 1, so R is expanded and then P. The focus itself at
        // index 0 is not expanded. Each row is looked up after the previous expansion has loaded
        // its children, because the lower rows exist only after that.
        for (int i = parentList.size() - 1; i > 0; i--) {
            Long parentId = parentList.get(i);// 树节点的id要对应成员的id!!!
            int rowIndex = this.getEntryEntityRow(parentId);
            expendRows.add(rowIndex);
            this.beforeSearchMemberExpandNode();
            expendOneEvevt(rowIndex, treeEntryGrid);
        }
        // Row of the focused member itself, looked up once every ancestor is loaded.
        int row = this.getEntryEntityRow(parentList.get(0));
        this.getView().updateView("treeentryentity");

        // The grid is refreshed first so the loaded rows exist when the client expands them.
        treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
        this.cacheSearchedRow(row);
        afterSearchMember(searchResult, focusId, treeEntryGrid, row);
        // These puts keep the search state cached even when an override of afterSearchMember does
        // not write it.
        this.getPageCache().put("currentFocus", focusId.toString());
        this.getPageCache().put("searchResult", SerializationUtils.serializeToBase64(searchResult));
        this.getPageCache().put(CACHE_SEARCHTARGET, "member");
    }

    /**
     * 对成员树的上一条、下一条的操作
     * 
     * @param key 点击按钮的标示 上一条或者下一条
     */
    private void memberSearchOperate(String key) {

        String focusid = this.getPageCache().get("currentFocus");
        String result = this.getPageCache().get("searchResult");
        String target = this.getPageCache().get(CACHE_SEARCHTARGET);

        if (focusid == null || result == null || target == null) {
            return;
        }
        if(!"member".equals(target)) {
            return;
        }

        Long focusRowId = Long.parseLong(focusid);
        List<Long> searchResult = (List<Long>) SerializationUtils.deSerializeFromBase64(result);
        int i = searchResult.indexOf(focusRowId);
        if (i == -1) {
            // 为 -1 说明搜索结果中没有当前成员
            this.getView().showTipNotification(ResManager.loadKDString("搜索失败。", 
                   "DimensionManagerList_53" ,"epm-eb-formplugin"));
            return;
        } else if ("upmember".equals(key)) {

            // For example, i = 0 with the up button becomes -1, so the first-item tip shows and
            // nothing moves.
            if (--i < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("已经是第一条", 
                   "DimensionManagerList_54" ,"epm-eb-formplugin"));
                return;
            } 

        } else if ("downmember".equals(key)) {

            // For example, with 3 results and i = 2, the down button gives 3 > 2, so the last-item
            // tip shows.
            if (++i > searchResult.size() - 1) {// 下一步超出边界了
                this.getView().showTipNotification(ResManager.loadKDString("已经是最后一条", 
                   "DimensionManagerList_55" ,"epm-eb-formplugin"));
                return;
            }

        }

        focusRowId = searchResult.get(i);
        // 从上一级开始打开父层级 也可以理解为 缓存已经加载的节点
        // 第一步获取所有成员, 成员搜索是在左侧树中全搜
        DynamicObjectCollection members = getAllSearchMember();
        if (members.size() == 0) {
            return;
        }

        Map<Long, DynamicObject> map = new HashMap<>(members.size());
        DynamicObject root = null;
        for (DynamicObject member : members) {
            if (0L == member.getLong("parent")) {
                root = member;
            }
            map.put(member.getLong("id"), member);
        }
        Long rootId = root == null ? 0L : root.getLong("id");

        List<Long> parentList = new ArrayList<Long>(16);

        // 找到之前加载的缓存 一般不为空
        findHasLoadParent(map, focusRowId, parentList, rootId);

        List<Integer> expendRows = new ArrayList<Integer>(parentList.size());
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        // Same top-down expansion as in searchMember, but beforeSearchMemberExpandNode is not
        // called here.
        for (int j = parentList.size() - 1; j > 0; j--) {
            // 此时parentId就是准展开的父层级id 对应的id从后往前
            Long parentId = parentList.get(j);
            int rowIndex = getEntryEntityRow(parentId);
            expendRows.add(rowIndex);
            this.expendOneEvevt(rowIndex, treeEntryGrid);
        }

        this.getView().updateView("treeentryentity");
        treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
        this.cacheSearchedRow(this.getEntryEntityRow(parentList.get(0)));
        // 第一个就是当前成员 选中它
        treeEntryGrid.selectRows(this.getEntryEntityRow(parentList.get(0)));
        this.getPageCache().put("currentFocus", focusRowId.toString());
        this.afterMemberSearchOperate(this.getEntryEntityRow(parentList.get(0)));

    }
    
    // 按成员id查找成员树中的行号
    public int getEntryEntityRow(Long id) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject object : entryEntity) {
            if (id == object.getLong("id")) {
                return object.getInt("seq") - 1;
            }
        }
        return -1;// 其实找不到行 不会出现此情况
    }

    /**
     * 此方法需要递归 往上进行查找
     * 
     * @param map 成员id与成员的对应关系
     * @param id 成员id
     * @param parentList 从当前成员往上的id列表
     * @param rootId 根节点id
     */
    protected void findHasLoadParent(Map<Long, DynamicObject> map, Long id, List<Long> parentList, Long rootId) {

        parentList.add(id);
        DynamicObject object = map.get(id);

        if (object != null) {
            Long parentId = object.getLong("parent");
            if (parentId == 0L) {// 第一层级是0
                // 代表已到最高层
                return;
            }

            // 判断是否直接可以跳出
            DynamicObject parent = map.get(parentId);
            if (parent == null) {// 如果为空的话 则应该是层级太多了 或者是未缓存的节点, 会被放在根节点上
                // 此情况是为了处理 实体维度使用公共节点的情况, 此情况下公共节点的父上是根节点
                parentList.add(rootId);
                return;
            } else {
                // 递归需要父节点继续算
                findHasLoadParent(map, parentId, parentList, rootId);
            }
        }
    }

    /**
     * 获取成员树的所有的成员(左树)
     * 
     * <p>
     * 搜索成员的时候查询使用, 不带分页和数据权限
     * </p>
     */
    public DynamicObjectCollection getAllSearchMember() {
        long modelId = dimInfo.getModel().getId();
        long dimensionId = dimInfo.getDimension().getId();
        String memberKey = dimInfo.getDimension().getMembermodel();
        Long viewId = dimInfo.getViewId();
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("dimension", "=", dimensionId);
        qfBuilder.add("enable", "=", "1");
        qfBuilder.add("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        String selectFields = "id,name,number,parent,dseq";
        if (isChangeType(dimInfo)) {
            // 变动类型没有基础视图的概念
            if (IDUtils.isNull(viewId)) {
                viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(modelId, dimensionId);
            }
            qfBuilder.add(new QFilter("view", "=", viewId).or("view", "=", 0L));
        } else if (isEntity(dimInfo) && IDUtils.isNull(viewId)) {
            // 实体维没有显示公共的选项
            // 公共实际为没有视图的节点 但是也是offsetsource=2 要排除
            qfBuilder.add(new QFilter("offsetsource", "!=", "2"));
        } else if (IDUtils.isNotNull(viewId)) {
            qfBuilder.add("view", "=", viewId);
            memberKey = "eb_viewmember";
        }

        return QueryServiceHelper.query(memberKey, selectFields, qfBuilder.toArray(),"level,dseq");
    }

    /**
     * Depth-first search. It returns id if id is a match, otherwise the first match found in id's
     * subtree in group order, or null when there is none. For example, a selected P that did not
     * match, with children C1 (no match) and C2 (match), returns C2.
     */
    private Long findMatchChild(Map<Long, List<DynamicObject>> groppByParent, Long id, List<Long> searchResult) {

        if (searchResult.contains(id)) {
            return id;
        } else {
            List<DynamicObject> objects = groppByParent.get(id);
            if (objects != null) {
                for (DynamicObject object : objects) {
                    Long temp = findMatchChild(groppByParent, object.getLong("id"), searchResult);
                    if (temp != null) {
                        return temp;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void clearSearchCache() {
        // Resets the search target as well as the base search keys.
        super.clearSearchCache();
        this.getPageCache().put(CACHE_SEARCHTARGET, null);
    }

    /**
     * Pre-order traversal from member. A member matches when its number or its name contains the
     * text, ignoring case. Parents are therefore listed before their descendants, and siblings
     * appear in dseq order.
     */
    private void getSearchResult(List<Long> searchResult, DynamicObject member, Map<Long, List<DynamicObject>> groppByParent, String text) {

        Long id = member.getLong("id");
        String _number = member.getString("number");
        String _name = member.getString("name");
        if (StringUtils.isNotEmpty(_number) && _number.toLowerCase().contains(text)
                || StringUtils.isNotEmpty(_name) && _name.toLowerCase().contains(text)) {
            searchResult.add(id);
        }

        List<DynamicObject> objects = groppByParent.get(id);
        if (objects != null) {
            for (DynamicObject object : objects) {
                getSearchResult(searchResult, object, groppByParent, text);
            }
        }
    }
    
    protected Long getViewId() {
      // Reloads dimInfo and returns the selected view id, or the dimension's base view id when
      // none is selected.
      dimInfo = this.getDimManagerInfo();
      Long viewId = dimInfo.getView().getId();
      if (IDUtils.isNull(viewId)) {
          return DimensionViewServiceHelper.getInstance().queryBaseViewId(dimInfo.getModelId(),
                  dimInfo.getDimensionId());
      }
      return viewId;
    }

    //成员树中手动展开一个树节点
    public void expendOneEvevt(int row, TreeEntryGrid treeEntry) {
        TreeNodeEvent treeNodeEvent = new TreeNodeEvent(treeEntry);
        treeNodeEvent.setRowKey(row);
        queryTreeNodeChildren(treeNodeEvent);
    }
    
    /**
     * Overridable source of the views that getViewTreeRoot arranges into the tree.
     */
    protected List<DynamicObject> queryAllView(long modelId, long dimensionId, String selectFields) {
        return DimensionServiceHelper.queryAllView(modelId, dimensionId, selectFields);
    }

    /**
     * Empty here. searchMember calls it before each ancestor expansion, and previous/next
     * navigation does not.
     */
    protected void beforeSearchMemberExpandNode() {
        // 基础展开前的操作
    }

    /**
     * Empty here. Both member search and previous/next call it with the focused member's row.
     */
    protected void cacheSearchedRow(int searchedRow) {
        // 基础展开后的操作
    }

    /**
     * Empty here. It is called only at the end of previous/next navigation, with the focused row.
     */
    protected void afterMemberSearchOperate(Integer currentRow) {
        // 基础点击搜索上一条或者下一条 中调用 展开后的操作
    }

    /**
     * Default end of a member search: selects the focused row and caches the focus, the match list
     * and the "member" target.
     */
    protected void afterSearchMember(List<Long> searchResult, Long focusId,
            TreeEntryGrid treeEntryGrid, int row) {
        treeEntryGrid.selectRows(row);
        this.getPageCache().put("currentFocus", focusId.toString());
        this.getPageCache().put("searchResult", SerializationUtils.serializeToBase64(searchResult));
        this.getPageCache().put(CACHE_SEARCHTARGET, "member");
    }

    @Override
    public Map<String, Object> getMainSubParams(Object obj) {
        // Passes the current dim manager info to the opened sub form under "dimManagerInfo".
        Map<String, Object> map = new HashMap<>(16);
        map.put("dimManagerInfo", this.getDimManagerInfo());
        return map;
    }


}

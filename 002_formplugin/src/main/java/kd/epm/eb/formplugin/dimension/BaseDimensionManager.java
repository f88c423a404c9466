package kd.epm.eb.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.DimAddNewAction;
import kd.epm.eb.formplugin.dimension.action.DimDeleteAction;
import kd.epm.eb.formplugin.dimension.action.DimEditAction;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.formplugin.dimension.action.MemberAddPeriodAction;
import kd.epm.eb.formplugin.dimension.action.MemberCustomPropertyAction;
import kd.epm.eb.formplugin.dimension.action.MemberDownAction;
import kd.epm.eb.formplugin.dimension.action.MemberEditAction;
import kd.epm.eb.formplugin.dimension.action.MemberExportAction;
import kd.epm.eb.formplugin.dimension.action.MemberFileImportAction;
import kd.epm.eb.formplugin.dimension.action.MemberPasteAction;
import kd.epm.eb.formplugin.dimension.action.MemberRelationAction;
import kd.epm.eb.formplugin.dimension.action.MemberSortAction;
import kd.epm.eb.formplugin.dimension.action.MemberSysImportAction;
import kd.epm.eb.formplugin.dimension.action.MemberUpAction;
import kd.epm.eb.formplugin.dimension.action.ViewAddNewAction;
import kd.epm.eb.formplugin.dimension.action.ViewCopyAction;
import kd.epm.eb.formplugin.dimension.action.ViewDeleteAction;
import kd.epm.eb.formplugin.dimension.action.ViewEditAction;
import kd.epm.eb.formplugin.dimension.action.ViewMemberCutAction;
import kd.epm.eb.formplugin.dimension.action.ViewMemberEditAction;
import kd.epm.eb.formplugin.dimension.action.ViewMemberPasteAction;

/**
 * Base of the dimension manager pages: the dimension tree (dimtree) of the model, the member tree
 * (treeentryentity) of the chosen dimension or view, and the member, view and dimension actions
 * behind the page's buttons. What the page has in focus (model, dimension, view, member) is kept
 * in a {@link DimManagerInfo} cached in the page between requests; the buttons run their actions
 * through {@link AbstractDimFormPlugin#executeAction(String)}: handlers read it with
 * {@link #getDimManagerInfo()} into {@link #dimInfo} and write it back with
 * {@link #cacheDimManagerInfo()}.
 */
public abstract class BaseDimensionManager extends AbstractDimFormPlugin implements TreeNodeClickListener,
        TreeNodeQueryListener, SearchEnterListener, BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * When the dimension tree or the view tree is (re)built: A on opening (the first node is
     * chosen), B after an add (the newest node is chosen), C on a refresh (the choice is kept).
     */
    public enum EnumTime {
        A, B, C
    }

    protected static final String DIM_TREE = "dimtree";
    protected static final String MEMBER_TREE = TreeEntryEntityUtils.TREE_ENTRY_ENTITY;
    private static final String CACHE_DIM_MANAGER_INFO = "dimManagerInfo";
    private static final String CACHE_DIM_TREE = "dimTreeCache";
    private static final String CACHE_LOADED_MEMBERS = "loadedMemberIds";
    private static final String LABEL_MEMBER = "membername";
    /** A dimension with more members than this shows its first two levels and loads the rest on expand. */
    private static final int VIRTUAL_MEMBER_COUNT = 2000;

    /** Member actions: button key -> action permission key. */
    private static final String BTN_ADD_MEMBER = "btn_addmember";
    private static final String BTN_DEL_MEMBER = "btn_delmember";
    private static final String BTN_CUT = "btn_cut";
    private static final String BTN_PASTE = "btn_paste";

    /** The page's dimension-manager state; refreshed from the page cache by each handler. */
    protected DimManagerInfo dimInfo;

    @Override
    public void initialize() {
        super.initialize();
        // Only dimtree clicks and member-tree hyperlinks are wired here. Button clicks are
        // registered in registerListener.
        TreeView dimTree = this.getControl(DIM_TREE);
        dimTree.addTreeNodeClickListener(this);
        TreeEntryGrid memberTree = this.getControl(MEMBER_TREE);
        memberTree.addHyperClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every operation key is listened to. click() ignores keys outside getOperateAllKeys.
        this.addClickListeners(getOperateAllKeys());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A puts the first shown dimension in focus.
        initDimensionTree(EnumTime.A);
    }

    /**
     * The page's state from the page cache; on first use the model the page was opened with and
     * its first shown dimension.
     */
    protected DimManagerInfo getDimManagerInfo() {
        // Cached state wins. A state built on first use is not cached here, so it is rebuilt on
        // every call until cacheDimManagerInfo writes it.
        String cached = getPageCache().get(CACHE_DIM_MANAGER_INFO);
        if (StringUtils.isNotEmpty(cached)) {
            dimInfo = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(cached);
            return dimInfo;
        }
        DimManagerInfo info = new DimManagerInfo();
        info.setModel(getModelId());
        List<DynamicObject> dimensions = queryDimensions(getModelId());
        if (!dimensions.isEmpty()) {
            // With no shown dimensions, the dimension stays unset and initMemberTree returns
            // early.
            info.setDimension(dimensions.get(0).getLong("id"));
        }
        dimInfo = info;
        return dimInfo;
    }

    protected void cacheDimManagerInfo() {
        // Nothing is written while dimInfo is null, so the cache keeps its previous state.
        if (dimInfo != null) {
            getPageCache().put(CACHE_DIM_MANAGER_INFO, SerializationUtils.serializeToBase64(dimInfo));
        }
    }

    /** The model's dimensions the page shows (all but {@link #getHideDims()}), in their order. */
    private List<DynamicObject> queryDimensions(Long modelId) {
        // Ordered by dseq. Hidden dimensions are removed afterwards by number, so the remaining
        // order is kept.
        DynamicObjectCollection rows = QueryServiceHelper.query("epm_dimension", "id,number,name,membermodel,dseq",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq");
        Set<String> hideDims = getHideDims();
        List<DynamicObject> dimensions = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            if (!hideDims.contains(row.getString("number"))) {
                dimensions.add(row);
            }
        }
        return dimensions;
    }

    /**
     * Builds the dimension tree (cached for the search under dimTreeCache) and opens the dimension
     * that clickTime names: the first one, the newest one, or the one in focus.
     */
    public void initDimensionTree(EnumTime clickTime) {
        dimInfo = getDimManagerInfo();
        List<DynamicObject> dimensions = queryDimensions(dimInfo.getModelId());
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("维度", "BaseDimensionManager_0", "epm-eb-formplugin"));
        for (DynamicObject dimension : dimensions) {
            TreeNode node = new TreeNode("root", dimension.getString("id"), dimension.getString("name"), dimension);
            // The long text joins number and name; a dimension numbered "D1" and named "Sales"
            // shows "D1@Sales".
            node.setLongText(String.format("%s@%s", dimension.getString("number"), dimension.getString("name")));
            root.addChild(node);
        }
        TreeView dimTree = this.getControl(DIM_TREE);
        dimTree.deleteAllNodes();
        dimTree.addNode(root);
        dimTree.expand("root");
        // The tree is cached even when it has no dimensions, so the search always finds a cached
        // tree.
        getPageCache().put(CACHE_DIM_TREE, SerializationUtils.serializeToBase64(root));
        // With no dimensions the state is still cached, but no member tree is loaded.
        if (dimensions.isEmpty()) {
            cacheDimManagerInfo();
            return;
        }
        DynamicObject focus = dimensions.get(0);
        if (clickTime == EnumTime.B) {
            // The newest dimension is taken to be the one with the largest id. get() cannot fail
            // here because the list is not empty.
            focus = dimensions.stream().max((a, b) -> Long.compare(a.getLong("id"), b.getLong("id"))).get();
        } else if (clickTime == EnumTime.C) {
            // The dimension in focus is kept if it is still shown. Otherwise the focus falls back
            // to the first dimension.
            long current = dimInfo.getDimensionId();
            focus = dimensions.stream().filter(d -> d.getLong("id") == current).findFirst().orElse(focus);
        }
        // Written before the click, because treeNodeClick re-reads the state from the page cache.
        cacheDimManagerInfo();
        dimTree.focusNode(root.getTreeNode(focus.getString("id"), 20));
        // The page handles this as a click on that node: the member tree, buttons and links follow
        // the focused dimension.
        dimTree.treeNodeClick("root", focus.getString("id"));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The state is re-read on each request; the field does not carry over between requests.
        dimInfo = getDimManagerInfo();
        String treeKey = ((Control) evt.getSource()).getKey();
        String nodeId = String.valueOf(evt.getNodeId());
        // The root is only the title node and stands for no dimension.
        if ("root".equals(nodeId)) {
            return;
        }
        Map<String, Object> focusNode = new HashMap<>(4);
        focusNode.put("id", nodeId);
        focusNode.put("parentid", evt.getParentNodeId());
        // Any tree other than dimtree is handled as the view tree.
        if (DIM_TREE.equals(treeKey)) {
            dimTreeNodeClick(evt, dimInfo, focusNode);
        } else {
            viewTreeNodeClick(evt, dimInfo, focusNode);
        }
        // The focus is set first, because the member tree and the buttons are built from it. The
        // state is cached last so the new focus persists.
        initMemberTree();
        setBtnVisible(dimInfo);
        setHyperLink(dimInfo.getViewId());
        cacheDimManagerInfo();
    }

    /** A dimension was chosen: it comes into focus with no view and no member. */
    protected void dimTreeNodeClick(TreeNodeEvent evt, DimManagerInfo dimInfo, Map<String, Object> focusNode) {
        // The node id is the dimension id set in initDimensionTree. The view and member are reset
        // to 0, and the cut and search caches are cleared because they refer to the previous
        // dimension's members.
        dimInfo.setDimension(Long.parseLong(focusNode.get("id").toString()));
        dimInfo.setView(0L);
        dimInfo.setMember(0L);
        clearCutCache();
        clearSearchCache();
        setLabelName(ResManager.loadResFormat("%1维度成员", "BaseDimensionManager_1", "epm-eb-formplugin", dimInfo.getDimension().getName()));
    }

    /** A view was chosen (the page sets it in focus); the member no longer is. */
    protected void viewTreeNodeClick(TreeNodeEvent evt, DimManagerInfo dimInfo, Map<String, Object> focusNode) {
        dimInfo.setMember(0L);
        clearCutCache();
        clearSearchCache();
    }

    /** Sets the text of the member tree's title. */
    protected void setLabelName(String name) {
        setLabelName(LABEL_MEMBER, name);
    }

    protected void setLabelName(String labelKey, String name) {
        Label label = this.getControl(labelKey);
        label.setText(name);
    }

    /** The member entity the member tree reads: the view members when a view is chosen. */
    private String getMemberEntity(DimManagerInfo dimInfo) {
        // ChangeType reads its own member model even when a view is chosen, matching the inView
        // rule in getAction.
        if (IDUtils.isNotNull(dimInfo.getViewId()) && !isChangeType(dimInfo)) {
            return "eb_viewmember";
        }
        return dimInfo.getDimension().getMembermodel();
    }

    /** Loads the member tree of the dimension (or view) in focus. */
    protected void initMemberTree() {
        dimInfo = dimInfo == null ? getDimManagerInfo() : dimInfo;
        // With no dimension in focus, the member tree is left as it is, not emptied.
        if (IDUtils.isNull(dimInfo.getDimensionId())) {
            return;
        }
        QFBuilder builder = getQueryMemberBuilder(dimInfo);
        DynamicObjectCollection members = QueryServiceHelper.query(getMemberEntity(dimInfo), getSelectFields(dimInfo),
                builder.toArray(), "level,dseq");
        fillMemberTree(members);
    }

    private void fillMemberTree(DynamicObjectCollection members) {
        // The loaded ids are cached so that queryTreeNodeChildren can extend the set instead of
        // replacing it.
        Set<Long> loaded = new LinkedHashSet<>(members.size());
        for (DynamicObject member : members) {
            loaded.add(member.getLong("id"));
        }
        getPageCache().put(CACHE_LOADED_MEMBERS, SerializationUtils.serializeToBase64(new ArrayList<>(loaded)));
        // Old rows are deleted first, so the entry holds only this load.
        getModel().deleteEntryData(MEMBER_TREE);
        TreeEntryEntityUtils.fillTreeEntryEntityUserSeq(getModel(), members, Arrays.asList(getProperties(dimInfo)), true);
        getView().updateView(MEMBER_TREE);
    }

    /** The members of the dimension in focus; subclasses narrow it by view and permission. */
    protected QFBuilder getQueryMemberBuilder(DimManagerInfo dimInfo) {
        QFBuilder builder = new QFBuilder("model", "=", dimInfo.getModelId());
        builder.add("dimension", "=", dimInfo.getDimensionId());
        return builder;
    }

    /** The direct children of a member of the dimension in focus. */
    protected QFBuilder getQueryChildrenBuilder(DimManagerInfo dimInfo, DynamicObject parent) {
        QFBuilder builder = new QFBuilder("model", "=", dimInfo.getModelId());
        builder.add("dimension", "=", dimInfo.getDimensionId());
        builder.add("parent", "=", parent.getLong("id"));
        return builder;
    }

    protected String getSelectFields(DimManagerInfo dimInfo) {
        // LinkedHashSet drops properties that repeat the base fields; with number and name the
        // result stays "id,number,name,parent,level,dseq,isleaf".
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("id", "number", "name", "parent", "level", "dseq", "isleaf"));
        fields.addAll(Arrays.asList(getProperties(dimInfo)));
        return String.join(",", fields);
    }

    /** The member properties the member tree shows. */
    protected String[] getProperties(DimManagerInfo dimInfo) {
        return new String[]{"number", "name"};
    }

    /**
     * Expanding a member row of a partly loaded tree (a large dimension shows its first levels
     * only) loads the member's children.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        dimInfo = dimInfo == null ? getDimManagerInfo() : dimInfo;
        Object rowKey = evt.getRowKey();
        if (rowKey == null) {
            return;
        }
        // A row key outside the entry's current rows is ignored.
        int row = Integer.parseInt(rowKey.toString());
        if (row < 0 || row >= getModel().getEntryRowCount(MEMBER_TREE)) {
            return;
        }
        DynamicObject parent = getModel().getEntryRowEntity(MEMBER_TREE, row);
        String cached = getPageCache().get(CACHE_LOADED_MEMBERS);
        // With no cache, the loaded set starts empty.
        List<Long> loaded = cached == null ? new ArrayList<>(16) : (List<Long>) SerializationUtils.deSerializeFromBase64(cached);
        String entity = getMemberEntity(dimInfo);
        DynamicObjectCollection children = QueryServiceHelper.query(entity, "id",
                getQueryChildrenBuilder(dimInfo, parent).toArray());
        Set<Long> ids = new LinkedHashSet<>(loaded);
        boolean added = false;
        for (DynamicObject child : children) {
            // If every child is already loaded, added stays false and nothing is reloaded.
            added |= ids.add(child.getLong("id"));
        }
        if (!added) {
            return;
        }
        DynamicObjectCollection members = QueryServiceHelper.query(entity, getSelectFields(dimInfo),
                new QFilter[]{new QFilter("id", "in", ids)}, "level,dseq");
        fillMemberTree(members);
    }

    /** The id of the member row in focus in the member tree, 0 when none is. */
    protected long getSelectMemberId() {
        // A row index that is missing or no longer in range gives 0, meaning no member.
        int row = getModel().getEntryCurrentRowIndex(MEMBER_TREE);
        if (row < 0 || row >= getModel().getEntryRowCount(MEMBER_TREE)) {
            return 0L;
        }
        return getModel().getEntryRowEntity(MEMBER_TREE, row).getLong("id");
    }

    /** Reloads the member tree, keeping the member in focus when it is still there. */
    public void refreshMember() {
        dimInfo = getDimManagerInfo();
        initMemberTree();
        // Focus is restored only when a member was in focus. forceMember does nothing if that
        // member is no longer loaded.
        if (IDUtils.isNotNull(dimInfo.getMemberId())) {
            forceMember(dimInfo);
        }
    }

    /** Puts the focus on the member of dimInfo: its ancestors expanded and its row selected. */
    public void forceMember(DimManagerInfo dimInfo) {
        long memberId = dimInfo.getMemberId();
        int count = getModel().getEntryRowCount(MEMBER_TREE);
        for (int row = 0; row < count; row++) {
            if (getModel().getEntryRowEntity(MEMBER_TREE, row).getLong("id") == memberId) {
                TreeEntryGrid memberTree = this.getControl(MEMBER_TREE);
                memberTree.expandOne(TreeEntryEntityUtils.focus(getModel(), row));
                memberTree.selectRows(row);
                return;
            }
        }
    }

    /** Drops what the page and the model's structure cache hold of the members after a change. */
    public void clearCache() {
        // Cut and search results refer to members as they were before the change.
        clearSearchCache();
        clearCutCache();
        dimInfo = dimInfo == null ? getDimManagerInfo() : dimInfo;
        if (dimInfo != null) {
            // Removing the model from ModelCacheContext makes later cache lookups rebuild it from
            // the changed members.
            ModelCacheContext.removeModel(dimInfo.getModelId());
        }
    }

    protected void clearSearchCache() {
        getPageCache().remove("searchResult");
        getPageCache().remove("currentFocus");
    }

    protected void clearCutCache() {
        getPageCache().remove("cutMemberIds");
        getPageCache().remove("cutViewMemberIds");
    }

    /** Dimensions the page does not show. */
    protected Set<String> getHideDims() {
        return Collections.emptySet();
    }

    /** The operation buttons a dimension of this member entity offers. */
    protected String[] getOperateKeys(String entityNumber) {
        return getOperateAllKeys();
    }

    /** Every operation button of the page. */
    protected String[] getOperateAllKeys() {
        return new String[]{BTN_ADD_MEMBER, BTN_DEL_MEMBER, BTN_CUT, BTN_PASTE, "btn_up", "btn_down", "btn_sort",
                "btn_export", "btn_import", "btn_sysimport", "btn_relation", "btn_addperiod", "btn_customproperty",
                "btn_adddim", "btn_editdim", "btn_deldim", "btn_addview", "btn_editview", "btn_copyview", "btn_delview"};
    }

    /** Shows the buttons the dimension in focus offers and hides the others. */
    protected void setBtnVisible(DimManagerInfo dimInfo) {
        // Buttons are chosen by the member model of the dimension in focus. Every other operation
        // button is hidden.
        Set<String> offered = new HashSet<>(Arrays.asList(getOperateKeys(dimInfo.getDimension().getMembermodel())));
        for (String key : getOperateAllKeys()) {
            getView().setVisible(offered.contains(key), key);
        }
    }

    /** Member numbers link to the member's edit page. */
    protected void setHyperLink(Long viewId) {
        TreeEntryGrid memberTree = this.getControl(MEMBER_TREE);
        // hyperLinkClick acts only on clicks in this number column.
        memberTree.setColumnProperty("number", "ln", true);
    }

    public boolean isChangeType(DimManagerInfo dimInfo) {
        return SysDimensionEnum.ChangeType.getNumber().equals(dimInfo.getDimension().getNumber());
    }

    public boolean isEntity(DimManagerInfo dimInfo) {
        return SysDimensionEnum.Entity.getNumber().equals(dimInfo.getDimension().getNumber());
    }

    /** The internal company (intercompany entity) dimension. */
    public boolean isICEntity(DimManagerInfo dimInfo) {
        return SysDimensionEnum.InternalCompany.getNumber().equals(dimInfo.getDimension().getNumber());
    }

    /** A dimension too large to show at once: it shows its first two levels and loads on expand. */
    protected boolean isVirtual(DimManagerInfo dimInfo) {
        QFilter[] filters = new QFilter[]{new QFilter("model", "=", dimInfo.getModelId()),
                new QFilter("dimension", "=", dimInfo.getDimensionId())};
        // Counts all the dimension's members: 2001 makes the dimension large, 2000 does not.
        return QueryServiceHelper.query(dimInfo.getDimension().getMembermodel(), "id", filters).size() > VIRTUAL_MEMBER_COUNT;
    }

    /**
     * The members of the dimension in focus the user may read (with their ancestors, so the tree
     * holds together); for a large dimension only those of the first two levels.
     */
    protected Set<Long> getBaseViewHasPermMemberIds(DimManagerInfo dimInfo, boolean isVirtual) {
        // A null permission set is read as no restriction, and every queried member is kept.
        Set<Long> permIds = DimMembPermHelper.getPermMembIds(dimInfo.getDimension().getNumber(), dimInfo.getModelId(),
                0L, DimMembPermType.READ, true);
        QFBuilder builder = new QFBuilder("model", "=", dimInfo.getModelId());
        builder.add("dimension", "=", dimInfo.getDimensionId());
        if (isVirtual) {
            // A large dimension only considers levels 1 and 2.
            builder.add("level", "in", new int[]{1, 2});
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(dimInfo.getDimension().getMembermodel(), "id,parent", builder.toArray());
        Map<Long, Long> parents = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            parents.put(row.getLong("id"), row.getLong("parent"));
        }
        Set<Long> ids = new HashSet<>(16);
        for (Long id : parents.keySet()) {
            if (permIds != null && !permIds.contains(id)) {
                continue;
            }
            Long current = id;
            // Walking up adds a member's ancestors even without read permission, so the tree holds
            // together. The walk stops at parent 0, at a parent outside the queried rows, or at an
            // id already added, so shared ancestors are walked once. For example, readable 12 with
            // parent 5, and 5 with parent 1, gives {12, 5, 1}.
            while (current != null && current != 0L && ids.add(current)) {
                current = parents.get(current);
            }
        }
        return ids;
    }

    @Override
    public void search(SearchEnterEvent evt) {
        dimInfo = getDimManagerInfo();
        doSearch(evt);
        cacheDimManagerInfo();
    }

    /** Runs the search the page offers for the search box of the event. */
    void doSearch(SearchEnterEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Clicks on other controls were already handled by super.
        if (!Arrays.asList(getOperateAllKeys()).contains(key)) {
            return;
        }
        dimInfo = getDimManagerInfo();
        // the actions work on the member row in focus
        long selectMemberId = getSelectMemberId();
        // With no row in focus, the member from the earlier state stays in focus.
        if (IDUtils.isNotNull(selectMemberId)) {
            dimInfo.setMember(selectMemberId);
            // Written back before the action runs, so a re-read of the page state during the
            // action sees this member.
            cacheDimManagerInfo();
        }
        executeAction(key);
        // Written again because the action may have changed the focus.
        cacheDimManagerInfo();
    }

    /** The action behind an operation button (or the member edit link), or null for other keys. */
    @Override
    protected IAction getAction(String key, DimManagerInfo dimInfo) {
        // Same rule as getMemberEntity: ChangeType never counts as working in a view.
        boolean inView = IDUtils.isNotNull(dimInfo.getViewId()) && !isChangeType(dimInfo);
        IAction action;
        switch (key) {
            case BTN_ADD_MEMBER:
                // Actions from ActionFactory are returned as they are, without setActionKey.
                return ActionFactory.getAction(DimMembActionEnum.ADDCHILD, getView(), this, getModel(), getPageCache(), dimInfo);
            case BTN_DEL_MEMBER:
                return ActionFactory.getAction(DimMembActionEnum.DELETE, getView(), this, getModel(), getPageCache(), dimInfo);
            case BTN_CUT:
                if (!inView) {
                    return ActionFactory.getAction(DimMembActionEnum.CUT, getView(), this, getModel(), getPageCache(), dimInfo);
                }
                action = new ViewMemberCutAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case BTN_PASTE:
                action = inView ? new ViewMemberPasteAction(getView(), this, getModel(), getPageCache(), dimInfo)
                        : new MemberPasteAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "btn_up":
                action = new MemberUpAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "btn_down":
                action = new MemberDownAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "btn_sort":
                action = new MemberSortAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "btn_export":
                action = new MemberExportAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "btn_import":
                action = new MemberFileImportAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "btn_sysimport":
                action = new MemberSysImportAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "btn_relation":
                action = new MemberRelationAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "btn_addperiod":
                action = new MemberAddPeriodAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "btn_customproperty":
                action = new MemberCustomPropertyAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "btn_editmember":
                action = inView ? new ViewMemberEditAction(getView(), this, getModel(), getPageCache(), dimInfo)
                        : new MemberEditAction(getView(), this, getModel(), getPageCache(), dimInfo);
                // The edit link is not an operation button, so it is given the EDIT permission key
                // explicitly.
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
            case "btn_adddim":
                action = new DimAddNewAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "btn_editdim":
                action = new DimEditAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "btn_deldim":
                action = new DimDeleteAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "btn_addview":
                action = new ViewAddNewAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "btn_editview":
                action = new ViewEditAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "btn_copyview":
                action = new ViewCopyAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            case "btn_delview":
                action = new ViewDeleteAction(getView(), this, getModel(), getPageCache(), dimInfo);
                break;
            default:
                // Unknown keys give null, with no action and no action key.
                return null;
        }
        action.setActionKey(key);
        return action;
    }

    /** A member number opens the member's edit page (the view member's when a view is chosen). */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the number column opens the edit page.
        if (!"number".equals(evt.getFieldName())) {
            return;
        }
        dimInfo = getDimManagerInfo();
        DynamicObject row = getModel().getEntryRowEntity(MEMBER_TREE, evt.getRowIndex());
        dimInfo.setMember(row.getLong("id"));
        cacheDimManagerInfo();
        // The edit goes through executeAction, like the buttons, with the member of the clicked
        // row in focus.
        executeAction("btn_editmember");
        cacheDimManagerInfo();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    /** Closing an add, edit or import page reloads what it changed. */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Closing pages that were opened without an action id needs no reload.
        if (actionId == null) {
            return;
        }
        switch (actionId) {
            case "addDimCloseBack":
                // B puts the newly added dimension, the one with the largest id, in focus; C keeps
                // the edited dimension in focus.
                initDimensionTree(EnumTime.B);
                break;
            case "editDimCloseBack":
                initDimensionTree(EnumTime.C);
                break;
            case "refreshMemberCloseBack":
                // The caches are dropped before the reload, so the reloaded tree and the later
                // model lookups reflect the change.
                clearCache();
                refreshMember();
                break;
            default:
                break;
        }
    }
}

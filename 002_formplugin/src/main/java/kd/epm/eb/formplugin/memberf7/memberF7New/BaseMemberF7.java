/*
 * Backs a member-picker dialog that shows one dimension's members as a tree and lets the user
 * choose a dimension view. On creation it reads a serialized BaseDataInfo from the form's custom
 * parameters, then fills and restricts the view field, queries the members, builds a TreeNode
 * hierarchy and caches it in the page cache. The baseInfo field, the simple-name flag and several
 * page-cache keys are shared state, and changing the view or business model field rebuilds the
 * tree. updateTree, returnDataToParent, search and queryTreeNodeChildren have empty bodies here,
 * so displaying and returning the selection is not done in this class.
 */
package kd.epm.eb.formplugin.memberf7.memberF7New;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.entity.memberF7.BaseDataInfo;
import kd.epm.eb.common.entity.memberF7.BaseF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

/**
 * Implements the search and tree-expand listener interfaces, but both handlers are empty here and
 * registerListener only wires button clicks.
 */
public class BaseMemberF7 extends AbstractListPlugin implements SearchEnterListener, TreeNodeQueryListener {

    /**
     * 维度视图
     */
    protected static final String CONTROL_DIMVIEW = "dimview";

    /**
     * 业务模型
     */
    protected static final String CONTROL_DATASET = "dataset";

    /**
     * 查找树节点时的层级深度
     */
    protected static int MAX_LEVEL = 20;
    /**
     * 确认
     */
    protected static final String BTN_OK = "btn_sure";
    /**
     * 取消
     */
    protected static final String BTN_CANCEL = "btn_cancel";
    /**
     * 搜索控件
     */
    protected static final String CONTROL_SEARCH = "search";

    /**
     * 上一个搜索结果
     */
    protected static final String BTN_PREVIOUS = "previous";

    /**
     * 下一个搜索结果
     */
    protected static final String BTN_NEXT = "next";

    /**
     * 当前定位ID
     */
    protected static final String CACHE_CURRENTFOCUSID = "currentFocusId";

    /**
     * 搜索结果缓存
     */
    protected static final String CACHE_SEARCHRESULT = "searchResult";

    /**
     * 是否懒加载
     */
    protected static final String CACHE_LAZY_LOAD = "isLazyLoad";

    /**
     * 冗余一个树全部节点数据，用于树上下文改变时的快速构造
     */
    protected static final String CACHE_WHOLE_TREE = "wholeTreeCache";

    /**
     * 缓存维度信息
     */
    protected static final String CACHE_BASE_INFO = "baseInfoCache";

    /**
     * 全成员根节点虚拟ID
     */
    protected static final String ALL_ROOT_ID = "ID-9527";

    /**
     * Page-cache key for the serialized list of account ids taken from control rules;
     * queryAccountMember writes it and initAccountMemberTree clears it before each rebuild.
     */
    protected static final String ACCOUNT_IDS = "accountIds";

    /**
     * 基础维度信息
     */
    protected BaseDataInfo baseInfo;

    /**
     * 简称字段
     */
    protected static final String SIMPLE_NAME = "simplename";
    /**
     * Starts true and is cleared by setDefaultValue when the dimension needs no short name; it
     * decides whether simplename is selected, copied into node data and shown on the form.
     */
    protected boolean isShowSimpleNameFiled = true;

    @Override
    public void registerListener(EventObject e) {
        // Only the two search-navigation buttons and the confirm and cancel buttons get click
        // listeners; other controls are not registered here.
        addClickListeners(new String[]{BTN_PREVIOUS, BTN_NEXT, BTN_OK, BTN_CANCEL});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Must run first: it throws when no dimension info was passed, and it assigns baseInfo,
        // which every later step reads.
        checkDataTure();

        // Runs before the tree is built so that getSelectFields and createNode already see the
        // final simple-name flag.
        setDefaultValue();

        // Reads the view value that setDefaultValue just wrote, so these two calls cannot swap.
        setDimViewOrDataSetStyle();

        initMemberTree();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The flag was set during creation, so the field is hidden here once the form data is
        // bound.
        if (!isShowSimpleNameFiled) {
            getView().setVisible(false, SIMPLE_NAME);
        }

        // isNewEbForm comes from the parent plugin; when it returns true the view can no longer be
        // changed.
        if (isNewEbForm()) {
            this.getView().setEnable(false, CONTROL_DIMVIEW);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            returnDataToParent();
        } else if (BTN_CANCEL.equals(key)) {
            this.getView().close();
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String key = ((Control) e.getSource()).getKey();

        // Cancelling the post-back when the view or business model field is cleared keeps the old
        // value, so propertyChanged never rebuilds the tree with an empty selection.
        if ((CONTROL_DIMVIEW.equals(key) || CONTROL_DATASET.equals(key)) && e.getValue() == null) {
            e.setCancel(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();

        // getBaseDataInfo returns the existing field when it is set, so this normally re-reads the
        // same object rather than the cached copy.
        baseInfo = getBaseDataInfo();
        if (CONTROL_DIMVIEW.equals(key)) {

            Object value = getModel().getValue(CONTROL_DIMVIEW);
            // For ChangeType the member entity is not switched; its members are narrowed by view
            // through the filters in getQfilters instead.
            if (value != null && !isChangeType(baseInfo.getDimNumber())) {
                DynamicObject view = (DynamicObject) value;
                String source = view.getString("source");
                // A view whose source is "1" is the base view and reads members from the
                // dimension's own tree entity; any other source reads from eb_viewmember filtered
                // by this view.
                if ("1".equals(source)) {
                    baseInfo.setMemberKey(SysDimensionEnum.getMemberTreemodelByNumber(baseInfo.getDimNumber()));
                    baseInfo.setBaseView(true);
                } else {
                    baseInfo.setMemberKey("eb_viewmember");
                    baseInfo.setBaseView(false);
                }
                baseInfo.setViewId(view.getLong("id"));

                // The updated info is written to the page cache so that getBaseDataInfo can
                // rebuild it when the baseInfo field is null.
                cacheBaseInfo();
            }

            // The tree is rebuilt whether or not baseInfo changed, including when the new value is
            // null.
            initMemberTree();
        } else if (CONTROL_DATASET.equals(key)) {

            initMemberTree();
        }
    }

    /**
     * Empty hook for the confirm button; nothing is returned to the caller from this class.
     */
    protected void returnDataToParent() {
    }

    @Override
    public void search(SearchEnterEvent evt) {
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
    }

    /**
     * Throws a business exception both when the baseDataInfo parameter is absent and when its
     * dimension id or model id is 0.
     */
    private void checkDataTure() {
        String baseDataInfo = (String) this.getView().getFormShowParameter().getCustomParam("baseDataInfo");
        if (baseDataInfo == null) {
            throw new KDBizException(ResManager.loadKDString("未找到相关维度信息", "BaseMemberF7_0", "epm-eb-formplugin"));

        }
        baseInfo = (BaseDataInfo) SerializationUtils.deSerializeFromBase64(baseDataInfo);

        if (0 == baseInfo.getDimId() || 0 == baseInfo.getModelId()) {
            throw new KDBizException(ResManager.loadKDString("未找到相关维度信息", "BaseMemberF7_0", "epm-eb-formplugin"));

        }
    }

    protected void setDefaultValue() {

        // Puts the view id passed in by the caller into the view field; the style step and the
        // member filters later read it back from the model.
        getModel().setValue(CONTROL_DIMVIEW, baseInfo.getViewId());

        if (!isNeedShowSimpleName())
            isShowSimpleNameFiled = false;
    }


    /**
     * 维度视图或者业务模型
     */
    protected void setDimViewOrDataSetStyle() {
        IDataModel dataModel = this.getModel();
        IFormView formView = getView();

        // Handles exactly one of five cases in order: no view hides the field; forced disabling
        // locks it; ChangeType restricts choices to this model and dimension; an enabled analysis
        // view restricts choices to the sibling views from queryAllViewIds; otherwise the field is
        // locked.
        BasedataEdit dimView = (BasedataEdit) this.getControl(CONTROL_DIMVIEW);
        List<QFilter> qFilters = new ArrayList<QFilter>(2);
        Object object = dataModel.getValue(CONTROL_DIMVIEW);
        if (null == object) {
            formView.setVisible(Boolean.FALSE, CONTROL_DIMVIEW);
        } else if (getF7Parameter().isForceDisableView()) { // 强制禁用视图
            formView.setEnable(Boolean.FALSE, CONTROL_DIMVIEW);
        } else if (isChangeType(baseInfo.getDimNumber())) {
            qFilters.add(new QFilter("model", "=", baseInfo.getModelId()));
            qFilters.add(new QFilter("dimension", "=", baseInfo.getDimId()));

            dimView.setQFilters(qFilters);
        } else if (isEnableView(baseInfo, getF7Parameter())) {
            qFilters.add(new QFilter("id", "in", queryAllViewIds(baseInfo)));

            dimView.setQFilters(qFilters);
        } else {
            formView.setEnable(Boolean.FALSE, CONTROL_DIMVIEW);
        }
    }

    private TreeNode getVirtualRoot(TreeNode root) {

        // Only when the isNeedVar parameter passes the template-variable check is the dimension
        // root wrapped in an extra node with the fixed virtual id; otherwise the real root stays
        // on top.
        if (!TemplateVarCommonUtil.checkIsVar((String) getView().getFormShowParameter().getCustomParam("isNeedVar"), "")) {
            return root;
        }

        TreeNode allRoot = new TreeNode("", ALL_ROOT_ID, "allRoot");
        allRoot.addChild(root);

        return allRoot;
    }

    /**
     * 初始化成员树
     */
    protected void initMemberTree() {
        // Page-cache flag for lazy loading: "1" when there are more than 20 entries including the
        // root, so 21 members give "1" and 20 give "0".
        Map<String, TreeNode> members = queryMember();
        getPageCache().put(CACHE_LAZY_LOAD, members.size() > 20 ? "1" : "0");

        // Relies on the root being the first map entry; queryMember always inserts it first, or
        // throws before returning, so next() always has a value.
        TreeNode virtualRoot = getVirtualRoot(members.entrySet().iterator().next().getValue());
        TreeNode root = bulidTree(members, virtualRoot);

        // 缓存整颗树
        getPageCache().put(CACHE_WHOLE_TREE, SerializationUtils.serializeToBase64(root));
        // 更新树
        updateTree(root);
    }

    /**
     * 查询全部成员
     */
    protected Map<String, TreeNode> queryMember() {
        // Builds an insertion-ordered map from id to node: root first, then the queried members,
        // then any analysis-view virtual members.
        List<QFilter> qfilters = getQfilters();
        String seleectFileds = getSelectFields();

        Map<String, TreeNode> members = new LinkedHashMap<>(16);
        // If the member query returns the root row again, put keeps its first position in the map
        // but replaces the node with the freshly built one.
        TreeNode memberRoot = getMemberRoot(seleectFileds);
        members.put(memberRoot.getId(), memberRoot);
        // drcrdirect is added only after the root query, because getMemberRoot appends it to its
        // own copy of the field list.
        if (SysDimensionEnum.Account.getNumber().equals(baseInfo.getDimNumber())) {
            seleectFileds += ",drcrdirect";
        }
        // Sorting by level, dseq and number makes children join their parents in that order, which
        // becomes the sibling order in bulidTree.
        DynamicObjectCollection query = QueryServiceHelper.query(baseInfo.getMemberKey(),
                seleectFileds, qfilters.toArray(new QFilter[0]), "level, dseq, number");

        // Runs before the null check below and receives the query result together with the
        // isNeedVar and onlySingle parameters.
        TemplateVarUtil.addVar2TreeEntryRoot((String) getView().getFormShowParameter().getCustomParam("isNeedVar"), baseInfo.getModelId(),
                baseInfo.getDimNumber(), query, (String) getView().getFormShowParameter().getCustomParam("onlySingle"));

        if (query != null) {
            for (DynamicObject object : query) {
                members.put(object.getString("id"), createNode(object));
            }
        }

        // 处理分析视图虚拟成员
        if (getF7Parameter().isNeedAddVirtualMember()) { // 开关
            // Looks up the analysis views that use this model, view and dimension, then loads the
            // view members of those views.
            Set<Long> analyseView = DimensionViewServiceHelper.queryAnalyseViewIdByUse(baseInfo.getModelId(), baseInfo.getViewId(), baseInfo.getDimId());
            QFilter qFilter = new QFilter("model", "=", baseInfo.getModelId()).and(new QFilter("view", "in", analyseView));
            DynamicObjectCollection viewMembers = QueryServiceHelper.query("eb_viewmember", "id,number,name,aggoprt,level,parent,isleaf,longnumber, memberid", qFilter.toArray(), "level,dseq");

            // 过滤出有效的分析视图虚拟成员
            List<DynamicObject> virtualMembers = filterVirtualViewMember(viewMembers);

            Set<Long> addVirtualMemberIds = new HashSet<>(16);
            // A null optional-number list means no filtering; otherwise only virtual members whose
            // number is in the list are added and remembered.
            boolean isNeedFilterOptionalMember = getF7Parameter().getOptionalNumber() != null;
            Set<String> optionalNumberSet = new HashSet<>(16);
            if (isNeedFilterOptionalMember) {
                optionalNumberSet = new HashSet<>(getF7Parameter().getOptionalNumber());
            }
            for (DynamicObject virtualMember : virtualMembers) { //过滤分析视图虚拟成员
                //在需要过滤的原成员列表内才加入ID
                if (isNeedFilterOptionalMember && !optionalNumberSet.contains(virtualMember.getString("number"))) {
                    continue;
                }
                addVirtualMemberIds.add(virtualMember.getLong("id"));
                TreeNode node = createNode(virtualMember);
                // Parent id "0" is set by hand; in bulidTree any node whose parent id is not a key
                // in the map is attached under the member root.
                node.setParentid("0");
                members.put(virtualMember.getString("id"), node);
            }
            // The ids of the added virtual members are stored so that getAddVirtualMemberIds can
            // read them in a later request.
            getView().getPageCache().put("addVirtualMemberIds", SerializationUtils.serializeToBase64(addVirtualMemberIds));
        }

        return members;
    }

    protected Set<Long> getAddVirtualMemberIds(){
        // Returns an empty set when no virtual members were cached, for example when the switch
        // was off.
        Set<Long> addVirtualMemberIds =  new HashSet<>(16);
        String addVirtualMemberIdsCache = getView().getPageCache().get("addVirtualMemberIds");
        if (addVirtualMemberIdsCache != null)
            addVirtualMemberIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(addVirtualMemberIdsCache);
        return addVirtualMemberIds;
    }
    /**
     * 过滤分析视图虚拟成员：
     * 基础视图时返回原始虚拟成员，
     * 否则返回关联了原始虚拟成员的视图成员
     *
     * @param viewMembers 分析视图成员
     */
    private List<DynamicObject> filterVirtualViewMember(DynamicObjectCollection viewMembers) {

        // Collects the memberid of every view member, keeps those whose source is analysis view,
        // and returns base-dimension rows or view rows depending on the view type. Example: view
        // members pointing at members 5 and 7, where only 7 is an analysis-view member, leave only
        // the row for 7 in a non-base view.
        List<DynamicObject> afterFilterVirtualMembers = new ArrayList<>();

        Set<Long> memberIds = new HashSet<>(16);
        viewMembers.forEach(e -> {
            memberIds.add(e.getLong("memberid"));
        });

        // 查询原始*号虚拟成员
        QFilter qFilter = new QFilter("id", "in", memberIds);
        QFilter qFilter1 = new QFilter("membersource", "=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        // 动态模型标识
        DynamicObject query = QueryServiceHelper.queryOne("epm_dimension", "membermodel", new QFilter("model", "=", baseInfo.getModelId())
                .and(new QFilter("number", "=", baseInfo.getDimNumber())).toArray());
        // With no epm_dimension row for this model and dimension number, the member entity is
        // unknown and an empty list is returned.
        if (query == null) {
            return afterFilterVirtualMembers;
        }

        // 原始分析视图虚拟成员 关联的 原始成员id
        Set<String> relVirtualMemberIds = new HashSet<>(16);
        // The entity to query is taken at run time from the dimension's membermodel value, and id
        // is aliased as memberid so the rows match the view-member layout.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("filterVirtualViewMember",
                query.getString("membermodel"), "id,number,name,aggoprt,level,parent,isleaf,longnumber, id as memberid", new QFilter[]{qFilter, qFilter1}, "level,dseq");
        if (!dynamicObjects.isEmpty()) {

            for (DynamicObject object : dynamicObjects) {
                relVirtualMemberIds.add(object.getString("id"));
            }
        }

        // 基础视图直接使用原始虚拟成员
        if (isBaseView()) {
            // In the base view the original dimension rows are returned, so their ids are
            // dimension member ids rather than view member ids.
            afterFilterVirtualMembers.addAll(dynamicObjects);
        } else {
            viewMembers.forEach(e -> {
                // Ids are compared as strings on both sides, because the set was filled with
                // getString.
                if (relVirtualMemberIds.contains(e.getString("memberid"))) {
                    afterFilterVirtualMembers.add(e);
                }
            });
        }
        return afterFilterVirtualMembers;
    }

    /**
     * 查询根节点
     *
     * @param seleectFileds 查询字段
     */
    protected TreeNode getMemberRoot(String seleectFileds) {
        // The root is the single level-1 member of this model and dimension, and also of the
        // selected view when it is not the base view.
        QFBuilder qfBuilder = new QFBuilder("model", "=", baseInfo.getModelId());
        qfBuilder.add("dimension", "=", baseInfo.getDimId());

        if (!isBaseView()) {
            qfBuilder.add("view", "=", baseInfo.getViewId());
        }
        qfBuilder.add("level", "=", 1);

        if (SysDimensionEnum.Account.getNumber().equals(baseInfo.getDimNumber())) {
            seleectFileds += ",drcrdirect";
        }
        DynamicObject object = QueryServiceHelper.queryOne(baseInfo.getMemberKey(), seleectFileds, qfBuilder.toArray());
        if (object == null) {
            // Before throwing, the view and allchilden fields are disabled, so the user cannot
            // trigger another rebuild on the same bad data.
            getView().setEnable(false, CONTROL_DIMVIEW, "allchilden");
            throw new KDBizException(ResManager.loadKDString("数据错误，未找到根节点，请检查数据。", "BaseMemberF7_1", "epm-eb-formplugin"));

        }
        TreeNode node = createNode(object);
        // Parent id "-1" marks the top member; findParentPath stops there because no node has that
        // id.
        node.setParentid("-1");

        return node;
    }

    protected TreeNode bulidTree(Map<String, TreeNode> members, TreeNode root) {

        // When a virtual wrapper is on top, the real dimension root is its first and only child;
        // otherwise the passed root is the dimension root itself.
        TreeNode memberRoot = ALL_ROOT_ID.equals(root.getId()) ? root.getChildren().get(0) : root;

        for (Map.Entry<String, TreeNode> entry : members.entrySet()) {
            String id = entry.getKey();
            // The root is skipped so it is not attached as a child of itself.
            if (id.equals(memberRoot.getId())) {
                continue;
            }

            TreeNode node = entry.getValue();
            if (id.equals("11")) { // ID为11的节点挂到最外层根节点上
                // The entry with id "11" is attached to the outermost root, which is the virtual
                // wrapper when there is one, instead of its stored parent.
                node.setParentid(root.getId());
                root.addChild(node);
                continue;
            }

            String parentid = node.getParentid();
            TreeNode parentNode = members.get(parentid);

            if (parentNode == null) {
                // Orphans are attached under the dimension root and their parent id is rewritten
                // to match. Example: a member whose parent "42" was filtered out of the query ends
                // up directly under the root.
                node.setParentid(memberRoot.getId());
                memberRoot.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }

        return root;
    }

    /**
     * 更新树
     *
     * @param root 根节点
     */
    protected void updateTree(TreeNode root) {
    }

    /**
     * Copies the queried columns into the node's data map so that later code can read number, long
     * number, level and memberid without another query.
     */
    protected TreeNode createNode(DynamicObject object) {
        String id = object.getString("id");
        String number = object.getString("number");
        String longnumber = object.getString("longnumber");
        String name = object.getString("name");
        String aggoprt = object.getString("aggoprt");
        String parentId = object.getString("parent");
        int level = object.getInt("level");
        boolean isleaf = object.getBoolean("isleaf");
        String memberid = object.getString("memberid");

        TreeNode node = new TreeNode();
        node.setId(id);
        node.setParentid(parentId);
        node.setText(name);
        node.setLeaf(isleaf);

        Map<String, Object> data = new HashMap<String, Object>(16);
        data.put("id", id);
        data.put("number", number);
        data.put("longnumber", longnumber);
        data.put("name", name);
        data.put("aggoprt", aggoprt);
        data.put("parentId", parentId);
        data.put("level", level);
        data.put("isleaf", isleaf);
        data.put("memberid", memberid);

        // Direction is copied only for members whose long number starts with the Account number,
        // so the row must contain drcrdirect; the member queries add it for the Account dimension.
        if (longnumber.startsWith(SysDimensionEnum.Account.getNumber())) {
            data.put("drcrdirect", object.getString("drcrdirect"));
        }

        // The short name is copied only when the flag is on and the row actually has that
        // property, so rows from queries without the column do not fail.
        if (isShowSimpleNameFiled && object.getDataEntityType().getProperties().containsKey(SIMPLE_NAME)) {
            data.put(SIMPLE_NAME, object.getString(SIMPLE_NAME));
        }
        node.setData(data);
        return node;
    }

    /**
     * 构建成员查询过滤条件
     */
    protected List<QFilter> getQfilters() {

        // Starts from a copy of the list filters given to the form, so the form must be opened
        // with a ListShowParameter and added filters do not change the original list.
        List<QFilter> qFilters = new ArrayList<>(((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter().getQFilters());
        baseInfo = getBaseDataInfo();
        String dimNumber = baseInfo.getDimNumber();

        if (baseInfo.isExistBusModel() && isChangeType(dimNumber)) {

            // For ChangeType in a business model both shared rows (view 0) and rows of the
            // selected view are kept. Example: selected view 100 gives view in {0, 100}; with no
            // selection it is {0, 0}.
            qFilters.add(new QFilter("view", "in", new Long[]{0L, getBaseDataEditId(CONTROL_DIMVIEW)}));
        } else if (isEntity(dimNumber)) {

            // Offset entities are excluded; for entity keys starting with bcm_ the flag is read
            // through entitypart.
            qFilters.add(new QFilter(baseInfo.getMemberKey().startsWith("bcm_") ? "entitypart.isoffsetentry" : "isoffsetentry", "=", "0"));
        }

        if ("AuditTrail".equals(dimNumber) && !getF7Parameter().isQueryDecompose()) {
            // Audit-trail members with use 40 are hidden unless the parameter asks for
            // decomposition members.
            qFilters.add(new QFilter("use", "!=", "40"));
        }

        if (!baseInfo.isBaseView() && !(baseInfo.isExistBusModel() && isChangeType(dimNumber))) {

            // Non-base views limit members to the selected view, except in the ChangeType
            // business-model case, which already has its own view filter.
            qFilters.add(new QFilter("view", "=", getBaseDataEditId(CONTROL_DIMVIEW)));
        }

        if (getF7Parameter().isIgnoreEnable()) {
            // Removes every filter on the enable property, so disabled members are listed too.
            qFilters.removeIf(e-> "enable".equalsIgnoreCase(e.getProperty()));
        }
        return qFilters;
    }

    protected boolean isLazyLoad() {
        String cache = getPageCache().get(CACHE_LAZY_LOAD);
        // Any cached value other than "0" means lazy loading, and a missing value means no lazy
        // loading.
        if (cache != null && !"0".equals(cache)) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    protected boolean isBaseView() {
        return getBaseDataInfo().isBaseView();
    }

    protected BaseDataInfo getBaseDataInfo() {

        // The field wins over the cache, so a changed baseInfo is seen here before cacheBaseInfo
        // has stored it.
        if (baseInfo != null)
            return baseInfo;

        String info = getPageCache().get(CACHE_BASE_INFO);

        if (info == null) {
            // Falls back to the original custom parameter when nothing has been cached yet.
            info = (String) this.getView().getFormShowParameter().getCustomParam("baseDataInfo");
        }
        return (BaseDataInfo) SerializationUtils.deSerializeFromBase64(info);
    }

    protected void cacheBaseInfo() {

        getPageCache().put(CACHE_BASE_INFO, SerializationUtils.serializeToBase64(baseInfo));
    }

    protected Long getBaseDataEditId(String key) {
        Object value = getModel().getValue(key);

        if (value == null) {
            // An empty field gives 0, which callers put into view filters as they are.
            return 0L;
        }

        return ((DynamicObject) value).getLong("id");
    }

    protected BaseF7Parameter getF7Parameter() {
        // Deserialized again on every call, so each call returns a new object and changes to it
        // are lost.
        return (BaseF7Parameter) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("f7Parameter"));
    }

    protected String getSelectFields() {

        StringBuilder seleectFileds = new StringBuilder("id,number,name,aggoprt,level,parent,isleaf,longnumber");

        if (isBaseView()) {
            // In the base view id is aliased as memberid, so createNode can read memberid the same
            // way for both kinds of member table.
            seleectFileds.append(", id as memberid");
        } else {
            seleectFileds.append(", memberid");
        }

        if (isShowSimpleNameFiled) {
            seleectFileds.append("," + SIMPLE_NAME);
        }

        return seleectFileds.toString();
    }

    /**
     * Collects the focus id and then each ancestor id, from the node upward, stopping at an empty
     * id, at an id not found within MAX_LEVEL levels, or at the virtual root. Example: C under B
     * under root A gives [C, B, A], since A's parent "-1" is not found.
     */
    protected List<String> findParentPath(TreeNode root, String focusId, List<String> parentPath) {

        if (StringUtils.isNotEmpty(focusId)) {

            TreeNode node = root.getTreeNode(focusId, MAX_LEVEL);

            if (node != null && !ALL_ROOT_ID.equals(node.getId())) {

                parentPath.add(node.getId());
                findParentPath(root, node.getParentid(), parentPath);
            }
        }

        return parentPath;
    }

    private Set<Object> queryAllViewIds(BaseDataInfo baseInfo) {
        Set<Object> ids = new HashSet<>(16);
        long viewId = baseInfo.getViewId();
        // Without a view id or a loadable view the set is empty, and the QFilter "id in" then
        // matches nothing.
        if (viewId == 0L)
            return ids;

        DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview");
        if (view == null)
            return ids;

        QFBuilder qf = new QFBuilder("model", "=", baseInfo.getModelId());
        qf.add("dimension", "=", baseInfo.getDimId());

        Long parentId;
        // A view with usage "0" is itself the parent; otherwise its parent view is used, so the
        // result is the parent plus all of that parent's child views.
        if ("0".equals(view.get("usage"))) {
            parentId = view.getLong("id");
        } else {
            parentId = view.getLong("parent.id");
        }

        qf.add("parent", "=", parentId);

        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_dimensionview", "id", qf.toArray());
        ids.addAll(objectMap.keySet());

        ids.add(parentId);
        return ids;
    }

    protected void cacheViewId() {
        // The key prefix defaults to the dimension number when the caller passes no sign
        // parameter.
        String sign = (String) getView().getFormShowParameter().getCustomParam("sign");
        if (sign == null) {
            sign = getBaseDataInfo().getDimNumber();
        }

        Object service = getView().getParentView().getService(IPageCache.class);
        // The selected view id is stored in the parent view's page cache under the prefix plus
        // "viewId"; when the parent has no page-cache service nothing is stored.
        if (service != null) {

            ((IPageCache) service).put(sign + "viewId", String.valueOf(getBaseDataEditId(CONTROL_DIMVIEW)));
        }
    }

    protected boolean isChangeType(String dimNumber) {
        return "ChangeType".equals(dimNumber);
    }

    protected boolean isAccount(String dimNumber) {
        return "Account".equals(dimNumber);
    }

    protected boolean isEntity(String dimNumber) {
        return "Entity".equals(dimNumber);
    }

    /**
     * 是否使用分析视图
     *
     * @param baseInfo 基础维度信息
     * @param paramete F7参数
     */
    protected boolean isEnableView(BaseDataInfo baseInfo, BaseF7Parameter paramete) {

        String dimNumber = baseInfo.getDimNumber();
        // Needs the analysis-view switch and either the Entity dimension or a non-system
        // dimension; other system dimensions never use analysis views.
        return paramete.isOpenAnalyseView()
                && (isEntity(dimNumber) || !baseInfo.isSysDim());
    }

    /**
     * 初始化科目成员树，科目类型为1时只加载控制规则中的科目
     *
     * @param accountType 科目类型
     */
    protected void initAccountMemberTree(String accountType) {
        // The cached account ids are cleared first, so a list from an earlier type-"1" load does
        // not remain after switching to the full tree.
        getPageCache().remove(ACCOUNT_IDS);
        Map<String, TreeNode> members;
        // Type "1" loads only accounts used in control rules and forces the allchilden field to
        // "0" and locks it; any other type loads all members and sets the field back to "1" and
        // unlocks it.
        if ("1".equals(accountType)) {
            members = queryAccountMember();

            getModel().setValue("allchilden","0");
            this.getView().setEnable(false,"allchilden");
        } else {
            members = queryMember();

            getModel().setValue("allchilden","1");
            this.getView().setEnable(true,"allchilden");
        }
        // Refreshes the view so the allchilden value and its enabled state are shown before the
        // tree is rebuilt.
        this.getView().updateView();

        // From here on this follows the same build-and-cache steps as initMemberTree.
        getPageCache().put(CACHE_LAZY_LOAD, members.size() > 20 ? "1" : "0");

        TreeNode virtualRoot = getVirtualRoot(members.entrySet().iterator().next().getValue());
        TreeNode root = bulidTree(members, virtualRoot);

        // 缓存整颗树
        getPageCache().put(CACHE_WHOLE_TREE, SerializationUtils.serializeToBase64(root));
        // 更新树
        updateTree(root);
    }

    private Map<String, TreeNode> queryAccountMember() {
        Map<String, TreeNode> members = new LinkedHashMap<>(16);
        String seleectFileds = getSelectFields();
        TreeNode memberRoot = getMemberRoot(seleectFileds);
        members.put(memberRoot.getId(), memberRoot);

        List<Long> allMainIds = new LinkedList<>();
        String sql = "select distinct fid from t_eb_controlrulemain where fmodelid = ? and fbussmodelid = ?";
        // The query runs against the epm route with model and business model ids as bound
        // parameters, and try-with-resources closes the data set.
        try(final DataSet ds = DB.queryDataSet("queryOrg", DBRoute.of("epm"), sql, new Object[]{baseInfo.getModelId(),baseInfo.getBusModelId()})) {
            for (Row row : ds) {
                allMainIds.add(row.getLong("fid"));
            }
        }

        if (allMainIds.size() == 0) {
            // With no control rules only the root is returned, which gives a tree with no
            // children.
            return members;
        }

        List<Long> accountIds = new LinkedList<>();
        StringBuilder accountSql = new StringBuilder("select distinct faccountid from t_eb_controlruleaccount where fid in(");

        // One placeholder per rule id is added, then the trailing comma is turned into the closing
        // bracket. Example: three ids give "in(?,?,?)".
        for (int i = 0; i < allMainIds.size(); i++) {
            accountSql.append('?').append(',');
        }
        accountSql.setCharAt(accountSql.length()-1, ')');

        try(final DataSet ds = DB.queryDataSet("queryAccount", DBRoute.of("epm"), accountSql.toString(),allMainIds.toArray())) {
            for (Row row : ds) {
                accountIds.add(row.getLong("faccountid"));
            }
        }

        // The account ids are cached before the member query so that other code can read the
        // restricted set.
        getPageCache().put(ACCOUNT_IDS, SerializationUtils.serializeToBase64(accountIds));

        List<QFilter> qfilters = getQfilters();
        //添加Account 维度过滤
        qfilters.add(new QFilter("id", "in", accountIds));

        if (SysDimensionEnum.Account.getNumber().equals(baseInfo.getDimNumber())) {
            seleectFileds += ",drcrdirect";
        }

        DynamicObjectCollection query = QueryServiceHelper.query(baseInfo.getMemberKey(),
                seleectFileds, qfilters.toArray(new QFilter[0]),"level ,dseq ");

        TemplateVarUtil.addVar2TreeEntryRoot((String) getView().getFormShowParameter().getCustomParam("isNeedVar"), baseInfo.getModelId(),
                baseInfo.getDimNumber(), query, (String) getView().getFormShowParameter().getCustomParam("onlySingle"));

        if (query != null) {
            for (DynamicObject object : query) {
                members.put(object.getString("id"), createNode(object));
            }
        }


        return members;
    }

    /**
     * 是否需要展示简称
     */
    protected boolean isNeedShowSimpleName(){
        String dimensionNumber = getBaseDataInfo().getDimNumber();
        // Short names are shown for Entity, for Account, and for any dimension number for which
        // SysDimensionEnum.include with true returns false.
        return SysDimensionEnum.Entity.getNumber().equals(dimensionNumber) ||
                SysDimensionEnum.Account.getNumber().equals(dimensionNumber) ||
                !SysDimensionEnum.include(dimensionNumber, true);
    }
}

/*
 * Extends the base dimension manager list page for budget models. It adds member search with
 * previous/next navigation over a tree grid, handling of the add-period button, and query filters
 * for permissions, virtual views and the Entity dimension. A search loads the dimension's enabled
 * members, share members included, into a TreeNode tree and collects matches in tree order. It
 * then picks a focus, expands the focus's ancestors in the grid, selects its row, and stores the
 * focus id and the serialized match list in the page cache. The up/down buttons read that cache
 * back, so they only act after a search. click re-reads the shared dimInfo before acting and
 * writes it back to the cache afterwards.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.EbDimOperationEnum;
import kd.epm.eb.common.enums.dimensionEnums.EbDimShowPropertyEnum;
import kd.epm.eb.common.enums.dimensionEnums.EbMemberSelectFields;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.model.utils.ModelUtil;

public class EbDimensionManagerList extends BaseDimensionManager {

    private final static String MEMBER_PREVIOUS = "upmember";
    private final static String MEMBER_DOWN = "downmember";
    private final static String SEARCH_MEMBER = "searchmember";




    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registers click handling for the two navigation buttons and enter handling for the
        // search box; click dispatches on the control key.
        addClickListeners(MEMBER_PREVIOUS, MEMBER_DOWN);
        Search searchMember = this.getControl(SEARCH_MEMBER);
        searchMember.addEnterListener(this);
        addF7SelectListener(this, "model");
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The add-period and custom-property buttons start hidden and disabled on a new page.
        // setBtnVisible can later change the visibility of btn_addperiod for the period dimension.
        getView().setVisible(false, new String[]{"btn_addperiod", "btn_customproperty"});
        getView().setEnable(false, new String[]{"btn_addperiod", "btn_customproperty"});
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // dimInfo is re-read first because the navigation code below uses it to rebuild the member
        // tree. cacheDimManagerInfo at the end persists any change made during the click.
        dimInfo = getDimManagerInfo();

        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case MEMBER_PREVIOUS:
            case MEMBER_DOWN:
                memberSearchOperate(key);
                break;
            default:
                break;
        }
        cacheDimManagerInfo();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            // Only the add-period dialog's return is handled here: the returned periods are
            // removed from the model's period status list, then the member list is refreshed.
            case "btn_addperiod":
                updatePeriodStatus(evt);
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


    // 需要隐藏的系统维度{流程，情景，数据类型}
    public static final Set<String> hideEbDims;

    static {
        // Holds the numbers of the Process, Scenario and DataType system dimensions returned by
        // getHideDims. The set is built once at class load and shared by every instance.
        hideEbDims = new HashSet<>();
        hideEbDims.add(SysDimensionEnum.Process.getNumber());
        hideEbDims.add(SysDimensionEnum.Scenario.getNumber());
        hideEbDims.add(SysDimensionEnum.DataType.getNumber());
    }

    @Override
    protected Set<String> getHideDims() {
        return hideEbDims;
    }


    @Override
    protected QFBuilder getQueryMemberBuilder(DimManagerInfo dimInfo) {
        QFBuilder builder = super.getQueryMemberBuilder(dimInfo);
        // Non-administrators see only the members they have permission on, with isVirtual passed
        // to the permission lookup. Administrators see everything, except that a virtual view is
        // limited to levels 1 and 2.
        if (!isModelAdmin(dimInfo)) {
            builder.add("id", QCP.in, getBaseViewHasPermMemberIds(dimInfo, isVirtual(dimInfo)));
        } else {
            //如果是管理员，兼容下虚拟列表的级次要求
            if (isVirtual(dimInfo)) {
                builder.add("level", QCP.in, new int[]{1, 2});
            }
        }

        // 组织维度排除汇率预置成员
        if ("Entity".equals(dimInfo.getDimension().getNumber())) {
            // The Entity dimension's RatePreset member is excluded here and again in
            // getAllSearchMember, so it is neither listed nor found by search.
            builder.add("number", QCP.not_equals, "RatePreset");
        }

        return builder;
    }

    /**
     * 获取需要查询的基类字段
     *
     * @param dimInfo 维度信息实体
     * @return 字段
     */
    @Override
    protected String getSelectFields(DimManagerInfo dimInfo) {
        return EbMemberSelectFields.getSelectFields(dimInfo.getDimension().getMembermodel());
    }

    /**
     * 每个维度要展示的属性信息
     */
    @Override
    protected String[] getProperties(DimManagerInfo dimInfo) {
        EbDimShowPropertyEnum showProp = EbDimShowPropertyEnum.getEnumBySign(dimInfo.getDimension().getMembermodel());
        return showProp.getShowlist();
    }
    /**
     * 按钮显示设置
     *
     * @param dimInfo 当前维度的缓存信息
     */
    @Override
    protected void setBtnVisible(DimManagerInfo dimInfo) {
        super.setBtnVisible(dimInfo);
        String memberKey = dimInfo.getDimension().getMembermodel();
        if ("epm_periodmembertree".equals(memberKey)) {
            // Only the period dimension (member entity epm_periodmembertree) toggles the
            // add-period button: hidden when the model's period status list is empty, shown
            // otherwise. Other dimensions keep whatever super.setBtnVisible left.
            if (dimInfo.getModel().getPeriodStatus().size() == 0) {
                getView().setVisible(false, new String[]{"btn_addperiod"});
            } else {
                getView().setVisible(true, new String[]{"btn_addperiod"});
            }
        }
    }


    @Override
    protected String[] getOperateKeys(String entityNumber) {
        return EbDimOperationEnum.getOperateKeys(entityNumber);
    }

    @Override
    protected String[] getOperateAllKeys() {
        return EbDimOperationEnum.ALL.getOperateKeys();
    }

    @Override
    public void search(SearchEnterEvent evt) {
        super.search(evt);
    }

    @Override
    void doSearch(SearchEnterEvent evt) {
        // The input is trimmed and lower-cased once here, and getSearchResult lower-cases each
        // name and number, so matching is case-insensitive.
        String text = evt.getText().trim().toLowerCase();
        searchMember(text);
    }

    private void searchMember(String text) {
        TreeNode root = getAllSearchMember();
        // A null root means no loaded member has a number equal to the dimension number; the
        // search then ends without any message.
        if (root == null) {
            return;
        }

        List<String> searchResult = new ArrayList<>(10);
        // Matches are collected by a pre-order walk, so the list follows tree order, and the
        // up/down buttons step through it in that order. An empty text matches every node that has
        // a name or number.
        getSearchResult(searchResult, root, text);
        if (searchResult.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("没有找到匹配项", "EbDimensionManagerList_34", "epm-eb-formplugin", new Object[0]));
            return;
        }

        String focusId = searchResult.get(0);
        //寻找最优先当前选择的可以匹配的
        long selectMemberId = getSelectMemberId();
        String matchId = findMatchChild(root, String.valueOf(selectMemberId), searchResult);
        if (matchId != null) {
            focusId = matchId;
        }

        // 展开父节点
        List<String> parentList = new ArrayList<>(16);
        // parentList[0] is the focus id itself, followed by its ancestors from nearest to the
        // root, or by the root id when an ancestor is not in the tree.
        findHasLoadParent(root, focusId, parentList);
        List<Integer> expendRows = new ArrayList<>(parentList.size());
        TreeEntryGrid treeEntryGrid = getControl("treeentryentity");
        // Walking from the end down to index 1 expands the ancestors from the top down. Index 0 is
        // the focus row, which is not expanded.
        for (int i = parentList.size() - 1; i > 0; i--) {
            String parentId = parentList.get(i);
            int rowIndex = getEntryEntityRow(parentId);
            expendRows.add(rowIndex);
            expendOneEvevt(rowIndex, treeEntryGrid);
        }

        // The focus row index is computed only after all ancestor expansions have run.
        int row = getEntryEntityRow(parentList.get(0));
        getView().updateView("treeentryentity");
        // The entry is pushed to the client with updateView before the grid is told which rows to
        // expand, all in one call, and which row to select.
        treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
        treeEntryGrid.selectRows(row);

        // These two cache entries are the only state the up/down buttons read; the match list is
        // stored as a Base64-serialized list of id strings.
        getPageCache().put("currentFocus", focusId);
        getPageCache().put("searchResult", SerializationUtils.serializeToBase64(searchResult));
    }

    private void memberSearchOperate(String key) {
        String focusid = getPageCache().get("currentFocus");
        String result = getPageCache().get("searchResult");
        // Without a prior search nothing is cached, and the buttons do nothing.
        if (focusid == null || result == null) {
            return;
        }

        List<String> searchResult = (List<String>) SerializationUtils.deSerializeFromBase64(result);
        // -1 means the cached focus is not in the cached list, which is reported as a failed
        // search.
        int i = searchResult.indexOf(focusid);
        if (i == -1) {
            getView().showTipNotification(ResManager.loadKDString("搜索失败。", "EbDimensionManagerList_35", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // The index moves one step with bounds checks. For example, with matches [a,b,c] and focus
        // b, up gives a and down gives c. Down again from c gives index 3, past the last index 2,
        // so the "last item" tip is shown and the focus stays on c.
        if (MEMBER_PREVIOUS.equals(key)) {
            if (--i < 0) {
                getView().showTipNotification(ResManager.loadKDString("已经是第一条", "EbDimensionManagerList_36", "epm-eb-formplugin", new Object[0]));
                return;
            }
        } else if (MEMBER_DOWN.equals(key)) {
            if (++i > searchResult.size() - 1) {
                getView().showTipNotification(ResManager.loadKDString("已经是最后一条", "EbDimensionManagerList_37", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        focusid = searchResult.get(i);
        // The member tree is queried again on each step rather than kept, so it follows the
        // current data and permissions.
        TreeNode root = getAllSearchMember();
        List<String> parentList = new ArrayList<>(16);
        findHasLoadParent(root, focusid, parentList);
        List<Integer> expendRows = new ArrayList<>(parentList.size());
        TreeEntryGrid treeEntryGrid = getControl("treeentryentity");
        for (int j = parentList.size() - 1; j > 0; j--) {
            String parentId = parentList.get(j);
            int rowIndex = getEntryEntityRow(parentId);
            expendRows.add(rowIndex);
            expendOneEvevt(rowIndex, treeEntryGrid);
        }

        getView().updateView("treeentryentity");
        treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
        treeEntryGrid.selectRows(getEntryEntityRow(parentList.get(0)));

        // Expansion and selection follow the same sequence as searchMember, but only currentFocus
        // is updated because the match list stays the same.
        getPageCache().put("currentFocus", focusid);
    }

    private int getEntryEntityRow(String id) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
        for (DynamicObject object : entryEntity) {
            if (id.equals(object.getString("id"))) {
                // seq is 1-based while grid rows are 0-based, so an entry with seq 5 is row 4. The
                // scan is linear over all loaded rows.
                return object.getInt("seq") - 1;
            }
        }
        // -1 is returned when the id is not among the loaded entry rows.
        return -1;
    }

    private void findHasLoadParent(TreeNode root, String id, List<String> parentList) {
        if (root == null || id == null || parentList == null) {
            return;
        }

        // The id is added before its node is looked up, so an id missing from the tree still
        // leaves a one-element list.
        parentList.add(id);
        TreeNode node = root.getTreeNode(id, 20);
        if (node != null) {
            String parentId = node.getParentid();
            // getAllSearchMember sets the root's parentid to "0", so the walk stops at the root.
            if ("0".equals(parentId)) {// 根结点
                return;
            }

            TreeNode parent = root.getTreeNode(parentId, 20);
            // When a parent is outside the built tree, the root id is added in its place and the
            // walk ends, so the caller still expands the root.
            if (parent == null) {
                parentList.add(root.getId());// 以根结点代替自己
                return;
            }

            findHasLoadParent(root, parentId, parentList);
        }
    }

    private TreeNode getAllSearchMember() {
        long modelId = dimInfo.getModel().getId();
        long dimensionId = dimInfo.getDimension().getId();
        String memberKey = dimInfo.getDimension().getMembermodel();
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId);
        qfBuilder.add("dimension", QCP.equals, dimensionId);
        qfBuilder.add("enable", QCP.equals, "1");
        if (!isModelAdmin(dimInfo)) {
            // Unlike getQueryMemberBuilder, the permission ids are fetched with virtual set to
            // false and no level limit is applied, so the search spans every enabled member the
            // user may see.
            qfBuilder.add("id", QCP.in, getBaseViewHasPermMemberIds(dimInfo, false));
        }

        // 组织维度排除汇率预置成员
        if ("Entity".equals(dimInfo.getDimension().getNumber())) {
            qfBuilder.add("number", QCP.not_equals, "RatePreset");
        }

        String selectFields = "id,name,number,parent,dseq";
        // 查询所有成员,Map<成员ID，成员>
        DynamicObjectCollection query = QueryServiceHelper.query(memberKey, selectFields, qfBuilder.toArray(), "level,dseq");
        // Members come sorted by level and dseq and are indexed by their id string.
        TreeNode root = null;
        Map<String, TreeNode> members = new HashMap<>(query.size());
        for (DynamicObject member : query) {
            String number = member.getString("number");
            TreeNode node = TreeNodeUtils.createTreeNodeByObject(member, number, new String[]{"id", "name", "number", "parent", "dseq"});
            members.put(member.getString("id"), node);
            // The root is the first member whose number equals the dimension's own number.
            if (root == null && dimInfo.getDimension().getNumber().equals(number)) {
                root = node;
            }
        }

        // Without such a member no tree is built and null is returned.
        if (root == null) {
            return null;
        }

        String shareFields = "id,number,name,parent,dseq,storagetype,isleaf,modifier.name as modifier,modifytime";
        // Share members come grouped by parent id and are merged into the tree by
        // createTreeContainShare.
        Map<String, List<TreeNode>> shareMembers = DimensionServiceHelper.queryShareMemberGroupByParentId(modelId, dimensionId, shareFields);
        // 加载共享到树，遍历到共享成员的时候，共享树可以对应到真实树
        root.setParentid("0");// 树节点的parentid设置为数据库的值，可能为空，构建树会出问题，这里设置为"0"，正确加载根下的节点和子节点
        return TreeNodeUtils.createTreeContainShare(members, root, shareMembers);
    }

    private String findMatchChild(TreeNode root, String id, List<String> searchResult) {
        // Searches depth-first: the given id wins if it matched. Otherwise its children are tried
        // in order and the first matching descendant is returned, or null when none match.
        if (searchResult.contains(id)) {
            return id;
        } else {
            TreeNode treeNode = root.getTreeNode(id, 20);
            if (treeNode != null) {
                List<TreeNode> children = treeNode.getChildren();
                if (children != null) {
                    for (TreeNode child : children) {
                        String temp = findMatchChild(child, child.getId(), searchResult);
                        if (temp != null) {
                            return temp;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void setHyperLink(Long viewId) {
        TreeEntryGrid treeEntryGrid = getControl("treeentryentity");
        // Only the BudgetPeriod dimension changes the number column, setting its "ln" property to
        // false; other dimensions leave the column untouched.
        if ("BudgetPeriod".equals(dimInfo.getDimension().getNumber())) {
            treeEntryGrid.setColumnProperty("number", "ln", false);
        }
    }

    private String getPageOnlyKeep(String target) {
        IFormView mainPageView = getView().getMainView();
        // The page id combines target, the main page id and the app number, so each main window
        // holds at most one such page per app.
        String menuPageId = target + mainPageView.getPageId() + ModelUtil.queryApp(getView()).getAppnum();
        // If that page is already open, it is activated and pushed to the client, and null tells
        // the caller not to open another. Otherwise the id is returned for a new page.
        if (mainPageView.getView(menuPageId) != null) {// 如果界面已经存在，就激活一下
            IFormView childFormView = mainPageView.getView(menuPageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
            return null;// 已经存在界面
        }
        return menuPageId;
    }


    // 执行搜索操作,返回可以匹配的节点id,有可能存在多个的情况,控制上级节点
    private void getSearchResult(List<String> searchResult, TreeNode root, String text) {
        if (searchResult == null || root == null) {
            return;
        }

        String id = root.getId();
        Map<String, Object> data = (HashMap<String, Object>) root.getData();
        String _number = (String) data.get("number");
        String _name = (String) data.get("name");
        // A node matches when its number or name contains the lower-cased text. A node is added
        // before its children are visited, which gives pre-order.
        if ((StringUtils.isNotEmpty(_number) && _number.toLowerCase().contains(text))
                || (StringUtils.isNotEmpty(_name) && _name.toLowerCase().contains(text))) {
            searchResult.add(id);
        }

        List<TreeNode> children = root.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                getSearchResult(searchResult, child, text);
            }
        }
    }

    private void expendOneEvevt(int row, TreeEntryGrid treeEntry) {
        // Builds a TreeNodeEvent on the grid with the row index as its row key and hands it to
        // queryTreeNodeChildren, so ancestor rows are expanded through that handler rather than
        // directly.
        TreeNodeEvent treeNodeEvent = new TreeNodeEvent(treeEntry);
        treeNodeEvent.setRowKey(row);
        queryTreeNodeChildren(treeNodeEvent);
    }


    private void updatePeriodStatus(ClosedCallBackEvent evt) {
        // A dialog closed without return data leaves the period status untouched.
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }

        dimInfo = getDimManagerInfo();
        // The return data is a JSON array of period status entries, and each listed entry is
        // removed from the model's list. For example, [A,B] minus [A] leaves [B] and the button
        // stays, while [A,B] minus [A,B] leaves [] and the button is hidden.
        List<String> list = SerializationUtils.fromJsonString(returnData.toString(), List.class);
        List<String> periodStatus = dimInfo.getModel().getPeriodStatus();
        periodStatus.removeAll(list);
        if (periodStatus.size() == 0) {
            getView().setVisible(false, new String[]{"btn_addperiod"});
        }

        // The changed dimInfo, including the shortened period list, is written back to the page
        // cache so later reads see it.
        cacheDimManagerInfo();
    }
}

package kd.epm.eb.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.utils.DimensionUtil;

/**
 * The multiple member picker: the members of one dimension of a model in a tree on the left
 * (membertreeap), the chosen members with their range on the right (the entry {@link #entryentity}
 * with the fields {@link #mid}, {@link #mnum}, {@link #mname}, {@link #filltypevalue} and
 * {@link #pid}); the range to add with is the combo memrangdecombo. OK returns the chosen rows to
 * the caller.
 * <p>
 * The picker is opened with the dimension (custom parameter "dimension") and the model (custom
 * parameter or page cache KEY_MODEL_ID of the form or of the form that opens it); the "sign"
 * parameter names the caller's page cache entry that holds the members chosen before (a JSON list
 * of id, number, name, scope, pid).
 */
public class MultipleMemberF7BasePlugin extends AbstractFormPlugin implements SearchEnterListener {

    /**
     * The id of the "all members" node; members whose parent is not among the queried members hang
     * under it, and the search never matches it.
     */
    protected static final String MEMBER_TREE = "membertreeap";
    protected static final String RANGE = "memrangdecombo";
    private static final String SEARCH = "searchap";
    private static final String TAB = "tabap";
    private static final String ROWLIST = "rowlist";
    private static final String FOCUS = "focus";
    private static final String ADD_MODE = "addmode";
    private static final String ROOT_ID = "0";

    protected String entryentity = "entryentity";
    protected String mid = "mid";
    protected String mnum = "mnum";
    protected String mname = "mname";
    protected String filltypevalue = "filltypevalue";
    protected String pid = "pid";

    @Override
    public void initialize() {
        super.initialize();
        Search search = this.getControl(SEARCH);
        search.addEnterListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("addoneb", "addallb", "deloneb", "delallb", "btnok", "imageup", "imagedown",
                "btntop", "btnup", "btndown", "btnbottom");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = getPickerModelId();
        DynamicObject dimension = queryDimension(modelId, getView().getFormShowParameter().getCustomParam("dimension"));
        // Cached before the dimension check because getPresetMemberDoc reads the model back from
        // the page cache, not from the parameter.
        getPageCache().put("modelid", String.valueOf(modelId));
        if (dimension != null) {
            getPageCache().put("dimension", dimension.getString("id"));
            getPageCache().put("dimnumber", dimension.getString("number"));
            // Names the entity the members are queried from, and decides in initTree how far the
            // tree opens.
            getPageCache().put("membermodel", dimension.getString("membermodel"));
        }
        // Runs even without a dimension; then no tree and no memberlist are built, so both add
        // buttons only show the "choose members first" tip.
        bindRange();
        if (dimension != null) {
            initTree(this.getControl(MEMBER_TREE));
        }
        // Done whatever the dimension, so the members chosen before still show on the right.
        restoreSelected();
    }

    /** The model: the form's own, else the one the opening form keeps under KEY_MODEL_ID. */
    protected Long getPickerModelId() {
        Long modelId = getModelId();
        IFormView parent = getView().getParentView();
        // Falls back to the opening form only when the form has no model of its own.
        if (IDUtils.isNull(modelId) && parent != null) {
            modelId = IDUtils.toLong(parent.getPageCache().get("KEY_MODEL_ID"));
        }
        return modelId;
    }

    /** The dimension the picker was opened with: the "dimension" parameter is its id. */
    protected DynamicObject queryDimension(Long modelId, Object dimension) {
        if (dimension == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("epm_dimension", "id,number,name,membermodel",
                new QFilter[]{new QFilter("id", "=", IDUtils.toLong(dimension))});
    }

    /** The ranges the combo offers (all of them); a member is added with "the member only" by default. */
    protected void bindRange() {
        ComboEdit rangeEdit = this.getControl(RANGE);
        List<ComboItem> items = new ArrayList<>(16);
        for (RangeEnum range : RangeEnum.values()) {
            items.add(new ComboItem(new LocaleString(range.getName()), String.valueOf(range.getIndex())));
        }
        rangeEdit.setComboItems(items);
        this.getModel().setValue(RANGE, String.valueOf(RangeEnum.ONLY.getIndex()));
    }

    /** The members of the dimension in the model, parents first. */
    protected DynamicObjectCollection getPresetMemberDoc(Long dimensionId) {
        String memberModel = getPageCache().get("membermodel");
        QFilter[] filters = new QFilter[]{new QFilter("model", "=", IDUtils.toLong(getPageCache().get("modelid"))),
                new QFilter("dimension", "=", dimensionId)};
        // The order by level and dseq keeps siblings in dseq order in the tree and in the member
        // list, which addallb adds in that order.
        return QueryServiceHelper.query(memberModel, "id,number,name,parent,longnumber,level,dseq", filters, "level,dseq");
    }

    /**
     * Builds the member tree under the node "all members" and caches the member list (memberlist)
     * and the tree (treeroot) the add buttons and the search use.
     */
    protected void initTree(TreeView tree) {
        DynamicObjectCollection members = getPresetMemberDoc(IDUtils.toLong(getPageCache().get("dimension")));
        List<Map<String, String>> memberList = new ArrayList<>(members.size());
        // All ids are collected first so that a member whose parent is not in this query can be
        // put under the root.
        Set<String> ids = new HashSet<>(members.size());
        for (DynamicObject member : members) {
            ids.add(member.getString("id"));
        }
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("全部成员", "MultipleMemberF7BasePlugin_0", "epm-eb-formplugin"));
        Map<String, TreeNode> nodes = new HashMap<>(members.size());
        nodes.put(ROOT_ID, root);
        for (DynamicObject member : members) {
            Map<String, String> map = new LinkedHashMap<>(8);
            map.put("id", member.getString("id"));
            map.put("number", member.getString("number"));
            map.put("name", member.getString("name"));
            // A top member's parent is not queried, so it gets "0"; that value is what later lands
            // in the pid field of added rows.
            String parentId = ids.contains(member.getString("parent")) ? member.getString("parent") : ROOT_ID;
            map.put("parentid", parentId);
            map.put("longnumber", member.getString("longnumber"));
            memberList.add(map);
            TreeNode node = new TreeNode(parentId, member.getString("id"), member.getString("name"));
            // The search matches on this "number name" text, which is why members can be found by
            // number as well as by name.
            node.setLongText(member.getString("number") + " " + member.getString("name"));
            nodes.put(member.getString("id"), node);
        }
        // members come parents first (by level), so each parent node exists before its children
        for (Map<String, String> map : memberList) {
            nodes.get(map.get("parentid")).addChild(nodes.get(map.get("id")));
        }
        root.setIsOpened(true);
        // Opens only the root and its direct children when the member model asks for it; otherwise
        // every node is opened.
        if (DimensionUtil.isExpand2SecondLevel4MultiMemberF7(getPageCache().get("membermodel")) && root.getChildren() != null) {
            root.getChildren().forEach(child -> child.setIsOpened(true));
        } else {
            nodes.values().forEach(node -> node.setIsOpened(true));
        }
        tree.deleteAllNodes();
        tree.addNode(root);
        // The add buttons and the search work from these cached copies, not from a new query or
        // the tree control.
        getPageCache().put("memberlist", SerializationUtils.toJsonString(memberList));
        getPageCache().put("treeroot", SerializationUtils.toJsonString(root));
    }

    /** Puts the members chosen before (the caller's page cache entry named by "sign") on the right. */
    protected void restoreSelected() {
        Object sign = getView().getFormShowParameter().getCustomParam("sign");
        IFormView parent = getView().getParentView();
        if (sign == null || parent == null) {
            return;
        }
        String selected = parent.getPageCache().get(sign.toString());
        if (StringUtils.isEmpty(selected)) {
            return;
        }
        // Each row is read for the keys id, number, name, scope and pid; scope goes into the range
        // field.
        List<Map<String, String>> rows = SerializationUtils.fromJsonString(selected, List.class);
        if (rows.isEmpty()) {
            return;
        }
        IDataModel model = getModel();
        // created[i] is the entry row for rows.get(i). ADD_MODE is not set here, so the first add
        // accepts either mode.
        int[] created = model.batchCreateNewEntryRow(entryentity, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Map<String, String> row = rows.get(i);
            model.setValue(mid, row.get("id"), created[i]);
            model.setValue(mnum, row.get("number"), created[i]);
            model.setValue(mname, row.get("name"), created[i]);
            model.setValue(filltypevalue, row.get("scope"), created[i]);
            model.setValue(pid, row.get("pid"), created[i]);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Done on every click, before the key is looked at.
        setCurrentTabPage();
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = getModel();
        DynamicObjectCollection doc = model.getEntryEntity(entryentity);
        switch (key) {
            case "addoneb":
            case "addallb":
                String mlist = getPageCache().get("memberlist");
                getPageCache().put("key", key);
                TreeView tree = this.getControl(MEMBER_TREE);
                List<String> ids = tree.getTreeState().getSelectedNodeId();
                // && binds first: addallb with no tree selection still adds all members; both
                // buttons stop only when no member list is cached.
                if (mlist == null || ids.isEmpty() && "addoneb".equals(key)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的成员。", "MultipleMemberF7BasePlugin_1", "epm-eb-formplugin"));
                    return;
                }
                String val = (String) model.getValue("radio");
                // The mode check applies only while the right holds rows.
                if (!doc.isEmpty() && !isAllowMove(doc.get(0), val)) {
                    return;
                }
                MoveMembers(mlist, key, model, doc, val);
                // Kept even when nothing new was added; only delallb clears it.
                getPageCache().put(ADD_MODE, val);
                break;
            case "deloneb":
                EntryGrid grid = this.getControl(entryentity);
                int row = grid.getEntryState().getFocusRow();
                if (row < 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "MultipleMemberF7BasePlugin_2", "epm-eb-formplugin"));
                    return;
                }
                // Removing the last row one by one leaves ADD_MODE set, so the old add mode still
                // applies.
                model.deleteEntryRow(entryentity, row);
                break;
            case "delallb":
                model.deleteEntryData(entryentity);
                getPageCache().remove(ADD_MODE);
                break;
            case "btnok":
                // Returns the rows in their current order, as arranged by the up, down, top and
                // bottom buttons.
                getView().returnDataToParent(doc);
                getView().close();
                break;
            case "imageup":
            case "imagedown":
                moveSearchFocus("imageup".equals(key));
                break;
            case "btntop":
                moveTop();
                break;
            case "btnup":
                moveUp();
                break;
            case "btndown":
                moveDown();
                break;
            case "btnbottom":
                moveBottom();
                break;
            default:
                break;
        }
    }

    /** Remembers the tab page the picker shows (tabap), where the add buttons take members from. */
    protected void setCurrentTabPage() {
        Tab tab = this.getControl(TAB);
        String current = tab.getCurrentTab();
        if (current != null) {
            getPageCache().put("currenttab", current);
        }
    }

    /**
     * The chosen members are added one way at a time: while the right holds members added in
     * another add mode (radio), more can be added only after they are removed.
     */
    protected boolean isAllowMove(DynamicObject row, String radioVal) {
        String mode = getPageCache().get(ADD_MODE);
        // Null after the picker opens and after delallb.
        if (mode == null || StringUtils.equals(mode, radioVal)) {
            return true;
        }
        getView().showTipNotification(ResManager.loadKDString("已选成员的添加方式不同，请先删除已选成员。", "MultipleMemberF7BasePlugin_3", "epm-eb-formplugin"));
        return false;
    }

    /** Adds the members chosen in the tree (addoneb) or all members (addallb) with the range in the combo. */
    protected void MoveMembers(String mlist, String key, IDataModel model, DynamicObjectCollection doc, String val) {
        String filltypenum = (String) model.getValue(RANGE);
        // One range from the combo applies to every member added by this click.
        move2right(getSelectMember(mlist, key), val, doc, model, filltypenum);
    }

    /** The members of the cached member list chosen in the tree (addoneb), or all of them. */
    protected List<Map<String, String>> getSelectMember(String mlist, String key) {
        List<Map<String, String>> memberList = SerializationUtils.fromJsonString(mlist, List.class);
        if (!"addoneb".equals(key)) {
            // addallb takes the whole list, including members already chosen; move2right drops
            // those.
            return memberList;
        }
        TreeView tree = this.getControl(MEMBER_TREE);
        // Selected ids not in the member list, such as the "all members" node "0", are ignored, so
        // selecting only that node adds nothing.
        Set<String> ids = new HashSet<>(tree.getTreeState().getSelectedNodeId());
        List<Map<String, String>> selected = new ArrayList<>(ids.size());
        for (Map<String, String> member : memberList) {
            if (ids.contains(member.get("id"))) {
                selected.add(member);
            }
        }
        return selected;
    }

    /** Adds the members that are not on the right yet, each with the range filltypenum. */
    protected void move2right(List<Map<String, String>> oldmemberlist, String radioval, DynamicObjectCollection hasSelectdoc,
                              IDataModel model, String filltypenum) {
        Set<String> chosen = new HashSet<>(hasSelectdoc.size());
        for (DynamicObject row : hasSelectdoc) {
            // Members count as already chosen by number, not by id.
            chosen.add(row.getString(mnum));
        }
        List<Map<String, String>> newmemberlist = new ArrayList<>(oldmemberlist.size());
        // Duplicates by number are dropped first; for [A, B, A] only the first A and B remain.
        for (Map<String, String> member : delRepeatDataForCollection(oldmemberlist)) {
            if (!chosen.contains(member.get("number"))) {
                newmemberlist.add(member);
            }
        }
        // The hook runs before the empty check and may change the list; rows are built from what
        // it leaves.
        afterBuildDataList(newmemberlist);
        if (newmemberlist.isEmpty()) {
            return;
        }
        int[] rows = model.batchCreateNewEntryRow(entryentity, newmemberlist.size());
        for (int i = 0; i < newmemberlist.size(); i++) {
            Map<String, String> member = newmemberlist.get(i);
            model.setValue(mid, member.get("id"), rows[i]);
            model.setValue(mnum, member.get("number"), rows[i]);
            model.setValue(mname, member.get("name"), rows[i]);
            model.setValue(pid, member.get("parentid"), rows[i]);
            // Every added row gets the same range code, the value of the combo.
            model.setValue(filltypevalue, filltypenum, rows[i]);
        }
    }

    /** The list without the members (by number) it holds more than once; the first one stays. */
    protected List<Map<String, String>> delRepeatDataForCollection(List<Map<String, String>> memberList) {
        Map<String, Map<String, String>> byNumber = new LinkedHashMap<>(memberList.size());
        for (Map<String, String> member : memberList) {
            byNumber.putIfAbsent(member.get("number"), member);
        }
        return new ArrayList<>(byNumber.values());
    }

    /** Called with the members about to be added; pickers may drop or change some. */
    protected void afterBuildDataList(List<Map<String, String>> memberList) {
    }

    /** Searches the member tree by number or name; the hits are kept (rowlist, focus) for up and down. */
    @Override
    public void search(SearchEnterEvent evt) {
        // Text and node text are both lower-cased, so matching ignores case; blank text drops
        // earlier hits.
        String text = evt.getText() == null ? "" : evt.getText().trim().toLowerCase();
        String cachedRoot = getPageCache().get("treeroot");
        if (text.isEmpty() || cachedRoot == null) {
            getPageCache().remove(ROWLIST);
            return;
        }
        // Searches the tree cached by initTree, so highlight colours set on the tree control are
        // not in these nodes.
        TreeNode root = SerializationUtils.fromJsonString(cachedRoot, TreeNode.class);
        List<TreeNode> hits = new ArrayList<>(16);
        findNodes(root, text, hits);
        if (hits.isEmpty()) {
            getPageCache().remove(ROWLIST);
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "MultipleMemberF7BasePlugin_4", "epm-eb-formplugin"));
            return;
        }
        getPageCache().put(ROWLIST, SerializationUtils.toJsonString(hits.toArray(new TreeNode[0])));
        // The focus index is a serialized Integer; moveSearchFocus expects it to exist whenever
        // rowlist does.
        getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(Integer.valueOf(0)));
        TreeView tree = this.getControl(MEMBER_TREE);
        TreeNode first = hits.get(0);
        // The colour marks the current hit; moveSearchFocus clears it on the hit it leaves.
        first.setColor("#fc8055");
        tree.updateNode(first);
        tree.focusNode(first);
    }

    private void findNodes(TreeNode node, String text, List<TreeNode> hits) {
        if (!ROOT_ID.equals(node.getId())) {
            // Nodes without long text are matched on their name.
            String longText = node.getLongText() == null ? node.getText() : node.getLongText();
            if (longText != null && longText.toLowerCase().contains(text)) {
                hits.add(node);
            }
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                findNodes(child, text, hits);
            }
        }
    }

    private void moveSearchFocus(boolean up) {
        String serial = getPageCache().get(ROWLIST);
        if (StringUtils.isEmpty(serial)) {
            getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "MultipleMemberF7BasePlugin_5", "epm-eb-formplugin"));
            return;
        }
        TreeNode[] hits = SerializationUtils.fromJsonString(serial, TreeNode[].class);
        int oldFocus = (Integer) ObjectSerialUtil.deSerializedBytes(getPageCache().get(FOCUS));
        int newFocus = up ? oldFocus - 1 : oldFocus + 1;
        // No wrap-around: at either end the focus stays and only a tip is shown.
        if (newFocus < 0) {
            getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "MultipleMemberF7BasePlugin_6", "epm-eb-formplugin"));
            return;
        }
        if (newFocus >= hits.length) {
            getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "MultipleMemberF7BasePlugin_7", "epm-eb-formplugin"));
            return;
        }
        getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(Integer.valueOf(newFocus)));
        TreeView tree = this.getControl(MEMBER_TREE);
        hits[oldFocus].setColor("");
        hits[newFocus].setColor("#fc8055");
        tree.updateNode(hits[oldFocus]);
        tree.updateNode(hits[newFocus]);
        tree.focusNode(hits[newFocus]);
    }

    protected void moveTop() {
        moveFocusRow(row -> 0);
    }

    protected void moveUp() {
        moveFocusRow(row -> row - 1);
    }

    protected void moveDown() {
        moveFocusRow(row -> row + 1);
    }

    protected void moveBottom() {
        // Clamped in moveFocusRow to the last row.
        moveFocusRow(row -> Integer.MAX_VALUE);
    }

    /** Moves the focused row of the chosen members to the position the function gives. */
    private void moveFocusRow(java.util.function.IntUnaryOperator target) {
        EntryGrid grid = this.getControl(entryentity);
        int row = grid.getEntryState().getFocusRow();
        DynamicObjectCollection rows = getModel().getEntryEntity(entryentity);
        if (row < 0 || row >= rows.size()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "MultipleMemberF7BasePlugin_2", "epm-eb-formplugin"));
            return;
        }
        // Clamped to the rows: with 5 rows, bottom gives min(4, MAX_VALUE) = 4, and up from row 0
        // gives 0, which ends here.
        int to = Math.max(0, Math.min(rows.size() - 1, target.applyAsInt(row)));
        if (to == row) {
            return;
        }
        List<DynamicObject> ordered = new ArrayList<>(rows);
        // "to" is the index after removal: moving row 1 to 3 in [a,b,c,d,e] gives [a,c,d,b,e].
        DynamicObject moved = ordered.remove(row);
        ordered.add(to, moved);
        // The model's own collection is refilled in place, then the grid is refreshed to show the
        // new order.
        rows.clear();
        rows.addAll(ordered);
        getView().updateView(entryentity);
        grid.selectRows(to);
        // Selection and current row follow the moved row so repeated clicks keep moving it.
        getModel().setEntryCurrentRowIndex(entryentity, to);
    }
}

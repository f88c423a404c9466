/*
 * Member F7 with a member tree on the left and a list on the right, whose filter is rebuilt in
 * setFilter from two page cache values: the focused node id, set by a node click or a tree reload,
 * and the search text, set by the search box. A search replaces the node filter, and clicking a
 * node or reloading the tree ends the search. Each change of this state, or of the all-children
 * checkbox, refreshes the list, which runs setFilter again.
 */
package kd.epm.eb.formplugin.memberf7.memberF7New;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 左树右表的成员F7：左边是成员树，点击节点后右边列表显示该节点的下级（勾选“全部下级”时为所有下级），
 * 搜索时在全部成员中按编码/名称查找。
 */
public class MemberLeftTreeF7 extends BaseMemberF7 implements TreeNodeClickListener {

    protected static final String CONTROL_LEFTTREE = "lefttree";
    protected static final String CONTROL_BILLLIST = "billlistap";
    protected static final String CONTROL_ALLCHILDEN = "allchilden";
    protected static final String CACHE_SEARCH_TEXT = "searchText";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control tree = getControl(CONTROL_LEFTTREE);
        // Controls are checked by type, so a form lacking the tree or the search box just gets no
        // listener for it.
        if (tree instanceof TreeView) {
            ((TreeView) tree).addTreeNodeClickListener(this);
        }
        Control search = getControl(CONTROL_SEARCH);
        if (search instanceof Search) {
            ((Search) search).addEnterListener(this);
        }
    }

    @Override
    public void propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs e) {
        // Toggling the all-children box only refreshes the list, switching between direct children
        // and all descendants; the base handler is not called for this field.
        if (CONTROL_ALLCHILDEN.equals(e.getProperty().getName())) {
            refreshList();
            return;
        }
        super.propertyChanged(e);
    }

    @Override
    protected void updateTree(TreeNode root) {
        TreeView tree = (TreeView) getControl(CONTROL_LEFTTREE);
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.expand(root.getId());
        tree.focusNode(root);
        getPageCache().put(CACHE_CURRENTFOCUSID, root.getId());
        getPageCache().remove(CACHE_SEARCH_TEXT);
        refreshList();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        getPageCache().put(CACHE_CURRENTFOCUSID, String.valueOf(evt.getNodeId()));
        // 点击节点即退出搜索
        getPageCache().remove(CACHE_SEARCH_TEXT);
        refreshList();
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String text = evt.getText();
        // Empty text leaves search mode and the list goes back to the focused node's filter; other
        // text is stored trimmed.
        if (StringUtils.isEmpty(text)) {
            getPageCache().remove(CACHE_SEARCH_TEXT);
        } else {
            getPageCache().put(CACHE_SEARCH_TEXT, text.trim());
        }
        refreshList();
    }

    protected void refreshList() {
        Control list = getControl(CONTROL_BILLLIST);
        if (list instanceof BillList) {
            ((BillList) list).refresh();
        }
    }

    /** 是否在全部成员中搜索（输入了搜索内容） */
    protected boolean isSaerchAll() {
        return StringUtils.isNotEmpty(getPageCache().get(CACHE_SEARCH_TEXT));
    }

    /** 是否显示所选节点的全部下级（否则只显示直接下级） */
    protected boolean isAllChilden() {
        Object value = getModel().getValue(CONTROL_ALLCHILDEN);
        // The checkbox value may arrive as "1" or as Boolean true; null and any other value mean
        // direct children only.
        return value != null && ("1".equals(String.valueOf(value)) || Boolean.TRUE.equals(value));
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // baseInfo is reloaded on each filter build, before the common filters are added, which
        // happens in both modes.
        baseInfo = getBaseDataInfo();
        evt.getCustomQFilters().addAll(getQfilters());
        if (isSaerchAll()) {
            String text = getPageCache().get(CACHE_SEARCH_TEXT);
            // The text matches anywhere in number or name, e.g. "01" finds "A01" and "X010"; the
            // optional numbers then narrow the hits.
            QFilter searchFilter = new QFilter("number", "like", "%" + text + "%")
                    .or(new QFilter("name", "like", "%" + text + "%"));
            setOptionalQfilter(searchFilter);
            evt.getCustomQFilters().add(searchFilter);
        } else {
            evt.getCustomQFilters().addAll(getClickQfilters());
        }
    }

    /** 点击节点时的列表过滤：根节点时为第一级（或全部）成员，其他节点为其下级，含节点本身 */
    protected List<QFilter> getClickQfilters() {
        List<QFilter> qfilters = new ArrayList<>(2);
        // The whole tree is kept Base64-serialized in the page cache; without it no node filter is
        // added and only the common filters apply.
        TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_WHOLE_TREE));
        if (root == null) {
            return qfilters;
        }
        String focusNodeId = getPageCache().get(CACHE_CURRENTFOCUSID);
        TreeNode node = focusNodeId == null ? null : root.getTreeNode(focusNodeId, MAX_LEVEL);
        // An unknown focus id or the all-members root falls back to a real node: the first child
        // when the tree's root is the all-members root, otherwise the root itself.
        if (node == null || ALL_ROOT_ID.equals(node.getId())) {
            node = ALL_ROOT_ID.equals(root.getId()) ? root.getChildren().get(0) : root;
        }
        QFilter clickQfilter;
        Map<String, Object> data = node.getData() instanceof Map ? (Map<String, Object>) node.getData() : null;
        String longnumber = data == null ? null : (String) data.get("longnumber");
        // With all children and a known long number, descendants match by prefix: "A!B" gives
        // "A!B!%", matching "A!B!C" and "A!B!C!D" but not "A!B" itself; otherwise only members
        // whose parent is the node match.
        if (isAllChilden() && longnumber != null) {
            clickQfilter = new QFilter("longnumber", "like", longnumber + "!%");
        } else {
            clickQfilter = new QFilter("parent", "=", Long.valueOf(node.getId()));
        }
        // The node's own member is OR-ed in by number, so it shows in the list beside its
        // children.
        if (data != null && data.get("number") != null) {
            clickQfilter.or(new QFilter("number", "=", data.get("number")));
        }
        setOptionalQfilter(clickQfilter);
        qfilters.add(clickQfilter);
        return qfilters;
    }

    /** 限定为可选的成员编码（F7参数里给了时） */
    protected void setOptionalQfilter(QFilter qfilter) {
        if (qfilter == null) {
            return;
        }
        List<String> optionalNumber = getF7Parameter().getOptionalNumber();
        // Without optional numbers the filter stays as it is; with them it is AND-ed with the
        // number list, so a match outside that list is dropped.
        if (optionalNumber != null) {
            qfilter.and(new QFilter("number", "in", optionalNumber));
        }
    }
}

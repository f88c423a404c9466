/*
 * Builds a checkable member tree for one dimension and returns the checked member numbers to the
 * parent page. On new data it collects member numbers from the model cache, taken from the
 * business model's view when one is mapped, and optionally keeps only those with data. It then
 * hangs each member, with its ancestors, under a single root. Every input is read from the form's
 * custom parameters on each call, so the plugin keeps no state of its own between requests.
 * Subclasses change the result by overriding the protected getters and getFilterDataMemberNumbers.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 共享维度成员的树形选择（F7）：列出业务模型在该维度上映射的视图成员（共享成员），可只列有数据的成员，
 * 子类可按维度关系或预算控制进一步缩小范围（{@link #getFilterDataMemberNumbers}）。
 * 表单参数：KEY_MODEL_ID、bizModelId、dimensionNumber、billNumber、filterNoneData、filterRelation、relationMems。
 */
public class EbShareDimensionTreef7Plugin extends AbstractFormPlugin {

    protected static final Log log = LogFactory.getLog(EbShareDimensionTreef7Plugin.class);

    protected static final String CONTROL_TREE = "treeview";
    protected static final String BTN_OK = "btnok";
    protected static final String BTN_CANCEL = "btncancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the OK and cancel buttons would not reach click.
        addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Set<String> shareMemberNumbers = getShareMemberNumbers();
        List<String> memberNumbers = new ArrayList<>(shareMemberNumbers.size());
        // The list is filled in place, so an override must add to it rather than replace it.
        getFilterDataMemberNumbers(memberNumbers, shareMemberNumbers, isFilterNoneData());
        buildTree(memberNumbers);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            TreeView tree = (TreeView) getControl(CONTROL_TREE);
            // Each checked node's data map is the one newNode set, so its number key gives the
            // member number; nodes without a number are skipped.
            List<Map<String, Object>> checked = tree.getTreeState().getCheckedNodes();
            List<String> numbers = new ArrayList<>(checked.size());
            for (Map<String, Object> node : checked) {
                Object data = node.get("data");
                if (data instanceof Map && ((Map<?, ?>) data).get("number") != null) {
                    numbers.add(String.valueOf(((Map<?, ?>) data).get("number")));
                }
            }
            // The parent receives a List<String>, which is empty when nothing is checked, and the
            // page closes either way.
            getView().returnDataToParent(numbers);
            getView().close();
        } else if (BTN_CANCEL.equals(key)) {
            getView().close();
        }
    }

    /**
     * 从共享成员中找出树上列出的成员：filterNoneData 时只留有数据的成员，否则全部共享成员。
     */
    public void getFilterDataMemberNumbers(List<String> memberNumbers, Set<String> shareMemberNumbers, Boolean filterNoneData) {
        // A null or false flag, or an empty share set, skips the data query and lists every share
        // member.
        if (Boolean.TRUE.equals(filterNoneData) && !shareMemberNumbers.isEmpty()) {
            Long modelId = getModelId();
            List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(modelId);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            // Asks the OLAP service which of the share members have data, across every dataset of
            // the model, for this dimension.
            memberNumbers.addAll(ShrekOlapServiceHelper.getExistDataMemberByNotNull(modelCacheHelper.getModelobj(),
                    datasets, getDimmensionNumber(), shareMemberNumbers, true));
        } else {
            memberNumbers.addAll(shareMemberNumbers);
        }
    }

    /** 业务模型在该维度上映射的视图（无映射时为维度本身）的全部成员编码 */
    protected Set<String> getShareMemberNumbers() {
        // Insertion order keeps the cache's member order for the tree, and duplicate numbers
        // collapse to one.
        Set<String> numbers = new LinkedHashSet<>(16);
        String dimNumber = getDimmensionNumber();
        Long modelId = getModelId();
        // Without a dimension or model the set stays empty, which later builds an empty tree.
        if (dimNumber == null || IDUtils.isNull(modelId)) {
            return numbers;
        }
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(modelId);
        Long viewId = getViewId();
        // A view id narrows the members to those of the mapped view; with none, all members of the
        // dimension are taken.
        List<Member> members = IDUtils.isNull(viewId) ? helper.getMembers(dimNumber) : helper.getMembers(viewId, dimNumber);
        if (members != null) {
            for (Member member : members) {
                numbers.add(member.getNumber());
            }
        }
        return numbers;
    }

    protected Long getViewId() {
        long bizModelId = getBizModelId();
        // A bizModelId of 0, from a missing or unparsable parameter, means no view, so callers
        // fall back to the whole dimension.
        return bizModelId == 0L ? null
                : BusinessModelServiceHelper.getInstance().getViewId(bizModelId, getDimmensionNumber(), getModelId());
    }

    /** 把成员连同其上级挂成树，放进树控件 */
    protected void buildTree(List<String> memberNumbers) {
        TreeView tree = (TreeView) getControl(CONTROL_TREE);
        // Clearing first means a missing dimension or model leaves the tree empty instead of
        // showing old nodes.
        tree.deleteAllNodes();
        String dimNumber = getDimmensionNumber();
        if (dimNumber == null || IDUtils.isNull(getModelId())) {
            return;
        }
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(getModelId());
        Long viewId = getViewId();
        // Shared across all listed members, so an ancestor common to several members is created
        // once and only gains children.
        Map<String, TreeNode> nodes = new HashMap<>(memberNumbers.size() * 2);
        TreeNode root = null;
        for (String number : memberNumbers) {
            Member member = IDUtils.isNull(viewId) ? helper.getMember(dimNumber, number) : helper.getMember(dimNumber, viewId, number);
            TreeNode child = null;
            // 自下而上补齐上级，遇到已建好的节点即停
            while (member != null) {
                TreeNode node = nodes.get(member.getNumber());
                boolean exists = node != null;
                if (!exists) {
                    node = newNode(member);
                    nodes.put(member.getNumber(), node);
                }
                if (child != null) {
                    child.setParentid(node.getId());
                    node.addChild(child);
                }
                // An existing node already has its ancestors linked, so going further would attach
                // it a second time.
                if (exists) {
                    break;
                }
                Member parent = member.getParent();
                if (parent == null) {
                    root = node;
                }
                child = node;
                member = parent;
            }
        }
        if (root != null) {
            tree.addNode(root);
            tree.expand(root.getId());
        }
    }

    private TreeNode newNode(Member member) {
        // The parent id starts empty and is set by buildTree when the node is linked; the node id
        // is the member id.
        TreeNode node = new TreeNode("", String.valueOf(member.getId()), member.getName());
        Map<String, Object> data = new HashMap<>(4);
        data.put("number", member.getNumber());
        data.put("name", member.getName());
        node.setData(data);
        return node;
    }

    /** 单据标识：表单参数 billNumber，否则父页面的实体 */
    protected String getBillNumber() {
        Object billNumber = getView().getFormShowParameter().getCustomParam("billNumber");
        if (billNumber != null) {
            return billNumber.toString();
        }
        // Falls back to the parent page's entity id, or to null when there is no parent page.
        return getView().getParentView() == null ? null : getView().getParentView().getEntityId();
    }

    protected long getBizModelId() {
        Long id = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("bizModelId"));
        return id == null ? 0L : id;
    }

    protected String getDimmensionNumber() {
        Object number = getView().getFormShowParameter().getCustomParam("dimensionNumber");
        return number == null ? null : number.toString();
    }

    protected boolean isFilterNoneData() {
        // A missing parameter becomes the text "null" and parses to false; only "true", in any
        // letter case, turns the filter on.
        return Boolean.parseBoolean(String.valueOf((Object) getView().getFormShowParameter().getCustomParam("filterNoneData")));
    }

    protected boolean isFilterRelation() {
        return Boolean.parseBoolean(String.valueOf((Object) getView().getFormShowParameter().getCustomParam("filterRelation")));
    }

    /** 维度关系中的成员编码；未给出时为 null（不按关系过滤） */
    protected List<String> getRelationMems() {
        Object relationMems = getView().getFormShowParameter().getCustomParam("relationMems");
        if (relationMems == null) {
            return null;
        }
        // A list parameter is converted element by element into strings; any other value is read
        // as JSON array text, and empty text gives null.
        if (relationMems instanceof List) {
            List<String> numbers = new ArrayList<>();
            for (Object number : (List<?>) relationMems) {
                numbers.add(String.valueOf(number));
            }
            return numbers;
        }
        String text = relationMems.toString();
        return StringUtils.isEmpty(text) ? null : JSON.parseArray(text, String.class);
    }
}

package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Task execution list plugin: submit-detail drill-down, click dispatch for tree and
 * toolbar buttons, and the left task tree operations (expand, collapse, lock, and
 * status-panel highlighting).
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport, EntryGridBindDataListener  ,FilterContainerInitListener, MainPage {

    /**
     * These keys must match the panel keys returned for the status number controls, or no panel is
     * highlighted.
     */
    private static final String[] STATUSPANEL_CONTROL_KEYS = {
            "submittedpanel", "notsubmittedpanel",
            "allpanel", "overduepanel"
    };

    private void submitsDetailClick() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e", "BgTaskExecutePlugin_69", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Set<Long> processids = new HashSet<>(16);
        Set<Long> templateids = new HashSet<>(16);
        Set<Long> tasks = new HashSet<>(16);
        Set<Long> orgs = new HashSet<>(16);
        for (int row :
                rows) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", row);
            // A process id of 0 means the row has no process, so it is left out of the id filter.
            if (dynamicObject.getLong("ls_taskprocessid") != 0L) {
                processids.add(dynamicObject.getLong("ls_taskprocessid"));
            }
            tasks.add((Long) dynamicObject.get("ls_taskid"));
            templateids.add((Long) dynamicObject.get("ls_reportid"));
            // Rows with org id 0 are not used to narrow the supervisor query.
            if (!Objects.equals(dynamicObject.get("ls_orgid"), 0L)) {
                orgs.add((Long) dynamicObject.get("ls_orgid"));
            }
        }

        List<QFilter> qFilters = new ArrayList<>(16);
        // Supervisors see records they supervise within the current task pack from the page cache.
        // Empty id sets add no filter rather than an empty IN.
        if (isSupervisorView()) {
            qFilters.add(new QFilter("entryentity.supervisor", "=", this.getUserId()));
            qFilters.add(new QFilter("task.tasklist.id", "=", IDUtils.toLong(this.getPageCache().get("current_taskp"))));
            if (!tasks.isEmpty()) {
                qFilters.add(new QFilter("task", "in", tasks));
            }
            if (!templateids.isEmpty()) {
                qFilters.add(new QFilter("template.id", "in", templateids));
            }
            if (!orgs.isEmpty()) {
                qFilters.add(new QFilter("org", "in", orgs));
            }
        } else {
            // Other users see only their own processes, matched by process id and executor.
            qFilters.add(new QFilter("id", "in", processids));
            qFilters.add(new QFilter("executor", "=", this.getUserId()));
        }

        this.openSubmitDetailPage(qFilters);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree", TreeSearchUtil.SearchBtnStatus.LEFT));
                afterSearchTree();
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree", TreeSearchUtil.SearchBtnStatus.RIGHT));
                afterSearchTree();
                break;
            case "expand_all":
                spreadAll();
                break;
            case "shrink_all":
                collapseAll();
                break;
            case "expand_current":
                expandCurrentNode();
                break;
            case "shrink_current":
                shrinkCurrentNode();
                break;
            case "submittednum":
            case "notsubmittednum":
            case "allnum":
            case "overduenum":
                statusNumberClick(key);
                break;
            case "modelswitch":
                showModelForm();
                break;
            case "treepanelswitchrpt":
            case "treepanelswitch":
                switchShowLeftPanel(true);
                break;
            case "lockicon":
            case "unlockicon":
                lockunlockLeftTree(key);
                break;
            case "hasattachementicon":
                this.getReportProcessPlugin().showAttchement("", "callback_upload_attchement", AttachementTypeEnum.TEMPLATE.getValue());
                break;
            case "orgcommit":
                TreeView orgtree = this.getView().getControl("tasktree");
                // This is set before any validation, so it stays in the page cache even when the
                // click is rejected below.
                getPageCache().put("submitType", "batchCommit");
                if (orgtree != null) {
                    List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();
                    // Exactly one tree node must be selected for an organization commit.
                    if (selectedNodes.size() != 1) {
                        this.getView().showMessage(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u7ec4\u7ec7\uff0c\u518d\u70b9\u51fb\u6309\u7ec4\u7ec7\u63d0\u4ea4", "BgTaskExecutePlugin_86", "epm-eb-formplugin"));
                        return;
                    }
                    Map<String, Object> map = selectedNodes.get(0);

                    String nodeId = (String) map.get("id");
                    // Tree node ids end in a type digit, and "2" marks an organization node. For
                    // example, "100_200_2" gives type "2", and splitting on "_" yields task pack
                    // 100 and entity member 200.
                    String type = nodeId.substring(nodeId.length() - 1);
                    if (!"2".equals(type)) {
                        this.getView().showMessage(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u7ec4\u7ec7\uff0c\u518d\u70b9\u51fb\u6309\u7ec4\u7ec7\u63d0\u4ea4", "BgTaskExecutePlugin_86", "epm-eb-formplugin"));
                        return;
                    }
                    //获取组织
                    IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                    // Only three-part ids are accepted: index 0 is the task pack id and index 1 is
                    // the entity member id.
                    String[] ids = map.get("id").toString().split("_");
                    if (ids.length != 3) {
                        this.getView().showMessage(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u7ec4\u7ec7\uff0c\u518d\u70b9\u51fb\u6309\u7ec4\u7ec7\u63d0\u4ea4", "BgTaskExecutePlugin_86", "epm-eb-formplugin"));
                        return;
                    }
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), Long.valueOf(ids[1]));
                    //组织写权限判断
                    long bizModel = getBizModelByTaskPack(Long.parseLong(ids[0]));
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), getModelId(), bizModel, DimMembPermType.WRITE, true);
                    // A null permission set means no member restriction applies, so the write
                    // check runs only when a set is returned.
                    if (permMembIds != null && !permMembIds.contains(member.getId())) {
                        this.getView().showMessage(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u6ca1\u6709\u8be5\u7ec4\u7ec7\u7684\u5199\u6743\u9650", "BgTaskExecutePlugin_89", "epm-eb-formplugin"));
                        return;
                    }

                    getPageCache().put("select_org", member.getNumber());
                    DynamicObject year = (DynamicObject) this.getModel().getValue("year");
                    // Stays empty when no year is chosen, and the prompt shows it blank.
                    String yearNumber = "";
                    if (year != null) {
                        yearNumber = year.getString("number");
                    }

                    Map paramMap = ControlParamsSettingUtil.getParamMap(getModelId(), ParamTreeTypeEnum.BGM_REPORT_CONTROL.getCode());
                    TreeNode cacheLeftRoot = this.getCacheLeftRoot();
                    StringBuilder stringBuilder = new StringBuilder();
                    Set<Long> subTaskIds = new HashSet<>(16);
                    if (cacheLeftRoot != null) {
                        TreeNode treeNode = cacheLeftRoot.getTreeNode(nodeId, 20);
                        List<TreeNode> children = treeNode.getChildren();
                        if (CollectionUtils.isNotEmpty(children)) {
                            for (TreeNode child : children) {
                                stringBuilder.append(child.getText()).append("\u3001");
                                String[] split = child.getId().split("_");
                                // Only three-part child ids contribute a subtask id, taken from
                                // index 1. The subtask ids are checked for closed tasks before the
                                // confirmation is shown.
                                if (split.length == 3) {
                                    subTaskIds.add(IDUtils.toLong(split[1]));
                                }
                            }
                        }
                    }

                    String closeTaskNameStr = BgTaskExecuteHelper.isTaskClosed(subTaskIds);
                    if (StringUtils.isNotEmpty(closeTaskNameStr)) {//当前任务已禁用
                        this.getView().showErrorNotification(ResManager.loadResFormat("\u4efb\u52a1\u3010%1\u3011\u5df2\u7981\u7528\uff0c\u65e0\u6cd5\u8fdb\u884c\u6b64\u64cd\u4f5c\u3002","SaveCommand_2","epm-eb-formplugin", closeTaskNameStr));
                        return;
                    }

                    String taskName = "";
                    if (StringUtils.isNotEmpty(stringBuilder.toString())) {
                        // A separator is appended after every child name, so the last character is
                        // dropped. For example, names A and B produce "A" sep "B" sep, which
                        // becomes "A" sep "B".
                        taskName = stringBuilder.deleteCharAt(stringBuilder.length() - 1).toString();
                    }
                    Map<String, String> dvbNameByCurrentTaskp = this.getDVBNameByCurrentTaskp();
                    String dataType = dvbNameByCurrentTaskp.get(SysDimensionEnum.DataType.getNumber());
                    String version = dvbNameByCurrentTaskp.get(SysDimensionEnum.Version.getNumber());
                    String tip = ResManager.loadResFormat("\u786e\u5b9a\u6279\u91cf\u63d0\u4ea4\u7ec4\u7ec7\u201c%1\u201d\u53ca\u4e0b\u7ea7\u7ec4\u7ec7\uff0c\u5176\u4e2d\u5b50\u4efb\u52a1\u4e3a\u201c%2\u201d\u3001\u671f\u95f4\u201c%3\u201d\u3001\u7248\u672c\u201c%4\u201d\u3001\u6570\u636e\u7c7b\u578b\u201c%5\u201d\u6240\u6709\u672a\u63d0\u4ea4\u7684\u9884\u7b97\u8868\uff1f", "BgTaskExecutePlugin_90", "epm-eb-formplugin", member.getName(), taskName, yearNumber, version, dataType);
                    // When the data lock switch is on, the prompt also names the audit trail in
                    // the current UI language.
                    if (Objects.nonNull(paramMap) && (Boolean) paramMap.get("datalockswitch")) {
                        Map audittrail = (Map) paramMap.get("audittrail");
                        tip = ResManager.loadResFormat("\u786e\u5b9a\u6279\u91cf\u63d0\u4ea4\u7ec4\u7ec7\u201c%1\u201d\u53ca\u4e0b\u7ea7\u7ec4\u7ec7\uff0c\u5176\u4e2d\u5b50\u4efb\u52a1\u4e3a\u201c%2\u201d\u3001\u671f\u95f4\u201c%3\u201d\u3001\u7248\u672c\u201c%4\u201d\u3001\u6570\u636e\u7c7b\u578b\u201c%5\u201d\u6240\u6709\u672a\u63d0\u4ea4\u7684\u9884\u7b97\u8868\uff0c\u5bf9\u5e94\u7ebf\u7d22\u201c%6\u201d\u7684\u6570\u636e\u540c\u6b65\u9501\u5b9a\uff1f", "BgTaskExecutePlugin_91", "epm-eb-formplugin", member.getName(), taskName, yearNumber, version, dataType, ((Map) audittrail.get("name")).get(Lang.get().name()));
                    }
                    // The callback id is the button key, so the confirmation handler can tell this
                    // batch commit apart from other prompts.
                    this.getView().showConfirm(tip, MessageBoxOptions.YesNo,new ConfirmCallBackListener(key));
                }
                break;
            default:
                break;
        }
    }

    private long getBizModelByTaskPack(long taskPackId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_tasklist", "id,bizmodel", new QFilter("id", "=", taskPackId).toArray());
        if (dynamicObject != null) {
            return dynamicObject.getLong("bizmodel.id");
        }
        // Returns 0 when no task pack record exists.
        return 0;
    }

    /**
     * 左侧树锁定或解锁
     *
     * @param key 点击的按钮key
     */
    private void lockunlockLeftTree(String key) {
        // Clicking the lock icon stores "false", meaning the tree is unlocked, and the icons swap
        // visibility. Only the stored value "true" counts as locked.
        this.getPageCache().put("lockLeftTree", "lockicon".equals(key) ? "false" : "true");
        this.getView().setVisible(true, "lockicon".equals(key) ? "unlockicon" : "lockicon");
        this.getView().setVisible(false, "lockicon".equals(key) ? "lockicon" : "unlockicon");
    }

    /**
     * 判断左侧树是否锁定
     * @return true:锁定
     */
    private boolean isLeftTreeLocked() {
        // A missing cache entry reads as unlocked.
        return "true".equals(this.getPageCache().get("lockLeftTree"));
    }

    private void expandCurrentNode() {
        TreeView tree = this.getControl("tasktree");
        // A focused node is required before expanding or collapsing the current branch.
        if (StringUtils.isBlank(tree.getTreeState().getFocusNodeId())) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u8282\u70b9\u540e\u518d\u5c55\u5f00\u5f53\u524d\u4e0b\u7ea7\u3002", "BgTaskExecutePlugin_32", "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeNode root = getCacheLeftRoot();
        if (root == null)
            return;
        // Works on a copy deserialized from the page cache. Only the view is updated here, not the
        // cached JSON.
        TreeNode currentNode = root.getTreeNode(tree.getTreeState().getFocusNodeId(), 20);
        spreadOrcollapseAllNode(currentNode, true);
        tree.updateNode(currentNode);
        tree.focusNode(currentNode);
    }

    private void shrinkCurrentNode() {
        TreeView tree = this.getControl("tasktree");
        if (StringUtils.isBlank(tree.getTreeState().getFocusNodeId())) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u8282\u70b9\u540e\u518d\u6536\u7f29\u5f53\u524d\u4e0b\u7ea7\u3002", "BgTaskExecutePlugin_33", "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeNode root = getCacheLeftRoot();
        if (root == null)
            return;
        TreeNode currentNode = root.getTreeNode(tree.getTreeState().getFocusNodeId(), 20);
        spreadOrcollapseAllNode(currentNode, false);
        tree.updateNode(currentNode);
        tree.focusNode(currentNode);
    }

    private void spreadAll() {
        TreeNode root = getCacheLeftRoot();
        if (root == null)
            return;
        // The root is opened explicitly before recursing so the whole tree shows expanded.
        root.setIsOpened(true);
        spreadOrcollapseAllNode(root, true);
        TreeView tree = this.getControl("tasktree");
        tree.updateNode(root);
        focusFirstChildNode(tree, root);
    }

    private void collapseAll() {
        TreeNode root = getCacheLeftRoot();
        if (root == null)
            return;
        // The root stays open so second-level nodes remain visible. Collapsing starts one level
        // down.
        root.setIsOpened(true);
        if (null != root.getChildren()) {
            root.setIsOpened(true);
            List<TreeNode> secondLevelNodes = root.getChildren();
            for (TreeNode node : secondLevelNodes) {
                spreadOrcollapseAllNode(node, false);
            }
        }
        TreeView tree = this.getControl("tasktree");
        tree.updateNode(root);
        focusFirstChildNode(tree, root);
    }

    /**
     * 展开/收起 按钮点击后 选中 第一个二级节点。
     */
    private void focusFirstChildNode(TreeView tree, TreeNode root) {
        // Clicking the node, not just focusing it, fires the node-click handling so the dependent
        // content follows the new selection.
        if (root.getChildren() != null && !root.getChildren().isEmpty() && root.getChildren().get(0) != null) {
            tree.focusNode(root.getChildren().get(0));
            tree.treeNodeClick(root.getId(), root.getChildren().get(0).getId());
        }
    }

    private void cacheLeftRoot(TreeNode rootleft) {
        // The left tree is kept as JSON in the page cache. getCacheLeftRoot returns null when
        // nothing is stored.
        this.getPageCache().put("tasktree", SerializationUtils.toJsonString(rootleft));
    }

    private TreeNode getCacheLeftRoot() {
        if (StringUtils.isNotEmpty(this.getPageCache().get("tasktree"))) {
            TreeNode leftRoot = SerializationUtils.fromJsonString(this.getPageCache().get("tasktree"), TreeNode.class);
            return leftRoot;
        }
        return null;
    }


    /**
     * 节点 递归实现
     *
     * @param treenode 树节点。
     * @param state    展开/收起 标识。
     */
    private void spreadOrcollapseAllNode(TreeNode treenode, boolean state) {
        if (treenode == null) {
            return;
        }
        // Sets every descendant to the same state. Recursion depth equals the tree depth.
        treenode.setIsOpened(state);
        if (null != treenode.getChildren()) {
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode node : nodes) {
                spreadOrcollapseAllNode(node, state);
            }
        }
    }


    private void statusNumberClick(String key) {
        List<QFilter> qFilters = new ArrayList<>(2);
        String state = this.getPageCache().get("state");
        // The state filter is serialized only when a state is cached. Otherwise any earlier
        // "qFilters" value stays in the page cache.
        if (StringUtils.isNotEmpty(state)) {
            QFilter qFilter = transStateFilter(state);
            qFilters.add(qFilter);
        }
        if (!qFilters.isEmpty()) {
            this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        }
        // Maps the clicked number control to its surrounding status panel key.
        String panelKey = kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil.getPanelKey(key);
        updateStatusNumberBC(panelKey);
        // Records which status count was clicked before the tree is refreshed.
        this.getPageCache().put("filterCache", key);
        refreshTaskTree();
    }
    private void updateStatusNumberBC(String panelKey) {
        final Map<String, Object> parmClearBc = new HashMap<>(16);
        parmClearBc.put("bc", "");

        final Map<String, Object> parmSetBc = new HashMap<>(16);
        parmSetBc.put("bc", "#e5e5e5");

        // Exactly one panel gets the highlight background and the others are cleared with an empty
        // value. A key not in the list clears all four.
        for (String ctrlKey : STATUSPANEL_CONTROL_KEYS) {
            if (ctrlKey.equals(panelKey)) {
                this.getView().updateControlMetadata(ctrlKey, parmSetBc);
            } else {
                this.getView().updateControlMetadata(ctrlKey, parmClearBc);
            }
        }
    }
}

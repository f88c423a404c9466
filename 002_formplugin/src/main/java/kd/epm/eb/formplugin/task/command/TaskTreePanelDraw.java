package kd.epm.eb.formplugin.task.command;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Draws the left task tree of the task execution page, and the counts of its status panel, from the
 * task processes the user works on (the same query as the list, ListPanelDraw). Node ids end with
 * their type: task list "taskListId_1", organization "taskListId_orgId_2", task of an organization
 * "orgId_taskId_3", report "taskProcessId_templateId_4" (its data: templatetype, reporttype,
 * processid, templateid). Only the processes that pass the status filter (filterCache: submittednum,
 * notsubmittednum, overduenum, allnum) make nodes.
 */
public class TaskTreePanelDraw {

    public static final String TREE_KEY = "tasktree";

    private static final String[] STATUS_KEYS = {"submittednum", "notsubmittednum", "overduenum", "allnum"};

    private final Long modelId;

    private final String userRole;

    private final String filterState;

    private final IFormView view;

    private TreeNode root;

    public TaskTreePanelDraw(Long modelId, String userRole, String filterState, IFormView view) {
        this.modelId = modelId;
        this.userRole = userRole;
        // An empty filter falls back to "allnum", which matches every state through the default
        // branch of matches, so matches never sees a null filter.
        this.filterState = StringUtils.isEmpty(filterState) ? "allnum" : filterState;
        this.view = view;
    }

    /**
     * Builds the tree from the processes that pass the status filter, shows it in the task tree and
     * refreshes the status panel.
     */
    public void build() {
        root = new TreeNode();
        root.setId("0");
        root.setText(ResManager.loadKDString("全部任务", "TaskTreePanelDraw_0", "epm-eb-formplugin"));
        root.setIsOpened(true);
        Map<String, Integer> counts = newCounts();
        // Keyed by parent id + "/" + node id, so the rows that share a task list, organization or
        // task reuse one node instead of adding it again.
        Map<String, TreeNode> nodes = new LinkedHashMap<>(16);
        try (DataSet ds = queryProcesses()) {
            // With no data set the tree holds only the root and every count stays 0.
            if (ds != null) {
                Map<String, String> statusMap = ApproveBillUtil.loadTaskProcessStatusMap(view);
                Date now = TimeServiceHelper.now();
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // A process with no status in the map is skipped: it is neither counted nor
                    // drawn.
                    String state = statusMap.get(String.valueOf(row.getLong("id")));
                    if (StringUtils.isEmpty(state)) {
                        continue;
                    }
                    // Counting takes every process with a status, whatever the filter, so the
                    // panel totals do not shrink with the filter; only the tree is filtered. One
                    // process can count under several keys: a saved task past its deadline adds 1
                    // to notsubmittednum, overduenum and allnum.
                    count(counts, state, row.getDate("taskDeadline"), now);
                    if (matches(filterState, state, row.getDate("taskDeadline"), now)) {
                        addNodes(nodes, row);
                    }
                }
            }
        }
        // The control is replaced only after the whole data set is read. When the control is
        // missing, the counts are still shown.
        TreeView tree = (TreeView) view.getControl(TREE_KEY);
        if (tree != null) {
            tree.deleteAllNodes();
            tree.addNode(root);
        }
        showCounts(counts);
    }

    /**
     * The tree of the last build (null before).
     */
    public TreeNode getRoot() {
        return root;
    }

    /**
     * Recounts the processes per status and shows the counts in the status panel.
     */
    public void refreshStatusPanel() {
        // Same counting as build, but the tree is left as it is.
        Map<String, Integer> counts = newCounts();
        try (DataSet ds = queryProcesses()) {
            if (ds != null) {
                Map<String, String> statusMap = ApproveBillUtil.loadTaskProcessStatusMap(view);
                Date now = TimeServiceHelper.now();
                while (ds.hasNext()) {
                    Row row = ds.next();
                    String state = statusMap.get(String.valueOf(row.getLong("id")));
                    if (StringUtils.isNotEmpty(state)) {
                        count(counts, state, row.getDate("taskDeadline"), now);
                    }
                }
            }
        }
        showCounts(counts);
    }

    private DataSet queryProcesses() {
        return new ListPanelDraw(modelId, userRole, null, null, null, filterState, view, true).getTaskProcessList(0L);
    }

    private void addNodes(Map<String, TreeNode> nodes, Row row) {
        String taskListId = String.valueOf(row.getLong("taskListId"));
        String orgId = String.valueOf(row.getLong("orgId"));
        String taskId = String.valueOf(row.getLong("taskId"));
        TreeNode taskList = child(nodes, root, taskListId + "_1", row.getString("taskListName"));
        TreeNode org = child(nodes, taskList, taskListId + "_" + orgId + "_2", row.getString("orgName"));
        TreeNode task = child(nodes, org, orgId + "_" + taskId + "_3", row.getString("taskName"));
        TreeNode report = child(nodes, task, row.getLong("id") + "_" + row.getLong("template") + "_4", row.getString("template.name"));
        LinkedHashMap<String, String> data = new LinkedHashMap<>(4);
        data.put("templatetype", row.getString("templatetype"));
        data.put("reporttype", row.getString("templatetype"));
        data.put("processid", String.valueOf(row.getLong("id")));
        data.put("templateid", String.valueOf(row.getLong("template")));
        report.setData(data);
    }

    private TreeNode child(Map<String, TreeNode> nodes, TreeNode parent, String id, String text) {
        // The parent id is part of the key, so the same node id under two parents makes two nodes.
        // For example, "0/7_1" and "7_1/7_3_2".
        String key = parent.getId() + "/" + id;
        TreeNode node = nodes.get(key);
        if (node == null) {
            node = new TreeNode(parent.getId(), id, text);
            parent.addChild(node);
            nodes.put(key, node);
        }
        return node;
    }

    /**
     * Every key starts at 0 so each label shows a number even with no rows. The map keeps the
     * order of STATUS_KEYS.
     */
    private static Map<String, Integer> newCounts() {
        Map<String, Integer> counts = new LinkedHashMap<>(4);
        for (String key : STATUS_KEYS) {
            counts.put(key, 0);
        }
        return counts;
    }

    private static void count(Map<String, Integer> counts, String state, Date deadline, Date now) {
        for (String key : STATUS_KEYS) {
            if (matches(key, state, deadline, now)) {
                counts.merge(key, 1, Integer::sum);
            }
        }
    }

    /**
     * The status filter of the panel, as the list applies it: not submitted (unprepared, not
     * started, saved), submitted (under way, completed), overdue (not completed, past the deadline),
     * all.
     */
    private static boolean matches(String filter, String state, Date deadline, Date now) {
        switch (filter) {
            case "notsubmittednum":
                return BgTaskStateEnum.UNPREPARED.getNumber().equals(state) || BgTaskStateEnum.UNSTARTED.getNumber().equals(state)
                        || BgTaskStateEnum.TEMPSAVE.getNumber().equals(state);
            case "submittednum":
                return BgTaskStateEnum.UNDERWAY.getNumber().equals(state) || BgTaskStateEnum.COMPLETED.getNumber().equals(state);
            case "overduenum":
                // Overdue is strict: a deadline equal to now is not overdue, and a process without
                // a deadline never is. It is independent of the submitted states, so an underway
                // process past its deadline counts in both submittednum and overduenum.
                return !BgTaskStateEnum.COMPLETED.getNumber().equals(state) && deadline != null && deadline.compareTo(now) < 0;
            default:
                return true;
        }
    }

    private void showCounts(Map<String, Integer> counts) {
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            Object control = view.getControl(entry.getKey());
            // A key with no Label control on the form is skipped.
            if (control instanceof Label) {
                ((Label) control).setText(String.valueOf(entry.getValue()));
            }
        }
    }
}

/*
 * Opens either the examine check report for the current report in a new main tab, or the examine
 * report list inside a panel of the current page, depending on the key given to the constructor.
 * Both paths read formPlugin, formView and pageCache, which the base class sets in beforeExecute,
 * so the command has to be run through execute rather than by calling doExecute alone. The list
 * path builds a filter map from the focused node of the left tree on the report preparation list,
 * or of the task tree on the task execution page. When the list page is already open, it is
 * refreshed by message instead of being opened a second time.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.formplugin.pageinteraction.MainPage;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;

import org.apache.commons.lang.StringUtils;

public class BgExamineReportCommand extends BgTaskExecuteCommand implements MainPage {

    /**
     * Action key fixed at construction. doExecute matches it against two literal keys and ignores
     * any other value; a null key makes the string switch throw NullPointerException.
     */
    private String key;

    public BgExamineReportCommand(String key) {
        this.key = key;
    }

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {

        switch (key) {
            case "examine_report":
                showExamineReport();
                break;
            case "examinereport_inlist":
                showInExamineCheckReportList();
                break;
            default:
                break;
        }

    }

    //检查报告
    private void showExamineReport() {
        // The cached report id is appended to the host page id, so each report gets its own page
        // id. Reopening the same report therefore reuses the same page id; a missing id appends
        // the text "null".
        String pkid = pageCache.get("current_report_id");
        String pageId = formView.getPageId() + pkid;
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "eb_examine_checkreport");
        openParameter.put("pkId", pkid);
        FormShowParameter param = FormShowParameter.createFormShowParameter(openParameter);

        param.setCustomParam("KEY_MODEL_ID", formPlugin.getModelId());
        param.setCustomParam("modelId", formPlugin.getModelId());
        // processType is REPORT only when the host is the report preparation list plugin; every
        // other host, the task execution plugin included, gets TASK.
        param.setCustomParam("processType", formPlugin instanceof ReportPreparationListPlugin
                ? ProcessTypeEnum.REPORT : ProcessTypeEnum.TASK);
        param.setParentPageId(formView.getPageId());
        param.setPageId(pageId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("parentpageid", formView.getPageId());
        if (NewEbAppUtil.isNewEbForm(formView)) {
            param.setCustomParam("newEbForm", "true");
        }

        addSpecialParam(param, formView);

        formView.showForm(param);
    }

    private void addSpecialParam(FormShowParameter formShowParameter, IFormView formView) {

        // Copies the app_special custom parameter from the host page to the form being opened.
        // When the host has none, the parameter is left unset on the new form.
        Object specialAppId = formView.getFormShowParameter().getCustomParam("app_special");
        if (null != specialAppId) {
            formShowParameter.setCustomParam("app_special", specialAppId);
        }
    }

    //检查报告列表
    private void showInExamineCheckReportList() {

        ListShowParameter showParameter = new ListShowParameter();
        Map<String, Object> showCondition = getExamineReportListShowCondition();

        // When the list page is already open it is only refreshed, and none of the setup below
        // runs.
        if (dealBeforeShowInExamineCheckReportList(showParameter, showCondition)) {
            return;
        }

        showParameter.setBillFormId("eb_examine_report");
        showParameter.setFormId("eb_examinelist_inlist");

        // The conditions are sent Base64 serialized, the same encoding used in the refreshPageData
        // message sent when the list page already exists.
        showParameter.setCustomParam("formCondition", SerializationUtils.serializeToBase64(showCondition));
        showParameter.setCustomParam("model", formPlugin.getModelId());
        showParameter.setCustomParam("processType", formPlugin instanceof ReportPreparationListPlugin
                ? ProcessTypeEnum.REPORT : ProcessTypeEnum.TASK);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexpanelexalist");
        // When the list closes, formPlugin gets a callback under the action id examineCheckReport.
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "examineCheckReport"));

        formView.showForm(showParameter);

    }

    /**
     * Returns true after sending refreshPageData with the serialized conditions, if the page id
     * cached under examineCheckReportSubPageId still resolves to a live view. Otherwise it caches
     * a new page id under that key, sets it on showParameter and returns false, so the caller goes
     * on to open the page.
     */
    private boolean dealBeforeShowInExamineCheckReportList(ListShowParameter showParameter, Map<String, Object> showCondition) {
        String examineCheckReportSubPageId = pageCache.get("examineCheckReportSubPageId");
        if (null != formView.getView(examineCheckReportSubPageId)) {
            CommandParam commandParam = new CommandParam(formView.getEntityId(), "eb_examinelist_inlist", "refreshPageData", new Object[]{SerializationUtils.serializeToBase64(showCondition)});
            formPlugin.sendMsg(commandParam);
            return true;
        }

        String pageId = getPageIdAndCache(pageCache, "eb_examinelist_inlist");
        pageCache.put("examineCheckReportSubPageId", pageId);
        showParameter.setPageId(pageId);
        return false;
    }

    /**
     * 获取显示检查报告列表时的过滤条件（period、version、datatype、template、entity）；
     * 适用于报告编制列表和预算任务编制界面
     */
    private Map<String, Object> getExamineReportListShowCondition() {
        // period, version and datatype are put only when their source is found. template and
        // entity are put only when their sets are non-empty, so an empty set means no filter on
        // that dimension.
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        Map<String, Object> conditionMap = new HashMap<>(16);
        Set<Long> templateIdSet = new HashSet<>(16);
        Set<Long> entityIdSet = new HashSet<>(16);
        if (formPlugin instanceof ReportPreparationListPlugin) {
            conditionMap.put("period", dataEntity.getLong("year.id"));
            conditionMap.put("version", dataEntity.getLong("version.id"));
            conditionMap.put("datatype", dataEntity.getLong("datatype.id"));

            Tab lefttab = formView.getControl("lefttab");
            String currentTab = lefttab.getCurrentTab();
            // On the template tab the templates come from the focused tree node and the entities
            // from the plugin's local state. On any other tab the entity comes from the org tree
            // focus and the templates from local state.
            if ("templatetab".equals(currentTab)) {
                TreeView templateTree = formView.getControl("templatetree");
                Map<String, Object> focusNode = templateTree.getTreeState().getFocusNode();
                String cache_templateTree = pageCache.get("templatetree");

                if (null != focusNode && focusNode.size() > 0 && StringUtils.isNotEmpty(cache_templateTree)) {
                    TreeNode templateTreeCache = SerializationUtils.fromJsonString(cache_templateTree, TreeNode.class);
                    // The focused node is looked up in the tree cached as JSON under templatetree,
                    // and all of its leaves are collected. Without a focus or a cached tree, no
                    // template ids are added here.
                    TreeNode treeNode = templateTreeCache.getTreeNode(focusNode.get("id").toString(), 20);
                    addAllTemplateLeafNode(templateIdSet, treeNode);
                }

                entityIdSet = ((ReportPreparationListPlugin) formPlugin).getReportPreparationListLocal().getEntityIdSet();
            } else {
                TreeView orgTree = formView.getControl("orgtree");
                Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
                if (null != focusNode && focusNode.size() > 0) {
                    // The part after the first '#' is taken as the entity id: "a#123" adds 123,
                    // while an id with no '#' adds nothing.
                    String[] split = focusNode.get("id").toString().split("#");
                    if (split.length > 1) {
                        entityIdSet.add(IDUtils.toLong(split[1]));
                    }
                }
                templateIdSet = ((ReportPreparationListPlugin) formPlugin).getReportPreparationListLocal()
                        .getTemplateIdSet();
            }
        } else if (formPlugin instanceof BgTaskExecutePlugin) {

            TreeView taskTree = formView.getControl("tasktree");
            Map<String, Object> focusNode = taskTree.getTreeState().getFocusNode();
            if (null != focusNode && focusNode.size() > 0) {
                String nodeId = (String) focusNode.get("id");
                // The last character of the node id picks how the task package id is found. With
                // id "100_200_4" the type is "4", split[0] is "100" and split[1] is "200".
                String type = nodeId.substring(nodeId.length() - 1);
                String[] split = nodeId.split("_");
                String taskPackageId = split[0];
                // For type 3 the package id is the first underscore part of the parent id. For
                // type 4 the second underscore part of the parent id is read as an eb_task id, and
                // its tasklist.id replaces split[0] when that row exists.
                if ("3".equals(type)) {
                    taskPackageId = ((String) focusNode.get("parentid")).split("_")[0];
                } else if ("4".equals(type)) {
                    String subTaskId = ((String) focusNode.get("parentid")).split("_")[1];
                    DynamicObject subTask = QueryServiceHelper.queryOne("eb_task", "tasklist.id", new QFilter("id", "=", IDUtils.toLong(subTaskId)).toArray());
                    if (null != subTask) {
                        taskPackageId = subTask.getString("tasklist.id");
                    }
                }
                // If no eb_tasklist row matches, period, version and datatype are all left out of
                // the map.
                DynamicObject object = QueryServiceHelper.queryOne("eb_tasklist", "year.id,version.id,datatype.id", new QFilter("id", "=", IDUtils.toLong(taskPackageId)).toArray());
                if (null != object) {
                    conditionMap.put("period", object.getLong("year.id"));
                    conditionMap.put("version", object.getLong("version.id"));
                    conditionMap.put("datatype", object.getLong("datatype.id"));
                }

                entityIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(pageCache.get("entityIdSetFilter"));
                if ("4".equals(type)) {
                    // For type 4 the template filter is only the id in the second underscore part
                    // of the node's own id. Every other type uses the set cached under
                    // templateIdSetFilter.
                    templateIdSet.add(IDUtils.toLong(split[1]));
                } else {
                    templateIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(pageCache.get("templateIdSetFilter"));
                }
            }
        }

        if (templateIdSet.size() > 0) {
            conditionMap.put("template", templateIdSet);
        }
        if (entityIdSet.size() > 0) {
            conditionMap.put("entity", entityIdSet);
        }
        return conditionMap;
    }

    //添加所有模板子节点
    private void addAllTemplateLeafNode(Set<Long> templateIdSet, TreeNode treeNode) {
        // Depth-first walk that adds leaf ids only. Focusing a group node therefore filters by
        // every template under it, while focusing a leaf adds just that leaf.
        List<TreeNode> children = treeNode.getChildren();
        if (null != children && children.size() > 0) {
            for (TreeNode child : children) {
                addAllTemplateLeafNode(templateIdSet, child);
            }
        } else {
            templateIdSet.add(IDUtils.toLong(treeNode.getId()));
        }
    }
}

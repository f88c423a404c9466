/*
 * Customises direct permission assignment to a user, scoping the function-permission tree to the
 * model focused in the org entry list. Initialisation builds the tree helper from the cached app
 * number, the resolved dimension type and that model's id. When the assign button is pressed, the
 * model's report type is loaded, and BGMD models are left alone. For other models, the selected
 * tree nodes are classified, and then either the EB app node is unchecked and its children loaded,
 * or a selected cloud is swapped for its BGC app node and the EB children are loaded.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.permission.formplugin.plugin.UserDirectAssignPermPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 用户直接分配权限
 */
public class EpmUserDirectAssignPermPlugin extends UserDirectAssignPermPlugin {

    @Override
    public void initialize() {
        initialVariable();
        this.allFuncPermTreeUtil = new EpmAllFuncPermTreeUtil(allFuncPermTreeView, permPageCacheUtil.get("FormShowParam_appNum"),
                getPermDimType(), getCurSelDimObjId());
        this.addListener();
        // 初始化缓存
        this.initializeDataPermCache();
    }

    /**
     * 获取维度类型
     */
    private String getPermDimType() {
        // Same lookup order as on the role form: page cache, edit parameter, this form's
        // parameter, the parent's parameter, then "bos_org".
        String permDimType = permPageCacheUtil.get("FormShowParam_dimension");
        if (StringUtils.isEmpty(permDimType)) {
            permDimType = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
            if (StringUtils.isEmpty(permDimType)) {
                // 这里要考虑下一层页面时候设置过这个参数
                permDimType = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
                if (StringUtils.isEmpty(permDimType)) {
                    IFormView parentView = getView().getParentView();
                    if (parentView != null) {
                        permDimType = (String) parentView.getFormShowParameter().getCustomParam("FormShowParam_dimension");
                    }
                }
                if (StringUtils.isEmpty(permDimType)) {
                    permDimType = "bos_org";
                }
            }
        }
        return permDimType;
    }

    /**
     * 获取当前选中的维度主键
     */
    private Long getCurSelDimObjId() {
        // Returns -1 rather than null when no entry row has focus (index -1) or the focused row's
        // org_id is empty. Otherwise org_id is parsed as a long, so a non-numeric value throws
        // NumberFormatException.
        Long dimObjId = null;
        // 获取当前组织选中行索引
        int focusRow = this.getModel().getEntryCurrentRowIndex("orglist");
        if (focusRow == -1) {
            return -1L;
        }
        String strDimObjId = (String) this.getModel().getValue("org_id", focusRow);
        if (StringUtils.isNotEmpty(strDimObjId)) {
            dimObjId = Long.parseLong(strDimObjId);
        } else {
            return -1L;
        }
        return dimObjId;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control btnAddNode = (Control) evt.getSource();
        String clickKey = btnAddNode.getKey();
        // 判断是否是点击分配按钮
        if (!"btn_addnode".equals(clickKey)) {
            return;
        }
        Long curSelDimObjId = getCurSelDimObjId();
        // The focused id, including -1 when nothing is focused, is looked up as an epm_model with
        // only its reporttype field. A null result stops the click with a business exception.
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(curSelDimObjId, "epm_model", "reporttype");
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadKDString("未获取到体系信息。", "EpmAllFuncPermTreeUtil_0", "epm-eb-formplugin", new Object[0]));
        }
        String reportType = modelObj.getString("reporttype");
        // The report type string goes through the enum's index lookup. For BGMD models the user's
        // selection is left exactly as made.
        ApplicationTypeEnum applicationType = ApplicationTypeEnum.getEnumByIndex(reportType);
        // BGMD 类型的体系不处理
        if (applicationType == ApplicationTypeEnum.BGMD) {
            return;
        }
        List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();
        String ebAppNodeId = getAppId(ApplicationTypeEnum.EB);
        String cloudNodeId = "";
        boolean containEbEntity = false;
        boolean containEbAppNode = false;
        boolean containCloudNode = false;
        // Each selected node falls into one of three groups: a cloud node ("#cloud" after the
        // first character, with the last one kept), the EB app node itself, or an EB entity whose
        // parentid equals the EB app node id.
        for (Map<String, Object> node : selectedNodes) {
            String nodeId = node.get("id").toString();
            if (nodeId.indexOf("#cloud") > 0) {
                containCloudNode = true;
                cloudNodeId = nodeId;
            } else if (ebAppNodeId.equals(nodeId)) {
                containEbAppNode = true;
            } else {
                String parentId = node.get("parentid").toString();
                if (ebAppNodeId.equals(parentId)) {
                    containEbEntity = true;
                }
            }
        }
        // This branch handles an EB app selected without any of its children: it unchecks the app,
        // loads its children under cloudNodeId (empty when no cloud was selected) and collapses
        // it. If a child is also selected, this branch is skipped and the cloud branch runs only
        // when a cloud is selected.
        if (containEbAppNode && !containEbEntity) {
            // 去除 EB 应用节点的选择状态
            allFuncPermTreeView.uncheckNode(ebAppNodeId);
            // 动态加载 EB 应用的节点数据
            ((EpmAllFuncPermTreeUtil) allFuncPermTreeUtil).queryTreeNodeChildren(
                    new TreeNodeEvent(this, cloudNodeId, ebAppNodeId), true);
            allFuncPermTreeView.collapse(ebAppNodeId);
        } else if (containCloudNode) {
            // 去除云的选择，以及总树根节点的选择
            allFuncPermTreeView.uncheckNode(cloudNodeId);
            allFuncPermTreeView.uncheckNode("root#FIRST");
            // 加载云的权限节点
            allFuncPermTreeUtil.queryTreeNodeChildren(new TreeNodeEvent(this, "", cloudNodeId));
            this.allFuncPermTreeView.expand(cloudNodeId);
            List<TreeNode> appNodes = new ArrayList<>(16);
            // 默认选中 BGC 应用节点
            appNodes.add(new TreeNode(cloudNodeId, getAppId(ApplicationTypeEnum.BGC), "", true));
            this.allFuncPermTreeView.checkNodes(appNodes);
            // 动态加载 EB 应用的节点数据
            ((EpmAllFuncPermTreeUtil) allFuncPermTreeUtil).queryTreeNodeChildren(
                    new TreeNodeEvent(this, cloudNodeId, ebAppNodeId), true);
            // Collapsing keeps the loaded nodes in the tree while only the check marks change.
            allFuncPermTreeView.collapse(ebAppNodeId);
            allFuncPermTreeView.collapse(cloudNodeId);
        }
    }

    /**
     * Builds the tree node id from the app's metadata id plus "#app", the same form the selected
     * node ids are compared against.
     */
    private String getAppId(ApplicationTypeEnum applicationType) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(applicationType.getAppnum());
        return appInfo.getId() + "#app";
    }
}

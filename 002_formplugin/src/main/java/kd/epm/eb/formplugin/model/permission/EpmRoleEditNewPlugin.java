/*
 * Customises the role-editing form's function-permission tree for the EB application.
 * Initialisation builds the tree helper from the cached app number, a dimension type looked up in
 * several places, and a flag for whether the form was opened as a new EB form. Before the assign
 * button acts, a selected EB app node is unchecked. When a cloud node is also selected, that cloud
 * node and the tree root are unchecked as well.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.permission.formplugin.plugin.RoleEditNewPlugin;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 角色
 */
public class EpmRoleEditNewPlugin extends RoleEditNewPlugin {

	/**
	 * 初始化
	 */
	@Override
	public void initialize() {
		initialVariable();

		Boolean isNewEb = isNewEb();
		// The fourth argument is always true; the last one passes the new-EB flag worked out by
		// isNewEb.
		allFuncPermTreeUtil = new EpmAllFuncPermTreeUtil(allFuncPermTreeView, permPageCacheUtil.get("FormShowParam_appNum"), getPermDimType(), Boolean.valueOf(true), isNewEb);
		this.hasEnableOldDataRule = true;
		this.addListener();
		initializeDataPermCache();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers the assign button so that beforeClick below receives its clicks.
		this.addClickListeners("btn_addnode");
	}

	/**
	 * 获取维度类型
	 */
	private String getPermDimType() {
		// The lookup order is the page cache, then the edit parameter, then this form's dimension
		// parameter, then the parent view's, and finally "bos_org". For example, with no cache
		// entry, no edit parameter and a parent that holds none, the result is "bos_org".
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
	 * Returns false when there is no view, and true when the page cache already holds "true".
	 * Otherwise it reads the parent view's custom parameter and caches a true result, so later
	 * calls skip the parent lookup.
	 */
	private Boolean isNewEb() {
		IFormView view = getView();
		if(view == null) {
			return false;
		}
		String newEbCache = this.getPageCache().get("newEbForm");
		if("true".equals(newEbCache)) {
			return true;
		}
		IFormView parentView = view.getParentView();
		if(parentView == null) {
			return false;
		}
		String newEb = (String)parentView.getFormShowParameter().getCustomParam("newEbForm");
		boolean isNewEb = "true".equals(newEb);
		if(isNewEb) {
			this.getPageCache().put("newEbForm", "true");
		}
		return isNewEb;
	}

	/**
	 * 分配按钮事件点击
	 * 选中节点中包含 EB 应用节点时，去除其选择状态
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control btnAddNode = (Control) evt.getSource();
		String clickKey = btnAddNode.getKey();
		// 判断是否是点击分配按钮
		if (!"btn_addnode".equals(clickKey)) {
			return;
		}
		// 获取选中的节点
		List<String> selectedNodeId = allFuncPermTreeView.getTreeState().getSelectedNodeId();
		String ebAppId = AppMetadataCache.getAppInfo(ApplicationTypeEnum.EB.getAppnum()).getId();
		// EB app node ids are the app's metadata id followed by "#app". Cloud nodes are recognised
		// by "#cloud" appearing after the first character; the last cloud node seen is the one
		// kept.
		String ebAppNodeId = ebAppId + "#app";
		String cloudNodeId = "";
		boolean containEbAppNode = false;
		boolean containCloudNode = false;
		for (String nodeId : selectedNodeId) {
			if (nodeId.indexOf("#cloud") > 0) {
				containCloudNode = true;
				cloudNodeId = nodeId;
			} else if (ebAppNodeId.equals(nodeId)) {
				containEbAppNode = true;
				// The loop stops at the EB app node only once a cloud node has been recorded, so a
				// cloud node selected after it is still found.
				if (containCloudNode) {
					break;
				}
			}
		}
		if (containEbAppNode) {
			// 去除 EB 应用节点的选择状态
			allFuncPermTreeView.uncheckNode(ebAppNodeId);
			// The root node "root#FIRST" is cleared only when a cloud node was selected together
			// with the EB app node.
			if (containCloudNode) {
				// 去除云的选择，以及总树根节点的选择
				allFuncPermTreeView.uncheckNode(cloudNodeId);
				allFuncPermTreeView.uncheckNode("root#FIRST");
			}
		}
	}

}

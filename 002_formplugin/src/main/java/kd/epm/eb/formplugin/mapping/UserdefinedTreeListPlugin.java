/*
 * Shows a tree list of user-defined dimensions for one model. The model id comes from the modelId
 * custom parameter set by the opening form. After new data is created, the root node gets a
 * localized label. The tree is filtered to that model's nodes whose parent is 0. setFilter applies
 * the same model condition to the list rows, so both the tree and the list are scoped to that
 * model.
 */
package kd.epm.eb.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.IDUtils;

public class UserdefinedTreeListPlugin extends StandardTreeListPlugin {

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void initializeTree(EventObject e) {
		super.initializeTree(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 获取单据父页面参数信息
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		TreeListModel treeModel = (TreeListModel) this.getTreeModel();
		// 预设根节点
		treeModel.getRoot().setText(ResManager.loadKDString("自定义维度", "UserdefinedTreeListPlugin_0", "epm-eb-formplugin"));
		List<QFilter> filters = new ArrayList<QFilter>(16);
		// The modelId parameter is converted to a long to match the numeric model field. The
		// parent = 0 condition limits the tree to top-level nodes.
		filters.add(new QFilter("model", "=", IDUtils.toLong(formShowParameter.getCustomParam("modelId"))));
		filters.add(new QFilter("parent", "=", 0));
		treeModel.setTreeFilter(filters);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// 获取单据父页面参数信息
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Added on every filter pass so the list rows stay limited to the same model as the tree.
		e.getQFilters().add(new QFilter("model", "=", IDUtils.toLong(formShowParameter.getCustomParam("modelId"))));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
	}

}

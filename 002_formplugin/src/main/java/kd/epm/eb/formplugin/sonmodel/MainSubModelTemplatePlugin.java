/*
 * Customizes the budget template list for main/sub models and for sub-model structure sync. The
 * custom parameter isSync picks sync mode: it shows the sync date and status columns, passes the
 * sub-model number into MainSubModelTemplateListDataProvider, and takes the model id from the
 * source model. For main models, MainSubModelService adds extra query filters, the selection is
 * kept and the source model id is also used. For other models, the selection is cleared. The tree
 * root is read back from JSON cached under "treeCacheName".
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.template.BgTemplateListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 处理子模型单据
 *
 *  主子模型报表结构对接
 *
 */
public class MainSubModelTemplatePlugin extends BgTemplateListPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent setup runs first, and visibility is adjusted afterwards.
        super.afterCreateNewData(e);

        // 根据是否结构对接设置同步字段的可见性
        setMainSubModelSyncVisible();

    }


    @Override
    protected TreeView getLeftTreeView() {
        return (TreeView) this.getControl("templatecatalogtree");
    }

    @Override
    protected TreeNode getLeftTreeViewRootNode() {
        String rootNodeStr = this.getPageCache().get("treeCacheName");
        // A missing or blank cache entry returns null instead of attempting to parse JSON.
        if (StringUtils.isBlank(rootNodeStr)) {
            return null;
        }
        return SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);

    }

    @Override
    protected void refrushBillList() {
        super.refrushBillList();
    }


    @Override
    protected void addOtherFilter(QFilter qFilter) {
        // Filters are only added for main models; for other models the filter passes through
        // unchanged.
        if (MainSubModelService.getInstance().isMainModel(this.getView())) {
            MainSubModelService.getInstance().addQfilter(this.getView(), qFilter);
        }
    }


    @Override
    protected void setClearSelection(BillList billList) {
        // Selection is cleared only for non-main models, so main models keep checked rows when the
        // list refreshes.
        if (!MainSubModelService.getInstance().isMainModel(this.getView())) {
            billList.setClearSelection(true);
        }
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 结构对接时带上子模型编码，否则使用普通的主子模型数据源
        if (isSubModelSync()) {
            // The number may be "" if the parameter is absent, and the provider then treats it as
            // blank and skips sync rendering.
            args.setListDataProvider(new MainSubModelTemplateListDataProvider(getSubModelNumber(), getView(), getBillList()));
        } else {
            args.setListDataProvider(new MainSubModelTemplateListDataProvider(getView(), getBillList()));
        }
    }


    private String getSubModelNumber() {
        Object subModelNumber = this.getView().getFormShowParameter().getCustomParam("subModelNumber");
        // An absent parameter gives "" rather than null.
        if (subModelNumber == null) {
            return "";
        }
        return subModelNumber.toString();
    }


    @Override
    protected Long getModelIdAfterCreateNewData(Long modelId) {
        // 主子处理方式
        MainSubModelService.getInstance().checkSource(this.getView(), "flexpanelap1", "flexpanel_treebtn");
        // For example, a main model or an isSync page uses the source model id, and any other page
        // keeps the id passed in.
        if (MainSubModelService.getInstance().isMainModel(this.getView()) || isSubModelSync()) {
            // 主模型或结构对接时取来源模型的值
            return MainSubModelService.getInstance().getSourceModelId(this.getView());
        } else {
            return modelId;
        }

    }

    // 仅结构对接时显示同步日期和同步状态
    private void setMainSubModelSyncVisible() {
        this.getView().setVisible(isSubModelSync(), new String[]{"syncdate", "syncstatus"});
    }

    private boolean isSubModelSync(){

        Object isSync = this.getView().getFormShowParameter().getCustomParam("isSync");

        // Only an actual Boolean counts; a string "true" or an absent parameter yields false.
        if (isSync instanceof Boolean) {
            return (Boolean)isSync;
        }
        return false;

    }

}

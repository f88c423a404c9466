/*
 * Lists the output-type integration schemes of the chosen model, narrowed by the node focused in a
 * dataset tree beside the list. The focused node id lives in the page cache under FocusDataSetId.
 * Tree clicks, tree rebuilds and model changes write or clear it, and setFilter, beforeShowBill
 * and the refresh handler read it. Toolbar buttons act on exactly one selected row: they open the
 * filter dialog, the log list or the query list for that scheme. A successful delete also removes
 * the log rows keyed by the deleted schemes' ids.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.utils.DatasetCatalogHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang3.StringUtils;

public class DataIntegrationOutListPlugin extends AbstractListPlugin implements TreeNodeClickListener, BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(DataIntegrationOutListPlugin.class);
    private static final String DATASETTREE = "datasettree";
    private static final String PRO_MODEL = "model";
    private static final String BILLLIST_KEY = "billlistap";
    private static final String FILTER_CLOSE = "filter_close";
    private static final String SYNCSUCCESS = "syncSuccess";

    public DataIntegrationOutListPlugin() {
    }

    /**
     * Binds the filter panel to the eb_integration_out form and registers this plugin for tree
     * clicks, so treeNodeClick receives the node ids.
     */
    public void initialize() {
        super.initialize();
        FilterContainer fc = (FilterContainer)this.getControl("filtercontainerap");
        fc.setBillFormId("eb_integration_out");
        fc.setTitle(new LocaleString(ResManager.loadKDString("数据集成输出列表", "DataIntegrationOutListPlugin_0", "epm-eb-formplugin", new Object[0])));
        TreeView treeView = (TreeView)this.getControl("datasettree");
        treeView.addTreeNodeClickListener(this);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the model field's F7 is routed to beforeF7Select, which narrows and preselects the
        // models offered.
        this.addF7SelectListener(this, new String[]{"model"});
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Restores the model this user last chose. When there is none, only a tip is shown, the
        // tree stays empty, and getModelId keeps returning 0 for the list filter.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "DataIntegrationOutListPlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            this.getModel().setValue("model", modelId);
            this.refreshDataSetTree(modelId);
        }
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_execute":
                this.executeTrigger();
                break;
            case "bar_showlog":
                this.showLogTab();
                break;
            case "bar_showquery":
                this.showQuery();
                break;
        }

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            String operation = ((FormOperate)args.getSource()).getOperateKey();
            if ("delete".equals(operation)) {
                return;
            }

            // The tree is rebuilt before the refresh runs, so the reloaded list and tree reflect
            // the current model.
            if ("refresh".equals(operation)) {
                this.refreshDataSetTree(this.getModelId());
            }
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A missing operation result is treated as success, just like an explicit success.
        if (args.getOperationResult() == null || args.getOperationResult().isSuccess()) {
            String operation = ((FormOperate)args.getSource()).getOperateKey();
            switch (operation) {
                case "delete":
                    BillList billList = (BillList)this.getView().getControl("billlistap");
                    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                    // With no selected rows there are no ids to clean up, and an empty IN list
                    // would also be invalid SQL.
                    if (selectedRows.isEmpty()) {
                        return;
                    }

                    DBRoute epm = DBRoute.of("epm");
                    // The selected rows' primary keys are joined into the IN list on fintegrationid.
                    String logSql = "delete from t_eb_integration_logdet where fintegrationid in (" + StringUtils.join(selectedRows.getPrimaryKeyValues(), ",") + ")";
                    String logDetailSql = "delete from t_eb_integration_log where fintegrationid in (" + StringUtils.join(selectedRows.getPrimaryKeyValues(), ",") + ")";
                    // Both statements run on the epm route, one after the other.
                    DB.execute(epm, logSql);
                    DB.execute(epm, logDetailSql);
                    break;
                case "refresh":
                    // Passing null only reads the cached id. This puts focus back on the
                    // previously chosen node, because refreshDataSetTree focused the root during
                    // beforeDoOperation.
                    String datasetId = this.getOrCacheFocusDatasetId((String)null);
                    if (StringUtils.isNotEmpty(datasetId)) {
                        TreeView tree = (TreeView)this.getControl("datasettree");
                        if (tree != null) {
                            tree.focusNode(new TreeNode(datasetId, datasetId, datasetId));
                        }
                    }
            }

        }
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if ("model".equals(propName)) {
            // Applies the model filter for this view, then lets NewF7Utils mark the current
            // selection in the F7 list.
            PluginUtils.setModelFilter(beforeF7SelectEvent, this.getView());
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            NewF7Utils.dealSelectRows(showParameter, beforeF7SelectEvent);
        }

    }

    private void executeTrigger() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Zero rows or more than one row both give the same error, because the dialog works on a
        // single scheme id.
        if (selectedRows.size() != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一行记录。", "DataIntegrationOutListPlugin_2", "epm-eb-formplugin", new Object[0]));
        } else {
            Object pk = selectedRows.getPrimaryKeyValues()[0];
            DynamicObject di = BusinessDataServiceHelper.loadSingle(pk, "eb_integration");
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("eb_integration_filter");
            fsp.setStatus(OperationStatus.ADDNEW);
            fsp.setCustomParam("id", pk);
            fsp.setCustomParam("model", this.getModelId());
            // The filter_close action id is what closedCallBack matches to report a finished sync.
            fsp.setCloseCallBack(new CloseCallBack(this, "filter_close"));
            StyleCss css = new StyleCss();
            // The dialog size depends on the scheme type: input gets 600x480, output gets 800x600,
            // and any other type keeps the default size.
            if ("input".equals(di.getString("type"))) {
                css.setWidth("600px");
                css.setHeight("480px");
            } else if ("output".equals(di.getString("type"))) {
                css.setWidth("800px");
                css.setHeight("600px");
            }

            fsp.getOpenStyle().setInlineStyleCss(css);
            this.getView().showForm(fsp);
        }

    }

    private void showLogTab() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一条方案数据。", "DataIntegrationOutListPlugin_3", "epm-eb-formplugin", new Object[0]));
        } else {
            Object pk = selectedRows.getPrimaryKeyValues()[0];
            ListShowParameter lsp = new ListShowParameter();
            // The page id combines a prefix, the model id and this list's page id, so it differs
            // per model and per list page.
            lsp.setPageId("log_" + lsp.getBillFormId() + this.getModelId() + "_" + this.getView().getPageId());
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            lsp.setStatus(OperationStatus.VIEW);
            lsp.setBillFormId("eb_integration_log");
            // Log rows are matched on their integration field, while the query list filters on
            // integrationid.
            lsp.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("integration", "=", pk)));
            lsp.setCustomParam("integration", pk);
            this.getView().showForm(lsp);
        }

    }

    private void showQuery() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一条方案数据。", "DataIntegrationOutListPlugin_3", "epm-eb-formplugin", new Object[0]));
        } else {
            Object pk = selectedRows.getPrimaryKeyValues()[0];
            ListShowParameter lsp = new ListShowParameter();
            lsp.setPageId("query_" + lsp.getBillFormId() + this.getModelId() + "_" + this.getView().getPageId());
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            lsp.setStatus(OperationStatus.VIEW);
            lsp.setBillFormId("eb_integration_query");
            lsp.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("integrationid", "=", pk)));
            lsp.setCustomParam("integration", pk);
            this.getView().showForm(lsp);
        }

    }

    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A success tip appears only when the filter dialog closes and returns exactly
        // syncSuccess. Any other close or return value is ignored.
        if ("filter_close".equals(actionId) && returnData != null && "syncSuccess".equals(returnData.toString())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("数据同步执行完成。", "DataIntegrationOutListPlugin_4", "epm-eb-formplugin", new Object[0]));
        }

    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
        if (billShowParameter instanceof BaseShowParameter) {
            // Only new bills are checked and given parameters; opening an existing bill passes
            // through unchanged.
            int statusVal = billShowParameter.getBillStatusValue();
            if (statusVal != BillOperationStatus.ADDNEW.getValue()) {
                return;
            }

            // A catalog node, the root node, or no cached focus (read as 0) fails the eb_dataset
            // lookup, so the new bill is cancelled with a tip.
            Long dataSetId = this.getLeftTreeNodeId();
            if (!this.isDataSetNode(dataSetId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据集节点。", "DataIntegrationOutListPlugin_5", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            }

            // The new bill receives the focused dataset id and the model id as custom parameters.
            billShowParameter.setCustomParam("datasetId", dataSetId);
            billShowParameter.setCustomParam("modelId", this.getModelId());
        }

    }

    /**
     * Returns 0 rather than null when no model is chosen, so callers can put the value straight
     * into filters.
     */
    public Long getModelId() {
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        return model == null ? 0L : model.getLong("id");
    }

    private Long getLeftTreeNodeId() {
        String focusDatasetId = this.getOrCacheFocusDatasetId((String)null);
        // The cached id must be a numeric string, or Long.parseLong throws. No cached id gives 0.
        return notEmpty(focusDatasetId) ? Long.parseLong(focusDatasetId) : 0L;
    }

    public void propertyChanged(PropertyChangedArgs e) {
        if ("model".equals(e.getProperty().getName())) {
            Long modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
            // If the F7 yields no id, the field is reset to the model id cached under
            // KEY_MODEL_ID, and the tree is left unchanged.
            if (IDUtils.isNull(modelId)) {
                this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
                return;
            }

            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            // Clearing the focus is required because refreshDataSetTree caches a default only when
            // nothing is cached. Otherwise the previous model's dataset id would keep filtering
            // the list.
            this.getPageCache().remove("FocusDataSetId");
            this.refreshDataSetTree(modelId);
        }

    }

    /**
     * Rebuilds the tree from the service and spreads and expands it from the root. If no node is
     * cached, it caches a default, then clears the selection and reloads the list under the new
     * filter.
     */
    private void refreshDataSetTree(Long modelId) {
        TreeNode treeNode = DataIntegrationService.getInstance().getDatasetTree(modelId);
        EpmTreeUtils.spreadAllNode(treeNode);
        TreeView tree = (TreeView)this.getControl("datasettree");
        tree.deleteAllNodes();
        tree.addNode(treeNode);
        tree.expand(treeNode.getId());
        tree.focusNode(treeNode);
        String datasetId = this.getOrCacheFocusDatasetId((String)null);
        if (StringUtils.isEmpty(datasetId)) {
            this.cacheDefaultBizModel(treeNode.getId());
        }

        BillList billList = (BillList)this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * In a new EB form, the model's default eb_dataset record wins over the passed root id. If
     * there is no default, or it is not a new EB form, the root id is cached.
     */
    private void cacheDefaultBizModel(String dataSetId) {
        if (this.isNewEbForm()) {
            Long modelId = this.getModelId();
            DynamicObject defaultVal = NewEbAppUtil.getDefaultObj("eb_dataset", modelId);
            if (defaultVal != null) {
                dataSetId = defaultVal.getString("id");
            }
        }

        this.getOrCacheFocusDatasetId(dataSetId);
    }

    public void treeNodeClick(TreeNodeEvent evt) {
        // Caches the clicked node id and clears the selection, so toolbar actions cannot act on
        // rows picked under the previous node.
        this.getOrCacheFocusDatasetId((String)evt.getNodeId());
        BillList billList = (BillList)this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    public void setFilter(SetFilterEvent e) {
        Long dataSetIdLong = this.getLeftTreeNodeId();
        // Every query is limited to the current model and to type output; the dataset condition
        // below depends on the focused node.
        e.getQFilters().add(new QFilter("modelid", "=", this.getModelId()));
        e.getQFilters().add(new QFilter("type", "=", "output"));
        // An id that ObjUtils.notNullOrZero rejects, such as 0 when nothing is focused, adds
        // datasetid = 0.
        if (!ObjUtils.notNullOrZero(new Long[]{dataSetIdLong})) {
            e.getQFilters().add(new QFilter("datasetid", "=", 0L));
        } else {
            // A dataset node matches by equality and returns at once. A catalog node expands to
            // the datasets under it via DatasetCatalogHelper. An id found in neither table adds no
            // dataset condition.
            if (QueryServiceHelper.exists("eb_dataset", dataSetIdLong)) {
                e.getQFilters().add(new QFilter("datasetid", "=", dataSetIdLong));
                return;
            }

            if (QueryServiceHelper.exists("eb_datasetcatalog", dataSetIdLong)) {
                e.getQFilters().add(new QFilter("datasetid", "in", DatasetCatalogHelper.getDatasetByCatalog(this.getModelId(), dataSetIdLong)));
            }
        }

    }

    private boolean isDataSetNode(Long dataSetId) {
        // True only when the id is a primary key of eb_dataset; catalog ids and 0 give false.
        return QueryServiceHelper.exists("eb_dataset", dataSetId);
    }

    /**
     * A null argument reads the cached id. A non-null argument stores that id and returns it
     * unchanged, so one helper serves both roles.
     */
    private String getOrCacheFocusDatasetId(String datasetId) {
        if (datasetId == null) {
            datasetId = this.getPageCache().get("FocusDataSetId");
        } else {
            this.getPageCache().put("FocusDataSetId", datasetId);
        }

        return datasetId;
    }
}

/*
 * A list page for data-integration input schemes, narrowed by the chosen model and by the dataset
 * tree node on the left. Picking a model rebuilds the tree. The focused node id is kept in the
 * page cache under "FocusDataSetId", and setFilter reads it back each time the list reloads.
 * Toolbar buttons need exactly one selected scheme and open a modal run dialog, its log list or
 * its query list in a tab. Deleting schemes first removes their rows from the two log tables with
 * direct SQL.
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

/**
 * 数据集成-方案
 */
public class DataIntegrationListPlugin  extends AbstractListPlugin  implements TreeNodeClickListener, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(DataIntegrationListPlugin.class);
    private static final String DATASETTREE = "datasettree";
    private static final String PRO_MODEL = "model";

    private static final String BILLLIST_KEY = "billlistap";
    private static final String FILTER_CLOSE = "filter_close";
    /**
     * Value the run dialog hands back on close; only this exact text makes closedCallBack show the
     * success notice.
     */
    private static final String SYNCSUCCESS = "syncSuccess";


    @Override
    public void initialize() {
        super.initialize();
        // Binding the filter container to eb_integration makes its filter fields come from that
        // bill form.
        FilterContainer fc = (FilterContainer) this.getControl("filtercontainerap");
        fc.setBillFormId("eb_integration");
        fc.setTitle(new LocaleString(ResManager.loadKDString("数据集成列表", "DataIntegrationListPlugin_0", "epm-eb-formplugin", new Object[0])));

        TreeView treeView = (TreeView) this.getControl(DATASETTREE); // 数据集节点
        // Tree clicks go to treeNodeClick, which caches the focused node and reloads the list.
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes F7 opening of the model field through beforeF7Select so the choices can be
        // narrowed.
        addF7SelectListener(this, new String[]{PRO_MODEL});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Restores the model the user last chose; with none, the tree is not built and getModelId
        // keeps returning 0, so setFilter matches only modelid 0.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), PRO_MODEL, Boolean.FALSE);
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "DataIntegrationListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getModel().setValue(PRO_MODEL, modelId);

        refreshDataSetTree(modelId);
    }


    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        switch (itemKey){
            case "bar_execute":
                executeTrigger();
                break;
            case "bar_showlog":
                showLogTab();
                break;
            case "bar_showquery":
                showQuery();
                break;
            default:break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();

        if(PRO_MODEL.equals(propName)){
            // Narrows the model picker using this view, then hands the list parameters and event
            // to NewF7Utils for row handling.
            PluginUtils.setModelFilter(beforeF7SelectEvent,this.getView());
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            NewF7Utils.dealSelectRows(showParameter,beforeF7SelectEvent);
        }
    }


    private void showQuery(){
        BillList billList = (BillList) this.getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Zero rows and several rows are both rejected, since the tab is tied to one scheme.
        if (selectedRows.size()!=1){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一条方案数据。", "DataIntegrationOutListPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Object pk = selectedRows.getPrimaryKeyValues()[0];

        ListShowParameter lsp = new ListShowParameter();
        // getBillFormId is read before setBillFormId below, so the page id holds the parameter's
        // default form id. Model 100, page "p1" and pk 7 give "query_" + that id + "100_p17"; the
        // same scheme and model reopen the same tab.
        lsp.setPageId("query_"+lsp.getBillFormId()+getModelId()+"_"+getView().getPageId()+pk);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setStatus(OperationStatus.VIEW);
        lsp.setBillFormId("eb_integration_query");
        // The query list shows only rows whose integrationid is this scheme; the id also goes
        // along as a custom parameter.
        lsp.getListFilterParameter().setQFilters( Collections.singletonList(new QFilter("integrationid", "=", pk)));
        lsp.setCustomParam("integration",pk);
        getView().showForm(lsp);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only a FormOperate source carries an operate key to branch on.
        if (args.getSource() instanceof FormOperate) {
            String operation = ((FormOperate) args.getSource()).getOperateKey();
            /**
             * 删除 方案 时，将日志 表的日志及日志明细删除
             */
            if("delete".equals(operation)){
                BillList billList = (BillList) this.getView().getControl(BILLLIST_KEY);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // With nothing selected there are no ids to build the IN list from, so no SQL
                // runs.
                if (selectedRows.isEmpty()){
                    return;
                }
                //先删除日志明细
                DBRoute epm = DBRoute.of("epm");
                // Primary keys are joined with commas into the IN list; keys 11 and 12 give "in
                // (11,12)".
                String LOGSQL = "delete from " + "t_eb_integration_logdet" + " where fintegrationid in" + " (" + StringUtils.join(selectedRows.getPrimaryKeyValues(), ",") + ")";
                String LOGDETAILSQL = "delete from " + "t_eb_integration_log" + " where fintegrationid in" + " (" + StringUtils.join(selectedRows.getPrimaryKeyValues(), ",") + ")";
                // Rows in t_eb_integration_logdet go first, then those in t_eb_integration_log.
                // Both run here, before the delete operation itself executes.
                DB.execute(epm, LOGSQL);
                DB.execute(epm, LOGDETAILSQL);
            }else if("refresh".equals(operation)){
                // The tree is rebuilt before the list refresh runs; afterDoOperation then brings
                // focus back to the cached node.
                this.refreshDataSetTree(this.getModelId());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A missing result counts as success; only an explicit failure skips the refocus.
        if (args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
            return;
        }
        String operation = ((FormOperate) args.getSource()).getOperateKey();
        switch (operation) {
            case "refresh":
                // Rebuilding the tree resets its focus, so the node cached before the refresh is
                // focused again.
                String datasetId = getOrCacheFocusDatasetId(null);
                if(StringUtils.isNotEmpty(datasetId)) {
                    TreeView tree = (TreeView) this.getControl("datasettree");
                    if (tree != null) {
                        tree.focusNode(new TreeNode(datasetId, datasetId, datasetId));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens a modal run dialog for one scheme, passing its id and the current model; FILTER_CLOSE
     * routes its close back to closedCallBack.
     */
    private void executeTrigger(){
        // 弹出过滤界面，手工执行数据集成
        BillList billList = (BillList) this.getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size()!=1){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一行记录。", "DataIntegrationListPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Object pk = selectedRows.getPrimaryKeyValues()[0];

        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("eb_integration_filter");
        fsp.setCaption(ResManager.loadKDString("目标成员过滤", "DataIntegrationListPlugin_3", "epm-eb-formplugin", new Object[0]));
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCustomParam("id", pk);
        fsp.setCustomParam("model", this.getModelId());
        fsp.setCloseCallBack(new CloseCallBack(this, FILTER_CLOSE));

        StyleCss css = new StyleCss();
        css.setWidth("600px");
        css.setHeight("480px");
        fsp.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(fsp);
    }


    private void showLogTab(){
        BillList billList = (BillList) this.getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size()!=1){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一条方案数据。", "DataIntegrationListPlugin_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Object pk = selectedRows.getPrimaryKeyValues()[0];

        ListShowParameter lsp = new ListShowParameter();
        // Built like the query tab's id but without the "query_" prefix, so a scheme's log tab and
        // query tab never share a page id.
        lsp.setPageId(lsp.getBillFormId()+getModelId()+"_"+getView().getPageId()+pk);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setStatus(OperationStatus.VIEW);
        lsp.setBillFormId("eb_integration_log");
        lsp.getListFilterParameter().setQFilters( Collections.singletonList(new QFilter("integration", "=", pk)));
        lsp.setCustomParam("integration",pk);
        // closedCallBack acts only on FILTER_CLOSE, so closing this tab triggers nothing here.
        lsp.setCloseCallBack(new CloseCallBack(this, "log_close"));
        getView().showForm(lsp);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (FILTER_CLOSE.equals(actionId)) {
            // The returned data is compared through toString, so any object whose text is
            // "syncSuccess" counts.
            if(returnData != null && SYNCSUCCESS.equals(returnData.toString())){
                this.getView().showSuccessNotification(ResManager.loadKDString("数据同步执行完成。", "DataIntegrationListPlugin_5", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
        if (billShowParameter instanceof BaseShowParameter) {
            int statusVal = billShowParameter.getBillStatusValue();
            // Only opening a new bill needs the dataset; viewing or editing skips this.
            if (statusVal == BillOperationStatus.ADDNEW.getValue()) {
                // 新增时需要传递给当前数据集id
                Long dataSetId = getLeftTreeNodeId();
                // A catalog node, the root or no focus (id 0) is not an eb_dataset row, so the new
                // bill is cancelled with a tip.
                if(!isDataSetNode(dataSetId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择数据集节点。", "DataIntegrationListPlugin_6", "epm-eb-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                billShowParameter.setCustomParam("datasetId", dataSetId);
                billShowParameter.setCustomParam("modelId", getModelId());
            }
        }
    }


    @Override
    public Long getModelId(){
        // Gives 0 when no model is chosen; setFilter and the page ids rely on that instead of
        // null.
        DynamicObject model = (DynamicObject) this.getModel().getValue(PRO_MODEL);
        if(model == null){
            return 0L;
        }
        return model.getLong("id");
    }

    /**
     * 获取左侧树节点ID
     *
     * @return long
     */
    private Long getLeftTreeNodeId() {
        // A missing or empty cache entry gives 0, which setFilter reads as no selected node.
        String focusDatasetId = getOrCacheFocusDatasetId(null);
        if (notEmpty(focusDatasetId)) {
            return Long.parseLong(focusDatasetId);
        }
        return 0L;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if(PRO_MODEL.equals(e.getProperty().getName())){
            Long modelId = UserSelectUtil.getF7SelectId(this.getView(), PRO_MODEL);
            if(IDUtils.isNull(modelId)){
                // When the picker is cleared, the model id kept under KEY_MODEL_ID in the page
                // cache is put back and the tree is left unchanged.
                this.getModel().setValue(PRO_MODEL,this.getPageCache().get("KEY_MODEL_ID"));
                return;
            }
            // The saved choice is what afterCreateNewData restores next time.
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            // Dropping the old focus makes refreshDataSetTree pick a default node for the new
            // model instead of keeping a node from the old one.
            this.getPageCache().remove("FocusDataSetId");
            refreshDataSetTree(modelId);
        }
    }

    private void refreshDataSetTree(Long modelId) {
        // 刷新树节点
        TreeNode treeNode = DataIntegrationService.getInstance().getDatasetTree(modelId);
        // All nodes are expanded before the tree is filled.
        EpmTreeUtils.spreadAllNode(treeNode);
        TreeView tree = (TreeView) this.getControl(DATASETTREE);
        // Clearing first keeps the previous model's nodes from staying beside the new root.
        tree.deleteAllNodes();
        tree.addNode(treeNode);
        tree.expand(treeNode.getId());

        // 展开树，先检验是否已有缓存节点，再决定是否加载默认节点
        String datasetId = getOrCacheFocusDatasetId(null);
        // A focus cached earlier, such as before a refresh operation, is kept; only an empty cache
        // falls back to a default.
        if (StringUtils.isEmpty(datasetId)) {
            // 没有缓存才进来
            cacheDefaultBizModel(treeNode.getId());
        }

        BillList billList = (BillList) this.getControl(BILLLIST_KEY);
        // The selection is cleared before reloading so rows chosen under the old filter are not
        // carried into the new list; the reload calls setFilter again.
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 缓存和设定默认数据集节点
     *
     * @param dataSetId 默认节点id
     */
    private void cacheDefaultBizModel(String dataSetId) {
        // 新表，获取缺省树节点
        if (isNewEbForm()) {
            // 获取数据集默认节点id
            Long modelId = getModelId();
            DynamicObject defaultVal = NewEbAppUtil.getDefaultObj("eb_dataset", modelId);
            if (defaultVal != null) {
                dataSetId = defaultVal.getString("id");
            }
        }
        // 缓存节点id
        getOrCacheFocusDatasetId(dataSetId);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The clicked node's id becomes the focus that setFilter and beforeShowBill read.
        getOrCacheFocusDatasetId((String)evt.getNodeId());

        BillList billList = (BillList) this.getControl(BILLLIST_KEY);
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        //过滤数据
        Long dataSetIdLong = getLeftTreeNodeId();
        // The model and type "input" filters are always added, so output schemes never appear in
        // this list.
        e.getQFilters().add(new QFilter("modelid","=", getModelId()));

        //过滤 出集成方案
        e.getQFilters().add(new QFilter("type","=","input"));

        // With no focused node, only schemes whose datasetid is 0 match.
        if (!ObjUtils.notNullOrZero(dataSetIdLong)) {
            e.getQFilters().add(new QFilter("datasetid", "=", 0L));
        }else if (QueryServiceHelper.exists("eb_dataset",dataSetIdLong)) {
            // 选中的是数据集
            e.getQFilters().add(new QFilter("datasetid", "=", dataSetIdLong));
        } else if(QueryServiceHelper.exists("eb_datasetcatalog",dataSetIdLong)){
            //选中的是数据集目录
            e.getQFilters().add(new QFilter("datasetid", "in",
                    DatasetCatalogHelper.getDatasetByCatalog(getModelId(), dataSetIdLong)));
        }
    }


    // 判断选定的树节点是否为数据集节点
    private boolean isDataSetNode(Long dataSetId) {
        // Also decides in beforeShowBill whether a new scheme may be created under the focus.
        return QueryServiceHelper.exists("eb_dataset", dataSetId);
    }

    // 缓存当前 数据集
    private String getOrCacheFocusDatasetId(String datasetId) {
        // Null means read the cached id; any other value is stored and returned as is, so one
        // method serves both getting and setting.
        if(datasetId == null){
            datasetId = this.getPageCache().get("FocusDataSetId");
        }else{
            this.getPageCache().put("FocusDataSetId", datasetId);
        }
        return datasetId;
    }
}

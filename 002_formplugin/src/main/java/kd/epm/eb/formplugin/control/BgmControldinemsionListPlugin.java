/*
 * Runs a list page of control-dimension records (form eb_bgmcontroldimension) scoped to one model
 * chosen in the "model" field. The chosen model id is kept in the page cache under KEY_MODEL_ID,
 * and filtering, column visibility, opening forms and deletion all read it through getModelId.
 * Toolbar clicks open a modal add or edit form, refresh the list, or start a deletion. A deletion
 * first runs per-row checks that throw a KDBizException to stop it, then asks for confirmation;
 * the delete itself runs in confirmCallBack inside a transaction. For EB models, a custom list
 * data provider fills a runtime "controldim" text property on each row with the model's dimension
 * names, leaving out the scenario, internal company, process and data type dimensions.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 费用预算-控制维度设置-列表管理
 *
 */
public class BgmControldinemsionListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, HyperLinkClickListener, BasedataFuzzySearchListener {
    /**
     * Toolbar key for creating a record; itemClick handles it next to literal keys for refresh,
     * delete, modify and the unchecked delete.
     */
    private static final String ADDNEW = "tblnew";
    private static final String BILLLIST = "billlistap";
    /**
     * Dimension numbers that getData leaves out of the controldim text; filled once by the static
     * block below.
     */
    private static List<String> NONEDDDIM;

    static {
        NONEDDDIM = Lists.newArrayList(
                SysDimensionEnum.Scenario.getNumber(),
                SysDimensionEnum.InternalCompany.getNumber(),
                SysDimensionEnum.Process.getNumber(),
                SysDimensionEnum.DataType.getNumber()
        );
    }

    @Override
    public void initialize() {
        super.initialize();
        // Declares "model" as a custom control; onGetControl supplies the BasedataEdit used for
        // that key.
        this.getView().addCustomControls(new String[]{"model"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        BasedataEdit model = (BasedataEdit) this.getControl("model");
        model.addBeforeF7SelectListener(this);

        //超链接过滤
        BillList billList = this.getControl(BILLLIST);
        // Hyperlink clicks on the list are routed to this plugin, which implements
        // HyperLinkClickListener.
        billList.addHyperClickListener(this);

        // Routes list data provider creation to beforeCreateListDataProvider so EB rows can get
        // their controldim text.
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // "tbldel" deletes with the control-record check and "dete_hide" deletes without it;
        // unknown keys do nothing.
        switch (key) {
            case ADDNEW:
                openPage(null);
                break;
            case "tblrefresh":
                this.refreshBillList();
                break;
            case "tbldel":
                delControlDim(true);
                break;
            case "modifer":
                modifer();
                break;
            case "dete_hide":
                delControlDim(false);
                break;
        }
    }

    private void modifer() {
        BillList list = getControl(BILLLIST);
        // A null focused primary key means no row has focus, so the user is asked to pick one.
        Long id = (Long) list.getFocusRowPkId();
        if (id == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一条记录。", "BgmControldinemsionListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Passing an id opens the form in edit mode; ADDNEW passes null, which opens add mode.
        openPage(String.valueOf(id));
    }

    /**
     * 删除控制维度配置
     *
     * @param ischenck 是否需要校验存在控制记录 true 校验 false 不校验
     */
    private void delControlDim(boolean ischenck) {
        DynamicObject model = getBizModel();
        BillList billList = getControl(BILLLIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // A missing model and an empty selection both give the same tip, and no check runs.
        if (model == null || selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。", "BgmControldinemsionListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Every selected row is checked with its own business model; a missing record gives 0.
        for (ListSelectedRow row : selectedRows) {
            // Gives 0 when the selected record can no longer be found, so the checks below then
            // run against business model 0.
            Long bussmodelId = getbussnessModelId(row);
            /*
             *1.检查是否有控制记录
             */
            boolean isExit;
            //经典版；增强EB
            if (BizModel.isEBByModel(model)) {
                // Two different checks: EB models look in t_eb_bgcontrolrecord by the model id alone,
                // while the rest check control records for this model together with the business model
                // of each selected row.
                isExit = SqlBatchUtils.hasEbData("t_eb_bgcontrolrecord", model.getLong("id"));
            } else {
                isExit = BgControlUtils.hasBgControlRecord(getModelId(), bussmodelId);
            }

            // With ischenck false the record check result is discarded, so only the matching-rule
            // and centralized-control checks below can still stop the delete.
            if (!ischenck) {
                isExit = false;
            }
            // The cached model object picks the message: EB models get a generic message, other
            // models get the business model's name.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            if (isExit) {
                boolean modelByEB = modelCacheHelper.getModelobj().isModelByEB();
                if (modelByEB) {
                    throw new KDBizException(ResManager.loadKDString("控制记录已存在数据，禁止删除。", "BgmControldinemsionListPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
                // If the business model lookup returns null, nothing is thrown here and checking
                // moves on to the next step.
                DynamicObject businessModel = BusinessModelServiceHelper.getInstance().getBusinessModel(bussmodelId);
                if (businessModel != null) {
                    throw new KDBizException(ResManager.loadResFormat("%1业务模型中已存在控制记录，不允许删除", "BgmControldinemsionListPlugin_10", "epm-eb-formplugin", new Object[]{businessModel.getString("name")}));
                }
            }
            /*
             *2.检查维度匹配和归口管控设置中是否用到
             */
            if (!BizModel.isEBByModel(model) && !BizModel.isNewEBByModel(model)) {
                QFilter qf = new QFilter("entryentity.subentryentity.bussmodel", "=", bussmodelId);
                boolean hasMateRule = QueryServiceHelper.exists("eb_dimmaterule", qf.toArray());
                qf = new QFilter("bussmodel", "=", bussmodelId);
                boolean hasCentral = QueryServiceHelper.exists("eb_centralized_entity", qf.toArray());
                if (hasMateRule || hasCentral) {
                    DynamicObject businessModel = BusinessModelServiceHelper.getInstance().getBusinessModel(bussmodelId);
                    // The combined case is tested first so the message naming both settings comes
                    // before the single-setting messages.
                    if (hasMateRule && hasCentral) {
                        throw new KDBizException(ResManager.loadResFormat("业务模型“%1”下已经设置了维度匹配规则和归口管控方案，不允许删除控制维度设置，请检查！", "BgmControldinemsionListPlugin_11", "epm-eb-formplugin", new Object[]{businessModel.getString("name")}));
                    }
                    if (hasMateRule) {
                        throw new KDBizException(ResManager.loadResFormat("业务模型“%1”下已经设置了维度匹配规则，不允许删除控制维度设置，请检查！", "BgmControldinemsionListPlugin_12", "epm-eb-formplugin", new Object[]{businessModel.getString("name")}));
                    }
                    if (hasCentral) {
                        throw new KDBizException(ResManager.loadResFormat("业务模型“%1”下已经设置了归口管控方案，不允许删除控制维度设置，请检查！", "BgmControldinemsionListPlugin_13", "epm-eb-formplugin", new Object[]{businessModel.getString("name")}));
                    }
                }
            }
        }
        // Reached only when no selected row threw; the delete runs later in confirmCallBack under
        // callback id "delete".
        this.getView().showConfirm(ResManager.loadKDString("是否删除选择的数据", "BgmControldinemsionListPlugin_3", "epm-eb-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete", this));
    }

    private Long getbussnessModelId(final ListSelectedRow row) {
        // The key goes through its string form, so any numeric key type parses; a non-numeric key
        // throws NumberFormatException.
        long pkid = Long.parseLong(String.valueOf(row.getPrimaryKeyValue()));
        QFilter idqfilter = new QFilter("id", "=", pkid);
        // Reads only the businessmodel field of the record with this primary key.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_bgmcontroldimension", "id,businessmodel", new QFilter[]{idqfilter});
        if (dynamicObject != null) {
            return dynamicObject.getLong("businessmodel");
        }
        return 0L;
    }

    /**
     * 打开新增或修改页面
     */
    private void openPage(final String id) {
        // getModelId gives 0 when neither the page cache nor the model field holds a model, so no
        // form opens.
        long modelId = this.getModelId();
        if (modelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "BgmControldinemsionListPlugin_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = null;
        Map<String, Object> params = new HashMap<>(16);
        // The child form receives the current model id under KEY_MODEL_ID.
        params.put("KEY_MODEL_ID", modelId);
        // A non-empty id opens the existing record by pkId in edit mode; otherwise a blank form
        // opens in add mode.
        if (StringUtils.isNotEmpty(id)) {
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", "eb_bgmcontroldimension");
            openParameter.put("pkId", id);
            parameter = FormShowParameter.createFormShowParameter(openParameter);
            parameter.setStatus(OperationStatus.EDIT);
        } else {
            parameter = new FormShowParameter();
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setFormId("eb_bgmcontroldimension");
        }
        // The caption is set only when the model is not a bgmd model; bgmd models keep the form's
        // own caption.
        if (!CommonUtils.isBgmdModel(modelId)) {
            parameter.setCaption(ResManager.loadKDString("费用预算控制维度", "BgmControldinemsionListPlugin_5", "epm-eb-formplugin", new Object[0]));
        }
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The "addnew" action id is used for both add and edit, so closedCallBack refreshes the
        // list after either form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "addnew");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            // The model F7 list is limited by PluginUtils.setModelFilter for this view.
            PluginUtils.setModelFilter(e, getView());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //业务模型隐藏
        if (this.getView().getControl("bussmodel") != null) {
            ((ListColumn) this.getView().getControl("bussmodel")).setVisible(0);
        }

        modelUserSelect();
    }

    /**
     * 使用最近选择的体系
     */
    private void modelUserSelect() {
        Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        // With a remembered model the field is filled and the list refreshed; otherwise the user
        // only gets a tip and the list keeps no model.
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue("model", modelId);
            this.refreshBillList();
            return;
        }
        this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "BgmControldinemsionListPlugin_6", "epm-eb-formplugin", new Object[0]));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if ("addnew".equals(key)) {
            this.refreshBillList();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmId = messageBoxClosedEvent.getCallBackId();
        if ("delete".equals(confirmId)) {
            // Only a Yes result deletes; any other result leaves the data as it is.
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                BillList billList = getControl(BILLLIST);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Delete and success log share one transaction; on any exception it is marked for
                // rollback, a failure log is written and a KDBizException carries the original
                // message.
                try (TXHandle th = TX.required()) {
                    try {
                        // The first selected row's key is used only for the log entry; the delete
                        // covers all selected keys through the "in" filter.
                        long pkid = Long.parseLong(String.valueOf(selectedRows.get(0).getPrimaryKeyValue()));
                        QFilter idqfilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
                        DeleteServiceHelper.delete("eb_bgmcontroldimension", new QFilter[]{idqfilter});
                        this.writeSuccessLog(ResManager.loadKDString("删除", "BgmControldinemsionListPlugin_7", "epm-eb-formplugin", new Object[0]), Long.toString(pkid));
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BgmControldinemsionListPlugin_8", "epm-eb-formplugin", new Object[0]));
                    } catch (Exception e) {
                        th.markRollback();
                        this.writeFailLog(ResManager.loadKDString("删除", "BgmControldinemsionListPlugin_7", "epm-eb-formplugin", new Object[0]), "");
                        throw new KDBizException(ResManager.loadResFormat("删除失败%1", "BgmControldinemsionListPlugin_9", "epm-eb-formplugin", new Object[]{e.getMessage()}));
                    }
                }
                // Runs only when the transaction block ends without an exception.
                this.refreshBillList();
            }
        }
    }

    @Override
    public void setFilter(final SetFilterEvent e) {
        // With no model chosen the filter is model = 0.
        QFilter filter = new QFilter("model", "=", this.getModelId());
        e.getQFilters().add(filter);
    }

    /**
     * 刷新页面列表
     */
    private void refreshBillList() {
        // Column visibility is updated only when a model is chosen, because setDTAndATVisible
        // loads that model.
        if (getModelId() != 0L) {
            setDTAndATVisible();
        }
        BillList billList = (BillList) this.getView().getControl("billlistap");
        billList.setFilter(new QFilter("model", "=", this.getModelId()));
        // Clears the selection so rows picked under an earlier model are not carried into the new
        // list.
        billList.setClearSelection(true);
        billList.refresh();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("model".equals(name)) {
            // The page cache is updated first so refreshBillList reads the new model id through
            // getModelId.
            saveUserSelect();
            refreshBillList();
            dealModelChanged4Bg(e);
        }
    }

    /**
     * 维度/主体选择保存
     */
    private void saveUserSelect() {
        Object obj = this.getModel().getValue("model");
        // A cleared field stores null under the key; getModelId then falls back to the empty field
        // and gives 0.
        if (obj == null) {
            this.getPageCache().put("KEY_MODEL_ID", null);
        }
        if (obj instanceof DynamicObject) {
            DynamicObject dynamicObject = (DynamicObject) obj;
            Long modelId = dynamicObject.getLong("id");
            this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
            // The new model id is also saved as the user's selection for later page opens.
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        }
    }


    /**
     * 取得当前维度/主体体系组织属性
     */
    @Override
    public Long getModelId() {
        Long modelId = 0L;
        // The cached string takes precedence over the field; for example a cached "1024" gives
        // 1024L without reading the field.
        String _modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(_modelId)) {
            modelId = Long.valueOf(_modelId);
        } else if (this.getModel().getProperty("model") != null) {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if (model != null) {
                modelId = model.getLong("id");
            }
        }
        return modelId;
    }

    public DynamicObject getBizModel() {
        // Gives null when no model is chosen; delControlDim treats that as nothing to delete.
        return (DynamicObject) this.getModel().getValue("model");
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if ("model".equals(key)) {
            // The rebuilt control replaces the framework's one, so it needs the view, the data
            // model and both listeners set here.
            BasedataEdit b = ControlModelFuzzySearchCommon.getInstance().reBuildBasedataEdit(key);
            b.setView(this.getView());
            b.setModel(getModel());
            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }
    }

    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // Fuzzy-search results for the model field are rewritten by the shared helper before they
        // are shown.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }

    /**
     * 通过体系动态增加列，增强EB隐藏业务模型
     */
    private void setDTAndATVisible() {
        DynamicObject model = ModelUtils.getModel(getModelId());
        // The model's reporttype decides whether the business model column is shown.
        String reportType = model.getString("reporttype");

        Control bussmodel = this.getView().getControl("bussmodel");

        // Uses the bussmodel control when the view has one, otherwise the shown list column keyed
        // businessmodel.name; in both cases BGMD models get 11 and all others get 0.
        if (bussmodel != null) {
            //动态加列
            if (ApplicationTypeEnum.BGMD.getIndex().equals(reportType)) {
                ((ListColumn) bussmodel).setVisible(11);
            } else {
                ((ListColumn) bussmodel).setVisible(0);
            }
        } else {
            BillList list = getControl(BILLLIST);
            // Requires businessmodel.name among the shown columns; otherwise get() throws
            // NoSuchElementException.
            IListColumn column = list.getShowListColumns().stream().filter(item -> ("businessmodel.name").equals(item.getListFieldKey())).findFirst().get();
            if (ApplicationTypeEnum.isBGMD(reportType)) {
                column.setVisible(11);
            } else {
                column.setVisible(0);
            }
        }
    }

    public String getModelFieldKey() {
        return "model";
    }

    @Override
    protected void addColumnKeysToHide(Set<String> colsToHide) {
        super.addColumnKeysToHide(colsToHide);
        //体系隐藏
        colsToHide.add("model.name");
        //业务模型隐藏
        Long modelId = getModelId();
        boolean modelByEB = false;
        // The EB lookup runs only for a real model id; null or 0 leaves modelByEB false.
        if (modelId != null && modelId != 0L) {
            modelByEB = ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByEB();
        }
        // The business model column is hidden for EB models and for models ModelUtil.isBGModel
        // accepts.
        if (modelByEB || ModelUtil.isBGModel(modelId)) {
            colsToHide.add("businessmodel.name");
        }
    }

    /**
     * 增强EB体系下为每行填充控制维度名称
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs arg0) {
        arg0.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The count is read before the page is fetched and written back afterwards, so the
                // reported total is the one from getBillDataCount.
                int billDataCount = getBillDataCount();
                DynamicObjectCollection allRows = super.getData(start, limit);
                Long modelId = BgmControldinemsionListPlugin.this.getModelId();
                // Without a model the rows come back unchanged, and the count is not written back.
                if (IDUtils.isEmptyLong(modelId)) {
                    return allRows;
                }
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                boolean modelByEB = modelCacheHelper.getModelobj().isModelByEB();
                if (modelByEB && CollectionUtils.isNotEmpty(allRows)) {
                    List<Dimension> dimensionList = DimensionServiceHelper.getDimensionByModel(modelId);
                    // The filter checks dimension numbers but the list keeps names; for example
                    // dimensions numbered Entity, Account and Scenario give the names of the first
                    // two, joined with a comma below.
                    List<String> dimNames = dimensionList.stream()
                            .filter(e -> !NONEDDDIM.contains(e.getNumber()))
                            .map(Dimension::getName).collect(Collectors.toList());
                    for (DynamicObject row : allRows) {
                        // The property is added to the row's entity type only when missing, so
                        // later pages do not add it again.
                        if (!row.getDataEntityType().getProperties().containsKey("controldim")) {
                            TextProp controlDim = new TextProp();
                            controlDim.setName("controldim");
                            row.getDataEntityType().getProperties().add(controlDim);
                        }
                        // Every row gets the same text, because it depends on the model and not on
                        // the row.
                        row.set("controldim", StringUtils.join(dimNames, ","));
                    }
                }
                getQueryResult().setDataCount(billDataCount);
                return allRows;
            }

            @Override
            public int getRealCount() {
                // Passes the real count through unchanged from the base provider.
                return super.getRealCount();
            }
        });
    }
}

/*
 * List page for the dimension matching rules of the selected model. On new data it restores the
 * user's last-chosen model, sets whether the bussmodel column is shown, and loads the grid through
 * refreshData. refreshData flattens rules down to sub-entry rows and keeps only the first row for
 * each rule number. Toolbar add and modify actions open the edit form in a new tab, and closing
 * that form reloads the list. Delete actions only ask for confirmation; confirmCallBack then calls
 * deleteData, which removes bill rows by number and removes app and rule rows only once nothing
 * still references them. The model field is replaced by a fuzzy-searchable basedata control whose
 * events are routed back to this plugin.
 */
package kd.epm.eb.formplugin.materule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 维度匹配规则列表插件。
 */
public class DimensionMateRuleListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
        BasedataFuzzySearchListener, HyperLinkClickListener {

    @Override
    public void initialize() {
        super.initialize();
        // Marks the model field as a custom control, which onGetControl below replaces with a
        // rebuilt basedata edit.
        this.getView().addCustomControls(new String[]{"model"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach itemClick, and hyperlink clicks in the grid reach hyperLinkClick;
        // the null check allows for a form without the grid.
        this.addItemClickListeners("toolbarap");
        EntryGrid entry = this.getControl("entryentity");
        if (entry != null) {
            entry.addHyperClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 数据初始化
        // 从用户选择中得到模型id
        Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        // The list is filled only when a previous model selection exists. Otherwise the page shows
        // a tip and the grid stays empty.
        if (IDUtils.isNotNull(modelId)) {
            getModel().setValue("model", modelId);
            filedVisable();
            refreshData();
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimensionMateRuleListPlugin_11", "epm-eb-formplugin", new Object[0]));
        }


    }

    @Override
    public Long getModelId() {
        // Yields 0 when no model is chosen. itemClick treats 0 as "no model", and refreshData then
        // filters on model = 0.
        Long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            // Only the model field's pick list is narrowed; F7 on any other field is left as is.
            PluginUtils.setModelFilter(e, this.getView());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // When the model changes, the choice is saved as the user's latest selection, then the
        // column visibility and the grid are rebuilt before the inherited model-change handling
        // runs.
        if ("MODEL".equalsIgnoreCase(propName)) {
            Object obj = this.getModel().getValue("model");
            if (obj instanceof DynamicObject) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                //将选择记录到最新的用户选择数据记录中
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            }
            filedVisable();
            refreshData();
            dealModelChanged4Bg(e);
        }
    }

    /**
     * Returns null when the model value is empty or not a DynamicObject.
     */
    public DynamicObject getSelModel() {
        Object obj = this.getModel().getValue("model");
        if (obj instanceof DynamicObject) {
            return (DynamicObject) obj;
        }
        return null;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // Both add keys share one path, and the "_old" suffix chooses the form. For example,
            // "btn_add_old" opens eb_dimmaterule, while "btn_add" opens eb_adddimmaterule.
            case "btn_add":
            case "btn_add_old":
                long modelId = this.getModelId();
                if (modelId == 0L) {
                    getView().showTipNotification(ResManager.loadKDString("请选择体系", "DimensionMateRuleListPlugin_0", "epm-eb-formplugin", new Object[0]));
                    break;
                }
                openFormPage(null, key.endsWith("_old") ? "eb_dimmaterule" : "eb_adddimmaterule");
                writeLog(key, ResManager.loadKDString("维度匹配规则新增", "DimensionMateRuleListPlugin_12", "epm-eb-formplugin", new Object[0]));
                break;

            case "modify":
            case "modify_old":
                EntryGrid entry = this.getControl("entryentity");
                int[] selectedRows = entry.getSelectRows();
                // Exactly one selected row is required. The exception stops the action and its
                // message is shown to the user.
                if (selectedRows.length != 1) {
                    throw new KDBizException(ResManager.loadKDString("请只选择一条记录进行修改", "DimensionMateRuleListPlugin_13", "epm-eb-formplugin", new Object[0]));
                }
                DynamicObject rule = getModel().getEntryRowEntity("entryentity", selectedRows[0]);
                if (rule != null) {
                    openFormPage(rule, key.endsWith("_old") ? "eb_dimmaterule" : "eb_adddimmaterule");
                    writeLog(key, ResManager.loadKDString("维度匹配规则修改", "DimensionMateRuleListPlugin_14", "epm-eb-formplugin", new Object[0]));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择维度匹配关系", "DimensionMateRuleListPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
                break;

            // This only asks for confirmation. The rows are deleted in confirmCallBack under the
            // "del" id, using the selection as it is at that moment.
            case "delet":
                EntryGrid entryGrid = this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。", "DimensionMateRuleListPlugin_2", "epm-eb-formplugin", new Object[0]));
                    break;
                }
                getView().showConfirm(ResManager.loadKDString("是否删除选择的数据？",
                        "DimMemberMappingListPlugin_34", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("del"));
                break;
            case "deleall"://一键删除所有数据
                deleteall();
                break;
            case "refesh":
                refreshData();
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("del".equals(callBackId)) {
            // The dialog result arrives as a string, so it is compared with the enum's name.
            if (MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
                EntryGrid entry = this.getControl("entryentity");
                int[] selectRows = entry.getSelectRows();
                deleteData(selectRows);
            }
        } else if ("deleall".equals(callBackId)) {
            if (MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
                // Builds every row index 0..rowCount-1, so a grid of 3 rows gives [0,1,2]. That
                // covers all deduplicated rows currently loaded for the model. An empty grid
                // returns early, so deleteData never receives an empty array.
                int rowCount = getModel().getEntryRowCount("entryentity");
                if (rowCount == 0) {
                    return;
                }
                int[] allRows = new int[rowCount];
                for (int i = 0; i < rowCount; i++) {
                    allRows[i] = i;
                }
                deleteData(allRows);
            }
        }
    }

    /**
     * 一键删除当前体系的所有数据，三张表的数据
     */
    private void deleteall() {
        getView().showConfirm(ResManager.loadKDString("是否删除当前体系的所有数据？",
                "DimensionMateRuleListPlugin_17", "epm-eb-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleall"));
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        EntryGrid entry = this.getControl("entryentity");
        // Uses the grid's focus row rather than its selection, and always opens the newer
        // eb_adddimmaterule form.
        DynamicObject rule = getModel().getEntryRowEntity("entryentity", entry.getEntryState().getFocusRow());
        if (rule != null) {
            openFormPage(rule, "eb_adddimmaterule");
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择维度匹配关系", "DimensionMateRuleListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }


    protected void refreshData() {
        // The grid is cleared first, so every call rebuilds it from scratch. When the query
        // returns nothing, the grid is left empty.
        this.getModel().deleteEntryData("entryentity");
        List<Map<String, Object>> datas = null;
        List<Map<String, Object>> datas_new = new ArrayList<>();
        List<String> numberList = new ArrayList<>(16);

        // Selecting sub-entry fields makes the query return one row per rule sub-entry, with the
        // rule id and entry id repeated on each row.
        String fields = "id,entryentity.id, entryentity.name1, entryentity.subentryentity.id, entryentity.subentryentity.bill.name, "
                + "entryentity.subentryentity.number, entryentity.subentryentity.effectivetime, "
                + "entryentity.subentryentity.invalidtime, entryentity.subentryentity.discription,entryentity.subentryentity.bussmodel.name";

        String orderby = "entryentity.subentryentity.bill.id";
        QFilter filter = new QFilter("model", "=", this.getModelId());

        // try-with-resources closes the DataSet once its rows have been copied into maps.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryRule", "eb_dimmaterule", fields, new QFilter[]{filter}, orderby)) {
            if (ds != null) {
                datas = CommonServiceHelper.transDataSet(ds);
            }

        }
        //数据去重
        if (datas == null || datas.isEmpty()) {
            return;
        }
        // The loop runs over a copy so that removing from datas does not disturb the iteration.
        // Keys are built with + "", so a null number becomes the text "null". For example, numbers
        // N1, N1, N2 keep the first and third rows.
        datas_new.addAll(datas);
        for (Map<String, Object> data : datas_new) {
            if (numberList.contains(data.get("entryentity.subentryentity.number") + "")) {
                datas.remove(data);
            } else {
                numberList.add(data.get("entryentity.subentryentity.number") + "");
            }
        }

        // All rows are created in one batch, and index only advances on the last setValue so that
        // every field of one record goes to the same row.
        int index = 0;
        getModel().batchCreateNewEntryRow("entryentity", datas.size());
        for (Map<String, Object> data : datas) {
            getModel().setValue("bussmodel", data.get("entryentity.subentryentity.bussmodel.name"), index);
            getModel().setValue("id", data.get("id"), index);

            getModel().setValue("entryid", data.get("entryentity.id"), index);
            getModel().setValue("entrysubid", data.get("entryentity.subentryentity.id"), index);

            getModel().setValue("number", data.get("entryentity.subentryentity.number"), index);

            // The entry name1 value is shown in the "clound" column.
            getModel().setValue("clound", data.get("entryentity.name1"), index);
            getModel().setValue("billname", data.get("entryentity.subentryentity.bill.name"), index);
            getModel().setValue("effectivetime", data.get("entryentity.subentryentity.effectivetime"), index);
            getModel().setValue("invalidtime", data.get("entryentity.subentryentity.invalidtime"), index);
            getModel().setValue("discription", data.get("entryentity.subentryentity.discription"), index++);
        }


    }

    private void deleteData(int[] selectRows) {
        // Only the rule numbers are bound as SQL parameters. The entry, sub-entry and rule ids are
        // joined into comma lists and written straight into the SQL text.
        StringBuilder appendEntrysub = new StringBuilder();
        StringBuilder appendentryid = new StringBuilder();
        StringBuilder appendid = new StringBuilder();
        StringBuilder appendEntryNumber = new StringBuilder();
        // 规则编码作为SQL参数传入
        List<Object> numberParams = new ArrayList<>();
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject rule = getModel().getEntryRowEntity("entryentity", selectRows[i]);
            appendEntryNumber.append("?").append(",");
            numberParams.add(rule.getString("number"));
            appendEntrysub.append(rule.getString("entrysubid")).append(",").toString();
            appendentryid.append(rule.getString("entryid")).append(",").toString();
            appendid.append(rule.getString("id")).append(",").toString();
        }

        // Strips the trailing comma from each list. This requires at least one row, which both
        // callers ensure.
        appendEntryNumber.replace(appendEntryNumber.length() - 1, appendEntryNumber.length(), "");
        appendentryid.replace(appendentryid.length() - 1, appendentryid.length(), "");
        appendEntrysub.replace(appendEntrysub.length() - 1, appendEntrysub.length(), "");
        appendid.replace(appendid.length() - 1, appendid.length(), "");
        // 删除t_eb_dimmaterulebill表的数据
        StringBuilder deleBillSql = new StringBuilder("delete from t_eb_dimmaterulebill where fnumber in (");
        deleBillSql.append(appendEntryNumber).append(")");
        try {
            DB.execute(DBRoute.of("EPM"), deleBillSql.toString(), numberParams.toArray());
            // 删除t_eb_dimmateruleapp表多余的数据
            StringBuilder querySql = new StringBuilder("select FENTRYID from t_eb_dimmaterulebill where fentryid in (");
            querySql.append(appendentryid).append(")");
            DataSet rows = DB.queryDataSet("EPM", DBRoute.of("EPM"), querySql.toString());
            if (!rows.hasNext()) {
                StringBuilder deleAppSql = new StringBuilder("delete from t_eb_dimmateruleapp where fentryid in (");
                deleAppSql.append(appendentryid).append(")");
                DB.execute(DBRoute.of("EPM"), deleAppSql.toString());
                // 删除T_EB_DIMMATERULE表多余的数据
                StringBuilder queryEnSql = new StringBuilder("select Fid from t_eb_dimmateruleapp where fid in (");
                queryEnSql.append(appendid).append(")");
                DataSet enRows = DB.queryDataSet("EPM", DBRoute.of("EPM"), queryEnSql.toString());
                if (!enRows.hasNext()) {
                    StringBuilder deleSql = new StringBuilder("delete from t_eb_dimmaterule where FID in (");
                    deleSql.append(appendid).append(")");
                    DB.execute(DBRoute.of("EPM"), deleSql.toString());
                }
            }
            writeLog("delet", ResManager.loadKDString("维度匹配规则删除成功", "DimensionMateRuleListPlugin_15", "epm-eb-formplugin", new Object[0]));
        } catch (Exception e) {
            writeLog("delet", ResManager.loadKDString("维度匹配规则删除失败", "DimensionMateRuleListPlugin_16", "epm-eb-formplugin", new Object[0]));
            throw new KDBizException(e.getMessage());
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "DimensionMateRuleListPlugin_10", "epm-eb-formplugin", new Object[0]));
        // Reloads the grid so the deleted rules disappear.
        refreshData();
    }

    private void filedVisable() {
        Object model = getModel().getValue("model");
        if (model == null) {
            return;
        }
        Long bgmodel = ((DynamicObject) model).getLong("id");
        // The bussmodel column is shown only for models that CommonUtils.isBgmdModel accepts.
        if (!CommonUtils.isBgmdModel(bgmodel)) {
            this.getView().setVisible(false, new String[]{"bussmodel"});
        } else {
            this.getView().setVisible(true, new String[]{"bussmodel"});
        }

    }

    private void openFormPage(DynamicObject rule, String form) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId(form);
        // Edit mode passes the rule's primary key, entry id, sub-entry id and number so the form
        // can open that rule. Both modes pass the model id and this page's id as parentid.
        if (rule != null) {
            formShowParameter.setCustomParam("pageid", this.getView().getPageId());
            formShowParameter.setPkId(rule.getLong("id"));
            formShowParameter.setBillStatus(BillOperationStatus.EDIT);
            formShowParameter.setCaption(ResManager.loadKDString("修改维度匹配规则", "DimensionMateRuleListPlugin_3", "epm-eb-formplugin", new Object[0]));
            formShowParameter.setCustomParam("ENTRY_ID", rule.getString("entryid"));
            formShowParameter.setCustomParam("ENTRY_SUB_ID", rule.getString("entrysubid"));
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            formShowParameter.setCustomParam("number", rule.getString("number"));
        } else {
            formShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
            formShowParameter.setCaption(ResManager.loadKDString("新增维度匹配规则", "DimensionMateRuleListPlugin_4", "epm-eb-formplugin", new Object[0]));
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        }
        formShowParameter.setCustomParam("parentid", this.getView().getPageId());
        // The form opens as a new tab in the "_submaintab_" area, and closing it triggers
        // closedCallBack.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "closerefreshkey"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Every close reloads the grid, whatever the callback id. A return value of "success" also
        // opens a blank add form straight away.
        super.closedCallBack(closedCallBackEvent);
        refreshData();
        if ("success".equals(closedCallBackEvent.getReturnData())) {
            openFormPage(null, "eb_adddimmaterule");
        }

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if ("model".equals(key)) {
            // The rebuilt control is bound to this view and model, and its F7 and fuzzy-search
            // events are routed to this plugin's beforeF7Select and handleData.
            BasedataEdit b = ControlModelFuzzySearchCommon.getInstance().reBuildBasedataEdit(key);
            b.setView(this.getView());
            b.setModel(this.getModel());
            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }

    }

    /**
     * Hands the fuzzy search results to the shared helper, which rewrites them before they are
     * shown.
     */
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }

    public String getModelFieldKey() {
        return "model";
    }
}

/*
 * Drives a list page of organization-member mapping records that belong to one RPA integration
 * scheme of a model. The chosen integration id is kept in the page cache and falls back to the
 * form's custom parameter. Every list load, refresh, export and add or edit dialog reads it
 * through getIntegrationId. Filter-panel init seeds that id and a search on the integration field
 * replaces it. Toolbar buttons open modal edit or import forms whose close callbacks refresh the
 * list, export to a downloadable Excel file, or check references and ask for confirmation before a
 * delete, which only runs in the confirm callback.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListGridView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationDao;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rpa.constant.RpaEntityRefEnum;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.ss.usermodel.CellStyle;

/**
 * RPA: 组织成员id映射表
 *
 */
public class RpaEntityRefListPlugin extends AbstractListPlugin {

    /**
     * Close-callback action id for the add/edit dialog; closedCallBack refreshes the list whenever
     * it returns.
     */
    private static final String ENTITY_CLOSE_CALLBACK = "entityCloseCallback";

    /**
     * Close-callback action id for the import dialog; the list refreshes only when that dialog
     * returns Boolean true.
     */
    private static final String IMPORT_CLOSE_CALLBACK = "importCloseCallback";

    /**
     * Confirm-callback id that confirmCallBack matches before deleting the selected rows.
     */
    private static final String DELETE_RPA_ENTITY_REF_CONFIRM = "deleteRpaEntityRefConfirm";


    /**
     * Rebuilds the integration combo from the current model's schemes and picks its default. The
     * incoming integration id is used if it still exists and is one of the options. Otherwise the
     * first option is used, or "0" with a notice when there are none.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Long integrationId = getIntegrationId();
        Long modelId = getModelId();
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Only the common column on "rpainte.name" is rebuilt; if the panel has no such column,
        // the method stops here.
        CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumns.stream().filter(c -> c.getFieldName().equals("rpainte.name")).findFirst().orElse(null);
        if (filterColumn == null) {
            return;
        }

        DynamicObjectCollection col = RpaIntegrationDao.getInstance().loadByModel(modelId);
        // Items are cleared before rebuilding so that schemes from an earlier fill do not stay in
        // the combo.
        filterColumn.getComboItems().clear();

        // With no schemes, the default "0" is used as an id that matches no record, and the user
        // is told to add a scheme.
        if (col.isEmpty()) {
            // 该体系下不存在RPA集成方案，请新增RPA集成方案。
            filterColumn.setDefaultValue("0");
            getView().showTipNotification(ResManager.loadKDString("该体系下不存在RPA集成方案，请新增RPA集成方案。", "RpaEntityRefListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<ComboItem> comboItems = new ArrayList<>(16);
        col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
        filterColumn.setComboItems(comboItems);
        // Existence in storage and membership in the combo are checked separately. For example, if
        // scheme 42 exists but the combo values are "7" and "9", count is 0 and the default falls
        // back to "7".
        if (RpaIntegrationDao.getInstance().checkRpaIntegrationExisted(integrationId)) {
            long count = comboItems.stream()
                    .filter(rpaScheme -> rpaScheme != null && integrationId.toString().equals(rpaScheme.getValue()))
                    .count();
            if (count == 0) {
                noIntegration(filterColumn, comboItems);
            } else {
                filterColumn.setDefaultValue(integrationId.toString());
                // The cache is written only on a match; in the fallback branches the cache is left
                // as it is.
                getPageCache().put("integrationId", integrationId.toString());
            }
        } else {
            noIntegration(filterColumn, comboItems);
        }
    }

    /**
     * Uses the first combo value as the default, or "0" when the list is null or empty; only the
     * "0" case shows the notice.
     */
    private void noIntegration(CommonFilterColumn filterColumn, List<ComboItem> comboItems) {
        String value = comboItems != null && comboItems.size() > 0 ? comboItems.get(0).getValue() : "0";
        filterColumn.setDefaultValue(value);
        if ("0".equals(value)) {
            // 该体系下不存在RPA集成方案，请新增RPA集成方案。
            getView().showTipNotification(ResManager.loadKDString("该体系下不存在RPA集成方案，请新增RPA集成方案。", "RpaEntityRefListPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Limits the F7 picker on the integration id field to schemes whose model is the current
        // one.
        if ("rpainte.id".equals(args.getFieldName())) {
            args.setCustomQFilters(Collections.singletonList(new QFilter("model", "=", getModelId())));
            args.getCustomParams().put("callFromRefBillEdit", true);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        if (args.getCurrentCommonFilter() != null) {
            Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
            // A search whose common filter is on "rpainte.id" stores its first value as the
            // integration id, so later refreshes, exports and dialogs follow the new choice.
            if ("rpainte.id".equals(currentCommonFilter.get("FieldName").get(0))) {
                getPageCache().put("integrationId", String.valueOf(currentCommonFilter.get("Value").get(0)));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbarap"});
        ListGridView list = getView().getControl("gridview");
        list.addClickListener(this);
        BillList bill = getView().getControl("billlistap");
        // Each filter setup of the bill list appends the integration filter, so the list never
        // shows mappings of other schemes.
        bill.addSetFilterListener(setFilterEvent -> setFilterEvent.getQFilters().add(getQFilter()));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Copies the model id from the show parameter into the page cache under the same key.
        // getModelId in this class reads the parameter directly, not the cache.
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        getPageCache().put("KEY_MODEL_ID", modelId.toString());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Selected rows are read once, before the switch, and are shared by the modify and delete
        // branches.
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        switch (key) {
            case "btn_add":
                openEntityPage(null);
                break;
            case "btn_modify":
                // Throws unless exactly one row is selected, so index 0 below is the only selected
                // row.
                checkIsSelectOneData(selectedRows);
                openEntityPage(IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue()));
                break;
            case "btn_del":
                // Throws if nothing is selected or if any selected member is referenced by an RPA
                // scheme. The confirm box appears only when these checks pass, and the delete
                // itself waits for the confirm callback.
                checkByRpaSchemeRef(selectedRows);
                this.getView().showConfirm(ResManager.loadKDString("请确认是否删除数据？", "RpaEntityRefListPlugin_4", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_RPA_ENTITY_REF_CONFIRM, this));
                break;
            case "btn_import":
                openImportPage();
                break;
            case "btn_export":
                exportEntityRef();
                break;
            case "btn_refresh":
                refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (ENTITY_CLOSE_CALLBACK.equals(key)) {
            refreshBillList();
        }
        if (IMPORT_CLOSE_CALLBACK.equals(key)) {
            // A non-Boolean or false return leaves the list as it is and shows no message.
            if (closedCallBackEvent.getReturnData() instanceof Boolean) {
                if ((Boolean) closedCallBackEvent.getReturnData()) {
                    getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "RpaEntityRefListPlugin_17", "epm-eb-formplugin", new Object[0]));
                    refreshBillList();
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Acts only on Yes to the delete confirmation. The selected rows are read again here, at
        // confirm time.
        if (callBackId.equals(DELETE_RPA_ENTITY_REF_CONFIRM) && e.getResult().equals(MessageBoxResult.Yes)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            // Deletes by primary key, then refreshes the list, writes an operation log that lists
            // the deleted ids, and finally shows the success notice.
            RpaEntityRefDao.getInstance().delete(ids);
            refreshBillList();
            String opName = ResManager.loadKDString("删除", "RpaEntityRefListPlugin_6", "epm-eb-formplugin", new Object[0]);
            String opDesc = ResManager.loadResFormat("RPA组织成员id:%1删除成功。", "RpaEntityRefListPlugin_7", "epm-eb-formplugin", new Object[]{ids.toString()});
            writeLogWithEntityNumber(getView().getModel().getDataEntityType().getName(), opName, opDesc);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "RpaEntityRefListPlugin_5", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Clears the selection, reapplies the current integration filter, orders by id and reloads the
     * list.
     */
    private void refreshBillList() {
        BillList billList = getView().getControl("billlistap");
        billList.setClearSelection(true);
        billList.setFilter(this.getQFilter());
        billList.setOrderBy("id");
        billList.refresh();
    }

    private QFilter getQFilter() {
        // The integration id is resolved on each call, so the filter always follows the latest
        // cached choice.
        return new QFilter("rpainte", "=", this.getIntegrationId());
    }

    /**
     * A null or empty pkId opens the form in ADDNEW status. Otherwise it opens that record in EDIT
     * status. It throws first if the current integration no longer exists.
     */
    private void openEntityPage(Long pkId) {
        checkRpaIntegrationExisted();

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_rpa_entity_ref");
        CloseCallBack closeCallBack = new CloseCallBack(this, ENTITY_CLOSE_CALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        showParameter.setCustomParam("integrationId", this.getIntegrationId());
        if (IDUtils.isNotEmptyLong(pkId)) {
            showParameter.setPkId(pkId);
            showParameter.setCustomParam("id", pkId);
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        getView().showForm(showParameter);
    }

    private void openImportPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rpa_entity_import");
        CloseCallBack closeCallBack = new CloseCallBack(this, IMPORT_CLOSE_CALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        getView().showForm(showParameter);
    }

    private void exportEntityRef() {
        // Writing starts at the template's first row and column: the head row from buildHead comes
        // first, then one row per mapping record.
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("rpa/rpaEntityRef.xlsx");
        excelWriter.setStarPosition(0, 0);
        buildHead(excelWriter);
        dealExportData(excelWriter);
        String fileName = ResManager.loadResFormat("RPA组织成员映射数据_%1.xlsx", "RpaEntityRefListPlugin_16", "epm-eb-formplugin", new Object[]{DateFormatUtils.format(new Date(), "yyyyMMdd")});
        String url = excelWriter.getDownloadUrl(fileName);
        // Registers the generated file for temporary-file checking under the model application
        // before the client is sent the download action.
        ImportAndExportUtil.addTempFileCheck(url, "epm_model", ApplicationTypeEnum.BGMD.getAppnum(), 10000);
        getView().getService(IClientViewProxy.class).addAction("download", url);
    }

    private void buildHead(BgExcelWriter excelWriter) {
        // Seven columns; their order must match the order of values added in dealExportData.
        List<String> newHeadLine = new ArrayList<>(8);
        newHeadLine.add(ResManager.loadKDString("集成方案编码*", "RpaEntityRefListPlugin_9", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("集成方案名称", "RpaEntityRefListPlugin_10", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("组织编码*", "RpaEntityRefListPlugin_11", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("组织名称", "RpaEntityRefListPlugin_12", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("企业代码*", "RpaEntityRefListPlugin_13", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("企业名称*", "RpaEntityRefListPlugin_14", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("报表类型*", "RpaEntityRefListPlugin_15", "epm-eb-formplugin", new Object[0]));
        excelWriter.createRow(newHeadLine);
    }

    private void dealExportData(BgExcelWriter excelWriter) {
        // Only records of the current integration scheme are exported.
        DynamicObject[] data = RpaEntityRefDao.getInstance().loadByIntegration(Collections.singletonList(this.getIntegrationId()));
        // Every data cell uses a text cell style, so codes are written as text rather than as
        // numbers.
        CellStyle cellStyle = POIUtils.get().getTextCellStyle(excelWriter.getWorkbook());
        for (DynamicObject dy : data) {
            List<String> dataLine = new ArrayList<>(8);
            dataLine.add(dy.getString("rpainte.number"));
            dataLine.add(dy.getString("rpainte.name"));
            dataLine.add(dy.getString("entity.number"));
            dataLine.add(dy.getString("entity.name"));
            dataLine.add(dy.getString("number"));
            dataLine.add(dy.getString("name"));
            // The stored report-type number is exported as the display name of the matching
            // RpaEntityRefEnum entry.
            dataLine.add(RpaEntityRefEnum.getRpaEntityRefByNumber(dy.getString("reporttype")).getName());
            excelWriter.createRow(cellStyle, dataLine);
        }
    }

    private void checkIsSelectOneData(ListSelectedRowCollection selectedRows) {
        if (selectedRows.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一条数据进行修改。", "RpaEntityRefListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void checkRpaIntegrationExisted() {
        if (!RpaIntegrationDao.getInstance().checkRpaIntegrationExisted(this.getIntegrationId())) {
            throw new KDBizException(ResManager.loadKDString("RPA集成方案已被删除，请重新选择RPA集成方案。", "RpaEntityRefListPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void checkByRpaSchemeRef(ListSelectedRowCollection selectedRows) {
        // Primary keys are converted through their string form to Long ids.
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        if (ids.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择数据。", "RpaEntityRefListPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        DynamicObject[] dys = RpaEntityRefDao.getInstance().load(ids);
        // Full records are loaded because the scheme reference check takes records, not ids.
        if (RpaSchemeDao.getInstance().checkEntityByRpaSchemeRef(dys)) {
            throw new KDBizException(ResManager.loadKDString("存在组织成员被RPA机器人引用的情况，不能被删除。", "RpaEntityRefListPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public Long getModelId() {
        // Read from the show parameter on every call, not from the page cache.
        return (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }

    /**
     * The page cache is checked first, since filter init and search write it there. The custom
     * parameter is used when the cached id is empty.
     */
    private Long getIntegrationId() {
        Long integrationId = IDUtils.toLong(getPageCache().get("integrationId"));
        if (IDUtils.isEmptyLong(integrationId)) {
            integrationId = (Long) getView().getFormShowParameter().getCustomParam("integrationId");
        }
        return integrationId;
    }
}

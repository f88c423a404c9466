/*
 * Backs a list of reject-adjustment configurations (entity eb_billrejectconfig) scoped to one
 * selected model. The "model" field drives the rest: its id filters the list in setFilter, is
 * passed to new bills in beforeShowBill and to the import form, and changing it saves the choice
 * and refreshes the list. The import button opens the modal epm_import form with
 * RejectUserImportPlugin and refreshes the list when it closes with a message. The export button
 * loads the selected configurations, writes them into a bundled xlsx template below a note row and
 * a header row, and sends the file to the browser as a download.
 */
package kd.epm.eb.formplugin.applybill;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.rejectbill.entity.RejectMember;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class RejectUserListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    private static final String MODEL_KEY = "model";
    private static final String BILLLIST_KEY = "billlistap";
    
    /**
     * Shared helper for cell tips, row and cell access and the cell text-length reset used during
     * export.
     */
    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();

    @Override
    public void initialize() {
        super.initialize();
        // Points the filter panel at eb_billrejectconfig, the same entity the export loads and the
        // list shows.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.setBillFormId("eb_billrejectconfig");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Asks UserSelectUtil for the model to preselect; when IDUtils reports no id the user is
        // told to pick a model and the field is left empty.
        Long model = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL_KEY, false);
        if (IDUtils.isNull(model)){
            getView().showErrorNotification(ResManager.loadKDString("请先选择体系。","RejectUserEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        getModel().setValue(MODEL_KEY, model);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (MODEL_KEY.equals(key)) {
            // 记录最后一次使用的体系
            DynamicObject model = (DynamicObject) getModel().getValue(MODEL_KEY);
            if (model != null){
                // Stored per user through UserSelectUtil, the counterpart of the lookup in
                // afterCreateNewData.
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), model.getLong("id"));
            }
            refrushBillList();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        // Only the "new" operation is checked; getModelId yields 0 when no model is chosen, and
        // the thrown KDBizException stops the operation with the message.
        if (StringUtils.equals(operateKey, "new")) {
            // 新建前须已选择体系
            Long modelId = getModelId();
            if (IDUtils.isEmptyLong(modelId)) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系。","RejectUserEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 新增时传递体系
        BillShowParameter billShowParameter = e.getParameter();
        if (billShowParameter instanceof BaseShowParameter) {
            int statusVal = billShowParameter.getBillStatusValue();
            // Only bills opened in add-new status get the model id; opening existing bills leaves
            // the parameter untouched, and the bill form reads it under the key "modelId".
            if (statusVal == BillOperationStatus.ADDNEW.getValue()) {
                // 新建状态
                BaseShowParameter baseshow = (BaseShowParameter) billShowParameter;
                baseshow.setCustomParam("modelId", getModelId());
            }
        }
    }

    private void refrushBillList() {
        BillList billlist = this.getControl(BILLLIST_KEY);
        // The selection is cleared before the refresh so rows of the previous model do not stay
        // selected and end up in an export.
        billlist.clearSelection();
        billlist.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Every list query is restricted to the current model; with no model chosen the filter
        // compares against 0.
        e.getQFilters().add(new QFilter("model", "=", getModelId()));
    }

    @Override
    public Long getModelId() {
        DynamicObject modelObj = (DynamicObject) getModel().getValue(MODEL_KEY);
        if (modelObj != null) {
            return modelObj.getLong("id");
        }

        return 0L;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Toolbar keys "import" and "export" map to the two file actions; other items are handled
        // only by the superclass.
        if ("import".equals(itemKey)){
            openImportPage();
        }else if("export".equals(itemKey)){
            exportSelectData();
        }
    }

    /**
     * 导出选中数据
     */
    private void exportSelectData() {
        BillList billList = this.getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Export needs at least one selected row; otherwise a tip is shown and nothing is loaded.
        if (selectedRows.size() < 1){
            getView().showTipNotification(ResManager.loadKDString("请选择要引出的数据。","RejectUserListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        doExportSelectData(selectedRows);
    }

    private void doExportSelectData(ListSelectedRowCollection selectedRows) {
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("eb_billrejectconfig").getDynamicObjectType();
        // Duplicate primary keys in the selection are dropped before the load, so each
        // configuration is loaded and written once.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray(),
                dynamicObjectType);
        XSSFWorkbook workbook = fillRejectUserData(dynamicObjects);
        // A null workbook means the template resource was not found, in which case the export ends
        // with no message and no download.
        if (workbook != null){
            try {
                InputStream inputStream = xssToInputSteam(workbook);
                downloadExportFile(inputStream);
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
    }

    private void openImportPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCaption(ResManager.loadKDString("驳回调整配置", "RejectUserListPlugin_2", "epm-eb-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        // The plugins of the fetched epm_import configuration are cleared and that configuration
        // is set on this parameter, so RejectUserImportPlugin, added next, handles the import
        // instead of the form's configured plugins.
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.applybill.fileImport.RejectUserImportPlugin");
        // The action id "import" is what closedCallBack matches on.
        CloseCallBack callBack = new CloseCallBack(this,"import");
        showParameter.setCloseCallBack(callBack);
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if("import".equals(actionId)){
            String returnData = (String) evt.getReturnData();
            String msg = ResManager.loadKDString("导入成功。", "RejectUserListPlugin_3", "epm-eb-formplugin", new Object[0]);
            // The import form returns a message string: an exact match with the localized success
            // text gives a success notice, any other non-empty text is shown as a tip, and a null
            // or empty return shows nothing and skips the refresh.
            if(StringUtils.equals(msg, String.valueOf(returnData))){
                getView().showSuccessNotification(msg);
                refrushBillList();
            }else if(StringUtils.isNotEmpty(returnData)){
                getView().showTipNotification(returnData);
                refrushBillList();
            }
        }
    }

    private XSSFWorkbook fillRejectUserData(DynamicObject[] dynamicObjects) {
        String path = "rejectuser/rejectuser_template.xlsx";
        // The template is read from the classpath, and try-with-resources closes the stream once
        // the workbook has been built in memory.
        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(path)) {
            if (inputStream == null) {
                return null;
            }

            XSSFWorkbook workbook = new XSSFWorkbook(inputStream);
            // 重置单元格最大文本长度
            fileImportUtils.resetCellMaxTextLength();
            transSheetName(workbook);
            return doFillRejectUserData(workbook, dynamicObjects);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    private void transSheetName(XSSFWorkbook workbook) {
        // The template must already hold row 0 and row 1 with cells 0 to 5, since POI's getRow and
        // getCell return null for missing ones and the setters below would then throw.
        XSSFSheet sheetAt = workbook.getSheetAt(0);
        XSSFRow row = sheetAt.getRow(0);
        XSSFCell cell = row.getCell(0);
        // Row 0, cell 0 holds the localized instructions; row 1 holds six headers in the column
        // order entity number, entity name, account number, account name, reject-user number,
        // reject-user name, matching the columns doFillRejectUserData writes.
        cell.setCellValue(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求\n2、红色的字段为必录字段",
                "RejectUserListPlugin_4", "epm-eb-formplugin", new Object[0]));
        XSSFRow row1 = sheetAt.getRow(1);
        XSSFCell entityNumberCell = row1.getCell(0);
        XSSFCell entityNameCell = row1.getCell(1);
        XSSFCell accountNumberCell = row1.getCell(2);
        XSSFCell accountNameCell = row1.getCell(3);
        XSSFCell rejectUserNumberCell = row1.getCell(4);
        XSSFCell rejectUserNameCell = row1.getCell(5);
        entityNameCell.setCellValue(ResManager.loadKDString("组织名称", "RejectUserListPlugin_5", "epm-eb-formplugin", new Object[0]));
        accountNameCell.setCellValue(ResManager.loadKDString("科目名称", "RejectUserListPlugin_6", "epm-eb-formplugin", new Object[0]));
        rejectUserNameCell.setCellValue(ResManager.loadKDString("驳回调整人名称", "RejectUserListPlugin_7", "epm-eb-formplugin", new Object[0]));

        entityNumberCell.setCellValue(ResManager.loadKDString("组织编码", "RejectUserListPlugin_8", "epm-eb-formplugin", new Object[0]));
        // Only the two member-number columns get hover tips, describing the format
        // getMemberNumberText produces: a member number followed by its range in brackets, several
        // members separated by commas.
        fileImportUtils.setCellTips(entityNumberCell, ResManager.loadKDString("组织维度成员编码后紧跟范围，范围用[]包裹，可选范围有仅自己、直接下级_不含自己、直接下级_含自己、所有下级_不含自己、所有下级_含自己、所有平级_不含自己、所有平级_含自己、所有下级_仅明细成员、所有下级_仅非明细成员，多个成员之间用英文逗号隔开", "RejectUserListPlugin_9", "epm-eb-formplugin", new Object[0]));
        accountNumberCell.setCellValue(ResManager.loadKDString("科目编码", "RejectUserListPlugin_10", "epm-eb-formplugin", new Object[0]));
        rejectUserNumberCell.setCellValue(ResManager.loadKDString("驳回调整人编码", "RejectUserListPlugin_11", "epm-eb-formplugin", new Object[0]));
        fileImportUtils.setCellTips(accountNumberCell, ResManager.loadKDString("科目维度成员编码后紧跟范围，范围用[]包裹，可选范围有仅自己、直接下级_不含自己、直接下级_含自己、所有下级_不含自己、所有下级_含自己、所有平级_不含自己、所有平级_含自己、所有下级_仅明细成员、所有下级_仅非明细成员，多个成员之间用英文逗号隔开", "RejectUserListPlugin_12", "epm-eb-formplugin", new Object[0]));
    }

    private XSSFWorkbook doFillRejectUserData(XSSFWorkbook workbook, DynamicObject[] dynamicObjects) {
        XSSFSheet sheetAt = workbook.getSheetAt(0);
        for (int i = 0; i < dynamicObjects.length; i++) {
            // Data starts below the note row and header row: record i goes to row i + 2, so the
            // first record lands on row index 2.
            XSSFRow row = fileImportUtils.getRow(sheetAt, i + 2);
            XSSFCell entityNumberCell = fileImportUtils.getCell(row, 0);
            XSSFCell entityNameCell = fileImportUtils.getCell(row, 1);
            XSSFCell accountNumberCell = fileImportUtils.getCell(row, 2);
            XSSFCell accountNameCell = fileImportUtils.getCell(row, 3);
            XSSFCell rejectUserNumberCell = fileImportUtils.getCell(row, 4);
            XSSFCell rejectUserNameCell = fileImportUtils.getCell(row, 5);
            DynamicObject dynamicObject = dynamicObjects[i];
            String entitiytext = dynamicObject.getString("entitiytext");
            entityNameCell.setCellValue(entitiytext);
            String accounttext = dynamicObject.getString("accounttext");
            accountNameCell.setCellValue(accounttext);
            String userNumber = dynamicObject.getString("rejectuser.number");
            String userName = dynamicObject.getString("rejectuser.name");
            rejectUserNameCell.setCellValue(userName);
            rejectUserNumberCell.setCellValue(userNumber);
            // memberjson holds the record's members of several dimensions as a JSON array of
            // RejectMember; they are split into account and entity lists by dimension number so
            // each list fills its own number column.
            String memberjson = dynamicObject.getString("memberjson");
            List<RejectMember> rejectMembers = JSON.parseArray(memberjson, RejectMember.class);
            List<RejectMember> rejectEntityList = new ArrayList<>(10);
            List<RejectMember> rejectAccountList = new ArrayList<>(10);
            for (RejectMember rejectMember : rejectMembers) {
                String dimNumber = rejectMember.getDimNumber();
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                    rejectAccountList.add(rejectMember);
                }else if (SysDimensionEnum.Entity.getNumber().endsWith(dimNumber)){
                    rejectEntityList.add(rejectMember);
                }
            }
            // A record with no members in a list gets an empty string in that column.
            entityNumberCell.setCellValue(getMemberNumberText(rejectEntityList));
            accountNumberCell.setCellValue(getMemberNumberText(rejectAccountList));
        }
        return workbook;
    }

    private String getMemberNumberText(List<RejectMember> rejectMembers) {
        List<String> txtList = new ArrayList<>(10);
        for (RejectMember rm : rejectMembers) {
            // Worked example: member number 1001 with a range whose RangeEnum name is N becomes
            // "1001[N]", and a second member 1002 with range name M gives "1001[N],1002[M]", in
            // list order.
            String memberText = rm.getMemberNumber()+"[" + RangeEnum.getRangeByVal(rm.getMemberRange()).getName() + "]";
            txtList.add(memberText);
        }
        return StringUtils.join(txtList, ",");
    }

    private InputStream xssToInputSteam(XSSFWorkbook workbook) throws IOException {
        // The whole workbook is serialized into a byte array so the temp-file cache can read it as
        // a plain input stream.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        workbook.write(bos);
        byte[] bytes = bos.toByteArray();
        return new ByteArrayInputStream(bytes);
    }

    private void downloadExportFile(InputStream inputStream) {
        String fileName = ResManager.loadKDString("驳回调整配置导出信息.xlsx", "", "epm-eb-formplugin", new Object[0]);
        // The file is stored in the temp-file cache under the localized name with a timeout
        // argument of 10000, and the returned URL drives the client download.
        String pathUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
        // No download action is sent when the cache returns an empty URL; the stream is closed
        // either way.
        if (StringUtils.isNotEmpty(pathUrl)) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", pathUrl);
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
    }
}

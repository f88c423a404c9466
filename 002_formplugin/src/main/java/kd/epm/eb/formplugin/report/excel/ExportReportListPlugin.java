/*
 * Backs the export dialog for one report template and hands the calling form a list holding one
 * export request. On creation it limits the bill list to the template id from the show parameters
 * and, for data export, loads the remembered checkbox values. It then sets which fields are
 * visible by export type and defaults the "export data" flag from the approval status. Clicking
 * btn_export saves the checkbox choices unless this is a template export, builds the request,
 * returns it to the parent and closes the dialog. Almost every value is read fresh from the form
 * show parameter's custom params on each call.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.report.excel.controller.ExportReportListUserRememberController;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.util.FileUtil;

/**
 * 导出excel列表
 *
 */
public class ExportReportListPlugin extends AbstractBaseFormPlugin {

    /**
     * Shared controller that reads and writes the remembered checkbox values, always under the key
     * "bgm_exportreportlist".
     */
    private static final ExportReportListUserRememberController userRememberController =
            ExportReportListUserRememberController.getInstance();

    /**
     * 初始化数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Long templateId = getTemplateId();
        // A missing or empty templateId stops the dialog before any field is filled.
        if (IDUtils.isEmptyLong(templateId)) {
            throw new KDBizException(ResManager.loadKDString("获取模板失败。", "ExportReportListPlugin_01",
                    "epm-eb-formplugin", new Object[0]));
        }
        BillList billlistap = getView().getControl("billlistap");
        // Filters the list by id so it shows only the one template row being exported.
        QFilter filter = new QFilter("id", "=", templateId);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        billlistap.setFilterParameter(fp);
        // Throws if the controller returns no remembered entity; for template export it returns at
        // once and the checkboxes keep their form defaults.
        setUserRememberValue();
        setVisible();
        setDefault();
    }

    private void setDefault() {
        getModel().setValue("isexportdata", this.getDefaultIncludeData());
    }

    /**
     * Returns true when the report process's approve bill has status B or E. Otherwise it falls
     * back to the "billstatus" custom param with the same test. Example: approve bill status "C"
     * and param "E" gives true through the fallback.
     */
    private boolean getDefaultIncludeData() {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        //是否已审核
        Object billstatus = customParams.get("billstatus");

        Long reportProcessId = getReportProcessId();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(reportProcessId, "eb_reportprocess");
        if (dynamicObject != null) {
            DynamicObject approvebill = dynamicObject.getDynamicObject("approvebill");
            if (approvebill != null) {
                String approveBillStatus = approvebill.getString("billstatus");
                if (StringUtils.equals("B", approveBillStatus) || StringUtils.equals("E", approveBillStatus)) {
                    return true;
                }
            }
        }

        // A null param gives false, so without a matching approval status the flag stays off.
        return billstatus != null && (StringUtils.equals("B", billstatus.toString()) || StringUtils.equals("E", billstatus.toString()));
    }

    private void setVisible() {
        // getExportTypeEnum returns null when "exportType" is absent, and then both tests are
        // false, so all three fields are hidden.
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
        this.getView().setVisible(ReportExportTypeEnum.EXPORT_DATA == exportTypeEnum,
                "checkbox_isdividecell",
                "checkbox_includepagedim");
        this.getView().setVisible(ReportExportTypeEnum.EXPORT_TEMPLATE == exportTypeEnum,
                "isexportdata");
    }

    /**
     * 用户记忆: 合并单元格拆分/包含页面维
     */
    private void setUserRememberValue() {
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
        // Template export has no remembered values, so the checkboxes are left as the form defines
        // them.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            return;
        }

        // 合并单元格拆分
        UserRememberEntity userRemember = userRememberController.getIsDivideCell("bgm_exportreportlist");
        // A null entity is treated as an error rather than defaulting the checkbox.
        if (userRemember == null) {
            throw new KDBizException(ResManager.loadKDString("获取 合并单元格拆分的用户记忆 失败。",
                    "ExportReportListPlugin_02", "epm-eb-formplugin", new Object[0]));
        }
        this.getModel().setValue("checkbox_isdividecell", userRemember.getValue());

        // 包含页面维
        UserRememberEntity isIncludePageDim = userRememberController.getIsIncludePageDim("bgm_exportreportlist");
        if (isIncludePageDim == null) {
            throw new KDBizException(ResManager.loadKDString("获取 包含页面维的用户记忆 失败。",
                    "ExportReportListPlugin_03", "epm-eb-formplugin", new Object[0]));
        }
        this.getModel().setValue("checkbox_includepagedim", isIncludePageDim.getValue());
    }

    /**
     * 获取当前组织id
     *
     * @return
     */
    private Long getCurrentOrgId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return IDUtils.toLong(formShowParameter.getCustomParam("entityId"));
    }

    /**
     * 获取模板id
     *
     * @return
     */
    private Long getTemplateId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return IDUtils.toLong(formShowParameter.getCustomParam("templateId"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_export"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Casts the event source to Control to read its key; only btn_export is handled.
        String clickKey = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals("btn_export", clickKey)) {
            // 记忆用户行为
            handleUserRemember();

            List<ReportExportDataRequest> reportExportDataRequests = exportReportData();
            if (CollectionUtils.isNotEmpty(reportExportDataRequests)) {
            }

            // The list holds exactly one request whenever creation succeeds; any failure throws
            // from exportReportData before the view closes, so nothing is returned in that case.
            this.getView().returnDataToParent(reportExportDataRequests);
            this.getView().close();
        }
    }

    /**
     * 记忆用户行为
     */
    private void handleUserRemember() {
        // A null export type is not EXPORT_TEMPLATE, so in that case the choices are still saved.
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            return;
        }
        // 合并单元格拆分
        userRememberController.saveIsDivideCell(this.isDivideCell(), "bgm_exportreportlist");

        // 包含页面维
        userRememberController.saveIsIncludePageDim(this.isIncludePageDim(), "bgm_exportreportlist");
    }

    /**
     * 导出报表数据
     *
     * @return
     */
    private List<ReportExportDataRequest> exportReportData() {
        // Each failure is logged and rethrown as KDBizException. Business exceptions keep only
        // their message, and any other exception is turned into text by ThrowableHelper.
        try {
            return this.createReportExportDataRequestList();
        } catch (Exception exception) {
            log.error(this.getClass().getName());
            log.error(exception);
            if (exception instanceof KDBizException) {
                throw new KDBizException(exception.getMessage());
            }
            throw new KDBizException(ThrowableHelper.toString(exception));
        }
    }

    /**
     * 是否导出数据
     * @return
     */
    private boolean isExportData(){
        // Reads the flag that setDefault filled when the dialog was created, or the user's later
        // change to it.
        return (Boolean) this.getModel().getValue("isexportdata");
    }

    /**
     * 获取报表导出request
     *
     * @return
     */
    private List<ReportExportDataRequest> createReportExportDataRequestList() {
        List<ReportExportDataRequest> reportExportDataRequests = new ArrayList<>(16);
        Map<String, String> defaultDimMemberMap = this.getDefaultDimMemberMap();

        // Each argument is read at this moment from the show params, the model or the database.
        // getTemplateName runs twice, for the file name and the sheet name, and loads the template
        // entity each time.
        ReportExportDataRequest reportExportDataRequest
                = new ReportExportDataRequest(this.getTemplateId(), this.getCurrentOrgId(), this.getOrgViewId(),
                this.getReportProcessId(), this.getProcessId(), this.getProcessTypeEnum(), this.getModelId(),
                this.isDivideCell(), this.isIncludePageDim(), defaultDimMemberMap, this.getDataUnit(),
                this.getExcelFileName(), this.getExcelSheetName(), this.getExportTypeEnum(), true,
                this.isExportData());
        reportExportDataRequests.add(reportExportDataRequest);

        reportExportDataRequest.setShowEmptyRow(this.isShowEmptyRow());

        reportExportDataRequest.setShowEmptyCol(this.isShowEmptyCol());

        // At most one of the three display flags becomes true; with the NAME fallback only
        // setShowDimName is set.
        MemberDisplayTypeEnum showDimType = this.getShowDimType();
        reportExportDataRequest.setShowDimNumber(showDimType == MemberDisplayTypeEnum.NUMBER);
        reportExportDataRequest.setShowDimName(showDimType == MemberDisplayTypeEnum.NAME);
        reportExportDataRequest.setShowDimNameNumber(showDimType == MemberDisplayTypeEnum.NAMEANDNUMBER);

        reportExportDataRequest.setFormId(this.getBizEntityNumber());
        return reportExportDataRequests;
    }

    /**
     * 获取导出类型
     * @return
     */
    private ReportExportTypeEnum getExportTypeEnum() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Object exportType = formShowParameter.getCustomParam("exportType");
        if (exportType == null) {
            return null;
        }

        // Any present value other than EXPORT_DATA's string form maps to EXPORT_TEMPLATE; only an
        // absent param yields null.
        return StringUtils.equals(exportType.toString(), ReportExportTypeEnum.EXPORT_DATA.toString())
                ? ReportExportTypeEnum.EXPORT_DATA : ReportExportTypeEnum.EXPORT_TEMPLATE;
    }

    /**
     * 获取报表维度显示成员类型
     *
     * @return
     */
    private MemberDisplayTypeEnum getShowDimType() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Object showDimType = formShowParameter.getCustomParam("showDimType");
        if (showDimType == null) {
            return MemberDisplayTypeEnum.NAME;
        }

        // The value must be numeric or parseInt throws. A number that matches no enum index, for
        // example 99, falls through to NAME.
        int i = Integer.parseInt(showDimType.toString());
        for (MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
            if (value.index == i) {
                return value;
            }
        }

        return MemberDisplayTypeEnum.NAME;
    }

    /**
     * 是否显示空白行
     *
     * @return
     */
    private boolean isShowEmptyRow() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Object isShowEmptyRow = formShowParameter.getCustomParam("isShowEmptyRow");
        if (isShowEmptyRow == null) {
            return true;
        } else {
            // Only a Boolean object is honoured: the string "true" gives false here, whereas
            // isShowEmptyCol compares the string form.
            return isShowEmptyRow instanceof Boolean ? ((Boolean) isShowEmptyRow).booleanValue() : false;
        }
    }

    /**
     * 是否显示空白列
     *
     * @return
     */
    private boolean isShowEmptyCol() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Object isShowEmptyCol = formShowParameter.getCustomParam("isShowEmptyCol");
        if (isShowEmptyCol == null) {
            return true;
        } else {
            // Compares the string form, so both Boolean.TRUE and the string "true" give true.
            return StringUtils.equals("true", isShowEmptyCol.toString());
        }
    }

    /**
     * 流程类型
     *
     * @return
     */
    private ProcessTypeEnum getProcessTypeEnum() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object processType = formShowParameter.getCustomParam("processType");
        if (processType == null) {
            return null;
        }

        // 根据value值取出枚举
        String processTypeNumber = String.valueOf(processType);
        // Matches the param's string form against each enum's number; a value that matches none
        // gives null, the same as an absent param.
        for (ProcessTypeEnum value : ProcessTypeEnum.values()) {
            if (value.getNumber().equals(processTypeNumber)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 获取组织视图id
     *
     * @return
     */
    private Long getOrgViewId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object orgViewId = formShowParameter.getCustomParam("orgViewId");
        if (orgViewId == null) {
            return null;
        }

        // Returns null before conversion, so an absent param never reaches IDUtils.toLong.
        return IDUtils.toLong(orgViewId);
    }

    /**
     * 数据单位
     *
     * @return
     */
    private Integer getDataUnit() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object dataUnit = formShowParameter.getCustomParam("dataUnit");
        if (dataUnit == null) {
            return null;
        }

        // A non-numeric value makes parseInt throw NumberFormatException.
        return Integer.parseInt(dataUnit.toString());
    }

    /**
     * 默认维度成员
     *
     * @return
     */
    private Map<String, String> getDefaultDimMemberMap() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object defaultDimMemberMap = formShowParameter.getCustomParam("defaultDimMemberMap");
        if (defaultDimMemberMap == null) {
            return new HashMap<>(16);
        }

        // Parses the param as a JSON object into a raw HashMap; an absent param yields an empty
        // map, so the request never receives null.
        return SerializationUtils.fromJsonString(defaultDimMemberMap.toString(), HashMap.class);
    }

    /**
     * 获取 流程id
     *
     * @return
     */
    private Long getProcessId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object reportProcessIdObj = formShowParameter.getCustomParam("processId");
        return IDUtils.toLong(reportProcessIdObj);
    }

    /**
     * 获取reportproccess dyn的ID
     *
     * @return
     */
    private Long getReportProcessId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object reportProcessIdObj = formShowParameter.getCustomParam("reportProcessId");
        return IDUtils.toLong(reportProcessIdObj);
    }

    /**
     * 获取组织名称
     *
     * @return
     */
    private String getEntityName() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The cast throws ClassCastException if the param is not a String.
        return (String) formShowParameter.getCustomParam("entityName");
    }

    /**
     * 获取模板名称
     *
     * @return
     */
    private String getTemplateName() {
        // Loads the template entity on each call; if none is found the name is "".
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getTemplateId(), "eb_templateentity");
        return dynamicObject == null ? "" : dynamicObject.getString("name");
    }

    /**
     * 获取版本名称
     *
     * @return
     */
    private String getVersionName() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (String) formShowParameter.getCustomParam("versionName");
    }

    /**
     * 获取 excel文件名
     *
     * @return
     */
    private String getExcelFileName() {
        // For example template "Budget", entity "HQ" and version "V1" give "Budget_HQ_V1"; a null
        // entity or version name is concatenated as "null".
        return this.getTemplateName() + "_" + this.getEntityName() + "_" + this.getVersionName();
    }

    /**
     * 获取 excel sheet名
     *
     * @return
     */
    private String getExcelSheetName() {
        String templateName = this.getTemplateName();
        // Replaces the characters FileUtil treats as special with "-", so the sheet name is
        // derived from the template name alone.
        return FileUtil.filterSpecialCharacter(templateName,"-");
    }

    /**
     * 获取 模型id
     *
     * @return
     */
    public Long getModelId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return IDUtils.toLong(formShowParameter.getCustomParam("modelId"));
    }

    /**
     * 是否合并单元格拆分
     *
     * @return
     */
    private boolean isDivideCell() {
        Object isDivideCell = this.getModel().getValue("checkbox_isdividecell");
        if (isDivideCell != null) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other value
            // is false.
            return Boolean.parseBoolean(isDivideCell.toString());
        }
        return false;
    }

    /**
     * 是否包含页面维
     *
     * @return
     */
    private boolean isIncludePageDim() {
        Object checkbox_includepagedim = this.getModel().getValue("checkbox_includepagedim");
        if (checkbox_includepagedim != null) {
            return Boolean.parseBoolean(checkbox_includepagedim.toString());
        }
        return false;
    }

}

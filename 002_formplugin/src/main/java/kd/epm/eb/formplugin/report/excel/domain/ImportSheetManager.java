package kd.epm.eb.formplugin.report.excel.domain;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.task.util.DateCheckUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.formplugin.report.excel.entity.ReportImportDataFloatArea;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.formplugin.reportscheme.helper.EntityDimPermHelper;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateEntityPermHelper;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixMetricCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.styleset.CellMarkerForAdjustDataColorController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixEnumMetricCellController;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.AutoFloatHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds the state of one sheet import. Lock areas, permission caches, enum values and the
 * cross-area inserted-row count are kept in fields, and only the lock areas are reset after an
 * import, so an instance serves a single sheet.
 */
public class ImportSheetManager {

    /**
     * Logs the save duration, and logs a failed batch cell update before it is rethrown as a
     * business error.
     */
    private final static Log log = LogFactory.getLog(ImportSheetManager.class);
    /**
     * Workbook-wide import context: model, scheme, left-tree entity, period, version, data type,
     * form view, import type, progress task and the error manager keyed by workbook index and
     * sheet name. Only the three-argument constructor sets it, and every check and import step
     * reads it.
     */
    private ImportBaseManager importBaseManager;
    /**
     * Set by initImportReportDataModel from the template whose number is in B1. initReportPlugin
     * then replaces it with the model returned after the sheet's page members are applied. Its
     * type decides between the fixed and the dynamic import path in doImport.
     */
    private ITemplateModel currentTemplateModel;
    /**
     * Headless report plugin built by initReportPlugin. It is a fixed or a dynamic process, chosen
     * from the template type. Its spread manager receives the imported values, and
     * beginSaveReportData persists them.
     */
    private AbstractReportPlugin abstractReportPlugin;
    /**
     * Spread manager of abstractReportPlugin. It supplies the dimension views, the page view
     * members, the metric data types, the area managers of a fixed template and the sheet of a
     * dynamic one.
     */
    private IEbSpreadManager currentEbSpreadManager;
    /**
     * Maps dimension number to member number for each page dimension whose cell in column C is not
     * blank, kept in sorted page dimension order. It is filled once in initImportReportDataModel
     * and read by the single, page, batch and entity checks.
     */
    private Map<String,String> pageDimMemberMap;
    /**
     * Starts as the manager's current entity. setCurrentReportEntityId overwrites it with the
     * entity found in the template's hidden dimensions or the sheet's page dimensions, and
     * checkCurrentSheetReportProcess queries by it.
     */
    private Long currentEntityId;
    /**
     * Workbook file name, passed on to the error workbook in afterImport.
     */
    private String fileName;
    private String sheetName;
    /**
     * Sheet cells as rows of columns, with zero-based indexes. Rows may differ in length, so reads
     * go through getCellValue. afterImport writes this table back into the error workbook.
     */
    private List<List<ImportCell>> tableData;
    //表示空值的单元格内容，不导入
    private static final Set<String> specialCharacters = Sets.newHashSet("--", "-", "/", "\u2014\u2014");

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Reads a cell as text and returns an empty string instead of null when the table is empty,
     * the row or column lies past the end, the row is empty or the value is empty. For example,
     * getCellValue(5, 9) on a three-row table returns "". Only the upper bounds are checked, so
     * indexes must not be negative.
     */
    public String getCellValue(int rowIndex,int colIndex) {
        if(CollectionUtils.isEmpty(tableData)){
            return "";
        }
        if(rowIndex >= tableData.size()){
            return "";
        }
        List<ImportCell> colList = tableData.get(rowIndex);
        if(CollectionUtils.isEmpty(colList)){
            return "";
        }
        if(colIndex >= colList.size()){
            return "";
        }
        ImportCell importCell = colList.get(colIndex);
        String result = importCell.getValue();
        if(StringUtils.isEmpty(result)){
            return "";
        }
        return result;
    }

    /**
     * Constructor for a real import. Besides the sheet data it takes the workbook-wide context and
     * copies its current entity as the starting value of currentEntityId.
     */
    public ImportSheetManager(String sheetName,List<List<ImportCell>> tableData, ImportBaseManager importBaseManager) {
        this.sheetName = sheetName;
        this.tableData = tableData;
        this.importBaseManager = importBaseManager;
        currentEntityId = importBaseManager.getCurrentEntityId();
    }

    /**
     * Leaves importBaseManager and currentEntityId unset, so only the reading methods such as
     * getCellValue, getKingdeeStr and getTemplateNumber can be used on such an instance.
     */
    public ImportSheetManager(String sheetName,List<List<ImportCell>> tableData) {
        this.sheetName = sheetName;
        this.tableData = tableData;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /**
     * Returns cell A1 (row 0, column 0), which checkTemplateLegal compares exactly with a fixed
     * marker before accepting the sheet as an import template.
     */
    public String getKingdeeStr(){
        return getCellValue(0,0);
    }

    /**
     * Returns cell B1 (row 0, column 1). queryTemplateObj and checkSingleImport use it as the
     * template number.
     */
    public String getTemplateNumber(){
        if(CollectionUtils.isEmpty(tableData)){
            return "";
        }
        //从第1行第2列单元格获取预算模板编码
        return getCellValue(0,1);
    }

    /**
     * 查询模板对象
     * @return
     */
    private DynamicObject queryTemplateObj() {
        // Looks up the template of the current model by the B1 number through the cached
        // single-row load, so a missing template yields null. It runs twice per sheet: once in
        // checkTemplateLegal and again in initImportReportDataModel. The field list includes
        // isreadonly, which the legality check reads.
        QFilter filter = new QFilter("model", "=", importBaseManager.getModelId());
        filter.and(new QFilter("number", "=", getTemplateNumber()));
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,isrelation,dimrelationinfo,dimrelationinfo2,data,isreadonly, varbaseforeb";
        return BusinessDataServiceHelper.loadSingleFromCache("eb_templateentity",
                selectFields, filter.toArray());
    }


    /**
     * 检查导入的模板是否合法
     *
     * @return
     */
    private boolean checkTemplateLegal(){
        // Runs three checks in order, each recording a sheet error and returning false on failure.
        // The A1 marker must match exactly (case-sensitive, no trimming), the template must exist,
        // and it must not be read-only. The template query runs only after the marker matches.
        if(!StringUtils.equals("Kingdee",getKingdeeStr())){
            String errorInfo = ResManager.loadKDString("非法的导入模板", "BgmReportImportDataPlugin_08",
                    "epm-eb-formplugin",new Object[]{});
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
            return false;
        }
        //判断是否有预算模板编码对应的模板
        DynamicObject templateDynamicObject = queryTemplateObj();
        if (templateDynamicObject == null) {
            String errorInfo = ResManager.loadKDString("导入模板中B2单元格的模板编码对应的模板不存在","BgmReportImportDataPlugin_09",
                    "epm-eb-formplugin",new Object[]{});
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
            return false;
        }
        //检查模板是否是只读模板，只读模板不允许导入数据
        boolean isreadonly = templateDynamicObject.getBoolean("isreadonly");
        if (isreadonly) { //是只读模板
            String errorInfo = ResManager.loadKDString("当前模板是只读模板，不允许导入数据。", "BgmReportImportDataPlugin_54", "epm-eb-formplugin",new Object[]{});
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
            return false;
        }

        return true;
    }

    /**
     * 初始化模板模型和报表插件
     *
     */
    private void initImportReportDataModel() {
        // beforeImport calls this only after checkTemplateLegal has found the template. Without a
        // template, the guard leaves currentTemplateModel, pageDimMemberMap, abstractReportPlugin
        // and currentEbSpreadManager unset.
        DynamicObject templateDynamicObject = queryTemplateObj();
        if(templateDynamicObject == null){
            return;
        }
        POIExportCommand poiExportCommand = new POIExportCommand();
        IFormView iFormView = importBaseManager.getFormView();
        // Builds the template model for the left tree's entity view, using the form's page cache.
        currentTemplateModel = poiExportCommand.buildTemplateModel(templateDynamicObject, iFormView.getPageCache(),importBaseManager.getCurrentEntityViewId());
        // The page members must be read from the sheet before the plugin is built.
        // initReportPlugin applies them to the template model and derives default dimension
        // members from them.
        pageDimMemberMap = getPageDimMemberMap(currentTemplateModel);
        abstractReportPlugin = initReportPlugin(pageDimMemberMap,importBaseManager.getModelCacheHelper());
        // Read only after initReportPlugin has initialised the plugin and handed it the updated
        // template model.
        currentEbSpreadManager = abstractReportPlugin.getSpreadManager();
    }

    /**
     * 检查单表导入
     * @return
     */
    private boolean checkSingleImport(){
        // Applies only to single-report import; every other import type passes unchanged. The
        // template-number and status failures go to the workbook-wide list through addErrorInfo,
        // whereas a page dimension mismatch is recorded as a sheet error.
        if(importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE){
            String currentTemplateNumber = importBaseManager.getCurrentTemplateNumber();
            String templateNumberFromSheet = getTemplateNumber();
            // StringUtils.equals is case-sensitive, so the B1 number must equal the open report's
            // template number exactly.
            if(!StringUtils.equals(currentTemplateNumber,templateNumberFromSheet)){
                String errorInfo = ResManager.loadKDString("导入模板的预算模板编码与当前报表不一致，请检查。","BgmReportImportDataPlugin_10","epm-eb-formplugin",new Object[]{});
                importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                return false;
            }
            //判断当前报表是否已经提交
            if (checkCurrentRptStatus(importBaseManager.getCurrentReportProcessId())) {
                String errorInfo = ResManager.loadKDString("当前报表已经提交，不允许导入。","BgmReportImportDataPlugin_11","epm-eb-formplugin",new Object[]{});
                importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                return false;
            }

            //检查报表的维度信息，是否与excel的维度一致
            Map<String, String> pageDimMemberMapFromSingle = null;
            FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
            // The open report passes its page dimension members as a Base64-serialised map in the
            // custom parameter defaultPageDimMap. When the parameter is absent, the comparison
            // below is skipped.
            Object defaultPageDimMap = formShowParameter.getCustomParam("defaultPageDimMap");
            if (defaultPageDimMap != null) {
                pageDimMemberMapFromSingle = (Map<String, String>) SerializationUtils.deSerializeFromBase64(defaultPageDimMap.toString());
            }
            if (pageDimMemberMapFromSingle != null) {
                // Walks the sheet's page members, so a dimension filled in the sheet but absent
                // from the report's map compares against null and fails. For example, sheet
                // {Version=V1} against report {Version=V2} reports the Version dimension.
                // Dimensions present only in the report's map are not checked.
                for(Map.Entry<String,String> entry:pageDimMemberMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    String s = pageDimMemberMapFromSingle.get(key);
                    if (!StringUtils.equals(s, value)) {
                        // The message names the dimension when the model cache knows it, otherwise
                        // it uses the raw dimension number.
                        Dimension dimension = importBaseManager.getModelCacheHelper().getDimension(key);
                        String errorInfo = ResManager.loadResFormat("导入模板中的页面维【%1】与当前报表不一致，请检查",
                                "BgmReportImportDataPlugin_21", "epm-eb-formplugin", new Object[]{dimension == null ? key : dimension.getName()});
                        importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 检查批量导入时，导入模板的合法性
     * @return
     */
    private boolean checkBatchImport(){

        //页面展现维信息
        Map<String, Long> dimensionViews = currentEbSpreadManager.getDimemsionViews();

        // All four values describe the left-tree selection held by the manager. This local entity
        // id shadows the field; setCurrentReportEntityId has not yet run at this point, so both
        // hold the same value.
        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();
        Long schemeId = importBaseManager.getSchemeId();
        Long schemeBizRange = importBaseManager.getSchemeBizRange();
        Long currentEntityId = importBaseManager.getCurrentEntityId();

        //批量导入时，需要检查模板范围和左树选中的模板范围是否一致
        if(importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_BATCH){
            //根据页面维获取组织成员
            String entityNumStr = pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
            if (StringUtils.isNotBlank(entityNumStr)) {
                // The sheet's entity is resolved in the left tree's entity view, not in the spread
                // manager's view.
                Member member = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(),
                        currentEntityViewId, entityNumStr);
                if(member == null){
                    String errorInfo = ResManager.loadResFormat("页面维组织成员[%1]不存在。", "BgmReportImportDataPlugin_17",
                            "epm-be-formplugin", new Object[]{entityNumStr,dimensionViews.get(SysDimensionEnum.Entity.getNumber())});
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                    return false;
                }
                //报表流程类型
                String processType = importBaseManager.getProcessType();
                // For report-type processes, the template must be in the scheme's template tree
                // for the scheme's entities, and the entity must be in the template's configured
                // or dispatched range. Other process types instead require a task for the template
                // and an entity among the permitted children of the selected one.
                if(StringUtils.equals(processType, ProcessTypeEnum.REPORT.getNumber())) {
                    ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
                    // Collects the entity tree ids for the scheme and its business range in this
                    // view. A copy goes to getTemplateTreeIdSet, together with an empty map that
                    // the helper may fill.
                    Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(importBaseManager.getModelId(), schemeId,
                            schemeBizRange, currentEntityViewId);
                    Set<Long> temp = new HashSet<>(16);
                    temp.addAll(entityTreeIdSet);
                    Map<Long,Set<Long>> templateQuoteEntityMap=new HashMap<>(16);
                    Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(importBaseManager.getModelId(), schemeId,
                            currentEntityViewId, temp, templateQuoteEntityMap);
                    // Three different situations all give the same sheet error here and below: no
                    // template tree at all, a template tree that lacks this template, and an empty
                    // entity tree.
                    if(CollectionUtils.isEmpty(templateTreeIdSet)){
                        String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，无法导入数据。",
                                "BgmReportImportDataPlugin_19", "epm-be-formplugin", new Object[]{entityNumStr});
                        importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                        return false;
                    }
                    if(!templateTreeIdSet.contains(currentTemplateModel.getTemplateBaseInfo().getId())){
                        String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，无法导入数据。",
                                "BgmReportImportDataPlugin_19", "epm-be-formplugin", new Object[]{entityNumStr});
                        importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                        return false;
                    }

                    if(CollectionUtils.isEmpty(entityTreeIdSet)){
                        String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，无法导入数据。",
                                "BgmReportImportDataPlugin_19", "epm-be-formplugin", new Object[]{entityNumStr});
                        importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                        return false;
                    }
                    // Maps template id to its configured entity range. The loop below treats the
                    // entries either as Long member ids or as strings of the form orgId#rangeCode.
                    Map<Long, Set<Object>> templateEntityRangeMap = new TemplateEntityPermHelper().getTemplateEntityRangeMap(schemeId);
                    //模板配置的组织范围
                    Set<Object> objects = templateEntityRangeMap.get(currentTemplateModel.getTemplateBaseInfo().getId());
                    if(CollectionUtils.isEmpty(objects)){
                        String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，无法导入数据。",
                                "BgmReportImportDataPlugin_19", "epm-be-formplugin", new Object[]{entityNumStr});
                        importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                        return false;
                    }

                    //组织不在配置范围内时，检查是否在分配范围内，且是当前选中组织的下级
                    if(!objects.contains(member.getId())){
                        boolean hasDispatch=false;
                        for (Object object : objects) {
                            if(object instanceof Long){
                                continue;
                            }else if(object instanceof String){
                                //格式为 组织ID#范围
                                String orgAndRangeStr = object.toString();
                                String[] split = orgAndRangeStr.split("#");
                                Long dispatchOrgId = IDUtils.toLong(split[0]);
                                int dispatchOrgRange = Integer.parseInt(split[1]);
                                Member dispatchOrg = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, dispatchOrgId);
                                // dispatchOrg is dereferenced without a check, so each dispatched
                                // id is expected to exist in the current entity view.
                                List<Member> dispatchMembers = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, dispatchOrg.getNumber(), dispatchOrgRange);
                                for (Member dispatchMember : dispatchMembers) {
                                    if(IDUtils.equals(dispatchMember.getId(),member.getId())){
                                        hasDispatch=true;
                                        break;
                                    }
                                }
                                if(hasDispatch){
                                    break;
                                }
                            }
                        }
                        // A dispatched entity passes only if the left-tree entity is among the
                        // members getParents returns for it. An entity found in no range is
                        // rejected.
                        if(hasDispatch){
                            List<Member> parents = importBaseManager.getModelCacheHelper().getParents(currentEntityViewId, member, true);
                            Set<Long> collect = parents.stream().map(t -> t.getId()).collect(Collectors.toSet());
                            if(!collect.contains(currentEntityId)){
                                String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，无法导入数据。",
                                        "BgmReportImportDataPlugin_19", "epm-be-formplugin", new Object[]{entityNumStr});
                                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                                return false;
                            }
                        }else {
                            String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，无法导入数据。",
                                    "BgmReportImportDataPlugin_19", "epm-be-formplugin", new Object[]{entityNumStr});
                            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                            return false;
                        }
                    }
                }else {
                    // Non-report process types: the candidates are the children of the left-tree
                    // entity. They are narrowed to the permitted organisations when the permission
                    // helper returns a set; a null set means no narrowing.
                    Member currentMember = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(),
                            currentEntityViewId, currentEntityId);
                    List<Member> children = importBaseManager.getModelCacheHelper().getChildren(currentMember, true);
                    Set<Long> hasPermOrgIdSet = new EntityDimPermHelper().getHasPermOrgIdSet(importBaseManager.getModelId(), currentEbSpreadManager.getBusModelid());
                    Set<Long> collect = children.stream().map(t -> t.getId()).collect(Collectors.toSet());
                    if(hasPermOrgIdSet != null){
                        collect.retainAll(hasPermOrgIdSet);
                    }

                    //权限控制下的列表
                    ListPanelDraw listPanelDraw = new ListPanelDraw(importBaseManager.getModelId(), getUserRole(), getTaskPack(), currentEntityId + "", getTask(), getFilterCache(), importBaseManager.getFormView(), true);
                    DataSet taskProcessList = listPanelDraw.getTaskProcessList(currentTemplateModel.getTemplateBaseInfo().getId());

                    //没有该模板的任务时不允许导入
                    if(taskProcessList == null || !taskProcessList.hasNext()){
                        String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，无法导入数据。",
                                "BgmReportImportDataPlugin_19", "epm-be-formplugin", new Object[]{entityNumStr});
                        importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                        return false;
                    }
                    // The sheet's entity must be one of the permitted children collected above.
                    if(!collect.contains(member.getId())){
                        String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，无法导入数据。",
                                "BgmReportImportDataPlugin_19", "epm-be-formplugin", new Object[]{entityNumStr});
                        importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 检查当前excel模板隐藏维是否存在非明细成员
     * @return
     */
    private boolean checkViewDimension(){
        // Each hidden (viewpoint) dimension member of the template must be a leaf in the spread
        // manager's view of its dimension. The first non-leaf records one sheet error and stops
        // the check. The lookup result is used directly, so each hidden member is expected to
        // exist in that view.
        Map<String, Long> dimensionViews = currentEbSpreadManager.getDimemsionViews();
        List<IViewPointDimensionEntry> viewpointmembentry = currentTemplateModel.getViewpointmembentry();
        for (IViewPointDimensionEntry viewPointDimensionEntry : viewpointmembentry) {
            IDimensionMember iDimensionMember = viewPointDimensionEntry.getMember();
            IDimension dimension = viewPointDimensionEntry.getDimension();
            Long entityViewId = dimensionViews.get(dimension.getNumber());
            Member member = importBaseManager.getModelCacheHelper().getMember(dimension.getNumber(),
                    entityViewId, iDimensionMember.getNumber());
            if (!member.isLeaf()) {
                String errorInfo = ResManager.loadKDString("当前报表隐藏维存在非明细成员，不允许导入", "BgmReportImportDataPlugin_23",
                        "epm-eb-formplugin",new Object[]{});
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                return false;
            }
        }
        return true;
    }

    /**
     * 检查excel模板中的页面维的成员合法性
     * @return
     */
    private boolean checkPageDimension(){
        //模板有页面维，但导入文件中没有填写页面维成员
        if (MapUtils.isEmpty(pageDimMemberMap) && CollectionUtils.isNotEmpty(currentTemplateModel.getPagemembentry())) {
            // Rejects a sheet whose column C is entirely blank while the template has page
            // dimensions. A partly filled column passes this point, and dimensions left blank are
            // not checked by the loop below.
            String errorInfo = ResManager.loadKDString("导入模板中没有填写页面维成员，不允许导入", "BgmReportImportDataPlugin_16",
                    "epm-eb-formplugin",new Object[]{});
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
            return false;
        }
        // Each page member from the sheet must exist, be writable in the template's dataset, and
        // be a leaf. For the data type and version dimensions it must also equal the report's
        // current member. The first failure records a sheet error and returns false.
        Map<String, Long> dimensionViews = currentEbSpreadManager.getDimemsionViews();
        Long currentVersionId = importBaseManager.getCurrentVersionId();
        Long currentDataTypeId = importBaseManager.getCurrentDataTypeId();
        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        Long entityViewId = importBaseManager.getCurrentEntityViewId();
        for(Map.Entry<String,String> entry:pageDimMemberMap.entrySet()){
            String dimNum = entry.getKey();
            String memberNum = entry.getValue();
            Dimension dimension = importBaseManager.getModelCacheHelper().getDimension(dimNum);
            // Members are looked up in the spread manager's view of each dimension, except the
            // entity, which is looked up again in the left tree's entity view.
            Member member = importBaseManager.getModelCacheHelper().getMember(dimNum, dimensionViews.get(dimNum), memberNum);
            //如果是组织维
            if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(),dimNum)){
                member = importBaseManager.getModelCacheHelper().getMember(dimNum, entityViewId, memberNum);
            }
            if(member == null){
                String errorInfo = ResManager.loadResFormat("导入模板中的页面维【%1】的维度成员不存在，请检查", "BgmReportImportDataPlugin_24",
                        "epm-eb-formplugin", new Object[]{dimension == null ? dimNum : dimension.getName()});
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                return false;
            }else {
                // Write permission is checked by member number through the per-dataset permission
                // cache.
                if(!checkDimPermission(datasetID,dimNum,memberNum)){
                    String errorInfo = ResManager.loadResFormat("导入模板中的页面维【%1】的维度成员没有编辑权限，请检查", "BgmReportImportDataPlugin_25",
                            "epm-eb-formplugin", new Object[]{dimension == null ? dimNum : dimension.getName()});
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                    return false;
                }
            }
            if (!member.isLeaf()) {
                String errorInfo = ResManager.loadKDString("当前报表页面维存在非明细成员，不允许导入",
                        "BgmReportImportDataPlugin_26", "epm-eb-formplugin",new Object[]{});
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                return false;
            }
            // Data type and version are compared by member id with the report's current ids. This
            // keeps a sheet from importing into a different version or data type than the one the
            // report is open in.
            if (SysDimensionEnum.DataType.getNumber().equals(dimNum)){
                //检查数据类型与当前页面选中的一致
                if (!currentDataTypeId.equals(member.getId())){
                    String errorInfo = ResManager.loadKDString("导入模板中的数据类型与导入的报表不一致，不允许导入",
                            "BgmReportImportDataPlugin_27", "epm-eb-formplugin",new Object[]{});
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                    return false;
                }
            }
            if (SysDimensionEnum.Version.getNumber().equals(dimNum)){
                //检查版本与当前页面选中的一致
                if (!currentVersionId.equals(member.getId())){
                    String errorInfo = ResManager.loadKDString("导入模板中的版本与导入的报表不一致，不允许导入",
                            "BgmReportImportDataPlugin_28", "epm-eb-formplugin",new Object[]{});
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Member permission caches keyed by business model id. Each is built once in
     * checkDimPermission and reused for every page, hidden and cell member check of this instance.
     */
    private Map<Long, IMemberPermCache> memberPermCacheMap = new HashMap<>(16);
    /**
     * Business model id resolved per dataset id, so DatasetServiceHelper is called once per
     * dataset.
     */
    private Map<Long,Long> busModelIdMap = new HashMap<>(16);
    /**
     * 检查指定的成员是否有可写权限
     */
    protected boolean checkDimPermission(Long datasetId, String dimNum, String memberNum){
        // Resolves write permission in two memoised steps: dataset to business model, then
        // business model to a member permission cache. Even with hundreds of cells in one dataset,
        // the dataset lookup and the cache build each run once, and only hasWritePerm runs per
        // member.
        Long busModelId = busModelIdMap.computeIfAbsent(datasetId, t -> DatasetServiceHelper.getBusModelIdByDataset(datasetId));
        IMemberPermCache memberPermCache = memberPermCacheMap.computeIfAbsent(busModelId, t -> MemberPermCacheServiceHelper
                .build(null, importBaseManager.getModelId(), busModelId, null));
        return memberPermCache.hasWritePerm(dimNum,memberNum);
    }

    /**
     * 检查当前sheet的报表任务
     * @return
     */
    private boolean checkCurrentSheetReportProcess(){
        // Runs after setCurrentReportEntityId, so it looks up the report process of the sheet's
        // own entity together with the current period, data type, version and template. An
        // underway process is rejected as submitted and a completed one as finished; any other
        // status passes.
        Long currentPeriodId = importBaseManager.getCurrentPeriodId();
        Long currentDataTypeId = importBaseManager.getCurrentDataTypeId();
        Long currentVersionId = importBaseManager.getCurrentVersionId();
        Long modelId = importBaseManager.getModelId();
        Long templateId = currentTemplateModel.getTemplateBaseInfo().getId();
        ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(modelId,
                templateId, currentEntityId, currentPeriodId, currentDataTypeId, currentVersionId);
        if (reportProcess != null) {
            Long id = reportProcess.getId();
            String status = reportProcess.getStatus();
            if (BgTaskStateEnum.UNDERWAY.getNumber().equals(status)){
                String errorInfo = ResManager.loadKDString("当前组织对应的报表已经提交，不允许导入", "BgmReportImportDataPlugin_29",
                        "epm-eb-formplugin",new Object[]{});
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                return false;
            }else if (BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
                String errorInfo = ResManager.loadKDString("当前组织对应的报表已完成，不允许导入", "BgmReportImportDataPlugin_30",
                        "epm-eb-formplugin",new Object[]{});
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                return false;
            }
        }else{
            //找不到报表任务时，按当前报表任务ID查询状态
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "status",
                    new QFilter[]{new QFilter("id", "=", importBaseManager.getCurrentReportProcessId())});
            // When no process exists for the sheet's entity, the status of the report process
            // currently selected in the form is used instead. A missing row passes.
            if(dynamicObject != null){
                String status = dynamicObject.getString("status");
                if(BgTaskStateEnum.UNDERWAY.getNumber().equals(status)){
                    String errorInfo = ResManager.loadKDString("当前组织对应的报表已经提交，不允许导入", "BgmReportImportDataPlugin_31",
                            "epm-eb-formplugin",new Object[]{});
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                    return false;
                }else if (BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
                    String errorInfo = ResManager.loadKDString("当前组织对应的报表已完成，不允许导入", "BgmReportImportDataPlugin_32",
                            "epm-eb-formplugin",new Object[]{});
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * 导入数据前检查
     *
     * @return
     */
    private boolean beforeImport() {
        //判断当前sheet页是否已经有错误信息
        if (importBaseManager.getImportErrorManager().hasSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),sheetName)) {
            // A sheet that already has a sheet-level error for this workbook index is skipped
            // before any query is made.
            return false;
        }

        //检查模板是否合法
        boolean passLegal = checkTemplateLegal();
        if (!passLegal) {
            return false;
        }

        //初始化模板模型
        initImportReportDataModel();

        //检查单表导入
        boolean passSingleCheck = checkSingleImport();
        // checkSingleImport and every check after it read pageDimMemberMap, currentTemplateModel
        // or currentEbSpreadManager. initImportReportDataModel has just set these, so the order
        // must be kept.
        if (!passSingleCheck) {
            return false;
        }

        //检查页面维
        boolean passPageDimensionCheck = checkPageDimension();
        if (!passPageDimensionCheck) {
            return false;
        }

        //检查隐藏维
        boolean passViewDimensionCheck = checkViewDimension();
        if (!passViewDimensionCheck) {
            return false;
        }

        //检查批量导入
        boolean passBatchCheck = checkBatchImport();
        if(!passBatchCheck){
            return false;
        }

        //设置当前实体ID
        setCurrentReportEntityId();

        //检查当前sheet的报表任务
        boolean passCheckReportProcess = checkCurrentSheetReportProcess();
        // setCurrentReportEntityId runs just before this check, so the report-process lookup uses
        // the entity of this sheet rather than the left-tree entity.
        if (!passCheckReportProcess) {
            return false;
        }

        return true;
    }

    /**
     * 设置当前实体ID
     */
    private void setCurrentReportEntityId(){
        // Resolves the sheet's entity in two passes. The first pass takes the first entity member
        // among the template's hidden dimensions; the second takes the sheet's entity page member,
        // which overrides the first when found. If neither resolves, currentEntityId keeps its
        // earlier value.
        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();
        //组织在隐藏维
        List<IViewPointDimensionEntry> viewpointmembentry = currentTemplateModel.getViewpointmembentry();
        for (IViewPointDimensionEntry viewPointDimensionEntry : viewpointmembentry) {
            IDimensionMember iDimensionMember = viewPointDimensionEntry.getMember();
            IDimension dimension = viewPointDimensionEntry.getDimension();
            if (dimension == null || !StringUtils.equals(SysDimensionEnum.Entity.getNumber(),dimension.getNumber())){
                continue;
            }
            Member member = importBaseManager.getModelCacheHelper().getMember(dimension.getNumber(),
                    currentEntityViewId, iDimensionMember.getNumber());
            if(member != null){
                // Only the first hidden entity member that resolves is taken.
                currentEntityId = member.getId();
                break;
            }
        }
        //组织在页面维
        for(Map.Entry<String,String> entry:pageDimMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            String memberNum = entry.getValue();
            if (!StringUtils.equals(SysDimensionEnum.Entity.getNumber(),dimNum)){
                continue;
            }
            Member member = importBaseManager.getModelCacheHelper().getMember(dimNum, currentEntityViewId, memberNum);
            if(member != null){
                currentEntityId = member.getId();
            }
            // Stops at the first entity entry even when its member is not found, keeping any value
            // set from the hidden dimensions.
            break;
        }
    }

    /**
     * Returns the current_taskp custom parameter as text, or an empty string when the form was
     * opened without it. The next three methods read current_task, filterCache and userRole the
     * same way for ListPanelDraw in checkBatchImport.
     */
    private String getTaskPack(){
        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
        Object CURRENT_TASKP = formShowParameter.getCustomParam("current_taskp");
        return CURRENT_TASKP==null?"":CURRENT_TASKP+"";
    }

    private  String getTask(){
        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
        Object CURRENT_TASKP = formShowParameter.getCustomParam("current_task");
        return CURRENT_TASKP==null?"":CURRENT_TASKP+"";
    }

    private  String getFilterCache(){
        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
        Object CURRENT_TASKP = formShowParameter.getCustomParam("filterCache");
        return CURRENT_TASKP==null?"":CURRENT_TASKP+"";
    }

    private  String getUserRole(){
        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
        Object CURRENT_TASKP = formShowParameter.getCustomParam("userRole");
        return CURRENT_TASKP==null?"":CURRENT_TASKP+"";
    }

    /**
     * 初始化报表
     * @param pageDimMemberMap
     * @param modelCacheHelper
     * @return
     */
    private AbstractReportPlugin initReportPlugin(Map<String, String> pageDimMemberMap, IModelCacheHelper modelCacheHelper) {
        // Builds a headless report plugin on a POI spread container: a fixed process when the
        // template type, compared as text, equals EBFIX, and a dynamic process otherwise. The
        // setters run after initialize, and afterCreateNewData comes last, once the template model
        // and default members are in place.
        AbstractReportPlugin abstractReportPlugin;
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(currentTemplateModel.getTemplateBaseInfo().getTemplatetype()));
        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();

        POISpreadContainer poiSpreadContainer = new POISpreadContainer();
        poiSpreadContainer.setHasRebuild(true);
        if (isFixReport) {
            abstractReportPlugin = new POIFixReportProcess(poiSpreadContainer,"",null,false);
        } else {
            abstractReportPlugin = new POIDynamicReportProcess(poiSpreadContainer,"",false);
        }

        abstractReportPlugin.setView(importBaseManager.getFormView());
        abstractReportPlugin.initialize();

        //任务ID
        abstractReportPlugin.setTaskProcessId(importBaseManager.getTaskProcessId());

        Long reportProcessId = importBaseManager.getCurrentReportProcessId();
        // When the manager carries no report process id, the process is looked up by model,
        // template, left-tree entity, period, data type and version. If none exists, the empty id
        // is passed on unchanged.
        if (IDUtils.isEmptyLong(reportProcessId)){
            //报表任务ID为空时，按维度成员查询报表任务
            Long currentPeriodId = importBaseManager.getCurrentPeriodId();
            Long currentDataTypeId = importBaseManager.getCurrentDataTypeId();
            Long currentVersionId = importBaseManager.getCurrentVersionId();
            Long templateId = currentTemplateModel.getTemplateBaseInfo().getId();
            Long currentEntityId = importBaseManager.getCurrentEntityId();
            ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(importBaseManager.getModelId(),
                    templateId, currentEntityId, currentPeriodId, currentDataTypeId, currentVersionId);
            if (reportProcess != null) {
                reportProcessId = reportProcess.getId();
            }
        }

        // 设置当前实体
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, importBaseManager.getCurrentEntityId());
        if (orgMember != null) {
            abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
            abstractReportPlugin.setCurrentEntityViewId(IDUtils.toString(currentEntityViewId));
            abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
        }
        abstractReportPlugin.setProcessId(reportProcessId);
        abstractReportPlugin.setProcessType(importBaseManager.getProcessType());
        POIExportCommand poiExportCommand = new POIExportCommand(importBaseManager.getFormView());
        // Replaces the field with the model returned after the sheet's page members are applied.
        // Every later step works on this returned model.
        currentTemplateModel = poiExportCommand.setDefaultPageDimMapToTemplateModel(pageDimMemberMap, currentTemplateModel, modelCacheHelper);
        abstractReportPlugin.setTemplateModel(currentTemplateModel);
        // Default dimension member ids are derived from the same page members and the updated
        // model.
        abstractReportPlugin.setDefaultDimMember(ReportExportHelper.getInstance().getDefaultDimMemberIdMap(pageDimMemberMap, modelCacheHelper,currentTemplateModel));
        // Puts the serialised template base info into the form's page cache under bgtemplate_info
        // before the plugin creates its data.
        importBaseManager.getFormView().getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(currentTemplateModel.getTemplateBaseInfo()));
        abstractReportPlugin.afterCreateNewData(null);
        return abstractReportPlugin;
    }

    /**
     * 获取页面维的成员map
     */
    private Map<String, String> getPageDimMemberMap(ITemplateModel templateModel) {
        // A LinkedHashMap keeps the sorted page dimension order. The i-th sorted page dimension is
        // read from row i+1 of column C: for sorted dimensions [Entity, Version], the entity comes
        // from C2 and the version from C3. Blank cells are skipped, so the map can hold fewer
        // entries than the template has page dimensions.
        Map<String, String> pageDimMemberMap = new LinkedHashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        List<IPageDimensionEntry> iPageDimensionEntries = ReportExportHelper.getInstance().sortPageDimList(pagemembentry);
        if (CollectionUtils.isNotEmpty(iPageDimensionEntries)) {
            for (int i = 0; i < iPageDimensionEntries.size(); i++) {
                IPageDimensionEntry pageDimensionEntry = iPageDimensionEntries.get(i);
                //维度
                IDimension dimension = pageDimensionEntry.getDimension();
                String dimensionNumber = dimension.getNumber();
                //给页面维的成员赋值
                String memberNum = getPageDimMemberFromSheet(i);
                if (StringUtils.isBlank(memberNum)) {
                    continue;
                }
                pageDimMemberMap.put(dimensionNumber, memberNum);
            }
        }
        return pageDimMemberMap;
    }

    /**
     * 从sheet中获取页面维成员编码
     *
     */
    private String getPageDimMemberFromSheet(int rowIndex) {
        // Row 0 holds the marker and template number, so page members start one row lower, always
        // in column index 2.
        return getCellValue(rowIndex+1,2);
    }


    /**
     * 检查当前选中的报表任务状态
     *
     */
    private boolean checkCurrentRptStatus(Long currentRptId) {
        // Returns true only for a completed or underway process. A missing row or any other status
        // returns false, which checkSingleImport treats as open for import.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "status",
                new QFilter[]{new QFilter("id", "=", currentRptId)});
        if (dynamicObject == null) {
            return false;
        }
        String status = dynamicObject.getString("status");
        if (BgTaskStateEnum.COMPLETED.getNumber().equals(status) ||
                BgTaskStateEnum.UNDERWAY.getNumber().equals(status)) {
            return true;
        }
        return false;
    }

    /**
     * 报表控件标识
     */
    private String getSpreadKey() {
        // Control key passed to both spread actions; fixed and dynamic reports use the same
        // literal.
        return "report";
    }

    /**
     * 检查明细浮动区域是否只有一行，同时收集各区域位置和浮动区域信息；只有一行时返回true
     */
    private boolean checkLeafFloatAreaRowIsOnlyOne(List<MultiAreaManager> multiAreaManager, ExportTemplateHelper exportTemplateHelper
            , Map<Integer, String> areaPosMap, Map<Integer, List<ReportImportDataFloatArea>> floatAreaMap){
        // Returns true on failure: as soon as a detail float area of range type "0" starts and
        // ends at the same position, it records a sheet error and stops. Meanwhile it fills
        // areaPosMap with each area's range text and floatAreaMap with each area's float areas,
        // both keyed by area index. updateFixSpreadManager reads them by that index.
        for (int i = 0; i < multiAreaManager.size(); i++) {
            MultiAreaManager areaManager = multiAreaManager.get(i);
            RangeModel areaRange = areaManager.getAreaRange();
            areaPosMap.put(i,areaRange.toString());
            Map<String, List<ECell>> floatAreaMapCells = exportTemplateHelper.getFloatAreaCellsList(areaManager);
            // Declared once per area and overwritten only when a float area has a range type. A
            // float area without one therefore takes the value of the previous float area in the
            // same area, or an empty string if it is the first.
            String rangeTypeStr = "";
            ReportImportDataFloatArea reportImportDataFloatArea;
            for (Map.Entry<String, List<ECell>> entry:floatAreaMapCells.entrySet()) {
                List<ECell> eCellList = entry.getValue();
                String floatAreaFirstPos = exportTemplateHelper.getFloatAreaFirstPos(eCellList, areaManager.getValueAreaStart());
                //获取结束范围
                String floatAreaLastPos = exportTemplateHelper.getFloatAreaLastPos(eCellList, areaManager.getValueAreaStart());
                // The range type is read from the first cell of the float area.
                ECell eCell = eCellList.get(0);
                Object rangeType = eCell.getUserObject("rangeType");
                if (rangeType != null && StringUtils.equals(rangeType.toString(),"0")){
                    // A single-row detail area is rejected, for example when the first and last
                    // positions are both "B5".
                    if (StringUtils.equals(floatAreaFirstPos,floatAreaLastPos)){
                        String errorInfo = ResManager.loadResFormat("浮动模板【%1】的每个明细浮动区域范围至少有两行才允许导入，请修改模板后导入。",
                                "BgmReportImportDataPlugin_38", "epm-eb-formplugin", new Object[]{currentTemplateModel.getTemplateBaseInfo().getName()});
                        importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                        return true;
                    }
                }
                if (rangeType != null){
                    rangeTypeStr =rangeType.toString();
                }
                reportImportDataFloatArea = new ReportImportDataFloatArea();
                reportImportDataFloatArea.setFloatAreaFirstPos(floatAreaFirstPos);
                reportImportDataFloatArea.setFloatAreaLastPos(floatAreaLastPos);
                reportImportDataFloatArea.setRangeType(rangeTypeStr);
                List<ReportImportDataFloatArea> reportImportDataFloatAreas = floatAreaMap.computeIfAbsent(i, t -> new ArrayList<>(16));
                reportImportDataFloatAreas.add(reportImportDataFloatArea);
            }
        }
        return false;
    }

    /**
     * 获取区域隐藏的度量成员
     * @param areaManager
     * @param dimemsionViews
     * @return
     */
    private Member getAreaHiddenMetricMember(MultiAreaManager areaManager,Map<String,Long> dimemsionViews){
        // Returns the metric member fixed in the area's own page view dimensions, resolved in the
        // spread manager's metric view. Returns null when the area has no metric there or the
        // number is unknown.
        Map<String, PageViewDimMember> areaPageViewDims = areaManager.getAreaPageViewDims();
        if (areaPageViewDims != null) {
            PageViewDimMember pageViewDimMember = areaPageViewDims.get(SysDimensionEnum.Metric.getNumber());
            if (pageViewDimMember != null) {
                Long metricViewId = dimemsionViews.get(SysDimensionEnum.Metric.getNumber());
                Member member = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, pageViewDimMember.getNumber());
                if(member != null){
                    return member;
                }
            }
        }
        return null;
    }

    /**
     * 获取展示维面上度量成员
     * @param dimemsionViews
     * @return
     */
    private Member getPageViewMetricMember(Map<String,Long> dimemsionViews){
        // Same lookup as getAreaHiddenMetricMember, but on the sheet-level page view dimensions.
        // updateFixSpreadManager prefers this member and falls back to an area's hidden metric.
        Map<String, PageViewDimMember> pageViewDims = currentEbSpreadManager.getPageViewDims();
        if (pageViewDims != null) {
            PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Metric.getNumber());
            if (pageViewDimMember != null) {
                String number = pageViewDimMember.getNumber();
                Long metricViewId = dimemsionViews.get(SysDimensionEnum.Metric.getNumber());
                Member member = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, number);
                if(member != null){
                    return member;
                }
            }
        }
        return null;
    }

    /**
     * 检查区域隐藏维中有没有不存在编辑权限的成员
     * @param setting
     * @param datasetID
     */
    private boolean checkAreaHiddenDimPerm(IMultiAreaSetting setting, Long datasetID, Map<String, Long> dimemsionViews,String areaRangePos){
        // Checks every hidden dimension member of the area for write permission. It records one
        // sheet error per member without permission instead of stopping at the first, then returns
        // false if any failed. The message uses the member's cached name when it resolves,
        // otherwise its number.
        boolean noPermission = false;
        List<IViewPointDimensionEntry> areaViewpointmembentry = setting.getAreaViewpointmembentry();
        for (IViewPointDimensionEntry viewPointDimensionEntry : areaViewpointmembentry) {
            //维度
            IDimension dimension = viewPointDimensionEntry.getDimension();
            IDimensionMember member = viewPointDimensionEntry.getMember();
            if(!checkDimPermission(datasetID,dimension.getNumber(),member.getNumber())){
                noPermission = true;
                Long entityViewId = dimemsionViews.get(dimension.getNumber());
                Member cacheMember = importBaseManager.getModelCacheHelper().getMember(dimension.getNumber(), entityViewId, member.getNumber());
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                        ResManager.loadResFormat("【%1】数据区域隐藏维存在没有编辑权限的成员【%2】不存在，无法导入",
                                "BgmReportImportDataPlugin_40", "epm-eb-formplugin",new Object[]{areaRangePos,cacheMember == null ? member.getNumber() : cacheMember.getName()}),sheetName);
            }
        }
        return !noPermission;
    }

    /**
     * Counts rows inserted by float expansion in earlier areas of this sheet. The count is added
     * to each insertion row so later areas land below the rows already inserted. It grows only
     * when areas do not overlap by row and is never reset.
     */
    private int preAreaInsertFloatRow = 0;

    /**
     * 更新浮动区域需要浮动的值
     * @param areaManager
     * @param reportImportDataFloatAreas
     * @param rowOffset
     * @param yOffset
     * @param colOffset
     * @param areaOverlap
     * @param currentAreaPos
     * @param autoFloatHelper
     * @param dimensionViews
     * @return
     */
    private Map<Integer,Integer> updateFloatAreaMember(MultiAreaManager areaManager, List<ReportImportDataFloatArea> reportImportDataFloatAreas
    ,int rowOffset, int yOffset, int colOffset, String areaOverlap, String currentAreaPos, AutoFloatHelper autoFloatHelper, Map<String, Long> dimensionViews
            , Set<Integer> notUpdateValueRowIndexSet){


        // Inserts the float members found in the sheet into the area manager and returns a map
        // from sheet row to area-manager row for updateFixValue. The map is empty when there are
        // no float areas, the sheet already has an error, the area does not float (floatonWhere
        // -1) or a float-area marker is missing. Rows with a bad member and rows of range type "1"
        // go into notUpdateValueRowIndexSet.
        Map<Integer,Integer> excelMaRowMap = new LinkedHashMap<>(16);

        if(CollectionUtils.isEmpty(reportImportDataFloatAreas)){
            return excelMaRowMap;
        }

        if (importBaseManager.getImportErrorManager().hasSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),sheetName)){
            return excelMaRowMap;
        }
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();

        //处理明细浮动
        if (areaManager.getFloatonWhere() != -1) {
            MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
            //获取数据开始行
            int data_row_start = valueAreaStart.getData_row_start();
            int row_start = valueAreaStart.getRow_start();
            int col_start = valueAreaStart.getCol_start();
            int excelFloatAreaFirstCol;

            //获取明细浮动的列维
            Map<Integer, String> floatColDimMap = exportTemplateHelper.getFloatColDimMap(areaManager);
            //key是浮动区域起始行，value的key是列，value是该列的成员集合
            Map<Integer,Map<Integer,List<Member>>> floatMemberIndexMapMap = new LinkedHashMap<>(16);
            //key是一行成员编码拼接的字符串，value是对应的excel行号集合
            Map<String,List<Integer>> memberExcelRowMap = new LinkedHashMap<>(16);
            //key是excel行号，value是成员编码
            Map<Integer,List<String>> memberNumberRowMap = new LinkedHashMap<>(16);

            boolean firstFlag;
            boolean lastFlag;

            // Each float area is first located in the sheet by its start and end markers in column
            // A. The template position plus offsets is only the fallback guess.
            for (ReportImportDataFloatArea reportImportDataFloatArea:reportImportDataFloatAreas){
                String floatFirstPos = reportImportDataFloatArea.getFloatAreaFirstPos();
                String floatLastPos = reportImportDataFloatArea.getFloatAreaLastPos();

                Point firstPoint = ExcelUtils.pos2Point(floatFirstPos);
                Point lastPoint = ExcelUtils.pos2Point(floatLastPos);
                int lastRowNum = tableData.size();
                // Default sheet rows are the template row plus rowOffset plus this area's shift.
                // For example, y 6 with rowOffset 3 and yOffset 2 gives row 11.
                int excelFloatAreaFirstRow = firstPoint.y + rowOffset + yOffset;
                int excelFloatAreaLastRow = lastPoint.y + rowOffset + yOffset;
                // Columns shift by colOffset only, because column A holds the markers.
                excelFloatAreaFirstCol = firstPoint.x + colOffset;
                int excelFloatAreaLastCol = lastPoint.x + colOffset;

                firstFlag = false;
                lastFlag = false;
                String markerText;
                // Scans column A from rowOffset to the last row. A cell can list several markers
                // separated by ";", and the first row listing a position wins.
                for (int i = rowOffset; i < lastRowNum; i++) {
                    markerText = getCellValue(i,0);
                    if (StringUtils.isBlank(markerText)) {
                        continue;
                    }
                    String[] markers = markerText.split(";");
                    for (String s:markers){
                        // Each break lets one marker cell set only one flag. When the first and
                        // last positions are equal, lastFlag can be set only by a later row
                        // carrying the same marker.
                        if (!firstFlag && StringUtils.equals(floatFirstPos, s)) {
                            firstFlag =true;
                            excelFloatAreaFirstRow = i;
                            break;
                        }
                        if (!lastFlag && StringUtils.equals(floatLastPos, s)) {
                            lastFlag =true;
                            excelFloatAreaLastRow = i;
                            break;
                        }
                    }
                    if (firstFlag && lastFlag){
                        break;
                    }
                }
                //没有找到结束位置且开始和结束位置相同时，结束行取开始行
                if (!lastFlag &&  StringUtils.equals(floatFirstPos,floatLastPos)){
                    // Single-position area whose end marker did not appear again: the block is
                    // just that one row.
                    excelFloatAreaLastRow = excelFloatAreaFirstRow;
                }else {
                    // Otherwise both markers must be found. A missing marker is a sheet error,
                    // which ends processing for the sheet.
                    if (!firstFlag || !lastFlag){
                        String errorInfo = ResManager.loadResFormat("找不到浮动区域【%1】，模板有误，请重新导出模板进行填数后导入",
                                "BgmReportImportDataTask_002", "epm-eb-formplugin",
                                new Object[]{floatFirstPos+":"+floatLastPos});
                        importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                        return excelMaRowMap;
                    }
                }
                String dimNum;
                Long dimViewId;
                Member member;
                //剥离成员
                String value;
                String[] split;
                String memberNum;
                // Walks every cell of the located block. Each non-empty cell that is not a
                // placeholder must hold a float member written as code@name.
                for (int i = excelFloatAreaFirstRow;i <= excelFloatAreaLastRow; i++) {
                    for(int j = excelFloatAreaFirstCol; j <= excelFloatAreaLastCol; j++){
                        int maCol = j - colOffset;
                        // The dimension comes from the float column map, keyed by the column's
                        // offset inside the area (sheet column minus colOffset minus col_start).
                        dimNum = floatColDimMap.get(j - colOffset - col_start);
                        Object cellValue = getCellValue(i,j);
                        if (cellValue == null || StringUtils.isBlank(cellValue.toString())) {
                            continue;
                        }
                        value = cellValue.toString();
                        // Placeholder values mark an intentionally empty float cell. Unlike the
                        // value loops, the text is not trimmed before this comparison.
                        if (specialCharacters.contains(value)){
                            continue;
                        }
                        // Exactly one @ is required: "1001@Cash" yields code 1001, while "1001" or
                        // "1001@Cash@x" records a cell error.
                        split = value.split("@");
                        if (split.length != 2){
                            String errorInfo = ResManager.loadResFormat("【%1】单元格浮动成员格式不正确，请以 编码@名称 格式进行填写",
                                    "BgmReportImportDataPlugin_41", "epm-eb-formplugin",new Object[]{ExcelUtils.xy2Pos(j + 1,i)});
                            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName,i,j + 1);
                            // The row is kept out of the value update so its amounts are not
                            // written against a member that was not inserted.
                            notUpdateValueRowIndexSet.add(i);
                            continue;
                        }
                        memberNum = split[0];
                        dimViewId = dimensionViews.get(dimNum);
                        // The code is looked up in the spread manager's view of the column's
                        // dimension. An unknown code is a cell error and also keeps the row out of
                        // the value update.
                        member = importBaseManager.getModelCacheHelper().getMember(dimNum, dimViewId, memberNum);
                        if (member == null){
                            String errorInfo = ResManager.loadResFormat("【%1】单元格浮动成员不存在，请检查编码是否在浮动范围内",
                                    "BgmReportImportDataPlugin_58", "epm-eb-formplugin",new Object[]{ExcelUtils.xy2Pos(j + 1,i)});
                            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName,i,j + 1);
                            notUpdateValueRowIndexSet.add(i);
                            continue;
                        }
                        // Members are grouped first by the float area's template start row, then
                        // by area-manager column, in sheet order. Each row's member numbers are
                        // also collected to form the key used to match rows later.
                        Map<Integer, List<Member>> integerListMap = floatMemberIndexMapMap.computeIfAbsent(firstPoint.y, t -> new LinkedHashMap<>(16));
                        List<Member> members = integerListMap.computeIfAbsent(maCol, t -> new ArrayList<>(16));
                        List<String> strings = memberNumberRowMap.computeIfAbsent(i, t -> new ArrayList<>(16));
                        members.add(member);
                        strings.add(member.getNumber());
                        //范围类型为1的行不更新数值
                        if ("1".equals(reportImportDataFloatArea.getRangeType())){
                            // Range type "1" rows still contribute members to the insertion, but
                            // their values are not written.
                            notUpdateValueRowIndexSet.add(i);
                        }
                    }
                }
            }

            // Groups sheet rows by their joined member numbers. Members 1001 and 2002 in rows 12
            // and 15 give "1001,2002" -> [12, 15]. buildFloatAreaManagerAndExcelRowMap looks up
            // this key to find the sheet row of each area-manager row.
            for (Map.Entry<Integer, List<String>> entry:memberNumberRowMap.entrySet()) {
                Integer key = entry.getKey();
                List<String> value = entry.getValue();
                List<Integer> integers = memberExcelRowMap.computeIfAbsent(String.join(",", value), t -> new ArrayList<>(16));
                integers.add(key);
            }

            //处理浮动列
            //当前区域执行前，已经添加的行
            int preInsertFloatRow = 0;

            // Table size before any insertion in this area, used afterwards to count this area's
            // inserted rows.
            int size = areaManager.getData().getDataSheet().getTable().size();

            // Insertion for each float area starts at its template row, shifted by the rows
            // already inserted in this area (preInsertFloatRow) and in earlier areas
            // (preAreaInsertFloatRow).
            for (Map.Entry<Integer, Map<Integer, List<Member>>> entry:floatMemberIndexMapMap.entrySet()){
                //插入行的位置
                int beginRow = entry.getKey();
                Map<Integer, List<Member>> value = entry.getValue();
                //执行前已经存在的行
                int beforeInsertTableSize = areaManager.getData().getDataSheet().getTable().size();
                for (Map.Entry<Integer, List<Member>> integerListEntry:value.entrySet()){
                    int maCol = integerListEntry.getKey();
                    List<Member> insertMembers = integerListEntry.getValue();

                    //跳过固定列
                    int realBeginRow = beginRow + preInsertFloatRow  + preAreaInsertFloatRow;
                    ECell eCell = areaManager.getData().getDataSheet().getECellNotAdd(realBeginRow - row_start, maCol - col_start);
                    if (eCell != null){
                        Object fixMember = eCell.getUserObject("fixMember");
                        if ("true".equals(fixMember)){
                            continue;
                        }
                    }
                    // Writes one column's collected members into the area manager at the shifted
                    // row; this can add rows to the data table.
                    autoFloatHelper.setValueIntoSpreadManager(insertMembers,areaManager,realBeginRow,maCol,false,false);
                }

                //执行后的行
                int afterInsertTableSize = areaManager.getData().getDataSheet().getTable().size();

                // Counts the rows this float area added. For example, a table size of 20 before
                // and 23 after adds 3 to the shift of the next float area.
                preInsertFloatRow += (afterInsertTableSize - beforeInsertTableSize);
            }
            //非行重叠布局时，累加本区域插入的行，供后续区域使用
            if(!"row".equals(areaOverlap)){
                // With row overlap the counter is left unchanged, so later areas are not shifted
                // by this area's insertions.
                preAreaInsertFloatRow +=areaManager.getData().getDataSheet().getTable().size() - size;
            }
            //建立excel行号与MA的行号的映射关系
            excelMaRowMap = buildFloatAreaManagerAndExcelRowMap(areaManager, memberExcelRowMap, data_row_start,row_start,areaOverlap,currentAreaPos);
        }

        return excelMaRowMap;
    }

    /**
     * 建立excel行与MA行的映射关系，因为可能重复新增了行，所以excel的行需要映射到MA新增后的值才行
     * @param areaManager
     * @param memberExcelRowMap key是一行成员编码拼接的字符串，value是excel行号集合
     * @param data_row_start 数据区域开始行
     * @return
     */
    private Map<Integer,Integer> buildFloatAreaManagerAndExcelRowMap(MultiAreaManager areaManager, Map<String,List<Integer>> memberExcelRowMap, int data_row_start,int row_start,String areaOverlap,String currentAreaPos){
        //key是excel行号，value是对应的MA行号
        Map<Integer,Integer> excelMaRowMap = new LinkedHashMap<>(16);
        //数据从第几行开始执行
        int maDataRow = data_row_start - 1;
        // Area-manager rows are numbered from the data start row, or from the area's raw start row
        // when floatonWhere is 0. The counter starts one lower because it is incremented before
        // each row is read.
        if (areaManager.getFloatonWhere() == 0){
            maDataRow = row_start - 1;
        }
        // For each area-manager row, joins the number user objects of its cells and looks up the
        // sheet rows with the same key. When several sheet rows share a key, the largest is
        // mapped. When several area-manager rows share a key, each maps that same sheet row and
        // the last one wins. Mapping stops at the first row that isNextArea assigns to another
        // area.
        for (List<ECell> eCells:areaManager.getData().getDataSheet().getTable()){
            maDataRow++;
            if (CollectionUtils.isEmpty(eCells)){
                continue;
            }
            List<String> rowMemberNumberList = new ArrayList<>(16);
            for (ECell eCell:eCells){
                if(eCell == null){
                    continue;
                }
                Object number = eCell.getUserObject("number");
                if (number == null || StringUtils.isBlank(number.toString())){
                    continue;
                }
                rowMemberNumberList.add(number.toString());
            }
            if (CollectionUtils.isEmpty(rowMemberNumberList)){
                continue;
            }
            List<Integer> integers = memberExcelRowMap.get(String.join(",", rowMemberNumberList));
            if (CollectionUtils.isEmpty(integers)){
                continue;
            }
            // Sorting changes the list stored in memberExcelRowMap, so later lookups of the same
            // key see it in descending order too.
            if (integers.size() != 1){
                Collections.sort(integers);
                Collections.reverse(integers);
            }
            //取最大的excel行号进行映射
            Integer i = integers.get(0);
            if (i == null){
                continue;
            }
            List<ImportCell> rowData = tableData.get(i);
            if (CollectionUtils.isEmpty(rowData)){
                continue;
            }
            boolean nextArea = isNextArea(areaOverlap, areaManager, i, currentAreaPos);
            if (nextArea){
                break;
            }
            excelMaRowMap.put(i,maDataRow);
        }
        return excelMaRowMap;
    }

    /**
     * Collects one area's values from the sheet and sends them to the spread in a single
     * updateCellValue call. Rows run from the area's data start, shifted by rowOffset and yOffset,
     * to the end of the sheet unless isNextArea stops earlier. Columns run from the data start
     * column to the area's end column, shifted by colOffset. A sheet row maps back by removing the
     * offsets, or through excelMaRowMap for float rows.
     */
    private void updateFixValue(MultiAreaManager areaManager, Map<Integer,Integer> excelMaRowMap,int rowOffset, int yOffset, int colOffset
            , String areaOverlap, String currentAreaPos, Set<Integer> notUpdateValueRowIndexSet, SpreadJsAction spreadJsAction, Spread spread){


        // Nothing is written once the sheet has an error, for example a float area that could not
        // be located.
        if (importBaseManager.getImportErrorManager().hasSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),sheetName)){
            return;
        }

        RangeModel areaRange = areaManager.getAreaRange();
        MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
        //获取数据区域开始行列
        int data_col_start = valueAreaStart.getData_col_start();
        int data_row_start = valueAreaStart.getData_row_start();
        //区域原始开始行列
        int row_start = valueAreaStart.getRow_start();
        int col_start = valueAreaStart.getCol_start();
        //数据从第几列开始执行
        int excelDataColStartIndex = data_col_start + colOffset;
        //数据到第几列结束
        int excelDataColEndIndex = areaRange.getX_end() + colOffset;
        //数据从第几行开始执行
        int excelDataRowStartIndex = data_row_start + yOffset + rowOffset;
        //数据到第几行结束
        int excelDataRowEndIndex = tableData.size();
        //获取是在行浮动还是列浮动
        int floatonWhere = areaManager.getFloatonWhere();

        //获取列维度
        List<String> colpartitionDims = areaManager.getColpartitionDims();
        //获取行维度
        List<String> rowpartitionDims = areaManager.getRowpartitionDims();

        //记录列维度个数
        int colDimSize = colpartitionDims.size();
        //行维度个数
        int rowDimSize = rowpartitionDims.size();

        //构造报表的value内容
        List<Map<String,Object>> valueMapList = new ArrayList<>(16);
        //过程变量定义
        Object cellValue;
        int maDataRow,maDataCol;
        Map<String, CellDimMember> rowpartitionDimMemsByRow;
        Map<String, CellDimMember> colpartitionDimMemsByCol;
        Integer floatMaRow;
        boolean nextArea;
        //需要逐行逐列循环填报
        for(int i = excelDataRowStartIndex; i < excelDataRowEndIndex; i++){
            //数据执行区域的开始行
            maDataRow = i - yOffset - rowOffset;
            //判断是否是并列布局，且是下一个区域的开始行
            nextArea = isNextArea(areaOverlap, areaManager, i, currentAreaPos);
            // In non-overlapping float layouts, another area's marker in column A ends this area.
            if (nextArea) {
                break;
            }
            //找到对应的MA行
            if (excelMaRowMap.size() > 0) {
                // Float rows use the area-manager row found for them. Other rows keep the computed
                // value: with rowOffset 3 and yOffset 2, sheet row 10 maps to area-manager row 5.
                floatMaRow = excelMaRowMap.get(i);
                if (floatMaRow != null) {
                    maDataRow = floatMaRow;
                }
            }
            // Rows with invalid float members or of range type "1" are skipped entirely.
            if (CollectionUtils.isNotEmpty(notUpdateValueRowIndexSet) && notUpdateValueRowIndexSet.contains(i)){
                continue;
            }

            for(int j = excelDataColStartIndex; j <= excelDataColEndIndex; j++){
                // The area-manager column is the sheet column minus the marker column.
                maDataCol = j - colOffset;
                cellValue = getCellValue(i, j);

                //单元格没有数据或是空值标记时不导入
                if (cellValue == null || StringUtils.isBlank(cellValue.toString())){
                    continue;
                }
                // Placeholders are compared after trimming, so " -- " is also treated as empty.
                if (specialCharacters.contains(cellValue.toString().trim())){
                    continue;
                }
                // Row members are indexed from the data start row, but from the raw start row when
                // floatonWhere is 1. Columns likewise use the raw start column when floatonWhere
                // is 0. For example, maDataRow 5 with data_row_start 5 reads row index 0.
                rowpartitionDimMemsByRow = areaManager.getRowpartitionDimMemsByRow(maDataRow - data_row_start);
                //行浮动时按区域原始开始行取行维成员
                if (floatonWhere == 1) {
                    rowpartitionDimMemsByRow = areaManager.getRowpartitionDimMemsByRow(maDataRow - row_start);
                }
                colpartitionDimMemsByCol = areaManager.getColpartitionDimMemsByCol(maDataCol - data_col_start);
                //列浮动时按区域原始开始列取列维成员
                if (floatonWhere == 0){
                    colpartitionDimMemsByCol = areaManager.getColpartitionDimMemsByCol(maDataCol - col_start);
                }

                //行列维度成员为空时跳过
                if (rowpartitionDimMemsByRow == null || colpartitionDimMemsByCol == null || rowpartitionDimMemsByRow.size() == 0 || colpartitionDimMemsByCol.size() == 0){
                    continue;
                }
                //行列维度个数不对齐的时候，跳过
                if(colDimSize != colpartitionDimMemsByCol.size() || rowDimSize != rowpartitionDimMemsByRow.size()){
                    continue;
                }
                // Together with the two checks above, a cell is written only when both axes have
                // members, each axis has as many members as it has partition dimensions, and no
                // row member is blank.
                boolean hasBlankRowMember = false;
                for (Map.Entry<String, CellDimMember> entry : rowpartitionDimMemsByRow.entrySet()) {
                    CellDimMember value = entry.getValue();
                    if(value == null){
                        hasBlankRowMember = true;
                        break;
                    }
                    if (StringUtils.isBlank(value.getDimMemberNumber())) {
                        hasBlankRowMember = true;
                        break;
                    }
                }
                if(hasBlankRowMember){
                    continue;
                }
                //给行列数据赋值
                HashMap<String,Object> valueMap = new LinkedHashMap<>(3);
                // Each entry carries area-manager row r, column c and the raw sheet value v. Type,
                // permission and lock checks happen afterwards in checkMultiAreaManagerTableData.
                valueMap.put("r",maDataRow);
                valueMap.put("c",maDataCol);
                valueMap.put("v",cellValue);
                valueMapList.add(valueMap);
            }
        }
        if(valueMapList.size() > 0) {
            // All values of the area go through one event, so a failure rejects the whole area and
            // is raised as a business error naming the template.
            SpreadEvent spreadEvent = buildSpreadEvent(spread, valueMapList);
            try {
                spreadJsAction.updateCellValue(spreadEvent);
            }catch (Exception e){
                log.error("BgmReportImportDataTask:valueMapList:");
                log.error(e);
                throw new KDBizException(ResManager.loadResFormat("模板【%1】不符合浮动模板导入的规则，请查看注意事项后进行修改。","BgmReportImportDataTask_01",
                        "epm-eb-formplugin",new Object[]{currentTemplateModel.getTemplateBaseInfo().getName()}));
            }
        }
    }

    /**
     * 更新FIX模板的spreadmanager
     */
    private void updateFixSpreadManager() {
        // Drives the fixed-template import area by area. It first rejects single-row detail float
        // areas and collects the float areas. Then, for each area, it checks hidden dimension
        // permissions, finds the area's shift in the sheet, inserts float members, writes values
        // and validates the resulting cells. A sheet error or a failed permission check ends the
        // loop.
        ISpreadContainer spreadContainer = abstractReportPlugin.getspreadContainer();
        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();

        Map<String, Long> dimemsionViews = currentEbSpreadManager.getDimemsionViews();

        Member metricMember = null;
        // The sheet-level metric is preferred. If there is none, the first area with a hidden
        // metric supplies one, and it is kept for later areas.
        Member pageViewMetricMember = getPageViewMetricMember(dimemsionViews);
        if (pageViewMetricMember != null){
            metricMember = pageViewMetricMember;
        }

        List<MultiAreaManager> multiAreaManager = currentEbSpreadManager.getMultiAreaManager();
        Map<Integer, String> areaPosMap = new HashMap<>(16);

        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();

        //key是区域序号，value是该区域的浮动区域信息
        Map<Integer, List<ReportImportDataFloatArea>> floatAreaMap = new LinkedHashMap<>(16);
        //检查固定明细数据区域不能只有一行的情况
        boolean isOnlyOne = checkLeafFloatAreaRowIsOnlyOne(multiAreaManager, exportTemplateHelper, areaPosMap,floatAreaMap);
        if (isOnlyOne){
            return;
        }

        // One action and one Spread object serve every area; each area sends its own value event
        // through them.
        FixSpreadJsAction action = new FixSpreadJsAction(abstractReportPlugin,getSpreadKey());
        Spread spread = new Spread();

        // AutoFloatHelper writes the float members into the area managers of this spread manager.
        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(importBaseManager.getFormView(),currentEbSpreadManager,spreadContainer,true);

        // Overlap mode of the template areas. The value "row" turns off next-area detection and
        // the cross-area row shift.
        String areaOverlap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(currentTemplateModel.getAreaRanges());

        // rowOffset shifts template rows to sheet rows and differs between single and batch
        // import. colOffset 1 skips marker column A.
        int rowOffset = exportTemplateHelper.getTemplateRowOffset(currentTemplateModel,importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE)
                , colOffset = 1;

        // The same progress value is reported around each step, so these calls refresh the status
        // text without changing the percentage.
        int importProgress = importBaseManager.getImportProgress();

        //逐个区域处理
        int index = 0;
        for (MultiAreaManager areaManager : multiAreaManager) {
            if (importBaseManager.getImportErrorManager().hasSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),sheetName)){
                break;
            }
            //展示维没有度量时，取区域隐藏维的度量
            if (metricMember == null){
                Member areaHiddenMetricMember = getAreaHiddenMetricMember(areaManager, dimemsionViews);
                if (areaHiddenMetricMember != null){
                    metricMember = areaHiddenMetricMember;
                }
            }
            //当前区域位置
            String areaRangePos = areaPosMap.get(index);

            //检查区域隐藏维是否都有编辑权限
            IMultiAreaSetting setting = currentTemplateModel.getAreaRanges().get(index);
            boolean checkAreaHiddenDimPerm = checkAreaHiddenDimPerm(setting, datasetID, dimemsionViews, areaRangePos);
            if(!checkAreaHiddenDimPerm){
                // A permission failure stops the whole sheet, including areas not yet processed.
                return;
            }

            //计算当前浮动区域的行偏移
            int defaultAreaRowStartIndex = areaManager.getAreaRange().getY_start() + rowOffset;
            int floatAreaRowStartInSheet = getFloatAreaRowStartInSheet(currentEbSpreadManager, areaRangePos);
            if (floatAreaRowStartInSheet == -1){
                floatAreaRowStartInSheet = defaultAreaRowStartIndex;
            }else if (floatAreaRowStartInSheet == -2){
                String errorInfo = ResManager.loadResFormat("没有匹配到数据区域【%1】", "BgmReportImportDataPlugin_39", "epm-eb-formplugin",
                        new Object[]{areaRangePos});
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
                return;
            }
            int yOffset = floatAreaRowStartInSheet - defaultAreaRowStartIndex;

            // Rows collected here by updateFloatAreaMember are skipped by updateFixValue, for this
            // area only.
            Set<Integer> notUpdateValueRowIndexSet = new HashSet<>(16);

            importBaseManager.getBgmReportImportDataTask().updatePrecent(importProgress,
                    ResManager.loadKDString("任务执行中，请耐心等待","BgmReportImportDataTask_0","epm-eb-formplugin",new Object[]{}), null);
            //更新明细浮动行
            Map<Integer, Integer> excelMaRowMap = updateFloatAreaMember(areaManager,floatAreaMap.get(index), rowOffset, yOffset, colOffset,areaOverlap,areaRangePos,autoFloatHelper,dimemsionViews,notUpdateValueRowIndexSet);

            importBaseManager.getBgmReportImportDataTask().updatePrecent(importProgress,ResManager.loadKDString("任务执行中，请耐心等待","BgmReportImportDataTask_0","epm-eb-formplugin",new Object[]{}), null);
            //更新单元格数值
            updateFixValue(areaManager,excelMaRowMap,rowOffset, yOffset, colOffset,areaOverlap,areaRangePos,notUpdateValueRowIndexSet
                    ,action,spread);

            importBaseManager.getBgmReportImportDataTask().updatePrecent(importProgress,ResManager.loadKDString("任务执行中，请耐心等待","BgmReportImportDataTask_0","epm-eb-formplugin",new Object[]{}), null);

            //开始检查当前区域的合法性
            checkMultiAreaManagerTableData(areaManager,areaRangePos,metricMember);

            importBaseManager.getBgmReportImportDataTask().updatePrecent(importProgress,ResManager.loadKDString("任务执行中，请耐心等待","BgmReportImportDataTask_0","epm-eb-formplugin",new Object[]{}), null);

            // The index links this area manager to the template's area settings, areaPosMap and
            // floatAreaMap, all of which are read by the same position.
            index++;
        }

    }

    /**
     * 计算当前浮动区域实际在sheet的开始行；非浮动返回-1，找不到返回-2
     * @param ebSpreadManager
     * @param areaPosition
     * @return
     */
    private int getFloatAreaRowStartInSheet(IEbSpreadManager ebSpreadManager,String areaPosition){
        // Returns the sheet row of the area's marker for float reports that are not an
        // EbSpreadManager, and -2 when no marker matches. Returns -1 otherwise, and callers then
        // use the template position. Row 0 is skipped because it holds the marker and template
        // number; a marker cell may list several positions separated by ";".
        if(ebSpreadManager.isHasFloat()){
            //动态模板不处理
            if(!(ebSpreadManager instanceof EbSpreadManager)){
                //从A列的区域标记中查找区域位置
                for(int i = 0;i < tableData.size(); i++){
                    if (i == 0){
                        continue;
                    }
                    String value = getCellValue(i,0);
                    if(StringUtils.isEmpty(value)){
                        continue;
                    }
                    String[] split = value.split(";");
                    for (String newPos:split){
                        if(StringUtils.equals(newPos,areaPosition)){
                            return i;
                        }
                    }
                }
                return -2;
            }
        }
        return -1;
    }

    /**
     * 检查MultiAreaManager中的数据合法性
     * @param areaManager
     */
    private void checkMultiAreaManagerTableData(MultiAreaManager areaManager,String areaRangePos,Member metricMember){

        // Validates every cell the area manager now holds, clears the ones that may not be saved
        // and reports each as a cell error. Cells in the float dimension column are checked for
        // existence, allowed F7 range and write permission, and an invalid one clears its whole
        // row. Value cells are checked for metric type, permission, template locks and leaf
        // members.
        if (importBaseManager.getImportErrorManager().hasSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),sheetName)){
            return;
        }

        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();

        // Offsets and the area shift are recomputed the same way as in updateFixSpreadManager.
        int rowOffset = exportTemplateHelper.getTemplateRowOffset(currentTemplateModel,importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE)
                , colOffset = 1;

        MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
        //获取数据区域开始行列
        int data_col_start = valueAreaStart.getData_col_start();
        int data_row_start = valueAreaStart.getData_row_start();
        //区域原始开始行列
        int row_start = valueAreaStart.getRow_start();
        int col_start = valueAreaStart.getCol_start();

        int defaultAreaRowStartIndex = areaManager.getAreaRange().getY_start() + rowOffset;
        int floatAreaRowStartInSheet = getFloatAreaRowStartInSheet(currentEbSpreadManager, areaRangePos);
        if (floatAreaRowStartInSheet == -1){
            floatAreaRowStartInSheet = defaultAreaRowStartIndex;
        }else if (floatAreaRowStartInSheet == -2){
            String errorInfo = ResManager.loadResFormat("没有匹配到数据区域【%1】", "BgmReportImportDataPlugin_39", "epm-eb-formplugin",
                    new Object[]{areaRangePos});
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName);
            return;
        }
        int yOffset = floatAreaRowStartInSheet - defaultAreaRowStartIndex;

        // Reached only from the fixed-template path, where initReportPlugin created a
        // POIFixReportProcess.
        POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;

        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        //页面展现维信息
        Map<String, Long> dimemsionViews = currentEbSpreadManager.getDimemsionViews();

        // The float dimension and its column are set by the most recent scope cell and carried
        // across rows. The F7 scope list likewise keeps its last value.
        String currentColDim = "";
        int floatDimCol = -1;
        List<String> backFloatF7Scopes = new ArrayList<>(16);

        List<List<ECell>> table = areaManager.getData().getDataSheet().getTable();

        Set<String> noLeafSet;
        Set<String> noPermissionSet;

        // View id per dimension for this area, filled lazily and stored as 0 when no view is
        // found.
        Map<String,Long> colAndRowDimemsionViewIdMap = new HashMap<>(16);

        boolean isClearRow,metricValueValid;
        String areaIndex;

        Long entityViewId,viewId;
        String dimNum;
        Member member;
        int excelX,excelY;
        for(List<ECell> eCellList:table){
            if(CollectionUtils.isEmpty(eCellList)){
                continue;
            }

            // Set when a float member in the row is blank, missing or out of range. The row is
            // emptied after all of its cells have been checked.
            isClearRow = false;
            for(ECell eCell:eCellList){
                if(eCell == null){
                    continue;
                }

                int row = eCell.getRow();
                int col = eCell.getCol();

                // Only cells that received a value are checked.
                Object cellValue = eCell.getValue();
                if(cellValue == null || StringUtils.isBlank(cellValue.toString())){
                    continue;
                }

                //以下是获取明细浮动成员列的代码
                //当前行
                int rowIndex = eCell.getRow() + data_row_start;
                //当前列
                int colIndex = eCell.getCol() + col_start;
                Object scope = eCell.getUserObject("scope");
                // A cell that carries a row or column dimension scope is a float header. Clicking
                // it as an F7 yields the allowed member numbers (backFloatF7Scopes) that the
                // float members of its column must fall within.
                if(scope instanceof DefaultRowColDimensionEntry){
                    DefaultRowColDimensionEntry rowColDimensionEntry = (DefaultRowColDimensionEntry) scope;
                    IDimension dimension = rowColDimensionEntry.getDimension();
                    currentColDim = dimension.getNumber();
                    floatDimCol = col;

                    // Simulates an F7 click on the header cell, then reads the allowed float
                    // members from the container's operate map.
                    SpreadSelector spreadSelector = new SpreadSelector(rowIndex, colIndex, rowIndex, colIndex);
                    poiFixReportProcess.setSpreadSelector(spreadSelector);
                    poiFixReportProcess.spreadF7Click(rowIndex,colIndex);
                    POISpreadContainer spreadContainer = (POISpreadContainer)poiFixReportProcess.getspreadContainer();
                    LinkedHashMap<String, Object> operateMaps = spreadContainer.getOperateMaps();

                    if(operateMaps != null && operateMaps.size() > 0){
                        backFloatF7Scopes = (List<String>)operateMaps.get("backFloatF7Scopes");
                    }
                }

                //excel列坐标
                excelX = col_start + col + colOffset + 1;
                //excel行坐标
                excelY = row_start + row + rowOffset + yOffset;

                //判断浮动
                if (eCell.isFloatCell()){
                    //浮动列维度为空或浮动成员非法时，清除该行
                    if (StringUtils.isBlank(currentColDim)){
                        // Float cells met before any scope header are skipped.
                        continue;
                    }
                    Object number = eCell.getUserObject("number");
                    if (number == null || StringUtils.isBlank(number.toString())) {
                        // A blank member in the float dimension column clears the row.
                        if (col == floatDimCol) {
                            isClearRow = true;
                        }
                        continue;
                    }
                    if (col == floatDimCol){
                        entityViewId = dimemsionViews.get(currentColDim);
                        // Looks the member up in the spread manager's view of the float dimension,
                        // and again by number alone when that view id is empty.
                        member = importBaseManager.getModelCacheHelper().getMember(currentColDim, entityViewId, number.toString());
                        //没有视图时，只用编码再查询一次
                        if(IDUtils.isEmptyLong(entityViewId)){
                            member = importBaseManager.getModelCacheHelper().getMember(currentColDim, number.toString());
                        }
                        if (member == null) {
                            isClearRow = true;
                            eCell.setValue(null);

                            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                                    ResManager.loadResFormat("【%1】单元格浮动成员不存在，无法导入",
                                            "BgmReportImportDataPlugin_42", "epm-eb-formplugin",
                                            new Object[]{ExcelUtils.xy2Pos(col_start + col + colOffset + 1, row_start + row + rowOffset)}), sheetName,
                                    row_start + row + rowOffset,
                                    col_start + col + colOffset + 1);
                            continue;
                        }

                        // With an F7 scope list, the member must be in the list and writable: a
                        // null permission set means no restriction, and an empty set rejects every
                        // member. Without a scope list, every float member is rejected.
                        if (CollectionUtils.isNotEmpty(backFloatF7Scopes)) {
                            if(!backFloatF7Scopes.contains(member.getNumber())){
                                isClearRow = true;
                                eCell.setValue(null);
                                importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                                        ResManager.loadResFormat("【%1】单元格浮动成员不在浮动范围内，无法导入",
                                                "BgmReportImportDataPlugin_43", "epm-eb-formplugin",
                                                new Object[]{ExcelUtils.xy2Pos(col_start + col + colOffset + 1, row_start + row + rowOffset)}), sheetName,
                                        row_start + row + rowOffset,
                                        col_start + col + colOffset + 1);
                                continue;
                            }
                            Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(member.getDimension().getNumber(), importBaseManager.getModelCacheHelper()
                                    .getModelobj().getId(), currentEbSpreadManager.getBusModelid(), DimMembPermType.WRITE, true);
                            if (permMembIds == null){
                                continue;
                            }
                            if(CollectionUtils.isEmpty(permMembIds)){
                                isClearRow = true;
                                eCell.setValue(null);
                                importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                                        ResManager.loadResFormat("【%1】单元格浮动成员不在浮动范围内，无法导入",
                                                "BgmReportImportDataPlugin_43", "epm-eb-formplugin",
                                                new Object[]{ExcelUtils.xy2Pos(col_start + col + colOffset + 1, row_start + row + rowOffset)}), sheetName,
                                        row_start + row + rowOffset,
                                        col_start + col + colOffset + 1);
                                continue;
                            }
                            if (!permMembIds.contains(member.getId())){
                                isClearRow = true;
                                eCell.setValue(null);
                                importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                                        ResManager.loadResFormat("【%1】单元格浮动成员不在浮动范围内，无法导入",
                                                "BgmReportImportDataPlugin_43", "epm-eb-formplugin",
                                                new Object[]{ExcelUtils.xy2Pos(col_start + col + colOffset + 1, row_start + row + rowOffset)}), sheetName,
                                        row_start + row + rowOffset,
                                        col_start + col + colOffset + 1);
                            }
                            // Cells in the float dimension column hold members, not values, so
                            // they skip the value checks below.
                            continue;
                        } else {
                            isClearRow = true;
                            eCell.setValue(null);
                            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                                    ResManager.loadResFormat("【%1】单元格浮动成员不在浮动范围内，无法导入",
                                            "BgmReportImportDataPlugin_43", "epm-eb-formplugin",
                                            new Object[]{ExcelUtils.xy2Pos(col_start + col + colOffset + 1, row_start + row + rowOffset)}), sheetName,
                                    row_start + row + rowOffset,
                                    col_start + col + colOffset + 1);
                            continue;
                        }
                    }
                }

                // Row members are merged into the column member map returned by the area manager,
                // so one loop covers every dimension of the cell.
                Map<String, CellDimMember> rowpartitionDimMemsByRow = areaManager.getRowpartitionDimMemsByRow(row);
                Map<String, CellDimMember> colpartitionDimMemsByCol = areaManager.getColpartitionDimMemsByCol(col);

                //行列维度成员为空时跳过
                if (rowpartitionDimMemsByRow == null || colpartitionDimMemsByCol == null || rowpartitionDimMemsByRow.size() == 0 || colpartitionDimMemsByCol.size() == 0){
                    continue;
                }
                //将行列维度都加进去
                colpartitionDimMemsByCol.putAll(rowpartitionDimMemsByRow);
                noPermissionSet = new HashSet<>(16);
                noLeafSet = new HashSet<>(16);

                //区域序号
                areaIndex = areaManager.getAreaIndex();
                Set<String> keySet = colpartitionDimMemsByCol.keySet();

                for (String dim : keySet) {
                    if (!colAndRowDimemsionViewIdMap.containsKey(dim)) {
                        //获取维度视图ID
                        entityViewId = DimensionViewServiceHelper.getViewId(colAndRowDimemsionViewIdMap, datasetID, dim, areaIndex);
                        // Each dimension's view id is resolved once per area through
                        // DimensionViewServiceHelper, using the dataset and area index.
                        colAndRowDimemsionViewIdMap.put(dim, IDUtils.isEmptyLong(entityViewId) ? 0L : entityViewId);
                    }
                }
                for (Map.Entry<String, CellDimMember> entry : colpartitionDimMemsByCol.entrySet()){
                    dimNum = entry.getKey();
                    //取出的memberNum有可能为空
                    CellDimMember value = entry.getValue();
                    // A null member entry on either axis clears the row.
                    if(value == null){
                        isClearRow = true;
                        break;
                    }
                    String dimMemberNumber = value.getDimMemberNumber();
                    // Blank and property members are not checked.
                    if (StringUtils.isBlank(dimMemberNumber) || value.isProperty()){
                        continue;
                    }
                    viewId = colAndRowDimemsionViewIdMap.get(dimNum);
                    member = importBaseManager.getModelCacheHelper().getMember(dimNum, viewId,dimMemberNumber);

                    // Unknown members are ignored. Members without write permission and non-leaf
                    // members are collected by name, and a metric member replaces metricMember for
                    // this and all later cells.
                    if(member == null){
                        continue;
                    }
                    if(!checkDimPermission(datasetID,dimNum,dimMemberNumber)){
                        noPermissionSet.add(member.getName());
                        continue;
                    }
                    if (!member.isLeaf()){
                        noLeafSet.add(member.getName());
                        continue;
                    }
                    boolean metric = value.isMetric();
                    if(metric){
                        metricMember = member;
                    }
                }

                //检查度量类型
                if (metricMember != null){
                    // The metric type comes from the spread manager's metric map. A metric missing
                    // from the map reaches checkMetricDataType as the text "null" rather than as
                    // null.
                    Map<String, Integer> metricDatatypeMap = currentEbSpreadManager.getMetricDatatypeMap();
                    Integer metricDataType = metricDatatypeMap.get(metricMember.getNumber());
                    metricValueValid = checkMetricDataType(currentTemplateModel.getTemplateBaseInfo().getDataunit(),sheetName, metricDataType+"",metricMember.getNumber(),cellValue,excelX,excelY);
                    if(!metricValueValid){

                        // An invalid value is cleared, but the cell still goes through the
                        // permission, lock and leaf checks below, which can add more messages.
                        eCell.setValue(null);
                    }
                }

                if (CollectionUtils.isNotEmpty(noPermissionSet)){
                    eCell.setValue(null);
                    importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),ResManager.loadResFormat("【%1】单元格存在没有编辑权限的成员【%2】，不会导入",
                            "BgmReportImportDataPlugin_44", "epm-eb-formplugin",
                            new Object[]{ExcelUtils.xy2Pos(excelX,excelY),String.join(";",noPermissionSet)}),sheetName,excelY,excelX);
                    continue;
                }

                // Lock areas use spread coordinates: the data start plus the cell index, or the
                // raw start on the floating axis (columns for floatonWhere 0, rows for 1).
                int realCol = col + data_col_start;
                int realRow = row + data_row_start;
                if (areaManager.getFloatonWhere() == 0){
                    realCol = col + col_start;
                }
                if (areaManager.getFloatonWhere() == 1){
                    realRow = row + row_start;
                }
                if (checkCellIsLock(realCol,realRow)) {
                    eCell.setValue(null);
                    importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),ResManager.loadResFormat("【%1】单元格被锁定，不会导入",
                            "BgmReportImportDataPlugin_45", "epm-eb-formplugin",
                            new Object[]{ExcelUtils.xy2Pos(excelX,excelY)}),sheetName,excelY,excelX);
                    continue;
                }

                if (CollectionUtils.isNotEmpty(noLeafSet)) {
                    eCell.setValue(null);
                    importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),ResManager.loadResFormat("【%1】单元格存在非明细成员【%2】，不会导入",
                            "BgmReportImportDataPlugin_46", "epm-eb-formplugin",
                            new Object[]{ExcelUtils.xy2Pos(excelX,excelY),String.join(";",noLeafSet)}),sheetName,excelY,excelX);
                }
            }

            // Adding a null and then removing every non-null cell leaves the row as a single null
            // entry. The table keeps its row count while the row holds no cells.
            if (isClearRow){
                //清除该行：只保留一个空单元格
                eCellList.add(null);

                Iterator<ECell> iterator = eCellList.iterator();
                while(iterator.hasNext()){
                    ECell next = iterator.next();
                    if (next == null){
                        continue;
                    }
                    iterator.remove();
                }
            }
        }
    }
    /**
     * 更新动态模板的spreadmanager
     */
    private void updateDynamicSpreadManager() {
        // Imports a dynamic template. Each cell of the first sheet at or beyond the value start is
        // matched to the sheet value at the same position shifted by the offsets. It is checked
        // for placeholders, member permission, lock, leaf and metric type, then collected, and all
        // accepted values go to the spread in one updateCellValue call.
        SpreadJsAction spreadJsAction = new SpreadJsAction(abstractReportPlugin,getSpreadKey());
        Spread spread = new Spread();

        int rowOffset = new ExportTemplateHelper().getTemplateRowOffset(currentTemplateModel,importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE)
                , colOffset = 1;

        EbSpreadManager ebSpreadManager = (EbSpreadManager)currentEbSpreadManager;
        IEBook ebook = ebSpreadManager.getEbook();
        ISheet sheet = ebook.getSheet(0);

        List<List<ECell>> table = sheet.getTable();

        Map<String, Long> dimemsionViews = currentEbSpreadManager.getDimemsionViews();
        //构造列和行的信息，用于后边判断
        List<String> rowpartitionDims = ebSpreadManager.getRowpartitionDims();
        List<String> colpartitionDims = ebSpreadManager.getColpartitionDims();
        //下面的代码是获取数据起点
        IPartitionSetting partitionSetting = currentTemplateModel.getPartitionSetting();
        PartitionInfo partitionInfo = partitionSetting.getPartitionInfo();
        // Partition start position in cell notation. The value area starts below the column
        // headers and to the right of the row headers.
        String startposition = partitionInfo.getStartposition();


        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();

        // Only the page view metric seeds metricMember; a metric on a row or column replaces it
        // for that cell and all later ones.
        Member metricMember = null;
        Map<String, PageViewDimMember> pageViewDims = currentEbSpreadManager.getPageViewDims();
        for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()){
            String key = entry.getKey();
            if(!StringUtils.equals(key, SysDimensionEnum.Metric.getNumber())){
                continue;
            }
            PageViewDimMember value = entry.getValue();
            String number = value.getNumber();
            Long entityViewId = dimemsionViews.get(key);
            metricMember = importBaseManager.getModelCacheHelper().getMember(key, entityViewId, number);
            break;
        }

        Point point = ExcelUtils.pos2Point(startposition);
        // For example, a start point of x 1, y 2 with two row dimensions and one column dimension
        // puts the first value at row 3, column 3.
        int rowDimSize = rowpartitionDims.size(), colDimSize = colpartitionDims.size()
                , valueRowStart = point.y + colDimSize, valueColStart = point.x + rowDimSize
                , excelRowIndex, excelColIndex,excelX,excelY;

        List<ECell> eCellList;
        //构造报表的value内容
        List<Map<String,Object>> valueMapList = new ArrayList<>(16);
        //过程变量定义
        Object cellValue;

        Map<String, CellDimMember> rowpartitionDimMemsByRow;
        Map<String, CellDimMember> colpartitionDimMemsByCol;
        Member member;
        Set<String> noLeafSet,noPermissionSet;
        String dimMemberNumber;
        boolean metricValueValid;

        for(int row = 0; row < table.size(); row++){
            eCellList = table.get(row);
            if(CollectionUtils.isEmpty(eCellList)){
                continue;
            }

            for(int col = 0; col < eCellList.size(); col++){
                ECell eCell = eCellList.get(col);
                if (row < valueRowStart || col < valueColStart){
                    continue;
                }
                // Spread cell (row, col) is read from the sheet at (row + rowOffset, col +
                // colOffset). Errors are reported at column excelX, one further to the right.
                excelRowIndex = row + rowOffset;
                excelColIndex = col + colOffset;
                cellValue = getCellValue(excelRowIndex, excelColIndex);
                //单元格没有数据或是空值标记时不导入
                if (cellValue == null || StringUtils.isEmpty(cellValue.toString())){
                    continue;
                }
                // Empty text is skipped here with isEmpty rather than isBlank, and placeholders
                // are compared after trimming.
                if (specialCharacters.contains(cellValue.toString().trim())){
                    continue;
                }
                //计算excel坐标，为了后边提示错误信息
                excelX = col + colOffset + 1;
                excelY = row + rowOffset;
                // Row and column members come from the spread manager by spread index, and merging
                // puts both axes into one map.
                rowpartitionDimMemsByRow = ebSpreadManager.getRowpartitionDimMemsByRow(row);
                colpartitionDimMemsByCol = ebSpreadManager.getColpartitionDimMemsByCol(col);
                //行列维度成员为空时跳过
                if (rowpartitionDimMemsByRow == null || colpartitionDimMemsByCol == null || rowpartitionDimMemsByRow.size() == 0
                        || colpartitionDimMemsByCol.size() == 0){
                    continue;
                }
                //将行列维度都加进去
                colpartitionDimMemsByCol.putAll(rowpartitionDimMemsByRow);

                //用于记录无权限的成员
                noPermissionSet = new HashSet<>(16);
                //用于记录数据不在明细范围的成员
                noLeafSet = new HashSet<>(16);
                //开始判断对应维度成员的合法性
                for (Map.Entry<String, CellDimMember> entry : colpartitionDimMemsByCol.entrySet()) {
                    String dimNum = entry.getKey();
                    //取出的memberNum有可能为空
                    CellDimMember value = entry.getValue();
                    dimMemberNumber = value.getDimMemberNumber();
                    if (StringUtils.isBlank(dimMemberNumber) || value.isProperty()){
                        continue;
                    }
                    // Members are resolved in the spread manager's view of each dimension, and
                    // unknown members are ignored. The last metric member seen replaces
                    // metricMember.
                    member = importBaseManager.getModelCacheHelper().getMember(dimNum, dimemsionViews.get(dimNum), dimMemberNumber);

                    if(member == null){
                        continue;
                    }
                    //权限检测
                    if(!checkDimPermission(datasetID,dimNum,dimMemberNumber)){
                        noPermissionSet.add(member.getName());
                        continue;
                    }
                    if (!member.isLeaf()){
                        noLeafSet.add(member.getName());
                        continue;
                    }
                    boolean metric = value.isMetric();
                    if(metric){
                        metricMember = member;
                    }
                }

                // Failures are tested in the order permission, lock, leaf, metric type. The first
                // that applies clears the cell, reports once and skips the cell.
                if (CollectionUtils.isNotEmpty(noPermissionSet)){
                    if(eCell != null) {
                        eCell.setValue(null);
                    }
                    String errorInfo = ResManager.loadResFormat("【%1】单元格存在没有编辑权限的成员【%2】，不会导入", "BgmReportImportDataPlugin_47", "epm-eb-formplugin"
                            , new Object[]{ExcelUtils.xy2Pos(excelX, excelY), String.join(";", noPermissionSet)});
                    importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName
                            ,excelY, excelX);
                    continue;
                }

                // The lock check uses the spread indexes directly.
                if (checkCellIsLock(col,row)) {
                    if(eCell != null) {
                        eCell.setValue(null);
                    }
                    String errorInfo = ResManager.loadResFormat("【%1】单元格被锁定，不会导入", "BgmReportImportDataPlugin_48", "epm-eb-formplugin"
                            , new Object[]{ExcelUtils.xy2Pos(excelX, excelY)});
                    importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName
                            ,excelY, excelX);
                    continue;
                }

                if (CollectionUtils.isNotEmpty(noLeafSet)){
                    if(eCell != null) {
                        eCell.setValue(null);
                    }
                    String errorInfo = ResManager.loadResFormat("【%1】单元格存在非明细成员【%2】，不会导入", "BgmReportImportDataPlugin_49", "epm-eb-formplugin"
                            , new Object[]{ExcelUtils.xy2Pos(excelX, excelY), String.join(";", noLeafSet)});
                    importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName
                            ,excelY, excelX);
                    continue;
                }

                //检查度量类型
                if (metricMember != null){
                    Map<String, Integer> metricDatatypeMap = currentEbSpreadManager.getMetricDatatypeMap();
                    Integer metricDataType = metricDatatypeMap.get(metricMember.getNumber());
                    metricValueValid = checkMetricDataType(currentTemplateModel.getTemplateBaseInfo().getDataunit(),sheetName, metricDataType+"",metricMember.getNumber(),cellValue,excelX,excelY);
                    if(!metricValueValid){
                        if(eCell != null) {
                            eCell.setValue(null);
                        }
                        continue;
                    }
                }

                // Values go in by spread row and column, carrying the raw sheet text.
                HashMap<String,Object> valueMap = new LinkedHashMap<>(3);
                valueMap.put("r",row);
                valueMap.put("c",col);
                valueMap.put("v",cellValue);
                valueMapList.add(valueMap);
            }
        }
        if(valueMapList.size() > 0) {
            SpreadEvent spreadEvent = buildSpreadEvent(spread, valueMapList);
            spreadJsAction.updateCellValue(spreadEvent);
        }
    }

    /**
     * 判断是否是下一个区域，因为这直接决定着是否下一行有明细浮动，所以需要提前知道是否是并列的或者单列的
     * 非行重叠布局时，检查该行第一个单元格的区域标记，存在其他区域位置时返回true
     * @param areaOverlap
     * @param areaManager
     * @param rowIndex
     * @param currentAreaPos
     * @return
     */
    private boolean isNextArea(String areaOverlap,MultiAreaManager areaManager,int rowIndex, String currentAreaPos){

        // Returns false when areas overlap by row or the area does not float. Otherwise it reads
        // the markers in column A of the row and returns true if any marker other than the current
        // area position splits on ":" into exactly two parts. For example, current "B3:F9" with
        // cell "B3:F9;H3:K9" gives true, while "B3:F9;B5" gives false.
        if("row".equals(areaOverlap) ||
                areaManager.getFloatonWhere() == -1){
            return false;
        }
        Object cellValue = getCellValue(rowIndex,0);
        if (cellValue == null || StringUtils.isBlank(cellValue.toString())){
            return false;
        }
        String s = cellValue.toString();
        String[] split = s.split(";");
        boolean flag = false;
        String[] markerParts;
        for (String marker:split){
            markerParts = marker.split(":");
            if (!currentAreaPos.equals(marker) && markerParts.length == 2){
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Builds a fresh lock context from the current spread manager and template model on each call.
     */
    public FixSpreadLockContext getFixSpreadContext(){
        return new FixSpreadLockContext(this.currentEbSpreadManager,currentTemplateModel);
    }

    /**
     * 存放锁定数据信息
     */
    private List<AreasStyle> areasStyles = null;

    /**
     *  装配报表样式控制器
     * @param spreadStyleControls 报表样式控制器集合
     */
    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {

        // Style controllers whose areas checkCellIsLock uses when the lock controllers produce
        // none.
        spreadStyleControls.add(new FixEnumMetricCellController());
        spreadStyleControls.add(new CellMarkerForAdjustDataColorController());
    }

    /**
     * 装配报表数据锁定控制器
     * @param spreadLockControls 报表锁定控制器集合
     */
    private void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
        // Order matters, because checkCellIsLock stops at the first controller that sets
        // stopcommand. The dimension relation lock runs first, then the roll, data lock,
        // adjust-decompose, actual-change and approval controllers. Models that are not
        // DefaultTemplateModel get the Fix variants plus a metric lock.
        IFormView formView = importBaseManager.getFormView();

        spreadLockControls.add(new DimRelationLockController(formView));

        if (this.currentTemplateModel instanceof DefaultTemplateModel) {
            spreadLockControls.add(new RollCellLockController());
            spreadLockControls.add(new DataLockCellLockController());
            spreadLockControls.add(new AdjustDecomposeCellLockController());
            spreadLockControls.add(new ActualChangesLeafCellLockController());
            String reportProcessId = getVirtualReportProcessId();
            spreadLockControls.add(new ApproveNeedLockCellController(reportProcessId, formView));
        } else {
            spreadLockControls.add(new FixRollCellLockController());
            spreadLockControls.add(new FixDataLockCellLockController());
            spreadLockControls.add(new AdjustDecomposeCellLockController());
            spreadLockControls.add(new FixActualChangesLeafCellLockController());
            String reportProcessId = getVirtualReportProcessId();
            spreadLockControls.add(new FixApproveNeedLockCellController(reportProcessId, formView));
            spreadLockControls.add(new FixMetricCellLockController());
        }
    }

    /**
     * 获取报表权限控制VirtualReportProcessId
     * @return
     */
    private String getVirtualReportProcessId() {
        // Starts from the manager's current report process id as text. When ReportProcessUtil's
        // status check returns false and the spread manager has an entity page view member, the
        // process is looked up again for this template and entity, using the period, version and
        // data type of the current process. If that gives "0", the virtual process lookup is used
        // instead.
        String reportProcessId = IDUtils.toString(importBaseManager.getCurrentReportProcessId());
        if (!ReportProcessUtil.checkReportProcessStatus(IDUtils.toLong(reportProcessId))) {
            if (currentEbSpreadManager != null && currentEbSpreadManager.getPageViewDims() != null
                    && null != currentEbSpreadManager.getPageViewDims().get(SysDimensionEnum.Entity.getNumber())) {
                Map<String, PageViewDimMember> pageViewDims = this.currentEbSpreadManager.getPageViewDims();
                if (pageViewDims != null && pageViewDims.get(SysDimensionEnum.Entity.getNumber()) != null) {
                    PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Entity.getNumber());
                    if (pageViewDimMember != null) {
                        Map<String, Long> map = ReportProcessUtil.getDimensionIdByReportProcess(
                                IDUtils.toLong(reportProcessId));
                        reportProcessId = String.valueOf(ReportProcessUtil.getReportProcessId(
                                this.currentTemplateModel.getModelId(),
                                this.currentTemplateModel.getTemplateBaseInfo().getId(),
                                pageViewDimMember.getNumber(),
                                map.get(SysDimensionEnum.BudgetPeriod.getNumber()),
                                map.get(SysDimensionEnum.Version.getNumber()),
                                map.get(SysDimensionEnum.DataType.getNumber()),
                                this.currentEbSpreadManager.getDimemsionViews().get(SysDimensionEnum.Entity.getNumber())));
                        if (StringUtils.equals(reportProcessId, "0")) {
                            reportProcessId = String.valueOf(ReportProcessUtil.checkVimReportProcessStatus(
                                    this.currentTemplateModel.getModelId(),
                                    this.currentTemplateModel.getTemplateBaseInfo().getId(),
                                    pageViewDimMember.getNumber(),
                                    map.get(SysDimensionEnum.BudgetPeriod.getNumber()),
                                    map.get(SysDimensionEnum.Version.getNumber()),
                                    map.get(SysDimensionEnum.DataType.getNumber()),
                                    this.currentEbSpreadManager.getDimemsionViews().get(SysDimensionEnum.Entity.getNumber())));
                        }
                    }
                }
            }
        }
        return reportProcessId;
    }

    /**
     * 获取报表样式控制的上下文
     * @return 上下文
     */
    protected FixSpreadStyleControlContext getFixSpreadStyleControlContext(){
        // Fresh style context over the current spread manager and template model.
        return new FixSpreadStyleControlContext(this.currentEbSpreadManager,this.currentTemplateModel);
    }

    /**
     * 判断指定的行列是否被模板锁定
     * @param col
     * @param row
     * @return
     */
    private boolean checkCellIsLock(int col,int row){
        // Lock areas are built once and cached in areasStyles: first from the lock controllers,
        // and only if they produce none, from the style controllers of a FixSpreadManager. An
        // empty result is stored as an empty list, so later calls skip the build and return false.
        // doImport resets the cache to null afterwards.
        if(areasStyles == null){
            // The lock controllers receive the id from getVirtualReportProcessId, which can differ
            // from the manager's report process id.
            Long currentProcessId = IDUtils.toLong(getVirtualReportProcessId());
            //获取锁定模板的控制器
            List<ISpreadLockControl> spreadStyleControls = new ArrayList<ISpreadLockControl>(16);
            resolveSpreadLockController(spreadStyleControls);

            //获取锁定模板的上下文
            FixSpreadLockContext controlContext = getFixSpreadContext();
            if (controlContext == null) {
                return false;
            }
            if(controlContext.getEbSpreadManager() == null){
                return false;
            }
            controlContext.setProcessId(currentProcessId);
            controlContext.setProcessType(importBaseManager.getProcessType());
            for (ISpreadLockControl style:spreadStyleControls) {
                style.controlfix(controlContext);
                //控制器要求停止时不再执行后续控制器
                if (controlContext.isStopcommand()) {
                    break;
                }
            }
            if(CollectionUtils.isNotEmpty(controlContext.getAreasStyles())){
                areasStyles = controlContext.getAreasStyles();
            }
        }

        //获取样式控制器的锁定区域
        if(areasStyles == null) {
            List<ISpreadStyleControl> spreadStyleControls = new ArrayList<ISpreadStyleControl>(16);
            resolveSpreadStyleController(spreadStyleControls);

            if (currentEbSpreadManager instanceof FixSpreadManager) {
                FixSpreadStyleControlContext spreadStyleControlContext = getFixSpreadStyleControlContext();
                spreadStyleControls.forEach(stylecontrol -> stylecontrol.controlFix(spreadStyleControlContext));
                if(CollectionUtils.isNotEmpty(spreadStyleControlContext.getAreasStyles())){
                    areasStyles = spreadStyleControlContext.getAreasStyles();
                }
            }
        }

        //如果锁定数据集合为空
        if(CollectionUtils.isEmpty(areasStyles)){
            areasStyles = new ArrayList<>(16);
            return false;
        }

        for (AreasStyle areasStyle:areasStyles){
            List<CellArea> range = areasStyle.getRange();
            for (CellArea cellArea:range){
                int r = cellArea.getR();
                int rc = cellArea.getRc();
                int c = cellArea.getC();
                int cc = cellArea.getCc();
                //判断当前单元格是否是锁定的
                boolean colResult = col >= c && col < c + cc;
                boolean rowResult = row >= r && row < r + rc;
                // Areas are half-open: r 4 with rc 3 covers rows 4, 5 and 6, and column c with
                // width cc works the same way.
                if (colResult && rowResult){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 导入数据前检查度量的数据类型
     * @param dataUnit
     * @param metricDataType
     * @param metricMember
     * @param value
     * @param x 单元格列坐标
     * @param y 单元格行坐标
     * @return
     */
    protected boolean checkMetricDataType(String dataUnit, String sheetName, String metricDataType, String metricMember, Object value,int x,int y){
        // Dispatches on the metric type. Rate, currency and non-monetary values must be numbers,
        // dates must parse, enum values must be listed for the metric, and every other type is
        // accepted. A null type returns false without a message.
        if(metricDataType != null){
            if ((MetricDataTypeEnum.RATE.getIndex().equals(metricDataType))
                    || (MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType))
                    || (MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricDataType))){
                return checkDataIsDouble(dataUnit, sheetName,value,x,y);
            }else if((MetricDataTypeEnum.DATE.getIndex().equals(metricDataType))){
                return checkDataIsDate(sheetName,value,x,y);
            }else if (MetricDataTypeEnum.ENUM.getIndex().equals(metricDataType)){
                return checkEnumValueIsValid(sheetName,metricMember,String.valueOf(value),x,y);
            }else {
                return true;
            }
        }
        return false;
    }

    /**
     * 导入数据前检查数据是否是数字
     * @return
     */
    protected boolean checkDataIsDouble(String dataUnit,String sheetName,Object value,int x,int y){
        // Parses the value with BigDecimal first, so non-numeric text goes to the catch and is
        // reported there. The canonical text must match the decimal pattern, with ".0" appended
        // for integers: "42" passes as "42.0", while "1E3" becomes "1E+3" and fails. The value
        // scaled by ten to the data unit must then lie within BgConstant's bounds. Null or empty
        // values return false without a message.
        if ((value != null) && (!"".equals(value.toString()))) {
            BigDecimal tmpValue = null;
            try {
                //按照正则表达式验证是否合法
                Pattern compile = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$");
                value = new BigDecimal(value.toString());
                boolean isDouble = compile.matcher(value.toString()).find();
                if (!isDouble){
                    //整数补上.0后再判断
                    isDouble = compile.matcher(value + ".0").find();
                    if (!isDouble){
                        importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),ResManager.loadResFormat("【%1】单元格只能填入数字，请重新填入。",
                                "BgmReportImportDataPlugin_33", "epm-eb-business",
                                new Object[]{ExcelUtils.xy2Pos(x,y)}),sheetName,y,x);
                        return false;
                    }
                }
                BigDecimal unit = null;
                // A data unit of "4" multiplies by 10^4, so 1234.5 is checked as 12345000; "0" or
                // an empty unit leaves the value unscaled.
                if (kd.bos.util.StringUtils.isNotEmpty(dataUnit) && !"0".equals(dataUnit)) {
                    unit = BigDecimal.TEN.pow(Integer.parseInt(dataUnit));
                }
                if (unit == null) {
                    tmpValue = new BigDecimal(String.valueOf(value));
                } else {
                    tmpValue = new BigDecimal(String.valueOf(value)).multiply(unit);
                }
                if (tmpValue.compareTo(BgConstant.MAX_VALUE) > 0 || tmpValue.compareTo(BgConstant.MIN_VALUE) < 0) {
                    importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),ResManager.loadResFormat("【%1】单元格填入的数值超出范围，请重新填入<18的数值。",
                            "BgmReportImportDataPlugin_34", "epm-eb-business",
                            new Object[]{ExcelUtils.xy2Pos(x,y)}),sheetName,y,x);
                    return false;
                }
                return true;
            }catch (Exception ex){
                importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),ResManager.loadResFormat("【%1】单元格只能填入数字，请重新填入",
                        "BgmReportImportDataPlugin_35", "epm-eb-business",
                        new Object[]{ExcelUtils.xy2Pos(x,y)}),sheetName,y,x);
                return false;
            }
        }
        return false;
    }

    /**
     * 导入数据前检查数据是否是日期
     * @return
     */
    protected boolean checkDataIsDate(String sheetName,Object value,int x,int y){
        // Values starting with /OADate pass without parsing. Other text must parse with one of
        // eight patterns through DateCheckUtil, which receives the text length along with the
        // text.
        String values = String.valueOf(value);
        if(values.startsWith("/OADate")){
            return true;
        }
        if (!DateCheckUtil.isLegalDate(value.toString().length(),value.toString(),"yyyy/MM/dd") &&
                !DateCheckUtil.isLegalDate(value.toString().length(),value.toString(),"yyyy-MM-dd") &&
                !DateCheckUtil.isLegalDate(value.toString().length(),value.toString(),"YYYY/M/d") &&
                !DateCheckUtil.isLegalDate(value.toString().length(),value.toString(),"YYYY/M/dd") &&
                !DateCheckUtil.isLegalDate(value.toString().length(),value.toString(),"YYYY/MM/d") &&
                !DateCheckUtil.isLegalDate(value.toString().length(),value.toString(),"YYYY-M-d") &&
                !DateCheckUtil.isLegalDate(value.toString().length(),value.toString(),"YYYY-MM-d") &&
                !DateCheckUtil.isLegalDate(value.toString().length(),value.toString(),"YYYY-M-dd")){
            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),ResManager.loadResFormat("【%1】单元格只能日期类型，如2019/09/10，请重新填入",
                    "BgmReportImportDataPlugin_36", "epm-eb-business",
                    new Object[]{ExcelUtils.xy2Pos(x,y)}),sheetName,y,x);
            return false;
        }
        return true;
    }

    /**
     * 导入数据前检查枚举值是否合法
     * @param enumValue
     * @return
     */
    protected boolean checkEnumValueIsValid(String sheetName,String metricMember,String enumValue,int x,int y){
        //key是度量编码，value是该度量对应的枚举值集合
        Map<String, Set<String>> map = getValidEnumValuesMap();
        // The value must equal one of this metric's enum names as exact text. A metric with no
        // enum entries fails.
        Set<String> valueSet = map.get(metricMember);
        if (valueSet != null && valueSet.contains(enumValue)) {
            return true;
        }
        importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),ResManager.loadResFormat("【%1】单元格只能输入枚举值，请重新填入。",
                "BgmReportImportDataPlugin_37", "epm-eb-business",
                new Object[]{ExcelUtils.xy2Pos(x,y)}),sheetName,y,x);
        return false;
    }

    /**
     * Enum names per enum metric number, loaded on first use and kept for the rest of this
     * instance.
     */
    private Map<String, Set<String>> validEnumValuesMap = null;

    /**
     * 获取每个度量的合法枚举成员集合
     * @return
     */
    protected Map<String, Set<String>> getValidEnumValuesMap(){
        // One query fetches all enum metrics of the model, one row per enum entry, and groups them
        // by metric number. Rows (M1, High) and (M1, Low) give {M1=[High, Low]}.
        if (validEnumValuesMap == null){
            validEnumValuesMap = new HashMap<>(16);
            QFilter q1 = new QFilter("model", "=", importBaseManager.getModelId());
            QFilter q2 = new QFilter("datatype", "=", MetricDataTypeEnum.ENUM.getIndex());
            DynamicObjectCollection docs = QueryServiceHelper.query("epm_metricmembertree", "number,enumentryentity.enumname", new QFilter[]{q1, q2});
            if (docs != null) {
                String memNumber = null;
                String enumName = null;
                for (DynamicObject dynamicObject : docs) {
                    memNumber = dynamicObject.getString("number");
                    enumName = dynamicObject.getString("enumentryentity.enumname");
                    Set<String> enumNames = validEnumValuesMap.computeIfAbsent(memNumber, k -> new HashSet<>(16));
                    enumNames.add(enumName);
                }
            }
        }
        return validEnumValuesMap;
    }



    /**
     * 构建spreadEvent
     * @param spread
     * @param valueMapList
     * @return
     */
    private SpreadEvent buildSpreadEvent(Spread spread,List<Map<String, Object>> valueMapList){
        // Wraps the r/c/v maps under the key "values" in the posted data of a new event on the
        // given spread.
        SpreadPostDataInfo spreadPostDataInfo = new SpreadPostDataInfo();
        LinkedHashMap<String,Object> valueMapLinkedList = new LinkedHashMap<>();
        valueMapLinkedList.put("values",valueMapList);
        spreadPostDataInfo.setValues(valueMapLinkedList);
        return new SpreadEvent(spread,spreadPostDataInfo);
    }

    /**
     * 执行导入并保存报表数据
     *
     */
    private void doImport() {

        // Marks the report process as temp-saved before writing, then fills the spread manager
        // according to the template kind and saves. The status update is keyed by
        // importBaseManager's entity id, not by the sheet-derived currentEntityId.
        updateReportProcessStatus(importBaseManager.getModelId(),importBaseManager.getCurrentEntityId(),currentTemplateModel.getTemplateBaseInfo().getId(),
                importBaseManager.getCurrentPeriodId(), importBaseManager.getCurrentDataTypeId(), importBaseManager.getCurrentVersionId(),importBaseManager.getCurrentEntityViewId(), BgTaskStateEnum.TEMPSAVE);

        // A FixTemplateModel takes the area-based path; any other model takes the dynamic path.
        if (this.currentTemplateModel instanceof FixTemplateModel) {
            updateFixSpreadManager();
        } else {
            updateDynamicSpreadManager();
        }

        saveReportData(abstractReportPlugin);

        // Clears the cached lock areas so the next call to checkCellIsLock rebuilds them.
        areasStyles = null;
    }

    /**
     * Sets isFromItemClickSave to false in the page cache before saving, and logs how long
     * beginSaveReportData takes.
     */
    private void saveReportData(AbstractReportPlugin abstractReportPlugin){
        IFormView view = importBaseManager.getFormView();
        view.getPageCache().put("isFromItemClickSave","false");
        long startTime = System.currentTimeMillis();
        abstractReportPlugin.beginSaveReportData();
        long takeTime = System.currentTimeMillis() - startTime;
        log.info("saveReportData 保存数据耗时：{}", takeTime);
    }

    /**
     * 更新报表任务状态
     * @param modelId
     * @param entityId
     * @param templateId
     * @param periodId
     * @param dataTypeId
     * @param versionId
     * @param entityViewId
     * @param bgTaskStateEnum
     */
    private void updateReportProcessStatus(Long modelId,Long entityId, Long templateId, Long periodId,
                                          Long dataTypeId, Long versionId, Long entityViewId, BgTaskStateEnum bgTaskStateEnum){
        // Finds the process by model, entity, template, period, data type and version, and updates
        // its status only if it exists. Any exception is logged and swallowed, so a failed status
        // update does not stop the import.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("entity","=",entityId);
        qFilter.and("template","=",templateId);
        qFilter.and("period","=",periodId);
        qFilter.and("datatype","=",dataTypeId);
        qFilter.and("version","=",versionId);

        try {
            DynamicObject reportProcess = QueryServiceHelper.queryOne("eb_reportprocess", "id", qFilter.toArray());

            //报表任务存在时才更新状态
            if(reportProcess != null) {
                Set<Long> templateIdSet = new HashSet<>();
                templateIdSet.add(templateId);
                UpdateRptProcessStatusRequest updateRptProcessStatusRequest = new UpdateRptProcessStatusRequest(modelId, entityViewId, templateIdSet, entityId,
                        periodId, dataTypeId, versionId, 0L, bgTaskStateEnum);

                ReportProcessAggService.getInstance().updateReportProcessStatus(updateRptProcessStatusRequest);
            }
        }catch (Exception e) {
               log.error("importData updateReportProcessStatus error");
               log.error(e);
        }

    }

    /**
     * 导入后将表格数据写入错误信息工作簿
     *
     */
    private void afterImport() {
        // Runs for every sheet, whether or not it passed the checks, so the error workbook
        // receives the sheet's cells along with its messages.
        importBaseManager.getImportErrorManager().writeTableData2ErrorWorkBook(importBaseManager.getCurrentWorkBookIndex(), fileName, sheetName, tableData);
    }

    /**
     * Entry point for one sheet: runs the checks, imports only if every check passed, then writes
     * the sheet to the error workbook. An exception from doImport, such as the business error from
     * a failed cell update, propagates and skips afterImport.
     */
    public void execute(){
        boolean passCheck = beforeImport();
        if(passCheck){
            doImport();
        }
        afterImport();
    }

}

/*
 * Drives a budget report shown in the "report" spreadsheet control. It builds a spread manager
 * from the template model, loads cell values from OLAP only for rows not yet loaded (virtual mode,
 * with an optional background thread), and saves edited leaf cells back, scaled by the chosen data
 * unit. The page cache carries state between requests: the template model and its base info, the
 * loaded ("refreshed") rows, the hidden row and column indices, one-shot default page members and
 * background sync results. Toolbar clicks route to save, display mode, unit change, empty
 * row/column hiding and close. Other entry points handle drill-through, period distribution,
 * adjustment, tree expand/collapse, examine marking, attachment tags and Excel export. Expand and
 * collapse shift or drop the cached loaded-row indices, so the next lazy load fetches only rows
 * that are still missing.
 */
package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.AadType;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.decompose.utils.BasedataUtil;
import kd.epm.eb.formplugin.decompose.utils.Fn;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.PeriodDistributionCommand;
import kd.epm.eb.formplugin.template.templateview.DrillThroughHelper;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.QuickAnalyzeMenuList;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.NoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.PageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.styleset.CellMarkerForAdjustDataColorController;
import kd.epm.eb.spread.command.stylecontroller.styleset.ColDimCenterController;
import kd.epm.eb.spread.command.stylecontroller.styleset.EnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetRowColWidthController;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;

/**
 * Form plugin behind the report spread; one instance serves one page, and every piece of state
 * that must outlive a request is written to the page cache rather than kept only in fields.
 */
public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ISpreadRightClickSupport {
    /**
     * Class-level logger; most methods log through the instance logger field instead.
     */
    private static Log log = LogFactory.getLog(DynamicReportProcess.class);
    /**
     * Key of the toolbar whose item clicks are routed to itemClick.
     */
    private static final String TOOLBARAP="toolbarap";


    public DynamicReportProcess() {
    }

    /**
     * The parent plugin, when given, is the owner passed to visitNewPage when the adjustment page
     * is opened, instead of this plugin.
     */
    public DynamicReportProcess(IFormPlugin parentPlugin) {
        this.parentPlugin = parentPlugin;
    }

    /**
     * Lazily filled by getTemplateModel from the page cache or the form parameter, and then reused
     * for the lifetime of this plugin instance.
     */
    private ITemplateModel templateModel = null;
    /**
     * Dimension number to member id, used to preselect page panel members; filled from the page
     * cache, from drill-through parameters or through the setter.
     */
    private Map<String, Long> defaultDimMember;
    /**
     * Extra filters per dimension, handed unchanged to the page panel builder in rebuildPageView.
     */
    private Map<String, QFilter> extraQfilter = new HashMap<>(16);
    /**
     * Dimension number to member ids for an approval bill; passed into the spread manager when it
     * is created in initSpreadManager.
     */
    private Map<String, List<Long>> approveBillDimMembers;
    private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);
    /**
     * Handed to the page panel builder so it can tell a drill-through page apart.
     */
    private String drillthrough_key = null;

    /**
     * Forwarded to the page panel builder; when false, the page member lists are drawn without
     * permission checks.
     */
    private boolean needCheckPerm = true;
    private static final String BASE_ID = "eb_decomposeadjust";

    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }

    public boolean isNeedCheckPerm() {
        return needCheckPerm;
    }

    @Override
    public void initialize() {
        super.initialize();
        // The container must exist before any other spread call, because later code reaches the
        // client control only through it.
        spreadContainer = new SpreadContainer(getView(), this.getSpreadKey());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the report toolbar would never reach itemClick.
        this.addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The stats line is written in the finally block, so it is logged even when an action
        // throws.
        LogStats stats = new LogStats("budget-oper-log : ");
        stats.add(evt.getItemKey());
        try {
            String key = evt.getItemKey();
            switch (key) {
                // Save order matters: the dimension count check may throw and stop the save, and
                // the loaded rows and sync data are cleared afterwards so the final refresh
                // reloads the last visible area from OLAP with the saved values.
                case "btn_save": {
                    checkDimensionNumber();
                    saveReportData();
                    removeRefreshRows();
                    this.clearSyncData();
                    refreshCellData(true, getLastViewArea(), false);
                    break;
                }
                // The two boolean variants switch member numbers on or off, while the cases below
                // pass a MemberDisplayTypeEnum index to choose name, number or a combination.
                case "btn_shownumber": {
                    buildSpreadRowColDimension(true);
                    break;
                }
                case "btn_closenumber": {
                    buildSpreadRowColDimension(false);
                    break;
                }
                case "show_dimname": {
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NAME.getIndex(), null);
                    break;
                }
                case "show_dimnumber": {
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
                    break;
                }
                case "show_dimnamenumber": {
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
                    break;
                }
				case "btn_showsimname": {
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMPLENAME.getIndex(), null);
                    break;
                }
                case "btn_showsimnamenum": {
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex(), null);
                    break;
                }
                // The callback id "isClose" is matched in confirmCallBack, which closes the view
                // only when OK is chosen.
                case "btn_close": {
                    // 数据有改动且未保存时，先确认是否退出
                    if (getSpreadManager().getEbook().getSheet(0).isIsdatachanged()) {
                        this.getView().showConfirm(ResManager.loadKDString("数据已改变且未保存，是否退出？", "DynamicReportProcess_0", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose", this));
                    } else {
                        this.getView().close();
                    }
                    break;
                }
                // The last character of the key is the unit exponent that dataUnitChange applies;
                // for example "btn_unit4" selects unit "4".
                case "btn_unit0":
                case "btn_unit3":
                case "btn_unit4":
                case "btn_unit6":
                case "btn_unit8": {
                    this.dataUnitChange(key);
                    break;
                }
                // The visibility flags in the page cache record the user's choice for empty rows
                // and columns separately from the lists of hidden indices.
                case "btn_hideemptyrows": {
                    hideShowEmptyRows(false);
                    this.getPageCache().put("isEmptyrowsVisible", "false");
                    break;
                }
                case "btn_showemptyrows": {
                    hideShowEmptyRows(true);
                    this.getPageCache().put("isEmptyrowsVisible", "true");
                    break;
                }
                case "btn_hideemptycols":
                    hideShowEmptyCols(false);
                    this.getPageCache().put("isEmptycolsVisible", "false");
                    break;
                case "btn_showemptycols":
                    hideShowEmptyCols(true);
                    this.getPageCache().put("isEmptycolsVisible", "true");
                    break;
                case "data_update": {
                    // The parameter carries the entity numbers and a budget period collected from
                    // the current layout.
                    FormShowParameter formShowParameter = getFormShowParameterForDataUpdate();
                    visitDataUpdatePage(formShowParameter);
                    break;
                }
                default:
                    break;
            }
        }finally {
            logger.info(stats.toString());
        }
    }

    public void hideShowEmptyRows(boolean isVisible) {
        hideShowEmptyRowCols(true, isVisible);
    }

    public void hideShowEmptyCols(boolean isVisible) {
        hideShowEmptyRowCols(false, isVisible);
    }

    /**
     * Hides or shows empty rows (isRow true) or columns across the value area. When hiding, every
     * row is loaded first, because rows never loaded would otherwise look empty. A row counts as
     * having data when any value-area cell holds a non-null value. When showing, empty rows whose
     * row members include a disabled member are left out, so they stay hidden. For example, with
     * value rows 3 to 8 and only row 5 all null, hiding hides just row 5.
     */
    public void hideShowEmptyRowCols(boolean isRow, boolean isVisible) {
        IEbSpreadManager spreadManager = getSpreadManager();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
        Set<Integer> indexs = new HashSet<>(16);
        Set<Integer> indexsWithData = new HashSet<>(16);
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if (sheet != null){

            // Hiding works on loaded values, so refreshAllRows runs first; showing needs no data
            // load.
            if (!isVisible) {
                refreshAllRows();
            }

            List<List<ECell>> table = sheet.getTable();
            List<ECell> cells = null;
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();
            if (isRow){
                 // The labelled loop lets an empty line with a disabled member be dropped from the
                 // candidates and skip straight to the next index.
                 OUT: for (int i = rStart; i < rEnd ; i++) {
                    indexs.add(i);
                    boolean hasData = false;
                    for (int j = cStart; j < cEnd ; j++) {
                        cells = table.get(i);
                        if (cells != null) {
                            if (cells.get(j) != null && cells.get(j).getValue() != null) {
                                indexsWithData.add(i);
                                hasData = true;
                                break;
                            }
                        }
                    }


                    // Only when showing: an empty line that belongs to a disabled member is taken
                    // out of the set, so the show call leaves it hidden.
                    if (isVisible && !hasData){
                        Map<String, CellDimMember> rowDims = ebSpreadManager.getRowpartitionDimMemsByRow(i);
                        for (Map.Entry<String, CellDimMember> entry: rowDims.entrySet()) {
                            CellDimMember value = entry.getValue();
                            Member member = modelCache.getMember(entry.getKey(), value.getDimMemberNumber());
                            if (member.isDisable()){
                                indexs.remove(i);
                                continue OUT;
                            }
                        }
                    }
                }
            }else {
                OUT: for (int i = cStart; i < cEnd ; i++) {
                    indexs.add(i);
                    boolean hasData = false;
                    for (int j = rStart; j < rEnd ; j++) {
                        cells = table.get(j);
                        if (cells != null) {
                            if (cells.get(i) != null && cells.get(i).getValue() != null) {
                                indexsWithData.add(i);
                                hasData = true;
                                break;
                            }
                        }
                    }
                    if (isVisible && !hasData){
                        Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(i);
                        for (Map.Entry<String, CellDimMember> entry: colDims.entrySet()) {
                            CellDimMember value = entry.getValue();
                            Member member = modelCache.getMember(entry.getKey(), value.getDimMemberNumber());
                            if (member.isDisable()){
                                indexs.remove(i);
                                continue OUT;
                            }
                        }
                    }
                }
            }

            // What remains are the empty lines; lines with data are never passed to the visibility
            // call.
            indexs.removeAll(indexsWithData);
            if (isRow){
                getspreadContainer().setRowsVisible(Lists.newArrayList(indexs), isVisible);
                if (!isVisible) {
                    // The hidden indices are kept as JSON so doExportSpread can delete them from
                    // the exported sheet; showing again removes the key.
                    getPageCache().put("hidedRows", SerializationUtils.toJsonString(indexs));
                }else {
                    getPageCache().remove("hidedRows");
                }
            }else {
                getspreadContainer().setColumnsVisible(Lists.newArrayList(indexs), isVisible);
                if (!isVisible) {
                    getPageCache().put("hidedCols", SerializationUtils.toJsonString(indexs));
                }else {
                    getPageCache().remove("hidedCols");
                }
            }
        }
    }

    /**
     * Requests a load from the first value row to the real last row, columns 0 to 50, through the
     * same path the client uses when it scrolls; rows already loaded are skipped there.
     */
    public void refreshAllRows(){
		if(getSpreadManager()==null){		
			return;
		}
        ISheet sheet =getSpreadManager().getEbook().getSheet(0);
        Map<String, Map<String, Integer>> dataInfo = new LinkedHashMap<>();
        Map<String, Integer> dataMap = new LinkedHashMap<>();
        dataMap.put("topRow", sheet.getValueAreaRowStart());
        dataMap.put("bottomRow", sheet.getRealMaxRows());
        dataMap.put("leftCol", 0);
        dataMap.put("rightCol", 50);
        dataInfo.put("data", dataMap);
        virtualModelCallBack(dataInfo);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key){
            case "drillthrough":
                this.drillthrough(null);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isModified() {
        return getSpreadManager() != null && getSpreadManager().getEbook() != null && getSpreadManager().getEbook().getSheet(0) != null && !isGraphRelation()
                && getSpreadManager().getEbook().getSheet(0).isIsdatachanged();
    }

    @Override
    public void setModified(boolean modified) {
        // Same guard as isModified: the dirty flag is never touched on a relation graph form.
        if(getSpreadManager() != null && getSpreadManager().getEbook() != null && getSpreadManager().getEbook().getSheet(0) != null && !isGraphRelation()){
            getSpreadManager().getEbook().getSheet(0).setIsdatachanged(modified);
        }
    }

    /**
     * True when this form or its parent is the "eb_relation_graph" form; a missing parent counts
     * as an empty entity id.
     */
    private boolean isGraphRelation(){
        String entityId = getView().getEntityId();
        IFormView parentView = getView().getParentView();
        String parentEntityId = parentView != null ? parentView.getEntityId() : "";
        return "eb_relation_graph".equals(entityId) || "eb_relation_graph".equals(parentEntityId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 根据回调id，做相应操作
        String key = messageBoxClosedEvent.getCallBackId();
        logger.info("DynamicReportProcess.confirmCallBack {}", key);
         if ("isClose".equals(key)) {
            if (messageBoxClosedEvent.getResultValue().equals(MessageBoxResult.OK.name())) {
                this.getView().close();
            }
        } else if (key.startsWith("viewdimchange_")) {
            IEbSpreadManager ebSpreadManager = getSpreadManager();
            if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                this.saveReportData();
                ebSpreadManager.getToDeleteData().clear();
            }
            ebSpreadManager.getEbook().getSheet(0).setIsdatachanged(false);
            this.cacheSpreadManager();
        }else if (key.equals("adjustAndDecomposeConfirm")){
            CommonUtils.checkConfirmCallBack(messageBoxClosedEvent, this.getPageCache(),this);

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A mock creation and a data model that is already initialized both return early, so the
        // report is not rebuilt twice; propertyChanged passes null to bypass the second check and
        // force a rebuild.
        if (isMockCreateNewData()) {
            return;
        }

        if (e != null && e.getSource() instanceof FormDataModel){
            if (((FormDataModel) e.getSource()).isInitialized()){
                return;
            }
        }
        this.updateDimProperty();

        // Loaded rows, sync results and the last visible area are reset before the parent builds
        // the sheet, so the first load treats every row as unloaded.
        removeRefreshRows();
        if (!isReportQueryProcess()) {
            resetHideEmptyRows();
        }

        clearSyncData();
        cacheLastViewArea(null);
        // The analysis form passes 10 as the second argument to setVirtualMode; every other form
        // uses the one-argument form.
        if (isReportAnalysis()) {
            setVirtualMode(true, 10);
        } else {
            setVirtualMode(true);
        }
        hideOrShowMenu();
        super.afterCreateNewData(e);

        // Runs after the parent has built and filled the sheet, because it decides on cell values.
        hideDisableMemberEmptyRowCols();
    }

    /**
     * Hides rows and columns that both belong to a disabled member and hold no value in the value
     * area. A row or column without a disabled member is always kept, and one with a disabled
     * member is kept when any of its cells has a value. Members missing from the model cache are
     * treated as not disabled.
     */
    public void hideDisableMemberEmptyRowCols() {
        IEbSpreadManager spreadManager = getSpreadManager();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getTemplateModel().getModelId());

        if (sheet != null){
            List<List<ECell>> table = sheet.getTable();
            List<ECell> cells = null;
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();
            Set<Integer> rows = new HashSet<>(16);
            Set<Integer> notDisableRows = new HashSet<>(16);
            for (int i = rStart; i < rEnd ; i++) {
                rows.add(i);
                Map<String, CellDimMember> rowDims = ebSpreadManager.getRowpartitionDimMemsByRow(i);
                boolean hasDisableMember = false;
                for (Map.Entry<String, CellDimMember> entry: rowDims.entrySet()) {
                    CellDimMember value = entry.getValue();
                    Member member = modelCache.getMember(entry.getKey(), value.getDimMemberNumber());
                    if (member != null && member.isDisable()){
                        hasDisableMember = true;
                        break;
                    }
                }
                if (hasDisableMember){
                    for (int j = cStart; j < cEnd ; j++) {
                        cells = table.get(i);
                        if (cells!= null && cells.get(j) != null && cells.get(j).getValue() != null) {
                            notDisableRows.add(i);
                            break;
                        }
                    }
                }else {
                    notDisableRows.add(i);
                }
            }
            // The set left is the rows with a disabled member and no data.
            rows.removeAll(notDisableRows);
            getspreadContainer().setRowsVisible(Lists.newArrayList(rows), false);

            Set<Integer> cols = new HashSet<>(16);
            Set<Integer> notDeleteCols = new HashSet<>(16);
            for (int i = cStart; i < cEnd ; i++) {
                cols.add(i);
                Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(i);
                boolean hasDisableMember = false;
                for (Map.Entry<String, CellDimMember> entry: colDims.entrySet()) {
                    CellDimMember value = entry.getValue();
                    Member member = modelCache.getMember(entry.getKey(), value.getDimMemberNumber());
                    if (member != null && member.isDisable()){
                        hasDisableMember = true;
                        break;
                    }
                }
                if (hasDisableMember){
                    for (int j = rStart; j < rEnd ; j++) {
                        cells = table.get(j);
                        if (cells!= null && cells.get(i) != null && cells.get(i).getValue() != null) {
                            notDeleteCols.add(i);
                            break;
                        }
                    }
                }else {
                    notDeleteCols.add(i);
                }
            }
            cols.removeAll(notDeleteCols);
            getspreadContainer().setColumnsVisible(Lists.newArrayList(cols), false);
        }
    }

    /**
     * True only while firstRefreshData runs; refreshCellData checks it to skip caching the spread
     * manager during that first load.
     */
    private boolean isFirstRefreshData = false;

    @Override
    protected void firstRefreshData() {
        isFirstRefreshData = true;
        super.firstRefreshData();
        // After the parent's first refresh, rows 0 to 100 are loaded so the opening screen has
        // values before the client asks for more.
        refreshRows(0, 100);
        isFirstRefreshData = false;

    }

    /**
     * Builds the same nested map the client sends, {"data": {topRow, bottomRow, leftCol,
     * rightCol}}, and feeds it to virtualModelCallBack. The columns are fixed at 0 to 50, and
     * virtualModelCallBack accepts only a LinkedHashMap.
     */
    public void refreshRows(int topRow, int bottomRow){
        Map<String, Map<String, Integer>> dataInfo = new LinkedHashMap<>();
        Map<String, Integer> dataMap = new LinkedHashMap<>();
        dataMap.put("topRow", topRow);
        dataMap.put("bottomRow", bottomRow);
        dataMap.put("leftCol", 0);
        dataMap.put("rightCol", 50);
        dataInfo.put("data", dataMap);
        virtualModelCallBack(dataInfo);
    }

    @Override
    protected void afterResolveStyles() {
        // Enum metric cells collected while styles were resolved become dropdown cells in the
        // view.
        if(getSpreadStyleControlContext()!=null && getSpreadStyleControlContext().getEnumCells().size()>0){
            this.getspreadContainer().setFListCells(getSpreadStyleControlContext().getEnumCells(),true,true);
        }
        if (isReportQueryProcess()){
            applyGroupNodes();
        }
        replaceFormulaCellValue();

    }

    /**
     * Builds tree group markers for the header cells of a report query. Row header cells are
     * scanned over all rows in the columns from the dimension start to the value start, and column
     * header cells over all columns in the header rows. A cell whose "isLeaf" is false becomes a
     * group node (EXPEND when it has none yet, written back to the cell). Leaf cells get a NONE
     * marker only when at least one group node exists. Cells with no "isLeaf" value are ignored.
     */
    public void applyGroupNodes() {
        Set<CellGroupNodeInfo> groupNodeInfos = new HashSet<>(16);
        ISheet sheet = this.getSpreadManager().getEbook().getSheet(0);
        int dRowStart = sheet.getDimRowStart();
        int vRowStart =sheet.getValueAreaRowStart();
        int dColStart = sheet.getDimColStart();
        int vColStart = sheet.getValueAreaColStart();
        int maxRowCount =sheet.getMaxRowCount();
        int maxColCount =sheet.getMaxColumnCount();
        Set<ECell> leafMemberCells = new HashSet<>(16);
        for (int r = 0; r < maxRowCount ; r++) {
            for (int c = dColStart; c < vColStart; c++) {
                ECell eCell = sheet.getECellNotAdd(r, c);
                if (eCell != null) {
                    if (Boolean.FALSE.equals(eCell.getUserObject("isLeaf"))){
                        Integer groupNode = (Integer) eCell.getUserObject("groupNode");
                        // The default is stored on the cell too, so later expand and collapse
                        // handling reads the same state.
                        groupNode = groupNode == null ? GroupNodeTypeEnum.EXPEND.getIndex() : groupNode;
                        Integer level = (Integer) eCell.getUserObject("level");
                        eCell.setUserObject("groupNode",groupNode);
                        groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level));
                    } else if (Boolean.TRUE.equals(eCell.getUserObject("isLeaf"))){
                        leafMemberCells.add(eCell);
                    }
                }
            }
        }

        for (int c = 0; c < maxColCount ; c++) {
            for (int r = dRowStart; r < vRowStart; r++) {
                ECell eCell = sheet.getECellNotAdd(r, c);
                if (eCell != null) {
                    if (Boolean.FALSE.equals(eCell.getUserObject("isLeaf"))){
                        Integer groupNode = (Integer) eCell.getUserObject("groupNode");
                        groupNode = groupNode == null ? GroupNodeTypeEnum.EXPEND.getIndex() : groupNode;
                        Integer level = (Integer) eCell.getUserObject("level");
                        eCell.setUserObject("groupNode",groupNode);
                        groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level));
                    } else if (Boolean.TRUE.equals(eCell.getUserObject("isLeaf"))){
                        leafMemberCells.add(eCell);
                    }
                }
            }
        }

        // Leaf markers carry their level so the client can indent them under their parent node.
        if (groupNodeInfos.size() > 0){
            leafMemberCells.forEach(e ->
                    groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e.getRow(), e.getCol(),
                            GroupNodeTypeEnum.NONE.getIndex(), (Integer) e.getUserObject("level"))));
            this.getSpreadContainer().setGroupColNode(groupNodeInfos);
        }
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }



    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {

        String key = evt.getProperty().getName();
        if (key != null && key.startsWith("ebf7_") && getSpreadManager().getEbook().getSheet(0).isIsdatachanged()) {
            evt.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("数据已改变且未保存，是否先保存数据？", "DynamicReportProcess_1", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("viewdimchange_" + key));
        }
    }







    /**
     * A page member changed on the page panel (not the one the report shows) rebuilds the report on the members
     * of the page panel's fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The mapping goes from F7 field key to dimension number; the page member currently shown
        // for that dimension is compared with the new value's id.
        Map<String, String> mapping = getDimMapping();
        Object member = e.getChangeSet()[0].getNewValue();
        PageViewDimMember shown = mapping == null || getSpreadManager() == null ? null : getSpreadManager().getPageViewDims().get(mapping.get(e.getProperty().getName()));
        if (shown == null || !(member instanceof DynamicObject) || Objects.equals(shown.getId(), ((DynamicObject) member).getLong("id"))) {
            return;
        }
        // Every mapped F7 field with a value goes into the map as dimension number to member id,
        // so the rebuilt report keeps the other page selections too.
        Map<String, Long> pageMembers = new HashMap<>(16);
        mapping.forEach((f7key, dimnumber) -> {
            DynamicObject value = (DynamicObject) getModel().getValue(f7key);
            if (value != null) {
                pageMembers.put(dimnumber, value.getLong("id"));
            }
        });
        // Read once and removed again by beforeSetSpreadJson during the rebuild that
        // afterCreateNewData(null) starts.
        getPageCache().put("defaultDimMember", ObjectSerialUtil.toByteSerialized(pageMembers));
        afterCreateNewData(null);
    }

    /**
     * Switches the display unit. The current unit, or "0" when blank, is compared with the unit
     * digit taken from the toolbar key, and equal units are a no-op. Otherwise the new unit is
     * cached first, the toolbar style refreshed, the loaded currency values rescaled from the old
     * to the new unit and pushed to the view, and formula cells updated.
     */
    public void dataUnitChange(String key) {

        String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
        if (StringUtils.isEmpty(dataunit)) {
            dataunit = "0";
        }
        String changeunit = key.substring(key.length() - 1, key.length());
        if (dataunit.equals(changeunit)) {
            return;
        }
        cacheDataUnit(changeunit);
        refreshBtnUnitStyle();
        refreshDataWhenUnitChange(getSpreadManager().getEbook().getSheet(0), dataunit, changeunit, true);
        TemplateFormulaUtil.getInstance().refreshUnitFormulaCell(getSpreadContainer(), getTemplateModel().getFormulaMap(), changeunit);
    }

    /**
     * Writes the unit into both the cached base info and the template model so that
     * getTemplateBaseInfo and getTemplateModel agree after the next request.
     */
    void cacheDataUnit(String changeunit) {
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if(templateBaseInfo != null){
            templateBaseInfo.setDataunit(changeunit);
            getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        }
        this.getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
        this.cacheTemplateModel();
    }

    /**
     * Factory hook so subclasses can supply their own query object; it gets the rows already
     * loaded and the members to query.
     */
    protected OlapQuerySync newOlapQuerySnc(OlapQuerySync.ViewArea viewArea,  Map<String, Set<CellDimMember>> alldimensionWithMembers){
        return new OlapQuerySync(this.getTemplateModel(), this.getSpreadManager(), getspreadContainer(), this.getView().getPageId(), viewArea, this.getRefreshedRows(), alldimensionWithMembers, this.getModelCacheHelper());
    }

    /**
     * Loads OLAP values for a view area when some of its rows are still unloaded.
     * getAllDimensionMembers also sets allDataIsRefresh, and a true value, or a null member map,
     * means nothing to do. The query carries the report id, process, business rules and the
     * rule-execution flag. The area is then marked loaded, and the manager is cached except during
     * the first refresh. A background load of the remaining rows can follow.
     */
    protected void refreshCellData(boolean isSave, OlapQuerySync.ViewArea viewArea, boolean needASyncRefreshData) {
        if (viewArea == null) {
            return;
        }
        Map<String, Set<CellDimMember>> alldimensionWithMembers = this.getAllDimensionMembers(viewArea);
        if (!this.allDataIsRefresh && alldimensionWithMembers != null) {
            OlapQuerySync olapQuerySync = this.newOlapQuerySnc(viewArea, alldimensionWithMembers);
            olapQuerySync.setRptEntityId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
            olapQuerySync.setProcessId(getTaskProcessId());
            olapQuerySync.setProcessType(getProcessType());
            Set<Long> bizRuleSet = getBizRules();
            if (bizRuleSet != null && bizRuleSet.size() > 0) {
                olapQuerySync.setBizRules(bizRuleSet);
            }
            olapQuerySync.setIsRuleExecution(isRuleExecution());
            olapQuerySync.refreshCellData(false);
            // Marking the area loaded here is what makes later scroll callbacks over the same rows
            // return early.
            this.cacheRefreshRows(viewArea);
            if(!isFirstRefreshData) {
                this.cacheSpreadManager();
            }
            if (needASyncRefreshData) {
                aSyncRefreshCellData(isSave);
            }
            hideOrShowMenu();
            return;
        }
        return;
    }

    /**
     * Starts a background load of all rows not yet loaded. The thread name, built from the
     * template number and the current time, is stored as "currentThread". The thread compares its
     * own name with that entry and stops when a newer start has replaced it.
     */
    private void aSyncRefreshCellData(boolean isSave) {
        String threadname =String.valueOf(this.getTemplateModel().getTemplateBaseInfo().getNumber()+TimeServiceHelper.now());
        Thread thread = new ReportTherad(isSave,this.getTemplateModel(), this.getSpreadManager(), this.getView().getPageId(), this.getspreadContainer(), this.getRefreshedRows(),threadname);
        ThreadPools.executeOnceIncludeRequestContext(threadname,thread);
        this.getPageCache().put("currentThread",threadname);
        logger.info("动态报表后台刷数线程启动"+threadname);
    }

    /**
     * Shared flag written by getAllDimensionMembers and read by refreshCellData right after it.
     */
    protected boolean allDataIsRefresh = true;

    /**
     * Collects, per row and column dimension, the members needed to load the unloaded rows of an
     * area. The end row is inclusive. When there is no view, every row counts as unloaded. Rows
     * without partition members are skipped. The i-th row member of each row goes into the i-th
     * row set, and every value-area column adds its members to the column sets. Returns null when
     * nothing needs loading or no sheet exists, and an empty map when the area is null.
     */
    public Map<String, Set<CellDimMember>> getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {
        allDataIsRefresh = true;
        if (viewArea == null) {
            return new HashMap<>(16);
        }
        IEbSpreadManager ebspreadManager = this.getSpreadManager();
        ISheet sheet = null;
        if (ebspreadManager == null || ebspreadManager.getEbook() == null || (sheet =ebspreadManager.getEbook().getSheet(0)) == null) {
            return null;
        }
        List<String> row_dimnums = ebspreadManager.getRowpartitionDims();
        List<String> col_dimnums = ebspreadManager.getColpartitionDims();
        List<Set<CellDimMember>> rowdimMems =new ArrayList<>(16);
        List<Set<CellDimMember>> coldimMems =new ArrayList<>(16);
        row_dimnums.forEach(e -> rowdimMems.add(new HashSet(16)));
        col_dimnums.forEach(e -> coldimMems.add(new HashSet(16)));

            // Example: for rows 5 to 7 with row 6 already loaded and row dimensions [Entity,
            // Account], the Entity set holds the entity members of rows 5 and 7 only.
            for (int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); row++) {
                if (this.getView() == null || !this.getRefreshedRows().contains(row)) {
                    List<CellDimMember> row_dimMembers = ebspreadManager.getRowpartitionDimMems().get(row);
                    if (row_dimMembers == null || row_dimMembers.size() == 0) {
                        continue;
                    }
                    allDataIsRefresh = false;
                    for (int i = 0; i < row_dimMembers.size(); i++) {
                        rowdimMems.get(i).add(row_dimMembers.get(i));
                    }
                    // The column sets are the same for every row; the sets drop the duplicates.
                    for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                        List<CellDimMember> col_dimMembers  = ebspreadManager.getColpartitionDimMems().get(col);
                        if (col_dimMembers == null || col_dimMembers.size() == 0) {
                            continue;
                        }
                        for (int i = 0; i < col_dimMembers.size(); i++) {
                            coldimMems.get(i).add(col_dimMembers.get(i));
                        }
                    }
                }
            }
        if (allDataIsRefresh) {
            return null;
        }
        Map<String, Set<CellDimMember>> alldimensionWithMembers = new HashMap<>(16);
        for (int i = 0; i < row_dimnums.size(); i++) {
            alldimensionWithMembers.put(row_dimnums.get(i), rowdimMems.get(i));
        }
        for (int i = 0; i < col_dimnums.size(); i++) {
            alldimensionWithMembers.put(col_dimnums.get(i), coldimMems.get(i));
        }
        logger.info("spreadManager allDimWithMems: "+ SerializationUtils.toJsonString(ebspreadManager.getAlldimensionWithMembers()));
        // Dimensions not on rows or columns, such as page dimensions, take the manager's full
        // member sets. computeIfAbsent keeps the narrowed row and column sets already present.
        Map<String, Set<String>> alldimensionWithMembers_str = (Map<String, Set<String>>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(ebspreadManager.getAlldimensionWithMembers()));
        for(Map.Entry<String, Set<String>> entry : alldimensionWithMembers_str.entrySet()){
            alldimensionWithMembers.computeIfAbsent(entry.getKey(), f -> this.toSetCellDimMember(entry.getValue()));
        }
        logger.info("alldimensionWithMembers: "+SerializationUtils.toJsonString(alldimensionWithMembers));
        return alldimensionWithMembers;
    }

    /**
     * Wraps member numbers as CellDimMember values. A null input gives null, and computeIfAbsent
     * then adds no entry for that dimension.
     */
    private Set<CellDimMember> toSetCellDimMember(Set<String> origin) {
        if (origin != null){
            Set<CellDimMember> target = new HashSet<>(origin.size());
            origin.forEach(e -> target.add(new CellDimMember(e)));
            return target;
        }
        return null;
    }

    /**
     * Empty hook called with the save flag and members before a refresh; subclasses may override
     * it.
     */
    protected void beforeRefreshCellData(boolean isSave, Map<String, Set<String>> alldimensionWithMembers){
    }

    /**
     * Lock controllers run in the order added: page and cell non-leaf locks, dimension relations,
     * rolling, data locks, adjustment, actual-change leaves, and last the approval lock.
     */
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
        spreadLockControls.add(new PageViewDimNoLeafController());
        spreadLockControls.add(new NoLeafCellLockController());
        spreadLockControls.add(new DimRelationLockController(getView()));
        spreadLockControls.add(new RollCellLockController());
        spreadLockControls.add(new DataLockCellLockController());
        spreadLockControls.add(new AdjustDecomposeCellLockController());
        spreadLockControls.add(new ActualChangesLeafCellLockController());

        // The approval lock needs a report process id, taken from "curProcessId" or else
        // "current_report_id".
        String reportProcessId = getPageCache().get("curProcessId");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(reportProcessId)) {
            reportProcessId = getPageCache().get("current_report_id");
        }
        // When that process fails the status check and an entity is chosen on the page panel, an
        // id is looked up for the same model, template and entity. The budget period, version and
        // data type come from the current process. A result of "0" means none was found, and a
        // second lookup is tried.
        if (!ReportProcessUtil.checkReportProcessStatus(IDUtils.toLong(reportProcessId))) {
            if (this.getSpreadManager() != null && this.getSpreadManager().getPageViewDims() != null
                    && this.getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber()) != null) {
                Map<String, PageViewDimMember> pageViewDims = this.getSpreadManager().getPageViewDims();
                if ( pageViewDims != null && pageViewDims.get(SysDimensionEnum.Entity.getNumber()) != null) {
                    PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Entity.getNumber());
                    if (pageViewDimMember != null) {
                        Map<String, Long> map = ReportProcessUtil.getDimensionIdByReportProcess(IDUtils.toLong(reportProcessId));
                        reportProcessId = String.valueOf(ReportProcessUtil.getReportProcessId(this.getTemplateModel().getModelId(), this.getTemplateModel().getTemplateBaseInfo().getId(), pageViewDimMember.getNumber(),
                                map.get(SysDimensionEnum.BudgetPeriod.getNumber()), map.get(SysDimensionEnum.Version.getNumber()),
                                map.get(SysDimensionEnum.DataType.getNumber()), this.getSpreadManager().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber())));
                        if (kd.bos.dataentity.utils.StringUtils.equals(reportProcessId, "0")) {
                            reportProcessId = String.valueOf(ReportProcessUtil.checkVimReportProcessStatus(this.getTemplateModel().getModelId(), this.getTemplateModel().getTemplateBaseInfo().getId(), pageViewDimMember.getNumber(),
                                    map.get(SysDimensionEnum.BudgetPeriod.getNumber()), map.get(SysDimensionEnum.Version.getNumber()),
                                    map.get(SysDimensionEnum.DataType.getNumber()), this.getSpreadManager().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber())));
                        }
                    }
                }
            }
        }
        spreadLockControls.add(new ApproveNeedLockCellController(reportProcessId,this.getView()));
    }

    /**
     * Any app id other than the EB or BGM app numbers (compared ignoring case) is replaced by the
     * BGM number.
     */
    public String getBizAppId() {
        String appID = this.getView().getFormShowParameter().getAppId();
        if(!ApplicationTypeEnum.EB.getAppnum().equalsIgnoreCase(appID) && !ApplicationTypeEnum.BGM.getAppnum().equalsIgnoreCase(appID)) {
            appID = ApplicationTypeEnum.BGM.getAppnum();
        }
        return appID;
    }

    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {
        // The list is cleared first, so only the controllers added here apply; a report query uses
        // the metric style alone.
        spreadStyleControls.clear();
        if (this.isReportQueryProcess()) {
            spreadStyleControls.add(new SheetMetricDimStyleController());
        } else {
            spreadStyleControls.add(new SheetMetricDimStyleController());
            spreadStyleControls.add(new SheetRowColWidthController());
            spreadStyleControls.add(new ColDimCenterController());
            spreadStyleControls.add(new EnumMetricCellController());
            spreadStyleControls.add(new CellMarkerForAdjustDataColorController());
        }
    }

    @Override
    protected void beforeSetSpreadJson() {
        super.beforeSetSpreadJson();
        // The cached default members, written by propertyChanged, are used once and removed, so a
        // later rebuild does not reapply them.
        String serial = getPageCache().get("defaultDimMember");
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(serial)){
            this.defaultDimMember = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serial);
            getPageCache().remove("defaultDimMember");
        } else if (this.defaultDimMember == null && getView().getFormShowParameter().getCustomParam("defaultmember") != null) {
            // A page opened from a drill-through starts on the drilled cell's members (dimension number to member number).
            Map<String, String> defaultmember = getView().getFormShowParameter().getCustomParam("defaultmember");
            this.defaultDimMember = new HashMap<>(16);
            // Member numbers are turned into ids through the model cache; a number the cache
            // cannot find fails here.
            defaultmember.forEach((dimnumber, number) -> this.defaultDimMember.put(dimnumber, getModelCacheHelper().getMember(dimnumber, number).getId()));
        }
    }

    protected String getDataUnit() {
        // Trimmed so that the comparison with the background sync unit in senSyncDataIntoView
        // matches despite padding.
        return this.getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
    }

    protected SpreadLockContext getSpreadContext() {
        return new SpreadLockContext(this.getSpreadManager(), this.getTemplateModel());
    }

    /**
     * Redraws the page panel without locking page members and without showing hidden dimensions;
     * it passes this plugin's default members, filters, permission flag and drill-through key.
     */
    protected void rebuildPageView(){
        ITemplateModel templateModel = this.getTemplateModel();
        setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(this.getView(), templateModel, this.getSpreadManager());
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setNeedCheckPerm(this.needCheckPerm);
        pageViewPanelDraw.setShowHideDim(false);
        pageViewPanelDraw.setDefaultDimMember(this.defaultDimMember);
        pageViewPanelDraw.setExtraQfilter(this.extraQfilter);
        pageViewPanelDraw.setDrillthrough_key(this.getDrillthrough_key());
        pageViewPanelDraw.build();
    }

    @Override
    public String getSpreadKey() {
        // Control key of the spreadsheet; initialize binds its container to this key.
        return "report";
    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        super.cellValueUpdate(cellValueEvent);
        MetricCellDimMember metricCellDimMember = getMetricMemberByCell(cellValueEvent.getCell());
        if (metricCellDimMember == null) {
            return;
        }
        String datatype = String.valueOf(metricCellDimMember.getDatatype());
        boolean changed = false;
        if (MetricDataTypeEnum.DATE.getIndex().equals(datatype)) {
            changed = checkDataIsDate(cellValueEvent);
        } else if (MetricDataTypeEnum.RATE.getIndex().equals(datatype)
                || MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype)
                || MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype)) {
            changed = checkDataIsDouble(cellValueEvent);
        } else if (MetricDataTypeEnum.ENUM.getIndex().equals(datatype)) {
            if (checkEnumValueIsValid(metricCellDimMember.getDimMemberNumber(), String.valueOf(cellValueEvent.getNewValue()))) {
                changed = true;
            } else {
                cellValueEvent.setSetValueNull(true);
            }
        }
        if (changed) {
            this.getSpreadManager().getEbook().getSheet(0).setIsdatachanged(true);
            if (isApproveBill()){
                ECell cell = cellValueEvent.getCell();
                this.cacheUpdateMembersKey(cell.getRow(),cell.getCol(),cellValueEvent.getOldValue(),cellValueEvent.getNewValue());
            }
        }
    }

    /**
     * The metric member is looked up on the cell's column first and on its row only when the
     * column has none; the result is null when neither has a metric.
     */
    private MetricCellDimMember getMetricMemberByCell(ECell cell) {
        MetricCellDimMember metricCellDimMember = null;
        for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry :
                this.getSpreadManager().getColpartitionDimMemsByCol(cell.getCol()).entrySet()) {
            CellDimMember dimMember = stringCellDimMemberEntry.getValue();
            if (dimMember.isMetric()) {
                metricCellDimMember = MetricCellDimMember.class.cast(dimMember);
                break;
            }
        }
        if (metricCellDimMember == null) {
            for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry :
                    this.getSpreadManager().getRowpartitionDimMemsByRow(cell.getRow()).entrySet()) {
                CellDimMember dimMember = stringCellDimMemberEntry.getValue();
                if (dimMember.isMetric()) {
                    metricCellDimMember = MetricCellDimMember.class.cast(dimMember);
                    break;
                }
            }
        }
        return metricCellDimMember;
    }

    /**
     * Structural and comment items are hidden from the context menu, so the user cannot insert,
     * delete, sort, comment on, hide or unhide rows, columns or sheets here.
     */
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        return Lists.newArrayList(
                ContextMenuItemsEnum.CLEARCONTENTS,
                ContextMenuItemsEnum.INSERTROWS,
                ContextMenuItemsEnum.INSERTCOLUMNS,
                ContextMenuItemsEnum.INSERTROWMANY,
                ContextMenuItemsEnum.INSERTFLOATROWS,
                ContextMenuItemsEnum.INSERTCOLUMNMANY,
                ContextMenuItemsEnum.DELETEROWS,
                ContextMenuItemsEnum.DELETECOLUMNS,
                ContextMenuItemsEnum.INSERTSHEET,
                ContextMenuItemsEnum.DELETESHEET,
                ContextMenuItemsEnum.SORT,
                ContextMenuItemsEnum.SLICERSORTASCEND,
                ContextMenuItemsEnum.SLICERSORTDESCEND,
                ContextMenuItemsEnum.INSERTCOMMENT,
                ContextMenuItemsEnum.RICHTEXT,
                ContextMenuItemsEnum.EDITCOMMENT,
                ContextMenuItemsEnum.DELETECOMMENT,
                ContextMenuItemsEnum.TOGGLECOMMENT,
                ContextMenuItemsEnum.HIDEROWS,
                ContextMenuItemsEnum.UNHIDEROWS,
                ContextMenuItemsEnum.HIDECOLUMNS,
                ContextMenuItemsEnum.UNHIDECOLUMNS,
                ContextMenuItemsEnum.HIDESHEET,
                ContextMenuItemsEnum.UNHIDESHEET,
                ContextMenuItemsEnum.REMOVESLICER
                );
    }

    /**
     * Formatting, locking, merging, freezing and upload items are hidden from the spread toolbar.
     */
    protected List<ToolBarItemsEnum> getHideToolBarItems() {
        return Lists.newArrayList(
                ToolBarItemsEnum.FONTSTYLE,
                ToolBarItemsEnum.FONTDECORATION,
                ToolBarItemsEnum.FOREANDBACKCOLOR,
                ToolBarItemsEnum.CELLSBORDER,
                ToolBarItemsEnum.CLEARCELLS,
                ToolBarItemsEnum.CELLSFORMAT,
                ToolBarItemsEnum.WORDWRAP,
                ToolBarItemsEnum.TEXTALIGN,
                ToolBarItemsEnum.TEXTINDENT,
                ToolBarItemsEnum.LOCKCELLS,
                ToolBarItemsEnum.MERGECELLS,
                ToolBarItemsEnum.DATAVALIDATION,
                ToolBarItemsEnum.INSERTROWANDCOL,
                ToolBarItemsEnum.FROZENSHEETS,
                ToolBarItemsEnum.SWITCHVIEW,
                ToolBarItemsEnum.UPLOADFILE,
                ToolBarItemsEnum.VERTICALALIGN
                );
    }

    /**
     * Returns a one-element list with the metric column index, or null when the layout has no
     * metric column.
     */
    protected List<Integer> getHideMetricColIndex() {
        Integer metricColIndex = this.getSpreadManager().getMetricColIndex();
        if (metricColIndex != null) {
            List<Integer> indexList = new ArrayList<>(1);
            indexList.add(metricColIndex);
            return indexList;
        }
        return null;
    }

    /**
     * Returns a one-element list with the metric row index, or null when there is none.
     */
    protected List<Integer> getHideMetricRowIndex() {
        Integer metricRowIndex = this.getSpreadManager().getMetricRowIndex();
        if (metricRowIndex != null) {
            List<Integer> indexList = new ArrayList<>(1);
            indexList.add(metricRowIndex);
            return indexList;
        }
        return null;
    }


    /**
     * Rebuilds the layout with member numbers and metric numbers both turned off, then applies
     * indentation before storing the manager.
     */
    protected void rebuildSpreadReportView(){
        IEbSpreadManager ebSpreadManager =buildSpreadManager(false, false);
        this.dealCellsIndent(ebSpreadManager);
        this.setEbSpreadManager(ebSpreadManager);
    }

    @Override
    protected void beforeResolveStyles() {

            // A report query uses plain cell styles. Other forms add the titles of row and column
            // dimensions, looked up from dimension properties by dimension number.
            if (this.isReportQueryProcess()) {
                setCellStyles();
            } else {
                super.beforeResolveStyles();
                Map<String, List<String>> rowColDimMemsMap = TemplateHelper.getRowColDimMemsMap(templateModel);
                List<String> rowColDims = rowColDimMemsMap.keySet().stream().collect(Collectors.toList());
                Map<String, List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(templateModel.getModelId(), rowColDims);
                setTitleDimName(propertyMap);
            }
    }

    /**
     * Creates an empty manager bound to the template model, with one sheet named "Sheet1";
     * expandNode relocks the sheet by that name.
     */
    protected void initSpreadManager() {
        ITemplateModel templateModel =getTemplateModel();
        EbSpreadManager ebSpreadManager = new EbSpreadManager();
		ebSpreadManager.initModelObj(templateModel);
		ebSpreadManager.setApproveBillDimMembers(this.approveBillDimMembers);
        IEBook ieBook = new EBook(new String[]{"Sheet1"});
        ebSpreadManager.setEbook(ieBook);
        ieBook.getSheet(0).setStyleCell(true);
        
		// A report query skips merged cells and indents and uses a default column width of 150.
		if(this.isReportQueryProcess()) {
			ebSpreadManager.setNeedMergeCells(false);
			ebSpreadManager.setNeedHandleIndents(false);
			Map<String,Object> sheetDefaults = Maps.newHashMapWithExpectedSize(1);
			sheetDefaults.put("colWidth", String.valueOf(150));
	        ieBook.getSheet(0).setSheetDefaults(sheetDefaults);
		}
        this.setEbSpreadManager(ebSpreadManager);
    }

    /**
     * Applies the display flags to the current manager. The report layout is built only when the
     * partition setting has both row and column partitions; otherwise the manager is returned
     * unchanged.
     */
    private IEbSpreadManager buildSpreadManager(boolean isshowdimnumber, boolean isshowmetricnumber){
        IEbSpreadManager spreadManager = super.getSpreadManager();
        spreadManager.setShowNumber(isshowdimnumber);
        spreadManager.setShowMetricNumber(isshowmetricnumber);
        if (templateModel.getPartitionSetting() != null && templateModel.getPartitionSetting().getRowPartition().size() > 0 &&
                templateModel.getPartitionSetting().getColPartition().size() > 0) {
            setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
            getSpreadManager().buildReportManager(templateModel);
        }
        return spreadManager;
    }


    /**
     * 更改单位，重新给单元格赋值。
     *
     * @param sheet
     * @param oldunit
     * @param newunit
     */
    private void refreshDataWhenUnitChange(ISheet sheet, String oldunit, String newunit, boolean needSendToView) {
        // Factor is 10^new divided by 10^old. For example, old "0" and new "4" give 10000, and a
        // value of 123456 is shown as 12.3456. Both powers are powers of ten, so the exact
        // divisions always terminate.
        BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(newunit))
                .divide(BigDecimal.TEN.pow(Integer.parseInt(oldunit)));
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        List<Map<String, Object>> parameters = new ArrayList<>(16);
        boolean isMetricInPageView = false;
        String metricDataType = null;
        // With the metric on the page panel, one data type applies to the whole sheet; otherwise
        // it is found per cell.
        PageViewDimMember pageViewMetric = ebSpreadManager.getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if (pageViewMetric != null && ebSpreadManager.getMetricDatatypeMap() != null) {
            metricDataType = String.valueOf(ebSpreadManager.getMetricDatatypeMap().get(pageViewMetric.getNumber()));
            isMetricInPageView = true;
        }
        for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
            Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(row);
            if (rowdims == null || rowdims.size() == 0) {
                continue;
            }
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);
                if (coldims == null || coldims.size() == 0) {
                    continue;
                }
                // Column members are read after row members, so a metric on the column decides the
                // type when both sides carry one.
                if (!isMetricInPageView) {
                    metricDataType = null;
                    for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry:rowdims.entrySet()) {
                        CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                        if (cellDimMember instanceof MetricCellDimMember) {
                            metricDataType = String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
                        }
                    }
                    for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry:coldims.entrySet()) {
                        CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                        if (cellDimMember instanceof MetricCellDimMember) {
                            metricDataType = String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
                        }
                    }
                }
                ECell cell = sheet.getECellNotAdd(row, col);
                if (cell != null) {
                    Object value = cell.getValue();
                    if (value != null) {
                        // Only currency values of type Long or BigDecimal are rescaled; other
                        // values are written back unchanged.
                        if (MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)) {
                            if (value instanceof Long) {
                                value = new BigDecimal(((Long) value).longValue()).divide(changebigdecimal);
                            } else if (value instanceof BigDecimal) {
                                value = ((BigDecimal) value).divide(changebigdecimal);
                            }
                        }
                    }
                    cell.setValue(value);
                    if (needSendToView) {
                        Map<String, Object> valMap = new HashMap<>(16);
                        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), row);
                        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), col);
                        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
                        parameters.add(valMap);
                    }
                }
            }
        }
        // The sync sheet from the background thread calls this with needSendToView false, so only
        // its stored values change and nothing is sent to the view.
        if (needSendToView) {
            getspreadContainer().updateCellValue(parameters);
            this.cacheSpreadManager();
        }
    }

    @Override
    public boolean beginSaveReportData() {
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        try {
            Map<String, String> pageViewMemberMap = new HashMap<>(16);
            for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
                if (!pageviewdim.getValue().isIsleaf()) {
                    // 如果有非叶子维度，则不允许保存。
                    getSpreadManager().getEbook().getSheet(0).setIsdatachanged(false);
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DynamicReportProcess_7", "epm-eb-formplugin", new Object[0]));
                    return true;
                }
                pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
            }
            doSaveReportData(pageViewMemberMap);
            BgTemplate bgTemplate=getTemplateBaseInfo();
            writeLog(ResManager.loadKDString("报表保存","DynamicReportProcess_8", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadResFormat("报表%1保存成功","DynamicReportProcess_9", "epm-eb-formplugin", new Object[]{bgTemplate==null?"":bgTemplate.getName()})
            );
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","DynamicReportProcess_7", "epm-eb-formplugin", new Object[0]));
            return true;
        } catch (Exception e) {
            logger.error(e);
            writeLog(ResManager.loadKDString("报表保存","DynamicReportProcess_8", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("Olap保存失败","DynamicReportProcess_10", "epm-eb-formplugin", new Object[0])
            );
            throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1","DynamicReportProcess_11_repair", "epm-eb-formplugin", new Object[]{ThrowableHelper.getMessage(e)}));
        }
    }

    /**
     * 保存数据
     */
    public boolean doSaveReportData(Map<String, String> pageViewMemberMap) {
        String dataunit = this.getTemplateModel().getTemplateBaseInfo().getDataunit();
        BigDecimal unit = null;
        if (StringUtils.isNotEmpty(dataunit) && !"0".equals(dataunit)) {
            // Unit "0" or blank leaves unit null, and values are saved as shown.
            unit = BigDecimal.TEN.pow(Integer.parseInt(dataunit));
        }
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        Long modelId = ebSpreadManager.getModelobj().getId();
        Long datasetId = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
        Long currentOrgId = IDUtils.toLong(this.getPageCache().get("current_org"));
        Long templateId = this.getTemplateModel().getTemplateBaseInfo().getId();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        List<BGCell> cells = new LinkedList<>();
        for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
            Map<String,CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(row);
            if (rowdims == null || rowdims.size() == 0) {
                continue;
            }
            for (int col = sheet.getValueAreaColStart(); col <= sheet.getRealMaxCols(); col++) {
                Map<String,CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);
                if (coldims == null || coldims.size() == 0) {
                    continue;
                }
                ECell cell = sheet.getECellNotAdd(row, col);
                // Deletion marks are stored as row, separator and column joined into one string.
                boolean isdelete = ebSpreadManager.getToDeleteData().contains(row + ebSpreadManager.getDeleteSepar() + col);
                if (!isdelete) {
                    if (cell == null || cell.getValue() == null) {
                        continue;
                    }
                }
                // Each save cell starts from its own copy of the page members, so the row and
                // column members put into it do not leak into other cells.
                BGCell data = new BGCell(new HashMap(pageViewMemberMap));
                String metricDataType = null;
                boolean isleaf = true;
                for (Map.Entry<String,CellDimMember> stringCellDimMemberEntry:rowdims.entrySet()) {
                    CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                    if (!cellDimMember.isIsleaf()) {
                        isleaf = false;
                        break;
                    }
                    if (cellDimMember instanceof MetricCellDimMember) {
                        metricDataType =String.valueOf(((MetricCellDimMember)cellDimMember).getDatatype());
                    }
                    data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
                }
                for (Map.Entry<String,CellDimMember> stringCellDimMemberEntry:coldims.entrySet()) {
                    CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                    if (!cellDimMember.isIsleaf()) {
                        isleaf = false;
                        break;
                    }
                    if (cellDimMember instanceof MetricCellDimMember) {
                        metricDataType =String.valueOf(((MetricCellDimMember)cellDimMember).getDatatype());
                    }
                    data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
                }
                if (!isleaf) {
                    continue;
                }


                Object value = cell != null ? cell.getValue() : null;
                if (value != null && value instanceof BigDecimal && StringUtils.isNotEmpty(dataunit)
                        && MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)) {
                    if ("0".equals(dataunit) || unit == null) {
                        // 不用转换
                    } else {
                        value =((BigDecimal)value).multiply(unit);
                    }
                }
                data.setValue(value);
                if (cell != null) {
                    // The "ut" user object is the stamp from when the value was loaded, passed
                    // along with the save.
                    data.setUpdateTime(IDUtils.toLong(cell.getUserObject("ut")));
                }
                cells.add(data);
            }
        }
        putInSaveDataContext();
        // getCells lets subclasses adjust the list just before the OLAP save; with no cells the
        // service is not called.
        if (!cells.isEmpty()) {
            getCells(cells);
            OlapReportService.getInstance().reportSave(new RuleTemplateInfo(modelId,templateId,currentOrgId,ebSpreadManager.getAlldimensionWithMembers()), new SaveRequest(modelId, datasetId, cells));
        }
        // Deletion marks and the dirty flag are cleared even when nothing was sent.
        getSpreadManager().getToDeleteData().clear();
        getSpreadManager().getEbook().getSheet(0).setIsdatachanged(false);
        return true;
    }

    /**
     * Empty hook; subclasses may change the cells about to be saved.
     */
    protected void getCells(List<BGCell> cells) {
    }


    @Override
    public void virtualModelCallBack(Object dataInfo) {
        try {
            // Both the client payload and refreshRows build a LinkedHashMap; any other payload is
            // ignored.
            if (dataInfo instanceof LinkedHashMap) {
                if (this.getSpreadManager() == null) {
                    return;
                }
                ISheet syncSheetValue = this.getSyncSheetValue();
                if (syncSheetValue == null) {
                    LinkedHashMap<String, Integer> data = null;
                    data = (LinkedHashMap<String, Integer>) ((LinkedHashMap) dataInfo).get("data");
                    OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(data.get("topRow"), data.get("bottomRow"), data.get("leftCol"), data.get("rightCol"));
                    // The area is cached before the loaded check, so a later save refreshes
                    // exactly what the user last saw.
                    cacheLastViewArea(viewArea);
                    if (isViewDataRefreshed(viewArea)) {
                        return;
                    }
                    if (this.getSpreadManager() == null) {
                        return;
                    }
                    refreshCellData(false, viewAreaToRefresh(viewArea), false);

                } else {
                    senSyncDataIntoView(syncSheetValue, this.getSyncSheetUnit());
                }
                Long taskProId = getProcessId();
                if(ProcessTypeEnum.REPORT.getNumber().equals(getProcessType())) {
                	taskProId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
                }
                if(IDUtils.isNotNull(taskProId)) {
                	String pageMembersKey = this.getPageMembersKey();
                	setTaskAttachementTag(taskProId,pageMembersKey);
                }
                return;
            }
        } catch (Exception ex) {
            logger.error(ex);
            if (ex instanceof KDBizException) {
                KDBizException _ex = (KDBizException) ex;
                String errorCode = _ex.getErrorCode().getCode();
                // Business errors with an "EB04" code show their own message; other errors show
                // the text that ThrowableHelper extracts.
                if (errorCode != null && errorCode.startsWith("EB04")) {
                    this.getView().showErrorNotification(ex.getMessage());
                    return;
                }
                this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
                return;
            }
            this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
            return;
        }

    }

    /**
     * Merges the background thread's sheet into the current one. Its values are first converted
     * when they were loaded under a different unit. Only rows not yet loaded in the foreground are
     * copied, so edits already on screen are kept. Afterwards the whole value area counts as
     * loaded, the sync data is cleared, a finished flag is set and virtual mode is turned off,
     * since all data is now local.
     */
    private void senSyncDataIntoView(ISheet syncSheetValue, String syncSheetUnit) {
        if (!this.getDataUnit().equals(syncSheetUnit)) {
            this.refreshDataWhenUnitChange(syncSheetValue, syncSheetUnit, this.getDataUnit(), false);
        }
        ISheet now_sheet = this.getSpreadManager().getEbook().getSheet(0);
        Set<Integer> refreshRows = this.getRefreshedRows();
        List<Map<String, Object>> parameters = new ArrayList<>(16);
        for (int row = now_sheet.getValueAreaRowStart(); row < now_sheet.getRealMaxRows(); row++) {
            if (!refreshRows.contains(row)) {
                now_sheet.setRow(row, syncSheetValue.getRow(row));
                for (int col = now_sheet.getValueAreaColStart(); col < now_sheet.getRealMaxCols(); col++) {
                    ECell sync_cell = syncSheetValue.getECellNotAdd(row, col);
                    if (sync_cell != null && sync_cell.getValue() != null) {
                        packageCells(parameters, sync_cell);
                    }
                }
            }
        }
        this.cacheRefreshRows(new OlapQuerySync.ViewArea(now_sheet.getValueAreaRowStart(), now_sheet.getRealMaxRows(), now_sheet.getValueAreaColStart(), now_sheet.getRealMaxCols(), now_sheet));
        this.cacheSpreadManager();
        this.clearSyncData();
        syncAllDataFinished();
        setVirtualMode(false);
        if (parameters.size() > 0) {
            getspreadContainer().updateCellValue(parameters);
        }
    }

    private void syncAllDataFinished() {
        // Flag in the page cache, with value "1", that the full background load has been merged.
        this.getPageCache().put("syncAllDataFinished","1");
    }


    /**
     * Appends one entry in the row, column and value format expected by updateCellValue.
     */
    private void packageCells(List<Map<String, Object>> parameters, ECell cell) {
        Map<String, Object> valMap = new HashMap<>(3);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
        parameters.add(valMap);
    }

    @Override
    public ITemplateModel getTemplateModel() {
        if (templateModel != null) {
            return templateModel;
        }
        String template = this.getPageCache().get("TemplateModel");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(template)) {
            template = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
        }
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(template)) {
            templateModel = TemplateFactory.buildTemplateModel();
        } else {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(template);

            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(getCurrentEntityViewId())) {
                long currentEntityViewId = Long.parseLong(getCurrentEntityViewId());
                Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream().filter(entry -> SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())).findFirst();
                if (currentEntityViewId > 0L && optional.isPresent()) {
                    templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), currentEntityViewId);
                }
            }
        }
        // A missing business model is filled from the dataset through the model cache before the
        // base info is attached.
        if (!this.isReportQueryProcess() || (templateModel != null && templateModel.getTemplateBaseInfo() == null)) {
            BgTemplate templateBaseInfo = this.getTemplateBaseInfo();
            if (templateBaseInfo != null) {
                if (templateBaseInfo.getBizModel() == null && templateBaseInfo.getDatasetID() != null) {
                    Long bizModelId = this.getModelCacheHelper().getBusModelByDataSet(templateBaseInfo.getDatasetID());
                    templateBaseInfo.setBizModel(bizModelId);
                }
                templateModel.setTemplateBaseInfo(templateBaseInfo);
            }
        }
        this.setTemplatePageEntity(templateModel);
        return templateModel;
    }

    @Override
    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    /**
     * Reads the base info from "bgtemplate_info" in the page cache, else from the form parameter
     * of the same name; null when neither is present.
     */
    private BgTemplate getTemplateBaseInfo() {
        BgTemplate baseInfo = null;
        String templateinfo = this.getPageCache().get("bgtemplate_info");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(templateinfo)) {
            templateinfo = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(templateinfo)) {
            baseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo);
        }
        return baseInfo;
    }

    /**
     * Writes the model and its base info under the keys that getTemplateModel and
     * getTemplateBaseInfo read first; the model field must already be loaded.
     */
    public void cacheTemplateModel() {
        this.getPageCache()
                .put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
    }

    /**
     * Throws when the dataset's dimension count differs from the number of dimensions the manager
     * holds members for; itemClick calls it before saving so that no partial save starts. Does
     * nothing when there is no manager or model object.
     */
    private void checkDimensionNumber() {
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        if(ebSpreadManager == null || ebSpreadManager.getModelobj() == null) {
            return;
        }
        Long modelId = ebSpreadManager.getModelobj().getId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dims = modelCacheHelper.getDimensionList(getTemplateModel().getTemplateBaseInfo().getDatasetID());
        if (dims == null || dims.size() != ebSpreadManager.getAlldimensionWithMembers().size()) {
            throw new KDBizException(ResManager.loadKDString("当前报表的维度数量和实际数量不符，请重新修改模板", "DynamicReportProcess_14", "epm-eb-formplugin",
                    new Object[0]));
        }
    }

	@Override
	public Map<String, Long> getDefaultDimMember() {
		return this.defaultDimMember;
	}

	@Override
	public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
		this.defaultDimMember = defaultDimMember;
		if(this.defaultDimMember != null) {
			Long defaultOrgId = defaultDimMember.get(SysDimensionEnum.Entity.getNumber());
			if (Objects.nonNull(defaultOrgId)) {
			    getPageCache().put("defaultEntityId", String.valueOf(defaultOrgId));
			}
		}
	}

    @Override
    public Map<String, QFilter> getExtraQfilter() {
        return this.extraQfilter;
    }

    @Override
    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
        this.extraQfilter = extraQfilter;
    }
    
    public Map<String, List<Long>> getApproveBillDimMembers() {
		return approveBillDimMembers;
	}

    public void setApproveBillDimMembers(Map<String, List<Long>> approveBillDimMembers) {
		this.approveBillDimMembers = approveBillDimMembers;
	}

    /**
     * Opens the analysis form in a new tab for the selected cell. The template is copied with page
     * filters taken from the view and row dimensions turned into page dimensions. The drilled
     * cell's members go out as "defaultmember", which the new page's beforeSetSpreadJson turns
     * into default members. Process ids and the F7 mapping travel with it. Any failure becomes an
     * error notification.
     */
    public void drillthrough(Object param) {
        try {
            DrillThroughHelper drillThroughHelper = new DrillThroughHelper(getSpreadSelector(), getSpreadManager(), getTemplateModel());
            ITemplateModel templateModel_temp =drillThroughHelper.getTemplateModel().initPageDimFilter(getView()).transforRowDimIntoPageDim().collect();
            Map<String, String> defaultmember = drillThroughHelper.getDefaultMember();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(ResManager.loadResFormat("查询分析-%1","DynamicReportProcess_15_repair", "epm-eb-formplugin", new Object[]{templateModel_temp.getTemplateBaseInfo().getName()}));
            formShowParameter.setFormId("eb_reportanalysis");
            formShowParameter.setCustomParam("bgtemplate_info",ObjectSerialUtil.toByteSerialized(templateModel_temp.getTemplateBaseInfo()));
            formShowParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel_temp));
            formShowParameter.setCustomParam("f7_mapping_key", this.getPageCache().get("f7_mapping_cache"));
            formShowParameter.setCustomParam("defaultmember", defaultmember);
            formShowParameter.setCustomParam("current_processid",this.getTaskProcessId()+"");
    		formShowParameter.setCustomParam("processId", this.getProcessId() + "");
    		formShowParameter.setCustomParam("processType", this.getProcessType());
            getView().showForm(formShowParameter);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    public String getDrillthrough_key() {
        return drillthrough_key;
    }

    public void setDrillthrough_key(String drillthrough_key) {
        this.drillthrough_key = drillthrough_key;
    }

    /**
     * Background loader of every row that was unloaded when it started. It holds the manager,
     * container and page id captured at creation and leaves its result in the page cache for
     * virtualModelCallBack to merge.
     */
    class ReportTherad extends Thread{
        private ITemplateModel templateModel;
        private IEbSpreadManager spreadManager;
        private String pageid;
        private ISpreadContainer spreadContainer;
        private Set<Integer> refreshedRows;

        public ReportTherad(boolean isSave, ITemplateModel templateModel, IEbSpreadManager spreadManager, String pageid, ISpreadContainer spreadContainer, Set<Integer> refreshedRows, String threadname ){
            this.templateModel = templateModel;
            this.spreadManager = spreadManager;
            this.pageid = pageid;
            this.spreadContainer = spreadContainer;
            this.refreshedRows = refreshedRows;
            super.setName(threadname);
        }

        @Override
        public void run() {
            Map<String, Set<CellDimMember>> alldimMembersNotRefreshed = getAllDimensionMembersNotRefresh();
            if (alldimMembersNotRefreshed == null) {
                return;
            }
            if (!this.getName().startsWith(new PageCache(this.pageid).get("currentThread"))){
                logger.info("动态报表后台刷数线程被提前取消"+this.getName());
                return;
            }

            ISheet sheet = spreadManager.getEbook().getSheet(0);
            OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(sheet.getValueAreaRowStart(), sheet.getRealMaxRows(), sheet.getValueAreaColStart(), sheet.getRealMaxCols(), sheet);
            OlapQuerySync olapQuerySync = new OlapQuerySync(this.templateModel, this.spreadManager, this.spreadContainer, this.pageid, viewArea, DynamicReportProcess.this.getRefreshedRows(), alldimMembersNotRefreshed, DynamicReportProcess.this.getModelCacheHelper());
            if (!this.getName().startsWith(new PageCache(this.pageid).get("currentThread"))){
                logger.info("动态报表后台刷数线程被提前取消"+this.getName());
                return;
            }
            olapQuerySync.runSync(pageid);
            if (!this.getName().startsWith(new PageCache(this.pageid).get("currentThread"))){
                logger.info("动态报表后台刷数线程被提前取消"+this.getName());
                return;
            }
            if (olapQuerySync.isSyncSuccessed()) {
                ISheet sync_sheet = null;
                sync_sheet = olapQuerySync.getEbSpreadManager().getEbook().getSheet(0);
                // The unit at load time is stored with the sheet so that the merge can rescale
                // values if the user changed the unit meanwhile.
                cacheSyncData(sync_sheet, this.templateModel.getTemplateBaseInfo().getDataunit(), this.pageid);
            }
            logger.info("动态报表后台刷数线程执行完毕"+this.getName());
        }

        /**
         * Same collection as getAllDimensionMembers but over the whole value area with an
         * exclusive end and the loaded rows captured at creation. Any unloaded row, even one
         * without members, makes the result non-null.
         */
        private Map<String, Set<CellDimMember>> getAllDimensionMembersNotRefresh(){
            boolean allDataIsRefresh = true;
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            List<String> row_dimnums = spreadManager.getRowpartitionDims();
            List<String> col_dimnums = spreadManager.getColpartitionDims();
            List<Set<CellDimMember>> rowdimMems =new ArrayList<>(16);
            List<Set<CellDimMember>> coldimMems =new ArrayList<>(16);
            row_dimnums.forEach(e -> rowdimMems.add(new HashSet(16)));
            col_dimnums.forEach(e -> coldimMems.add(new HashSet(16)));

            for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
                if (refreshedRows.contains(row)) {
                    continue;
                }
                allDataIsRefresh = false;
                List<CellDimMember> row_dimMembers = spreadManager.getRowpartitionDimMems().get(row);
                if (row_dimMembers == null || row_dimMembers.size() == 0) {
                    continue;
                }
                for (int i = 0; i < row_dimMembers.size(); i++) {
                    rowdimMems.get(i).add(row_dimMembers.get(i));
                }
                for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                    List<CellDimMember> col_dimMembers  = spreadManager.getColpartitionDimMems().get(col);
                    if (col_dimMembers == null || col_dimMembers.size() == 0) {
                        continue;
                    }
                    for (int i = 0; i < col_dimMembers.size(); i++) {
                        coldimMems.get(i).add(col_dimMembers.get(i));
                    }
                }
            }
            if (allDataIsRefresh) {
                return null;
            }
            Map<String, Set<CellDimMember>> alldimensionWithMembers = new HashMap<>(16);
            for (int i = 0; i < row_dimnums.size(); i++) {
                alldimensionWithMembers.put(row_dimnums.get(i), rowdimMems.get(i));
            }
            for (int i = 0; i < col_dimnums.size(); i++) {
                alldimensionWithMembers.put(col_dimnums.get(i), coldimMems.get(i));
            }
            Map<String, Set<String>> alldimensionWithMembers_str = (Map<String, Set<String>>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(spreadManager.getAlldimensionWithMembers()));
            for(Map.Entry<String, Set<String>> entry : alldimensionWithMembers_str.entrySet()){
                alldimensionWithMembers.computeIfAbsent(entry.getKey(), f -> DynamicReportProcess.this.toSetCellDimMember(entry.getValue()));
            }
            return alldimensionWithMembers;
        }

    }

    /**
     * Returns every dimension's member number at a point, where x is the column and y the row.
     * Page members come first, then column members, then row members, each overwriting the same
     * key. A partition dimension with no member at that position maps to null.
     */
    public Map<String, String> getAllDimMembNumByCell(Point point) {
        IEbSpreadManager spreadManager = getSpreadManager();
        CellDimMember cellDimMember = null;
        Map<String, String> dimNums = new HashMap<>(16);
        if (spreadManager != null) {
            for (Map.Entry<String, PageViewDimMember> pvMemb : spreadManager.getPageViewDims().entrySet()) {
                dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber());
            }
            Map<String, CellDimMember> colPartMembs = spreadManager.getColpartitionDimMemsByCol(point.x);
            for (String dimNum : spreadManager.getColpartitionDims()) {
                if (colPartMembs != null) {
                    cellDimMember = colPartMembs.get(dimNum);
                    if (cellDimMember != null) {
                        dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                    } else {
                        dimNums.put(dimNum, null);
                    }
                }
            }
            Map<String, CellDimMember> rowPartMembs = spreadManager.getRowpartitionDimMemsByRow(point.y);
            for (String dimNum : spreadManager.getRowpartitionDims()) {
                if (rowPartMembs != null) {
                    cellDimMember = rowPartMembs.get(dimNum);
                    if (cellDimMember != null) {
                        dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                    } else {
                        dimNums.put(dimNum, null);
                    }
                }
            }
        }
        return dimNums;
    }

    /**
     * Reads the metric from the row side when Metric is a row dimension, otherwise from the column
     * side; null when that side has no metric member.
     */
    private MetricCellDimMember getMetricCellDimMember(int r, int c) {
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        List<CellDimMember> cellDimMembers = null;
        if (ebSpreadManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
            cellDimMembers = ebSpreadManager.getRowpartitionDimMems().get(r);
        } else {
            cellDimMembers = ebSpreadManager.getColpartitionDimMems().get(c);
        }
        if (cellDimMembers != null) {
            for (CellDimMember cellDimMember : cellDimMembers) {
                if (cellDimMember instanceof MetricCellDimMember) {
                    return MetricCellDimMember.class.cast(cellDimMember);
                }
            }
        }
        return null;
    }

    /**
     * Fills the enum dropdown of a cell. The cell's metric member is found, its enum rows are read
     * from "eb_enumvalue" ordered by "textfield1", and each row is sent as [entryid, enumnumber,
     * enumname]. Missing metric, member or rows leave the dropdown untouched.
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        MetricCellDimMember metricCellDimMember = getMetricCellDimMember(args.getR(), args.getC());
        if (metricCellDimMember == null) {
            return;
        }
        Member cacheMem = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), metricCellDimMember.getDimMemberNumber());
        if (cacheMem == null) {
            return;
        }

        QFilter filter = new QFilter("id", "=", cacheMem.getId());
        DynamicObjectCollection docs = QueryServiceHelper.query("eb_enumvalue", "entryid,enumnumber,enumname", new QFilter[]{filter}, "textfield1");
        if (docs == null || docs.isEmpty()) {
            return;
        }
        List<Object> arrs = new ArrayList<>(16);
        for (DynamicObject doc : docs) {
            List<Object> arr = new ArrayList<>(16);
            arr.add(doc.getString("entryid"));
            arr.add(doc.getString("enumnumber"));
            arr.add(doc.getString("enumname"));
            arrs.add(arr);
        }
        this.getspreadContainer().setLookupData(new ECell(args.getR(), args.getC()), arrs);
    }

    /**
     * Writes the chosen enum name into the cell, marks it changed for saving, sends it to the view
     * and caches the manager so the change survives the request.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        ECell cell = ebSpreadManager.getEbook().getSheet(0).getECell(arg.getR(), arg.getC());
        cell.setValue(arg.getName());
        cell.setChangeVal(true);
        this.getspreadContainer().updateCellValue2(Collections.singletonList(new ECell(arg.getR(), arg.getC(), arg.getName())));
        this.cacheSpreadManager();
    }

    public void autoFitCols() {
        this.autoFitCols(true);
    }

    /**
     * With data columns included, every column is fitted. Otherwise only the row-header columns
     * are fitted, one per row dimension, falling back to one column when the template has no row
     * dimensions.
     */
    public void autoFitCols(boolean includeDataCols) {
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
    	if(sheet != null) {
    		List<Integer> autoFitCols = new LinkedList<>();
    		int colSize = 1;
    		if(includeDataCols) {
    			colSize = sheet.getMaxColumnCount();
    		}else {
    			if(this.getTemplateModel() != null && this.getTemplateModel().getAreaRangeEntry() != null && this.getTemplateModel().getAreaRangeEntry().getRowdimensions() != null) {
    				colSize =  this.getTemplateModel().getAreaRangeEntry().getRowdimensions().size();
    			}
    		}
    		
    		for(int i=0;i<colSize;i++) {
    			autoFitCols.add(i);
    		}
    		this.getspreadContainer().setColsAutoFit(autoFitCols);
    	}
    }

    /**
     * Builds the full member key of the selection's first cell. membersKey is not read. Outside
     * the value area the result is empty. Row members overwrite column members for the same
     * dimension. Dimensions not on rows or columns take the first member of their set, or "" when
     * the set is empty. The map is sorted into the dataset's dimension order.
     */
    public Map<String, String> getMemberMapByCell(String membersKey) {
        ebSpreadManager = getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        Map<String, String> allDimMap = new LinkedHashMap<>(16);
        int col = this.getSpreadSelector().getStartCol();
        int row = this.getSpreadSelector().getStartRow();
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
            return allDimMap;
        }
        Map<String,CellDimMember> dimMemberMap = new LinkedHashMap<>(16);
        Map<String,CellDimMember> colMems = ebSpreadManager.getColpartitionDimMemsByCol(col);
        if (colMems != null) {
            dimMemberMap.putAll(colMems);
        }
        Map<String,CellDimMember> rowMems = ebSpreadManager.getRowpartitionDimMemsByRow(row);
        if (rowMems != null) {
            dimMemberMap.putAll(rowMems);
        }

        Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue().getDimMemberNumber()));
        Map<String, Set<String>> allDimMems = this.getSpreadManager().getAlldimensionWithMembers();
        for (Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()) {
            String curDim = dimMem.getKey();
            if (rowColDimMap.containsKey(curDim)) {
                allDimMap.put(dimMem.getKey(),rowColDimMap.get(curDim));
            } else {
                String curMem = "";
                if (dimMem.getValue() != null && dimMem.getValue().size() > 0) {
                    curMem = dimMem.getValue().iterator().next();
                }
                allDimMap.put(dimMem.getKey(),curMem);
            }
        }
       Long datasetId = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensions=getModelCacheHelper().getDimensionList(datasetId);
        List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());
        Map<String, String>  result=AttachmentHelper.sortDimByDataSet(allDimMap,orderDims);

        return result;
    }


    @Override
    public int refreCellTags(String memberskeyStr,String remark,Boolean isShow) {
        ebSpreadManager = getSpreadManager();
        Map<String, Integer> dimindexs = getDimIndex();
        dimindexs=AttachmentHelper.sortDimNumByPos(dimindexs);
        List<String> allDimNums=dimindexs.keySet().stream().collect(Collectors.toList());
        MembersKey selMembersKey = AttachmentHelper.getMembersKeyByStr(memberskeyStr,allDimNums);
        MembersKey membersKey = new MembersKey();
        List<String> attachementRanges = new ArrayList<>(16);
        Map<String,String> rangesRemarkMap=new HashMap<>(16);
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        List<String> row_dimnums = ebSpreadManager.getRowpartitionDims();
        List<String> col_dimnums = ebSpreadManager.getColpartitionDims();
        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            List<CellDimMember> row_dimMembers = ebSpreadManager.getRowpartitionDimMems().get(row);
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                List<CellDimMember> col_dimMembers = ebSpreadManager.getColpartitionDimMems().get(col);
                if (col_dimMembers == null || col_dimMembers.size() == 0) {
                    continue;
                }
                getDimNumbers(membersKey, dimindexs, row_dimnums, col_dimnums, row_dimMembers, col_dimMembers, null);
                if(selMembersKey.equals(membersKey)){
                    String axis=ExcelUtils.xy2Pos(col,row);
                    attachementRanges.add(axis);
                    rangesRemarkMap.put(axis,remark);
                }
            }
        }

        if (attachementRanges.size() > 0){
            AttachmentHelper.setTaskCellTagsByRange(attachementRanges,isShow,spreadContainer);
        }

        if(rangesRemarkMap.size()>0){
        	AttachmentHelper.setCellCommonByRange(rangesRemarkMap,isShow,spreadContainer);
        }

        return attachementRanges.size();
    }

    @Override
    public int resetCellTags(List<Map<String, String>> rangeList) {
        List<Map<String,Object>> commentList=new ArrayList<>(16);
        List<Map<String,Object>> cellTagList=new ArrayList<>(16);
        for (Map<String, String> rangeMap:rangeList) {
        	for(Map.Entry<String, String> entry:rangeMap.entrySet()) {
        		Map<String,Object> comment=AttachmentHelper.getComment(Integer.parseInt(entry.getKey()),Integer.parseInt(
                        entry.getValue()),"",false);
                Map<String,Object> cellTag=AttachmentHelper.getCellTag(Integer.parseInt(entry.getKey()),Integer.parseInt(
                        entry.getValue()),false,1);
                commentList.add(comment);
                cellTagList.add(cellTag);
        	}
        }
        if (cellTagList.size() > 0){
            AttachmentHelper.setTaskCellTagsByRange(cellTagList,spreadContainer);
        }
        if(commentList.size()>0){
        	AttachmentHelper.setCellCommonByRange(commentList,spreadContainer);
        }
        return cellTagList.size();
    }

    /**
     * True only when the cached base info marks the template with "1".
     */
    public Boolean isDimRelation(){
        Boolean result = false;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if(templateBaseInfo != null){
            result = "1".equals(templateBaseInfo.getIsDimRelation());
        }
        return result;
    }

    /**
     * Row members of the selection's first cell, with a null member given as ""; empty when the
     * selection starts outside the value area.
     */
    public Map<String, String> getRowMemberMapByCell() {
        ebSpreadManager = getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        Map<String, String> allDimMap = new LinkedHashMap<>(16);
        int col = this.getSpreadSelector().getStartCol();
        int row = this.getSpreadSelector().getStartRow();
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
            return allDimMap;
        }
        Map<String,CellDimMember> rowMems = ebSpreadManager.getRowpartitionDimMemsByRow(row);
        allDimMap = rowMems.entrySet().stream().collect(Collectors.toMap(key -> key.getKey(),
                value -> value.getValue()==null?"":value.getValue().getDimMemberNumber()));

        return allDimMap;
    }

    /**
     * Re-caches the template model only when the helper reports that dimension properties changed;
     * without a partition setting the model is returned untouched.
     */
    public ITemplateModel updateDimProperty(){
        ITemplateModel templateModel = getTemplateModel();
        if(templateModel == null || templateModel.getPartitionSetting() == null){
            return templateModel;
        }

        if(TemplateHelper.updateDimProperty(templateModel)){
            this.cacheTemplateModel();
        }
        return templateModel;
    }


    @Override
    public Map<String,String> getMemberMapByCell(int row, int col) {
        ebSpreadManager = getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        Map<String, String> allDimMap = new LinkedHashMap<>(16);
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
            return allDimMap;
        }
        Map<String,CellDimMember> dimMemberMap = new LinkedHashMap<>(16);
        Map<String,CellDimMember> colMems = ebSpreadManager.getColpartitionDimMemsByCol(col);
        if (colMems != null) {
            dimMemberMap.putAll(colMems);
        }
        Map<String,CellDimMember> rowMems = ebSpreadManager.getRowpartitionDimMemsByRow(row);
        if (rowMems != null) {
            dimMemberMap.putAll(rowMems);
        }

        Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue().getDimMemberNumber()));
        Map<String, Set<String>> allDimMems = this.getSpreadManager().getAlldimensionWithMembers();
        for (Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()) {
            String curDim = dimMem.getKey();
            if (rowColDimMap.containsKey(curDim)) {
                allDimMap.put(dimMem.getKey(),rowColDimMap.get(curDim));
            } else {
                String curMem = "";
                if (dimMem.getValue() != null && dimMem.getValue().size() > 0) {
                    curMem = dimMem.getValue().iterator().next();
                }
                allDimMap.put(dimMem.getKey(),curMem);
            }
        }
       Long datasetId = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensions=getModelCacheHelper().getDimensionList(datasetId);
        List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());
        Map<String, String>  result=AttachmentHelper.sortDimByDataSet(allDimMap,orderDims);

        return result;
    }


    @Override
    public void periodDistributionAverage(Object args){
        super.periodDistributionAverage(args);
        periodDistribution(PeriodDistributionCommand.TypeEnum.average);
    }

    @Override
    public void periodDistributionRate(Object args){
        super.periodDistributionRate(args);
        periodDistribution(PeriodDistributionCommand.TypeEnum.rate);
    }


    /**
     * Runs period distribution of the given type, average or rate. It is refused with a
     * notification when the current task is closed or when there are unsaved changes, since the
     * distribution works on saved data.
     */
    private void periodDistribution(PeriodDistributionCommand.TypeEnum average) {
        if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(getPageCache().get("current_task")))) {
            this.getView().showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。", "CommitCommand_3", "epm-eb-formplugin", new Object[0]));
            return;
        }

        if(this.isModified()){
            this.getView().showErrorNotification(ResManager.loadKDString("执行期间分解前请先保存。","PeriodDistributionCommand_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        PeriodDistributionCommand command = new PeriodDistributionCommand(average);
        command.execute(this);
    }

    @Override
    public void cellClick(SpreadSelector selector) {
        if (AdminModelUtil.checkAdminModeNeedResult(this.getTemplateModel().getModelId(), this.getView())) {
            return;
        }
        super.cellClick(selector);
        if (selector != null){
            if (selector.getStartCol() == 0){
                getspreadContainer().getOutlineColumnNode(0,"getOutlineColumnNodeCallBack");
            }
        }
        if(canQuickAnalyze()){
            new QuickAnalyzeMenuList(getSpreadManager(),selector,getspreadContainer()).displayMenuItems();
        }
    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        super.doubleClickLockedCell(row, col);
        if (row == 0 && col == 0){
            this.autoFitCols();
        }
    }

    /**
     * True on the analysis form that drillthrough opens.
     */
    protected boolean isReportAnalysis() {
        return "eb_reportanalysis".equals(this.getView().getFormShowParameter().getFormId());
    }

	/**
	 * On any failure the locks recorded during the checks are released before the error is
	 * rethrown as a system error.
	 */
	public void openAdjustmementPage(Object param) {

		try {
			// 调整前校验
			this.showAdjustTrialPage(true, false);

		} catch (Exception exp) {
			CommonUtils.unlock(dLockList);
			logger.error("DynamicReportProcess.openAdjustmementPage error:", exp);
			throw new KDException(exp, BosErrorCode.systemError);
		}

	}

	/**
	 * Opens the same page in record (log) mode, which skips the pre-checks and the locking.
	 */
	public void openAdjuestmementLogPage(Object param) {
		this.showAdjustTrialPage(true, true);
	}

	/**
	 * Opens the adjustment page. Outside record mode, a workflow handler check or a dimension view
	 * check can stop it with a tip. With isExecCheck, dimension data and selected cell data are
	 * loaded, filling checkMap. Outside record mode, any check messages go into a confirm answered
	 * through "adjustAndDecomposeConfirm". Otherwise one-shot cached parameters are merged in,
	 * record mode with messages and a record flag stops with a tip, and the page opens under the
	 * parent plugin when one is set.
	 */
	protected void showAdjustTrialPage(boolean isExecCheck, boolean isRecord) {

		if((!isRecord && CommonUtils.checkWorkFlowHandler(UserUtils.getUserId(), this.getView(), this :: tip, new Fn().ADJUST_CHECK_MSG.get(13)))) {
			return;
		}
		Long modelId = this.getTemplateModel().getModelId();
		if((!isRecord && CommonUtils.checkDimensionViewIsAllowAdjust(modelId, getSpreadManager().getDimemsionViews(),
				this :: tip, new Fn().ADJUST_CHECK_MSG.get(15)))) {
			return;
		}

		QFilter modelFilter = new QFilter("model", "=", modelId);

		FormShowParameter parameter = new FormShowParameter();

		if (isExecCheck) {
			CommonUtils.loadDynamicDimenData(parameter, modelId, getTemplateBaseInfo());
			this.loadTableData(parameter, modelFilter, isRecord);
		}

		if (!this.checkMap.isEmpty() && isExecCheck && !isRecord) {
			String tipMsg = CommonUtils.dealTipMsg(checkMap, null);
			this.getView().showConfirm(tipMsg, MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("adjustAndDecomposeConfirm"));
		} else {

			String cacheParam = this.getPageCache().get("tmp_form_show_parameter");
			boolean recordFlag = false;
			if(kd.bos.dataentity.utils.StringUtils.isNotBlank(cacheParam)) {
				@SuppressWarnings("unchecked")
				Map<String,Object> customParams = (Map<String,Object>)ObjectSerialUtil.deSerializedBytes(cacheParam);
				recordFlag = CommonUtils.checkRecordFlag(customParams);
				parameter.getCustomParams().putAll(customParams);
				this.getPageCache().remove("tmp_form_show_parameter");
			}
			if (!this.checkMap.isEmpty() && isRecord && recordFlag) {
				this.tip(CommonUtils.dealTipMsg(checkMap, CommonUtils.getNoRecordCn()));
				return;
			}

			this.visitNewPage(parameter, isRecord, parentPlugin == null ? this : parentPlugin);
		}
	}

    /**
     * Checks every selected cell (inclusive bounds) for adjustment and builds the page parameters.
     * Cells outside the value area, or failing the dimension or leaf checks, add messages and are
     * skipped, and the rest are collected with their values. Outside record mode, a failed
     * relationship check or a failed lock of the selected members returns before the parameters
     * are filled.
     */
    private void loadTableData(FormShowParameter parameter, QFilter modelFilter, boolean isRecord) {

        checkMap.clear();

        IModelCacheHelper modelCacheHelper = getModelCacheHelper();

        UserUtils.getUserId();
        Long modelId = getSpreadManager().getModelobj().getId();
        Long bizModelId = 0L;
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            bizModelId = templateBaseInfo.getBizModel();
            datasetId = templateBaseInfo.getDatasetID();
        }
        List<Integer> hashcodeList = AdjustUtil.loadHashcodeList(modelId, bizModelId, datasetId, AadType.ADJUST);

        // Member entity and display name per dimension number, used by the checks and by the
        // parameter builder.
        modelCacheHelper.getModelobj().getDimension().stream().forEach(dimension -> {
            dimenEntityName.put(dimension.getNumber(), dimension.getMemberModel());
            dimenCnName.put(dimension.getNumber(), dimension.getName());
        });

        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        sheet.getTable();
        List<LinkedHashMap<String, Object>> dynamicObjectCollection = new ArrayList<>();
        int startCol = getSpreadSelector().getStartCol();
        int endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow();
        int endRow = getSpreadSelector().getEndRow();

        List<Map<String, String>> selectedDimensions = new ArrayList<>();
        List<Map<String, String>> selectedDimensionsMulti = new ArrayList<>();
        List<String> rowpartitionDims = getSpreadManager().getRowpartitionDims();
        if (!isRecord && CommonUtils.checkRelationShip(datasetId, getSpreadSelector(), getModelCacheHelper(), this)) {
            return;
        }
        int valueAreaRowStart = sheet.getValueAreaRowStart();
        int valueAreaColStart = sheet.getValueAreaColStart();
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {

                // The cell's index name is set before any check for that cell runs.
                indexName = BasedataUtil.loadIndexName(j, i);

                if (i < valueAreaRowStart || j < valueAreaColStart) {
                    this.putCheckResult(new Fn().ADJUST_CHECK_MSG.get(19));
                    continue;
                }

                Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);

                if ((CommonUtils.checkDimDatas(isRecord, modelCacheHelper, bizModelId, datasetId, hashcodeList, dimenData, this.getPageCache(), trailCache, dimenCnName, dimenEntityName, this :: putCheckResult)))
                    continue;
                Map<String, String> dimenDataMulti = new HashMap<>(16);
                Object[] value = new Object[] {BigDecimal.valueOf(0L)};
                if (CommonUtils.checkDimsLeafAndLoadValue(isRecord, modelCacheHelper, datasetId, dimenData, dimenDataMulti, value, leafDimenNames, trailCache, this :: putCheckResult, this :: checkAllowLeaf, getSpreadManager(),getView()))
                    continue;
                CommonUtils.dealDefaultValue(dynamicObjectCollection, selectedDimensions, selectedDimensionsMulti, dimenData, dimenDataMulti, value, getDataUnit(), modelCacheHelper);

            }
        }

        // Row and column dimension numbers are sent in lower case.
        Map<String, List<String>> rowAndCol = new HashMap<>();
        rowAndCol.put("cols", this.getSpreadManager().getColpartitionDims().stream().map(String :: toLowerCase).collect(Collectors.toList()));
        rowAndCol.put("rows", rowpartitionDims.stream().map(String :: toLowerCase).collect(Collectors.toList()));
        if (!isRecord &&
                CommonUtils.trylocks(modelId, selectedDimensions, this :: putCheckResult, this :: addLockKey)) {
            return;
        }

        CommonUtils.dealAdjustParameter(getPageCache(), parameter, dynamicObjectCollection, selectedDimensions,
                selectedDimensionsMulti, rowAndCol, dimenCnName, dimenEntityName, getDataUnit());

    }

    /**
     * Caches a cell's dimension data per dataset, page members and position. The key joins the
     * dataset id, the page member numbers concatenated without a separator, the row and the column
     * with "_"; for example, dataset 100, page members "E01" and "FY", row 5, column 3 give
     * "100_E01FY_5_3". An empty or missing entry is loaded again each time.
     */
    public Map<String, String> getDimenDataLocalCache(Long datasetId, int i, int j) {
        Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
        String dimenStr = pageViewDims.values().stream().map(pageViewDimMember -> pageViewDimMember.getNumber()).collect(Collectors.joining());
        String join = String.join("_", datasetId.toString(), dimenStr, String.valueOf(i), String.valueOf(j));
        Map<String, String> dimenData = cacheDimenData.get(join);
        if (dimenData == null || dimenData.size() ==0) {
            dimenData = CommonUtils.loadDimenDataByCell(i, j, this);
            cacheDimenData.put(join, dimenData);
        }
        return dimenData;
    }

    /**
     * Recomputes formula cells for the current process, entity and unit after styles are applied.
     */
    protected  void replaceFormulaCellValue(){
        ITemplateModel  templateModel =getTemplateModel();
        String dataUnit=templateModel.getTemplateBaseInfo().getDataunit();
        Long modelId=templateModel.getModelId();
        TemplateFormulaUtil.getInstance().replaceFormulaCellValue(this.getSpreadContainer(),templateModel.getFormulaMap(),this.getProcessType(),this.getTaskProcessId(),this.getCurrentEntityNumber(),dataUnit,modelId);
    }

    /**
     * Opens the data details page for the selection. Row and column dimensions, dimension names
     * and each cell's dimension data (keyed by index name, JSON with sorted fields) are handed
     * over through the page cache. Cells without dimension data are left out, and the data key is
     * written only when at least one cell has data.
     */
    public void dataDetailsItem(Object param) {
        FormShowParameter showParameter = new FormShowParameter();
        List<String> rowAndColDims = new ArrayList<>(10);
        this.addDims(rowAndColDims, this.getSpreadManager().getRowpartitionDims());
        this.addDims(rowAndColDims, this.getSpreadManager().getColpartitionDims());

        this.getPageCache().put("eb_datadetails_dim_key", JSON.toJSONString(rowAndColDims));
        this.getModelCacheHelper().getModelobj().getDimension().stream().forEach(dimension -> dimenCnName.put(dimension.getNumber(), dimension.getName()));
        this.getPageCache().put("eb_datadetails_cn_key", JSON.toJSONString(dimenCnName));
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            datasetId = templateBaseInfo.getDatasetID();
        }
        Map<String, Map<String, String>> dimensionData = new LinkedHashMap<>(16);
        int startCol = this.getSpreadSelector().getStartCol();
        int endCol = this.getSpreadSelector().getEndCol();
        int startRow = this.getSpreadSelector().getStartRow();
        int endRow = this.getSpreadSelector().getEndRow();
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                indexName = BasedataUtil.loadIndexName(j, i);
                Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                if (dimenData == null || dimenData.size() == 0) {
                    continue;
                }
                dimensionData.put(indexName,dimenData);
            }
        }
        if (dimensionData.size() > 0) {
            this.getPageCache().put("eb_datadetails_data_key", JSON.toJSONString(dimensionData, SerializerFeature.SortField));
        }
        visitDataDetailsPage(showParameter);
    }

    /**
     * Shows or hides the data details entry. It stops early without a manager or model cache, or
     * when the non-BGM handling takes over. A ChangeType page member shows details unless it is
     * "DataIntegration"; otherwise the row and column layout decides.
     */
    protected void hideOrShowMenu(){
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        if (ebSpreadManager == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper =this.getModelCacheHelper();
        if (modelCacheHelper == null) {
            return;
        }
        if (hideOrShowMenuForNotBgm(modelCacheHelper.getModelobj())) {
            return;
        }
        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        PageViewDimMember pageViewDimMember = null;
        if (pageViewDims != null && pageViewDims.size() > 0) {
            pageViewDimMember = pageViewDims.get(SysDimensionEnum.ChangeType.getNumber());
        }
        if (pageViewDimMember != null) {
            String number = pageViewDimMember.getNumber();
            hideOrShowDataDetails(!"DataIntegration".equals(number));
        } else {
            boolean flag = checkRowAndCol(ebSpreadManager.getRowpartitionDims(), ebSpreadManager.getRowpartitionDimMems(), ebSpreadManager.getColpartitionDims(), ebSpreadManager.getColpartitionDimMems());
            hideOrShowDataDetails(flag);
        }
    }

    /**
     * Collects the entity numbers for the data update page from the page panel, or else from the
     * row members, or from the column members when the rows have no entity dimension; a budget
     * period is added after.
     */
    private FormShowParameter getFormShowParameterForDataUpdate() {
        FormShowParameter formShowParameter = new FormShowParameter();

        PageViewDimMember entityPageViewDims = this.getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber());
        Set<String> entitys = new HashSet<>(10);
        if (entityPageViewDims != null) {
            String number = entityPageViewDims.getNumber();
            entitys.add(number);
        } else {
            int indexOf = collectRowOrColDims(entitys, this.getSpreadManager().getRowpartitionDims(), this.getSpreadManager().getRowpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
            // When the rows have no entity dimension, the columns are searched against the
            // column member list.
            if (indexOf < 0) {
                //行没有实体维度  列可能有
                collectRowOrColDims(entitys, this.getSpreadManager().getColpartitionDims(), this.getSpreadManager().getColpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
            }
        }
        formShowParameter.setCustomParam("ENTITY_NUMBER_LIST", new ArrayList<>(entitys));
        dealBudgetIdsForSort(formShowParameter);
        return formShowParameter;
    }

    /**
     * Picks one budget period id for the data update page. Leaf periods of the page member, or of
     * the row or column period members, fill a map sorted by descending key, and the first value,
     * the one with the largest key, is passed on. Nothing is added when no period is found.
     */
    private void dealBudgetIdsForSort(FormShowParameter formShowParameter) {
        Map<Double, Long> map = new TreeMap<>(new Comparator<Double>() {
            @Override
            public int compare(Double o1, Double o2) {
                return o2.compareTo(o1);
            }
        });
        String periodDimKey = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        PageViewDimMember budgetPeriodPageViewDims = this.getSpreadManager().getPageViewDims().get(periodDimKey);
        if (budgetPeriodPageViewDims != null) {
            String number = budgetPeriodPageViewDims.getNumber();
            Member member = modelCacheHelper.getMember(periodDimKey, number);
            loadAllLeafMember(map, Collections.singletonList(member));
        } else {
            Set<String> entitys = new HashSet<>(10);
            int indexOf = collectRowOrColDims(entitys, this.getSpreadManager().getRowpartitionDims(), this.getSpreadManager().getRowpartitionDimMems(), periodDimKey);
            if (indexOf < 0) {
                collectRowOrColDims(entitys, this.getSpreadManager().getColpartitionDims(), this.getSpreadManager().getColpartitionDimMems(), periodDimKey);
            }
            List<Member> collect = entitys.stream().map(number -> modelCacheHelper.getMember(periodDimKey, number)).collect(Collectors.toList());
            loadAllLeafMember(map, collect);

        }
        if (map.size() > 0) {

            List<Long> periodList = map.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
            formShowParameter.setCustomParam("BUDGETPERIOD_KEY", periodList.get(0));
        }
    }

    /**
     * Handles a tree node toggle sent as {"cell": {groupNodeType, r, c}}. Type 1 expands one level
     * and anything else collapses. The cell must carry "dimnumber" and "number" user objects, and
     * whether it is a row node depends on its dimension being a row dimension. For report queries,
     * disabled empty lines are hidden again, the manager cache is copied to the current tab's key,
     * and the stored hidden indices are dropped because positions have shifted.
     */
    public void groupNodeChange(Object param) {
        if (param instanceof Map) {
            Map<String, Integer> cellMap = (Map<String, Integer>) ((Map) param).get("cell");
            if (cellMap != null){
                int groupNodeType = cellMap.get("groupNodeType");
                boolean isExpand = groupNodeType == 1;
                    int r = cellMap.get("r");
                    int c = cellMap.get("c");
                    EbSpreadManager ebSpreadManager = (EbSpreadManager)getSpreadManager();
                    ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
                    ECell eCell = sheet.getECellNotAdd(r,c);
                    String dimNumber;
                    String memNumber;
                    if (eCell != null && (dimNumber = (String) eCell.getUserObject("dimnumber")) != null && (memNumber = (String) eCell.getUserObject("number")) != null ){
                        boolean isRow = getSpreadManager().getRowpartitionDims().contains(dimNumber);
                        if (isExpand){
                            expandNode(ebSpreadManager, r, c, isRow, 0);
                        }else {
                            collapseNode(ebSpreadManager, r, c, isRow, 0);
                        }
                        if (isReportQueryProcess()){
                            hideDisableMemberEmptyRowCols();

                            String tabKey = getPageCache().get("currentTabKey");
                            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(tabKey)) {
                                this.getPageCache().put("spread_mananger_cache_key" + tabKey
                                        ,this.getPageCache().get("spread_mananger_cache_key"));
                            }
                            this.getPageCache().remove("hidedRows");
                            this.getPageCache().remove("hidedCols");
                        }
                    }
            }
        }
    }

    /**
     * With collapseLevel 0 or less, the node at r,c is collapsed. Otherwise its descendants
     * exactly collapseLevel levels deeper are collected, stopping at the first cell at or above
     * the node's own level. They are collapsed in reverse order, from the bottom up, so removing a
     * lower subtree does not move the higher ones still waiting. For example, a level-1 node at
     * row 4 with collapseLevel 1 collapses each level-2 child below it.
     */
    public void collapseNode(EbSpreadManager ebSpreadManager,int r,int c, boolean isRow,int collapseLevel){
        Map<String, Object> result = new HashMap<>(16);
        Stack<ECell> cells = new Stack<>();
        List<Integer> indexes =new LinkedList<>();
        ISheet sheet = this.getSpreadManager().getEbook().getSheet(0);
        if (collapseLevel <= 0 ){
            result = ebSpreadManager.collapseNode(r,c);
            indexes = (List<Integer>)result.get("indexes");
            cells.push(sheet.getECellNotAdd(r, c));
        }else {
            // 折叠指定层级
            ECell eCell = sheet.getECellNotAdd(r, c);
            ECell nextCell = null;
            Integer selectedCellLevel = null;
            Integer nextCellLevel = null;
            if (eCell != null && (selectedCellLevel = (Integer) eCell.getUserObject("level")) != null) {
                Integer targetLevel = selectedCellLevel + collapseLevel;
                int iStart = isRow ? r + 1 : c + 1;
                int iEnd = isRow ? sheet.getMaxRowCount() : sheet.getMaxColumnCount();
                // 先收集需要折叠的节点，再逐个折叠
                for (int i = iStart; i < iEnd; i++) {
                    nextCell = isRow ? sheet.getECellNotAdd(i,c) : sheet.getECellNotAdd(r,i);
                    if (nextCell != null && (nextCellLevel = (Integer) nextCell.getUserObject("level")) != null){
                        if (nextCellLevel <= selectedCellLevel){
                            break;
                        }

                        if (nextCellLevel.equals(targetLevel)) {
                            cells.push(nextCell);
                        }
                    }
                }

                if (cells.size() > 0){
                    while (!cells.isEmpty() && (nextCell = cells.pop()) != null) {
                        Map<String, Object> subResult = ebSpreadManager.collapseNode(nextCell.getRow(),nextCell.getCol());
                        List<Integer> sunIndexes;
                        if (subResult != null && (sunIndexes = (List<Integer>) subResult.get("indexes")) != null && subResult.size() > 0){
                            indexes.addAll(sunIndexes);
                        }
                    }
                }
            }
        }
        // The manager is cached before the view is changed, so server and client agree on the
        // layout.
        this.cacheSpreadManager();
        if (indexes.size() > 0) {
            this.getSpreadContainer().deleteRowCol(isRow ? indexes : null, isRow ? null : indexes);
            Set<Integer> refreshedRows = null;
            // Loaded rows after r are dropped because the removed rows shifted them; they load
            // again when they come into view.
            if (isRow && (refreshedRows = this.getRefreshedRows()) != null){
                refreshedRows.removeIf(row -> row > r);
                this.cacheRefreshRows(refreshedRows);
            }
        }
        Collection<CellGroupNodeInfo> cellGroupNodeInfos = new LinkedList<>();
        Integer groupNode;
        Integer level;
        // For a direct collapse the stack still holds the clicked cell, whose group node state is
        // sent to the view.
        for (ECell eCell: cells) {
            if (eCell != null && (groupNode = (Integer) eCell.getUserObject("groupNode")) != null
                    && (level = (Integer) eCell.getUserObject("level")) != null){
                cellGroupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level));
            }
        }
        this.getSpreadContainer().setGroupColNode(cellGroupNodeInfos);
    }

    /**
     * Collapses the node at r,c in one step, as long as the cell carries dimension and member user
     * objects.
     */
    public void collapseAll(int r,int c) {
        EbSpreadManager ebSpreadManager = (EbSpreadManager)getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        ECell eCell = sheet.getECellNotAdd(r,c);
        String dimNumber;
        String memNumber;
        if (eCell != null && (dimNumber = (String) eCell.getUserObject("dimnumber")) != null && (memNumber = (String) eCell.getUserObject("number")) != null ){
            boolean isRow = getSpreadManager().getRowpartitionDims().contains(dimNumber);
            collapseNode(ebSpreadManager, r, c, isRow, 0);
        }

    }

    /**
     * Expands the node at r,c together with its descendants, level by level, as long as the cell
     * carries dimension and member user objects.
     */
    public void expandAll(int r,int c){
        EbSpreadManager ebSpreadManager = (EbSpreadManager)getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        ECell eCell = sheet.getECellNotAdd(r,c);
        String dimNumber;
        String memNumber;
        // 逐层展开，最多展开15层
        if (eCell != null && (dimNumber = (String) eCell.getUserObject("dimnumber")) != null && (memNumber = (String) eCell.getUserObject("number")) != null ){
            boolean isRow = getSpreadManager().getRowpartitionDims().contains(dimNumber);
            expandNode(ebSpreadManager, r, c, isRow, 15);
        }
    }
    /**
     * 展开成员
     */
    public void expandNode(EbSpreadManager ebSpreadManager ,int r,int c, boolean isRow,int level) {
        Map<String, Object> result = new HashMap<>(16);
        internalExpandNode(ebSpreadManager, r, c, isRow, level, result);
        if (result.get("count") != null) {
            // 展开成功之后将spread管理器中数据同步，但没有进spread布局
            this.cacheSpreadManager();
            Integer count = (Integer) result.get("count");
            List<ECell> cells = (List<ECell>) result.get("cells");
            if (cells != null && cells.size() != 0) {
                if (isRow) {
                    this.getSpreadContainer().insertRowsBelow(r,count,true);
                } else {
                    this.getSpreadContainer().insertColsAfter(c,count,true);
                }
                this.getSpreadContainer().updateCellValue2(cells);
                // 设置分组节点
                Set<CellGroupNodeInfo> groupNodeInfos = new HashSet<>(16);
                cells.forEach(e -> {
                    if (e.getUserObject("groupNode") != null && e.getUserObject("level") != null) {
                        groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e.getRow(), e.getCol(), (int) e.getUserObject("groupNode"),
                                (int) e.getUserObject("level")));
                    }
                    if (Boolean.TRUE.equals(e.getUserObject("isLeaf")) && e.getUserObject("level") != null) {
                        groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e.getRow(), e.getCol(),
                                GroupNodeTypeEnum.NONE.getIndex(), (int) e.getUserObject("level")));
                    }
                });
                if (groupNodeInfos.size() > 0) {
                    this.getSpreadContainer().setGroupColNode(groupNodeInfos);
                }
                // 为了保证过程动态，在展开之后默认只刷新展开行数
                Set<Integer> refreshedRows = this.getRefreshedRows();
                if (refreshedRows != null) {
                    // 将展开点（row）后面的索引都要加上扩展出来的行数
                    if (isRow) {
                        Set<Integer> renewRows = new HashSet<>(16);
                        for (Integer row : refreshedRows) {
                            if (row > r) {
                                renewRows.add(row + count);
                            } else {
                                renewRows.add(row);
                            }
                        }
                        this.cacheRefreshRows(renewRows);
                    } else {
                        removeRefreshRows();
                    }
                }

                if (isRow) {
                    // At most 100 new rows are loaded at once; the rest load when scrolled into
                    // view.
                    refreshRows(r, r + (count < 100 ? count : 100));
                }else{
                    OlapQuerySync.ViewArea lastViewArea = getLastViewArea();
                    if (lastViewArea!= null) {
                        refreshRows(lastViewArea.getStartrow(), lastViewArea.getEndrow());
                    } else {
                        refreshRows(0, 100);
                    }
                }
                if (this.isReportQueryProcess()) {
                    getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
                }
            }
        }
    }

    /**
     * Level 0 or less expands only this node. A higher level expands it, then runs again with
     * level minus one on each of the count children that appear right after it (below for rows, to
     * the right for columns). A call with level n therefore reaches n+1 generations. All results
     * are summed into allResult.
     */
    private void internalExpandNode(EbSpreadManager ebSpreadManager, int r, int c, boolean isRow,int level, Map<String, Object> allResult){
        if (level <= 0) {
            Map<String, Object> result = ebSpreadManager.expandNode(r,c);
            updateResult(result, allResult);
        }else {
            Map<String, Object> result = ebSpreadManager.expandNode(r,c);
            Integer count;
            if (result != null && (count = (Integer) result.get("count")) != null && count > 0){
                updateResult(result, allResult);
                ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
                // 先收集展开出的子节点单元格，再逐个递归展开
                List<ECell> childCells = new LinkedList<>();
                for (int i = 1; i <= count; i++) {
                    childCells.add(sheet.getECell(isRow? r + i : r, isRow? c : c + i));
                }
                for (ECell eCell: childCells) {
                    internalExpandNode(ebSpreadManager, eCell.getRow(), eCell.getCol(), isRow, level-1, allResult);
                }
            }
        }
    }

    /**
     * 将单个展开结果的数据更新到要返回的总值中
     * @param result
     * @param allResult
     */
    private void updateResult(Map<String, Object> result, Map<String, Object> allResult) {
        Integer count;
        List<ECell> cells;
        if (result != null && (count = (Integer) result.get("count")) != null && (cells = (List<ECell>) result.get("cells")) != null
                && allResult != null){
            int allCount = allResult.get("count") == null ? 0: (Integer) allResult.get("count");
            List<ECell> allCells = allResult.get("cells") == null ? new LinkedList<>() : (List<ECell>)allResult.get("cells");
            allResult.put("count", allCount + count);
            if (cells.size() > 0){
                allCells.addAll(cells);
                allResult.put("cells", allCells);
            }
        }
    }

    /**
     * 校验失败后获取需要标记的范围
     * @param noPassMemberGroup
     * @return
     */
    protected List<CellArea> getNeedUpdateCellArea(ExamineCheckMemGroup noPassMemberGroup) {
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        Set<String> matchRowDimGroup = new HashSet<>(16);
        Set<String> matchColDimGroup = new HashSet<>(16);
        Set<String> noPassRowColDimGroup = new HashSet<>(16);
        getMatchRowDimGroupMap(noPassMemberGroup, ebSpreadManager, matchRowDimGroup, matchColDimGroup, noPassRowColDimGroup);
        List<Integer> matchRows = new ArrayList<>(10);
        List<Integer> matchCols = new ArrayList<>(10);
        this.findMatchRowCols(ebSpreadManager, matchRowDimGroup, matchColDimGroup, matchRows, matchCols);
        addExamineCheckMatchLog(noPassMemberGroup, matchRows, matchCols, matchRowDimGroup, matchColDimGroup);
        if (matchCols.size() < 1 || matchRows.size() < 1) {
            return new ArrayList<>(0);
        }

        List<CellArea> needUpdateCellArea = new ArrayList<>(matchRows.size() * matchCols.size());
        for (Integer matchRow : matchRows) {
            for (Integer matchCol : matchCols) {

                if (checkExamineMatchCell(ebSpreadManager.getRowpartitionDimMemsByRow(matchRow),
                        ebSpreadManager.getColpartitionDimMemsByCol(matchCol), noPassRowColDimGroup)) {
                    continue;
                }
                if (needUpdateCellArea.size() > 99) {
                    this.getView().showTipNotification(ResManager.loadKDString("需要标记的单元格过多，仅对前100个进行标记，详情请查看检查报告。",
                            "DynamicReportProcess_39", "epm-eb-formplugin", new Object[0]), 5000);
                    return needUpdateCellArea;
                }
                needUpdateCellArea.add(new CellArea(matchRow, matchCol,1,1));
            }
        }
        return needUpdateCellArea;
    }

    /**
     * Builds each value row's key by joining its row member numbers with commas in map order, for
     * example "E01,A100", and does the same for columns. Matching needs that order to equal the
     * row and column dimension order used in getMatchRowDimGroupMap.
     */
    private void findMatchRowCols(IEbSpreadManager ebSpreadManager, Set<String> matchRowDimGroup, Set<String> matchColDimGroup, List<Integer> matchRows, List<Integer> matchCols) {
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        int maxCol = sheet.getRealMaxCols();
        int maxRow = sheet.getRealMaxRows();
        int startCol = sheet.getValueAreaColStart();
        int startCow = sheet.getValueAreaRowStart();
        for (int row = startCow; row < maxRow; row++) {
            StringBuilder rowDimKeyGroup = new StringBuilder();
            Map<String, CellDimMember> rowPartitionDimMem = ebSpreadManager.getRowpartitionDimMemsByRow(row);
            if(rowPartitionDimMem !=null && rowPartitionDimMem.size() >0){
                for (Map.Entry<String, CellDimMember> entry : rowPartitionDimMem.entrySet()) {
                    CellDimMember cellDimMember = entry.getValue();
                    if (cellDimMember != null) {
                        rowDimKeyGroup.append(cellDimMember.getDimMemberNumber()).append(",");
                    }
                }
            }
            if (rowDimKeyGroup.length() > 0){
                rowDimKeyGroup.deleteCharAt(rowDimKeyGroup.length() - 1);
            }
            if (matchRowDimGroup.contains(rowDimKeyGroup.toString())){
                matchRows.add(row);
            }
        }

        for (int col = startCol; col < maxCol; col++) {
            StringBuilder colDimKeyGroup = new StringBuilder();
            Map<String, CellDimMember> colPartitionDimMem = ebSpreadManager.getColpartitionDimMemsByCol(col);
            if(colPartitionDimMem !=null && colPartitionDimMem.size() >0){
                for (Map.Entry<String, CellDimMember> entry : colPartitionDimMem.entrySet()) {
                    CellDimMember cellDimMember = entry.getValue();
                    if (cellDimMember != null) {
                        colDimKeyGroup.append(cellDimMember.getDimMemberNumber()).append(",");
                    }
                }
            }
            if (colDimKeyGroup.length() > 0){
                colDimKeyGroup.deleteCharAt(colDimKeyGroup.length() - 1);
            }
            if (matchColDimGroup.contains(colDimKeyGroup.toString())){
                matchCols.add(col);
            }
        }
    }

    /**
     * From each failing member key array (indexed through dimIndex), only keys whose page
     * dimension members equal the report's page members are kept. For each kept key, a row key, a
     * column key and a combined row+column key are built. For example, dimIndex {Entity:0,
     * Account:1, Period:2}, key ["E01","A100","P1"], rows [Entity], columns [Account] and page
     * Period P1 give "E01", "A100" and "E01,A100".
     */
    private void getMatchRowDimGroupMap(ExamineCheckMemGroup noPassMemberGroup, IEbSpreadManager ebSpreadManager, Set<String> matchRowDimGroup, Set<String> matchColDimGroup, Set<String> noPassRowColDimGroup) {
        List<String[]> memberKeyList = noPassMemberGroup.getMemberKeys();
        Map<String, Integer> dimIndex = noPassMemberGroup.getDimIndex();

        List<String> rowDims = ebSpreadManager.getRowpartitionDims();
        List<String> colDims = ebSpreadManager.getColpartitionDims();
        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        Map<String, String> reportPageViewMember = new HashMap<>(pageViewDims.size());
        for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
            reportPageViewMember.put(entry.getKey(), entry.getValue().getNumber());
        }
        for (String[] memberKeys : memberKeyList) {
            boolean isMatchPageViewDiMem = true;
            for (Map.Entry<String, String> entry : reportPageViewMember.entrySet()) {
                String dimNum = entry.getKey();
                String memNum = entry.getValue();
                if (!memberKeys[dimIndex.get(dimNum)].equals(memNum)) {
                    isMatchPageViewDiMem = false;
                    break;
                }
            }
            if (isMatchPageViewDiMem) {
                StringBuilder rowColDimStr = new StringBuilder();
                StringBuilder rowDimStr = new StringBuilder();
                for (String rowColDim : rowDims) {
                    Integer index = dimIndex.get(rowColDim);
                    rowDimStr.append(memberKeys[index]).append(",");
                    rowColDimStr.append(memberKeys[index]).append(",");
                }
                if (rowDimStr.length() > 0) {
                    rowDimStr.deleteCharAt(rowDimStr.length() - 1);
                    matchRowDimGroup.add(rowDimStr.toString());
                }

                StringBuilder colDimStr = new StringBuilder();
                for (String rowColDim : colDims) {
                    Integer index = dimIndex.get(rowColDim);
                    colDimStr.append(memberKeys[index]).append(",");
                    rowColDimStr.append(memberKeys[index]).append(",");
                }
                if (colDimStr.length() > 0) {
                    colDimStr.deleteCharAt(colDimStr.length() - 1);
                    matchColDimGroup.add(colDimStr.toString());
                }
                if (rowColDimStr.length() > 0) {
                    rowColDimStr.deleteCharAt(rowColDimStr.length() - 1);
                    noPassRowColDimGroup.add(rowColDimStr.toString());
                }

            }
        }
    }
    /**
     * Every row is loaded first so the export holds all values; the client then returns the sheet
     * JSON through the "doExportSpread" callback.
     */
    public void exportSpread() {
        this.refreshAllRows();
        this.getSpreadContainer().getSpreadJson("doExportSpread");
    }

    /**
     * Exports the sheet to Excel. The client JSON is kept, hidden rows and columns are removed,
     * and two rows are inserted at the top: dimension names in row 0 and member names in row 1,
     * one column per page dimension found in the model. The sheet is unfrozen and exported under
     * the template name. It is then rebuilt from the kept JSON so the screen returns to its
     * earlier state, with group markers reapplied for report queries.
     */
    public void doExportSpread(Object param) {
        if(!(param instanceof Map)) {
            return;
        }
        BgTemplate bgTemplate = this.getTemplateModel() != null? this.getTemplateModel().getTemplateBaseInfo() : this.getTemplateBaseInfo();
        if (bgTemplate == null) {
            logger.error("doExportSpread bgTemplate is null.");
            return;
        }
        String spreadserial = ((Map)param).get("data")+"";
        // 导出前移除隐藏的行列
        String hidedRowsStr = this.getPageCache().get("hidedRows");
        String hidedColsStr = this.getPageCache().get("hidedCols");
        List<Integer> hidedRows = StringUtils.isNotEmpty(hidedRowsStr)? Lists.newArrayList(SerializationUtils.fromJsonString(hidedRowsStr, Set.class)): null;
        List<Integer> hidedCols = StringUtils.isNotEmpty(hidedColsStr)? Lists.newArrayList(SerializationUtils.fromJsonString(hidedColsStr, Set.class)): null;
        // Hidden columns are made visible before the hidden rows and columns are deleted.
        this.getSpreadContainer().setColumnsVisible(hidedCols, true);
        this.getSpreadContainer().deleteRowCol(hidedRows, hidedCols);


        Map<String, PageViewDimMember> pageViewMems = this.getSpreadManager().getPageViewDims();
        int pageViewDimSize = pageViewMems != null? pageViewMems.size() :0;
        if (pageViewDimSize > 0) {
            List<Integer> rowIndexes = new LinkedList<>();
            for (int i = 0; i < 2; i++) {
                rowIndexes.add(0);
            }
            this.getSpreadContainer().insertRowCol(rowIndexes, null, false);

            // 增加页面维度信息
            this.getSpreadContainer().appendRowCols(0, pageViewDimSize);

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(bgTemplate.getModelID());
            Dimension dimension = null;
            Member member = null;
            List<ECell> cells = new LinkedList<>();
            int colindex = 0;
            for (Map.Entry<String, PageViewDimMember> entry: pageViewMems.entrySet()) {
                dimension = modelCacheHelper.getDimension(entry.getKey());
                member = null;
                // A page dimension or member missing from the model cache gets no column, so the
                // columns stay packed to the left.
                if (dimension != null && (member = dimension.getMember(entry.getValue().getNumber())) != null){
                    cells.add(new ECell(0,colindex,dimension.getName()));
                    cells.add(new ECell(1,colindex,member.getName()));
                    colindex ++;
                }
            }
            this.getSpreadContainer().updateCellValue2(cells);
        }

        this.getSpreadContainer().frozenSheet(new SheetFrozenInfo(null,null,null,null));
        this.getSpreadContainer().exportExcelFile(bgTemplate.getName());
        // Without this rebuild the screen would keep the removed rows, the header rows and the
        // unfrozen layout made only for the export.
        this.getSpreadContainer().rebuildSpread(spreadserial);
        if (isReportQueryProcess()) {
            this.applyGroupNodes();
        }
    }
}

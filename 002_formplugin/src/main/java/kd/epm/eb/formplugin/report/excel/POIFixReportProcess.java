/*
 * Exports a fixed-layout report into an Excel workbook through a POI-backed spread container
 * instead of an on-screen grid. The layout is loaded from a saved preview snapshot when one
 * exists, or else from the template definition. Floating rows are then expanded, multidimensional
 * data is queried in row batches, and row dimension members and values are written into the sheet.
 * The container is built lazily from the workbook, file name and sheet name, so these must be set
 * before the first getspreadContainer call. The spread manager is read once from the page cache
 * and kept in a field, and cacheSpreadManager does nothing, so later changes stay in memory only.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class POIFixReportProcess extends FixReportProcess {

    /**
     * The logger is keyed on the parent class, so entries from this class appear under
     * FixReportProcess.
     */
    private static final Log log = LogFactory.getLog(FixReportProcess.class);

    /**
     * Read only when getspreadContainer builds a new container; if a container was supplied, the
     * workbook is never used.
     */
    private XSSFWorkbook workbook = null;//excel文件

    private String fileName = null;//文件名
    private String sheetName = null;//页签名称

    //最大行
    private static final int MAX_REFRESH_ROWS = 500000;
    //是否分批刷新行数
    private boolean batchRefreshRows = true;
    //每次刷新多少行，防止内存溢出
    private int batchRowSize = 1000;
    /**
     * When false, firstRefreshData, refreshFloatMembers and refreshCellData return at once, so the
     * export carries layout without queried values; the workbook constructor keeps the default
     * true.
     */
    private boolean isRefreshData = true;

    //是否基于预览导出生成的快照数据重新构建
    private boolean rebuildWithPreviewData ;

    /**
     * EXPORT_TEMPLATE makes buildSpreadRowColDimension write "number@name" cells; the workbook
     * constructor leaves this null, so the member display type decides instead.
     */
    private ReportExportTypeEnum exportTypeEnum;


    /**
     * The workbook stays null unless setWorkbook is called before the container is first
     * requested.
     */
    public POIFixReportProcess(String fileName,String sheetName,ReportExportTypeEnum exportTypeEnum,boolean isRefreshData) {
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.isRefreshData=isRefreshData;
        this.exportTypeEnum=exportTypeEnum;
    }

    public POIFixReportProcess(XSSFWorkbook  workbook,String fileName,String sheetName) {
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.workbook = workbook;
    }

    /**
     * With a container supplied here, getspreadContainer returns it and never builds one from the
     * workbook or file name.
     */
    public POIFixReportProcess(ISpreadContainer spreadContainer,String sheetName,ReportExportTypeEnum exportTypeEnum,boolean isRefreshData) {
        this.spreadContainer = spreadContainer;
        this.isRefreshData=isRefreshData;
        this.sheetName = sheetName;
        this.exportTypeEnum=exportTypeEnum;
    }

    //设置当前表格控件
    public void setSpreadContainer(ISpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
    }




    public ReportExportTypeEnum getExportTypeEnum() {
        return exportTypeEnum;
    }

    public void setExportTypeEnum(ReportExportTypeEnum exportTypeEnum) {
        this.exportTypeEnum = exportTypeEnum;
    }

    public boolean isRefreshData() {
        return isRefreshData;
    }

    public void setRefreshData(boolean refreshData) {
        isRefreshData = refreshData;
    }

    /**
     * 重建维度选择面板
     */
    protected void rebuildPageView() {
        // Registers the template under the report spread type before drawing, then builds the
        // page-view panel with page locking off and hidden dimensions not shown.
        ITemplateModel templateModel = getTemplateModel();
        this.setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(null, templateModel , getSpreadManager() );
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setShowHideDim(false);
        pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());
        pageViewPanelDraw.setExtraQfilter(getExtraQfilter());
        pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
        pageViewPanelDraw.build();

    }

    protected void setPanelVisible() {

    }

    protected void iniControl(){

    }

    /**
     * 加载模板定义
     */
    @Override
    protected void invokeSpreadJson(){
        // Reset on each call so that a snapshot found earlier cannot stop the template definition
        // from loading now.
        rebuildWithPreviewData = false;
        // Looks up the export record for this template's id; its spreadserial field holds a
        // snapshot taken at preview export.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("eb_exportinfo", "spreadserial",
                new QFilter[] { new QFilter("template", "=",getTemplateModel().getTemplateBaseInfo().getId()) });
        if(obj != null) {
            String serial = obj.getString("spreadserial");
            if(StringUtils.isNotEmpty(serial)) {
                rebuildWithPreviewData = true;
                // 基于预览生成的快照重新构建
                getspreadContainer().rebuildSpread(serial);
                // Runs the parent's row and column deletion with false against the rebuilt
                // snapshot.
                super.invokeDeleteRowCol(false);
            }
        }
        // The parent's template loading runs only when no non-empty snapshot was found.
        if(!rebuildWithPreviewData) {
            super.invokeSpreadJson();
        }
    }

    @Override
    protected void resolveSpreadLock() {
    }

    @Override
    protected void afterResolveStyles() {
        super.afterResolveStyles();
    }



    @Override
    protected void firstRefreshData(){
        if(!isRefreshData) {
            return ;
        }
        try {
            // A query object used only to fetch floating-row members; cell values are queried
            // later per view area in refreshCellData.
            OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(),getSpreadManager(),getspreadContainer(),getModelCacheHelper());
            olapQuerySync.setProcessId(getTaskProcessId());
            olapQuerySync.setProcessType(getProcessType());
            // Resolves the current entity so its long number can be given to the query and stored
            // on this process; if not found, neither is set.
            Member orgMember = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(getCurrentEntityViewId()), getCurrentEntityNumber());
            if (orgMember != null) {
                olapQuerySync.setCurrentOrgLongNumber(orgMember.getLongNumber());
                setCurrentEntityLongNumber(orgMember.getLongNumber());
            }
            List<FloatRows> floatRows = olapQuerySync.onlyQueryFloatMembers();
            // Float rows are sorted before expansion so rows are inserted in a fixed order.
            sortFloatRows(floatRows);
            // Expands floating rows over rows 0 to 500000 and columns 0 to 50 in one call, so
            // later data batches see the final row layout.
            refreshFloatMembers(new OlapQuerySync.ViewArea(0, MAX_REFRESH_ROWS, 0, 50), floatRows);
            removeRefreshRows();
            if (isBatchRefreshRows()) {
                // With batchRowSize 1000, areas start at 0, 1000, 2000 and so on up to 499000,
                // giving 500 calls. batchRowSize must be positive, since 0 never advances i. Each
                // call passes null float rows, so no row is expanded again.
                for (int i = 0; i < MAX_REFRESH_ROWS; i += batchRowSize) {
                    refreshCellData(false, new OlapQuerySync.ViewArea(i, i + batchRowSize, 0, 50), false, null);
                }
            } else {
                refreshCellData(false, new OlapQuerySync.ViewArea(0, MAX_REFRESH_ROWS, 0, 50), false, null);
            }
        }catch (Exception exception){
            // A business exception is rethrown as a new one carrying its message, without the log
            // entries and wrapping used for other errors.
            if(exception instanceof KDBizException){
               throw new KDBizException(exception.getMessage());
            }
            log.error("POIFixReportProcess firstRefreshData:");
            log.error(exception);
            String errorInfo = exception.getMessage();
            // A blank message is replaced by the throwable's text so the user still sees a cause
            // next to the template name.
            if (org.apache.commons.lang3.StringUtils.isBlank(errorInfo)) {
                errorInfo = ThrowableHelper.toString(exception);
            }
            throw new KDBizException( ResManager.loadResFormat("模板【%1】导出数据查询多维数据时发生异常：%2。","POIFixReportProcess_01","epm-eb-formplugin",getTemplateModel().getTemplateBaseInfo().getName(),errorInfo));
        }
    }

    /**
     * 刷新动态行维度
     */
    @Override
    protected void refreshFloatMembers(OlapQuerySync.ViewArea viewArea,List<FloatRows> floatRows) {
        if(!isRefreshData) {
            return ;
        }
        if (!getSpreadManager().isHasFloat()) {
            return;
        }
        if(floatRows == null|| floatRows.isEmpty() ){
            return;
        }
        // The number of rows passed in is the view area's height; in the first refresh this is
        // 500000.
        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(),getSpreadManager(),getspreadContainer(),true);
        autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
        int rows = viewArea.getEndrow()- viewArea.getStartrow();
        autoFloatHelper.autoFloatByMember(floatRows,rows,true);
        cacheSpreadManager();
    }

    @Override
    protected void refreshCellData(boolean isSave,OlapQuerySync.ViewArea viewArea, boolean needSyncRefreshData,List<FloatRows> floatRows) {
        if(!isRefreshData) {
            return ;
        }
        // Nothing is queried without a view area or when the template has no area ranges.
        if (viewArea == null || getTemplateModel() == null || getTemplateModel().getAreaRanges() == null
                || getTemplateModel().getAreaRanges().isEmpty()) {
            return;
        }
        // Batch calls pass null float rows, so this returns early and only the initial full-range
        // call expands rows.
        refreshFloatMembers(viewArea,floatRows);
        // Collects the dimension members of cells in this view area; the data query runs only when
        // at least one dimension is present.
        Map<String, Set<CellDimMember>> allDimMems = getAllDimensionMembers(viewArea);
        if (allDimMems != null && allDimMems.size() > 0) {
            // 刷新数据
            OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(),
                    getspreadContainer(), getView().getPageId(), viewArea, getRefreshedRows(), allDimMems, getModelCacheHelper());
            // The report entity id is read from the page cache key current_report_id.
            olapQuerySync.setRptEntityId(IDUtils.toLong(getPageCache().get("current_report_id")));
            olapQuerySync.setProcessId(getTaskProcessId());
            olapQuerySync.setProcessType(getProcessType());

            Set<Long> bizRuleSet = getBizRules();
            // Business rules are passed on only when the set is non-empty.
            if(bizRuleSet != null && bizRuleSet.size()>0){
                olapQuerySync.setBizRules(bizRuleSet);
            }
            olapQuerySync.setIsRuleExecution(isRuleExecution());
            olapQuerySync.setExport(true);

            // The same counter is filled by the query and then read by the write, so both steps
            // must use this instance.
            Counter counter = new Counter();
            Map<MembersKey, Object> datas = olapQuerySync.onlyQueryData(counter,false);
            olapQuerySync.refreshFixCellData(datas,counter);
            cacheSpreadManager();
        }
    }

    @Override
    public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap) {
        // Only a fixed spread manager is supported; any other type fails this cast.
        FixSpreadManager spreadManager = (FixSpreadManager)getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        List<ECell> eCells = new LinkedList<>();
        for (MultiAreaManager multiAreaManager:multiAreaManagers){
            // Only areas whose floatonWhere is 0 are written; all others are skipped.
            if(multiAreaManager.getFloatonWhere()!=0){
                continue;
            }
            MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
            int rowStart = valueArea.getRow_start();
            int colStart = valueArea.getCol_start();
            List<String> rowDims = multiAreaManager.getRowpartitionDims();
            List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();
            // Maps each row dimension to its column offset inside the area's row header.
            Map<String,Integer> rowDimIndex =  TemplateHelper.getDimPosMap(multiAreaManager.getRowpartitionDims(), multiAreaManager.getDimPropertys());
            int index = 0;
            for(String rowDim : rowDims){
                String dimNumber = rowDim;
                int colPos = rowDimIndex.get(dimNumber);
                // Reset for each dimension so every dimension counts rows from the area's first
                // value row.
                index = 0;
                for(List<CellDimMember> oneRowDimMembers : rowDimMems){
                    // A null row still advances index so that later rows keep their positions.
                    if(oneRowDimMembers ==null){
                        index++;
                        continue;
                    }
                    CellDimMember cellDimMember = oneRowDimMembers.get(colPos);
                    if(cellDimMember != null){
                        String memNumber = cellDimMember.getDimMemberNumber();
                        ECell c = new ECell();
                        // For example, rowStart 5, index 2, colStart 1 and colPos 0 put the member
                        // at row 7, column 1.
                        c.setRowAndCol(rowStart+index,colStart+colPos);
                        Member member = modelCacheHelper.getMember(dimNumber,memNumber);
                        // A template export writes number@name only when the member is found; the
                        // cell is still queued either way.
                        if(exportTypeEnum ==ReportExportTypeEnum.EXPORT_TEMPLATE){
                            if (member != null) {
                                c.setValue(memNumber+"@"+member.getName());
                            }
                        }else {
                            // The NUMBER display writes the raw member number without needing a
                            // cached member; the other modes write nothing when the member is
                            // missing.
                            if (MemberDisplayTypeEnum.NUMBER.getIndex() == memberDisplayType) {
                                c.setValue(memNumber);
                            } else {
                                if (member != null) {
                                    // The simple name falls back to the full name when it is
                                    // blank.
                                    String simpleName = StringUtils.isBlank(member.getSimpleName()) ? member.getName() : member.getSimpleName();
                                    if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == memberDisplayType) {
                                        c.setValue(member.getName() + ":" + cellDimMember.getDimMemberNumber());
                                    } else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == memberDisplayType) {
                                        c.setValue(simpleName + ":" + cellDimMember.getDimMemberNumber());
                                    } else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == memberDisplayType) {
                                        c.setValue(simpleName);
                                    } else {
                                        c.setValue(member.getName());
                                    }
                                }
                            }
                        }
                        eCells.add(c);
                    }
                    index++;
                }
            }
        }
        // All header cells are sent in one update, and only when at least one cell was built.
        if(eCells.size() > 0){
            this.getspreadContainer().updateCellValue2(eCells);
        }
    }

    @Override
    protected void hideOrShowMenu() {

    }

    @Override
    public IEbSpreadManager getSpreadManager() {
        // Loaded once; a null result is not stored, so later calls read the page cache again.
        if (this.ebSpreadManager != null) {
            return this.ebSpreadManager;
        }
        String serial = getPageCache().get("spread_mananger_cache_key");
        if (StringUtils.isNotEmpty(serial)) {
            // Only a serial containing areaManager is deserialized as a fixed spread manager.
            if (serial.contains("areaManager")) {
                this.ebSpreadManager = FixSpreadManagerSerializerUtil.read(serial);
            }
        }
        return this.ebSpreadManager;
    }

    @Override
    public void cacheSpreadManager() {
    }


    @Override
    public boolean beginSaveReportData() {
        // Converts each page-view dimension to its selected member number, keyed by dimension, and
        // saves data using those members.
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        Map<String, String> pageViewMemberMap = new HashMap<>(16);
        Iterator<Map.Entry<String, PageViewDimMember>> pageviewdim = ebSpreadManager.getPageViewDims().entrySet().iterator();
        while(pageviewdim.hasNext()) {
            Map.Entry<String, PageViewDimMember> pageviewdimentry = pageviewdim.next();
            pageViewMemberMap.put(pageviewdimentry.getKey(),pageviewdimentry.getValue().getNumber());
        }
        return doSaveReportData(pageViewMemberMap);
    }

    public boolean isBatchRefreshRows() {
        return batchRefreshRows;
    }

    public void setBatchRefreshRows(boolean batchRefreshRows) {
        this.batchRefreshRows = batchRefreshRows;
    }

    public int getBatchRowSize() {
        return batchRowSize;
    }
    public void setBatchRowSize(int batchRowSize) {
        this.batchRowSize = batchRowSize;
    }

    @Override
    public ISpreadContainer getspreadContainer() {
        // Built on first use from whatever workbook, file name and sheet name are set at that
        // time.
        if(spreadContainer==null) {
            spreadContainer = new POISpreadContainer(workbook,fileName,sheetName);
        }
        return spreadContainer;
    }

    @Override
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param,Set<Long> selectedIds) {
        // Uses the field directly, so a POISpreadContainer must already exist; the F7 result is
        // stored in its operate map under backFloatF7Scopes, and the method returns false.
        POISpreadContainer excelcontainer = (POISpreadContainer)spreadContainer;
        excelcontainer.getOperateMaps().put("backFloatF7Scopes", getF7Result(dimNumber,f7Param));
        return false;
    }

    public Workbook getWorkbook() {
        return workbook;
    }
    //excel文件
    public void setWorkbook(XSSFWorkbook  workbook) {
        this.workbook = workbook;
    }
    public String getFileName() {
        return fileName;
    }
    //设置文件名
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public String getSheetName() {
        return sheetName;
    }
    //设置sheet页名称
    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        // After the parent's handling, the event is told not to set the value to null.
        super.cellValueUpdate(cellValueEvent);
        cellValueEvent.setSetValueNull(false);
    }
}

/*
 * Drives a dynamic report into an Apache POI workbook for export rather than an interactive spread
 * view. The UI hooks are empty, and the page view panel is built with permission checks on and
 * page locking off. Cell data is fetched through OlapQuerySync in export mode, over the whole
 * sheet or in row batches. The spread container is created lazily from workbook, fileName and
 * sheetName, so these must be set before the first getspreadContainer call unless a container is
 * injected. Saving gathers page view member numbers and tags the OLAP save context as a report
 * import.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class POIDynamicReportProcess extends DynamicReportProcess {

	private XSSFWorkbook workbook = null;
	private String fileName = null;
	private String sheetName = null;
	private boolean batchRefreshRows = false;
	/**
	 * Number of rows per OLAP query when batchRefreshRows is on; it has no effect otherwise.
	 */
	private int batchRowSize = 1000;

	//是否刷新单元格数据
	private boolean isRefreshData = true;

	public POIDynamicReportProcess(String fileName, String sheetName, boolean isRefreshData) {
		this.fileName = fileName;
		this.sheetName = sheetName;
		this.isRefreshData = isRefreshData;
	}
	/**
	 * This constructor leaves isRefreshData at its default of true.
	 */
	public POIDynamicReportProcess(XSSFWorkbook workbook, String fileName, String sheetName) {
		this.fileName = fileName;
		this.sheetName = sheetName;
		this.workbook = workbook;
	}

	/**
	 * Supplies the container directly, so the lazy POI container creation in getspreadContainer
	 * never runs.
	 */
	public POIDynamicReportProcess(ISpreadContainer spreadContainer, String sheetName, boolean isRefreshData) {
		this.spreadContainer = spreadContainer;
		this.isRefreshData = isRefreshData;
		this.sheetName = sheetName;
	}

	public void setWorkbook(XSSFWorkbook workbook) {
		this.workbook = workbook;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public boolean isRefreshData() {
		return isRefreshData;
	}

	public void setRefreshData(boolean refreshData) {
		isRefreshData = refreshData;
	}

	@Override
	public void initialize() {
		// Only the services are set up; no control or menu work is needed for export.
		initService();
	}

	protected void iniControl() {
	}

	@Override
	protected void hideOrShowMenu() {
	}

	protected void setPanelVisible() {
	}

	@Override
	protected void rebuildPageView() {
		ITemplateModel templateModel = getTemplateModel();
		setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());

		// Draws the page view with hidden dimensions left out, passing on the default members,
		// extra filter and drill-through key held by the base process.
		PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(null, templateModel, this.getSpreadManager());
		pageViewPanelDraw.setNeedlockpage(false);
		pageViewPanelDraw.setNeedCheckPerm(true);
		pageViewPanelDraw.setShowHideDim(false);
		pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());
		pageViewPanelDraw.setExtraQfilter(getExtraQfilter());
		pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
		pageViewPanelDraw.build();
	}

	@Override
	protected void firstRefreshData() {
		if (!isRefreshData){
			return;
		}

		// Clears the record of already-refreshed rows so the whole sheet is queried again.
		removeRefreshRows();
		// Queries cover columns 0 to 50 and rows up to the sheet's real maximum minus one.
		int lastRowIndex = this.getSpreadManager().getEbook().getSheet(0).getRealMaxRows() - 1;

		if(isBatchRefreshRows()){
			// Example: 2500 real rows give lastRowIndex 2499 and the row areas (0,1000),
			// (1000,2000) and (2000,2499).
			for (int i = 0; i < lastRowIndex; i += batchRowSize) {
				int endRow = i + batchRowSize;
				if (endRow > lastRowIndex) {
					endRow = lastRowIndex;
				}
				refreshCellData(false, new OlapQuerySync.ViewArea(i, endRow, 0, 50), false);
			}
		}else{
			refreshCellData(false, new OlapQuerySync.ViewArea(0, lastRowIndex, 0, 50), false);
		}
	}

	@Override
	protected void refreshCellData(boolean isSave, OlapQuerySync.ViewArea viewArea, boolean needASyncRefreshData) {
		if (!isRefreshData){
			return;
		}
		if (viewArea == null) {
			return;
		}
		Map<String, Set<CellDimMember>> alldimensionWithMembers = getAllDimensionMembers(viewArea);

		// Stops when the base process marks all data as refreshed or finds no dimension members
		// for the area.
		if ((this.allDataIsRefresh) || (alldimensionWithMembers == null)) {
			return;
		}
		OlapQuerySync olapQuerySync
				= new OlapQuerySync(getTemplateModel(), this.getSpreadManager(), this.getspreadContainer(),
				getView().getPageId(), viewArea, getRefreshedRows(), alldimensionWithMembers, this.getModelCacheHelper());

		// The report entity id comes from the page cache key "current_report_id".
		olapQuerySync.setRptEntityId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
		olapQuerySync.setProcessId(getTaskProcessId());
		olapQuerySync.setProcessType(getProcessType());

		Set<Long> bizRuleSet = getBizRules();
		if (bizRuleSet != null && bizRuleSet.size() > 0) {
			olapQuerySync.setBizRules(bizRuleSet);
		}
		// 规则执行标志
		olapQuerySync.setIsRuleExecution(isRuleExecution());
		// Runs the query in export mode, with the save flag false.
		olapQuerySync.setExport(true);
		olapQuerySync.refreshCellData(false);


		// Records the rows just filled so that later refreshes of the same area skip them.
		// cacheSpreadManager is empty in this class.
		cacheRefreshRows(viewArea);
		cacheSpreadManager();
	}

	// 导出时不缓存表格管理器
	@Override
	public void cacheSpreadManager() {
	}

	@Override
	public boolean beginSaveReportData() {
		// Maps each page view dimension key to its selected member number, which doDaveReportData
		// receives as the page context.
		Map<String, String> pageViewMemberMap = new HashMap<>(16);
		for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
			pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
		}
		return doSaveReportData(pageViewMemberMap);
	}

	@Override
	protected void putInSaveDataContext() {
		// Tags the OLAP save context with the ReportImport audit event before any data is written.
		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.ReportImport));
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
		// Builds the POI container on first use, so it uses whatever workbook, fileName and
		// sheetName are set at that moment.
		if(spreadContainer == null){
			spreadContainer = new POISpreadContainer(workbook,fileName,sheetName);
		}

		return spreadContainer;
	}

	public void setSpreadContainer(ISpreadContainer spreadContainer) {
		this.spreadContainer = spreadContainer;
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	@Override
	public void cellValueUpdate(CellValueEvent cellValueEvent) {
		super.cellValueUpdate(cellValueEvent);   //不将单元格值置空
		cellValueEvent.setSetValueNull(false);
	}
}

package kd.epm.eb.spread.baseplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * Base of the report views (dynamic and fixed reports, their previews and exports): the spread manager that holds
 * the report's cells and header members, the spread container that sends commands to the spread control, the
 * selection, the rows already filled with data, the report's process and entity, and the open pipeline:
 * spread manager, layout, spread JSON, styles, locks and the first data.
 * <p>
 * Subclasses give the template model, the spread key and the layout; the spread control's events (cell value
 * changed, cell clicked, the rows scrolled into view) arrive through {@link SpreadJsAction}.
 */
public abstract class AbstractReportPlugin extends AbstractSpreadPlugin implements IReportModelSupport {

    private static final Log log = LogFactory.getLog(AbstractReportPlugin.class);

    /**
     * These strings are the page cache keys; renaming one makes pages already open lose what was
     * kept under the old key.
     */
    public static final String SPREAD_MANAGER_CACHE_KEY = "spread_mananger_cache_key";
    public static final String SPREAD_SELECTOR_CACHE_KEY = "spread_selector_cache_key";
    private static final String LAST_VIEW_AREA_KEY = "lastViewArea";
    private static final String REFRESHED_ROWS_KEY = "refreshedRows";
    private static final String SYNC_SHEET_KEY = "syncSheetValue";
    private static final String SYNC_SHEET_UNIT_KEY = "syncSheetUnit";
    private static final String PROCESS_ID_KEY = "processId";
    private static final String TASK_PROCESS_ID_KEY = "taskProcessId";
    private static final String PROCESS_TYPE_KEY = "processType";
    private static final String ENTITY_NUMBER_KEY = "currentEntityNumber";
    private static final String ENTITY_LONGNUMBER_KEY = "currentEntityLongNumber";
    private static final String ENTITY_VIEWID_KEY = "currentEntityViewId";
    private static final String PREVIEW_KEY = "isPreview";
    private static final String BIZRULES_KEY = "bizRules";
    private static final String RULE_EXECUTION_KEY = "isRuleExecution";
    private static final String ATTACHMENT_TAG_KEY = "taskAttachementTag";

    /**
     * Kept per plugin instance; getSpreadManager restores it from the page cache only while this
     * is null, and changes reach later requests only once cacheSpreadManager has run.
     */
    protected IEbSpreadManager ebSpreadManager;
    protected ISpreadContainer spreadContainer;
    /** The plugin that opened this report inside its own form, that gets the callbacks of the pages it opens. */
    protected IFormPlugin parentPlugin;

    /** Cell members by "dataset_pagemembers_row_col", so a selection is looked up once. */
    protected Map<String, Map<String, String>> cacheDimenData = new HashMap<>(16);
    /** Cell position (A1) to the reason the cell can't be adjusted. */
    protected Map<String, String> checkMap = new LinkedHashMap<>(16);
    protected Map<String, String> dimenCnName = new HashMap<>(16);
    protected Map<String, String> dimenEntityName = new HashMap<>(16);
    protected Map<String, String> trailCache = new HashMap<>(16);
    protected Set<String> leafDimenNames = new HashSet<>(16);
    /** The locks taken for the cells being adjusted. */
    protected List<String> dLockList = new ArrayList<>(16);
    /** The cell position the checks report against. */
    protected String indexName;
    protected Set<Integer> refreshRows;
    /**
     * When true, destory writes the spread manager to the page cache; it is reset after every
     * destory, so it has to be set again in each request that wants the write.
     */
    protected boolean isCacheSpreadManager = false;

    private SpreadStyleControlContext spreadStyleControlContext;
    private Map<String, Long> defaultDimMember;
    private Map<String, QFilter> extraQfilter = new HashMap<>(16);

    public abstract ITemplateModel getTemplateModel();

    public abstract void setTemplateModel(ITemplateModel templateModel);

    /**
     * The key of the spread control on the form.
     */
    public abstract String getSpreadKey();

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void initialize() {
        super.initialize();
        initService();
    }

    /**
     * Registers with the view the service that takes the spread control's events.
     */
    protected void initService() {
        // An override of getSpreadDataModelService has to return an ISpreadAction, or this cast
        // throws ClassCastException.
        getView().addService(ISpreadAction.class, (ISpreadAction) getSpreadDataModelService());
    }

    /**
     * The service that turns the spread control's events into this plugin's calls.
     */
    protected Object getSpreadDataModelService() {
        return new SpreadJsAction(this, getSpreadKey());
    }

    /**
     * A toolbar item the report's page hands on that names a call of the spread's front end (drillthrough) goes
     * through the spread's service to the report's method of that name, at the selected cell.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // A new service is made for each click rather than the one registered in initService; an
        // override returning another type makes the click do nothing here.
        Object service = getSpreadDataModelService();
        if (service instanceof SpreadJsAction) {
            ((SpreadJsAction) service).invokePluginMethod(evt.getItemKey(), null);
        }
    }

    /**
     * Opens the report: takes the default members, lays out the spread manager from the template, sends the
     * spread JSON, styles and locks the cells and fills the first rows with data.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs even when there is no template, before the check below.
        beforeSetSpreadJson();
        // Without a template nothing is laid out, sent to the spread or cached.
        if (getTemplateModel() == null) {
            return;
        }
        initSpreadManager();
        rebuildSpreadReportView();
        rebuildPageView();
        // The book goes to the spread before styles and locks, which address the cells it lays
        // out.
        invokeSpreadJson();
        beforeResolveStyles();
        // Locks come after the styles of beforeResolveStyles, so a lock controller's styles are
        // sent last.
        resolveSpreadLock();
        afterResolveStyles();
        // Cached before the first data as well as after, so the page cache holds the laid-out
        // manager before any query runs, and the second call keeps the cells the query fills.
        cacheSpreadManager();
        firstRefreshData();
        cacheSpreadManager();
    }

    @Override
    public void destory() {
        super.destory();
        // Only a request that set the flag writes the manager back; others leave the page cache as
        // it was.
        if (isCacheSpreadManager) {
            cacheSpreadManager();
        }
        isCacheSpreadManager = false;
    }

    protected void beforeSetSpreadJson() {
    }

    /**
     * Makes an empty spread manager for the template.
     */
    protected void initSpreadManager() {
    }

    /**
     * Lays out the report's cells and header members in the spread manager.
     */
    protected void rebuildSpreadReportView() {
    }

    /**
     * Chooses the member each page dimension shows (the default members first) and shows it in the page panel.
     */
    protected void rebuildPageView() {
    }

    /**
     * Indents the row header members by their level in the tree: in each row header column a member is
     * indented by its level less the shallowest level of that column. Only cells that carry a style get it,
     * and not when the spread manager is told to leave indents alone.
     */
    protected void dealCellsIndent(IEbSpreadManager spreadManager) {
        // && binds tighter than ||, so only an EbSpreadManager is asked whether to handle indents;
        // any other manager always gets them.
        if (spreadManager == null || spreadManager.getEbook() == null
                || spreadManager instanceof EbSpreadManager && !((EbSpreadManager) spreadManager).isNeedHandleIndents()) {
            return;
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if (sheet == null || !sheet.isStyleCell()) {
            return;
        }
        // The value area's first row up to, but not including, the sheet's real row count is
        // scanned.
        int rowStart = sheet.getValueAreaRowStart();
        int rowEnd = sheet.getRealMaxRows();
        // The columns from the dimension start up to the value area's first column are the row
        // header columns.
        for (int col = sheet.getDimColStart(); col < sheet.getValueAreaColStart(); col++) {
            // A column whose members have levels 2, 3 and 4 takes indents 0, 1 and 2; a first pass
            // finds the smallest level, a second sets the indents.
            int minLevel = Integer.MAX_VALUE;
            for (int row = rowStart; row < rowEnd; row++) {
                Object level = levelOf(sheet.getECellNotAdd(row, col));
                if (level instanceof Number) {
                    minLevel = Math.min(minLevel, ((Number) level).intValue());
                }
            }
            // A column in which no cell has a numeric level is left as it is.
            if (minLevel == Integer.MAX_VALUE) {
                continue;
            }
            for (int row = rowStart; row < rowEnd; row++) {
                ECell cell = sheet.getECellNotAdd(row, col);
                Object level = levelOf(cell);
                // A cell that is not a StyleCell, or has no numeric level, keeps its indent.
                if (cell instanceof StyleCell && level instanceof Number) {
                    ((StyleCell) cell).setTextIndent(((Number) level).intValue() - minLevel);
                }
            }
        }
    }

    private static Object levelOf(ECell cell) {
        return cell == null ? null : cell.getUserObject("level");
    }

    /**
     * Sends the spread manager's book to the spread control, with the menu and toolbar items a report hides.
     */
    protected void invokeSpreadJson() {
        IEbSpreadManager spreadManager = getSpreadManager();
        if (spreadManager == null || spreadManager.getEbook() == null) {
            return;
        }
        ISpreadContainer container = getspreadContainer();
        // Sent before the items are hidden, so the hiding applies to the spread just laid out.
        container.rebuildSpread(spreadManager.getEbook().toJsonWithRealRowCol());
        List<ContextMenuItemsEnum> menuItems = getHideContextMenuItems();
        // Null and empty lists both hide nothing; the base gives empty menu and toolbar lists and
        // null row and column lists.
        if (menuItems != null && !menuItems.isEmpty()) {
            container.hideContextMenuItems(new ArrayList<>(menuItems), new ArrayList<>(0));
        }
        List<ToolBarItemsEnum> toolBarItems = getHideToolBarItems();
        if (toolBarItems != null && !toolBarItems.isEmpty()) {
            container.lockToolbarItems(toolBarItems, new ArrayList<>(0));
        }
        List<Integer> hideCols = getHideMetricColIndex();
        if (hideCols != null && !hideCols.isEmpty()) {
            container.setColumnsVisible(new ArrayList<>(hideCols), false);
        }
        List<Integer> hideRows = getHideMetricRowIndex();
        if (hideRows != null && !hideRows.isEmpty()) {
            container.setRowsVisible(new ArrayList<>(hideRows), false);
        }
    }

    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        return new ArrayList<>(0);
    }

    protected List<ToolBarItemsEnum> getHideToolBarItems() {
        return new ArrayList<>(0);
    }

    protected List<Integer> getHideMetricColIndex() {
        return null;
    }

    protected List<Integer> getHideMetricRowIndex() {
        return null;
    }

    protected void beforeResolveStyles() {
        setCellStyles();
    }

    protected void afterResolveStyles() {
    }

    /**
     * Fills the rows first in view with data; subclasses query.
     */
    protected void firstRefreshData() {
        // The rows already filled are forgotten, so a report opened again queries every row
        // instead of trusting an earlier page's record.
        removeRefreshRows();
    }

    /**
     * Queries the data of the rows of a view area not yet filled and puts it in the cells.
     */
    protected void refreshCellData(boolean isSave, OlapQuerySync.ViewArea viewArea, boolean needASyncRefreshData) {
    }

    // ---------------------------------------------------------------- spread manager and container

    @Override
    public IEbSpreadManager getSpreadManager() {
        if (ebSpreadManager != null) {
            return ebSpreadManager;
        }
        // Read from the page cache only while the field is null; after that this instance keeps
        // its own copy even if a later call caches another.
        String serial = getPageCache().get(SPREAD_MANAGER_CACHE_KEY);
        if (StringUtils.isNotEmpty(serial)) {
            ebSpreadManager = EbSpreadManagerSerializerUtil.read(serial);
        }
        return ebSpreadManager;
    }

    @Override
    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
        this.ebSpreadManager = ebSpreadManager;
    }

    @Override
    public void cacheSpreadManager() {
        // A null manager is put as null under the key.
        getPageCache().put(SPREAD_MANAGER_CACHE_KEY, ebSpreadManager == null ? null : EbSpreadManagerSerializerUtil.toJson(ebSpreadManager));
    }

    /**
     * The container that sends commands to this report's spread control.
     */
    public ISpreadContainer getspreadContainer() {
        if (spreadContainer == null) {
            // Made once per plugin instance, on first use.
            spreadContainer = new SpreadContainer(getView(), getSpreadKey());
        }
        return spreadContainer;
    }

    /**
     * The same container as getspreadContainer, under the usual capitalisation.
     */
    public ISpreadContainer getSpreadContainer() {
        return getspreadContainer();
    }

    /**
     * Shows the texts in the left, middle and right parts of the spread's status bar (empty texts clear them).
     */
    public void setStatusBarContent(String left, String center, String right) {
        IFormView view = getView();
        kd.bos.form.IClientViewProxy proxy = view == null ? null : view.getService(kd.bos.form.IClientViewProxy.class);
        // Without a view or a client proxy the status bar is left as it was.
        if (proxy != null) {
            Map<String, String> content = new LinkedHashMap<>(4);
            content.put("left", left);
            content.put("center", center);
            content.put("right", right);
            proxy.preInvokeControlMethod(getSpreadKey(), "setStatusBarContent", content);
        }
    }

    /**
     * Adds the dimensions the list does not hold yet, in their order.
     */
    protected void addDims(List<String> dims, List<String> toAdd) {
        if (dims == null || toAdd == null) {
            return;
        }
        for (String dim : toAdd) {
            // Null entries and dimensions already in the list are skipped, so the list keeps its
            // first order and holds each dimension once.
            if (dim != null && !dims.contains(dim)) {
                dims.add(dim);
            }
        }
    }

    public IModelCacheHelper getModelCacheHelper() {
        ITemplateModel templateModel = getTemplateModel();
        // Null without a template or model id; callers such as buildSpreadRowColDimension then
        // return without doing anything.
        if (templateModel == null || templateModel.getModelId() == null) {
            return null;
        }
        return ModelCacheContext.getOrCreate(templateModel.getModelId());
    }

    public SpreadSelector getSpreadSelector() {
        String serial = getPageCache().get(SPREAD_SELECTOR_CACHE_KEY);
        if (StringUtils.isEmpty(serial)) {
            // With no selection cached yet, the top-left cell (0, 0) counts as selected.
            return new SpreadSelector(0, 0, 0, 0);
        }
        return JSON.parseObject(serial, SpreadSelector.class);
    }

    public void setSpreadSelector(SpreadSelector spreadSelector) {
        getPageCache().put(SPREAD_SELECTOR_CACHE_KEY, spreadSelector == null ? null : JSON.toJSONString(spreadSelector));
    }

    public boolean isModified() {
        ISheet sheet = firstSheet();
        return sheet != null && sheet.isIsdatachanged();
    }

    public void setModified(boolean modified) {
        ISheet sheet = firstSheet();
        if (sheet != null) {
            sheet.setIsdatachanged(modified);
        }
    }

    private ISheet firstSheet() {
        IEbSpreadManager spreadManager = getSpreadManager();
        // Null when there is no manager, no book or no sheet; isModified then gives false and
        // setModified does nothing.
        if (spreadManager == null || spreadManager.getEbook() == null || spreadManager.getEbook().getSheetCount() == 0) {
            return null;
        }
        return spreadManager.getEbook().getSheet(0);
    }

    // ---------------------------------------------------------------- view areas and refreshed rows

    public OlapQuerySync.ViewArea getLastViewArea() {
        String serial = getPageCache().get(LAST_VIEW_AREA_KEY);
        if (StringUtils.isEmpty(serial)) {
            return null;
        }
        return JSON.parseObject(serial, OlapQuerySync.ViewArea.class);
    }

    public void cacheLastViewArea(OlapQuerySync.ViewArea viewArea) {
        getPageCache().put(LAST_VIEW_AREA_KEY, viewArea == null ? null : JSON.toJSONString(viewArea));
    }

    /**
     * The rows whose data is in the cells already.
     */
    public Set<Integer> getRefreshedRows() {
        String serial = getPageCache().get(REFRESHED_ROWS_KEY);
        // A new sorted set on every call, so adding to it changes nothing until it is passed to
        // cacheRefreshRows.
        Set<Integer> rows = new TreeSet<>();
        if (StringUtils.isNotEmpty(serial)) {
            rows.addAll(JSON.parseArray(serial, Integer.class));
        }
        return rows;
    }

    public void cacheRefreshRows(OlapQuerySync.ViewArea viewArea) {
        if (viewArea == null) {
            return;
        }
        Set<Integer> rows = getRefreshedRows();
        // Both ends are included: an area of rows 10 to 14 adds five rows.
        for (int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); row++) {
            rows.add(row);
        }
        cacheRefreshRows(rows);
    }

    public void cacheRefreshRows(Collection<Integer> rows) {
        // Kept sorted as a JSON array of row numbers, e.g. [3,4,5]; a null collection stores an
        // empty array.
        getPageCache().put(REFRESHED_ROWS_KEY, JSON.toJSONString(rows == null ? new TreeSet<>() : new TreeSet<>(rows)));
    }

    public void removeRefreshRows() {
        getPageCache().remove(REFRESHED_ROWS_KEY);
    }

    /**
     * Whether every row of the view area has its data already.
     */
    protected boolean isViewDataRefreshed(OlapQuerySync.ViewArea viewArea) {
        Set<Integer> rows = getRefreshedRows();
        // Both ends are included; an area whose end row is before its start row counts as
        // refreshed.
        for (int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); row++) {
            if (!rows.contains(row)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The part of the view area from its first row without data to its last row without data.
     */
    protected OlapQuerySync.ViewArea viewAreaToRefresh(OlapQuerySync.ViewArea viewArea) {
        Set<Integer> rows = getRefreshedRows();
        int start = viewArea.getStartrow();
        int end = viewArea.getEndrow();
        // start < end keeps at least one row: with rows 10, 11 and 14 filled, an area of 10 to 15
        // gives 12 to 15 (row 14 is queried again), and an area whose rows are all filled gives
        // its last row alone.
        while (start < end && rows.contains(start)) {
            start++;
        }
        while (end > start && rows.contains(end)) {
            end--;
        }
        // The area's columns are kept as they are; only the rows are narrowed.
        return new OlapQuerySync.ViewArea(start, end, viewArea.getStartcol(), viewArea.getEndcol());
    }

    public void setVirtualMode(boolean virtualMode) {
        getspreadContainer().setVirtualMode(virtualMode, 0);
    }

    public void setVirtualMode(boolean virtualMode, int pageSize) {
        getspreadContainer().setVirtualMode(virtualMode, pageSize);
    }

    /**
     * A view's spread manager's first sheet filled in the background is kept with its data unit until the view
     * takes it.
     */
    protected void cacheSyncData(ISheet sheet, String dataUnit, String pageId) {
        // Written to the cache of the page given, not this one; getSyncSheetValue on that page's
        // plugin reads it back.
        IPageCache pageCache = new PageCache(pageId);
        pageCache.put(SYNC_SHEET_KEY, sheet == null ? null : JSON.toJSONString(sheet));
        pageCache.put(SYNC_SHEET_UNIT_KEY, dataUnit);
    }

    protected ISheet getSyncSheetValue() {
        String serial = getPageCache().get(SYNC_SHEET_KEY);
        if (StringUtils.isEmpty(serial)) {
            return null;
        }
        // Read back as an ESheet, whatever sheet type was written.
        return JSON.parseObject(serial, kd.epm.eb.spread.template.spreadmanager.sheet.ESheet.class);
    }

    protected String getSyncSheetUnit() {
        return getPageCache().get(SYNC_SHEET_UNIT_KEY);
    }

    public void clearSyncData() {
        getPageCache().remove(SYNC_SHEET_KEY);
        getPageCache().remove(SYNC_SHEET_UNIT_KEY);
    }

    /**
     * Forgets which empty rows and columns were hidden.
     */
    public void resetHideEmptyRows() {
        // These keys must match the ones the hiding of empty rows and columns writes, or the reset
        // leaves them in place.
        getPageCache().remove("hidedRows");
        getPageCache().remove("hidedCols");
        getPageCache().remove("isEmptyrowsVisible");
        getPageCache().remove("isEmptycolsVisible");
    }

    /**
     * Whether this afterCreateNewData is fired only to host the plugin (the form asks the report to load later).
     */
    protected boolean isMockCreateNewData() {
        Object mock = getView().getFormShowParameter().getCustomParam("isMockCreateNewData");
        // Any value whose text is "true", in any case, counts; anything else, or no value, means a
        // real open.
        return mock != null && Boolean.parseBoolean(String.valueOf(mock));
    }

    public boolean isReportQueryProcess() {
        return "eb_reportqueryprocess".equals(getView().getFormShowParameter().getFormId());
    }

    // ---------------------------------------------------------------- report process and entity

    public Long getProcessId() {
        // Empty, "null" or non-numeric text reads as 0, so a report with no process gives 0, not
        // null.
        return toLong(getPageCache().get(PROCESS_ID_KEY));
    }

    public void setProcessId(Long processId) {
        getPageCache().put(PROCESS_ID_KEY, processId == null ? null : String.valueOf(processId));
    }

    public Long getTaskProcessId() {
        return toLong(getPageCache().get(TASK_PROCESS_ID_KEY));
    }

    public void setTaskProcessId(Long taskProcessId) {
        getPageCache().put(TASK_PROCESS_ID_KEY, taskProcessId == null ? null : String.valueOf(taskProcessId));
    }

    public String getProcessType() {
        return getPageCache().get(PROCESS_TYPE_KEY);
    }

    public void setProcessType(String processType) {
        getPageCache().put(PROCESS_TYPE_KEY, processType);
    }

    public String getCurrentEntityNumber() {
        return getPageCache().get(ENTITY_NUMBER_KEY);
    }

    public void setCurrentEntityNumber(String number) {
        getPageCache().put(ENTITY_NUMBER_KEY, number);
    }

    public String getCurrentEntityLongNumber() {
        return getPageCache().get(ENTITY_LONGNUMBER_KEY);
    }

    public void setCurrentEntityLongNumber(String longNumber) {
        getPageCache().put(ENTITY_LONGNUMBER_KEY, longNumber);
    }

    /**
     * Puts the entity the report is filled in for (the current entity number) on the template's entity page
     * dimension, unless it is there already or the model does not know it.
     */
    public void setTemplatePageEntity(ITemplateModel templateModel) {
        String entityNumber = getCurrentEntityNumber();
        if (templateModel == null || templateModel.getPagemembentry() == null || StringUtils.isEmpty(entityNumber)) {
            return;
        }
        for (kd.epm.eb.spread.template.pagedim.IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            // Only the first page dimension that is the entity dimension is looked at; the method
            // returns after it whatever it finds.
            if (entry.getDimension() == null || !kd.epm.eb.common.enums.SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())) {
                continue;
            }
            // An entity already among the dimension's members is not added twice.
            if (entry.getMembers() != null && entry.getMembers().stream().anyMatch(m -> entityNumber.equals(m.getNumber()))) {
                return;
            }
            String viewId = getCurrentEntityViewId();
            // An empty view id or "0" means no view, and the member is looked up in the dimension
            // itself.
            Member member = StringUtils.isNotEmpty(viewId) && !"0".equals(viewId)
                    ? getModelCacheHelper().getMember(entry.getDimension().getNumber(), Long.valueOf(viewId), entityNumber)
                    : getModelCacheHelper().getMember(entry.getDimension().getNumber(), entityNumber);
            // An entity number the model does not know leaves the page dimension as it was.
            if (member == null) {
                return;
            }
            kd.epm.eb.spread.template.dimension.IDimensionMember pageMember = new kd.epm.eb.spread.template.dimension.DefaultDimMember();
            pageMember.setId(member.getId());
            pageMember.setNumber(member.getNumber());
            pageMember.setName(member.getName());
            entry.addOneMember(pageMember);
            return;
        }
    }

    public String getCurrentEntityViewId() {
        return getPageCache().get(ENTITY_VIEWID_KEY);
    }

    public void setCurrentEntityViewId(String viewId) {
        getPageCache().put(ENTITY_VIEWID_KEY, viewId);
    }

    public boolean getIsPreview() {
        // No cached value reads as false.
        return Boolean.parseBoolean(getPageCache().get(PREVIEW_KEY));
    }

    public void setIsPreview(boolean isPreview) {
        getPageCache().put(PREVIEW_KEY, String.valueOf(isPreview));
    }

    /**
     * The business rules to run while the report's data is read.
     */
    public Set<Long> getBizRules() {
        String serial = getPageCache().get(BIZRULES_KEY);
        Set<Long> rules = new LinkedHashSet<>(16);
        // A cached list wins; only without one are the ids taken from the show parameter, in
        // order, each read with toLong so one that is not a number becomes 0.
        if (StringUtils.isNotEmpty(serial)) {
            rules.addAll(JSON.parseArray(serial, Long.class));
        } else {
            Object param = getView().getFormShowParameter().getCustomParam(BIZRULES_KEY);
            if (param instanceof Collection) {
                for (Object id : (Collection<?>) param) {
                    rules.add(toLong(String.valueOf(id)));
                }
            }
        }
        return rules;
    }

    public boolean isRuleExecution() {
        String cached = getPageCache().get(RULE_EXECUTION_KEY);
        // Any cached value, "false" included, wins over the show parameter.
        if (cached != null) {
            return Boolean.parseBoolean(cached);
        }
        Object param = getView().getFormShowParameter().getCustomParam(RULE_EXECUTION_KEY);
        return param != null && Boolean.parseBoolean(String.valueOf(param));
    }

    /**
     * Whether the report is opened from an approval bill.
     */
    public boolean isApproveBill() {
        Object approveBillId = getView().getFormShowParameter().getCustomParam("approveBillId");
        // An id of 0, or one that is not a number, means the report was not opened from an
        // approval bill.
        return approveBillId != null && toLong(String.valueOf(approveBillId)) != 0L;
    }

    public boolean logCacheEnabled() {
        // Off unless the system property is set to true.
        return Boolean.parseBoolean(System.getProperty("eb.report.logcache", "false"));
    }

    public Map<String, Long> getDefaultDimMember() {
        return defaultDimMember;
    }

    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        this.defaultDimMember = defaultDimMember;
    }

    public Map<String, QFilter> getExtraQfilter() {
        return extraQfilter;
    }

    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
        this.extraQfilter = extraQfilter;
    }

    /**
     * Keeps the template's variables in the page cache for the formulas of a spread of the given type.
     */
    public void setCacheVar(ITemplateModel templateModel, String spreadType) {
        if (templateModel == null) {
            return;
        }
        // The template and model ids are written only when present, so otherwise the values of an
        // earlier template stay in the cache.
        getPageCache().put("spreadType", spreadType);
        if (templateModel.getTemplateBaseInfo() != null) {
            getPageCache().put("templateId", String.valueOf(templateModel.getTemplateBaseInfo().getId()));
        }
        if (templateModel.getModelId() != null) {
            getPageCache().put("KEY_MODEL_ID", String.valueOf(templateModel.getModelId()));
        }
    }

    /**
     * The key of the report's page members: the page dimension members joined in dimension order.
     */
    public String getPageMembersKey() {
        IEbSpreadManager spreadManager = getSpreadManager();
        if (spreadManager == null || spreadManager.getPageViewDims() == null) {
            return "";
        }
        StringBuilder key = new StringBuilder();
        // Sorted by dimension number, so the key does not depend on the order of the map: two page
        // dimensions give "Entity:E01|Version:V1", and a dimension with no member gives "Entity:".
        for (Map.Entry<String, PageViewDimMember> entry : new java.util.TreeMap<>(spreadManager.getPageViewDims()).entrySet()) {
            if (key.length() > 0) {
                key.append('|');
            }
            key.append(entry.getKey()).append(':').append(entry.getValue() == null ? "" : entry.getValue().getNumber());
        }
        return key.toString();
    }

    /**
     * Marks the cells of the report that carry attachments or remarks of the task process.
     */
    public void setTaskAttachementTag(Long taskProcessId, String pageMembersKey) {
        // Stored as "processId_pageMembersKey"; a null process id is written as the text "null".
        getPageCache().put(ATTACHMENT_TAG_KEY, taskProcessId + "_" + pageMembersKey);
    }

    // ---------------------------------------------------------------- styles and locks

    /**
     * Runs the style controllers of the report and sends the styles they set.
     */
    public void setCellStyles() {
        List<ISpreadStyleControl> controls = new ArrayList<>(16);
        resolveSpreadStyleController(controls);
        // Kept in the field before the check, so getSpreadStyleControlContext gives this run's
        // context even when no controller ran.
        spreadStyleControlContext = newSpreadStyleControlContext();
        if (spreadStyleControlContext == null || spreadStyleControlContext.getEbSpreadManager() == null) {
            return;
        }
        for (ISpreadStyleControl control : controls) {
            control.control(spreadStyleControlContext);
            // The order of the list matters: a controller that sets the stop flag keeps the later
            // ones from running.
            if (spreadStyleControlContext.isStopcommand()) {
                break;
            }
        }
        // Nothing is sent when no controller set a style.
        if (!spreadStyleControlContext.getAreasStyles().isEmpty()) {
            getspreadContainer().setCellStyle(spreadStyleControlContext.getAreasStyles());
        }
    }

    protected SpreadStyleControlContext newSpreadStyleControlContext() {
        return new SpreadStyleControlContext(getSpreadManager(), getTemplateModel());
    }

    /**
     * The style context of the last {@link #setCellStyles()}.
     */
    protected SpreadStyleControlContext getSpreadStyleControlContext() {
        return spreadStyleControlContext;
    }

    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {
    }

    protected SpreadLockContext getSpreadContext() {
        return new SpreadLockContext(getSpreadManager(), getTemplateModel());
    }

    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
    }

    /**
     * Runs the lock controllers of the report in order (one may stop the rest) and sends the locks they set.
     */
    protected void resolveSpreadLock() {
        List<ISpreadLockControl> controls = new ArrayList<>(16);
        resolveSpreadLockController(controls);
        SpreadLockContext context = getSpreadContext();
        if (context == null || context.getEbSpreadManager() == null) {
            return;
        }
        // The process id is 0 when the page cache has none, as toLong reads it.
        context.setProcessId(getProcessId());
        context.setProcessType(getProcessType());
        for (ISpreadLockControl control : controls) {
            control.control(context);
            // A controller that sets the stop flag keeps the later ones from running.
            if (context.isStopcommand()) {
                break;
            }
        }
        if (!context.getAreasStyles().isEmpty()) {
            getspreadContainer().setCellStyle(context.getAreasStyles());
        }
    }

    protected void refreshBtnUnitStyle() {
    }

    // ---------------------------------------------------------------- spread events

    /**
     * A cell's value was changed in the spread: the cell of the sheet takes it and the sheet is changed.
     */
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        ECell cell = cellValueEvent.getCell();
        ISheet sheet = firstSheet();
        if (cell == null || sheet == null) {
            return;
        }
        // The value is written to the sheet's cell at the event's position and the cell and sheet
        // are flagged as changed, which is what isModified reports.
        ECell sheetCell = sheet.getECell(cell.getRow(), cell.getCol());
        sheetCell.setValue(cellValueEvent.getNewValue());
        sheetCell.setChangeVal(true);
        sheet.setIsdatachanged(true);
    }

    public void cellClick(SpreadSelector selector) {
        setSpreadSelector(selector);
    }

    public void doubleClickLockedCell(int row, int col) {
        setSpreadSelector(new SpreadSelector(row, col, row, col));
    }

    public void spreadF7Click(int row, int col) {
        setSpreadSelector(new SpreadSelector(row, col, row, col));
    }

    /**
     * The spread asks for the rows scrolled into view: {"data": {topRow, bottomRow, leftCol, rightCol}}.
     */
    @SuppressWarnings("unchecked")
    public void virtualModelCallBack(Object dataInfo) {
        if (!(dataInfo instanceof Map) || getSpreadManager() == null) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) dataInfo).get("data");
        if (data == null) {
            return;
        }
        OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(toInt(data.get("topRow")), toInt(data.get("bottomRow")),
                toInt(data.get("leftCol")), toInt(data.get("rightCol")));
        // The area is kept even when its rows have data, so the last view area is always the
        // latest scroll.
        cacheLastViewArea(viewArea);
        if (!isViewDataRefreshed(viewArea)) {
            // Only the rows not yet filled are queried, not as a save and not in the background.
            refreshCellData(false, viewAreaToRefresh(viewArea), false);
        }
    }

    public void periodDistributionAverage(Object args) {
        log.info("periodDistributionAverage " + getSpreadSelector().getStartRow() + "," + getSpreadSelector().getStartCol());
    }

    public void periodDistributionRate(Object args) {
        log.info("periodDistributionRate " + getSpreadSelector().getStartRow() + "," + getSpreadSelector().getStartCol());
    }

    /**
     * Shows the row and column header members by name, or by name and number.
     */
    public void buildSpreadRowColDimension(boolean showNumber) {
        // true shows number and name (3), false the name alone (1).
        buildSpreadRowColDimension(showNumber ? 3 : 1, null);
    }

    /**
     * Writes the header cells of the report's rows and columns with their members shown the given way (1 name,
     * 2 number, 3 name and number, 4 simple name, 5 simple name and number), and sends them to the spread.
     */
    public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap) {
        IEbSpreadManager spreadManager = getSpreadManager();
        ISheet sheet = firstSheet();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        if (sheet == null || modelCacheHelper == null) {
            return;
        }
        List<ECell> cells = new ArrayList<>(16);
        for (Map.Entry<Integer, List<CellDimMember>> entry : spreadManager.getRowpartitionDimMems().entrySet()) {
            List<CellDimMember> members = entry.getValue();
            // Bounded by both the member list and the dimension list, so members beyond the row
            // dimensions are left out.
            for (int i = 0; members != null && i < members.size() && i < spreadManager.getRowpartitionDims().size(); i++) {
                // A row header cell sits on the row of the entry, in the column of its dimension
                // counted from the first dimension column.
                ECell cell = sheet.getECell(entry.getKey(), sheet.getDimColStart() + i);
                cell.setValue(display(modelCacheHelper, spreadManager.getRowpartitionDims().get(i), members.get(i), memberDisplayType));
                cells.add(cell);
            }
        }
        for (Map.Entry<Integer, List<CellDimMember>> entry : spreadManager.getColpartitionDimMems().entrySet()) {
            List<CellDimMember> members = entry.getValue();
            for (int i = 0; members != null && i < members.size() && i < spreadManager.getColpartitionDims().size(); i++) {
                // A column header cell sits on the row of its dimension counted from the first
                // dimension row, in the column of the entry.
                ECell cell = sheet.getECell(sheet.getDimRowStart() + i, entry.getKey());
                cell.setValue(display(modelCacheHelper, spreadManager.getColpartitionDims().get(i), members.get(i), memberDisplayType));
                cells.add(cell);
            }
        }
        // The manager is sent and cached only when some header cell was written.
        if (!cells.isEmpty()) {
            getspreadContainer().updateCellValue2(cells);
            cacheSpreadManager();
        }
    }

    /**
     * Writes the names of the header dimensions in the corner above the row headers: each row dimension's name
     * over its header column, each column dimension's name before its header row; a title cell keeps the
     * numbers of its dimension's properties ("properties").
     */
    public void setTitleDimName(Map<String, List<PropertyObj>> propertyMap) {
        IEbSpreadManager spreadManager = getSpreadManager();
        ISheet sheet = firstSheet();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        // The row dimension names go in the row just above the value area, so there has to be at
        // least one header row.
        if (spreadManager == null || sheet == null || modelCacheHelper == null || sheet.getValueAreaRowStart() <= sheet.getDimRowStart()) {
            return;
        }
        List<ECell> cells = new ArrayList<>(8);
        List<String> rowDims = spreadManager.getRowpartitionDims();
        for (int i = 0; i < rowDims.size(); i++) {
            cells.add(titleCell(sheet.getECell(sheet.getValueAreaRowStart() - 1, sheet.getDimColStart() + i), rowDims.get(i), modelCacheHelper, propertyMap));
        }
        List<String> colDims = spreadManager.getColpartitionDims();
        // Column dimension names go down the first header column and stop before the row of the
        // row names: with the dimension rows starting at 0 and the value area at row 3, column
        // names take rows 0 and 1 and the row names row 2; further column dimensions get no name.
        for (int k = 0; k < colDims.size() && sheet.getDimRowStart() + k < sheet.getValueAreaRowStart() - 1; k++) {
            cells.add(titleCell(sheet.getECell(sheet.getDimRowStart() + k, sheet.getDimColStart()), colDims.get(k), modelCacheHelper, propertyMap));
        }
        if (!cells.isEmpty()) {
            getspreadContainer().updateCellValue2(cells);
        }
    }

    private static ECell titleCell(ECell cell, String dimNumber, IModelCacheHelper modelCacheHelper, Map<String, List<PropertyObj>> propertyMap) {
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        // The dimension number stands in when the model has no such dimension.
        cell.setValue(dimension == null ? dimNumber : dimension.getName());
        List<PropertyObj> properties = propertyMap == null ? null : propertyMap.get(dimNumber);
        if (properties != null && !properties.isEmpty()) {
            List<String> numbers = new ArrayList<>(properties.size());
            properties.forEach(property -> numbers.add(property.getNumber()));
            // The numbers are kept on the cell itself, not sent as its value.
            cell.setUserObject("properties", numbers);
        }
        return cell;
    }

    private static String display(IModelCacheHelper modelCacheHelper, String dimNumber, CellDimMember cellMember, int memberDisplayType) {
        if (cellMember == null) {
            return null;
        }
        Member member = modelCacheHelper.getMember(dimNumber, cellMember.getDimMemberNumber());
        // A member the model does not know shows its number, whatever the display type.
        if (member == null) {
            return cellMember.getDimMemberNumber();
        }
        // The simple name falls back to the name when it is empty.
        String simpleName = StringUtils.isEmpty(member.getSimpleName()) ? member.getName() : member.getSimpleName();
        // Types other than 2 to 5, 1 included, show the name.
        switch (memberDisplayType) {
            case 2:
                return member.getNumber();
            case 3:
                return member.getNumber() + " " + member.getName();
            case 4:
                return simpleName;
            case 5:
                return member.getNumber() + " " + simpleName;
            default:
                return member.getName();
        }
    }

    /**
     * Whether the value typed in a cell of an amount, rate or quantity metric is a number; one that is not
     * empties the cell.
     */
    protected boolean checkDataIsDouble(CellValueEvent cellValueEvent) {
        Object value = cellValueEvent.getNewValue();
        if (value == null || value instanceof Number) {
            return true;
        }
        try {
            // Thousands separators are taken out, so "1,234.5" passes, as does an exponent such as
            // "1e3"; blank text fails and empties the cell.
            new java.math.BigDecimal(String.valueOf(value).trim().replace(",", ""));
            return true;
        } catch (NumberFormatException e) {
            cellValueEvent.setSetValueNull(true);
            return false;
        }
    }

    /**
     * Whether the value typed in a cell of a date metric is a date (yyyy-MM-dd, yyyy/MM/dd, or the spread's day
     * number); one that is not empties the cell.
     */
    protected boolean checkDataIsDate(CellValueEvent cellValueEvent) {
        Object value = cellValueEvent.getNewValue();
        if (value == null || value instanceof Number || value instanceof java.util.Date) {
            return true;
        }
        // Slashes become dashes, and text beyond the first ten characters (a time of day) is cut
        // off before parsing; the ISO form needs a two-digit month and day, so a one-digit month
        // fails.
        String text = String.valueOf(value).trim().replace('/', '-');
        try {
            java.time.LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text);
            return true;
        } catch (java.time.format.DateTimeParseException e) {
            cellValueEvent.setSetValueNull(true);
            return false;
        }
    }

    /**
     * Notes a changed cell of a report opened from an approval bill: its members key with the value it had and
     * the value it takes (the first old value of a cell is kept).
     */
    @SuppressWarnings("unchecked")
    /**
     * Whether the value is one of the enumeration values of the enumeration metric (epm_metricmembertree of the
     * report's model), as stored.
     */
    protected boolean checkEnumValueIsValid(String metricNumber, String value) {
        ITemplateModel templateModel = getTemplateModel();
        // False when there is no template, metric or value.
        if (templateModel == null || metricNumber == null || value == null) {
            return false;
        }
        QFilter filter = new QFilter("model", "=", templateModel.getModelId()).and(new QFilter("number", "=", metricNumber));
        // One row comes back for each enumeration entry of the metric; the names are compared
        // exactly, case included.
        for (DynamicObject row : QueryServiceHelper.query("epm_metricmembertree", "number,enumentryentity.enumname", filter.toArray())) {
            if (value.equals(row.getString("enumentryentity.enumname"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the quick analysis menu may be offered on the selected cell: a report with data (not a preview)
     * and one value cell selected.
     */
    protected boolean canQuickAnalyze() {
        SpreadSelector selector = getSpreadSelector();
        IEbSpreadManager spreadManager = getSpreadManager();
        // A preview never offers it, and only a selection of one cell does.
        if (getIsPreview() || spreadManager == null || selector == null || selector.getStartRow() != selector.getEndRow()
                || selector.getStartCol() != selector.getEndCol()) {
            return false;
        }
        int row = selector.getStartRow();
        int col = selector.getStartCol();
        // A report with areas needs the cell to lie in one of them; otherwise both its row and its
        // column must carry header members.
        if (!spreadManager.getMultiAreaManager().isEmpty()) {
            return spreadManager.getAreaInfoByRowCol(row, col) != null;
        }
        return spreadManager.getRowpartitionDimMems().containsKey(row) && spreadManager.getColpartitionDimMems().containsKey(col);
    }

    /**
     * The rows of the template's dimension relations among the report's dimensions (dimension number to member
     * number), by relation; loaded once a request.
     */
    protected Map<Long, List<Map<String, String>>> getDimRelations() {
        if (dimRelations == null) {
            // The empty map is stored first, so a template without relations is not looked at
            // again by this instance.
            dimRelations = new HashMap<>(0);
            ITemplateModel templateModel = getTemplateModel();
            IEbSpreadManager spreadManager = getSpreadManager();
            if (templateModel != null && spreadManager != null && templateModel.getTemplateBaseInfo() != null
                    && templateModel.getTemplateBaseInfo().getDimRelations() != null && !templateModel.getTemplateBaseInfo().getDimRelations().isEmpty()) {
                // The dimensions with members, the page dimensions and the template's row and
                // column dimensions, each once.
                Set<String> dims = new LinkedHashSet<>(spreadManager.getAlldimensionWithMembers().keySet());
                dims.addAll(spreadManager.getPageViewDims().keySet());
                dims.addAll(templateModel.getRowcolDims());
                dimRelations = ReportHelper.loadRelationRows(templateModel.getModelId(),
                        templateModel.getTemplateBaseInfo().getDimRelations(), getModelCacheHelper(), dims);
            }
        }
        return dimRelations;
    }

    private transient Map<Long, List<Map<String, String>>> dimRelations;

    /**
     * Whether a dimension relation of the template holds the dimension, so that its members are filtered by the
     * members chosen in the other dimensions.
     */
    protected boolean checkPageDimNeedRelationFilter(String dimNumber) {
        // True when any row of any relation names the dimension.
        return getDimRelations().values().stream().anyMatch(rows -> rows.stream().anyMatch(row -> row.containsKey(dimNumber)));
    }

    /**
     * The members of the dimension that the template's dimension relations allow with the given members of the
     * other dimensions (dimension number to member number): for each relation holding the dimension, those of
     * its rows that agree with the given members; the members every such relation allows.
     */
    public List<String> getDimRelationMems(String dimNumber, Map<String, String> dimMemberMap) {
        // Stays null until a relation holds the dimension, which tells apart "no relation holds
        // it" from "a relation allows nothing".
        Set<String> result = null;
        for (List<Map<String, String>> rows : getDimRelations().values()) {
            Set<String> allowed = new LinkedHashSet<>(16);
            boolean holds = false;
            for (Map<String, String> row : rows) {
                if (!row.containsKey(dimNumber)) {
                    continue;
                }
                holds = true;
                boolean agrees = true;
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    String chosen = dimMemberMap == null ? null : dimMemberMap.get(entry.getKey());
                    // A dimension with no chosen member does not narrow the rows. With rows
                    // {Entity:E1, Account:A1} and {Entity:E2, Account:A2} and Entity chosen as E1,
                    // Account is allowed A1.
                    if (!entry.getKey().equals(dimNumber) && chosen != null && !chosen.equals(entry.getValue())) {
                        agrees = false;
                        break;
                    }
                }
                if (agrees) {
                    allowed.add(row.get(dimNumber));
                }
            }
            if (holds) {
                if (result == null) {
                    result = allowed;
                } else {
                    // A member has to be allowed by every relation that holds the dimension: {A1,
                    // A2} and {A1, A3} leave {A1}.
                    result.retainAll(allowed);
                }
            }
        }
        // An empty list both when no relation holds the dimension and when none of its members is
        // allowed.
        return result == null ? new ArrayList<>(0) : new ArrayList<>(result);
    }

    protected void cacheUpdateMembersKey(int row, int col, Object oldValue, Object newValue) {
        String serial = getPageCache().get("updateMembersKey");
        // Keyed by the cell's members joined by ",", page members first, then the row's and the
        // column's.
        Map<String, Object> updated = StringUtils.isEmpty(serial) ? new LinkedHashMap<>(16) : JSON.parseObject(serial, LinkedHashMap.class);
        String key = String.join(",", getMemberMapByCell(row, col).values());
        Object[] previous = updated.containsKey(key) ? ((List<Object>) updated.get(key)).toArray() : null;
        // A cell changed from 5 to 7 and then to 9 is kept as [5, 9]: the first old value stays,
        // the new value is replaced.
        updated.put(key, java.util.Arrays.asList(previous == null ? oldValue : previous[0], newValue));
        getPageCache().put("updateMembersKey", JSON.toJSONString(updated));
    }

    /**
     * Lets the cell F7 control of the spread reach the plugin's events.
     */
    protected void addF7IntoCustoms() {
        getView().addCustomControls("cellf7");
    }

    // ---------------------------------------------------------------- save

    /**
     * Saves the report's changed cells; subclasses write them.
     */
    public boolean beginSaveReportData() {
        return false;
    }

    public void saveReportData() {
        // The modified flag is cleared and the manager cached only when the save reports success.
        if (beginSaveReportData()) {
            setModified(false);
            cacheSpreadManager();
        }
    }

    /**
     * Puts what the save of the report needs (report, process, entity) in the save context.
     */
    protected void putInSaveDataContext() {
        // Kept as JSON under "saveDataContext"; a missing process id is 0.
        getPageCache().put("saveDataContext", JSON.toJSONString(saveDataContext()));
    }

    protected Map<String, Object> saveDataContext() {
        Map<String, Object> context = new LinkedHashMap<>(8);
        context.put("processId", getProcessId());
        context.put("taskProcessId", getTaskProcessId());
        context.put("processType", getProcessType());
        context.put("entity", getCurrentEntityNumber());
        return context;
    }

    // ---------------------------------------------------------------- members of cells

    /**
     * The position of each dimension in a members key: the dimensions of the template's dataset in order.
     */
    public Map<String, Integer> getDimIndex() {
        Map<String, Integer> index = new LinkedHashMap<>(16);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        ITemplateModel templateModel = getTemplateModel();
        if (modelCacheHelper == null || templateModel == null || templateModel.getTemplateBaseInfo() == null) {
            return index;
        }
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        // Without a dataset, every dimension of the model takes a position.
        List<kd.epm.eb.common.cache.impl.Dimension> dimensions = datasetId == null ? modelCacheHelper.getDimensionList()
                : modelCacheHelper.getDimensionList(datasetId);
        for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
            // Positions count from 0 in the order of the list.
            index.put(dimension.getNumber(), index.size());
        }
        return index;
    }

    /**
     * Fills the members key of a cell from its row members, column members and the report's page members (or the
     * area's), each at its dimension's position. Gives the metric member's number, or null when a dimension of
     * the key has no member.
     */
    public String getDimNumbers(MembersKey membersKey, Map<String, Integer> dimindexs, List<String> rowDims, List<String> colDims,
                                List<CellDimMember> rowMembers, List<CellDimMember> colMembers, MultiAreaManager areaManager) {
        Object[] keys = new Object[dimindexs.size()];
        String metric = "";
        // Column members are put after row members, so for a dimension on both the column's member
        // wins.
        metric = putMembers(keys, dimindexs, rowDims, rowMembers, metric);
        metric = putMembers(keys, dimindexs, colDims, colMembers, metric);
        IEbSpreadManager spreadManager = getSpreadManager();
        if (spreadManager != null && spreadManager.getPageViewDims() != null) {
            for (Map.Entry<String, PageViewDimMember> entry : spreadManager.getPageViewDims().entrySet()) {
                Integer index = dimindexs.get(entry.getKey());
                // Page members only fill positions the row and column left empty, and come before
                // the area's view point.
                if (index != null && keys[index] == null && entry.getValue() != null) {
                    keys[index] = entry.getValue().getNumber();
                }
            }
        }
        if (areaManager != null && areaManager.getViewPointDims() != null) {
            for (Map.Entry<String, String> entry : areaManager.getViewPointDims().entrySet()) {
                Integer index = dimindexs.get(entry.getKey());
                // The area's view point fills only what is still empty after the page members.
                if (index != null && keys[index] == null) {
                    keys[index] = entry.getValue();
                }
            }
        }
        for (Object key : keys) {
            if (key == null) {
                // Any dimension of the dataset without a member gives null, and the members key is
                // left as it was.
                return null;
            }
        }
        membersKey.setKeys(keys);
        // An empty string when no row or column member is a metric.
        return metric;
    }

    private static String putMembers(Object[] keys, Map<String, Integer> dimindexs, List<String> dims, List<CellDimMember> members, String metric) {
        for (int i = 0; dims != null && members != null && i < dims.size() && i < members.size(); i++) {
            // Dimensions outside the dataset and null members are skipped; when several members
            // are metrics, the last one wins.
            Integer index = dimindexs.get(dims.get(i));
            CellDimMember member = members.get(i);
            if (index == null || member == null) {
                continue;
            }
            keys[index] = member.getDimMemberNumber();
            if (member.isMetric()) {
                metric = member.getDimMemberNumber();
            }
        }
        return metric;
    }

    /**
     * The members (by dimension number) of the cell at (row, col): its row's, its column's and the page members.
     */
    public Map<String, String> getMemberMapByCell(int row, int col) {
        Map<String, String> result = new LinkedHashMap<>(16);
        IEbSpreadManager spreadManager = getSpreadManager();
        if (spreadManager == null) {
            return result;
        }
        // The page members come first, then the row's and then the column's members replace them
        // dimension by dimension; a replaced entry keeps its first place in the order.
        for (Map.Entry<String, PageViewDimMember> entry : spreadManager.getPageViewDims().entrySet()) {
            result.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().getNumber());
        }
        putNumbers(result, spreadManager.getRowpartitionDimMemsByRow(row));
        putNumbers(result, spreadManager.getColpartitionDimMemsByCol(col));
        return result;
    }

    private static void putNumbers(Map<String, String> result, Map<String, CellDimMember> members) {
        if (members == null) {
            return;
        }
        for (Map.Entry<String, CellDimMember> entry : members.entrySet()) {
            // A null member leaves the value already there, such as the page member.
            if (entry.getValue() != null) {
                result.put(entry.getKey(), entry.getValue().getDimMemberNumber());
            }
        }
    }

    /**
     * Whether the row and column members let the report's data be detailed: true when no row or column stands
     * for the change type member "DataIntegration".
     */
    protected boolean checkRowAndCol(List<String> rowDims, Map<Integer, List<CellDimMember>> rowMembers, List<String> colDims,
                                     Map<Integer, List<CellDimMember>> colMembers) {
        return checkRowAndCol(rowDims, new ArrayList<>(rowMembers.values()), colDims, new ArrayList<>(colMembers.values()));
    }

    protected boolean checkRowAndCol(List<String> rowDims, List<List<CellDimMember>> rowMembers, List<String> colDims,
                                     List<List<CellDimMember>> colMembers) {
        return !hasChangeTypeMember(rowDims, rowMembers) && !hasChangeTypeMember(colDims, colMembers);
    }

    private static boolean hasChangeTypeMember(List<String> dims, List<List<CellDimMember>> members) {
        // Only the position of the "ChangeType" dimension is looked at; without that dimension
        // nothing blocks.
        int index = dims == null ? -1 : dims.indexOf("ChangeType");
        if (index < 0 || members == null) {
            return false;
        }
        for (List<CellDimMember> line : members) {
            if (line != null && line.size() > index && line.get(index) != null && "DataIntegration".equals(line.get(index).getDimMemberNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the members that a row or column dimension takes; gives the dimension's position, or -1 when it
     * is not one of them.
     */
    protected int collectRowOrColDims(Set<String> numbers, List<String> dims, Map<Integer, List<CellDimMember>> members, String dimNumber) {
        return collectRowOrColDims(numbers, dims, new ArrayList<>(members.values()), dimNumber);
    }

    protected int collectRowOrColDims(Set<String> numbers, List<String> dims, List<List<CellDimMember>> members, String dimNumber) {
        // Gives -1 and adds nothing when the dimension is not among these; lines too short for the
        // position are skipped.
        int index = dims == null ? -1 : dims.indexOf(dimNumber);
        if (index < 0) {
            return index;
        }
        for (List<CellDimMember> line : members) {
            if (line != null && line.size() > index && line.get(index) != null) {
                numbers.add(line.get(index).getDimMemberNumber());
            }
        }
        return index;
    }

    /**
     * Puts the leaf members under the given members (or the members themselves when they are leaves) by their
     * position in the dimension (their number read as a sequence) into the map.
     */
    protected void loadAllLeafMember(Map<Double, Long> leafMembers, List<Member> members) {
        for (Member member : members) {
            if (member == null) {
                continue;
            }
            if (member.isLeaf()) {
                // The key is the member's number read as a sequence, so two leaves with the same
                // digits share a key and the later one wins.
                leafMembers.put(sequenceOf(member), member.getId());
            } else {
                // Goes down the children until it reaches leaves; a parent is never put itself.
                loadAllLeafMember(leafMembers, member.getChildren());
            }
        }
    }

    private static Double sequenceOf(Member member) {
        // Only the digits are kept: "M202" gives 202.0; a number without digits uses the member's
        // id.
        String digits = member.getNumber() == null ? "" : member.getNumber().replaceAll("\\D", "");
        // A string of more than about fifteen digits loses precision as a double, so two long
        // numbers can map to the same key.
        return digits.isEmpty() ? (double) member.getId() : Double.parseDouble(digits);
    }

    // ---------------------------------------------------------------- adjustment checks

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    /**
     * Notes a reason the current cell can't be adjusted.
     */
    public void putCheckResult(String msg) {
        // With no index name set the reason goes under the empty key; a later reason for the same
        // cell replaces the earlier one, but the cell keeps its first place.
        checkMap.put(indexName == null ? "" : indexName, msg);
    }

    public void addLockKey(String lockKey) {
        dLockList.add(lockKey);
    }

    /**
     * Notes a dimension whose member must be a leaf.
     */
    public void checkAllowLeaf(String dimensionName) {
        leafDimenNames.add(dimensionName);
    }

    public void tip(String msg) {
        getView().showTipNotification(msg);
    }

    public void writeLog(String opName, String opDescription) {
        OperationLogUtil.log(getView().getFormShowParameter().getAppId(), getView().getEntityId(), opName, opDescription);
    }

    /**
     * Hides the data menus (data details, data update) of a report whose model is not a budget-management
     * model; gives whether it did.
     */
    protected boolean hideOrShowMenuForNotBgm(Model model) {
        // Hides and returns true when there is no model or the model reports isModelByEB; it never
        // makes the menus visible again.
        boolean notBgm = model == null || model.isModelByEB();
        if (notBgm) {
            hideOrShowDataDetails(false);
        }
        return notBgm;
    }

    protected void hideOrShowDataDetails(boolean show) {
        getView().setVisible(show, "datadetails", "data_update");
    }

    protected void visitDataDetailsPage(FormShowParameter parameter) {
        parameter.setFormId("eb_datadetails");
        showPage(parameter, this);
    }

    protected void visitDataUpdatePage(FormShowParameter parameter) {
        parameter.setFormId("eb_dataupdate");
        showPage(parameter, this);
    }

    /**
     * Opens the adjustment page (or its record) for the cells checked, with the callback going to the plugin.
     */
    protected void visitNewPage(FormShowParameter parameter, boolean isRecord, IFormPlugin callBackPlugin) {
        parameter.setFormId(isRecord ? "eb_adjustrecord" : "eb_decomposeadjust");
        showPage(parameter, callBackPlugin);
    }

    private void showPage(FormShowParameter parameter, IFormPlugin callBackPlugin) {
        // Opens in a new main tab, with the form id as the close callback id, so the callback
        // plugin can tell which page closed.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCloseCallBack(new kd.bos.form.CloseCallBack(callBackPlugin, parameter.getFormId()));
        IFormView view = getView();
        view.showForm(parameter);
    }

    /**
     * Opens the attachments and remark of the report (type TEMPLATE, keyed by the page members) or of a cell
     * area (type CELL): the one kept for the report process (eb_reportattachment) to edit, else a new one; the
     * form's closing is told to the plugin holding the report (callbackId), read only once the report is
     * submitted or done.
     */
    public void showAttchement(String arearange, String callbackId, String type) {
        ITemplateModel templateModel = getTemplateModel();
        if (templateModel == null) {
            return;
        }
        Long reportProcessId = getProcessId();
        String membersKey = getAttachementMembersKey(arearange, type);
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId("eb_reportattachment");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("modelId", templateModel.getModelId());
        parameter.setCustomParam("templateId", templateModel.getTemplateBaseInfo() == null ? null : templateModel.getTemplateBaseInfo().getId());
        parameter.setCustomParam("reportprocess", reportProcessId);
        parameter.setCustomParam("arearange", arearange);
        parameter.setCustomParam("memberskey", membersKey);
        parameter.setCustomParam("type", type);
        DynamicObject process = reportProcessId == null ? null
                : QueryServiceHelper.queryOne("eb_reportprocess", "status", new QFilter("id", "=", reportProcessId).toArray());
        String status = process == null ? null : process.getString("status");
        // Read only while the process is underway or completed.
        parameter.setCustomParam("readonly", kd.epm.eb.common.enums.BgTaskStateEnum.UNDERWAY.getNumber().equals(status)
                || kd.epm.eb.common.enums.BgTaskStateEnum.COMPLETED.getNumber().equals(status));
        QFilter filter = new QFilter("reportprocess", "=", reportProcessId).and(new QFilter("type", "=", type))
                .and(new QFilter("memberskey", "=", membersKey)).and(new QFilter("arearange", "=", arearange));
        DynamicObject existing = QueryServiceHelper.queryOne("eb_reportattachment", "id", filter.toArray());
        // An existing note of the same process, type, members key and cell opens to edit;
        // otherwise a new one is made.
        if (existing != null) {
            parameter.setPkId(existing.getLong("id"));
            parameter.setStatus(kd.bos.bill.OperationStatus.EDIT);
        } else {
            parameter.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
        }
        // The close goes to the plugin hosting this report when there is one, so it can refresh
        // its own cells.
        parameter.setCloseCallBack(new kd.bos.form.CloseCallBack(parentPlugin != null ? parentPlugin : this, callbackId));
        getView().showForm(parameter);
    }

    /**
     * The members key of a note: a cell area's is its cell's member numbers in the order of the dataset's
     * dimensions (kept in the page cache, where the plugin holding the report reads it back), the report's its
     * page members.
     */
    private String getAttachementMembersKey(String arearange, String type) {
        if (!AttachementTypeEnum.CELL.getValue().equals(type)) {
            return getPageMembersKey();
        }
        // Writing the key to the page cache is a side effect of every cell lookup, a delete's
        // included.
        String membersKey = String.join(",", getMemberMapByCell(arearange).values());
        getPageCache().put("memberskey", membersKey);
        return membersKey;
    }

    /**
     * The members (by dimension number, in the order of the dataset's dimensions) of the selected cell of the
     * range, none for a cell out of the data; subclasses find them.
     */
    public Map<String, String> getMemberMapByCell(String range) {
        return new LinkedHashMap<>(0);
    }

    /**
     * The spread's cell menu: opens the note of the selected cell (type CELL), to add or edit.
     */
    public void uploadCellAttachement(Object param) {
        String arearange = getSelectedCellRange();
        if (arearange != null) {
            showAttchement(arearange, "callback_upload_cell_attchement", AttachementTypeEnum.CELL.getValue());
        }
    }

    /**
     * The spread's cell menu: asks to delete the note of the selected cell.
     */
    public void deleteCellAttachement(Object param) {
        if (getSelectedCellRange() != null) {
            getView().showConfirm(ResManager.loadKDString("是否删除？", "AbstractReportPlugin_0", "epm-eb-spread"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("callback_delete_cell_attachement", parentPlugin != null ? parentPlugin : this));
        }
    }

    /**
     * The position of the selected cell ("B2"), or null with a tip when it holds no data.
     */
    private String getSelectedCellRange() {
        SpreadSelector selector = getSpreadSelector();
        // Column first, then row, as xy2Pos takes them.
        String arearange = ExcelUtils.xy2Pos(selector.getStartCol(), selector.getStartRow());
        // A cell with no members is not a data cell: a tip is shown and null is given.
        if (getTemplateModel() == null || getMemberMapByCell(arearange).isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "FixReportProcess_14", "epm-eb-formplugin"));
            return null;
        }
        return arearange;
    }

    /**
     * A confirmed delete of the selected cell's note removes it and its cell's tag.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // The cell is taken from the selection in the page cache when the answer comes, not when
        // the question was asked; a No, or another callback, does nothing.
        String arearange = "callback_delete_cell_attachement".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes
                ? getSelectedCellRange() : null;
        if (arearange != null) {
            String membersKey = getAttachementMembersKey(arearange, AttachementTypeEnum.CELL.getValue());
            DeleteServiceHelper.delete("eb_reportattachment", new QFilter("reportprocess", "=", getProcessId())
                    .and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue())).and(new QFilter("memberskey", "=", membersKey))
                    .and(new QFilter("arearange", "=", arearange)).toArray());
            // An empty remark with false takes the cell's tag away.
            refreCellTags(membersKey, "", false);
        }
    }

    /**
     * The member fields of the page dimensions ("ebf7_...") to their dimension numbers, as the page panel laid
     * them out.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getDimMapping() {
        String serial = getPageCache().get(kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw.F7_MAPPING_CACHE);
        if (StringUtils.isEmpty(serial)) {
            // Null when the page panel has not laid out its fields.
            return null;
        }
        return (Map<String, String>) kd.epm.eb.common.utils.ObjectSerialUtil.deSerializedBytes(serial);
    }

    /**
     * Whether the member F7 of a float cell is opened with the parameter (a report shown on a page opens it; one
     * made without a page takes the members another way).
     */
    protected boolean backFloatF7Scopes(String dimNumber, kd.epm.eb.common.member.f7.MemberF7Parameter f7Param, Set<Long> selectedIds) {
        return true;
    }

    /**
     * The numbers of the members the F7 of the parameter lists (the dimension's, or its view's, members), in their
     * order.
     */
    protected List<String> getF7Result(String dimNumber, kd.epm.eb.common.member.f7.MemberF7Parameter f7Param) {
        List<String> numbers = new ArrayList<>(16);
        // One row per member, in the F7's order.
        for (DynamicObject row : QueryServiceHelper.query(f7Param.entityNumber(), "number", f7Param.listFilter().toArray(), f7Param.orderBy())) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    // ---------------------------------------------------------------- cell tags and examine checks

    /**
     * Tags the cells whose members key is the given one; gives how many. Subclasses find the cells.
     */
    public int refreCellTags(String memberskeyStr, String remark, Boolean isShow) {
        return 0;
    }

    public int resetCellTags(List<Map<String, String>> rangeList) {
        return 0;
    }

    /**
     * Colours the cells that an examine check did not pass, each with its examine's colour: the members of each
     * failed row of a result (its iterated members, over the result's dimensions) make the group of cells to find.
     */
    public void updateCellColorByExamineCheckResult(ExamineCheckReport examineCheckReport, Map<String, String> examineSignColor) {
        if (examineCheckReport == null || examineCheckReport.getExamineCheckResultForExamineList() == null) {
            return;
        }
        List<AreasStyle> styles = new ArrayList<>(16);
        for (ExamineCheckResultForExamine result : examineCheckReport.getExamineCheckResultForExamineList()) {
            // Passed results, and those missing their items or dimensions, colour nothing.
            if (result.getExamineCheckResultEnum() == null || result.getExamineCheckResultEnum().isPass()
                    || result.getExamineCheckResultItemList() == null || result.getDiffDimensions() == null) {
                continue;
            }
            Map<String, Integer> dimIndex = new LinkedHashMap<>(16);
            for (String dimension : result.getDiffDimensions()) {
                // Each member of a failed row is matched at the position of its dimension in the
                // result's dimension list.
                dimIndex.put(dimension, dimIndex.size());
            }
            List<String[]> memberKeys = new ArrayList<>(16);
            for (ExamineCheckResultItem item : result.getExamineCheckResultItemList()) {
                if (item.getItrMemberList() != null) {
                    memberKeys.add(item.getItrMemberList().toArray(new String[0]));
                }
            }
            List<CellArea> areas = getNeedUpdateCellArea(new ExamineCheckMemGroup(memberKeys, dimIndex));
            if (areas.isEmpty()) {
                continue;
            }
            String color = examineSignColor == null ? null : examineSignColor.get(result.getExamineNumber());
            CellStyleInfo style = new CellStyleInfo();
            // An examine with no colour of its own gets a light red.
            style.setBkc(color == null ? "#FFC7CE" : color);
            styles.add(new AreasStyle(areas, style));
        }
        if (!styles.isEmpty()) {
            // All results' styles are sent in one call.
            getspreadContainer().setCellStyle(styles);
        }
    }

    protected List<CellArea> getNeedUpdateCellArea(ExamineCheckMemGroup noPassMemberGroup) {
        return new ArrayList<>(0);
    }

    protected void addExamineCheckMatchLog(ExamineCheckMemGroup group, List<Integer> matchRows, List<Integer> matchCols,
                                           Set<String> matchRowDimGroup, Set<String> matchColDimGroup) {
        log.info("examine check match: rows " + matchRows + " cols " + matchCols + " row groups " + matchRowDimGroup
                + " col groups " + matchColDimGroup + " member keys " + (group.getMemberKeys() == null ? 0 : group.getMemberKeys().size()));
    }

    /**
     * Whether the cell of these row and column members is to be skipped: its members (row then column numbers
     * joined by ",") are not one of the groups that did not pass.
     */
    protected boolean checkExamineMatchCell(Map<String, CellDimMember> rowMembers, Map<String, CellDimMember> colMembers, Set<String> noPassGroups) {
        List<CellDimMember> members = new ArrayList<>(16);
        if (rowMembers != null) {
            members.addAll(rowMembers.values());
        }
        if (colMembers != null) {
            members.addAll(colMembers.values());
        }
        // Row members come before column members, in the maps' order, so the key matches the way
        // the groups were joined.
        return checkExamineMatchCell(members, new ArrayList<>(0), noPassGroups);
    }

    protected boolean checkExamineMatchCell(List<CellDimMember> rowMembers, List<CellDimMember> colMembers, Set<String> noPassGroups) {
        // With no groups, false is given and no cell is skipped.
        if (noPassGroups == null || noPassGroups.isEmpty()) {
            return false;
        }
        StringBuilder key = new StringBuilder();
        for (List<CellDimMember> members : java.util.Arrays.asList(rowMembers, colMembers)) {
            for (CellDimMember member : members) {
                // Null members are left out, so the remaining numbers move up.
                if (member != null) {
                    key.append(member.getDimMemberNumber()).append(',');
                }
            }
        }
        if (key.length() > 0) {
            // The trailing comma is taken off: members A1 and P1 make "A1,P1".
            key.deleteCharAt(key.length() - 1);
        }
        return !noPassGroups.contains(key.toString());
    }

    private static Long toLong(String value) {
        // "null" is the text String.valueOf gives for a null object, and it reads as 0 like an
        // empty value.
        if (StringUtils.isEmpty(value) || "null".equals(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static int toInt(Object value) {
        // A number is cut to an int; anything else is parsed from its text.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
    }
}

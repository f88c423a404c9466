/*
 * Runs the report tabs and report-level actions for the host plugin, handing the report itself to
 * the nested report plugin that getReportPlugin picks from the host's type. The tab list lives in
 * a TabManager serialized into the page cache; getTabManager loads it once per instance, and
 * changes survive the request only after cacheTabManager writes it back. loadReport fills
 * page-cache keys (current_report_id, current_rpt and others) that the bill-status, attachment,
 * currency and description methods read later, so those work only after a report has been loaded.
 * Form events are passed on to the report plugin and are dropped when there is none.
 */
package kd.epm.eb.formplugin.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * 报表页签的公共逻辑：编制列表（ReportPreparationListPlugin）与任务执行（BgTaskExecutePlugin）共用。
 * The state lives in the plugin's page cache, so an instance can be made per request.
 */
public class RptPluginCommonLogic {

    /**
     * Key of the tab control that rebuildTabs replaces and that closeTabs and batchOpenReports
     * activate pages on.
     */
    public static final String TAB_KEY = "reporttab";
    private static final String TAB_MANAGER_CACHEKEY = "TASKTAB_MANAGER_CACHEKEY";
    private static final String LAST_ACTIVE_TAB = "lastActiveTab";
    /**
     * Prefix of a per-tab entry: the cache key is this plus the tab key, e.g. "lastSelectCell_"
     * and "123" give "lastSelectCell_123".
     */
    private static final String LAST_SELECT_CELL = "lastSelectCell_";
    private static final String AUDIT_IDS = "clickAuditIds";
    /**
     * Holds "1" while the page dimension panel is hidden; switchHideShowPageDims flips it.
     */
    private static final String PAGEDIMS_HIDDEN = "pageDimsHidden";

    private final AbstractFormPlugin plugin;
    /**
     * Lazily loaded copy of the cached manager; edits made to it are lost unless cacheTabManager
     * is called.
     */
    private TabManager tabManager;

    private RptPluginCommonLogic(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each call builds a new object, so nothing in its fields outlives the request; anything to
     * keep must go through the page cache.
     */
    public static RptPluginCommonLogic getInstance(AbstractFormPlugin plugin) {
        return new RptPluginCommonLogic(plugin);
    }

    private IFormView getView() {
        return plugin.getView();
    }

    private IPageCache getPageCache() {
        return plugin.getView().getPageCache();
    }

    /**
     * Only the two known host plugins yield a report plugin; for any other host this is null, and
     * every caller checks for that.
     */
    private AbstractReportPlugin getReportPlugin() {
        if (plugin instanceof ReportPreparationListPlugin) {
            return ((ReportPreparationListPlugin) plugin).getReportProcessPlugin();
        }
        if (plugin instanceof BgTaskExecutePlugin) {
            return ((BgTaskExecutePlugin) plugin).getReportProcessPlugin();
        }
        return null;
    }

    // ---------- 页签管理 ----------
    public TabManager getTabManager() {
        if (tabManager == null) {
            String str = getPageCache().get(TAB_MANAGER_CACHEKEY);
            // An empty cache entry gives a fresh, empty manager.
            tabManager = StringUtils.isNotEmpty(str) ? (TabManager) ObjectSerialUtil.deSerializedBytes(str) : new TabManager();
        }
        return tabManager;
    }

    public void cacheTabManager() {
        if (tabManager != null) {
            getPageCache().put(TAB_MANAGER_CACHEKEY, ObjectSerialUtil.toByteSerialized(tabManager));
        }
    }

    public void clearTabManager() {
        // Tabs are released on the in-memory manager and the cache entries removed, so rebuildTabs
        // below draws an empty tab control and the next instance starts with a new manager.
        getTabManager().releaseAll();
        getPageCache().remove(TAB_MANAGER_CACHEKEY);
        getPageCache().remove(LAST_ACTIVE_TAB);
        rebuildTabs();
    }

    public void cacheLastActiveTab(String tabKey) {
        getPageCache().put(LAST_ACTIVE_TAB, tabKey);
    }

    /** Rebuilds the report tab control from the tabs the manager holds, each page closable. */
    private void rebuildTabs() {
        // The whole tab control is rebuilt from the manager and sent as metadata, replacing the
        // existing one; grow 0 keeps its size fixed.
        TabAp tabap = new TabAp();
        tabap.setKey(TAB_KEY);
        tabap.setName(new LocaleString(TAB_KEY));
        tabap.setGrow(0);
        List<String> keys = new ArrayList<>(16);
        Iterator<TabInfo> it = getTabManager().iterator();
        while (it.hasNext()) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(tab.getTabKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        // The busy tip is given for the zh_CN locale only.
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata(TAB_KEY, features);
        Map<String, Object> closeMap = new HashMap<>(2);
        closeMap.put("closable", Boolean.TRUE);
        // The closable flag is sent to each page key after the tab control's own metadata, which
        // defines those pages.
        keys.forEach(key -> getView().updateControlMetadata(key, closeMap));
    }

    public void closeTab(String key) {
        if (key != null) {
            closeTabs(Collections.singleton(key));
        }
    }

    public void closeTabs(Set<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        TabManager manager = getTabManager();
        // The selection is read before releasing so the code can tell whether the selected tab is
        // among those closed.
        TabInfo selected = manager.getSelectedTabInfo();
        keys.forEach(manager::releaseTabByKey);
        rebuildTabs();
        // The first remaining tab is selected and activated only when tabs remain and either
        // nothing was selected or the selected tab was closed: with tabs A, B, C and B selected,
        // closing B activates A, while closing C leaves B.
        if (manager.getTabCount() > 0 && (selected == null || keys.contains(selected.getTabKey()))) {
            TabInfo first = manager.getFirstTabInfo();
            manager.setSelectTabInfo(first.getTabKey());
            Tab tab = getView().getControl(TAB_KEY);
            tab.activeTab(first.getTabKey());
        }
        // Written back last so the releases and the new selection persist.
        cacheTabManager();
    }

    public void clearSelect(String key) {
        if (key != null) {
            getPageCache().remove(LAST_SELECT_CELL + key);
        }
    }

    public void clearSelects(Set<String> keys) {
        if (keys != null) {
            keys.forEach(this::clearSelect);
        }
    }

    /** Keeps the selected cell of the tab's report so it can be selected again when the tab comes back. */
    public void cacheLastSelectCell(String tabKey) {
        AbstractReportPlugin report = getReportPlugin();
        // Nothing is stored without a tab key, a report plugin or a current selection.
        if (tabKey == null || report == null || report.getSpreadSelector() == null) {
            return;
        }
        getPageCache().put(LAST_SELECT_CELL + tabKey, ObjectSerialUtil.toByteSerialized(report.getSpreadSelector()));
    }

    public void restoreCellSelect(String tabKey) {
        AbstractReportPlugin report = getReportPlugin();
        // No tab key, no cached selection or no report plugin leaves the report as it is.
        String str = tabKey == null ? null : getPageCache().get(LAST_SELECT_CELL + tabKey);
        if (report == null || StringUtils.isEmpty(str)) {
            return;
        }
        kd.epm.eb.ebSpread.domain.view.SpreadSelector selector = (kd.epm.eb.ebSpread.domain.view.SpreadSelector) ObjectSerialUtil.deSerializedBytes(str);
        report.setSpreadSelector(selector);
        // After setting the selector, cellClick is called with it so the report handles the
        // restored cell as a click on it.
        report.cellClick(selector);
    }

    /** Opens a tab for each report process (tab key = process id) and selects the first one. */
    public void batchOpenReports(Collection<Long> processIds) {
        if (processIds == null || processIds.isEmpty()) {
            return;
        }
        TabManager manager = getTabManager();
        String firstKey = null;
        for (Long processId : processIds) {
            // Processes that fail to load are skipped and get no tab.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(processId, "eb_reportprocess");
            if (obj == null) {
                continue;
            }
            String key = String.valueOf(processId);
            // The process id is the tab key, so a process already open is not added twice but can
            // still be the one activated.
            if (manager.searchTab(key) == null) {
                DynamicObject template = obj.getDynamicObject("template");
                DynamicObject entity = obj.getDynamicObject("entity");
                // Tab name is the template name followed by the entity name in brackets, e.g.
                // "Budget" and "HQ" give "Budget(HQ)"; a missing part becomes empty.
                String name = (template == null ? "" : template.getString("name"))
                        + (entity == null ? "" : "(" + entity.getString("name") + ")");
                TabInfo tabInfo = new TabInfo(key, name);
                tabInfo.setUserObject("reportProcess", ReportProcess.createProcessFromDynamicObjectV2(obj));
                manager.addTabInfo(tabInfo);
            }
            // firstKey is the first process that loaded, whether its tab is new or already open.
            if (firstKey == null) {
                firstKey = key;
            }
        }
        // If no process loaded, the tab control is neither rebuilt nor cached.
        if (firstKey == null) {
            return;
        }
        rebuildTabs();
        cacheTabManager();
        Tab tab = getView().getControl(TAB_KEY);
        tab.activeTab(firstKey);
    }

    /**
     * Loads the report's template (its base information and its type, which picks the report plugin) into the page
     * cache and opens it in the report plugin on the report process's entity, budget period, version and data type.
     */
    public void loadReport(ReportProcess reportProcess) {
        DynamicObject dyna = QueryServiceHelper.queryOne("eb_templateentity", "id,name,number,templatetype,dataunit,model,dataset,dataset.businessmodel,data",
                new QFilter("id", "=", reportProcess.getTemplateId()).toArray());
        // A template id with no row stops the load with a business exception before anything is
        // cached.
        if (dyna == null) {
            throw new KDBizException(ResManager.loadKDString("报表模板不存在。", "RptPluginCommonLogic_2", "epm-eb-formplugin", new Object[0]));
        }
        String data = dyna.getString("data");
        // Stored data is parsed as the layout; when it is empty a blank model for the template
        // type is built instead.
        ITemplateModel templateModel = StringUtils.isNotEmpty(data) ? TemplateModelJSONUtil.parseITemplateModel(data)
                : TemplateFactory.buildTemplateModel(String.valueOf(dyna.getInt("templatetype")));
        BgTemplate baseInfo = new BgTemplate();
        baseInfo.setId(dyna.getLong("id"));
        baseInfo.setName(dyna.getString("name"));
        baseInfo.setNumber(dyna.getString("number"));
        baseInfo.setTemplatetype(dyna.getInt("templatetype"));
        baseInfo.setDataunit(dyna.getString("dataunit"));
        baseInfo.setModelID(dyna.getLong("model"));
        baseInfo.setDatasetID(dyna.getLong("dataset"));
        baseInfo.setBizModel(dyna.getLong("dataset.businessmodel"));
        templateModel.setTemplateBaseInfo(baseInfo);
        // These cache keys are what the other methods read: current_report_id by getBillStatus and
        // the attachment and currency pages, current_rpt by the currency and description pages;
        // TemplateModel keeps the raw data, which may be empty.
        getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(baseInfo));
        getPageCache().put("current_rpt", String.valueOf(reportProcess.getTemplateId()));
        getPageCache().put("current_report_id", String.valueOf(reportProcess.getId()));
        getPageCache().put("current_rpt_type", String.valueOf(dyna.getInt("templatetype")));
        getPageCache().put("TemplateModel", data);
        // Without a report plugin only the cache is filled and nothing is displayed.
        AbstractReportPlugin report = getReportPlugin();
        if (report != null) {
            // Defaults are keyed by system dimension number, so the report opens on the process's
            // entity, period, version and data type members.
            Map<String, Long> defaultDimMember = new HashMap<>(8);
            defaultDimMember.put(SysDimensionEnum.Entity.getNumber(), reportProcess.getEntityId());
            defaultDimMember.put(SysDimensionEnum.BudgetPeriod.getNumber(), reportProcess.getPeriodId());
            defaultDimMember.put(SysDimensionEnum.Version.getNumber(), reportProcess.getVersionId());
            defaultDimMember.put(SysDimensionEnum.DataType.getNumber(), reportProcess.getDataTypeId());
            report.setDefaultDimMember(defaultDimMember);
            report.setProcessId(reportProcess.getId());
            report.setTemplateModel(templateModel);
            // Called after the setters so the report builds its data from the defaults, process id
            // and template set just above.
            report.afterCreateNewData(new java.util.EventObject(plugin));
        }
    }

    public void setAppId() {
        getPageCache().put("bizAppId", getView().getFormShowParameter().getAppId());
    }

    /** The report's cell menu: its cells' notes, which the report plugin's methods of the items' keys open and delete. */
    public void addContextMenuItems() {
        AbstractReportPlugin report = getReportPlugin();
        if (report != null) {
            // Both items are offered in the viewport area; the item keys are what the report
            // plugin receives when they are picked.
            report.getspreadContainer().addContextMenuItems("uploadCellAttachement", ResManager.loadKDString("单元格附注", "RptPluginCommonLogic_6",
                    "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
            report.getspreadContainer().addContextMenuItems("deleteCellAttachement", ResManager.loadKDString("删除单元格附注", "RptPluginCommonLogic_7",
                    "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
            // The spread manager is cached after adding so the items are kept with it.
            report.cacheSpreadManager();
        }
    }

    /** existApproveBill: 0 none, otherwise the report is held by an approval bill and stays read-only. */
    public void workFlowStatusChangedRpt(int existApproveBill) {
        // Editable when no approval bill holds the report, or when the page was opened from an
        // approval bill and the current user is one of its auditors; e.g. existApproveBill 1 with
        // approveBill set and the user listed gives editable true while commit stays hidden, since
        // commit shows only for 0.
        boolean editable = existApproveBill == 0 || (isApproveBill() && currentUserIsAuditor());
        getView().setEnable(editable, "save", "btn_import_data", "currency_convert", "addrow");
        getView().setVisible(existApproveBill == 0, "commit");
    }

    public void switchHideShowPageDims() {
        // The cached flag's current value decides the new visibility: "1" (hidden) shows the panel
        // and stores "0"; anything else hides it and stores "1".
        boolean hidden = "1".equals(getPageCache().get(PAGEDIMS_HIDDEN));
        getView().setVisible(hidden, "flexpanelap9");
        getPageCache().put(PAGEDIMS_HIDDEN, hidden ? "0" : "1");
    }

    // ---------- 审批单 ----------
    public boolean isApproveBill() {
        // Besides answering, a set approveBill parameter marks the page cache with isApproveBill;
        // a false answer leaves any earlier mark in place.
        String idstr = getView().getFormShowParameter().getCustomParam("approveBill");
        if (StringUtils.isNotEmpty(idstr)) {
            getPageCache().put("isApproveBill", "1");
            return true;
        }
        return false;
    }

    public String getBillStatus() {
        Long reportProcessId = IDUtils.toLong(getPageCache().get("current_report_id"));
        // Looks up the current report process, then the approval bill that matches its template,
        // entity, version, data type and period.
        DynamicObject reportprocess = QueryServiceHelper.queryOne("eb_reportprocess", "template,entity,version,datatype,period",
                new QFilter("id", "=", reportProcessId).toArray());
        if (reportprocess != null) {
            QFilter filter = new QFilter("entryentity.tempid", "=", reportprocess.getLong("template"));
            filter.and("eborgid", "=", reportprocess.getLong("entity"));
            filter.and("dim_version", "=", reportprocess.getLong("version"));
            filter.and("dim_datatype", "=", reportprocess.getLong("datatype"));
            filter.and("dim_period", "=", reportprocess.getLong("period"));
            DynamicObject approvebill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", filter.toArray());
            if (approvebill != null) {
                return approvebill.getString("billstatus");
            }
        }
        // Without a matching process or bill, the status the opener passed as a parameter is used.
        return getView().getFormShowParameter().getCustomParam("billstatus");
    }

    /** The opener passes the approval node's auditors as a JSON list of user ids. */
    public boolean currentUserIsAuditor() {
        String auditors = getView().getFormShowParameter().getCustomParam("auditors");
        if (StringUtils.isEmpty(auditors)) {
            return false;
        }
        // Each listed id is converted with IDUtils.toLong and compared with the current user's id;
        // a missing or empty list means no auditor.
        List<?> ids = SerializationUtils.fromJsonString(auditors, List.class);
        long userId = RequestContext.get().getCurrUserId();
        return ids.stream().anyMatch(id -> IDUtils.toLong(id) == userId);
    }

    public List<String> getCacheAuditList() {
        String str = getPageCache().get(AUDIT_IDS);
        // Null when nothing is cached; callers treat that as an empty list.
        return str == null ? null : (List<String>) SerializationUtils.fromJsonString(str, List.class);
    }

    public void cacheAuditList(String taskProId) {
        if (StringUtils.isEmpty(taskProId)) {
            return;
        }
        List<String> ids = getCacheAuditList();
        if (ids == null) {
            ids = new ArrayList<>(16);
        }
        // Ids are kept once each; the list is written back on every call, changed or not.
        if (!ids.contains(taskProId)) {
            ids.add(taskProId);
        }
        getPageCache().put(AUDIT_IDS, SerializationUtils.toJsonString(ids));
    }

    public void removeAuditId(String taskProId) {
        List<String> ids = getCacheAuditList();
        // The cache is rewritten only when the id was in the list.
        if (ids != null && taskProId != null && ids.remove(taskProId)) {
            getPageCache().put(AUDIT_IDS, SerializationUtils.toJsonString(ids));
        }
    }

    // ---------- 附件、折算、编制说明 ----------
    public void showAttchement(boolean editable) {
        String reportId = getPageCache().get("current_report_id");
        // Without a loaded report the user gets a tip and no form opens.
        if (StringUtils.isEmpty(reportId)) {
            getView().showTipNotification(ResManager.loadKDString("请先打开报表。", "RptPluginCommonLogic_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_attachment");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("reportprocessid", reportId);
        parameter.setCustomParam("editable", editable);
        // Closing the attachment form calls back to the host plugin with action id "attachment".
        parameter.setCloseCallBack(new CloseCallBack(plugin, "attachment"));
        getView().showForm(parameter);
    }

    public void deleteAttachment() {
        Long reportId = IDUtils.toLong(getPageCache().get("current_report_id"));
        QFilter filter = new QFilter("reportprocess", "=", reportId);
        // Every attachment of the current report process is deleted; when there is none the user
        // gets a tip and nothing is deleted.
        if (!QueryServiceHelper.exists("eb_attachment", filter.toArray())) {
            getView().showTipNotification(ResManager.loadKDString("当前报表没有附件。", "RptPluginCommonLogic_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        DeleteServiceHelper.delete("eb_attachment", filter.toArray());
        getView().showSuccessNotification(ResManager.loadKDString("删除附件成功。", "RptPluginCommonLogic_5", "epm-eb-formplugin", new Object[0]));
    }

    public void openCurrencyCounvertParamPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_currencyconvertparam");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The ids are whatever loadReport cached; the close callback reaches the host plugin as
        // "currency_convert".
        parameter.setCustomParam("reportprocessid", getPageCache().get("current_report_id"));
        parameter.setCustomParam("templateid", getPageCache().get("current_rpt"));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "currency_convert"));
        getView().showForm(parameter);
    }

    public void openWeaveDesPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_weavedesc");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Only the template id is passed and no close callback is set, so nothing runs when this
        // form closes.
        parameter.setCustomParam("templateid", getPageCache().get("current_rpt"));
        getView().showForm(parameter);
    }

    // ---------- 事件转给报表插件 ----------
    public void beforeF7Select(BeforeF7SelectEvent e) {
        AbstractReportPlugin report = getReportPlugin();
        // The instanceof check also covers a null report plugin; report plugins that do not listen
        // for F7 events get nothing.
        if (report instanceof BeforeF7SelectListener) {
            ((BeforeF7SelectListener) report).beforeF7Select(e);
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Message-box results go to the report plugin only when one exists.
        AbstractReportPlugin report = getReportPlugin();
        if (report != null) {
            report.confirmCallBack(e);
        }
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        // Closed forms' callbacks go to the report plugin only when one exists.
        AbstractReportPlugin report = getReportPlugin();
        if (report != null) {
            report.closedCallBack(e);
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // Property changes go to the report plugin only when one exists; otherwise they are
        // dropped.
        AbstractReportPlugin report = getReportPlugin();
        if (report != null) {
            report.propertyChanged(e);
        }
    }
}

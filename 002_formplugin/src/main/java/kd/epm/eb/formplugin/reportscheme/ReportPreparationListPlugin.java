package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateEntityPermHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.business.quote.QuoteTemplateUpgradeService;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReportOrg;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.reportscheme.command.SaveCommand;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocalSmall;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.model.utils.UserSelectUtil;
import java.util.Iterator;
import java.util.Objects;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import java.util.Comparator;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocal;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.bos.filter.FilterContainer;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.reportscheme.constant.EnterPageFromEnum;
import java.util.LinkedList;
import kd.bos.algo.DataSet;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.formplugin.utils.TemplateModelHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import java.util.Date;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationSchemeAssignFilter;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.QFBuilder;
import org.apache.commons.lang3.BooleanUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.UUID;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.OpenStyle;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReport;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import org.jetbrains.annotations.NotNull;

/**
 * Registered as the listener for clicks, toolbar items, trees, tabs, search boxes, F7 selection,
 * the filter container and grid binding in registerListener and initialize. Command objects
 * receive this instance through execute(this) and call back into it through the report-level
 * interfaces it implements.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener,
        AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,IReportBySchemePlugin, EbMembPerm, IRptMutexSupport,
        FilterContainerInitListener, EntryGridBindDataListener, MainPage {

    /** 按报表类型加载的报表处理插件 */
    private AbstractReportPlugin abstractReportPlugin = null;

    private final static Log log = LogFactory.getLog(ReportPreparationListPlugin.class);
    /**
     * Returned as-is by getReportProcessList, so callers see and can change the live list rather
     * than a copy of it.
     */
    private List<ReportProcess> reportProcessList = new ArrayList(16);

    /**
     * Compared with getCurrentEntityCount in propertyChanged using a strict greater-than: 1001
     * in-scope organisations under the focused node trigger the confirmation, while exactly 1000
     * loads the whole subtree at once.
     */
    private final static int maxIncludeEntityCount = 1000;   //超过该数量时勾选显示所有下级需要确认
    /**
     * Created lazily by getTemplateEntityPermHelper; initReportProcessList asks it for the
     * template-to-entity range map of the current scheme and returns an empty page when that map
     * is null.
     */
    private TemplateEntityPermHelper templateEntityPermHelper = null;
    /**
     * Created lazily by getReportPreparationListHelper and shared by the tree builders, the entity
     * count check and the paging code, so one request works with a single helper instance.
     */
    private ReportPreparationListHelper reportPreparationListHelper = null;
    /**
     * Maps tree node id to node for the organisation tree; keys have the form schemeId#orgId as
     * built by buildOrgTreeNode. Filled by buildOrgTree and rebuildOrgTreeCache, and read by
     * search, searchNext, getLeftTreeNodeIds and the examine callback.
     */
    private Map<String, TreeNode> orgTreeNodesCacheMap = new LinkedHashMap(16);
    /**
     * Node lookup for the template tree, keyed by plain catalog or template id; buildTemplateTree
     * and rebuildTemplateTreeNodeCache replace the whole map instead of clearing it.
     */
    private Map<String, TreeNode> templateTreeNodesCacheMap = new LinkedHashMap(16);
    /**
     * Node lookup for the template-catalog tree, replaced by buildTemplateCatalogTree and
     * rebuildTemplateCataLogTreeNodeCache; search and searchNext stop early when it is empty.
     */
    private Map<String, TreeNode> templateCataLogTreeNodeCacheMap = new LinkedHashMap(16);
    /**
     * Filled by the list helper, either while collecting template ids in initTreeData or on demand
     * during paging, and then passed into every canAddReportProcess check. The paging path also
     * stores it in the page cache under a key built from the template id set's hash code.
     */
    private Map<Long, Set<Long>> entityIdQuoteInTemplate;

    /**
     * Hidden in tabSelected on approval-bill pages whose bill status equals "C"; otherwise
     * BTNKEY_STATUS_REJECT is hidden instead, so exactly one of the two arrays applies each time a
     * report tab loads.
     */
    private final static String[] BTNKEY_STATUS_NOTREJECT = new String[]{
            "commit",
            "approved",
            "cancelcommit",
            "addrow",
            "drillthrough",
            "btn_import_data",
            "btn_export_template",
            "delattachement"
    };

    /**
     * Hidden in tabSelected on approval-bill pages whose bill status is anything other than "C", a
     * null status included; unlike the other array it also contains save, examine check and
     * currency conversion.
     */
    private final static String[] BTNKEY_STATUS_REJECT = new String[]{
            "save",
            "approved",
            "examine_check",
            "currency_convert",
            "commit",
            "cancelcommit",
            "addrow",
            "drillthrough",
            "btn_import_data",
            "btn_export_template",
            "delattachement"
    };

    /**
     * Filter fields whose selected ids are saved as the user's whole selection; propertyChanged
     * saves only when all four hold a value, so a half-filled filter never overwrites the stored
     * choice.
     */
    private final static String[] CACHE_PROPERTIES = new String[]{"schemecondition", "year", "version", "datatype"};

    public List<ReportProcess> getReportProcessList() {
        return reportProcessList;
    }

    /**
     * Returns the same helper for the life of this plugin instance, creating it on first use.
     */
    private TemplateEntityPermHelper getTemplateEntityPermHelper() {
        if(null == templateEntityPermHelper){
            templateEntityPermHelper = new TemplateEntityPermHelper();
        }
        return templateEntityPermHelper;
    }

    private ReportPreparationListHelper getReportPreparationListHelper() {
        if(null == reportPreparationListHelper){
            reportPreparationListHelper = new ReportPreparationListHelper();
        }
        return reportPreparationListHelper;
    }

    private Map<String, TreeNode> getOrgTreeNodesCacheMap() {
        return orgTreeNodesCacheMap;
    }

    /**
     * Swaps the whole map reference; the rebuild methods pass a freshly built HashMap rather than
     * clearing the existing one, so anyone holding the old map keeps the old nodes.
     */
    private void setOrgTreeNodesCacheMap(Map<String, TreeNode> params) {
        this.orgTreeNodesCacheMap = params;
    }

    private void setTemplateTreeNodesCacheMap(Map<String, TreeNode> params) {
        this.templateTreeNodesCacheMap = params;
    }

    private Map<String, TreeNode> getTemplateTreeNodesCacheMap(){
        return templateTreeNodesCacheMap;
    }

    public Map<String, TreeNode> getTemplateCataLogTreeNodeCacheMap() {
        return templateCataLogTreeNodeCacheMap;
    }

    public void setTemplateCataLogTreeNodeCacheMap(Map<String, TreeNode> templateCataLogTreeNodeCacheMap) {
        this.templateCataLogTreeNodeCacheMap = templateCataLogTreeNodeCacheMap;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Copies the per-user cached "show all subordinates" flag into the checkbox before binding
        // so a rebind shows the value last chosen; getOrgAllChildChkValue yields false when
        // nothing is cached.
        getModel().setValue("orgallchilden", this.getOrgAllChildChkValue());
    }

    /**
     * Guard for programmatic changes: code that sets orgallchilden itself turns this off first and
     * back on right after, so propertyChanged returns at once instead of prompting or reloading
     * the list. Leaving it false would silence every property change on the page, the filter
     * selection save included.
     */
    private boolean isNeedPropertyChange = true;

    /**
     * Runs after each field edit: the orgallchilden checkbox reloads the list (with a confirmation
     * step for large subtrees), the model field refreshes the labels, and report F7 fields go to
     * the shared report logic. Every change then tries to save the filter selection and drops the
     * cached canAddReportProcessMap, whose entries are keyed only by template and entity and must
     * be recomputed under new filters.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Bail out while a programmatic update is in progress; nothing below runs, including the
        // selection save and the cache removal.
        if(!isNeedPropertyChange){
            return;
        }
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change-set entry is used; its new value is what the branches below test.
        Object changedValue = e.getChangeSet()[0].getNewValue();
        if ("orgallchilden".equals(key)){
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            // Counts the scheme's organisations inside the focused org node's full subtree; it is
            // computed even when the box is being cleared, where the count is not needed.
            Integer totalEntityCount = getCurrentEntityCount();
            if (newVal) {
                // 所有子节点
                if(totalEntityCount > maxIncludeEntityCount){
                    // Large subtrees defer the change to the confirm dialog: the cached flag is
                    // not touched here, and the showAllReportProcess branch of confirmCallBack
                    // either caches true and reloads, or resets the checkbox to false.
                    getView().showConfirm(ResManager.loadKDString("报表数量过多，勾选后需要较长的加载时间，是否确定显示所有下级报表？",
                            "ReportPreparationListPlugin_39", "epm-eb-formplugin", new Object[0])
                            , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showAllReportProcess", this));
                }else{
                    // Cached before searching because getLeftTreeNodeIds reads the cached flag,
                    // not the field, when deciding whether to include subordinate organisations.
                    putOrgAllChildChkValue(true);
                    this.searchRenderReportList();
                }

            } else {
                // Unchecking never needs confirmation; caching false makes the next search list
                // only the focused node's own organisation.
                putOrgAllChildChkValue(false);
                this.searchRenderReportList();
            }

        } else if("model".equals(key)){
            // Editing the model field only refreshes the two model labels; reloading the trees for
            // another model happens in the modelclick branch of closedCallBack.
            this.updateModelLabels();
        } else if (changedValue instanceof DynamicObject && ((DynamicObject)changedValue).getString("id") != null
                && BgTaskExecuteHelper.isF7Key(e.getProperty().getName())) {
            // Report dimension F7 fields (recognised by BgTaskExecuteHelper.isF7Key) that hold a
            // real selected member are handed to the shared report logic, which applies the member
            // change to the open report.
            getRptPluginCommonLogic().propertyChanged(e);
        }

        // Collects the ids of scheme, year, version and data type; for example, if version is
        // still empty the map holds three entries and nothing is saved below.
        Map<String, Long> cacheMap = new HashMap<>(4);
        for (String properties : Arrays.asList(CACHE_PROPERTIES)) {
            final Object value = getView().getModel().getValue(properties);
            if (value != null) {
                DynamicObject obj = (DynamicObject) value;
                cacheMap.put(properties, IDUtils.toLong(obj.get("id")));
            }
        }
        if (cacheMap.size() == CACHE_PROPERTIES.length) {
            // Saved per model, so each model keeps its own last filter combination, which
            // initSearchValue can restore the next time the page opens.
            UserSelectUtils.saveWholeUserSelect(this.getView(), this.getModelId(), cacheMap);
        }

        //clear batch button cache when UI switched
        getPageCache().remove("canAddReportProcessMap");
    }

    /**
     * 缓存当前用户“显示所有下级”勾选值
     * */
    public void putOrgAllChildChkValue(Boolean value){
        // Stores the flag as text under the per-user key; a null argument is stored as "false".
        this.getPageCache().put(this.getOrgAllChildCacheKey(), value == null ? "false" : value.toString());
    }

    /**
     * 读取当前用户缓存的“显示所有下级”勾选值，未缓存时为false
     * */
    public Boolean getOrgAllChildChkValue(){
        // Reads the per-user flag; a missing or blank entry counts as false, and any text other
        // than "true" (ignoring case) also yields false through Boolean.valueOf.
        String chkValue =this.getPageCache().get(this.getOrgAllChildCacheKey());
        Boolean.valueOf(chkValue);
        return StringUtils.isBlank(chkValue) ? Boolean.FALSE : Boolean.valueOf(chkValue);
    }

    private String getOrgAllChildCacheKey(){
        // Key includes the current user id, so the flag is kept per user inside this page cache,
        // for example "orgallchilden:1001" for user 1001.
        return "orgallchilden:"+ RequestContext.get().getCurrUserId();
    }

    /**
     * Handles clicks on grid hyperlinks. Admin mode may cancel the click first, and all four
     * filters must be chosen; a click on the report name then opens reports into tabs, either the
     * whole accumulated selection when one exists or just the clicked row's report process.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 管理员模式检查
        if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) {
            return;
        }
        super.hyperLinkClick(hyperLinkClickEvent);
        Object yearObj = this.getModel().getValue("year");
        Object versionObj = this.getModel().getValue("version");
        Object datatypeObj = this.getModel().getValue("datatype");
        Object schemeObj = this.getModel().getValue("schemecondition");
        // The opened report needs scheme, period, version and data type to build its context, so
        // any missing filter stops the click with a tip.
        if(yearObj == null || versionObj == null || datatypeObj == null || schemeObj == null){
            getView().showTipNotification(ResManager.loadKDString("请选择条件", "ReportPreparationListPlugin_5",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Row entity of the clicked line; its process.id field is the report process that gets
        // opened.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", rowIndex);
        if (StringUtils.equals("reportname", fieldName)) {
            String totalSelect = getPageCache().get("totalSelect");
            // totalSelect holds the base64-serialized set of report-process ids ticked across
            // pages; if anything is ticked, the click acts like btn_batchopen and opens all of
            // them, not only the clicked row.
            if(StringUtils.isNotEmpty(totalSelect)){
                this.itemClick(new ItemClickEvent(getView().getControl("toolbarap"), "btn_batchopen", null));
            } else {
                // Stores the scheme id under current_taskp before opening, exactly as the
                // batch-open path in itemClick does.
                getPageCache().put("current_taskp", String.valueOf(getSchemeId()));
                getRptPluginCommonLogic().batchOpenReports(java.util.Collections.singleton(entryRowEntity.getLong("process.id")));
            }

        } else if (StringUtils.equals(fieldName,"updateuser") || StringUtils.equals(fieldName,"submituser")) {

        }
    }

    private void setItemvisible(boolean isVisible, String... items) {
        getView().setVisible(isVisible, items);
    }

    /**
     * Handles events raised by the report tab strip: closing one tab or several. Each close
     * removes the tab and its remembered cell selection, then releases the page's report mutex
     * lock under eb_rpt_mutexkey when locking is in use.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        String key = e.getEventArgs();
        if ("closeTab".equals(name)) {
            getRptPluginCommonLogic().closeTab(key);
            getRptPluginCommonLogic().clearSelect(key);
            if (this.isNeedMutexLock()) {
                this.getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
            }
        } else if ("closeTabs".equals(name)) {
            Set<String> keys = new HashSet<>(16);
            // Payload is a JSON array of objects; only map entries with a non-null id count, e.g.
            // [{"id":"11"},{"text":"x"},{"id":22}] yields the keys "11" and "22". Any other shape
            // gives no keys and nothing is closed.
            Object keys_obj = JSONUtils.parse(key, Object.class);
            if (keys_obj instanceof List) {
                List key_list = (List) keys_obj;
                for (Object item : key_list) {
                    Object id_obj;
                    if (item instanceof Map && (id_obj = ((Map) item).get("id")) != null) {
                        keys.add(String.valueOf(id_obj));
                    }
                }
            }
            // Skip both closing and lock release when no usable id was found.
            if (keys.size() > 0) {
                getRptPluginCommonLogic().closeTabs(keys);
                getRptPluginCommonLogic().clearSelects(keys);
                if (this.isNeedMutexLock()) {
                    this.getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
                }
            }
        }
    }

    /**
     * True only when the approveBill custom parameter equals the String "1" or "2"; a value of
     * another type, such as the number 1, never matches because equals compares against a String.
     */
    private boolean isApproveBill() {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams.get("approveBill") != null) {
            if ("1".equals(customParams.get("approveBill"))
                    || "2".equals(customParams.get("approveBill"))) {
                return true;
            }
        }
        return false;
    }

    private boolean isFromRelationGraph() {
        // Any non-empty relationGraph parameter counts; the value itself is not used here.
        String idstr = (String) getView().getFormShowParameter().getCustomParam("relationGraph");
        if (StringUtils.isNotEmpty(idstr))
            return true;
        return false;
    }

    private boolean isFromExamineCheckReport() {
        // Entry from an examine check report is flagged by a non-empty examineExamineReport
        // parameter; afterCreateNewData then leaves the filters and buttons as they are.
        String sign = (String) getView().getFormShowParameter().getCustomParam("examineExamineReport");
        if (StringUtils.isNotEmpty(sign))
            return true;
        else
            return false;
    }

    /**
     * Returns the approveBill parameter as text; when it is absent, "2" is returned, which
     * afterCreateNewData treats as the message-centre entry (MSGAPPROVE) rather than APPROVE.
     */
    private String getApproveBill() {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams.get("approveBill") != null) {
            return String.valueOf(customParams.get("approveBill"));
        }
        return "2";
    }

    // F7 CallBack
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        // Narrows each F7 before it opens. Keys starting with ebf7_ belong to an opened report and
        // go to the shared report logic; the scheme field lists only schemes assigned in the
        // current model; year, version and data type open the model's member F7 for their
        // dimension.
        if (e.getProperty().getName().startsWith("ebf7_")) {
            getRptPluginCommonLogic().beforeF7Select(e);
        } else {
            Long modelId = getModelId();
            String name = e.getProperty().getName();
            if("schemecondition".equals(name)){
                QFilter assignFilter = new QFilter("model", "=", modelId);
                // Assignments of the current model give the scheme ids allowed in the scheme F7; a
                // scheme without any eb_schemeassign row for this model never appears.
                DynamicObjectCollection assignList = QueryServiceHelper.query("eb_schemeassign",
                        "id, scheme",
                        assignFilter.toArray());
                List<Long> schemeIdList = assignList.stream().map(dyObj -> dyObj.getLong("scheme")).collect(
                        Collectors.toList());
                QFilter filter = new QFilter("model", "=", modelId);
                filter.and("id", "in", schemeIdList);
                e.addCustomQFilter(filter);
                // The model id also goes to the F7 form as a custom parameter.
                e.getFormShowParameter().setCustomParam("model", modelId);
            }else{
                String dimNumber = NewF7Utils.getDimNumber(name);
                if (SysDimensionEnum.Year.getNumber().equals(dimNumber) && "year".equals(name)) {
                    dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                }
                // The year field always browses the BudgetPeriod dimension, whatever dimension
                // number getDimNumber resolved for it.
                if(StringUtils.equals("year", name)){
                    dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                }
                // Single-select member F7 for the resolved dimension, returning ListSelectedRow
                // values.
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
                if ("year".equals(name)) {
                    // The period root member cannot be picked.
                    f7Param.setCanSelectRoot(false);
                }
                if("datatype".equals(name) || "version".equals(name)) {
                    // Version and data type accept leaf members only.
                    f7Param.setOnlySelLeaf(true);
                }
                NewF7Utils.openF7(e, f7Param);
            }
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // The spreadsheet's own F7 stores its dimension number in the page cache under
        // spreadf7_dimNumber; every other control key is resolved by BgTaskExecuteHelper from the
        // F7 key.
        if(controlKey.equals("spreadf7")){
            return getPageCache().get("spreadf7_dimNumber");
        }
        return BgTaskExecuteHelper.getDimNumberFromF7Key(this.getView(), controlKey);
    }

    /**
     * After one of the four filter F7s changes, the page is rebuilt for the new context: the
     * show-all flag is reset silently, the newest assignment fills the other filters, ticked rows
     * are forgotten, trees and grid are rebuilt, and open report tabs are cleared.
     */
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) afterF7SelectEvent.getSource();
        String name = basedataEdit.getFieldKey();
        switch (name){
            case "year":
            case "version":
            case "datatype":
            case "schemecondition":
                // Guard off so resetting the checkbox does not trigger propertyChanged's reload or
                // confirmation.
                isNeedPropertyChange = false;
                getModel().setValue("orgallchilden", false);
                putOrgAllChildChkValue(false);
                isNeedPropertyChange = true;
                // Called for each of the four fields; it takes the picked row's primary key, or
                // the typed input, as a scheme id when looking up assignments.
                loadF7ByScheme(afterF7SelectEvent);
                clearSelectCache();
                // Rebuilds both the left trees and the catalog tree, since the scheme's entity and
                // template sets may have changed.
                this.initPageData(true, true);
                getRptPluginCommonLogic().clearTabManager();
                break;
            default:
                break;

        }
    }

    /**
     * Looks up the most recent assignment (ordered by assigntime descending, one row) of the given
     * scheme in the current model and copies its year, version and data type into the filters.
     * Without a selected row the typed input is parsed as the id; a non-numeric value makes
     * Long.parseLong throw.
     */
    private void loadF7ByScheme(AfterF7SelectEvent afterF7SelectEvent) {
        Long schemeId = null;
        ListSelectedRow listSelectedRow = afterF7SelectEvent.getListSelectedRow();
        Object inputValue = afterF7SelectEvent.getInputValue();
        if(listSelectedRow != null){
            schemeId = Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString());
        }else{
            if(inputValue != null){
                schemeId = Long.parseLong(inputValue.toString());
            }
        }
        if(schemeId != null) {
            QFilter filter = new QFilter("model", "=", getModelId());
            filter.and(new QFilter("scheme", "=", schemeId));
            DynamicObjectCollection assignList = QueryServiceHelper.query("eb_schemeassign",
                    "id, scheme, year, datatype, version",
                    filter.toArray(),
                    "assigntime desc",
                    1);
            // No assignment found: the filters stay as they are.
            if(assignList.size() > 0){
                DynamicObject dynamicObject = assignList.get(0);
                Long yearId = dynamicObject.getLong("year");
                Long versionId = dynamicObject.getLong("version");
                Long datatypeId = dynamicObject.getLong("datatype");
                this.setSearchValue(yearId, versionId, datatypeId, schemeId);
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        TreeView source = (TreeView) evt.getSource();
        String key = source.getKey();
        // Only string node ids are handled; the admin mode check can cancel the click before any
        // list reload.
        if (nodeId instanceof String) {
            // 管理员模式检查
            if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) {
                evt.setCancel(true);
                return;
            }
            treeNodeClick(String.valueOf(nodeId), key);
        }
    }

    /**
     * Adds the rows currently ticked on this grid page to the accumulated totalSelect set before
     * the grid is redrawn, so a tree click does not lose ticks made on the current page.
     */
    private void cacheCurrentSelectedRows(){
        MyEntryGridControl control = getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        List<Integer> rows = new ArrayList<>(selectRows.length);
        // Nothing ticked: the cached set is left unchanged.
        if(selectRows.length > 0){
            for (int selectRow : selectRows) {
                rows.add(selectRow);
            }
            this.cacheSelectIds(rows);
        }
    }

    //左侧树触发查询
    private void treeNodeClick(String nodeId, String key){
        if (null == nodeId) {
            return;
        }
        // While the examine report list panel is shown, a tree click reruns the examine list
        // command instead of reloading report rows.
        if(this.isShowExamineReportList()){
            this.treeNodeForExamineReport();
            return;
        }
        // Export and batch import buttons become usable only for a non-blank node on the org tab
        // whose cached org tree has children.
        this.setExportBtnEnableByNodeId(nodeId);
        // Shows the list layout and hides the multi-report panel, so clicking a tree node always
        // returns to the list view.
        this.setItemvisible(true, "lefttreepanel", "flexpanelap", "splitpanelap2");
        this.setItemvisible(false, "multrptpanel");
        this.cacheCurrentSelectedRows();
        // For the catalog tree, the templates under the clicked catalog and its sub-catalogs are
        // cached first so the next list render is narrowed to them.
        if (StringUtils.equals("templatecatalogtree", key)) {
            //模板目录时需要缓存模板所在目录的所有子节点
            this.cacheTemplateEntityId(nodeId);
        }

        // Recomputes the left-node ids for the org tab and redraws the first grid page.
        this.searchRenderReportList();
    }

    //缓存当前目录及其所有子目录下的模板实体id，根目录时清除缓存
    private void cacheTemplateEntityId(String nodeId){
        // Caches the template ids of a catalog and all of its sub-catalogs under
        // templateEntityIds; the root catalog removes the entry instead, meaning no catalog
        // narrowing.
        if(StringUtils.isEmpty(nodeId)) return;
        // Catalog rows are loaded through the platform's cached loader; an unknown id leaves
        // templateEntityIds untouched.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(nodeId), "eb_templatecatalog");
        if(dynamicObject == null){
            return;
        }
        String number = dynamicObject.getString("number");
        // The root catalog means no narrowing, so the cached template set is removed and
        // initReportProcessList keeps every scheme template.
        if(StringUtils.equals("root", number)){
            getPageCache().remove("templateEntityIds");
        }else{
            Set<Long> catalogIds = new HashSet<>(16);
            // Uses the serialized catalog tree written by buildTemplateCatalogTree to find the
            // catalog's sub-catalogs; if that tree is not cached, catalogIds stays empty.
            String treeString = getPageCache().get("templatecatalogtree");
            if(StringUtils.isNotEmpty(treeString)){
                TreeNode catalogNode = SerializationUtils.fromJsonString(treeString, TreeNode.class);
                TreeNode treeNode = catalogNode.getTreeNode(dynamicObject.getString("id"), 20);
                // Collects the catalog and all descendants, e.g. catalog 10 with children 11 and
                // 12 and grandchild 13 under 12 gives {10,11,12,13}.
                this.findAllChildren(treeNode, catalogIds);
            }
            DynamicObjectCollection objects = QueryServiceHelper.query("eb_templateentity",
                    "id,templatecatalog",
                    new QFilter("templatecatalog", "in", catalogIds).toArray());
            // No templates in those catalogs: returns without writing, so any earlier
            // templateEntityIds value stays in the cache.
            if(objects.size() == 0){
                return;
            }
            Set<Long> ids = objects.stream().map(e->e.getLong("id")).collect(Collectors.toSet());

            // Stored as a base64-serialized set of template ids; initReportProcessList intersects
            // the scheme's templates with it.
            this.getPageCache().put("templateEntityIds", SerializationUtils.serializeToBase64(ids));
        }

    }

    /**
     * 层级结构下所有子节点id（含当前节点）
     */
    private Set<Long> findAllChildren(TreeNode node, Set<Long> ids){
        // Post-order walk that adds every descendant and then the node itself; ids are parsed with
        // Long.parseLong, so every node in the walked subtree needs a numeric id.
        List<TreeNode> children = node.getChildren();
        if(CollectionUtils.isNotEmpty(children)){
            for (TreeNode child : children) {
                this.findAllChildren(child, ids);
            }
        }
        ids.add(Long.parseLong(node.getId()));
        return ids;
    }

    /**
     * Writes the set of catalogs holding at least one of the scheme's templates to the page cache
     * under templatecatalog; buildTemplateCataNodes starts from these catalogs when deciding which
     * branches to show. Nothing is written when the scheme has no templates or none are found.
     */
    private void cacheTemplateCataLog(){
        if(CollectionUtils.isNotEmpty(this.getReportPreparationListLocal().getTemplateIdSet())){
            DynamicObjectCollection load = QueryServiceHelper.query("eb_templateentity",
                    "templatecatalog.id",
                    new QFilter("id", "in", this.getReportPreparationListLocal().getTemplateIdSet()).toArray());
            if (load.size() > 0) {
                Set<Long> templatecatalog = load.stream().map(e -> e.getLong("templatecatalog.id")).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(templatecatalog)) {
                    String s = SerializationUtils.serializeToBase64(templatecatalog);
                    this.getPageCache().put("templatecatalog", s);
                }
            }
        }
    }
    /**
     * Lazily read from and written to the page cache as a JSON big object; holds the current
     * left-node entity ids and the grid's total row count.
     */
    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;

    /**
     * On the org tab, recomputes which organisation ids the focused node stands for (its whole
     * subtree when show-all is ticked) and writes them back to the page cache through the setter.
     * The template tab keeps the cached value, because initReportProcessList derives template ids
     * from the tree itself. Then the first grid page is drawn.
     */
    private void searchRenderReportList() {
        String lefttab = getCurrentTab();
        if ("orgtab".equalsIgnoreCase(lefttab)) {
            Boolean orgAllChildChkValue = getOrgAllChildChkValue();
            List<Long> leftTreeNodeIds = getLeftTreeNodeIds(orgAllChildChkValue);
            getReportPreparationListLocalSmall().setCurrentLeftEntityIds(new HashSet<>(leftTreeNodeIds));
            ReportPreparationListLocalSmall reportPreparationListLocalSmall = getReportPreparationListLocalSmall();
            // Calling the setter with the same object is what persists the change; the getter only
            // returns the in-memory object.
            setReportPreparationListLocalSmall(reportPreparationListLocalSmall);
        }
        renderRightList();
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // The node maps are rebuilt from the serialized trees first, since on this request they
        // may be empty even though the trees are cached.
        rebuildOrgTreeCache();
        rebuildTemplateTreeNodeCache();
        rebuildTemplateCataLogTreeNodeCache();
        String lefttab = getCurrentTab();
        Search search = (Search) searchEnterEvent.getSource();
        String key = search.getKey();
        String text = searchEnterEvent.getText();
        if (StringUtils.isNotEmpty(text)) {
            // searchap and searchap1 search whichever of the org or template trees the left tab
            // shows; tsearchap searches the catalog tree; any other key does nothing.
            if (!StringUtils.equals("searchap", key) && !StringUtils.equals("searchap1", key)) {
                if (StringUtils.equals("tsearchap", key)) {
                    Map<String, TreeNode> treeNodesMap = this.getTemplateCataLogTreeNodeCacheMap();
                    // An empty node map means the tree has not been built or has no children, so
                    // the search stops silently.
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }

                    this.searchTree(text, "templatecatalogtree", treeNodesMap);
                }
            } else {
                Map<String, TreeNode> treeNodesMap;
                if ("orgtab".equals(lefttab)) {
                    treeNodesMap = this.getOrgTreeNodesCacheMap();
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }

                    this.searchTree(text, "orgtree", treeNodesMap);
                } else if ("templatetab".equals(lefttab)) {
                    treeNodesMap = this.getTemplateTreeNodesCacheMap();
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }
                    this.searchTree(text, "templatetree", treeNodesMap);
                }
            }
        } else {
            // Empty search text only shows a tip; the previous search result stays cached for
            // searchNext.
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请输入编码或名称后按回车键。", "ReportSchemeEditPlugin_1", "epm-eb-formplugin", new Object[0]));
        }

    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Drops the dimension and member relation caches of the currently open report before the
        // page closes.
        removeRelationCache();
    }

    /**
     * Handles two tab controls. On the left tab, switching between the org and template views
     * resets ticks and paging and reloads the grid, building the template tree on its first visit.
     * On the report tab, switching loads the chosen report: unsaved changes first prompt a save,
     * then the tab's ReportProcess is loaded and toolbar buttons are set for approval,
     * relation-graph or normal mode, mutex state and bill status.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Export buttons follow the focused node of the new tab, since getFocusNodeId reads the
        // tab control.
        setExportBtnEnableByNodeId(getFocusNodeId());// 设置导出按钮是否可用
        if ("orgtab".equals(tabKey) || "templatetab".equals(tabKey)) {
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            // The template view collapses the left split panel and blanks the catalog narrowing;
            // catalog filtering applies to the org view only.
            if ("templatetab".equals(tabKey)) { // 收缩或展开左侧
                splitContainer.hidePanel(SplitDirection.left, true);
                this.getPageCache().put("templateEntityIds", "");
            } else {
                splitContainer.hidePanel(SplitDirection.left, false);
            }
            this.getPageCache().put("totalSelect", "");// 切换页签，全选、反选标记清空
            this.getPageCache().put("currentPageIndex", "");// 切换页签，分页标记清空
            // The template tree is built lazily, only when its node map is empty and the
            // hasBuildTemplateTree marker is blank; initPageData clears the marker so the next
            // visit rebuilds it for new filters.
            if ("templatetab".equals(tabKey) && this.getTemplateTreeNodesCacheMap().size() == 0) {
                String hasBuildTemplateTree = this.getPageCache().get("hasBuildTemplateTree");
                if (StringUtils.isBlank(hasBuildTemplateTree)) {
                    this.buildLeftTree();
                    this.getPageCache().put("hasBuildTemplateTree", "true");
                }
                this.searchRenderReportList();
            } else {
                this.searchRenderReportList();
            }
        } else if (tabKey != null && "reporttab".equals(((Tab) tabSelectEvent.getSource()).getKey())) {
            if (isModified() && canSaveReport()) {
                // Stores the target tab so the tabSelectedCallback branch of confirmCallBack can
                // re-fire this event after the user answers.
                getPageCache().put("pendingSwitchTabKey", tabKey);
                showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]),
                        "tabSelectedCallback");// 当前报表发生变化，提示是否需要保存
            } else {
                // 缓存上一个页签选中的单元格
                TabInfo prevSelectedTab = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
                if (prevSelectedTab != null) {
                    getRptPluginCommonLogic().cacheLastSelectCell(prevSelectedTab.getTabKey());
                }
                // 1.设置选中页签
                this.getRptPluginCommonLogic().getTabManager().setSelectTabInfo(tabKey);
                // 2.缓存数据
                this.getRptPluginCommonLogic().cacheTabManager();
                this.getRptPluginCommonLogic().cacheLastActiveTab(tabKey);
                // Report tabs carry their ReportProcess as a user object; a tab without one is
                // selected and cached but nothing is loaded.
                TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().searchTab(tabKey);
                if (tabInfo != null) {
                    Object reportProcessObj = tabInfo.getUserObject("reportProcess");
                    if (reportProcessObj instanceof ReportProcess) {
                        ReportProcess reportProcess = (ReportProcess) reportProcessObj;
                        // The scheme assignment id and org view id become the report's process
                        // context and are cached so later saves and commits use the same context.
                        Long schemeAssignId = getSchemeAssignInHyperLink();
                        Long schemeOrgViewId = getSchemeOrgViewId();
                        // 1.设置appid 2.设置互斥keys
                        getRptPluginCommonLogic().setAppId();
                        // Builds the mutex key from the process's entity, template, version, data
                        // type and period before processMutex runs further down.
                        cacheMutexKey(reportProcess);
                        getPageCache().put("CURRENT_ORG_VIEW", String.valueOf(schemeOrgViewId));// 组织视图id
                        getPageCache().put("current_processid", String.valueOf(schemeAssignId));
                        // Attaches the scheme-based process quote that the report plugin uses for
                        // this report.
                        reportProcess.setProcessQuote(new ReportProcessQuote(ProcessTypeEnum.REPORT, reportProcess.getId(),
                                getSchemeId(), schemeAssignId, schemeOrgViewId));
                        // 3.加载报表
                        try {
                            // Panels are shown before loading so the spreadsheet can render; a
                            // business error hides them again and skips the rest of the button
                            // set-up.
                            getView().setVisible(true, "flexpanelap9", "flexpanelap10");

                            getRptPluginCommonLogic().loadReport(reportProcess);

                        } catch (KDBizException ex) {
                            getView().setVisible(false, "flexpanelap9", "flexpanelap10");
                            getView().showErrorNotification(ex.getMessage());
                            return;
                        }

                        getRptPluginCommonLogic().addContextMenuItems();
                        // 4.根据单据状态处理报表按钮的权限
                        this.getRptPluginCommonLogic()
                                .workFlowStatusChangedRpt(BgTaskExecuteHelper
                                        .isExistApproveBill(IDUtils.toLong(getPageCache().get("current_report_id"))));
                        // Read-only processes hide commit and disable save, import and currency
                        // conversion.
                        if (BgTaskStateEnum.READONLY.getNumber().equals(reportProcess.getStatus())) {
                            getView().setVisible(false, "commit");
                            getView().setEnable(false, "save", "btn_import_data", "currency_convert");
                        }
                        BgTaskExecuteHelper.hideExamineBtn(getView(), getModelId());
                        // 5.设置行隐藏控件
                        getView().setVisible(abstractReportPlugin instanceof DynamicReportProcess,
                                new String[] { "btn_hideemptyrows", "btn_showemptyrows" });
                        // 审批单按单据状态控制按钮显示
                        if (getRptPluginCommonLogic().isApproveBill()) {
                            // Bill status "C" hides the BTNKEY_STATUS_NOTREJECT set; any other
                            // status hides the larger BTNKEY_STATUS_REJECT set, which includes
                            // save.
                            if (!StringUtils.equals(getRptPluginCommonLogic().getBillStatus(), "C")) {
                                getView().setVisible(false, BTNKEY_STATUS_REJECT);
                            } else {
                                getView().setVisible(false, BTNKEY_STATUS_NOTREJECT);
                            }
                            // 审批员可保存，不显示审核
                            if (currentUserIsAuditor()) {
                                // Auditors get save re-enabled; it is made visible only when
                                // approveEdit allows editing for this model and the parent view's
                                // app.
                                getView().setEnable(true, "save");
                                getView().setVisible(false, "btn_auditreview");
                                if (CommonUtils.approveEdit(getModelId(), getView().getParentView().getFormShowParameter().getAppId())) {
                                    getView().setVisible(true, "save");
                                }
                            } else {
                                getView().setVisible(false, "btn_auditreview");
                            }
                        } else if (isFromRelationGraph()) {
                            // Relation-graph entry opens reports for viewing: every editing,
                            // workflow and attachment button is hidden.
                            getView().setVisible(false, "save", "commit", "cancelcommit", "approved",
                                    "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data",
                                    "btn_export_template", "btn_attachement", "delattachement", "btn_auditreview");
                        } else {
                            getView().setVisible(false, "btn_auditreview");
                        }

                        // 处理互斥逻辑
                        processMutex();
                        // Restores the cell selection remembered for this tab after mutex
                        // processing.
                        getRptPluginCommonLogic().restoreCellSelect(tabKey);
                        // 隐藏撤销审核与解锁按钮
                        getView().setVisible(false, "unaudit");
                        getView().setVisible(false, "unlock");

                        this.setWeaveVisible();

                        // 报表导入导出按钮可见性
                        String billStatus = BgTaskExecuteHelper.getBillStatus(reportProcess.getId());
                        if (StringUtils.isNotBlank(billStatus)
                                && ("B".equalsIgnoreCase(billStatus) || "E".equalsIgnoreCase(billStatus))) {
                            this.getView().setVisible(true, "btn_import_data", "btn_export_template");
                            this.getView().setEnable(false, "btn_import_data");
                            this.getView().setEnable(true, "btn_export_template");
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes the answers of every confirm dialog by callback id. The save-prompt ids
     * (tabSelectedCallback, confirmexit, btn_close, treepanelswitchrpt, saveTipCallback) share one
     * block that saves on Yes or drops the modified flag on No, then carries on with the action
     * that raised the prompt.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        String callBackId = e.getCallBackId();
        if ("exit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // Exit confirmed: if the open report has unsaved savable changes, a second prompt
                // (confirmexit) asks about saving; otherwise the relation caches are dropped and
                // the page closes.
                if (isModified() && canSaveReport()) {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin",
                            new Object[0]), "confirmexit");// 当前报表发生变化，提示是否需要保存
                } else {
                    removeRelationCache();
                    getView().close();
                }
            }
        } else if ("callback_delete_attachement".equals(callBackId) || "callback_delete_cell_attachement".equals(callBackId)) {
            // Attachment deletion confirmations belong to the shared report logic.
            getRptPluginCommonLogic().confirmCallBack(e);
        } else if ("orgcommit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // Yes on the org commit prompt runs CommitCommandBGMReportOrg with the orgcommit
                // key.
                new CommitCommandBGMReportOrg("orgcommit").execute(this);
            }
        } else if ("repeat_confirm".equals(callBackId) || "adjustAndDecomposeConfirm".equals(callBackId)
                || "confirmSort".equals(callBackId)) {
            // Duplicate-row, adjust-and-decompose and sort confirmations come from the report
            // plugin and go back to it.
            getReportProcessPlugin().confirmCallBack(e);
        } else if ("showAllReportProcess".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                // 重置标志
                isNeedPropertyChange = false;
                // Guard off while the checkbox is set to match the answer, so propertyChanged does
                // not prompt again.
                this.getModel().setValue("orgallchilden", true);
                isNeedPropertyChange = true;
                // Only Yes caches the flag and reloads; any other answer resets the checkbox to
                // false without reloading.
                this.putOrgAllChildChkValue(true);
                searchRenderReportList();
            } else {
                // 重置标志
                isNeedPropertyChange = false;
                this.getModel().setValue("orgallchilden", false);
                isNeedPropertyChange = true;
            }
        } else if ("sortInfoConfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                // Yes saves first, marked as a toolbar save; No commits directly without keeping
                // the changed order.
                this.getView().getPageCache().put("isFromItemClickSave", "true");
                new SaveCommand().execute(this);
            } else {
                this.handleCommit("commit");
            }
        }
        if ("tabSelectedCallback".equals(callBackId) || "confirmexit".equals(callBackId) || "btn_close".equals(callBackId)
                || "treepanelswitchrpt".equals(callBackId) || "saveTipCallback".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {// 保存当前报表事件
                // Yes saves the report data; for the commit prompt the commit then starts through
                // handleCommit.
                getReportProcessPlugin().saveReportData();
                if ("saveTipCallback".equals(callBackId)) {
                    this.handleCommit("commit");
                }
            } else {
                // No throws away the modified flag so the pending action does not ask again.
                getReportProcessPlugin().setModified(false);
            }
            switch (callBackId) {
            case "tabSelectedCallback":
                // Re-fires the tab switch that the save prompt interrupted, using the tab key
                // cached in tabSelected.
                this.fireReportTabSelectedEvent(getPageCache().get("pendingSwitchTabKey"));
                break;
            case "confirmexit":
                removeRelationCache();
                getView().close();
                break;
            case "btn_close":
                // Closes the current report tab through the same closeTab event path the tab strip
                // uses.
                customEvent(new CustomEventArgs(this, "reporttab", "closeTab",
                        getView().getPageCache().get("current_report_id")));
                break;
            case "treepanelswitchrpt":
                this.switchShowLeftPanel(true);
                break;
            case "saveTipCallback":
                // After the commit prompt the open report is reloaded so it shows its new state.
                this.refreshReport();
                break;
            default:
                break;
            }
        }
        // View-dimension change prompts use ids starting with viewdimchange_ and are answered by
        // the report plugin.
        if (callBackId != null && callBackId.startsWith("viewdimchange_")) {
            getReportProcessPlugin().confirmCallBack(e);
        }
    }

    /**
     * Commits the open report; when it has unsaved savable changes it asks first with
     * saveTipCallback, and confirmCallBack then saves on Yes before committing. Otherwise the
     * submit type is cached as commit, the approval status is refreshed and the commit command
     * runs with the given key.
     */
    private void handleCommit(String commit) {
        if (isModified() && canSaveReport()) {
            this.showConfirm(
                    ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin",
                            new Object[0]),
                    "saveTipCallback");
        } else {
            getPageCache().put("submitType", "commit");
            this.updateReportStatus();
            this.getCommitPlugin(commit).execute(this);
        }
    }

    private void fireReportTabSelectedEvent(String tabKey) {
        // Builds a TabSelectEvent whose source is the reporttab control, so tabSelected takes its
        // report-tab branch and reloads the report as if the user had clicked the tab.
        TabSelectEvent event = new TabSelectEvent(getView().getControl("reporttab"), tabKey);
        this.tabSelected(event);
    }

    /**
     * Routes results of forms opened by this page by action id: model selection, report plugin
     * dialogs, attachments, approval bill creation, imports, exports, commit and examine check
     * reports.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        log.info("closedCallBack:{}", key);
        if ("modelclick".equals(key)) {
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                if (returnData != null && returnData.size() > 0) {

                    // Id of the chosen model; switching to a different model clears open tabs and
                    // ticks, while picking the same model keeps them.
                    Long modelId = IDUtils.toLong(returnData.get(0).getPrimaryKeyValue());

                    if (!modelId.toString().equals(getPageCache().get("modelid"))) {
                        getRptPluginCommonLogic().clearTabManager();
                        clearSelectCache();

                    }
                    this.getModel().setValue("model", modelId);
                    this.getPageCache().put("modelid", modelId.toString());
                    Label modellabel = this.getControl("modellabel");
                    modellabel.setText(returnData.get(0).getName());
                    UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);

                    BgTaskExecuteHelper.hideExamineBtn(getView(), getModelId());

                    // 切换模型后，清除查询条件
                    this.clearFilterConditionValue();
                    Tab lefttab = this.getControl("lefttab");
                    lefttab.activeTab("orgtab");
                    // Forces getCurrentTab to report the org view while the page is
                    // re-initialised, because getCurrentTab prefers this cache entry over the tab
                    // control.
                    this.getPageCache().put("currentTab", "orgtab");
                    // 清除勾选的子节点数据
                    this.isNeedPropertyChange = false;
                    // Reset with the guard off so the checkbox change does not reload the list
                    // with stale data.
                    this.getModel().setValue("orgallchilden", false);
                    this.putOrgAllChildChkValue(false);
                    this.isNeedPropertyChange = true;

                    // Template quote data of the new model is upgraded before any list is built.
                    new QuoteTemplateUpgradeService().upgradeTemplateQuote(getModelId());
                    this.initPageData(true, true);
                    // Cleared again so later calls of getCurrentTab read the tab control.
                    this.getPageCache().put("currentTab", "");
                }
            }
        } else if ("floatpasteupdate".equals(key) || "insertFloatRows".equals(key) || "customSort".equals(key)) {
            getReportProcessPlugin().closedCallBack(evt);
        } else if ("callback_upload_attchement".equals(key) || "currency_convert".equals(key) || "exportReport".equals(key)) {
            // Attachment upload, currency conversion and report export results are handled by the
            // shared report logic.
            getRptPluginCommonLogic().closedCallBack(evt);
        } else if ("callback_upload_cell_attchement".equals(key)) {
            Object backData = evt.getReturnData();
            // Refreshes the marker of the cell whose attachment form just closed.
            this.setCellTag(backData);
        } else if ("DIM_FORM_CLOSE".equals(key)) {
            // 创建审批单后，刷新工作流按钮状态
            Object res = evt.getReturnData();
            // Only a true Boolean return value shows the success message; the workflow buttons and
            // list are refreshed in any case.
            if (res != null && (Boolean) res) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("创建审批单成功", "BgTaskExecutePlugin_17", "epm-eb-formplugin", new Object[0]));
            }
            this.workFlowStatusChanged();
        } else if ("importData".equals(key)) {// 导入后的操作
            // The import form returns a file URL and parameters, which are turned into a
            // background import job.
            handleImportCloseCallBack(evt);
        } else if ("refreshCell".equals(key)) {
            // Refreshes only when a report plugin is active.
            if (abstractReportPlugin != null) {
                clickRefresh();
            }
        } else if ("commit".equals(key)) {
            String submitType = (String) evt.getReturnData();
            // A non-empty returned submit type means the commit went through, so list and report
            // refresh and success is shown.
            if (kd.bos.util.StringUtils.isNotEmpty(submitType)) {
                this.workFlowStatusChanged();
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin", new Object[0]));
            }
        } else if ("closeTip".equals(key)) {
            // Closes the page after the no-model tip opened by getModelId is dismissed.
            this.getView().close();
        } else if ("importDataCloseCallBack".equals(key)) {
            endImportDataCloseCallBack(evt);
        } else if ("exportReportList".equals(key)) {
            this.exportReportList(evt);
        } else if ("exportCloseCallBack".equals(key)) {
            this.handleExportCloseCallBack(evt.getReturnData());
        }
        else if("examineCheckReport".equals(key)) {
        	this.examineCheckReportCallBack(evt);
        }
        else if("exportReportByOrg".equals(key)){
            exportReportByOrg(evt);
        }
    }

    /**
     * Updates the attachment marker of spreadsheet cells after the cell attachment form closes.
     * With return data it applies the returned members key and remark; without it, it looks at the
     * current report's newest cell attachment record and clears the marker of matching cells that
     * have no remark and no attachments left.
     */
    private void setCellTag(Object backData) {
        log.info("setCellTag:{}", backData);
        if (backData != null) {
            // Return data is a base64-serialized map with memberskey and remark entries; an empty
            // members key changes nothing.
            Map<String, Object> data = SerializationUtils.deSerializeFromBase64((String) backData);
            String memberskey = (String) data.get("memberskey");
            String remark = (String) data.get("remark");
            log.info("setCellTag : memberskey:{} ,remark:{}", memberskey, remark);
            if (!kd.bos.util.StringUtils.isEmpty(memberskey)) {
                getReportProcessPlugin().refreCellTags(memberskey, remark, true);
            }
        } else {
            // Members key of the cell, cached in the page under memberskey.
            String memberskey = getPageCache().get("memberskey");
            if (kd.bos.util.StringUtils.isNotEmpty(memberskey)) {
                String reportProcessId = getPageCache().get("current_report_id");
                if (kd.bos.util.StringUtils.isNotEmpty(reportProcessId)) {
                    Long modelId = getModelId();
                    QFilter filter = new QFilter("modelid", "=", modelId);
                    filter.and(new QFilter("reportprocess", "=", IDUtils.toLong(reportProcessId)));
                    filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
                    // Newest cell-type attachment record of this model and report, ordered by
                    // modify time descending and limited to one row.
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment", "id,memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc", 1);
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        // Keeps only records whose members key contains the cached key.
                        Iterator<DynamicObject> iterator = dynamicObjects.stream().filter(e -> e.getString("memberskey") != null && e.getString("memberskey").contains(memberskey)).iterator();

                        while (iterator.hasNext()) {
                            DynamicObject next = iterator.next();
                            String remark = next.getString("remark");
                            int attachmentcount = next.getInt("attachmentcount");
                            String cellMemberskey = next.getString("memberskey");
                            // A record with no remark and no attachments marks the cell as
                            // untagged.
                            if (kd.bos.util.StringUtils.isEmpty(remark) && attachmentcount == 0) {
                                getReportProcessPlugin().refreCellTags(cellMemberskey, "", false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles plain control clicks: model switch, returning from the report view to the list,
     * stepping through search hits, and the org-level batch commit prompt.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            // 模型切换
            case "modelswitch":
                showModelForm();
                break;
            case "treepanelswitchrpt":
                // Without unsaved savable changes the list view comes back at once; otherwise the
                // save prompt uses the control key as callback id and confirmCallBack switches
                // after the answer.
                if (!this.isModified() || !canSaveReport()) {
                    switchShowLeftPanel(true);
                } else {
                    this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "ReportBySchemePlugin_1",
                            "epm-eb-formplugin", new Object[0]), key);
                }
                break;
            case "searchbefore":
            case "searchbefore1":
                // -1 and 1 step backwards and forwards through the cached search hits of the tree
                // on the current left tab.
                searchNext(-1, null);
                break;
            case "searchnext":
            case "searchnext1":
                searchNext(1, null);
                break;
            case "tsearchbefore":
                // The t-prefixed buttons step through the catalog tree's hits instead.
                searchNext(-1, "templatecatalogtree");
                break;
            case "tsearchnext":
                searchNext(1, "templatecatalogtree");
                break;
            case "orgcommit":
                TreeView orgtree = this.getView().getControl("ORGTREE");
                // Submit type is cached as batchCommit even when the checks below stop the click.
                this.getPageCache().put("submitType", "batchCommit");

                if (orgtree != null) {
                    List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();
                    // Exactly one organisation node must be selected; zero or several show the
                    // same tip.
                    if (selectedNodes != null && selectedNodes.size() == 1) {
                        Map<String, Object> orgMap = selectedNodes.get(0);
                        DynamicObject schemecondition = (DynamicObject) this.getView().getModel().getValue("schemecondition");
                        if (schemecondition == null) {
                            this.getView().showMessage(ResManager.loadKDString("请选择一个编制方案", "ReportPreparationListPlugin_21", "epm-eb-formplugin", new Object[0]));
                            return;
                        }

                        DynamicObject year = (DynamicObject) this.getView().getModel().getValue("year");
                        if (year == null) {
                            this.getView().showMessage(ResManager.loadKDString("请选择一个预算期间", "ReportPreparationListPlugin_22", "epm-eb-formplugin", new Object[0]));
                            return;
                        }

                        DynamicObject version = (DynamicObject) this.getView().getModel().getValue("version");
                        if (version == null) {
                            this.getView().showMessage(ResManager.loadKDString("请选择一个版本", "ReportPreparationListPlugin_24", "epm-eb-formplugin", new Object[0]));
                            return;
                        }

                        DynamicObject datatype = (DynamicObject) this.getView().getModel().getValue("datatype");
                        if (datatype == null) {
                            this.getView().showMessage(ResManager.loadKDString("请选择一个数据类型", "ReportPreparationListPlugin_25", "epm-eb-formplugin", new Object[0]));
                            return;
                        }

                        // Org node ids are schemeId#orgId, e.g. "5#300" gives org id 300; the root
                        // node has no second part and is rejected.
                        String[] ids = orgMap.get("id").toString().split("#");
                        if (ids.length < 2) {
                            this.getView().showMessage(ResManager.loadKDString("请选择一个组织", "ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
                            return;
                        }

                        String memberNumber = DimensionServiceHelper.getMemberNumber(SysDimensionEnum.Entity.getMemberTreemodel(), Long.valueOf(ids[1]));
                        // Member number of the chosen organisation is cached under select_org
                        // before the prompt; btn_batchcommit removes it again.
                        this.getPageCache().put("select_org", memberNumber);

                        Map paramMap = ControlParamsSettingUtil.getParamMap(this.getModelId(), ParamTreeTypeEnum.BGM_REPORT_CONTROL.getCode());
                        String tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织的编制方案“%2”、期间“%3”、版本“%4”、数据类型“%5”所有未提交的预算表？", "ReportPreparationListPlugin_36", "epm-eb-formplugin", new Object[]{orgMap.get("text"), schemecondition.get("name"), year.get("name"), version.get("name"), datatype.get("name")});
                        // When the BGM report control parameters have data locking switched on,
                        // the prompt also names the audit trail whose data gets locked, using its
                        // zh_CN name.
                        if (Objects.nonNull(paramMap) && (Boolean) paramMap.get("datalockswitch")) {
                            Map audittrail = (Map) paramMap.get("audittrail");
                            tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织的编制方案“%2”、期间“%3”、版本“%4”、数据类型“%5”所有未提交的预算表，对应线索“%6”的数据同步锁定？", "ReportPreparationListPlugin_37", "epm-eb-formplugin", new Object[]{orgMap.get("text"), schemecondition.get("name"), year.get("name"), version.get("name"), datatype.get("name"), ((Map) audittrail.get("name")).get("zh_CN")});
                        }

                        // The answer arrives in confirmCallBack under the orgcommit id.
                        this.getView().showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
                    } else {
                        this.getView().showMessage(ResManager.loadKDString("请选择一个组织", "ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
                    }
                }
            default:
        }
    }

    /**
     * Returns the CurrentAuditNode parameter, or null when it is missing or empty.
     */
    private String getCurAuditNodeName() {
        String nodeName = (String) this.getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
        if (kd.bos.util.StringUtils.isNotEmpty(nodeName)) {
            return nodeName;
        }
        return null;
    }

    /**
     * Handles toolbar items of the list and report toolbars. Most cases delegate to commands or
     * the shared report logic; items not listed go to the active report plugin, and only when no
     * plugin exists to the base class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Message used when the open report is already submitted and an action is refused.
        String curPageProcessErrorMsg = ResManager.loadKDString("当前页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_24", "epm-eb-formplugin", new Object[0]);
        switch (itemKey) {
            case "btn_refresh":
                // Clears both cached id sets and the ticks, then reloads the grid without
                // rebuilding trees.
                refreshReportList();
                break;
            case "btn_batchcommit":
                // Permission check for submitting approval bills runs before the batch commit.
                checkPerm();

                // Drops the select_org entry written by the orgcommit click before the batch
                // commit runs.
                this.getPageCache().remove("select_org");
                this.getPageCache().put("submitType", "batchCommit");
                this.getCommitPlugin(itemKey).execute(this);
                break;
            case "examinecheck_inlist":
                this.getCommitPlugin(itemKey).execute(this);
                break;
            case "btn_batchopen":
                String totalSelect = this.getPageCache().get("totalSelect");
                Set<Long> processIds = new HashSet<>(16);
                // Opens every report process ticked on any page; an empty or missing totalSelect
                // shows a tip.
                if (StringUtils.isNotEmpty(totalSelect)) {
                    Set<Long> total = SerializationUtils.deSerializeFromBase64(totalSelect);
                    processIds.addAll(total);
                }
                if (processIds.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择报表", "CommitCommand_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                this.getPageCache().put("current_taskp", String.valueOf(getSchemeId()));
                this.getRptPluginCommonLogic().batchOpenReports(processIds);
                break;
            case "refresh":
                // Refresh reloads the selected report tab from scratch by re-firing its tab event;
                // with no selected tab nothing more happens.
                removeRelationCache();
                TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
                if (tabInfo == null) {
                    break;
                }
                fireReportTabSelectedEvent(tabInfo.getTabKey());
                // 审核修改中的报表显示保存按钮
                if (getRptPluginCommonLogic().isApproveBill()) {
                    List<String> cacheAuditList = getRptPluginCommonLogic().getCacheAuditList();

                    // Reports in the audit list keep their save button after the reload, since the
                    // tab load may have hidden it.
                    if (cacheAuditList != null && cacheAuditList.contains(getPageCache().get("current_report_id"))) {
                        this.getView().setVisible(true, "save");
                    }
                }
                break;
            case "commit":
                checkPerm();
                String sortInfo = this.getView().getPageCache().get(getSortInfoKey());
                // A cached sort order for this report asks whether to save before committing; the
                // answer is handled under sortInfoConfirm.
                if (StringUtils.isNotEmpty(sortInfo)) {
                    this.getView().showConfirm(ResManager.loadKDString("当前页面数据顺序已改变，是否保存报表后再提交？", "FixReportProcess_35", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("sortInfoConfirm", this));
                } else {
                    handleCommit(itemKey);
                }
                break;
            case "btn_auditreview":
                // Marks the current report as under audit adjustment; auditRefresh refuses to
                // reload while it has unsaved changes.
                getRptPluginCommonLogic().cacheAuditList(getPageCache().get("current_report_id"));
                auditRefresh(true);
                this.getView().setVisible(true, "save");
                break;
            case "cancelcommit":
                checkPerm();
                this.getCommitPlugin(itemKey).execute(this);
                // List and report are refreshed after cancelling the commit.
                clickRefresh();
                break;
            case "save":
                // Saving is refused when the bill status is "E", or "B" without approveEdit; the
                // report is reloaded and a tip shown.
                if (!checkReportProcessStatusAndApproveEdit()) {
                    this.itemClick(new ItemClickEvent(this, "refresh", ""));
                    this.getView().showTipNotification(curPageProcessErrorMsg);
                    return;
                }

                // Flag tells the save path that this save came from the toolbar.
                getView().getPageCache().put("isFromItemClickSave", "true");
                updateReportStatus();
                new SaveCommand().execute(this);

                if (getRptPluginCommonLogic().isApproveBill()) {
                    // On approval pages, saving ends the audit adjustment for this report and
                    // reloads; save stays visible only for bill status "C" or when approveEdit
                    // allows editing.
                    getRptPluginCommonLogic().removeAuditId(getPageCache().get("current_report_id"));
                    auditRefresh(false);
                    String billStatus = getRptPluginCommonLogic().getBillStatus();
                    if (!StringUtils.equals(billStatus, "C")) {
                        this.getView().setVisible(false, "save");
                    }
                    if (CommonUtils.approveEdit(getModelId(), this.getView().getParentView().getFormShowParameter().getAppId())) {
                        this.getView().setVisible(true, "save");
                    }
                }
                break;
            case "examine_check":
                new BgExamineCheckCommand(itemKey).execute(this);
                break;
            case "examine_report":
                new BgExamineReportCommand(itemKey).execute(this);
                break;
            case "examinereport_inlist":
                this.showExamineReportListPanel(true);
                // Shows the examine report list panel before the command fills it.
                new BgExamineReportCommand(itemKey).execute(this);
                break;
            case "examine_remark":
                new BgExamineCheckCommand(itemKey).execute(this);
                // After marking, list and report refresh and cells are coloured by the examine
                // results.
                this.clickRefresh();
                examineRemark();
                break;
            case "btn_attachement":
            case "upattachement":
                // Attachments open read-only when the bill status is "B" or "E".
                getRptPluginCommonLogic().showAttchement(!checkReportProcessStatus());
                break;
            case "delattachement":
                getRptPluginCommonLogic().deleteAttachment();
                break;
            case "currency_convert":
                // 页面对应报表已经提交
                if (!checkReportProcessStatus()) {
                    this.getView().showTipNotification(curPageProcessErrorMsg);
                    return;
                }
                // 打开币种转换参数页面
                getRptPluginCommonLogic().openCurrencyCounvertParamPage();
                break;
            case "exportdata":
                // exportdata and btn_export_template export the open report through a dialog;
                // btn_export_data and the batch template item export the ticked rows in a new tab
                // page; btn_exportbyorg exports by organisation.
                openExportDataList(ReportExportTypeEnum.EXPORT_DATA);
                break;
            case "btn_export_data":
                openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                break;
            case "btn_exportbyorg":
                openExportDataByOrgPage();
                break;
            case "btn_export_template":
                openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);
                break;
            case "btn_batch_export_template":
                openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
                break;
            case "btn_batch_import_data":
                // Batch import needs a focused organisation; single import works on the open
                // report.
                importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
                break;
            case "btn_import_data":
                importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
                break;
            case "btn_exportdownloadlist":
            case "btn_exportdownloadlist_1":
                openDownloadPage();
                break;
            case "btn_close":
                // Closing a report also releases its mutex lock, restores row ticks in the list,
                // and forgets the cached sort order and relation caches of that report.
                getRptPluginCommonLogic()
                        .closeTab(getView().getPageCache().get("current_report_id"));
                // 关闭的话要释放该页面的 互斥锁
                if (isNeedMutexLock()) {
                    getAppCacheMutexRequestService()
                            .releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
                }
                selectRow();
                // 清除排序信息缓存
                this.getView().getPageCache().remove(getSortInfoKey());
                removeRelationCache();
                break;
            case "exit":
                // The answer arrives in confirmCallBack under the exit id.
                this.showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出？", "ReportPreparationListPlugin_10", "epm-eb-formplugin", new Object[0]), itemKey);
                break;
            case "btn_weavedesc":
                getRptPluginCommonLogic().openWeaveDesPage();
                break;
            case "floatmenuitemap":
                // Shows or hides the page dimension bar of the open report.
                RptPluginCommonLogic.getInstance(this).switchHideShowPageDims();
                break;
            default:
                // Data unit buttons are remembered so openExportDataList exports in the unit
                // chosen last.
                if (itemKey.startsWith("btn_unit")) {
                    cacheCurrentDataUnitKey(itemKey);
                }
                AbstractReportPlugin plugin = getReportProcessPlugin();
                if (plugin != null) {
                    plugin.itemClick(evt);
                    // Showing empty rows needs a full refresh after the plugin has handled the
                    // click.
                    if ("btn_showemptyrows".equals(itemKey)) {
                        this.clickRefresh();
                    }
                    return;
                }
                // Without a report plugin, the base class handles the item.
                super.itemClick(evt);
        }
    }

    /**
     * 提交按钮权限控制
     */
    private void checkPerm() {
        // The app number depends on the model type and is resolved to the app's id below.
        String appid = getAppId();
        String formId = "eb_approvebill";

        // Asks the EPM permission service whether the current user may use btn_submit of
        // eb_approvebill in this model and app.
        DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "checkPermission", new Object[]{getModelId(), UserUtils.getUserId(), AppMetadataCache.getAppInfo(appid).getId(), formId, "btn_submit"});
    }

    /**
     * 提交按钮权限控制 获取应用id
     */
    private String getAppId() {
        // New-EB models use the EB app number, all others the BGM one.
        String appid = ApplicationTypeEnum.BGM.getAppnum();
        if (NewEbAppUtil.isNewEbModel(getModelId())) {
            appid = ApplicationTypeEnum.EB.getAppnum();
        }
        return appid;
    }

    /**
     * 刷新报表
     */
    private void refreshReport() {
        // Reloads the selected report tab like the refresh item, but without dropping the relation
        // caches first.
        TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
        if (tabInfo == null) {
            return;
        }
        this.fireReportTabSelectedEvent(tabInfo.getTabKey());

        // 审核修改中的报表显示保存按钮
        if (getRptPluginCommonLogic().isApproveBill()) {
            List<String> cacheAuditList = getRptPluginCommonLogic().getCacheAuditList();

            if (cacheAuditList != null && cacheAuditList.contains(getPageCache().get("current_report_id"))) {
                this.getView().setVisible(true, "save");
            }
        }
    }

    private void removeRelationCache() {
        // Both the dimension and the member relation caches of the current report are dropped from
        // this page cache.
        Long processId = getCurrentReportProcessId();
        ReportHelper.removeDimRelationCache(getView().getPageCache(), processId);
        ReportHelper.removeDimMemRelationCache(getView().getPageCache(), processId);

    }

    // 一键打开左导航树批量导入界面 导入数据
    private void importBatchData(ReportImportTypeEnum importTypeEnum){
        // Batch import needs a focused organisation; checkCurrentLeftNodeIsOrg shows the tip
        // itself.
        if(importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE) {
            boolean checkCurrentLeftNodeIsOrg = checkCurrentLeftNodeIsOrg();
            if(!checkCurrentLeftNodeIsOrg) {
                // 左导航没有选中组织时不能打开
                return;
            }
        }
        // 0 when the focus is not an org node.
        long leftCurrentEntityId = getLeftCurrentEntityId(); // 选择树 组织
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epm_import");
        formShowParameter.setCustomParam("modelId", this.getModelId());
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE) {    // 处理单张报表时的参数
            // Single import passes the process context and the open report's id and template
            // number; a missing template stops with a tip.
            formShowParameter.setCustomParam("taskprocessId",getProcessId());
            formShowParameter.setCustomParam("processId",getCurrentReportProcessId());
            DynamicObject templateDynamicObj = getTemplateDynamicObj();
            if (templateDynamicObj == null) {
                getView().showTipNotification(ResManager.loadKDString("当前报表不存在。","ReportPreparationListPlugin_excel_02","epm-eb-formplugin",new Object[0]));
                return;
            }
            formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));


            // 把当前的页维存进去
            ITemplateModel templateModel = getTemplateModel();
            if (templateModel != null) {
                Map<String, Long> dimNumIdMap = new HashMap<>(16);
                // Current page dimension members, dimension number to member number, serialized
                // base64 for the import form.
                Map<String, String> currentDefaultPageDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel, dimNumIdMap); // 当前的页维
                formShowParameter.setCustomParam("defaultPageDimMap", SerializationUtils.serializeToBase64(currentDefaultPageDimMemberMap)); // 当前的页维
            }
        } else {
            // Batch import passes the scheme assignment id as the task process instead.
            formShowParameter.setCustomParam("taskprocessId", getSchemeAssignInHyperLink());
        }
        formShowParameter.setCustomParam("currentPeriodId", this.getPeriodId());// 期间
        formShowParameter.setCustomParam("currentDataTypeId", this.getDataTypeId());     // 数据类型
        formShowParameter.setCustomParam("currentVersionId", this.getVersionId());     // 版本
        formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);     // 报表 组织
        formShowParameter.setCustomParam("currentEntityViewId", getSchemeOrgViewId()); // 左边树 组织视图
        formShowParameter.setCustomParam("bizRange", getSchemeBizRange());
        formShowParameter.setCustomParam("schemeId", this.getSchemeId());
        formShowParameter.setCustomParam("processtype", ProcessTypeEnum.REPORT.getNumber());
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据","ReportPreparationListPlugin_excel_03","epm-eb-formplugin",new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        formShowParameter.setFormConfig(formConfig);
        // The import form runs with the BGM report import plugin added; its result comes back
        // under importData.
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportImportDataPlugin");

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        getView().showForm(formShowParameter);
    }
    // 获取当前的模版ID
    private Long getTemplateId() {
        // Template id of the open report, cached under current_rpt when a report is loaded.
        return IDUtils.toLong(getPageCache().get("current_rpt"));
    }

    // 根据当前模版ID 获取模版对象
    private DynamicObject getTemplateDynamicObj() {
        Long templateId = getTemplateId();
        // No open template gives null, which callers treat as no report.
        if (IDUtils.isEmptyLong(templateId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(templateId,"eb_templateentity");
    }

    // 获取模版的模型
    protected ITemplateModel getTemplateModel() {
        DynamicObject templateDynamicObj = getTemplateDynamicObj();
        if (templateDynamicObj == null) {
            return null;
        }
        // Parses the template's stored model on every call; nothing is cached.
        return TemplateHelper.parseTemplateModel(templateDynamicObj);
    }

    // 获取当前组织
    private Long getCurrentOrgId() {
        return IDUtils.toLong(getPageCache().get("current_org"));
    }

    // 获取当前的任务ID
    private Long getProcessId() {
        return IDUtils.toLong(getPageCache().get("current_processid"));
    }

    /**
     * Created on the first call for the model id current at that moment and reused afterwards.
     */
    private IModelCacheHelper modelCacheHelper = null;
    // 根据当前的模型ID，获取模型缓存
    private IModelCacheHelper getModelCacheHelper() {
        Long modelId = getModelId();
        // No model selected gives null; buildOrgNodes then returns the bare root node.
        if (IDUtils.isEmptyLong(modelId)) {
            return null;
        }
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    // 当前报表ID，该ID为报表列表的数据ID
    private Long getCurrentReportProcessId() {
        return IDUtils.toLong(getPageCache().get("current_report_id"));
    }

    private String getExportDataEntityName() {
        Long currentReportProcessId = getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        // Loads the report process to read its organisation name; empty text when no report is
        // open or the record is gone.
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("entity.name");
    }

    private String getExportDataVersionName() {
        Long currentReportProcessId = getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("version.name");
    }

    // 缓存当前数据单位
    private void cacheCurrentDataUnitKey(String dataUnitKey) {
        getPageCache().put("currrentDataUnitKey", dataUnitKey);
    }
    private String getCurrentDataUnitKey() {
        return getPageCache().get("currrentDataUnitKey");
    }

    private MemberDisplayTypeEnum getShowDimType(){
        // Display type is cached per report under MemberDisplayType plus the report id; text
        // matching no enum index, or no entry at all, falls back to NAME.
        String indexText = getPageCache().get("MemberDisplayType" + getCurrentReportProcessId());
        if (indexText != null) {
            int index = Integer.parseInt(indexText);
            for (MemberDisplayTypeEnum dimType : MemberDisplayTypeEnum.values()) {
                if (dimType.index ==index) {
                    return dimType;
                }
            }
        }
        return MemberDisplayTypeEnum.NAME;
    }

    /**
     * Opens the modal export dialog for the open report with its context: ids, names, empty row
     * and column settings, display type, data unit, bill status and current page dimension
     * members. The dialog's request list comes back under exportReportList.
     */
    private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("templateId", getTemplateId());
        formShowParameter.setCustomParam("entityId", getCurrentOrgId());
        formShowParameter.setCustomParam("processId", getProcessId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        formShowParameter.setCustomParam("entityName", getExportDataEntityName()); // 组织的名称
        formShowParameter.setCustomParam("versionName", getExportDataVersionName()); // 版本名称
        formShowParameter.setCustomParam("orgViewId", getOrgViewId());// 组织视图


        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        formShowParameter.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("导出数据","ReportPreparationListPlugin_excel_04","epm-eb-formplugin",new Object[0]) : ResManager.loadKDString("导出模板","ReportPreparationListPlugin_excel_05","epm-eb-formplugin",new Object[0]));
        formShowParameter.setCustomParam("isShowEmptyRow", isShowEmptyRow());        // 数据 导出时是否导出空行的数据
        formShowParameter.setCustomParam("isShowEmptyCol", isShowEmptyCol());   // 数据 导出时是否导出空列的数据
        MemberDisplayTypeEnum showDimType = getShowDimType();
        formShowParameter.setCustomParam("showDimType", showDimType.index);// 当前显示成员 名称、编码、名称与编码都显示
        ITemplateModel templateModel = getTemplateModel();
        // No template: the dialog is not opened.
        if (templateModel == null) { // 模板为空时 return
            return;
        }
        String currentDataUnitKey = getCurrentDataUnitKey();// 当前缓存的单位
        if (StringUtils.isNotBlank(currentDataUnitKey)) {
            // Data unit is the last character of the cached unit button key, e.g. a key ending in
            // 3 gives "3"; without one the template's own data unit is used.
            String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
            formShowParameter.setCustomParam("dataUnit", changeunit);
        }else {
            formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
        }
        formShowParameter.setCustomParam("processType", ProcessTypeEnum.REPORT.getNumber());// 任务类型
        formShowParameter.setCustomParam("billstatus", BgTaskExecuteHelper.getBillStatus(getCurrentReportProcessId()));// 报表状态

        // 获取当前默认显示的页维（根据当前报表的具体成员显示默认值）
        Map<String, String> defaultDimMemberMap = new HashMap<>(16);
        Map<String, Long> dimNumIdMap = new HashMap<>(16);
        defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel, dimNumIdMap);// 拿到模板当前页维的成员

        // Page dimension members go as JSON here, while the import form gets them
        // base64-serialized.
        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));
        formShowParameter.setFormId("bgm_exportreportlist");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.ExportReportListPlugin");

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出","ReportPreparationListPlugin_excel_06","epm-eb-formplugin",new Object[0]));
        }
        formShowParameter.setShowTitle(true); // 弹窗标题栏显示
        getView().showForm(formShowParameter);
    }
    // 根据页面上各维度F7的当前值取页维成员
    @SuppressWarnings("unchecked")
    private Map<String, String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel, Map<String, Long> dimIdMap) {
        // For each page dimension of the template, finds the F7 mapped to that dimension in
        // f7_mapping_cache and reads its current member, putting number to member number in the
        // result and number to id in dimIdMap. Dimensions without a mapped F7 or with an empty F7
        // are left out, e.g. page dimensions Entity and Account with only an Entity F7 give one
        // entry.
        Map<String, String> result = new HashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();
            Object dimMember = null;
            // 从缓存中拿当前的f7控件
            String f7serial = getPageCache().get("f7_mapping_cache");
            // The mapping from F7 key to dimension number is re-read from the cache for each
            // dimension.
            if (StringUtils.isNotEmpty(f7serial)) {
                Map<String, String> dim_f7Key = (Map) ObjectSerialUtil.deSerializedBytes(f7serial);
                for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
                    String entryValue = entry.getValue();
                    String key = entry.getKey();
                    if (StringUtils.equals(entryValue, number)) {
                        // 拿到维度对应的F7的key（默认页维）
                        dimMember = getModel().getValue(key);
                        break;
                    }
                }
            }
            if (dimMember == null) {
                continue;
            }
            DynamicObject dynamicObject = (DynamicObject)dimMember;
            result.put(number, dynamicObject.getString("number"));
            dimIdMap.put(number, dynamicObject.getLong("id"));
        }
        return result;
    }

    /**
     * 根据 左导航当前选中的树的节点ID进行设置按钮权限
     */
    private void setExportBtnEnableByNodeId(String nodeId){
        // Buttons stay disabled and hidden unless the org tab shows a non-blank node and the
        // cached org tree has at least one organisation under its root.
        String currentTab = getCurrentTab();
        boolean enable = false;
        boolean visible = false;
        if (StringUtils.equals("orgtab",currentTab)) {
            if (StringUtils.isNotBlank(nodeId)) {
                String orgtree = getPageCache().get("orgtree");
                if (StringUtils.isNotBlank(orgtree)) {
                    TreeNode rootNode = SerializationUtils.fromJsonString(orgtree, TreeNode.class);
                    List<TreeNode> children = rootNode.getChildren();
                    if (CollectionUtils.isNotEmpty(children)) { // 组织树根节点下有子节点
                        enable = true;
                        visible = true;
                    }
                }
            }
        }
        // 控制组织相关按钮的可用性，显示不显示
        getView().setEnable(enable, "btn_export_data", "btn_batch_import_data");
        getView().setVisible(visible, "btn_export_data", "btn_batch_import_data");
    }

    private void openExportDataByOrgPage(){
        // Export by organisation needs a focused org node.
        if (!checkCurrentLeftNodeIsOrg()) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_exportbyorg");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportByOrgPlugin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("period", this.getPeriodId());
        formShowParameter.setCustomParam("dataType", this.getDataTypeId());
        formShowParameter.setCustomParam("version", this.getVersionId());
        formShowParameter.setCustomParam("orgViewId", getOrgViewId());
        formShowParameter.setCustomParam("schemeId", getSchemeId());//方案ID
        formShowParameter.setCustomParam("dataSetId", getSchemeBizRange());// 方案的业务范围
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportByOrg"));
        formShowParameter.setCustomParam("schemeAssignId", this.getSchemeAssignInHyperLink());
        formShowParameter.setCustomParam("currentEntity", getLeftCurrentEntityId());
        // The scheme's template id set goes base64-serialized; the result returns under
        // exportReportByOrg.
        formShowParameter.setCustomParam("templateIdSet", SerializationUtils.serializeToBase64(this.getReportPreparationListLocal().getTemplateIdSet()));
        this.getView().showForm(formShowParameter);
    }

    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
        // Export by organisation skips both the org focus check and the ticked-row check; the
        // other export types need both.
        if (!checkCurrentLeftNodeIsOrg()) {
            if (exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG){ // 按组织导出不需要限制
                return;
            }
        }
        // Ticked rows that have a saved report process; unsaved rows are dropped with a tip.
        List<Long> selectedReportProcessIdSet = getSelectedReportProcessIdSet();
        if (CollectionUtils.isEmpty(selectedReportProcessIdSet)) {
            if (exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG){// 按组织导出不需要限制
                return;
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_reportexport");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");

        // Opens as a new main tab page rather than a modal dialog.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("period", this.getPeriodId());
        formShowParameter.setCustomParam("dataType", this.getDataTypeId());
        formShowParameter.setCustomParam("version", this.getVersionId());
        formShowParameter.setCustomParam("orgViewId", getOrgViewId());
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT));
        formShowParameter.setCustomParam("processId", getSchemeAssignInHyperLink());
        formShowParameter.setCustomParam("reportProcessId",getCurrentReportProcessId());
        formShowParameter.setCustomParam("reportProcessIdSet",SerializationUtils.toJsonString(selectedReportProcessIdSet));
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出","ReportPreparationListPlugin_excel_07","epm-eb-formplugin",new Object[0]));
        }
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
            // The by-organisation export asks the page to show the download list.
            formShowParameter.setCustomParam("showDownloadPage", "true");
        }
        Long schemeId = getSchemeId();
        Long dataSetId = getSchemeBizRange();
        formShowParameter.setCustomParam("schemeId", schemeId);
        formShowParameter.setCustomParam("dataSetId", dataSetId);
        getView().showForm(formShowParameter);
    }

    /**
     * 导出数据 exportData时是否导出没有数据的空行
     */
    private boolean isShowEmptyRow() {
        // No cached setting means empty rows are exported; otherwise only the exact text "true"
        // does.
        String isEmptyrowsVisible = getPageCache().get("isEmptyrowsVisible");
        if (StringUtils.isEmpty(isEmptyrowsVisible)) {
            return true;
        }
        return StringUtils.equals("true", isEmptyrowsVisible);
    }

    /**
     * 导出数据 exportData时是否导出没有数据的空列
     */
    private boolean isShowEmptyCol() {
        String isEmptycolsVisible = getPageCache().get("isEmptycolsVisible");
        if (StringUtils.isEmpty(isEmptycolsVisible)) {
            return true;
        }
        return StringUtils.equals("true", isEmptycolsVisible);
    }

    //导出数据 组织视图
    private Object getOrgViewId() {
        // Returns 0L when no scheme is chosen; the value is a Long either way, which
        // getOrgSeqOfDeep relies on when it casts.
        Object scheme = getModel().getValue("schemecondition");
        if (scheme == null) {
            return 0L;
        }

        return ((DynamicObject) scheme).getLong("orgview.id");
    }
    // 导出弹窗页面获取选中报表列表
    private List<Long> getSelectedReportProcessIdSet() {
        List<Long> result = new ArrayList<>(16);
        EntryGrid control = (EntryGrid) this.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        // No ticks: tip and empty list, which makes openExportDataPage return.
        if (selectRows == null || selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要导出的报表。","ReportPreparationListPlugin_excel_11","epm-eb-formplugin",new Object[0]));
            return result;
        }
        boolean isExistUnProcess = false;
        for (int selectRow : selectRows) { // 循环选中的行
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", selectRow);
            long reportProcessId = entryRowEntity.getLong("process.id");// 拿到报表列表中的数据ID
            // Rows whose process id is empty have never been saved and cannot be exported.
            if (IDUtils.isEmptyLong(reportProcessId)) {
                isExistUnProcess = true;
                continue;
            }
            result.add(reportProcessId);
        }
        if (isExistUnProcess) {
            getView().showTipNotification(ResManager.loadKDString("没有保存的报表不能导出数据","ReportPreparationListPlugin_03","epm-eb-formplugin",new Object[0]));
        }
        return result;
    }

    // 判断当前左导航选择的是否为组织，否则提示先选择组织
    private boolean checkCurrentLeftNodeIsOrg() {
        String focusNodeId = this.getFocusNodeId();
        String currentTab = this.getCurrentTab();
        // Requires a non-blank focused node and the org tab; the tip is shown here so callers only
        // need to return.
        boolean success = !StringUtils.isBlank(focusNodeId) && StringUtils.equals(currentTab, "orgtab");
        if (!success) {
            getView().showTipNotification(ResManager.loadKDString("请先选择组织。","ReportPreparationListPlugin_excel_08","epm-eb-formplugin",new Object[0]));
        }
        return success;
    }


    protected long getLeftCurrentEntityId(){

        String focusNodeId = getFocusNodeId();
        String currentTab = getCurrentTab();
        // Blank focus, the literal "0" or any tab other than org gives 0.
        if (StringUtils.isBlank(focusNodeId) ||
                StringUtils.equals(focusNodeId, "0") ||
                !StringUtils.equals(currentTab, "orgtab")) {
            return 0L;
        }

        // Org node ids are schemeId#orgId, e.g. "5#300" gives 300; an id without # gives 0.
        String[] split = focusNodeId.split("#");

        if(split.length < 2){
            return 0;
        }

        return IDUtils.toLong(split[1]);
    }


    private void switchLeftSplitContainer(Boolean showLeftSplit) {

        SplitContainer splitcontainerap = this.getControl("splitcontainerap1");

        // Hiding is the inverse of showing: false collapses the left side of splitcontainerap1.
        splitcontainerap.hidePanel(SplitDirection.left, !showLeftSplit);

    }

    /**
     * 是否显示本页面左侧树
     *
     * @param showLeftTree true:显示。false：不显示
     */
    @Override
    public void switchShowLeftPanel(boolean showLeftTree) {

        // List panels and the multi-report panel are always set to opposite states.
        setItemvisible(showLeftTree, "splitpanelap2", "lefttreepanel","flexpanelap");

        setItemvisible(!showLeftTree, "multrptpanel");
        switchLeftSplitContainer(showLeftTree);

        if (showLeftTree) {
            // Returning to the list first restores ticks, then empties the spreadsheet, drops the
            // spread manager cache, hides the report F7s and reloads the list.
            this.selectRow();

            ISpreadContainer spreadContainer = new SpreadContainer(this.getView(), "report");
            // An empty workbook with zero sheets replaces the last shown report.
            spreadContainer.rebuildSpread("{\"version\": \"14.2.3\",\"sheetCount\": 0,\"customList\": []}");
            getPageCache().remove("spread_mananger_cache_key");

            getView().setVisible(false,BgTaskConstant.getInstance().getF7Keys());

            refreshReportList();
        }

    }

    /**
     * Re-ticks grid rows whose report process id is in totalSelect, so ticks made on other pages
     * or before a redraw show again; with none found, the grid's selection state is cleared.
     */
    public void selectRow(){
        //第一次加载时，将分页前的累计选择结果设置选中
        String totalSelect = getView().getPageCache().get("totalSelect");
        Set<Long> processIds = new HashSet<>(16);
        if(StringUtils.isNotEmpty(totalSelect)){
            processIds =  (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        MyEntryGridControl control = (MyEntryGridControl) this.getControl("billlist_entity");
        int pageRow = control.getPageRow();
        int pageIndex = 0;
        String currentPageIndex = this.getPageCache().get("currentPageIndex");
        if(StringUtils.isNotEmpty(currentPageIndex)){
            // Page numbers are 1-based in the cache; a missing value counts as page 1.
            pageIndex = Integer.parseInt(currentPageIndex) - 1;
        }

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("billlist_entity");
        List<Integer> containIndex = new ArrayList<>(16);


        for (int j = 0; j < entryEntity.size(); j++) {
            DynamicObject dynamicObject = entryEntity.get(j);
            if(dynamicObject != null){
                long processId = dynamicObject.getLong("process.id");
                // Grid row index is the page offset plus position, e.g. page 2 with 20 rows per
                // page and position 3 gives 23.
                if(processIds.contains(processId)){
                    //如果历史分页已经累计选择
                    containIndex.add(pageIndex * pageRow + j);
                }
            }

        }

        if(containIndex.size() > 0){
            int[] rows = new int[containIndex.size()];

            for (int i = 0; i < containIndex.size(); i++){
                rows[i] = containIndex.get(i);
            }

            // The first matching row becomes the focused row.
            control.selectRows(rows, rows[0]);
        }else {
            control.clearEntryState();
        }
    }

    private boolean reportPanelIsVisible() {
        // Checks that the multrptpanel control exists, not whether it is currently visible.
        return getView().getControl("multrptpanel") != null;
    }


    private void updateReportStatus(){

        String processid = getPageCache().get("current_report_id");
        String orgViewId = getPageCache().get("CURRENT_ORG_VIEW");
        // Needs both the open report id and the org view id that tabSelected caches when loading a
        // report.
        if(!kd.bos.util.StringUtils.isEmpty(processid)&&!kd.bos.util.StringUtils.isEmpty(orgViewId)){
            ApproveBillUtil.updateReportStatus(this.getModelId(), Long.parseLong(processid),Long.parseLong(orgViewId));
        }



    }

    public void auditRefresh(boolean isAudit){
        // Entering audit adjustment with unsaved changes only shows a tip; every other call
        // refreshes list and report.
        if (isAudit && this.isModified()) {
            this.getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。",
                    "BgTaskExecutePlugin_75", "epm-eb-formplugin", new Object[0]));
        } else {
            this.clickRefresh();
        }
    }

    protected boolean isModified() {
        try {
            // False when no plugin is active; a business error while asking is logged, shown and
            // treated as unmodified.
            return this.getReportProcessPlugin() != null && this.getReportProcessPlugin().isModified();
        } catch (KDBizException e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
            return false;
        }
    }

    /**
     * Finds the report process id whose approval status governs the open report. The cached
     * current report id is used when ReportProcessUtil.checkReportProcessStatus accepts it;
     * otherwise, when the spreadsheet knows its dimensions, the id is looked up from the Entity
     * page member with template, period, version, data type and org view, trying
     * checkVimReportProcessStatus when the first lookup gives 0.
     */
    private Long getVirtualReportProcess() {
        Long reportProcessId = this.getCurrentReportProcessId();
        if (!ReportProcessUtil.checkReportProcessStatus(reportProcessId) && this.getReportProcessPlugin() != null && this.getReportProcessPlugin().getSpreadManager() != null && this.getReportProcessPlugin().getSpreadManager().getAlldimensionWithMembers() != null) {
            Map<String, PageViewDimMember> pageViewDims = this.getReportProcessPlugin().getSpreadManager().getPageViewDims();
            if (pageViewDims != null && pageViewDims.get(SysDimensionEnum.Entity.getNumber()) != null) {
                PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Entity.getNumber());
                if (pageViewDimMember != null) {
                    reportProcessId = ReportProcessUtil.getReportProcessId(this.getModelId(), this.getTemplateId(), pageViewDimMember.getNumber(), this.getPeriodId(), this.getVersionId(), this.getDataTypeId(), this.getSchemeOrgViewId());
                    if (reportProcessId == 0L) {
                        reportProcessId = ReportProcessUtil.checkVimReportProcessStatus(this.getModelId(), this.getTemplateId(), pageViewDimMember.getNumber(), this.getPeriodId(), this.getVersionId(), this.getDataTypeId(), this.getSchemeOrgViewId());
                    }

                }
            }
        }

        return reportProcessId;
    }

    /**
     * True unless the governing process has an approval bill with status "B" or "E"; a 0 id counts
     * as allowed.
     */
    private Boolean checkReportProcessStatus() {
        Long reportProcessId = this.getVirtualReportProcess();
        if (reportProcessId != 0L) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId);
            if (StringUtils.equals(approveBillStatus, "B") || StringUtils.equals(approveBillStatus, "E")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Save check: status "E" always refuses, status "B" refuses unless approveEdit allows editing;
     * any other status, or a 0 id, allows.
     */
    private Boolean checkReportProcessStatusAndApproveEdit() {
        Long reportProcess = this.getVirtualReportProcess();
        if (reportProcess != 0L) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcess);
            if (StringUtils.equals(approveBillStatus, "E")) {
                return false;
            }

            if (StringUtils.equals(approveBillStatus, "B") && !CommonUtils.approveEdit(this.getModelId(), this.getView().getParentView().getFormShowParameter().getAppId())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Whether the open report may be saved now: not while another user holds the mutex lock, and
     * on approval pages only for the current auditor.
     */
    private boolean canSaveReport() {
        //报表选择加锁（互斥锁）时不能保存
        if("true".equals(getPageCache().get("lockedbymutex"))){
            return false;
        }

        if (this.getRptPluginCommonLogic().isApproveBill()) {
            return this.currentUserIsAuditor();
        }

        return true;
    }

    private boolean currentUserIsAuditor() {
        return this.getRptPluginCommonLogic().currentUserIsAuditor();
    }


    protected void showConfirm(String msg, String callBackId) {
        // Yes/No confirm whose answer comes back to this plugin's confirmCallBack under
        // callBackId.
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    private void clearFilterConditionValue() {

        // Filters go back to the defaults chosen by initSearchValue.
        initSearchValue();
    }


    /**
     * 搜索树
     */
    private void searchTree(String text, String treeName, Map<String, TreeNode> treeNodesMap) {
        // Searches the serialized tree named treeName, first by node text and, if nothing matched,
        // by long number containing the text. The first hit is expanded into view, focused and
        // used to reload the grid; the hit list is cached under the tree name plus search_result
        // so searchNext can step through it.
        TreeView treeView = (TreeView) this.getControl(treeName);
        String rootNodeCache = this.getPageCache().get(treeName);
        // Organisation members of the scheme, needed when an org node's parent is missing from the
        // node map.
        Map<Long, Member> memberMap = buildOrgMemberMap();
        if (rootNodeCache != null) {
            TreeNode root = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
            List<TreeNode> hitNode = new ArrayList<>(16);
            root.getTreeNodeListByText(hitNode, text, 999);
            SearchResult result = null;

            // 按名称未命中时按长编码搜索
            if (CollectionUtils.isEmpty(hitNode)) {
                searchTreeByNumber(root, hitNode, text);
            }

            if (hitNode.size() > 0) {
                result = new SearchResult(hitNode);
                // next(1) moves to the first hit.
                TreeNode next = result.next(1);
                if (StringUtils.equals("templatecatalogtree", treeName)) {
                    // On the catalog tree, the hit's templates become the grid's narrowing before
                    // the reload.
                    this.cacheTemplateEntityId(next.getId());
                }

                expandSearchTreeNode(treeView, root, treeName, next, treeNodesMap, memberMap);
                treeView.focusNode(next);
                this.searchRenderReportList();

                // Export buttons follow the left tab, whatever the hit.
                this.getView().setEnable(getCurrentTab().equals("orgtab"), new String[]{"btn_export_data", "btn_batch_import_data"});
                this.getView().setVisible(getCurrentTab().equals("orgtab"), new String[]{"btn_export_data", "btn_batch_import_data"});
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。",
                        "TemplateUserPermPlugin_5", "epm-eb-formplugin", new Object[0]));
            }

            // No hit stores null, so a following searchNext finds no result and asks for a new
            // search.
            this.getPageCache().put(treeName + "search_result", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }
    }


    /**
     * Pre-order walk adding every node whose long number contains the text, the start node
     * included.
     */
    private void searchTreeByNumber(TreeNode root, List<TreeNode> hitNode, String text) {
        if (StringUtils.isNotBlank(root.getLongNumber()) && root.getLongNumber().contains(text)) {
            hitNode.add(root);
        }

        List<TreeNode> children = root.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                searchTreeByNumber(child, hitNode, text);
            }
        }
    }


    /**
     * @param treeView
     * @param rootNode    如果位当前节点的parent ，则rootNode 为null
     * @param treeName
     * @param node
     * @param treeNodesMap
     */
    private void expandSearchTreeNode(TreeView treeView,  TreeNode rootNode, String treeName, TreeNode node, Map<String, TreeNode> treeNodesMap, Map<Long, Member> memberMap) {

        // Expands the path from a hit up to the root: the root once, the node, then each ancestor
        // found in the node map, recursing upwards. Org nodes are keyed schemeId#orgId while
        // parentid holds only the org id, so the key is rebuilt from the node's data, e.g. node
        // "5#300" with parent "200" and data "5" looks up "5#200".
        if (node == null || treeView == null || StringUtils.isEmpty(node.getParentid()) || treeNodesMap == null) {
            return;
        }

    /**
     * 展开到第一层
     *
     */
        if(rootNode!=null){
            // Only the first call passes rootNode; recursive calls pass null.
            treeView.expand(rootNode.getId());
        }

        /**
         * keyid
         */
        Object data = node.getData();
        /**
         * 缓存parent
         */
        String cacheKey = node.getParentid();

        if ("orgtree".equals(treeName)) {
            cacheKey = data.toString() + "#" + cacheKey;
        }

        /**
         * 优先展示node
         */

        treeView.expand(node.getId());

        TreeNode parentNode = treeNodesMap.get(cacheKey);

        // 如果从缓存中可以查到父节点，则直接展开父节点
        if (parentNode != null) {
            // Parent found in the map: expand it and continue upwards from it.
            treeView.expand(parentNode.getId());
            this.expandSearchTreeNode(treeView, null, treeName, parentNode, treeNodesMap,  memberMap);
        } else {
            //如果从缓存中查不到父节点，则单独处理
            if (!"orgtree".equals(treeName)) {
                // Template and catalog trees stop when the parent is not in the map.
                return;
            }

            /**
             * 注意：此处的数据：id为keyid#id ；parentid为id
             */
            String nodeId = node.getId();

            if (StringUtils.isBlank(nodeId)) {
                return;
            }

            String[] split = nodeId.split("#");

            if (split.length < 2) {
                return;
            }

            /**
             * 查找父组织
             */
            Member member = memberMap.get(IDUtils.toLong(split[1]));
            // Org nodes may hang under their nearest in-scope ancestor rather than their real
            // parent, as buildOrgNodes arranges; that ancestor is found among the scheme's members
            // and its node expanded.
            Member orgParentMember = this.getOrgParentMember(member, memberMap);

            /*如果父组织为空，退出*/
            if (orgParentMember != null) {

                parentNode = treeNodesMap.get(split[0] + "#" + orgParentMember.getId());

                /*如果父组织节点不为空，则展开*/
                if (parentNode != null) {
                    treeView.expand(parentNode.getId());

                    /*递归父组织*/
                    this.expandSearchTreeNode(treeView, null, treeName, parentNode, treeNodesMap, memberMap);
                }
            }

        }

    }



    /**
     * 删除分录所有数据
     */
    private void deleteEntryData() {
        // 面板控件获取
        MyEntryGridControl entryGridControl = (MyEntryGridControl) getControl("billlist_entity");
        // Removes every row of the report list grid.
        entryGridControl.deleteEntryData();
    }

    // 绘制列表数据
    private void renderList() {

        // 清空已有的数据
        this.deleteEntryData();

        // 面板控件获取
        MyEntryGridControl entryGridControl = (MyEntryGridControl) getControl("billlist_entity");

        // The grid restarts at page 1 before rows are fetched.
        entryGridControl.getEntryState().setCurrentPageIndex(1);
        int pageRow = entryGridControl.getPageRow();

        //加载第一页的记录
        List<Long> reportProcessIdList = this.initReportProcessList(1, pageRow);

        // Read after initReportProcessList, which sets the total row count as a side effect.
        int rowCount = getReportPreparationListLocalSmall().getTotalRowCount();
        int pageSize = reportProcessIdList.size();

        if(pageSize == 0){
            // No rows: page info is zeroed and the grid repainted empty.
            entryGridControl.setEntryPageInfo(pageRow, 0, 0);
            this.getView().updateView("billlist_entity");
            return ;
        }
        Set<Long> ids = new HashSet<>(reportProcessIdList);
        // Loads the report-process rows for the page's ids through the custom grid.
        List<DynamicObject> reportProcessDynamicList = entryGridControl.getReportProcessDynamicList(ids);

        getModel().beginInit();
        // Page info is set inside an init block so the model fires no change events.
        entryGridControl.setEntryPageInfo(pageSize, 0, 0);
        getModel().endInit();

        // 初始化期间不触发字段联动事件
        getModel().beginInit();
        // 循环加载列表行数据
        Map<String, Set<Integer>> map = new HashMap<>(16);
        int i = 0;

        // The grid writes the rows itself; the loop below only records which status each row has.
        entryGridControl.renderEntryByPage(reportProcessDynamicList);

        for (DynamicObject processObj : reportProcessDynamicList) {
            String statusStr = processObj.getString("status");
            // Groups row positions by status, adding a new set to the map on its first use, e.g.
            // statuses 0, 0, 1 give {"0":[0,1],"1":[2]}.
            Set<Integer> statusSet = map.getOrDefault(statusStr,new HashSet<>(16));
            if (statusSet.isEmpty()) {
                map.put(statusStr,statusSet);
            }

            statusSet.add(i++);
        }
        // The total row count drives the grid's pager.
        entryGridControl.setEntryPageInfo(pageSize, rowCount, 0);
        getModel().endInit();
        getModel().updateCache();
        setStateColor(map);
        getView().updateView("billlist_entity");

        // The first row is focused after every render.
        entryGridControl.selectRow(0);
    }

    /**
     * 设置状态颜色
     * @param map {"0":[0,1,2,4,5],"1":[3]}
     */
    private void setStateColor(Map<String, Set<Integer>> map){

        // Nothing to colour for an empty page.
        if(map == null || map.isEmpty()){
            return;
        }
        Set<Map.Entry<String, Set<Integer>>> entries = map.entrySet();
        List<CellStyle> styleList = new ArrayList<>(16);
        for(Map.Entry<String, Set<Integer>> set : entries){
            String key = set.getKey();
            // One-element array so the lambda below can read a value assigned in the branches.
            final String[] color = {""};
            // UNPREPARED rows take the first configured colour, COMPLETED the second, and every
            // other status the third.
            if(BgTaskStateEnum.UNPREPARED.getNumber().equals(key)){
                color[0] = BgConstant.COLOR[0];
            }else if(BgTaskStateEnum.COMPLETED.getNumber().equals(key)){
                color[0] = BgConstant.COLOR[1];
            }else {
                color[0] = BgConstant.COLOR[2];
            }

            set.getValue().forEach(it -> {
                CellStyle style = new CellStyle();
                style.setFieldKey("status");
                style.setRow(it);
                style.setForeColor(color[0]);

                styleList.add(style);
            });
        }

        // Styles of all rows are applied in one call.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billlist_entity");
        entryGrid.setCellStyle(styleList);
    }


    /**
     * Sorts report processes by the org-order position of their organisation, and by template
     * number (ignoring case) within one organisation; when a template number or an org position is
     * missing the comparator returns -1.
     */
    private void sortReportProcessesByTemplateNumber(List<ReportProcess> reportProcesses){
        // Positions come from getOrgSeqOfDeep, which may have been computed earlier for this
        // instance.
        Map<Long, Integer> orgSeqMap = getOrgSeqOfDeep();

        Set<Long> ids = reportProcesses.stream().map(ReportProcess::getId).collect(Collectors.toSet());
        // Template numbers are looked up through the report-process rows of these ids.
        Map<Long, String> templateIdNumberMap = buildTemplateIdNumberMap(ids);
        reportProcesses.sort(new Comparator<ReportProcess>() {
            @Override
            public int compare(ReportProcess o1, ReportProcess o2) {

                int seq = -1;

                Long orgEntity1 = o1.getEntityId();
                Long orgEntity2 = o2.getEntityId();

                if(orgEntity1.compareTo(orgEntity2) == 0){
                    //模板升序
                    String templateNumber1 = templateIdNumberMap.get(o1.getTemplateId());
                    String templateNumber2 = templateIdNumberMap.get(o2.getTemplateId());

                    if(templateNumber1 == null || templateNumber2 == null){
                        return seq;
                    }

                    seq = templateNumber1.compareToIgnoreCase(templateNumber2);
                }else {

                    //组织向下钻取序号升序
                    Integer orgSeq1 = orgSeqMap.get(orgEntity1);
                    Integer orgSeq2 = orgSeqMap.get(orgEntity2);

                    if(orgSeq1 == null || orgSeq2 == null){
                        return seq;
                    }
                    // Difference of positions, e.g. 2 and 5 give -3 so the first sorts earlier.
                    seq = orgSeq1-orgSeq2;
                }
               return seq;
           }
        });
    }


    /**
     * Entity id to position in the org view's full member order; computed once per plugin instance
     * by getOrgSeqOfDeep.
     */
    private Map<Long, Integer> orgSeqOfDeep = null;


    /**
     * Builds the org order used to sort tree nodes and pages: positions in the org view's member
     * sort (RangeEnum.ALL_EXCLUDE) are kept only for the scheme's entities, so gaps remain, e.g.
     * order A, B, C with only A and C in scope gives A:0 and C:2.
     */
    public Map<Long, Integer> getOrgSeqOfDeep() {
        if (orgSeqOfDeep != null) {
            return orgSeqOfDeep;
        }

        orgSeqOfDeep = new HashMap<>(16);

        IModelCacheHelper iModelCacheHelper = this.getModelCacheHelper();

        // No model: the empty map is kept and returned from then on.
        if(iModelCacheHelper == null){
            return orgSeqOfDeep;
        }

        List<Member> memberSort = iModelCacheHelper.getMemberSort(
                SysDimensionEnum.Entity.getNumber(), (Long)this.getOrgViewId(),
                SysDimensionEnum.Entity.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex()
        );

        if (CollectionUtils.isNotEmpty(memberSort)) {
            for (int i = 0; i < memberSort.size(); i++) {
                Member member = memberSort.get(i);
                Long memberId = member.getId();
                if (!getReportPreparationListLocal().getEntityIdSet().contains(memberId)) {
                    continue;
                }

                orgSeqOfDeep.put(memberId, i);
            }
        }

        return orgSeqOfDeep;
    }

    /**
     * Maps template id to template number from the rows of the given report processes; empty input
     * gives an empty map without a query.
     */
    private Map<Long,String> buildTemplateIdNumberMap(Set<Long> reportProcessIds){
        Map<Long, String> templateIdNumberMap = new HashMap<>(16);

        if(CollectionUtils.isEmpty(reportProcessIds)){
            return templateIdNumberMap;
        }

        MyEntryGridControl entryGridControl = (MyEntryGridControl) getControl("billlist_entity");
        List<DynamicObject> reportProcessDynamicList = entryGridControl.getReportProcessDynamicList(reportProcessIds);



        for(DynamicObject value : reportProcessDynamicList){
            templateIdNumberMap.put(value.getLong("template.id"),value.getString("template.number"));
        }
        return templateIdNumberMap;
    }


    /**
     * Set only by the three-argument constructor; when non-null, getView, getModel and
     * getPageCache return these instead of the framework's.
     */
    private IFormView formView;
    private IDataModel dataModel;
    private IPageCache pageCache;


    /**
     * Lazily read from the page cache as a JSON big object; holds the scheme's entity and template
     * id sets.
     */
    protected ReportPreparationListLocal reportPreparationListLocal;

    /**
     * 递归获取当前节点的所有子节点信息
     * @param rootNode
     * @param allChildren 传参，要存入的集合
     */
    private void getAllChildren(TreeNode rootNode, List<TreeNode> allChildren) {
        // Adds the children of a node, then recurses into each; the start node itself is not
        // added.
        if (rootNode == null || CollectionUtils.isEmpty(rootNode.getChildren())) {
            return;
        }
        List<TreeNode> children = rootNode.getChildren();
        allChildren.addAll(children);
        for (TreeNode child : children) {
            getAllChildren(child, allChildren);
        }
    }

    // 在搜索结果中切换到上一条/下一条，并定位树节点
    private void searchNext(int i, String treeName) {
        // Node maps are rebuilt first; step i is -1 or 1 through the cached hits.
        rebuildOrgTreeCache();
        rebuildTemplateTreeNodeCache();
        rebuildTemplateCataLogTreeNodeCache();
        IPageCache pageCache = getPageCache();
        Map<Long, Member> memberMap = buildOrgMemberMap();

        Tab lefttab = this.getControl("lefttab");
        String currentTab = lefttab.getCurrentTab();
        Map<String, TreeNode> treeNodesMap = new HashMap<>(16);
        // Without a tree name the left tab decides between org and template trees; a given tree
        // name (callers pass only the catalog tree) uses the catalog map.
        if (StringUtils.isEmpty(treeName)) {
            if ("orgtab".equals(currentTab)) {
                treeNodesMap = getOrgTreeNodesCacheMap();
                if (treeNodesMap == null || treeNodesMap.size() == 0) {
                    return;
                }
                treeName = "orgtree";
            } else if ("templatetab".equals(currentTab)) {
                treeNodesMap = getTemplateTreeNodesCacheMap();
                if (treeNodesMap == null || treeNodesMap.size() == 0) {
                    return;
                }
                treeName = "templatetree";
            }

        } else {
            treeNodesMap = getTemplateCataLogTreeNodeCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                return;
            }
        }
        String searchResultCache = pageCache.get(treeName + "search_result");
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            // Moving past either end returns null and a tip says which end was reached.
            TreeNode next = result.next(i);
            TreeView tree = this.getControl(treeName);
            if (next == null) {
                if (i > 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前选中的是最后一条内容。", "TemplateUserPermPlugin_6", "epm-eb-formplugin"));
                } else {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前选中的是第一条内容。", "TemplateUserPermPlugin_7", "epm-eb-formplugin"));
                }
            } else {
                String rootNodeCache = this.getPageCache().get(treeName);
                if (rootNodeCache != null) {
                    TreeNode root = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
                    expandSearchTreeNode(tree, root, treeName, next, treeNodesMap, memberMap);
                    tree.focusNode(next);
                }
                if (StringUtils.equals("templatecatalogtree", treeName)) {
                    cacheTemplateEntityId(next.getId());
                }
                searchRenderReportList();

                // The moved result is stored back so the next step continues from here.
                pageCache.put(treeName + "search_result", ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先搜索需要的内容。", "TemplateUserPermPlugin_8", "epm-eb-formplugin"));
        }
    }

    /**
     * 弹出模型选择面板
     */
    private void showModelForm() {
        // Single-select model list in a 960 by 580 modal; filters come from the model field and
        // the answer returns under modelclick.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        addSpecialParam(listShowParameter);
        listShowParameter.setSelectedRow(this.getModelId());
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 刷新报表任务列表
     */
    private void refreshReportList() {
        // Clearing both cached id sets before initPageData makes initTreeData recompute them;
        // trees are not rebuilt.
        clearCacheId();
        //重置勾选
        clearSelectCache();
        initPageData(false, false);
    }

    /**
     * 清除totalSelect缓存
     */
    private void clearSelectCache() {
        // Stored as empty text instead of removed; readers check isNotEmpty.
        getPageCache().put("totalSelect", "");
    }

    /**
     * 获取当前页签打开的树
     *
     * @return 当前页签
     */
    private String getCurrentTab() {
        // A cached currentTab wins over the tab control; the model switch callback sets it while
        // re-initialising.
        String currentTab = this.getPageCache().get("currentTab");
        if (StringUtils.isNotBlank(currentTab)) {
            return currentTab;
        }
        Tab lefttab = this.getControl("lefttab");
        return lefttab.getCurrentTab();
    }

    /**
     * 获取当前聚焦的树节点id
     *
     * @return 当前聚焦节点id
     */
    private String getFocusNodeId() {
        // Focus comes from the org or template tree depending on the tab; the catalog tree's focus
        // is never returned here.
        String currentTab = getCurrentTab();
        if ("orgtab".equals(currentTab)) {
            TreeView orgTree = this.getControl("orgtree");
            Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
            if (focusNode != null && focusNode.size() != 0) {
                return focusNode.get("id").toString();
            }
            return "";
        } else if ("templatetab".equals(currentTab)) {
            TreeView templateTree = this.getControl("templatetree");
            Map<String, Object> focusNode = templateTree.getTreeState().getFocusNode();
            if (focusNode != null && focusNode.size() != 0) {
                return focusNode.get("id").toString();
            }
            return "";
        }
        return "";
    }

    /**
     * 绑定值被F7修改后监听
     *
     * @param listener 需要绑定的监听器
     * @param keys 需要绑定的字段标识
     */
    private void addAfterF7SelectListener(AfterF7SelectListener listener, String... keys) {
        // Attaches the listener to each named F7 present in this view; absent controls are
        // skipped.
        IFormView iFormView = this.getView();
        if (iFormView != null) {
            for (String key : keys) {
                BasedataEdit basedataEdit = (BasedataEdit) iFormView.getControl(key);
                if (basedataEdit != null) {
                    basedataEdit.addAfterF7SelectListener(listener);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Wires listeners for the list toolbar, report toolbar, filter F7s, trees, search boxes
        // and both tab controls; report F7 keys from BgTaskConstant get the before-F7 hook so
        // beforeF7Select can route them.
        super.registerListener(e);
        this.addClickListeners("modelswitch", "btn_export_data", "treepanelswitchrpt", "btn_refresh",
            "btn_batchcommit", "btn_batchopen", "searchbefore", "searchnext", "tsearchbefore", "tsearchnext",
            "searchbefore1", "searchnext1");
        this.addItemClickListeners("toolbarap", "toolbaraprpt", "btn_export_data", "floatmenuap");
        this.addF7SelectListener(this, "year", "datatype", "version", "schemecondition");
        this.addAfterF7SelectListener(this, "year", "datatype", "version", "schemecondition");

        Tab lefttab = this.getControl("lefttab");
        lefttab.addTabSelectListener(this);
        // Org commit is a label control and takes a plain click listener.
        Label label = (Label) this.getView().getControl("orgcommit");
        label.addClickListener(this);

        //树节点的单击事件

        //模板树
        TreeView templateTreeView = this.getControl("templatetree");

        //组织树
        TreeView orgTreeView = this.getControl("orgtree");
        TreeView catalogView = this.getControl("templatecatalogtree");

        templateTreeView.addTreeNodeClickListener(this);
        orgTreeView.addTreeNodeClickListener(this);
        catalogView.addTreeNodeClickListener(this);

        // 搜索框回车监听
        Search search = this.getControl("searchap");
        search.addEnterListener(this);

        Search templateSearch = this.getControl("tsearchap");
        if (templateSearch != null) {
            templateSearch.addEnterListener(this);
        }

        Search temSearch = this.getControl("searchap1");
        if (temSearch != null) {
            temSearch.addEnterListener(this);
        }

        Tab reporttab = this.getControl("reporttab");
        if (reporttab != null) {
            // Report tab switches reuse tabSelected through a method reference.
            reporttab.addTabSelectListener(this::tabSelected);
        }

        // 绑定根据条件F7选择的参数事件
        for (String key : BgTaskConstant.getInstance().getF7Keys()) {
            BasedataEdit basedataEdit_eb = (BasedataEdit) this.getView().getControl(key);
            if (basedataEdit_eb != null) {
                basedataEdit_eb.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void initialize() {
        // The report plugin is recreated on each request from the cached report type.
        super.initialize();
        initReportPlugin(this.getPageCache().get("current_rpt_type"));
        // Registering the grid key lets onGetControl replace it with MyEntryGridControl.
        this.getView().addCustomControls(new String[] {"billlist_entity"});
        FilterContainer fc = (FilterContainer) this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();
            // The filter container filters eb_reportprocess fields; search clicks and F7 opening
            // go to this plugin.
            fc.setBillFormId("eb_reportprocess");
            fc.addFilterContainerInitListener(this);
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
        }
        // Records this plugin's class name in the page cache under thisPluginNameKey.
        this.getPageCache().put("thisPluginNameKey", this.getClass().getName());
    }

    @Override
    public void initReportPlugin(String reporttype) {
        // EBFIX gets the fixed report plugin, DYNAMIC the dynamic one; any other or missing type
        // leaves the field as it was.
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {
            abstractReportPlugin = new FixReportProcess(this);
        } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
            abstractReportPlugin = new DynamicReportProcess(this);
        }
        if (abstractReportPlugin != null) {
            abstractReportPlugin.setView(this.getView());
            abstractReportPlugin.initialize();
            // The plugin receives the open report's id and the scheme assignment cached when the
            // tab was loaded.
            abstractReportPlugin.setProcessId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
            abstractReportPlugin.setTaskProcessId(IDUtils.toLong(this.getPageCache().get("current_processid")));
            abstractReportPlugin.setProcessType(ProcessTypeEnum.REPORT.getNumber());
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String key = e.getKey();
        // The list grid is replaced with the custom paging grid, configured with the filter cache
        // id and the selected scheme.
        if (StringUtils.equals(key, "billlist_entity")) {
            MyEntryGridControl entryGrid = new MyEntryGridControl();
            entryGrid.setView(getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            entryGrid.addHyperClickListener(this);
            entryGrid.setSplitPage(true);
            entryGrid.setCacheId(this.getFilterListCacheId());
            entryGrid.setSchemeObj(this.getSchemeObj());
            entryGrid.addDataBindListener(this);
            // 分录行勾选事件
            entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
                @Override
                public void selectRowsChange(SelectRowsEvent evt) {
                    List<Integer> newRows = evt.getNewRows();
                    List<Integer> oldRows = evt.getOldRows();
                    // 清除取消勾选的任务
                    clearOldSelectIds(oldRows);
                    // 缓存勾选中的任务ids
                    cacheSelectIds(newRows);
                }
            });
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                oldGrid = this.findControl(key);
            }
            // Column items of the original grid are copied so the replacement shows the same
            // columns.
            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
            }
            e.setControl(entryGrid);
        } else if (e.getKey().startsWith("formult`") || e.getKey().startsWith("showpath-name")
            || e.getKey().startsWith("cellf7")) {
            // Multi-value, path-name and cell F7 controls of the spreadsheet are built by the
            // report plugin.
            this.getReportProcessPlugin().onGetControl(e);
        }
    }

    /**
     * 清除取消勾选的任务
     * 
     * @param oldRows 取消的勾选
     */
    private void clearOldSelectIds(List<Integer> oldRows) {
        // Acts only when something was ticked before; a row ticked before and after the change is
        // removed here and added back by cacheSelectIds.
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        if (StringUtils.isNotEmpty(totalSelect)) {
            Set<Long> totalIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
            Set<Long> needRemoveIds = new HashSet<>(oldRows.size());
            for (Integer row : oldRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", row);
                if (entryRowEntity != null) {
                    needRemoveIds.add(entryRowEntity.getLong("process.id"));
                }
            }
            totalIds.removeAll(needRemoveIds);
            this.getView().getPageCache().put("totalSelect", SerializationUtils.serializeToBase64(totalIds));
        }
    }

    /**
     * 缓存勾选中的任务ids
     * 
     * @param rows
     */
    private void cacheSelectIds(List<Integer> rows) {
        // Ids of the given rows on the current page are added to the accumulated set, which is
        // written back base64-serialized.
        Set<Long> ids = new HashSet<>(rows.size());
        for (Integer row : rows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", row);
            if (entryRowEntity != null) {
                ids.add(entryRowEntity.getLong("process.id"));
            }
        }
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        Set<Long> totalIds = new HashSet<>(16);
        if(StringUtils.isNotEmpty(totalSelect)) {
            totalIds = (Set<Long>)SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        totalIds.addAll(ids);
        this.getView().getPageCache().put("totalSelect", SerializationUtils.serializeToBase64(totalIds));
    }
    

    private Control findControl(String key) {
        // Searches the whole form tree for a control by key when the event supplied none.
        FormRoot root = (FormRoot) this.getView().getRootControl();
        return findControl(key, root.getItems());
    }

    /**
     * Depth-first search through containers; the first control with the key wins, null when there
     * is none.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            } else if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    /**
     * Sets up the page for its entry mode: approval bill, relation graph, examine check report or
     * normal. Each mode caches model and filter sources as needed, then template quotes are
     * upgraded and initPageData builds trees and list.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object modeIdObj = customParams.get("model");
        Object billProcessIdObj = customParams.get("BILL_PROCESSID");
        Object billOrgIdObj = customParams.get("BILL_ORGID");
        Object schemeId = customParams.get("source");
        Object status = customParams.get("status");
        // A status parameter is kept for filterContainerInit, which applies it once as the default
        // status filter.
        if(status != null) {
            this.getPageCache().put("status", String.valueOf(status));
        }
        // 如果从通知单据跳转过来的
        if (isApproveBill()) {
            // All four bill parameters are needed; missing ones stop the set-up after a tip.
            if (modeIdObj == null || billProcessIdObj == null || billOrgIdObj == null || schemeId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("审批单据参数不正确。", "ReportPreparationListPlugin_1",
                    "epm-eb-formplugin"));
                return;
            }

            // 从通知单据过来 从消息中心三个节点根据审核状态隐藏部分信息，单据则不需要
            if ("1".equals(getApproveBill())) {
                // approveBill "1" enters as APPROVE; any other value enters as MSGAPPROVE, which
                // also locks the filters and hides the toolbar and template tab.
                cacheEnterPageFrom(EnterPageFromEnum.APPROVE);
            } else {
                cacheEnterPageFrom(EnterPageFromEnum.MSGAPPROVE);
                // 控制筛选器
                this.getView().setEnable(false, "year", "version", "datatype", "schemecondition");
                this.getView().setVisible(false, "toolbarap", "templatetab");
            }
            // 隐藏看不到的按钮
            this.getView().setVisible(false, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");

            this.getPageCache().put("modelid", modeIdObj.toString());
            this.getPageCache().put("source", schemeId.toString());
            // BILL_PROCESSID holds the JSON list of report process ids that
            // getRptProcessIdListFromApprove reads.
            this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
            this.getPageCache().put("BILL_ORGID", billOrgIdObj.toString());

            // 初始化模型
            initModel();
            // Filters come from the bill's first report process and the cached source scheme.
            initSearchValueFromApprove();
            String curAuditNodeName = this.getCurAuditNodeName();
            if (StringUtils.isNotEmpty(curAuditNodeName)) {
                this.getPageCache().put("curAuditNodeName", curAuditNodeName);
            }
        }
        // 从关系图跳转过来时也要控制界面
        else if (isFromRelationGraph()) {

            // Relation-graph entry locks filters like the message entry but caches no entry
            // source.
            this.getView().setEnable(false, "year", "version", "datatype", "schemecondition");
            this.getView().setVisible(false, "toolbarap", "templatetab");
            // 隐藏看不到的按钮
            this.getView().setVisible(false, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");

            this.getPageCache().put("modelid", modeIdObj.toString());
            this.getPageCache().put("source", schemeId.toString());
            this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
            this.getPageCache().put("BILL_ORGID", billOrgIdObj.toString());

            // 初始化模型
            initModel();
            initSearchValueFromApprove();

        }
        // 从校验报告进入，不需要控制界面
        else if (isFromExamineCheckReport()) {

        } else {
            // 显示看不到的按钮
            this.getView().setVisible(true, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");
            // 置来源页面为普通进入方式
            cacheEnterPageFrom(EnterPageFromEnum.NORMAL);
            // Normal entry: model from the cache or the user's stored choice, filters from the
            // default assignment, the stored selection or the newest assignment.
            initModel();
            initSearchValue();
        }
        // Runs in every mode, examine check entry included, before the page data is built.
        new QuoteTemplateUpgradeService().upgradeTemplateQuote(this.getModelId());
        initPageData(true, true);
        if (isApproveBill()) {
            // Approval pages hide the exit item.
            setItemvisible(false, "exit");
        }
        setVisible();

    }

    private void setVisible() {
        if (isApproveBill()) {
            // Approval pages show batch import; the scheme field is always hidden.
            this.getView().setVisible(true, "btn_batch_import_data");
        }
        this.getView().setVisible(false, "scheme");
    }

    /**
     * Model id from the page cache, else from the user's stored selection, which is then cached.
     * An empty id opens a tip page whose close callback (closeTip) closes this page, and 0 is
     * returned.
     */
    @Override
    public Long getModelId() {
        String modelidStr = this.getPageCache().get("modelid");
        if(StringUtils.isNotEmpty(modelidStr)){
            Long modelId = IDUtils.toLong(modelidStr);
            if(IDUtils.isEmptyLong(modelId)) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
                ExecuteAnalyseUtil.getInstance().openTipPage(
                        ResManager.loadKDString("请先选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin"), this.getView(),
                        closeCallBack);
                return 0L;
            }else {
                return modelId;
            }
        }else {
            Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
            if(IDUtils.isEmptyLong(modelId)){
                CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
                ExecuteAnalyseUtil.getInstance().openTipPage(
                        ResManager.loadKDString("请先选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin"), this.getView(),
                        closeCallBack);
                return 0L;
            }else {
                this.getPageCache().put("modelid", modelId + "");
                return modelId;
            }
        }
    }

    /**
     * 刷新按钮事件
     */
    @Override
    public void clickRefresh() {
        // Refresh is handled the same way as a workflow status change.
        this.workFlowStatusChanged();
    }

    @Override
    public void workFlowStatusChanged() {
        // Reloads the list, then reloads the open report when the report panel control exists.
        this.refreshReportList();

        //判断右侧模板分录是否存在
        Boolean reportpanelexit = this.reportPanelIsVisible();
        if (reportpanelexit) {
            // 刷新右侧本分录
            this.itemClick(new ItemClickEvent(this, "refresh", ""));
        }

    }

    /**
     * Filter for organisation F7s of the open report: the model, and when the template defines an
     * org range, the current org or any org whose number is in that range. Returns null when no
     * org or template is open.
     */
    @Override
    public QFilter setEntityFilter() {
        Long current_org = IDUtils.toLong(this.getPageCache().get("current_org"));
        Long templateId = IDUtils.toLong(this.getPageCache().get("current_rpt"));
        Long schemeAssignId = IDUtils.toLong(this.getPageCache().get("current_processid"));
        QFilter qFilter = null;
        if (IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId)) {
            qFilter = new QFilter("model", "=", this.getModelId());

            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(this.getModelId(), templateId, schemeAssignId, ProcessTypeEnum.REPORT);
            if (CollectionUtils.isNotEmpty(tmplOrgs)) {
                QFilter orgFilter = new QFilter("id", "=", current_org).or(new QFilter("number", "in", tmplOrgs));
                qFilter = qFilter.and(orgFilter);
            }
        }
        return qFilter;
    }

    @Override
    public AbstractReportPlugin getReportProcessPlugin() {
        // Recreated when missing or when the cached report type asks for the other plugin class.
        if (abstractReportPlugin == null || !matchPluginType(abstractReportPlugin)) {
            initReportPlugin(this.getPageCache().get("current_rpt_type"));
        }
        return abstractReportPlugin;
    }

    /**
     * True when there is nothing to compare or the type is unknown; false only when the cached
     * type is DYNAMIC or EBFIX and the plugin is of the other class.
     */
    private boolean matchPluginType(final AbstractReportPlugin plugin) {
        String rpt_type = null;
        if (plugin == null || (rpt_type = this.getPageCache().get("current_rpt_type")) == null) {
            return true;
        }
        if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)) {
            return plugin instanceof DynamicReportProcess;
        } else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)) {
            return plugin instanceof FixReportProcess;
        } else {
            return true;
        }
    }

    private void cacheEnterPageFrom(EnterPageFromEnum enterPageFromEnum) {
        // Stores the entry source's code under enterPageFrom.
        this.getPageCache().put("enterPageFrom", enterPageFromEnum.getCode());
    }

    /**
     * Fills the two id sets the page is built from. Normal entry needs an assignment of the
     * selected scheme, period, version and data type; the helper then yields the scheme's
     * entities, and the templates of those entities while filling entityIdQuoteInTemplate.
     * Approval and relation-graph entry take both sets from the bill's report processes.
     */
    public void initTreeData() {

        if (!isApproveBill() && !isFromRelationGraph()) {
            // 1 查询当前所有单位
            Boolean assigned = this.checkSchemeAssign();
            // No assignment: the sets stay empty (initPageData cleared them), so trees and grid
            // come out empty.
            if (!assigned) {
                return;
            }

            ReportPreparationListHelper reportPreparationListHelper = this.getReportPreparationListHelper();
            Long modelId = this.getModelId();
            Long schemeId = this.getSchemeId();
            Long dataSetId = this.getSchemeBizRange();
            Long entityViewId = this.getSchemeOrgViewId();
            Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId, schemeId, dataSetId, entityViewId);


            // 2 查询所有单位下的所有模板
            if (entityIdQuoteInTemplate == null) {
                // Created once and handed to the helper, which fills it.
                entityIdQuoteInTemplate = new HashMap<>(16);

            }
            Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(modelId, schemeId, entityViewId, entityTreeIdSet, entityIdQuoteInTemplate);
            //缓存2集合

            this.getReportPreparationListLocal().setEntityIdSet(entityTreeIdSet);
            this.getReportPreparationListLocal().setTemplateIdSet(templateTreeIdSet);
        } else {
            List<ReportProcess> reportProcessFromApprove = getReportProcessFromApprove(null);
            Set<Long> entityIdFromApprove = new HashSet<>(16);
            Set<Long> templateIdFromApprove = new HashSet<>(16);
            for (ReportProcess reportProcess : reportProcessFromApprove) {
                entityIdFromApprove.add(reportProcess.getEntityId());
                templateIdFromApprove.add(reportProcess.getTemplateId());
            }
            this.getReportPreparationListLocal().setEntityIdSet(entityIdFromApprove);
            this.getReportPreparationListLocal().setTemplateIdSet(templateIdFromApprove);
        }
    }


    /**
     * Counts scheme entities inside the focused org's full subtree (RangeEnum.ALL), e.g. subtree
     * {1,2,3,4} and scheme entities {2,4,9} give 2.
     */
    private Integer getCurrentEntityCount() {
        long leftCurrentEntityId = this.getLeftCurrentEntityId();
        Set<Long> currentEntityAllRange = this.getReportPreparationListHelper().parseEntityRangeIdSet(getModelCacheHelper(), getSchemeOrgViewId(), leftCurrentEntityId, RangeEnum.ALL.getIndex());
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();
        int count = 0;
        for (Long entityId : currentEntityAllRange) {
            if (entityIdSet.contains(entityId)) {
                count++;
            }
        }
        return count;
    }

    private void buildLeftTree() {
        // Builds only the tree of the current left tab.
        if (StringUtils.equals("orgtab", this.getCurrentTab())) {
            buildOrgTree();
        } else {
            buildTemplateTree();
        }
    }


    public ReportPreparationListPlugin() {
    }

    /**
     * Lets the plugin run against a given view, model and page cache; the overridden getters below
     * use them.
     */
    public ReportPreparationListPlugin(IFormView formView, IDataModel dataModel, IPageCache pageCache) {
        this.formView = formView;
        this.dataModel = dataModel;
        this.pageCache = pageCache;
    }

    @Override
    public IPageCache getPageCache() {
        if (pageCache != null) {
            return pageCache;
        }
        return super.getPageCache();
    }

    @Override
    protected IDataModel getModel() {
        if (dataModel != null) {
            return dataModel;
        }
        return super.getModel();
    }

    @Override
    public IFormView getView() {
        if (formView != null) {
            return formView;
        }
        return super.getView();
    }

    public List<ReportProcess> getCurrentEntityAllReportProcessList() {
        Set<Long> templateIds = this.getReportPreparationListLocal().getTemplateIdSet();
        // Asks the helper for every report process of the focused organisation under the current
        // filters and the scheme's templates.
        List<ReportProcess> currentEntityAllReportProcess = this.getReportPreparationListHelper().getCurrentEntityAllReportProcess(
                getModelId(), getPeriodId(), getDataTypeId(), getVersionId(),
                this.getModelCacheHelper(), getSchemeOrgViewId(),
                getSchemeId(), getLeftCurrentEntityId(), templateIds
        );
        return currentEntityAllReportProcess;
    }

    /**
     * Returns the report-process ids of one grid page and sets the total row count. After its
     * guards it decides which entities and templates the focused left node stands for, then pages
     * either through the database (normal entry) or through the bill's report processes in memory.
     * Any missing input, such as range map, model, period, data type, version, id sets, model
     * cache or catalog focus, yields an empty page.
     */
    public List<Long> initReportProcessList(int startPage, int pageSize) {

        List<Long> reportProcessIdByPage = new ArrayList<Long>(16);

        // Filter container conditions, or null when none are set.
        QFilter qFilter = this.filterReportProcessListByFilter();
        Long modelId = getModelId();
        Long templateId;
        // Templates referenced in page dimensions, used by each row's permission check.
        Set<Long> quoteTemplateIdSetInPageDim = this.getReportPreparationListHelper().getQuoteTemplateIdSetInPageDim(this.getModelCacheHelper(), modelId);

        Map<Long, Set<Object>> templateEntityRangeMap = this.getTemplateEntityPermHelper().getTemplateEntityRangeMap(getSchemeId());
        Long reportProcessId;
        // A null range map means no rows at all.
        if (templateEntityRangeMap == null) {
            return reportProcessIdByPage;
        }
        Long periodId = this.getPeriodId();
        Long dataTypeId = this.getDataTypeId();
        Long versionId = this.getVersionId();
        if (IDUtils.isEmptyLong(modelId)) {
            return reportProcessIdByPage;
        }
        if (IDUtils.isEmptyLong(periodId) || IDUtils.isEmptyLong(dataTypeId) || IDUtils.isEmptyLong(versionId)) {
            return reportProcessIdByPage;
        }
        Set<Long> templateIdSet = this.getReportPreparationListLocal().getTemplateIdSet();
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();
        if (CollectionUtils.isEmpty(templateIdSet) || CollectionUtils.isEmpty(entityIdSet)) {
            return reportProcessIdByPage;
        }
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        if (modelCacheHelper == null) {
            return reportProcessIdByPage;
        }
        String currentTab = this.getCurrentTab();
        Set<Long> filterTemplateIds;
        Set<Long> filterEntityIds;

        // Left-node ids cached by searchRenderReportList; recomputed below on the org tab when
        // empty.
        Set<Long> currentLeftEntityIds = this.getReportPreparationListLocalSmall().getCurrentLeftEntityIds();
        if ("orgtab".equals(currentTab)) {
            // 按单位
            if (CollectionUtils.isEmpty(currentLeftEntityIds)) {
                // Computed here and set on the in-memory object; it reaches the page cache only
                // when a setter call follows, as at the end of initPageData.
                Boolean isAllNode = this.getOrgAllChildChkValue();
                currentLeftEntityIds = new HashSet<Long>(getLeftTreeNodeIds(isAllNode));
                this.getReportPreparationListLocalSmall().setCurrentLeftEntityIds(currentLeftEntityIds);
            }
            // A focused node without organisations gives an empty page.
            if (CollectionUtils.isEmpty(currentLeftEntityIds)) {
                return reportProcessIdByPage;
            }
            filterEntityIds = currentLeftEntityIds;
            filterTemplateIds = new HashSet<Long>(16);
            filterTemplateIds.addAll(templateIdSet);

            // The org view is also narrowed by the catalog tree's focus; without a catalog focus
            // nothing is listed.
            TreeView orgTree = this.getControl("templatecatalogtree");
            Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
            if (focusNode == null || focusNode.size() == 0) {
                return reportProcessIdByPage;
            }
            String id = String.valueOf(focusNode.get("id"));
            // Recomputes the catalog's template set on every call, so the narrowing always matches
            // the catalog focus.
            cacheTemplateEntityId(id);

            String templateEntityIdStr = this.getPageCache().get("templateEntityIds");

            if(StringUtils.isNotEmpty(templateEntityIdStr)){
                // 根据当前左侧选中的单位找到关联的报表
                Set<Long> ids = SerializationUtils.deSerializeFromBase64(templateEntityIdStr);
                // Keeps only scheme templates inside the focused catalog; for the root catalog the
                // entry is removed and all templates stay.
                filterTemplateIds = filterTemplateIds.stream().filter(ids::contains).collect(Collectors.toSet());
            }
        } else {

            // 按模板
            filterEntityIds = currentLeftEntityIds;
            // Template view: the focused template-tree node and its descendants give the template
            // ids.
            filterTemplateIds = new HashSet<Long>(getLeftTreeNodeIds(false));
            if (CollectionUtils.isEmpty(filterTemplateIds)) {
                return reportProcessIdByPage;
            }

            if (CollectionUtils.isEmpty(filterEntityIds)) {
                filterEntityIds = new HashSet<Long>(16);
            }
            // Every scheme entity is added to any cached left-node entities.
            filterEntityIds.addAll(entityIdSet);
        }

        if (!isApproveBill() && !isFromRelationGraph()) {
            // Normal entry queries the database page by page.
            reportProcessIdByPage = getReportProcessIdListByPage(modelId, periodId, versionId, dataTypeId, startPage, pageSize, filterEntityIds, filterTemplateIds, qFilter, templateEntityRangeMap, quoteTemplateIdSetInPageDim);
        } else {
            int totalRowCount = 0;
            Map<Long, List<Map<String, Long>>> entityRowMap = new LinkedHashMap<>(16);
            List<ReportProcess> reportProcessFromApprove = getReportProcessFromApprove(qFilter);
            for (ReportProcess rp : reportProcessFromApprove) {
                Long entityId = rp.getEntityId();
                templateId = rp.getTemplateId();
                reportProcessId = rp.getId();
                // Bill rows count only when both their entity and their template pass the filters;
                // they are grouped per entity in bill order.
                if (filterEntityIds.contains(rp.getEntityId()) && filterTemplateIds.contains(templateId)) {
                    List<Map<String, Long>> entityMapList = entityRowMap.computeIfAbsent(entityId, t -> new ArrayList<>(16));
                    Map<String, Long> stringLongMap = new LinkedHashMap<>(16);
                    stringLongMap.put("id", reportProcessId);
                    stringLongMap.put("template", templateId);
                    entityMapList.add(stringLongMap);
                    totalRowCount++;
                }
            }
            this.getReportPreparationListLocalSmall().setTotalRowCount(totalRowCount);

            if (entityIdQuoteInTemplate == null || entityIdQuoteInTemplate.size() == 0) {
                // Computed on first need and kept in the field.
                entityIdQuoteInTemplate = this.getReportPreparationListHelper().entityIdQuoteInTemplate(filterTemplateIds, modelCacheHelper, getSchemeId(), getSchemeOrgViewId(), modelId);
            }

            reportProcessIdByPage = this.getOrgTabReportProcessIdListByPage(startPage, pageSize, filterEntityIds, entityRowMap, templateEntityRangeMap, quoteTemplateIdSetInPageDim, entityIdQuoteInTemplate);

        }


        return reportProcessIdByPage;
    }

    /**
     * Queries id, entity and template of report processes for the model, period, version and data
     * type, narrowed to the given templates, entities and extra filter, ordered by template number
     * ascending. An empty set adds no condition for its column.
     */
    private List<Long[]> queryReportProcessList(Long modelId, Long periodId, Long versionId, Long dataTypeId,
                                                Set<Long> filterTemplateIds, Set<Long> filterEntityIds, QFilter qFilter) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("period", "=", periodId);
        filter.and("version", "=", versionId);
        filter.and("datatype", "=", dataTypeId);
        if (CollectionUtils.isNotEmpty(filterTemplateIds)) {
            // A single id uses equality instead of in.
            if (filterTemplateIds.size() == 1) {
                List<Long> temp = new ArrayList<>(filterTemplateIds);
                filter.and("template", "=", temp.get(0));
            } else {
                filter.and("template", "in", filterTemplateIds);
            }
        }
        if (CollectionUtils.isNotEmpty(filterEntityIds)) {
            if (filterEntityIds.size() == 1) {
                List<Long> temp = new ArrayList<>(filterEntityIds);
                filter.and("entity", "=", temp.get(0));
            } else {
                filter.and("entity", "in", filterEntityIds);
            }
        }
        if (qFilter != null) {
            filter.and(qFilter);
        }

        List<Long[]> ids = new LinkedList<>();

        // The DataSet is closed by try-with-resources; rows become [id, entity, template] arrays.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryReportProcessList", "eb_reportprocess", "id, entity, template",
                filter.toArray(), "template.number asc")) {
            if (ds != null) {
                ds.forEach(row -> ids.add(new Long[]{row.getLong(0), row.getLong(1), row.getLong(2)}));
            }
        }

        return ids;
    }

    /**
     * Splits entity ids into query parts: fewer than 2100 ids stay in one part, larger lists are
     * cut into parts of 2000, e.g. 2099 ids give one part and 4500 give 2000, 2000 and 500.
     */
    private List<List<Long>> divideCollectionToPart(List<Long> entitySortIds) {
        int countInPart = 0;
        List<List<Long>> partList = new ArrayList<>(16);
        List<Long> part = new ArrayList<>(16);
        partList.add(part);
        if (entitySortIds.size() < 2100) {
            part.addAll(entitySortIds);
        } else {
            // 每组最多2000个
            int partSize = 2000;
            for (Long filterEntityId : entitySortIds) {
                if (countInPart < partSize) {
                    part.add(filterEntityId);
                } else {
                    // A full part starts a new one holding the current id; the count is then
                    // raised to 1 below.
                    countInPart = 0;
                    part = new ArrayList<Long>(16);
                    part.add(filterEntityId);
                    partList.add(part);
                }
                countInPart++;
            }
        }
        return partList;
    }

    /**
     * Fills one grid page for normal entry. Entities are split into parts (sorted by org order on
     * the org tab) and each part's report processes are queried; rows are counted in query order,
     * and each row's template and entity must pass canAddReportProcess, cached per pair. Parts
     * whose rows all fall before the page start are skipped without permission checks. The total
     * is set to entities times templates.
     */
    private List<Long> queryReportProcessByThreadPool(int startPage, int pageSize, Long modelId, Long periodId,
            Long versionId, Long dataTypeId, Set<Long> filterEntityIds, Set<Long> filterTemplateIds, QFilter qFilter,
            Map<Long, Set<Object>> templateEntityRangeMap, Set<Long> quoteTemplateIdSetInPageDim, boolean isEntityTab) {
        List<Long> reportProcessIdByPage = new ArrayList<>(16);
        if (entityIdQuoteInTemplate == null || entityIdQuoteInTemplate.size() == 0) {
            // The entity-template map is reused within this page cache for the same template set,
            // keyed by the set's hash code.
            String entityIdQuoteInTemplateStr = getPageCache().get("filterTemplateIds" + filterTemplateIds.hashCode());
            if (StringUtils.isNotEmpty(entityIdQuoteInTemplateStr)) {
                entityIdQuoteInTemplate = (Map<Long, Set<Long>>) SerializationUtils.deSerializeFromBase64(entityIdQuoteInTemplateStr);
            } else {
                entityIdQuoteInTemplate = getReportPreparationListHelper().entityIdQuoteInTemplate(filterTemplateIds, modelCacheHelper,
                        getSchemeId(), getSchemeOrgViewId(), modelId);
                getPageCache().put("filterTemplateIds" + filterTemplateIds.hashCode(), SerializationUtils.serializeToBase64(entityIdQuoteInTemplate));
            }
        }
        // 分成若干组，避免一次性查询太多数据
        List<List<Long>> partList;
        if (isEntityTab) {
            Map<Long, Integer> orgSeqOfDeep = getOrgSeqOfDeep();
            // Org order from getOrgSeqOfDeep; when either id has no position the comparator
            // returns -1.
            List<Long> entitySortIds = filterEntityIds.stream().sorted((o1, o2) -> {
                int seq = -1;
                Integer orgSeq1 = orgSeqOfDeep.get(o1);
                Integer orgSeq2 = orgSeqOfDeep.get(o2);
                if (orgSeq1 != null && orgSeq2 != null) {
                    seq = orgSeq1 - orgSeq2;
                }
                return seq;
            }).collect(Collectors.toList());
            partList = divideCollectionToPart(entitySortIds);
        } else {
            partList = divideCollectionToPart(new ArrayList<>(filterEntityIds));
        }

        Map<String, Boolean> canAddReportProcessMap = null;
        // Permission results per "templateId_entityId" key, e.g. "88_1001", kept in the page cache
        // as JSON across page turns and dropped by propertyChanged.
        String canAddReportProcessMapStr = getPageCache().get("canAddReportProcessMap");
        if (StringUtils.isNotEmpty(canAddReportProcessMapStr)) {
            canAddReportProcessMap = SerializationUtils.fromJsonString(canAddReportProcessMapStr, Map.class);
        } else {
            canAddReportProcessMap = new HashMap<>(16);
        }
        int canAddReportProcessMapSize = canAddReportProcessMap.size();

        int rowIndex = 0;
        // Zero-based first row of the page, e.g. page 3 with 20 rows per page gives 40.
        int startRowIndex = (startPage - 1) * pageSize;// 起始查询的行
        Map<String, List<Member>> entityRangeCache = new HashMap<>(16);// 主体成员范围缓存
        for (List<Long> longs : partList) {
            // Stop once the page is full.
            if (reportProcessIdByPage.size() == pageSize) {
                break;
            }
            Set<Long> entityIds = new HashSet<>(longs);
            // 1.查询所有%s_reportprocess
            List<Long[]> dynamicObjects = queryReportProcessList(modelId, periodId, versionId, dataTypeId, filterTemplateIds, entityIds, qFilter);
            rowIndex += dynamicObjects.size();
            // If the running count including this part stays below the page start, the whole part
            // is skipped; otherwise the count is rolled back and rows are counted one by one.
            if (rowIndex >= startRowIndex) {
                rowIndex -= dynamicObjects.size();
            } else {// 如果startRowIndex本轮不够则提前下一轮
                continue;
            }
            // 2.如果是主体视角，需要 deal orgtemp 数据;--- 不管是主体视角 还是模板视角
            if (isEntityTab) {
                // 2.1.根据缓存的主体顺序，这里按照主体 组装成list，方便后面分页获取
                Map<Long, List<Map<String, Long>>> entityListMap = new HashMap<>(16);
                // Groups the part's rows per entity, keeping template-number order within each
                // entity.
                for (Long[] ids : dynamicObjects) {// id,entity,template
                    long id = ids[0];
                    long entity = ids[1];
                    long template = ids[2];
                    List<Map<String, Long>> maps = entityListMap.computeIfAbsent(entity, t -> new ArrayList<>(16));
                    Map<String, Long> map = new HashMap<>(16);
                    map.put("id", id);
                    map.put("template", template);
                    maps.add(map);
                }
                // 2.2. 分页
                // 获取主体的顺序
                for (Long entityId : longs) {
                    if (reportProcessIdByPage.size() == pageSize) {
                        break;
                    }
                    // Entities are visited in the part's order, which is org order on the org tab.
                    List<Map<String, Long>> maps = entityListMap.get(entityId);
                    if (CollectionUtils.isEmpty(maps)) {
                        continue;
                    }
                    for (Map<String, Long> map : maps) {
                        if (reportProcessIdByPage.size() == pageSize) {
                            break;
                        }
                        long id = map.get("id");
                        long template = map.get("template");
                        // Permission is computed once per template and entity pair and then
                        // remembered.
                        Boolean canAddReportProcess = canAddReportProcessMap.computeIfAbsent(template + "_" + entityId, f -> getReportPreparationListHelper().canAddReportProcess(
                                templateEntityRangeMap, template,
                                entityId, quoteTemplateIdSetInPageDim,
                                entityIdQuoteInTemplate,
                                getModelCacheHelper(),
                                getSchemeOrgViewId(),
                                entityRangeCache));
                        if (canAddReportProcess) {
                            // Permitted rows before the page start are counted and skipped.
                            if (rowIndex < startRowIndex) {
                                rowIndex++;
                                continue;
                            }
                            reportProcessIdByPage.add(id);
                        }
                        // Every row, permitted or not, advances the running index.
                        rowIndex++;
                    }
                }
            } else {
                for (Long[] ids : dynamicObjects) {
                    if (reportProcessIdByPage.size() == pageSize) {
                        break;
                    }
                    long id = ids[0];
                    long entity = ids[1];
                    long template = ids[2];
                    Boolean canAddReportProcess = canAddReportProcessMap.computeIfAbsent(template + "_" + entity, f -> getReportPreparationListHelper().canAddReportProcess(
                            templateEntityRangeMap, template, entity,
                            quoteTemplateIdSetInPageDim, entityIdQuoteInTemplate,
                            getModelCacheHelper(),
                            getSchemeOrgViewId(),
                            entityRangeCache));
                    if (canAddReportProcess) {
                        if (rowIndex < startRowIndex) {
                            rowIndex++;
                            continue;
                        }
                        reportProcessIdByPage.add(id);
                    }
                    rowIndex++;
                }
            }
            try {
                // Zero-length sleep between parts; an interrupt is ignored.
                Thread.sleep(0);
            } catch (InterruptedException ignored) {
            }
        }
        // Writes the permission cache back only when new pairs were added.
        if (canAddReportProcessMapSize != canAddReportProcessMap.size()) {
            getPageCache().put("canAddReportProcessMap", SerializationUtils.toJsonString(canAddReportProcessMap));
        }
        // Total is entities times templates, e.g. 5 entities and 4 templates give 20.
        int totalRow = filterEntityIds.size() * filterTemplateIds.size();
        // 设置总数
        getReportPreparationListLocalSmall().setTotalRowCount(totalRow);
        return reportProcessIdByPage;
    }


    private List<Long> getReportProcessIdListByPage(Long modelId, Long periodId, Long versionId, Long dataTypeId, int startPage, int pageSize, Set<Long> filterEntityIds, Set<Long> filterTemplateIds, QFilter qFilter, Map<Long, Set<Object>> templateEntityRangeMap, Set<Long> quoteTemplateIdSetInPageDim) {
        // The org tab pages entity by entity in org order; the template tab keeps query order.
        if ("orgtab".equals(getCurrentTab())) {// 视角为主体
            return queryReportProcessByThreadPool(startPage, pageSize, modelId, periodId, versionId, dataTypeId, filterEntityIds, filterTemplateIds, qFilter, templateEntityRangeMap, quoteTemplateIdSetInPageDim, true);
        } else {
            return queryReportProcessByThreadPool(startPage, pageSize, modelId, periodId, versionId, dataTypeId, filterEntityIds, filterTemplateIds, qFilter, templateEntityRangeMap, quoteTemplateIdSetInPageDim, false);
        }
    }


    /**
     * 主体视角：分页获取
     *
     * @param startPage                   起始分页
     * @param pageSize                    每页行数
     * @param filterEntityIds             过滤后的主体
     * @param entityRowMap                Map<主体,List<Map<"id"/"template", 值>>>
     * @param templateEntityRangeMap      模板的主体范围
     * @param quoteTemplateIdSetInPageDim 页面维引用的模板
     * @param entityIdQuoteInTemplate     模板引用的主体
     * @return 当前页的报表流程ID
     */
    private List<Long> getOrgTabReportProcessIdListByPage(int startPage, int pageSize, Set<Long> filterEntityIds, Map<Long, List<Map<String, Long>>> entityRowMap, Map<Long, Set<Object>> templateEntityRangeMap, Set<Long> quoteTemplateIdSetInPageDim, Map<Long, Set<Long>> entityIdQuoteInTemplate) {
        List<Long> reportProcessIdByPage = new ArrayList<>(16);
        // Starts at -1 so the first row counted gets index 0.
        int rowIndex = -1;
        int startRowIndex = (startPage - 1) * pageSize;// 起始查询的行
        Map<Long, Integer> orgSeqOfDeep = getOrgSeqOfDeep();
        // 遍历主体
        List<Long> entitySortIds = filterEntityIds.stream().sorted((o1, o2) -> {
            int seq = -1;
            Integer orgSeq1 = orgSeqOfDeep.get(o1);
            Integer orgSeq2 = orgSeqOfDeep.get(o2);
            if (orgSeq1 != null && orgSeq2 != null) {
                seq = orgSeq1 - orgSeq2;
            }
            return seq;
        }).collect(Collectors.toList());
        // Member range lookups are shared by all rows of this call.
        Map<String, List<Member>> entityRangeCache = new HashMap<>(16);// 主体成员范围缓存
        for (Long entityId : entitySortIds) {
            List<Map<String, Long>> maps = entityRowMap.get(entityId);
            if (CollectionUtils.isEmpty(maps)) {
                continue;
            }
            if (reportProcessIdByPage.size() == pageSize) {
                break;
            }
            rowIndex += maps.size();
            if (rowIndex >= startRowIndex) {
                rowIndex -= maps.size();
            } else {// 如果startRowIndex本轮不够则提前下一轮
                continue;
            }
            for (Map<String, Long> map : maps) {
                Long fid = map.get("id");
                Long templateId = map.get("template");
                // Rows are indexed before the permission check, so rows that fail it still use up
                // positions.
                if (++rowIndex < startRowIndex) {
                    continue;
                }
                if (reportProcessIdByPage.size() == pageSize) {
                    break;
                }
                boolean canAddReportProcess = getReportPreparationListHelper().canAddReportProcess(
                        templateEntityRangeMap,
                        templateId,
                        entityId,
                        quoteTemplateIdSetInPageDim,
                        entityIdQuoteInTemplate,
                        getModelCacheHelper(),
                        getSchemeOrgViewId(),
                        entityRangeCache);
                if (canAddReportProcess) {
                    reportProcessIdByPage.add(fid);
                }
            }
        }
        entityRangeCache = null;
        return reportProcessIdByPage;
    }


    public ReportPreparationListLocalSmall getReportPreparationListLocalSmall() {
        if (reportPreparationListLocalSmall == null) {
            // Cached as JSON in the page cache's big-object store; a fresh object when none is
            // stored.
            String reportPreparation = getPageCache().getBigObject("reportPreparationListLocalSmall");
            if (StringUtils.isNotBlank(reportPreparation)) {
                reportPreparationListLocalSmall = SerializationUtils.fromJsonString(reportPreparation, ReportPreparationListLocalSmall.class);
            } else {
                reportPreparationListLocalSmall = new ReportPreparationListLocalSmall();
            }
        }
        return reportPreparationListLocalSmall;
    }

    public void setReportPreparationListLocalSmall(
            ReportPreparationListLocalSmall reportPreparationListLocalSmall) {
        this.reportPreparationListLocalSmall = reportPreparationListLocalSmall;
        // Null removes the stored copy; otherwise the object is written back, which is how changes
        // made to it survive between requests.
        if (reportPreparationListLocalSmall == null) {
            getPageCache().removeBigObject("reportPreparationListLocalSmall");
        } else {
            getPageCache().putBigObject("reportPreparationListLocalSmall",
                    SerializationUtils.toJsonString(reportPreparationListLocalSmall));
        }
    }

    public ReportPreparationListLocal getReportPreparationListLocal() {
        if (reportPreparationListLocal == null) {
            // Same lazy load as the small object, for the entity and template id sets.
            String reportPreparation = getPageCache().getBigObject("reportPreparationListLocal");
            if (StringUtils.isNotBlank(reportPreparation)) {
                reportPreparationListLocal = SerializationUtils
                        .fromJsonString(reportPreparation, ReportPreparationListLocal.class);
            } else {
                reportPreparationListLocal = new ReportPreparationListLocal();
            }
        }
        return reportPreparationListLocal;
    }

    public void setReportPreparationListLocal(
            ReportPreparationListLocal reportPreparationListLocal) {
        this.reportPreparationListLocal = reportPreparationListLocal;
        // Null removes the stored id sets; non-null overwrites them.
        if (reportPreparationListLocal == null) {
            getPageCache().removeBigObject("reportPreparationListLocal");
        } else {
            getPageCache().putBigObject("reportPreparationListLocal",
                    SerializationUtils.toJsonString(reportPreparationListLocal));
        }
    }

    private void initPageData(boolean reBuildTree, boolean reRebuildCatalogTree) {
        // 初始化操作
        clearPageCache();
        // Dropping both stored objects forces initTreeData to recompute the scheme's entity and
        // template sets and resets left-node ids and totals.
        setReportPreparationListLocal(null);
        setReportPreparationListLocalSmall(null);

        // Must run before the trees, since every tree builder reads the id sets it fills.
        initTreeData();

        if (reBuildTree) {
            buildLeftTree();
        }
        // The catalog tree is rebuilt only on the org tab and only when asked; the catalog list is
        // cached first.
        if (StringUtils.equals("orgtab", getCurrentTab()) && reRebuildCatalogTree) {
            cacheTemplateCataLog();
            buildTemplateCatalogTree();
        }
        // While the examine list panel is shown it is refreshed instead of the report grid.
        if (isShowExamineReportList()) {
            // 展示审阅列表面板
            showExamineReportListPanel(true);
            // 查询审阅列表数据
            treeNodeForExamineReport();
        } else {
            // 所有的报告数据
            renderRightList();
        }

        // 更新本地缓存
        ReportPreparationListLocal reportPreparationListLocal = getReportPreparationListLocal();
        // Writing both objects back stores what initTreeData and the render computed.
        setReportPreparationListLocal(reportPreparationListLocal);
        ReportPreparationListLocalSmall reportPreparationListLocalSmall = getReportPreparationListLocalSmall();
        setReportPreparationListLocalSmall(reportPreparationListLocalSmall);
    }

    private void clearPageCache() {
        // Forces the template tree and the all-catalog list to be rebuilt on their next use.
        getPageCache().remove("hasBuildTemplateTree");
        getPageCache().remove("allCatalog");
    }

    private void buildTemplateCatalogTree() {
        TreeView treeView = this.getControl("templatecatalogtree");
        // The serialized tree in the page cache is removed along with the view's nodes before
        // rebuilding.
        treeView.deleteAllNodes();
        deleteAllNodeInCache("templatecatalogtree");
        // 构建树
        TreeNode node = buildTemplateCataNodes();
        // The new root is updated, added, expanded and, at the end, focused.
        treeView.updateNode(node);
        treeView.addNode(node);
        treeView.expand(node.getId());
        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        cacheAllNode(node, treeNodesCache);
        this.setTemplateCataLogTreeNodeCacheMap(treeNodesCache);
        // Serialized tree read by cacheTemplateEntityId and the catalog search.
        getPageCache().put("templatecatalogtree", SerializationUtils.toJsonString(node));
        treeView.focusNode(node);
    }

    /**
     * 根据缓存的模板分类及其所有上级分类构建模板分类树
     *
     * @return 模板分类树根节点
     */
    private TreeNode buildTemplateCataNodes() {
        TreeView treeview = this.getControl("templatecatalogtree");
        TreeNode catalogRootNode = new TreeNode();
        // Fallback root returned when there are no templates, no catalogs or no buildable tree.
        catalogRootNode.setText(ResManager.loadKDString("模板分类", "ReportPreparationListPlugin_3", "epm-eb-formplugin", new Object[0]));
        Set<Long> templateIdSet = this.getReportPreparationListLocal().getTemplateIdSet();
        if (CollectionUtils.isEmpty(templateIdSet)) {
            return catalogRootNode;
        }
        IPageCache pageCache = getPageCache();
        String templatecatalogStr = pageCache.get("templatecatalog");
        // Catalog ids of the scheme's templates, computed now if initPageData did not.
        if (StringUtils.isEmpty(templatecatalogStr)) {
            cacheTemplateCataLog();
            templatecatalogStr = pageCache.get("templatecatalog");
        }
        if (StringUtils.isEmpty(templatecatalogStr)) {
            return catalogRootNode;
        }
        // 查询所有分类缓存
        String allCatalog = pageCache.get("allCatalog");
        if (StringUtils.isEmpty(allCatalog)) {
            allCatalog = cacheAllTemplateCatalog();
        }
        if (StringUtils.isEmpty(allCatalog)) {
            return catalogRootNode;
        }
        Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(templatecatalogStr);
        Map<Long, Map<String, Object>> allCatalogMap = (Map<Long, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(allCatalog);
        List<DynamicObject> dynamicObjects = new ArrayList<>(10);
        Set<Long> hasBuild = new HashSet<>(16);
        QFilter numberFilter = new QFilter("number", "=", "root");
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        // The model's root catalog (number root) is always part of the tree.
        DynamicObject root = BusinessDataServiceHelper.loadSingleFromCache("eb_templatecatalog", "id,name,number,parent,sequence,longnumber,level", new QFilter[]{numberFilter, modelFilter});
        dynamicObjects.add(root);
        for (Long id : ids) {
            // Each catalog and its ancestors are added once.
            findAllNeedBuildCatalog(id, allCatalogMap, hasBuild, dynamicObjects);
        }
        // 排序：层级排，再同级排序（目录排序号）
        List<DynamicObject> dynamicObjectList = new ArrayList<>(dynamicObjects);
        // Sorted by level, then by sequence within a level, e.g. levels 1, 2, 2 with sequences 5,
        // 2, 1 give the level-1 catalog first, then sequence 1, then sequence 2.
        dynamicObjectList.sort((o1, o2) -> {
            int level = o1.getInt("level") - o2.getInt("level");
            if (level == 0) {
                return o1.getInt("sequence") - o2.getInt("sequence");
            }
            return level;
        });
        TemplateCataLogTree childTree = TemplateCataLogTreeBuilder.getCommomTree(dynamicObjectList);
        if (childTree != null) {
            TreeModel treeModel = new TreeModel(childTree);
            return treeModel.buildEntryTree(treeview);
        }
        return catalogRootNode;
    }

    /**
     * 收集分类及其上级分类，已经构建的节点除外
     */
    private void findAllNeedBuildCatalog(Long id, Map<Long, Map<String, Object>> allCatalogMap, Set<Long> hasBuild, List<DynamicObject> dynamicObjects) {

        // Adds a catalog from the cached map and climbs to its parent until an already added id or
        // an id missing from the map, e.g. 30 with parent 20 with parent 10 whose parent is absent
        // adds 30, 20 and 10.
        Map<String, Object> map = allCatalogMap.get(id);
        // hasBuild.add returns false for an id already added, which ends that branch.
        if (map != null && hasBuild.add(id)) {
            DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("eb_templatecatalog"));
            dynamicObject.set("id", map.get("id"));
            dynamicObject.set("name", map.get("name"));
            dynamicObject.set("number", map.get("number"));
            Object parent = map.get("parent");
            dynamicObject.set("parent", parent);
            dynamicObject.set("sequence", map.get("sequence"));
            dynamicObject.set("longnumber", map.get("longnumber"));
            dynamicObject.set("level", map.get("level"));
            dynamicObjects.add(dynamicObject);
            if (!hasBuild.contains(IDUtils.toLong(parent))) {
                // 构建父级
                findAllNeedBuildCatalog(IDUtils.toLong(parent), allCatalogMap, hasBuild, dynamicObjects);
            }
        }
    }

    /**
     * Reads every catalog of the model into a map of id to its fields and caches it
     * base64-serialized under allCatalog; returns the same string.
     */
    private String cacheAllTemplateCatalog() {
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog", "id,name,number,parent,sequence,longnumber,level", new QFilter("model", "=", getModelId()).toArray());
        Map<Long, Map<String, Object>> allCatalogList = new HashMap<>(query.size());
        for (DynamicObject dynamicObject : query) {
            Map<String, Object> map = new HashMap<>(7);
            map.put("id", dynamicObject.get("id"));
            map.put("name", dynamicObject.get("name"));
            String number = dynamicObject.getString("number");
            map.put("number", number);
            map.put("parent", dynamicObject.get("parent"));
            map.put("sequence", dynamicObject.get("sequence"));
            map.put("longnumber", dynamicObject.get("longnumber"));
            map.put("level", dynamicObject.get("level"));
            allCatalogList.put(dynamicObject.getLong("id"), map);
        }
        String allCatalog = SerializationUtils.serializeToBase64(allCatalogList);
        getPageCache().put("allCatalog", allCatalog);
        return allCatalog;
    }

    private void initModel() {
        // Loads the model's id, number and name into the model field, then updates the labels and
        // examine button visibility.
        DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", this.getModelId(), "id,number,name");
        // 设置模型
        getModel().getDataEntity().set("model", modelObj);
        updateModelLabels();
        BgTaskExecuteHelper.hideExamineBtn(this.getView(), this.getModelId());
    }

    /**
     * Rebuilds the template tree from the scheme's templates, caches its nodes and serialized
     * form, and focuses a start node: catalog nodes are expanded in map order until the first node
     * without data; template nodes carry no data.
     */
    private void buildTemplateTree() {
        TreeView treeView = this.getControl("templatetree");
        treeView.deleteAllNodes();
        // Clears the serialized templatetree entry before rebuilding.
        this.deleteAllNodeInCache("templatetab");

        TreeNode catalogRootNode = buildTemplateNodes();
        if (catalogRootNode == null) {
            return;
        }
        treeView.updateNode(catalogRootNode);
        treeView.addNode(catalogRootNode);
        treeView.expand(catalogRootNode.getId());
        // Insertion order matters: cacheAllNode adds parents before children, so the loop below
        // reaches catalogs before their templates.
        Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        this.setTemplateTreeNodesCacheMap(treeNodeMap);
        this.getPageCache().put("templatetree", SerializationUtils.toJsonString(catalogRootNode));

        List<TreeNode> children = catalogRootNode.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {

                TreeNode value = entry.getValue();
                Object data = value.getData();
                if (data == null) {
                    //数据节点是第一个叶子节点
                    treeView.focusNode(value);
                    treeView.expand(value.getId());
                    break;
                }
                treeView.expand(value.getId());
            }
        } else {
            treeView.focusNode(catalogRootNode);
            treeView.expand(catalogRootNode.getId());
        }
        // Export and batch import need an organisation, so the template view disables them.
        if (this.getCurrentTab().equals("templatetab")) {
            this.getView().setEnable(false, "btn_export_data", "btn_batch_import_data");
            this.getView().setVisible(false, "btn_export_data", "btn_batch_import_data");
        }
    }

    /**
     * Rebuilds the template node map from the serialized tree; does nothing when none is cached.
     */
    private void rebuildTemplateTreeNodeCache() {
        String templateRootNodeStr = this.getPageCache().get("templatetree");
        if (StringUtils.isEmpty(templateRootNodeStr)) {
            return;
        }
        TreeNode catalogRootNode = SerializationUtils.fromJsonString(templateRootNodeStr, TreeNode.class);
        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        this.setTemplateTreeNodesCacheMap(treeNodeMap);
    }

    private void rebuildTemplateCataLogTreeNodeCache() {
        String templateRootNodeStr = this.getPageCache().get("templatecatalogtree");
        if (StringUtils.isEmpty(templateRootNodeStr)) {
            return;
        }
        TreeNode catalogRootNode = SerializationUtils.fromJsonString(templateRootNodeStr, TreeNode.class);
        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        this.setTemplateCataLogTreeNodeCacheMap(treeNodeMap);
    }

    /**
     * Builds the template tree: every catalog of the model as a node, the root catalog replacing
     * the helper's root, scheme templates under their catalogs (or the root when their catalog is
     * unknown), then catalogs with no template anywhere below them removed.
     */
    private TreeNode buildTemplateNodes() {
        ReportPreparationListHelper reportPreparationListHelper = getReportPreparationListHelper();
        Long modelId = this.getModelId();
        // Default root from the helper, replaced below by the root catalog when its id is empty.
        TreeNode catalogRootNode = reportPreparationListHelper.getTemplateRootNode(modelId);

        Set<Long> templateIdSet = this.getReportPreparationListLocal().getTemplateIdSet();
        if (templateIdSet.size() == 0) {
            return catalogRootNode;
        }

        Map<String, TreeNode> catalogMap = new HashMap<>(16);

        QFilter filter = new QFilter("model", "=", this.getModelId());
        // Ordered by level and sequence, so children are added in sequence order.
        DynamicObjectCollection templateCatalog = QueryServiceHelper.query("eb_templatecatalog",
                "id,name,number,parent", filter.toArray(), "level,sequence");
        if (templateCatalog == null) {
            return catalogRootNode;
        }

        for (DynamicObject catalogObjValue : templateCatalog) {
            Object catalogId = catalogObjValue.get("id");
            String parentId = catalogObjValue.getString("parent");
            String name = catalogObjValue.getString("name");

            TreeNode node = new TreeNode();
            node.setId(catalogId.toString());
            node.setText(name);
            node.setParentid(parentId);

            catalogMap.put(catalogId.toString(), node);
        }


        for (DynamicObject catalogObjValue : templateCatalog) {

            Object catalogId = catalogObjValue.get("id");
            String parentId = catalogObjValue.getString("parent");
            String number = catalogObjValue.getString("number");

            TreeNode node = catalogMap.get(catalogId.toString());
            Map<String, String> dataMap = new HashMap<>(16);
            dataMap.put("hasTemplate", "0");
            // Catalog nodes carry a hasTemplate marker, "0" until a template is attached; template
            // nodes carry no data.
            node.setData(dataMap);

            TreeNode parentNode = catalogMap.get(parentId);
            //根节点数据
            if (StringUtils.equals("root", number)
                    && StringUtils.equals("0", parentId)
                    && StringUtils.isEmpty(catalogRootNode.getId())) {

                // The root catalog (number root, parent "0") becomes the tree root.
                catalogRootNode = node;
                catalogRootNode.setParentid("");
            } else if (parentNode != null) {
                parentNode.addChild(node);
            }
        }

        QFilter filter1 = new QFilter("id", "in", templateIdSet);
        DynamicObjectCollection templateEntity = QueryServiceHelper.query("eb_templateentity",
                "id,name,number,templatecatalog", filter1.toArray(), "number");
        for (DynamicObject templateObj : templateEntity) {
            Object templateId = templateObj.get("id");
            String templatecatalog = templateObj.getString("templatecatalog");

            TreeNode node = new TreeNode();
            node.setId(templateId.toString());
            node.setText(templateObj.getString("name"));
            node.setParentid(templatecatalog);
            // Template number is kept as long number so searchTreeByNumber can match it.
            node.setLongNumber(templateObj.getString("number"));

            TreeNode catalogNode = catalogMap.get(templatecatalog);
            //模板没有目录,挂在根节点
            if (catalogNode == null) {
                catalogRootNode.addChild(node);
            } else {
                Map<String, String> data = (Map<String, String>) catalogNode.getData();
                data.put("hasTemplate", "1");
                catalogNode.addChild(node);
            }
        }
        List<TreeNode> needToDeleteNodes = new ArrayList<>(16);
        for (Map.Entry<String, TreeNode> catalogEntry : catalogMap.entrySet()) {
            TreeNode value = catalogEntry.getValue();
            // Runs the marker propagation from every catalog node.
            if (value.getData() == null) {
                continue;
            }
            //深度遍历,找到子节点才回填到父节点,否则后面需要删除
            templateCatalogNodeHasTemp(value, needToDeleteNodes);
        }
        for (TreeNode needToDeleteNode : needToDeleteNodes) {
            String id = needToDeleteNode.getId();
            catalogRootNode.getTreeNode(id, 20);
            // Deletes each empty catalog node from the root downwards.
            catalogRootNode.deleteChildNode(id);
        }

        return catalogRootNode;
    }

    /**
     * Post-order pass that marks a catalog as having templates when any child catalog has them,
     * and lists child catalogs without any for deletion; children are handled first so marks
     * bubble up, e.g. A containing B containing template C marks B and then A.
     */
    private void templateCatalogNodeHasTemp(TreeNode catalogNode, List<TreeNode> needToDeleteNodes) {
        if (catalogNode == null || CollectionUtils.isEmpty(catalogNode.getChildren())) {
            return;
        }
        List<TreeNode> children = catalogNode.getChildren();
        for (TreeNode child : children) {
            templateCatalogNodeHasTemp(child, needToDeleteNodes);
            Map<String, String> data = (Map<String, String>) child.getData();
            if (data == null) {
                //说明是模板
                continue;
            }
            String hasTemplate = data.get("hasTemplate");
            //有子节点或本身有模板的都不删
            if (StringUtils.equals("1", hasTemplate)) {
                Map<String, String> catalogData = (Map<String, String>) catalogNode.getData();
                catalogData.put("hasTemplate", "1");
            } else {
                //需要删除的节点
                needToDeleteNodes.add(child);
            }
        }
    }

    /**
     * Rebuilds the org tree, caches its nodes and serialized form, and focuses the first
     * organisation under the root; with no organisations, the root is focused and export and batch
     * import are disabled.
     */
    private void buildOrgTree() {
        TreeView orgTreeView = this.getControl("orgtree");
        orgTreeView.deleteAllNodes();
        this.deleteAllNodeInCache("orgtab");
        TreeNode node = buildOrgNodes();
        orgTreeView.updateNode(node);
        orgTreeView.addNode(node);
        orgTreeView.expand(node.getId());

        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        cacheAllNode(node, treeNodesCache);
        this.setOrgTreeNodesCacheMap(treeNodesCache);
        this.getPageCache().put("orgtree", SerializationUtils.toJsonString(node));
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            TreeNode treeNode = children.get(0);
            // Focusing the first organisation makes the first render list its reports.
            orgTreeView.focusNode(treeNode);
            orgTreeView.expand(treeNode.getId());
            this.getView().setEnable(true, "btn_export_data", "btn_batch_import_data");
            this.getView().setVisible(true, "btn_export_data", "btn_batch_import_data");
        } else {
            orgTreeView.focusNode(node);
            this.getView().setEnable(false, "btn_export_data", "btn_batch_import_data");
            this.getView().setVisible(false, "btn_export_data", "btn_batch_import_data");
        }
    }

    /**
     * Rebuilds the org node map from the serialized tree; does nothing when none is cached.
     */
    private void rebuildOrgTreeCache() {
        String orgTreeRootNodeStr = this.getPageCache().get("orgtree");
        if (StringUtils.isEmpty(orgTreeRootNodeStr)) {
            return;
        }
        TreeNode rootNode = SerializationUtils.fromJsonString(orgTreeRootNodeStr, TreeNode.class);
        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        cacheAllNode(rootNode, treeNodesCache);
        this.setOrgTreeNodesCacheMap(treeNodesCache);
    }

    /**
     * Puts a node and all descendants into the map by id; a node without children is only added
     * through its parent, so a lone root yields an empty map.
     */
    private void cacheAllNode(TreeNode node, Map<String, TreeNode> treeNodesCache) {
        if (node == null || CollectionUtils.isEmpty(node.getChildren())) {
            return;
        }
        treeNodesCache.put(node.getId(), node);
        List<TreeNode> children = node.getChildren();
        for (TreeNode child : children) {
            treeNodesCache.put(child.getId(), child);
            cacheAllNode(child, treeNodesCache);
        }
    }

    /**
     * Removes a serialized tree from the page cache by name; the template tree is removed via
     * templatetab, the catalog tree via its own key.
     */
    private void deleteAllNodeInCache(String tabName) {
        if ("orgtab".equals(tabName)) {
            // 组织缓存
            this.getPageCache().remove("orgtree");
        } else if ("templatetab".equals(tabName)) {
            // 模板缓存
            this.getPageCache().remove("templatetree");
        } else if ("templatecatalogtree".equals(tabName)) {
            // 模板目录缓存
            this.getPageCache().remove("templatecatalogtree");
        }
    }

    /**
     * 按方案的组织视图构建组织树,父成员不在范围内时挂到最近的范围内上级或根节点
     */
    private TreeNode buildOrgNodes() {

        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        // Root node from the helper; returned bare without a model cache or scheme entities.
        TreeNode rootNode = this.getReportPreparationListHelper().getEntityRootNode(getModelCacheHelper());
        if (modelCacheHelper == null) {
            return rootNode;
        }

        Long schemeId = this.getSchemeId();
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();

        if (CollectionUtils.isEmpty(entityIdSet)) {
            return rootNode;
        }
        Map<Long, TreeNode> treeNodeMap = new HashMap<>(16);
        Long schemeOrgViewId = this.getSchemeOrgViewId();
        // Disabled members are collected so their disable dates can be read in one query.
        Set<Long> disableMemberIds = new HashSet<>(entityIdSet.size());
        for (Long entityId : entityIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId, entityId);
            if (member == null) {
                continue;
            }
            if (member.isDisable()) {
                disableMemberIds.add(member.getId());
            }
            Long parentId = member.getParentId();
            // Node id schemeId#entityId with the scheme id as data, which expandSearchTreeNode
            // uses to rebuild parent keys.
            TreeNode treeNode = this.buildOrgTreeNode(parentId, schemeId + "",
                    entityId, member.getName(), member.getNumber());
            treeNodeMap.put(entityId, treeNode);
        }
        DynamicObject schemeObj = getCurrentSchemeAssign();
        // Assignment creation time, 0 when there is no assignment or date.
        long createtime = 0L;
        if (schemeObj != null) {

            Date createDate = schemeObj.getDate("createdate");
            if (createDate != null) {
                createtime = createDate.getTime();
            }
        }
        QFilter qFilter = new QFilter("id", "in", disableMemberIds);
        DynamicObjectCollection disableMembers = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(),
                "id,number,disabledate", qFilter.toArray());
        Map<Long, DynamicObject> disableMembersMap = disableMembers.stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        for (Long entityId : entityIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId, entityId);
            if (member == null) {
                continue;
            }
            //无效的成员需要根据禁用日期进行判断,禁用日期不早于任务创建时间的数据,才展示
            if (member.isDisable()) {
                DynamicObject memberObj = disableMembersMap.get(entityId);
                // A disabled member without a disable date is kept.
                long disabletime = Long.MAX_VALUE;
                if (memberObj != null) {
                    Date disabledate = memberObj.getDate("disabledate");
                    if (disabledate != null) {
                        disabletime = disabledate.getTime();
                    }
                }
                // Disabled before the assignment was created: left out of the tree.
                if (disabletime < createtime) {
                    continue;
                }
            }

            Long parentId = member.getParentId();
            TreeNode parentNode = treeNodeMap.get(parentId);
            TreeNode node = treeNodeMap.get(entityId);

            // Parent not in scope: attach to the nearest ancestor that is, or to the root when
            // none is.
            if (parentNode == null) {
                Member orgParentMember = null;
                List<Member> parents = modelCacheHelper.getParents(schemeOrgViewId, member, false);
                for (Member parent : parents) {
                    if (entityIdSet.contains(parent.getId())) {
                        orgParentMember = parent;
                        break;
                    }
                }
                if (orgParentMember == null) {
                    rootNode.addChild(node);
                    continue;
                }
                TreeNode ancestorNode = treeNodeMap.get(orgParentMember.getId());
                if (ancestorNode == null) {
                    rootNode.addChild(node);
                    continue;
                }
                ancestorNode.addChild(node);

            } else {
                parentNode.addChild(node);
            }
        }
        // Children at every level are ordered by org position.
        sortOrgNodeByDimManager(rootNode, getOrgSeqOfDeep());
        return rootNode;
    }

    /**
     * Recursively sorts children by org position taken from the node id's second part; List.sort
     * is stable, so nodes with a missing or equal position keep their order.
     */
    private void sortOrgNodeByDimManager(TreeNode node, Map<Long, Integer> entityViewMemberSeq) {
        if (node == null || CollectionUtils.isEmpty(node.getChildren())) {
            return;
        }
        List<TreeNode> children = node.getChildren();
        children.forEach(child -> {
            sortOrgNodeByDimManager(child, entityViewMemberSeq);
        });
        children.sort(new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                String[] split1 = o1.getId().split("#");
                String[] split2 = o2.getId().split("#");
                if (split1.length > 1 && split2.length > 1) {
                    Integer seq1 = entityViewMemberSeq.get(IDUtils.toLong(split1[1]));
                    Integer seq2 = entityViewMemberSeq.get(IDUtils.toLong(split2[1]));
                    if (seq1 == null || seq2 == null || seq1.compareTo(seq2) == 0) {
                        return 0;
                    }
                    return seq1.compareTo(seq2);
                }
                return 0;
            }
        });
    }

    protected Long getSchemeId() {
        // Scheme id, 0 when no scheme is chosen; getSchemeOrgViewId and getSchemeBizRange follow
        // the same pattern for org view and business range.
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return 0L;
        }
        return ((DynamicObject) schemecondition).getLong("id");
    }

    private DynamicObject getSchemeObj() {
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return null;
        }
        return (DynamicObject) schemecondition;
    }

    protected Long getSchemeOrgViewId() {
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return 0L;
        }
        return ((DynamicObject) schemecondition).getLong("orgview.id");
    }

    private Long getSchemeBizRange() {
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return 0L;
        }
        return ((DynamicObject) schemecondition).getLong("bizrange.id");
    }

    private Map<Long, Member> buildOrgMemberMap() {

        // Members of all scheme entities in the scheme's org view; ids the model cache does not
        // know are left out.
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();

        Map<Long, Member> orgMemberMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        if (modelCacheHelper == null) {
            return orgMemberMap;
        }

        for (Long entityId : entityIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), this.getSchemeOrgViewId(), entityId);
            if (member == null) {
                continue;
            }
            orgMemberMap.put(entityId, member);
        }
        return orgMemberMap;
    }

    /**
     * Creates an org node with id schemeId#orgId, the scheme id as data, the member number as long
     * number and the plain parent org id as parent id.
     */
    private TreeNode buildOrgTreeNode(Long parentId, String schemeId, Long orgId, String nodeName, String number) {
        TreeNode treeNode = new TreeNode();
        treeNode.setId(schemeId + "#" + orgId.toString());
        treeNode.setData(schemeId);
        treeNode.setText(nodeName);
        treeNode.setLongNumber(number);
        treeNode.setParentid(parentId.toString());
        return treeNode;
    }


    /**
     * Finds the nearest ancestor of entity among the given members: members at a lower level whose
     * subtree contains entity are collected and the highest level wins, e.g. in-scope ancestors at
     * levels 1 and 3 of a level-4 entity give the level-3 one; null when none.
     */
    private Member getOrgParentMember(Member entity, Map<Long, Member> orgMemberMap) {
        if (orgMemberMap != null && entity != null) {

            List<Member> allParentMembers = new ArrayList<>(16);
            for (Member value : orgMemberMap.values()) {
                if (value == null) {
                    continue;
                }
                //自己与自己不做对比
                if (value.getId().equals(entity.getId())) {
                    continue;
                }
                //父级成员层级一定比子集小
                if (value.getLevel() >= entity.getLevel()) {
                    continue;
                }
                Member member = compareAllChildIsParent(value, entity);
                if (member == null) {
                    continue;
                }
                allParentMembers.add(value);
            }
            return allParentMembers.stream().max(Comparator.comparing(Member::getLevel)).orElse(null);
        }
        return null;
    }

    /**
     * Depth-first search of parent's subtree for entity; returns the member directly above entity
     * when it lies below parent, null otherwise.
     */
    private Member compareAllChildIsParent(Member parent, Member entity) {
        if (parent == null || entity == null) {
            return null;
        }
        List<Member> children = parent.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            if (parent.getId().equals(entity.getId())) {
                return parent;
            }
            return null;
        }
        for (Member child : children) {

            if (child.getId().equals(entity.getId())) {
                return parent;
            }

            Member member = compareAllChildIsParent(child, entity);
            if (member != null) {
                return member;
            }
        }

        return null;
    }

    private void setSearchValue(Long yearId, Long versionId, Long datatypeId, Long schemeId) {
        // Each setValue goes through the model, so propertyChanged sees these changes; null clears
        // a field.
        this.getModel().setValue("year", yearId);
        this.getModel().setValue("version", versionId);
        this.getModel().setValue("datatype", datatypeId);
        this.getModel().setValue("schemecondition", schemeId);
    }

    /**
     * 取值顺序,先从传入的任务记录取值
     * 如果没有的话,就从表单上用户的最近一次选择取值
     * 再没有的话,就从参与任务的最新一条记录取值
     * 如果也没有最新任务记录的话,就直接给空值
     */
    private void initSearchValue() {
        // Order: the model's default assignment (defaultassign 1) first, then the user's stored
        // selection, then the newest assignment, else all empty.
        ReportPreparationSchemeAssignFilter listFilter = this.getListSchemeAssignFilter();
        if (listFilter == null) {
            Map<String, Long> userSelect = UserSelectUtils.getWholeUserSelectByBusinessModelId(this.getView(), this.getModelId(), Map.class);
            if (userSelect != null) {
                this.setSearchValue(userSelect.get("year"), userSelect.get("version"), userSelect.get("datatype"), userSelect.get("schemecondition"));
            } else {
                DynamicObject newestSchemeAssign = this.getNewestSchemeAssign();
                if (newestSchemeAssign != null) {
                    this.setSearchValue(newestSchemeAssign.getLong("year"), newestSchemeAssign.getLong("version"),
                            newestSchemeAssign.getLong("datatype"), newestSchemeAssign.getLong("scheme"));
                } else {
                    this.setSearchValue(null, null, null, null);
                }
            }
        } else {
            this.setSearchValue(listFilter.getPeriodId(), listFilter.getVersionId(), listFilter.getDataTypeId(), listFilter.getSchemeId());
        }

    }

    private ReportPreparationSchemeAssignFilter getListSchemeAssignFilter() {
        // Default assignment as a filter object; null when there is none or the query failed.
        DynamicObject dynamicObject = this.getSchemeAssignRecord();
        if (dynamicObject == null) {
            return null;
        }
        return new ReportPreparationSchemeAssignFilter(
                dynamicObject.getLong("scheme"), dynamicObject.getLong("year"),
                dynamicObject.getLong("datatype"), dynamicObject.getLong("version")
        );
    }


	/**
	 * 从超链接哪里获取方案分配
	 * */
	private Long getSchemeAssignInHyperLink(){
		// Assignment id of the chosen scheme, version, data type and period; 0 with no scheme or
		// no match.
		DynamicObject schemecondition = (DynamicObject)getModel().getValue("schemecondition");
		if(schemecondition==null){
			return 0L;
		}

		Long rptSchemeId = schemecondition.getLong("id");
		long versionId = this.getVersionId();
		long datatypeId = this.getDataTypeId();
		long periodId = this.getPeriodId();

		QFilter qFilter = new QFilter("scheme", "=", rptSchemeId);
		qFilter.and("version", "=", versionId);
		qFilter.and("datatype", "=", datatypeId);
		qFilter.and("year", "=", periodId);

		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
		if(dynamicObject!=null){
			return dynamicObject.getLong("id");
		}

		return 0L;
	}

	/**
	 * 有效的方案分配
	 * */
	private DynamicObject getSchemeAssignRecord(){
		// Exceptions from the query are logged and turned into null.
		QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
		filter.and("defaultassign", QCP.equals,"1");

		try {
			return QueryServiceHelper.queryOne("eb_schemeassign", "id, scheme, year, datatype, version", filter.toArray());
		}catch (Exception e){
			log.error("getListFilter error:");
			log.error(e);
		}
		return null;
	}


	/**
	 * 初始化从抬头发起那边的下拉框的默认值。
	 * */
	private void initSearchValueFromApprove(){
		// Filters come from the first bill report process; the scheme comes from the cached source
		// parameter.
		List<Long> rptProcessIdListFromApprove = this.getRptProcessIdListFromApprove();
		if(CollectionUtils.isEmpty(rptProcessIdListFromApprove)){
			return;
		}
		List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(new HashSet<>(rptProcessIdListFromApprove));
		if(CollectionUtils.isEmpty(reportProcessList)){
			return;
		}
		ReportProcess reportProcess = reportProcessList.get(0);
		this.getModel().setValue("year", reportProcess.getPeriodId());
		this.getModel().setValue("datatype", reportProcess.getDataTypeId());
		this.getModel().setValue("version", reportProcess.getVersionId());
		this.getModel().setValue("schemecondition",this.getSchemeIdFromApprove());
	}

	/**
	 * 从报表审批发起,获取当前过滤条件中的schemeId。
	 * */
	private Long getSchemeIdFromApprove() {
		String s = this.getPageCache().get("source");
		return IDUtils.toLong(s);
	}


	/**
	 * Reads id, name and number of the templates used by the given processes straight from the
	 * template table on the epm route; empty input gives an empty map.
	 */
	private Map<Long, Map<String, String>> getTemplateNumberMap(List<ReportProcess> reportProcessList) {
		Map<Long, Map<String, String>> templateMap = new HashMap<>(16);

		if (CollectionUtils.isEmpty(reportProcessList)){
			return templateMap;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fid, fname,fnumber from t_eb_template where ");
		sqlBuilder.appendIn(" fid",reportProcessList.stream().map(ReportProcess::getTemplateId).distinct().toArray());
		DataSet dataSet = DB.queryDataSet("getTemplateId", DBRoute.of("epm"), sqlBuilder);
		while (dataSet.hasNext()){
			Row next = dataSet.next();
			Long id = next.getLong("fid");
			String name = next.getString("fname");
			String number = next.getString("fnumber");
			Map<String,String> map = new HashMap<>(2);
			map.put("name", name);
			map.put("number", number);
			templateMap.put(id, map);
		}
		return templateMap;
	}

	/**
	 * Reads true names of submit users and modifiers of the given processes from the user table on
	 * the sys route.
	 */
	private Map<Long, String> getUserNameMap(List<ReportProcess> reportProcessList) {
		Map<Long, String> userMap = new HashMap<>(16);
		Set<Long> userIdSet = new HashSet<>(16);
		if (CollectionUtils.isEmpty(reportProcessList)){
			return userMap;
		}

		for (ReportProcess reportProcess : reportProcessList) {
			userIdSet.add(reportProcess.getSubmitUser());
			userIdSet.add(reportProcess.getModifier());
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fid, ftruename from t_sec_user where ");
		sqlBuilder.appendIn(" fid",userIdSet.toArray());
		DataSet dataSet = DB.queryDataSet("getUserName", DBRoute.of("sys"), sqlBuilder);
		while (dataSet.hasNext()){
			Row next = dataSet.next();
			Long id = next.getLong("fid");
			String name = next.getString("ftruename");
			userMap.put(id, name);
		}
		return userMap;
	}



	/**
	 * Combines the filter container's conditions: full filters joined with and, fast filters
	 * joined with or after appending "%" to like values, then both joined with and, e.g. status
	 * and (entity.name like A% or template.name like A%). Null when neither is set.
	 */
	private QFilter filterReportProcessListByFilter() {
		QFilter qFilter = null;
		String qFilterStr = this.getPageCache().get("qFilters");
		if(StringUtils.isNotEmpty(qFilterStr)){
			List<QFilter> qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFilterStr);

			for (QFilter filter : qFilters) {
				if(qFilter==null){
					qFilter = filter;
				}else{
					qFilter.and(filter);
				}
			}

		}


		QFilter fastQFilter = null;
		String fastFilterStr = this.getPageCache().get("fastFilters");
		if(StringUtils.isNotEmpty(fastFilterStr)) {
			List<List<QFilter>> fastFilters = (List<List<QFilter>>)SerializationUtils.deSerializeFromBase64(fastFilterStr);

			for (List<QFilter> fastFilter : fastFilters) {
				for (QFilter filter : fastFilter) {
					String cp = filter.getCP();
					if (StringUtils.equals("like",cp)) {
						// Like values get a trailing "%".
						filter.__setValue(filter.getValue()+"%");
					}
					if (fastQFilter == null){
						fastQFilter = filter;
					}else {
						fastQFilter.or(filter);
					}
				}
			}
		}

		if(qFilter!=null){
			if(fastQFilter!=null){
				qFilter.and(fastQFilter);
			}
		}else{
			if(fastQFilter!=null){
				qFilter = fastQFilter;
			}
		}

		return qFilter;
	}

	private Boolean checkSchemeAssign(){
		// True when the selected scheme has an assignment for the chosen period, version and data
		// type.
		QFilter qFilter = new QFilter("scheme", "=", this.getSchemeId());
		qFilter.and("year", "=", this.getPeriodId());
		qFilter.and("version", "=", this.getVersionId());
		qFilter.and("datatype", "=", this.getDataTypeId());

		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());

		return dynamicObject != null;
	}

	private List<ReportProcess> getReportProcessFromApprove(QFilter qFilter){
		List<ReportProcess> result = new ArrayList<>(16);

		List<Long> rptIdList = this.getRptProcessIdListFromApprove();
		if(CollectionUtils.isEmpty(rptIdList)){
			return result;
		}

		// More than 10000 ids are queried in batches of 10000, e.g. 25000 ids give 10000, 10000
		// and 5000.
		if(rptIdList.size() > 10000){

			//按每批10000个id分批查询
			Set<Long> part = new HashSet<>(16);
			List<Set<Long>> parts = new ArrayList<>(16);
			parts.add(part);

			int countInPart = 0;
			for (Long rptId : rptIdList) {
				if(countInPart < 10000){
					part.add(rptId);
				}else{
					countInPart = 0;
					part = new HashSet<>(16);
					part.add(rptId);
					parts.add(part);
				}
				countInPart++;
			}

			for (Set<Long> longs : parts) {
				QFilter filter = new QFilter("id", "in", longs);
				if(qFilter!=null){
					filter.and(qFilter);
				}
				// Each batch gets the extra filter and is converted with
				// createProcessFromDynamicObjectV2.
				DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id,template, entity, version,datatype, period, status, model,submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill", filter.toArray());
				for (DynamicObject dynamicObject : query) {
					result.add(ReportProcess.createProcessFromDynamicObjectV2(dynamicObject));
				}
			}

		}else{
			QFilter filter = new QFilter("id", "in", rptIdList);
			if(qFilter!=null){
				filter.and(qFilter);
			}
			DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id,template, entity, version,datatype, period, status, model,submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill", filter.toArray());
			for (DynamicObject dynamicObject : query) {
				result.add(ReportProcess.createProcessFromDynamicObjectV2(dynamicObject));
			}
		}

		return result;
	}



	protected Long getPeriodId() {
		// Period id, 0 when empty; the data type and version getters below work the same way.
		Object year = this.getModel().getValue("year");
		if (year == null) {
			return 0L;
		}
		return ((DynamicObject) year).getLong("id");
	}


	protected Long getDataTypeId() {
		Object datatype = this.getModel().getValue("datatype");
		if (datatype == null) {
			return 0L;
		}
		return ((DynamicObject) datatype).getLong("id");
	}

	protected Long getVersionId() {
		Object version = this.getModel().getValue("version");
		if (version == null) {
			return 0L;
		}
		return ((DynamicObject) version).getLong("id");
	}

	private List<Long> getRptProcessIdListFromApprove() {
		List<Long> result = new ArrayList<>(16);
		String billProcessId  = this.getPageCache().get("BILL_PROCESSID");
		if(StringUtils.isBlank(billProcessId)){
			return result;
		}

		// The cached bill parameter is parsed as a JSON list of ids.
		return SerializationUtils.fromJsonString(billProcessId, List.class);
	}


	private String getFilterListCacheId(){
		return getPageCache().get("filterListCacheId");
	}

	private void clearCacheId(){
		// Removes the stored id sets and the small object so the next initPageData recomputes
		// them.
		this.setReportPreparationListLocal(null);
		this.setReportPreparationListLocalSmall(null);
	}

	/**
	 * Ids the focused left node stands for. Org tab: the focused org plus, when the show-all flag
	 * is cached true or isAllNode is set, all organisations below it, taken from the second part
	 * of schemeId#orgId. Template tab: the focused node and all descendants as plain ids. Empty
	 * when nothing is focused or the node is unknown; an empty node map also clears the grid.
	 */
	public List<Long> getLeftTreeNodeIds(Boolean isAllNode){
		String focusNodeId = this.getFocusNodeId();
		if(StringUtils.isBlank(focusNodeId)){
			return new ArrayList<>(16);
		}

		String currentTab = this.getCurrentTab();
		List<TreeNode> children = new ArrayList<>(16);
		List<Long> nodeIds = new ArrayList<>(16);

		ReportPreparationListHelper reportPreparationListHelper = this.getReportPreparationListHelper();

		if("orgtab".equals(currentTab)){
			TreeNode rootNode = null;

			Map<String, TreeNode> orgTreeNodesCacheMap = this.getOrgTreeNodesCacheMap();
			if(orgTreeNodesCacheMap==null || orgTreeNodesCacheMap.size()==0){
				// Rebuilds the node map from the serialized tree when this request has none.
				this.rebuildOrgTreeCache();
			}

			Map<String, TreeNode> treeNodesMap = this.getOrgTreeNodesCacheMap();
			//缓存中没有任何节点
			if(treeNodesMap==null || treeNodesMap.size()==0){
				this.deleteEntryData();
				return nodeIds;
			}

			if(kd.epm.eb.common.utils.StringUtils.isEmpty(focusNodeId)){
				TreeNode entityRootNode = reportPreparationListHelper.getEntityRootNode(this.getModelCacheHelper());
				focusNodeId = entityRootNode.getId();
			}

			rootNode = treeNodesMap.get(focusNodeId);
			if(rootNode==null){
				return nodeIds;
			}

			children.add(rootNode);
			//勾选包含下级或要求全部节点时，才取所有下级
			if (BooleanUtils.isTrue(this.getOrgAllChildChkValue())||isAllNode) {
				this.getAllChildren(rootNode, children);
			}

			for (TreeNode child : children) {
				String[] split = child.getId().split("#");
				// Ids without a second part, such as the root's, are skipped.
				if(split.length < 2){
					continue;
				}
				nodeIds.add(IDUtils.toLong(child.getId().split("#")[1]));
			}

		}else if("templatetab".equals(currentTab)){
			// The template node map is rebuilt from the serialized tree on every call.
			this.rebuildTemplateTreeNodeCache();
			TreeNode rootNode = null;
			Map<String, TreeNode> treeNodesMap = this.getTemplateTreeNodesCacheMap();
			if(treeNodesMap==null || treeNodesMap.size()==0){
				this.rebuildTemplateTreeNodeCache();
			}

			//没有任何节点
			if(treeNodesMap==null || treeNodesMap.size()==0){
				this.deleteEntryData();
				return nodeIds;
			}
			rootNode = treeNodesMap.get(focusNodeId);
			if(rootNode==null){
				return nodeIds;
			}
			children.add(rootNode);
			this.getAllChildren(rootNode, children);

			for (TreeNode child : children) {
				nodeIds.add(IDUtils.toLong(child.getId()));
			}
		}

		return nodeIds;
	}

	private void renderRightList() {
		// Single place the right-hand list is drawn from.
		renderList();
	}



	private DynamicObject getNewestSchemeAssign(){
		QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
		// Newest assignment of the model by assign time.
		DynamicObjectCollection assignList = QueryServiceHelper.query("eb_schemeassign", "id, scheme, year, datatype, version", filter.toArray(), "assigntime desc", 1);

		if(CollectionUtils.isEmpty(assignList)){
			return null;
		}

		return assignList.get(0);
	}



	private DynamicObject getCurrentSchemeAssign(){
		QFilter qFilter = new QFilter("scheme", QCP.equals, this.getSchemeId());
		qFilter.and("year", QCP.equals, this.getPeriodId());
		qFilter.and("version", QCP.equals, this.getVersionId());
		qFilter.and("datatype", QCP.equals, this.getDataTypeId());
		// Assignment id and creation date for the current filters; buildOrgNodes compares disable
		// dates with this date.
		return QueryServiceHelper.queryOne("eb_schemeassign","id,createdate",qFilter.toArray());
	}




	/**
	 * No-op.
	 */
	@Override
	public void fireCurrTreeNodeClick(){

	}


	/**
	 * No-op: no user filter is added.
	 */
	@Override
	public void filterCurrentUser(QFBuilder qb) {}


	/**
	 * Caches the filter container's conditions (empty text when none, so they are skipped) and
	 * redraws the first grid page.
	 */
	private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
		FilterParameter filterParameter = searchClickEvent.getFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();

		if(CollectionUtils.isNotEmpty(fastQFilters)){
			List<List<QFilter>> qFilterList = this.translateFastFilter(fastQFilters);
			if(CollectionUtils.isNotEmpty(qFilterList)){
				this.getPageCache().put("fastFilters",  SerializationUtils.serializeToBase64(qFilterList));
			}else{
				this.getPageCache().put("fastFilters",  "");
			}
		}else{
			this.getPageCache().put("fastFilters",  "");
		}
		if(CollectionUtils.isNotEmpty(qFilters)){
			this.getPageCache().put("qFilters",SerializationUtils.serializeToBase64(qFilters));
		}else{
			this.getPageCache().put("qFilters",  "");
		}

		this.renderRightList();
	}

	/**
	 * 快速过滤值格式为"属性1,属性2#值1\b值2"，拆成逐个属性、逐个值的like条件
	 * */
	private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
		// e.g. "entity.name,template.name#A" followed by a backspace character and "B" gives four
		// like filters, one per property and value; a value without exactly one # adds an empty
		// list for that fast filter.
		List<List<QFilter>> qFilters = new ArrayList<>(10);
		for (QFilter fastQFilter : fastQFilters) {
			List<QFilter> filters = new ArrayList<>(10);
			String valueStr = (String) fastQFilter.getValue();

			if(StringUtils.isNotEmpty(valueStr)){
				String[] split = valueStr.split("#");
				if(split.length == 2){
					String property = split[0];
					String value = split[1];

					if(property.contains(",")){
						String[] propertySplit = property.split(",");
						for (String s : propertySplit) {
							if(value.contains("\b")){
								String[] strings = value.split("\b");
								for (String string : strings) {
									QFilter qFilter = new QFilter(s, QCP.like, string);
									filters.add(qFilter);
								}
							}else{
								QFilter qFilter = new QFilter(s, QCP.like, value);
								filters.add(qFilter);
							}
						}
					}else{
						if(value.contains("\b")){
							String[] strings = value.split("\b");
							for (String string : strings) {
								QFilter qFilter = new QFilter(property, QCP.like, string);
								filters.add(qFilter);
							}
						}else{
							QFilter qFilter = new QFilter(property, QCP.like, value);
							filters.add(qFilter);
						}
					}

				}
			}
			qFilters.add(filters);
		}
		return qFilters;
	}


	/**
	 * Limits the filter container's template, organisation, submitter and modifier F7s to ids
	 * cached under templateIds, entityIds, submitUserIds and modifierIds; the list replaces any
	 * filters set before and is empty when nothing is cached.
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		List<QFilter> filters = new ArrayList<>(10);
		if(StringUtils.equals("template.name",fieldName)){
			String templateIdStr = this.getPageCache().get("templateIds");
			if(StringUtils.isNotEmpty(templateIdStr)){
				List<Long> templateIds = (List<Long>) SerializationUtils.deSerializeFromBase64(templateIdStr);
				QFilter qFilter = new QFilter("id", "in", templateIds);
				filters.add(qFilter);
			}
		}else if(StringUtils.equals("entity.name",fieldName)){
			String entityStr = this.getPageCache().get("entityIds");
			if(StringUtils.isNotEmpty(entityStr)){
				List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(entityStr);
				QFilter qFilter = new QFilter("id", "in", ids);
				filters.add(qFilter);
			}
		}else if(StringUtils.equals("submituser.name",fieldName)){
			String submitUserIdStr = this.getPageCache().get("submitUserIds");
			if(StringUtils.isNotEmpty(submitUserIdStr)){
				List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(submitUserIdStr);
				QFilter qFilter = new QFilter("id", "in", ids);
				filters.add(qFilter);
			}
		}else if(StringUtils.equals("modifier.name",fieldName)){
			String modifierIdStr = this.getPageCache().get("modifierIds");
			if(StringUtils.isNotEmpty(modifierIdStr)){
				List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(modifierIdStr);
				QFilter qFilter = new QFilter("id", "in", ids);
				filters.add(qFilter);
			}
		}
		args.setQfilters(filters);
	}

	private void setWeaveVisible(){
		// The weaving description button shows only when the open template has an
		// eb_weavedescentity record.
		boolean exist = false;
		String templateId = getPageCache().get("current_rpt");
		if (kd.bos.util.StringUtils.isNotEmpty(templateId)){
			exist = QueryServiceHelper.exists("eb_weavedescentity",new QFilter[]{ new QFilter("template","=",IDUtils.toLong(templateId))});
		}
		this.getView().setVisible(exist,"btn_weavedesc");
	}

	private void updateModelLabels(){
		// Sets both the list and report model labels to the model's name.
		String modelname = ((DynamicObject)this.getModel()
				.getValue("model")).getString("name");
		((Label)getControl("modellabel")).setText(modelname);
		((Label)getControl("modellabelrpt")).setText(modelname);
	}


	private RptPluginCommonLogic rptPluginCommonLogic = null;
	/**
	 * Shared report logic is created once per plugin instance.
	 */
	private RptPluginCommonLogic getRptPluginCommonLogic(){
		if(this.rptPluginCommonLogic==null){
			rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
		}
		return rptPluginCommonLogic;
	}


	@Override
	public String getMutexKey() {
		// Mutex key built by cacheMutexKey when a report tab is loaded.
		return this.getPageCache().get("mutexKey");
	}

	private void cacheMutexKey(ReportProcess process){
		if(process!=null){
			// Comma-joined entity, template, version, data type and period ids, e.g. "1,2,3,4,5".
			String mutexKey = String.format("%s,%s,%s,%s,%s", process.getEntityId(), process.getTemplateId(), process.getVersionId(), process.getDataTypeId(), process.getPeriodId());
			getPageCache().put("mutexKey", mutexKey);
		}
	}
	@Override
	public void pageRelease(EventObject e) {
		// Releases the report mutex lock when the page is released.
		super.pageRelease(e);
		if(isNeedMutexLock()){
			getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"), true);
		}
	}

    /**
     * Colours the status column of bound rows starting at the event's start index; status text is
     * compared with the enum names here, while setStateColor compares numbers.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        if (rows != null) {
            int i = e.getStartIndex();
            List<CellStyle> styleList = new ArrayList<>(16);
            for (RowDataEntity rowDataEntity : rows) {
                DynamicObject dataEntity = rowDataEntity.getDataEntity();
                String status = dataEntity.getString("status");
                String color;
                if (BgTaskStateEnum.UNPREPARED.getName().equals(status)) {
                    color = BgConstant.COLOR[0];
                } else if (BgTaskStateEnum.COMPLETED.getName().equals(status)) {
                    color = BgConstant.COLOR[1];
                } else {
                    color = BgConstant.COLOR[2];
                }
                CellStyle style = new CellStyle();
                style.setFieldKey("status");
                style.setRow(i);
                style.setForeColor(color);
                styleList.add(style);
                i++;
            }
            EntryGrid entryGrid = this.getView().getControl("billlist_entity");
            entryGrid.setCellStyle(styleList);
        }
    }

    /**
     * A status passed on entry becomes the status column's default and a cached status filter,
     * then is cleared so it applies once.
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        String status = getPageCache().get("status");
        if (StringUtils.isNotEmpty(status)) {
            List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                String fieldName = commonFilterColumn.getFieldName();
                if ("status".equals(fieldName)) {
                    List<QFilter> qFilters = new ArrayList<>(1);
                    qFilters.add(new QFilter("status", QCP.equals, status));
                    getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
                    commonFilterColumn.setDefaultValue(status);
                    getPageCache().put("status", "");
                }
            }
        }
    }


    /**
     * Lets the active report plugin release its resources.
     */
    @Override
    public void destory() {
        if (abstractReportPlugin != null) {
            abstractReportPlugin.destory();
        }
    }

    /**
     * Special app entity for new-EB models opened from the special BGRP app; otherwise null.
     */
    @Override
    public String getBGRPSpecialEntity() {
        Long modelId = this.getModelId();
        if (NewEbAppUtil.isSpecialBGRPApp(this.getView()) && NewEbAppUtil.isNewEbModel(modelId)) {
            return "eb_rptpreparation_nbg";
        }
        return null;
    }

    /**
     * Handles the end of the background import job. Job info and its data are JSON; a status entry
     * closes the page, success shows a tip, failure offers the error file for download, raises its
     * download count and stores the message cut to 2000 characters. The open report reloads
     * afterwards.
     */
    private void endImportDataCloseCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (returnMap != null && returnMap.size() > 0) {
            Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo != null && taskInfo.size() > 0) {
                // No data entry: nothing to report and no reload.
                if (!taskInfo.containsKey("data") || taskInfo.get("data") == null) {
                    return;
                }
                Map<String, Object> data = SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
                if(data.containsKey("status")) {
                    this.getView().close();
                    return;
                }
                boolean success = (Boolean) data.get("success");
                if (success) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ReportPreparationListPlugin_excel_01", "epm-eb-formplugin"));
                } else {
                    String errorMessage = (String) data.get("errorMessage");
                    String errorFileId = (String) data.get("errorFileId");
                    if (StringUtils.isNotEmpty(errorFileId)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(errorFileId, "eb_exportfilelist");
                        if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                            // Passes the file URL to ImportAndExportUtil.addTempFileCheck before
                            // asking the client to download it.
                            ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "epm_model", kd.epm.eb.common.enums.ApplicationTypeEnum.BGMD.getAppnum(), 10000);
                            this.getView().getService(IClientViewProxy.class).addAction("download", dynamicObject.getString("url"));
                            int download = dynamicObject.getInt("downloadcount") + 1;
                            dynamicObject.set("downloadcount", download);
                            dynamicObject.set("errormsg", StringUtils.length(errorMessage) > 2000 ? errorMessage.substring(0, 2000) : errorMessage);
                            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                        }
                    }

                    this.getView().showErrorNotification(StringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("导入失败", "BgTaskExecuteImportPlugin_1", "epm-eb-formplugin"): errorMessage);
                }
                this.refreshReport();
            }
        }
    }

    /**
     * 添加异步导入任务 到 后台任务 队列中
     */
    @NotNull
    private JobFormInfo getJobFormInfo(Map<String, Object> params) {
        // Builds a realtime, stoppable background job running BgmReportImportDataTask for the
        // current user, named after the model; the job id is cached as taskId. The import form's
        // customParams map is extended in place with file URL, page ids, app id and form config,
        // plus an optional integer timeout.
        JobInfo jobInfo = new JobInfo();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getModelId(), "epm_model");
        String name = ResManager.loadResFormat("%1-体系：%2", "BgmReportImportDataPlugin_56", "epm-eb-formplugin",
                new Object[]{ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin"), dynamicObject.get("name")});
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask");
        jobInfo.setName(name);
        jobInfo.setId(UUID.randomUUID().toString());
        this.getPageCache().put("taskId", jobInfo.getId());
        jobInfo.setCanStop(true);
        jobInfo.setCaption(name);
        jobInfo.setFailNotify(true);
        jobInfo.setTimeout(300000);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        Map<String, Object> customParams = (Map<String, Object>) params.get("customParams");
        customParams.put("fileUrl", params.get("fileUrl"));
        customParams.put("pageId", this.getView().getPageId());
        customParams.put("appId", this.getView().getFormShowParameter().getServiceAppId());
        FormConfig formConfig = this.getView().getFormShowParameter().getFormConfig();
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", this.getView().getFormShowParameter().getPageId());
        customParams.put("rootPageId", this.getView().getFormShowParameter().getRootPageId());

        Object timeout = params.get("timeout");
        if (Objects.nonNull(timeout)) {
            // Timeout may arrive as any object and is parsed from its text.
            int timeoutInteger = Integer.parseInt(timeout.toString());
            customParams.put("timeout", timeoutInteger);
        }
        jobInfo.setParams(customParams);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(1200000);
        jobFormInfo.setClickClassName("kd.epm.eb.formplugin.report.excel.controller.ReportExportTaskClick");
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        return jobFormInfo;
    }

    /**
     * Same parameter set-up as getJobFormInfo, without naming, timeouts or dispatch.
     */
    private JobInfo createJobInfo(Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(UUID.randomUUID().toString());
        this.getPageCache().put("taskId", jobInfo.getId());
        Map<String, Object> customParams = (Map<String, Object>) params.get("customParams");
        customParams.put("fileUrl", params.get("fileUrl"));
        customParams.put("pageId", this.getView().getPageId());
        customParams.put("appId", this.getView().getFormShowParameter().getServiceAppId());
        FormConfig formConfig = this.getView().getFormShowParameter().getFormConfig();
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", this.getView().getFormShowParameter().getPageId());
        customParams.put("rootPageId", this.getView().getFormShowParameter().getRootPageId());
        jobInfo.setParams(customParams);
        return jobInfo;
    }


    /**
     * After the import form closes with a file URL and parameters, dispatches the import job; its
     * end arrives under importDataCloseCallBack.
     */
    private void handleImportCloseCallBack(ClosedCallBackEvent event) {
        // 获取导入完后的传参
        Object backData = event.getReturnData();
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            if (returnMap.containsKey("fileUrl") && returnMap.containsKey("customParams")) {
                JobFormInfo jobFormInfo = getJobFormInfo(returnMap);
                CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                JobForm.dispatch(jobFormInfo, this.getView());
            }
        }
    }

    /**
     * 保存初始数据的导入任务
     */
    private void saveImportTask() {
        // Creates an eb_exportfilelist record in importing state for the current user and caches
        // its new id as errorFileId.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_exportfilelist");
        String fileName = ResManager.loadKDString("导入日志", "BgmReportImportDataTask_2", "epm-eb-formplugin");
        dy.set("model", this.getModelId());
        dy.set("fileName", fileName);
        dy.set("creater", UserUtils.getUserId());
        dy.set("createdate", TimeServiceHelper.now());
        dy.set("downloadcount", 0);
        dy.set("status", ExportFileStatusEnum.IMPORT_ING.getIndex());
        dy.set("filetype", '2');
        dy.set("modifier", UserUtils.getUserId());
        dy.set("modifydate", TimeServiceHelper.now());
        // 保存和获取导入excel的状态临时id
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{dy});
        this.getPageCache().put("errorFileId", ((DynamicObject) save[0]).getString("id"));
    }

    /**
     * 导出报表回调方法
     */
    private void exportReportList(ClosedCallBackEvent event) {
        // The export dialog returns its requests; the controller starts the exports and reports a
        // success or failure text, and success opens the download list.
        Object returnData = event.getReturnData();
        if (returnData != null) {
            List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
            Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests, this.getView(), new CloseCallBack(this, "exportCloseCallBack"));
            if (returnTipsMap != null) {
                String success = returnTipsMap.get("success");
                String failed = returnTipsMap.get("failed");
                if (StringUtils.isNotBlank(success)) {
                    this.getView().showSuccessNotification(success);
                    openDownloadPage();
                } else if (StringUtils.isNotBlank(failed)) {
                    this.getView().showTipNotification(failed);
                }
            }
        }
    }

    private void exportReportByOrg(ClosedCallBackEvent event) {
        // A success text opens the export page in by-organisation mode, which skips the org and
        // row checks.
        Object returnData = event.getReturnData();
        if (returnData != null) {
            Map<String, String> returnTipsMap = (Map<String, String>) returnData;
            String success = returnTipsMap.get("success");
            String failed = returnTipsMap.get("failed");
            if (StringUtils.isNotBlank(success)) {
                this.getView().showSuccessNotification(success);
                openExportDataPage(ReportExportTypeEnum.EXPORT_BY_ORG);
            } else if (StringUtils.isNotBlank(failed)) {
                this.getView().showTipNotification(failed);
            }

        }
    }

    /**
     * 打开下载页面
     */
    private void openDownloadPage() {
        // Lists export files of this model created by the current user, in a 960 by 580 modal.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_exportfilelist");
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(true);
        showParameter.setLookUp(false);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("creater", this.getUserId());
        ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model", QCP.equals, this.getModelId()));
        filters.add(new QFilter("creater", QCP.equals, this.getUserId()));
        showParameter.getListFilterParameter().setQFilters(filters);
        this.getView().showForm(showParameter);
    }

    private void handleExportCloseCallBack(Object returnData) {
        // An error message wins over a file id; a file is downloaded, announced and its download
        // count raised.
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (returnMap != null && returnMap.size() > 0) {
            Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo != null && taskInfo.size() > 0) {
                Map<String, String> data = SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
                if (data != null && data.size() > 0) {
                    String errorMessage = data.get("errorMessage");
                    String exportFileId = data.get("exportFileId");
                    if (StringUtils.isNotEmpty(errorMessage)) {
                        this.getView().showErrorNotification(errorMessage);
                    } else if (StringUtils.isNotEmpty(exportFileId)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
                        if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                            ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "epm_model", kd.epm.eb.common.enums.ApplicationTypeEnum.BGMD.getAppnum(), 10000);
                            this.getView().getService(IClientViewProxy.class).addAction("download", dynamicObject.getString("url"));
                            this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "BgmReportExportDataPlugin_10", "epm-eb-formplugin"));
                            int download = dynamicObject.getInt("downloadcount") + 1;
                            dynamicObject.set("downloadcount", download);
                            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                        }
                    }
                }
            }
        }
    }

    /**
     * 审核面板中点击节点
     */
    private void treeNodeForExamineReport() {
        // Reruns the examine report list command as the list item does.
        new BgExamineReportCommand("examinereport_inlist").execute(this);
    }

    /**
     * 审核检查回调
     */
    private void examineCheckReportCallBack(ClosedCallBackEvent evt) {
        // No result closes the page; otherwise the examine panel is hidden and the current tree
        // node is clicked again to reload the grid.
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            this.getView().close();
            return;
        }
        showExamineReportListPanel(false);
        // 当前激活的页签
        String currentTab = getCurrentTab();
        String focusNodeId = getFocusNodeId();
        TreeView treeView;
        TreeNode treeNode;
        if ("templatetab".equals(currentTab)) {
            treeView = (TreeView) getControl("templatetree");
            treeNode = getTemplateCataLogTreeNodeCacheMap().get(focusNodeId);
        } else {
            treeView = (TreeView) getControl("orgtree");
            treeNode = getOrgTreeNodesCacheMap().get(focusNodeId);
        }

        if (treeNode != null) {
            treeView.focusNode(treeNode);
            treeNodeClick(focusNodeId, currentTab);
        }
    }

    /**
     * 展示审核面板
     */
    private void showExamineReportListPanel(boolean isShowExamineReportListPanel) {
        // Panel visibility and the isShowExamineReportList flag move together; hiding stores null.
        this.getView().setVisible(isShowExamineReportListPanel, "flexpanelexalist");
        this.getView().setVisible(!isShowExamineReportListPanel, "flexpanelap");
        getPageCache().put("isShowExamineReportList", isShowExamineReportListPanel ? "1" : null);
    }

    /**
     * 是否显示报表审核列表
     */
    private boolean isShowExamineReportList() {
        return "1".equals(getPageCache().get("isShowExamineReportList"));
    }

    @Override
    public void sendMsg(CommandParam com) {
        // Sends the command through this page's view.
        sendMsg(this.getView(), com);
    }

    /**
     * 审核批注
     */
    private void examineRemark() {
        // Colours cells of the open report from its examine check report; with no report nothing
        // changes.
        ExamineCheckReport examineCheckReport = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcess(this.getCurrentReportProcessId());
        if (examineCheckReport == null) {
            return;
        }
        Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineCheckReport.getExamineNumberList(), this.getModelId());
        this.getReportProcessPlugin().updateCellColorByExamineCheckResult(examineCheckReport, examineSignColor);
    }

    private String getSortInfoKey() {
        // Sort info is cached per report id.
        return "sortInfo" + getCurrentReportProcessId();
    }

    protected CommitCommandBGMReport getCommitPlugin(String key) {
        // A new commit command per call; subclasses can override this protected method.
        return new CommitCommandBGMReport(key);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Admin mode can cancel toolbar clicks except the exit items.
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(),
                Sets.newHashSet("exit", "btn_exit"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Admin mode can cancel control clicks except model switch and back-to-list.
        super.beforeClick(evt);
        AdminModelUtil.checkAdminModeBeforeClick(evt, this.getModelId(), this.getView(),
                Sets.newHashSet("modelswitch", "treepanelswitchrpt")
        );
    }

}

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
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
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

/**
 * List page for report preparation: reacts to the condition F7s, the organisation and template
 * trees, report hyperlinks and tab-closing events, and re-renders the report list.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener,
        AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,IReportBySchemePlugin, EbMembPerm, IRptMutexSupport,
        FilterContainerInitListener, EntryGridBindDataListener, MainPage {

    private AbstractReportPlugin abstractReportPlugin = null;

    private final static Log log = LogFactory.getLog(ReportPreparationListPlugin.class);
    private List<ReportProcess> reportProcessList = new ArrayList(16);

    private final static int maxIncludeEntityCount = 1000;   //超过该数量时勾选显示所有下级需要确认
    private TemplateEntityPermHelper templateEntityPermHelper = null;
    private ReportPreparationListHelper reportPreparationListHelper = null;
    private Map<String, TreeNode> orgTreeNodesCacheMap = new LinkedHashMap(16);
    private Map<String, TreeNode> templateTreeNodesCacheMap = new LinkedHashMap(16);
    private Map<String, TreeNode> templateCataLogTreeNodeCacheMap = new LinkedHashMap(16);
    private Map<Long, Set<Long>> entityIdQuoteInTemplate;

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
     * These four fields make up the condition set remembered per user and model.
     */
    private final static String[] CACHE_PROPERTIES = new String[]{"schemecondition", "year", "version", "datatype"};

    public List<ReportProcess> getReportProcessList() {
        return reportProcessList;
    }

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
        // The checkbox is restored from the per-user page cache before data binding, so a refresh
        // keeps the user's last choice.
        getModel().setValue("orgallchilden", this.getOrgAllChildChkValue());
    }

    private boolean isNeedPropertyChange = true;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if(!isNeedPropertyChange){
            return;
        }
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, which assumes one value changed per
        // event.
        Object ob = e.getChangeSet()[0].getNewValue();
        if ("orgallchilden".equals(key)){
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Integer totalEntityCount = getCurrentEntityCount();
            if (newVal) {
                // 所有子节点
                if(totalEntityCount > maxIncludeEntityCount){
                    getView().showConfirm(ResManager.loadKDString("报表数量过多，勾选后需要较长的加载时间，是否确定显示所有下级报表？",
                            "ReportPreparationListPlugin_39", "epm-eb-formplugin", new Object[0])
                            , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showAllReportProcess", this));
                }else{
                    putOrgAllChildChkValue(true);
                    this.searchRenderReportList();
                }

            } else {
                putOrgAllChildChkValue(false);
                this.searchRenderReportList();
            }

        } else if("model".equals(key)){
            this.updateModelLables();
        } else if (ob instanceof DynamicObject && ((DynamicObject)ob).getString("id") != null
                && BgTaskExecuteHelper.isF7Key(e.getProperty().getName())) {
            getRptPluginCommonLogic().propertyChanged(e);
        }

        Map<String, Long> cacheMap = new HashMap<>(4);
        for (String properties : Arrays.asList(CACHE_PROPERTIES)) {
            final Object value = getView().getModel().getValue(properties);
            if (value != null) {
                DynamicObject obj = (DynamicObject) value;
                cacheMap.put(properties, IDUtils.toLong(obj.get("id")));
            }
        }
        // The selection is saved as the user's default only when all four conditions (scheme,
        // year, version, data type) have a value; a partly filled set is never stored.
        if (cacheMap.size() == CACHE_PROPERTIES.length) {
            UserSelectUtils.saveWholeUserSelect(this.getView(), this.getModelId(), cacheMap);
        }

        //clear batch button cache when UI switched
        getPageCache().remove("canAddReportProcessMap");
    }

    /**
     * 缓存当前用户“显示所有下级”勾选值
     * */
    public void putOrgAllChildChkValue(Boolean value){
        // A null value is stored as "false", so the getter never sees null once a value has been
        // put.
        this.getPageCache().put(this.getOrgAllChildCacheKey(), value == null ? "false" : value.toString());
    }

    /**
     * 读取当前用户缓存的“显示所有下级”勾选值，未缓存时为false
     * */
    public Boolean getOrgAllChildChkValue(){
        String s =this.getPageCache().get(this.getOrgAllChildCacheKey());
        Boolean.valueOf(s);
        // A missing or blank value reads as false, and so does any string other than "true".
        return StringUtils.isBlank(s) ? Boolean.FALSE : Boolean.valueOf(s);
    }

    private String getOrgAllChildCacheKey(){
        // The key carries the current user id, so each user in the page cache keeps a separate
        // checkbox value.
        return "orgallchilden:"+ RequestContext.get().getCurrUserId();
    }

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
        if(yearObj == null || versionObj == null || datatypeObj == null || schemeObj == null){
            getView().showTipNotification(ResManager.loadKDString("请选择条件", "ReportPreparationListPlugin_5",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", rowIndex);
        if (StringUtils.equals("reportname", fieldName)) {
            String totalSelect = getPageCache().get("totalSelect");
            // When a multi-row selection is cached under "totalSelect", clicking a report name
            // acts like the batch-open toolbar button instead of opening just the clicked row.
            if(StringUtils.isNotEmpty(totalSelect)){
                this.itemClick(new ItemClickEvent(getView().getControl("toolbarap"), "btn_batchopen", null));
            } else {
                // The scheme id is cached under "current_taskp" before the single report is
                // opened.
                getPageCache().put("current_taskp", String.valueOf(getSchemeId()));
                getRptPluginCommonLogic().batchOpenReports(java.util.Collections.singleton(entryRowEntity.getLong("process.id")));
            }

        } else if (StringUtils.equals(fieldName,"updateuser") || StringUtils.equals(fieldName,"submituser")) {

        }
    }

    private void setItemvisible(boolean isVisible, String... items) {
        getView().setVisible(isVisible, items);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        String key = e.getEventArgs();
        if ("closeTab".equals(name)) {
            getRptPluginCommonLogic().closeTab(key);
            getRptPluginCommonLogic().clearSelect(key);
            // The lock for the report mutex key is released only after its tab and selection have
            // been cleared.
            if (this.isNeedMutexLock()) {
                this.getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
            }
        } else if ("closeTabs".equals(name)) {
            Set<String> keys = new HashSet<>(16);
            Object keys_obj = JSONUtils.parse(key, Object.class);
            if (keys_obj instanceof List) {
                List key_list = (List) keys_obj;
                for (Object item : key_list) {
                    Object id_obj;
                    // Only map entries with a non-null "id" are used; ids are turned into strings,
                    // and the set drops duplicates.
                    if (item instanceof Map && (id_obj = ((Map) item).get("id")) != null) {
                        keys.add(String.valueOf(id_obj));
                    }
                }
            }
            // If the payload is not a list or holds no ids, no tab is closed and the mutex lock is
            // not released.
            if (keys.size() > 0) {
                getRptPluginCommonLogic().closeTabs(keys);
                getRptPluginCommonLogic().clearSelects(keys);
                if (this.isNeedMutexLock()) {
                    this.getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
                }
            }
        }
    }

    private boolean isApproveBill() {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams.get("approveBill") != null) {
            // Only the strings "1" and "2" count as an approval bill; any other value, or no
            // value, gives false.
            if ("1".equals(customParams.get("approveBill"))
                    || "2".equals(customParams.get("approveBill"))) {
                return true;
            }
        }
        return false;
    }

    private boolean isFromRelationGraph() {
        String idstr = (String) getView().getFormShowParameter().getCustomParam("relationGraph");
        if (StringUtils.isNotEmpty(idstr))
            return true;
        return false;
    }

    private boolean isFromExamineCheckReport() {
        String sign = (String) getView().getFormShowParameter().getCustomParam("examineExamineReport");
        if (StringUtils.isNotEmpty(sign))
            return true;
        else
            return false;
    }

    private String getApproveBill() {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams.get("approveBill") != null) {
            return String.valueOf(customParams.get("approveBill"));
        }
        // With no "approveBill" parameter this returns "2", even though isApproveBill returns
        // false in that case.
        return "2";
    }

    // F7 CallBack
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        // Fields whose key starts with "ebf7_" are member F7s handled by the shared report logic.
        if (e.getProperty().getName().startsWith("ebf7_")) {
            getRptPluginCommonLogic().beforeF7Select(e);
        } else {
            Long modelId = getModelId();
            String name = e.getProperty().getName();
            if("schemecondition".equals(name)){
                // The scheme F7 lists only schemes of the current model that have an assignment
                // record in eb_schemeassign.
                QFilter assignFilter = new QFilter("model", "=", modelId);
                DynamicObjectCollection assignList = QueryServiceHelper.query("eb_schemeassign",
                        "id, scheme",
                        assignFilter.toArray());
                List<Long> schemeIdList = assignList.stream().map(dyObj -> dyObj.getLong("scheme")).collect(
                        Collectors.toList());
                QFilter filter = new QFilter("model", "=", modelId);
                filter.and("id", "in", schemeIdList);
                e.addCustomQFilter(filter);
                e.getFormShowParameter().setCustomParam("model", modelId);
            }else{
                String dimNumber = NewF7Utils.getDimNumber(name);
                if (SysDimensionEnum.Year.getNumber().equals(dimNumber) && "year".equals(name)) {
                    dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                }
                // The year field always opens the budget period dimension, whatever dimension
                // number its key resolves to.
                if(StringUtils.equals("year", name)){
                    dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                }
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
                if ("year".equals(name)) {
                    // The root of the period tree cannot be picked for the year.
                    f7Param.setCanSelectRoot(false);
                }
                if("datatype".equals(name) || "version".equals(name)) {
                    // Data type and version accept leaf members only.
                    f7Param.setOnlySelLeaf(true);
                }
                NewF7Utils.openF7(e, f7Param);
            }
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // The spread F7 does not encode its dimension in the key, so the number is read from the
        // page cache.
        if(controlKey.equals("spreadf7")){
            return getPageCache().get("spreadf7_dimNumber");
        }
        return BgTaskExecuteHelper.getDimNumberFromF7Key(this.getView(), controlKey);
    }

    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) afterF7SelectEvent.getSource();
        String name = basedataEdit.getFieldKey();
        switch (name){
            case "year":
            case "version":
            case "datatype":
            case "schemecondition":
                // The flag stops propertyChanged from reacting while the "show all subordinates"
                // box is reset here, so the reset opens no confirmation dialog, runs no search and
                // does not save a partial user selection; it is switched back on before the page
                // reloads.
                isNeedPropertyChange = false;
                getModel().setValue("orgallchilden", false);
                putOrgAllChildChkValue(false);
                isNeedPropertyChange = true;
                // The scheme's default year, version and data type are filled in before
                // initPageData, so the reload uses the new condition set and not the previous one.
                loadF7ByScheme(afterF7SelectEvent);
                clearSelectCache();
                this.initPageData(true, true);
                getRptPluginCommonLogic().clearTabManager();
                break;
            default:
                break;

        }
    }

    private void loadF7ByScheme(AfterF7SelectEvent afterF7SelectEvent) {
        Long schemeId = null;
        ListSelectedRow listSelectedRow = afterF7SelectEvent.getListSelectedRow();
        Object inputValue = afterF7SelectEvent.getInputValue();
        // A row picked in the list wins over a typed value; with neither, nothing is defaulted.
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
            // Only the newest assignment (sorted by assign time, descending, limit 1) supplies the
            // default year, version and data type; with no assignment the fields are left as they
            // are.
            DynamicObjectCollection assignList = QueryServiceHelper.query("eb_schemeassign",
                    "id, scheme, year, datatype, version",
                    filter.toArray(),
                    "assigntime desc",
                    1);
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
        // Only string node ids are handled; in admin mode the click is cancelled before any
        // search.
        if (nodeId instanceof String) {
            // 管理员模式检查
            if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) {
                evt.setCancel(true);
                return;
            }
            treeNodeClick(String.valueOf(nodeId), key);
        }
    }

    private void cacheCurrentSelectedRows(){
        MyEntryGridControl control = getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        List<Integer> rows = new ArrayList<>(selectRows.length);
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
        if(this.isShowExamineReportList()){
            this.treeNodeForExamineReport();
            return;
        }
        this.setExportBtnEnableByNodeId(nodeId);
        this.setItemvisible(true, "lefttreepanel", "flexpanelap", "splitpanelap2");
        this.setItemvisible(false, "multrptpanel");
        // The current grid selection is cached before the list is re-rendered; with no selected
        // rows nothing is cached.
        this.cacheCurrentSelectedRows();
        if (StringUtils.equals("templatecatalogtree", key)) {
            //模板目录时需要缓存模板所在目录的所有子节点
            this.cacheTemplateEntityId(nodeId);
        }

        this.searchRenderReportList();
    }

    //缓存当前目录及其所有子目录下的模板实体id，根目录时清除缓存
    private void cacheTemplateEntityId(String nodeId){
        if(StringUtils.isEmpty(nodeId)) return;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(nodeId), "eb_templatecatalog");
        if(dynamicObject == null){
            return;
        }
        String number = dynamicObject.getString("number");
        // Choosing the root catalog removes the template filter, so every template is shown.
        if(StringUtils.equals("root", number)){
            getPageCache().remove("templateEntityIds");
        }else{
            Set<Long> catalogIds = new HashSet<>(16);
            String treeString = getPageCache().get("templatecatalogtree");
            // Without a cached catalog tree the id set stays empty, and the query returns no
            // templates.
            if(StringUtils.isNotEmpty(treeString)){
                TreeNode catalogNode = SerializationUtils.fromJsonString(treeString, TreeNode.class);
                TreeNode treeNode = catalogNode.getTreeNode(dynamicObject.getString("id"), 20);
                this.findAllChildren(treeNode, catalogIds);
            }
            DynamicObjectCollection objects = QueryServiceHelper.query("eb_templateentity",
                    "id,templatecatalog",
                    new QFilter("templatecatalog", "in", catalogIds).toArray());
            // When no template is found the cache is not written, so any earlier
            // "templateEntityIds" value stays in place.
            if(objects.size() == 0){
                return;
            }
            Set<Long> ids = objects.stream().map(e->e.getLong("id")).collect(Collectors.toSet());

            this.getPageCache().put("templateEntityIds", SerializationUtils.serializeToBase64(ids));
        }

    }

    /**
     * 层级结构下所有子节点id（含当前节点）
     */
    private Set<Long> findAllChildren(TreeNode node, Set<Long> ids){
        List<TreeNode> children = node.getChildren();
        if(CollectionUtils.isNotEmpty(children)){
            for (TreeNode child : children) {
                this.findAllChildren(child, ids);
            }
        }
        ids.add(Long.parseLong(node.getId()));
        return ids;
    }

    private void cacheTemplateCataLog(){
        // Caches the catalog ids of the templates in the local template id set as Base64; with no
        // templates, or no result rows, the cached value is left unchanged.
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

}

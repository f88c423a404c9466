/*
 * Drives a list page of business rules (entity eb_bizruleset) for one chosen model, with a "data"
 * tab and a "depend" tab, a catalog tree per tab and a shared bill list "billlistap". Setup wires
 * listeners for tab switches, tree clicks, tree search boxes, model F7 selection and the bill
 * list. The active tab and each tab's focused tree node are kept in the page cache, and every
 * refresh reads them back. Changing the model resets those cached keys, reapplies the model
 * filter, picks a business model, clears the tree cache and refreshes both tree and list. A custom
 * data provider then narrows and sorts the loaded rows in memory according to the focused node.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description : 业务规则分组
 */
public class BizRuleGroupList2 extends filterContainerModelListPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Used by modelChange to record each model switch through BizRuleGroupListCommon2.doLog.
     */
    private final static Log log = LogFactory.getLog(BizRuleGroupList2.class);
    public final static String realCountInteger = "realCountInteger";
    /**
     * Source of controls, view and page cache for almost every method here, so it must be set
     * before initialize runs addListeners.
     */
    protected AbstractListPlugin formPlugin;// 列表运行时插件
    /**
     * Holds the "model" and "bizmodel" fields. getModelId reads the model from here, and
     * modelChange writes it.
     */
    protected IDataModel dataModel;

    @Override
    public void initialize() {
        // Base setup runs first, then this class attaches listeners to controls reached through
        // formPlugin.
        super.initialize();
        this.addListeners();

    }


    @Override
    public boolean isCheckModel() {
        return true;
    }

    @Override
    public Long getUserId() {
        return super.getUserId();
    }

    @Override
    public String getBizEntityNumber() {
        // Entity whose rows fill the bill list and whose fields the filters below refer to
        // ("model", "bizctrlrange").
        return "eb_bizruleset";
    }


    /**
     * Switching tabs stores the new key under "cache_tab" before refreshAll. The tree, the list
     * filter, the button visibility and the data provider all read the tab back from that key.
     */
    private void addTabListeners() {
        Tab tab = (Tab) formPlugin.getControl("tabap");
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent arg0) {
                String tab = arg0.getTabKey();
                formPlugin.getPageCache().put("cache_tab", tab);
                refreshAll();
            }
        });
    }

    /**
     * Rebuilds the tree for the current tab first, then reloads the list. The list reads the
     * focused node that the tree uses.
     */
    public void refreshAll() {
        BizRuleGroupListTree2.getInstance(this, dataModel).refreshTree();
        refreshBillList();
    }

    /**
     * Receives the tree control name, for example "bizrulecatalogdata", from
     * addListeners_BizRuleCatalog.
     */
    private void addTreeDataListeners(final String control_tree) {

        final TreeView treeView = (TreeView) formPlugin.getControl(control_tree);
        BillList billList = (BillList) formPlugin.getControl("billlistap");

        // Paging goes through refreshBillList, so each page change reapplies the tab filter and
        // any cached search filters.
        billList.addPagerClickListener(pagerClickEvent -> refreshBillList());

        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {

            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // The clicked node id is cached under the current tab's "focus_node_id_" key
                // before the refresh. The data provider reads that key to decide which rules to
                // show. The selection is cleared so rows picked under the old node do not stay
                // selected.
                formPlugin.getPageCache().put(BizRuleGroupListCommon2.getControlNameFromTab("focus_node_id_", getTab()), evt.getNodeId().toString());
                billList.clearSelection();
                refreshBillList();
            }
        });
    }

    /**
     * The first argument is the search control name (for example "searchapdata") and the second is
     * the bare suffix "depend" or "data". The tree searched is "bizrulecatalog" plus that suffix.
     */
    private void addSearchListeners(String control_Tree, final String control_Search) {
        Search search = (Search) getControl(control_Tree);
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // A null or empty text only shows a tip telling the user to type a name and press
                // Enter.
                if (event.getText() != null && !"".equals(event.getText())) {
                    String ctlName = "bizrulecatalog" + control_Search;
                    TreeSearchUtil.TreeSearchParam param;
                    // Only the data tab passes the extra "treelistdata1" argument and the suffix.
                    // The depend tab passes just the tree name.
                    if (control_Search.equalsIgnoreCase("data"))
                        param = new TreeSearchUtil.TreeSearchParam(ctlName, "treelistdata1", control_Search);
                    else
                        param = new TreeSearchUtil.TreeSearchParam(ctlName);
                    param.setSkipRoot(true);
                    // The search text is lowercased and trimmed, and the tree root is skipped as a
                    // match.
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), formPlugin.getView(), formPlugin.getPageCache(), param);
                } else {
                    formPlugin.getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "BizRuleGroupList2_0", "epm-eb-formplugin", new Object[0]));
                }

            }
        });
    }

    /**
     * Registers a click listener for the control named "searchbefore" plus the suffix, for example
     * "searchbeforedepend".
     */
    private void addListeners_SearchBefore(String ctl_Name) {
        this.addClickListeners(new String[]{this.getControlNameString("searchbefore", ctl_Name)});
    }

    /**
     * Same pattern for "searchnext" plus the suffix, for example "searchnextdata".
     */
    private void addListeners_SearchNext(String ctl_Name) {
        this.addClickListeners(new String[]{this.getControlNameString("searchnext", ctl_Name)});
    }

    private void addListeners_SearchAp(String ctl_Name) {
        this.addSearchListeners(getControlNameString("searchap", ctl_Name), ctl_Name);
    }

    private void addListeners_BizRuleCatalog(String ctl_Name) {
        this.addTreeDataListeners(this.getControlNameString("bizrulecatalog", ctl_Name));
    }

    /**
     * Attaches hyperlink clicks, column creation, the custom data provider and a filter hook to
     * the shared list control.
     */
    private void addListener_BillList() {
        BillList billList = (BillList) formPlugin.getControl("billlistap");
        billList.addHyperClickListener(this);
        //注册列表创建字段的监听
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        //注册创建数据提供器的监听
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        // Every time the list builds its filters, the model and bizctrlrange condition from
        // setQFilterByTab is appended.
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent event) {
                event.getQFilters().add(setQFilterByTab());
            }
        });
    }

    private void addListener_BizModelSelect(String ctlNameString) {
        this.addClickListeners(new String[]{ctlNameString});
    }

    /**
     * Listeners for both tabs are registered once at startup, whichever tab is active.
     */
    private void addCtlListeners() {
        this.addListeners_SearchAp("depend");
        this.addListeners_SearchAp("data");
        this.addListeners_SearchBefore("depend");
        this.addListeners_SearchBefore("data");
        this.addListeners_SearchNext("depend");
        this.addListeners_SearchNext("data");
        this.addListeners_BizRuleCatalog("depend");
        this.addListeners_BizRuleCatalog("data");
        this.addListener_BillList();
        this.addListener_BizModelSelect("bizmodelselect");
    }

    public void addListeners() {
        this.addCtlListeners();
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addTabListeners();

        // The model field's F7 lookup is routed to beforeF7Select below.
        BasedataEdit modelEdit = (BasedataEdit) formPlugin.getControl("model");
        modelEdit.addBeforeF7SelectListener(this);

    }

    /**
     * Field key of the model selector. It is used both as the dataModel property name and in the
     * F7 and property-change checks.
     */
    public String getModelSign() {
        return "model";
    }

    /** The rules hold their model under "model" (eb_bizruleset has no modelid). */
    @Override
    protected String getModelIDFilterKey() {
        return "model.id";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public String getBizAppId() {
        // App id from the form's show parameter. afterCreateNewData skips all setup when it is
        // blank.
        return formPlugin.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        // Both checks compare against the same key, because getModelSign returns "model". For the
        // model field the model filter is applied, and in a BGMD application the lookup list form
        // is also switched to "epm_model".
        String key = e.getProperty().getName();
        //过滤模型
        if (key.equals("model"))
            PluginUtils.setModelFilter(e, this.getView());
        // 模型，设置下拉框
        if (ApplicationTypeEnum.BGMD == ModelUtil.queryApp(this.getView())
                && this.getModelSign().equals(key)) {
            ListShowParameter rel_show = (ListShowParameter) e.getFormShowParameter();
            rel_show.setBillFormId("epm_model");
            e.setFormShowParameter(rel_show);
        }
    }

    /**
     * Plain concatenation, for example ("searchap", "data") gives "searchapdata".
     */
    public String getControlNameString(String prefix, String suffix) {
        return prefix + suffix;
    }


    /**
     * Holds "data" or "depend", as written by afterCreateNewData and the tab listener.
     */
    protected String getTab() {
        return formPlugin.getPageCache().get("cache_tab");
    }

    /**
     * Trace: tab "depend" calls setVisible(FALSE), which calls setBtnVisible(TRUE), so the buttons
     * show. Any other tab ends in setBtnVisible(FALSE) and hides them. The billList argument is
     * not read.
     */
    public void setButtonAndListVisibleByTab(BillList billList) {
        String tab = this.getTab();
        if (tab.equalsIgnoreCase("depend")) {
            setVisible(Boolean.FALSE);
        } else {
            setVisible(Boolean.TRUE);
        }
    }


    /**
     * The flag is inverted: true hides the buttons and false shows them.
     */
    private void setVisible(Boolean isData) {
        if (isData) {
            setBtnVisible(Boolean.FALSE);
        } else {
            setBtnVisible(Boolean.TRUE);
        }

    }

    private void setBtnVisible(Boolean visible) {
        // The same flag applies to the recalculate, move-up and move-down toolbar buttons.
        formPlugin.getView().setVisible(visible, "bar_recal");
        formPlugin.getView().setVisible(visible, "bar_moveup");
        formPlugin.getView().setVisible(visible, "bar_movedown");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Base filters come first, then the business control range condition.
        super.setFilter(e);
        e.getQFilters().add(getCommonFilter());
    }

    @Override
    public Long getModelId() {
        // Returns 0 rather than null when no model is chosen. getBizModel and other callers test
        // for 0.
        long modelIdLong = 0L;
        DynamicObject model = (DynamicObject) this.dataModel.getValue(this.getModelSign());
        if (model != null) {
            modelIdLong = model.getLong("id");
        }

        return modelIdLong;
    }

    private QFilter getCommonFilter() {
        // Matches rules whose bizctrlrange equals the business model id that
        // BizRuleGroupListCommon2 derives from the data model.
        return new QFilter("bizctrlrange", "=", BizRuleGroupListCommon2.getBizModelId(getModel()));

    }

    /**
     * Sets the model and range filter, then adds back any search filters cached as a
     * Base64-serialized QFilter list under "searchFilters". It then clears the selection and
     * reloads, which runs the custom data provider.
     */
    public void refreshBillList() {

        BillList billList = (BillList) this.formPlugin.getControl("billlistap");
        this.setButtonAndListVisibleByTab(billList);
        QFilter tabFilter = setQFilterByTab();
        billList.setFilter(tabFilter);

        String filterStr = this.getPageCache().get("searchFilters");
        if (StringUtils.isNotBlank(filterStr)) {
            List<QFilter> searchFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(filterStr);
            if (CollectionUtils.isNotEmpty(searchFilters)) {
                billList.getQueryFilterParameter().getQFilters().addAll(searchFilters);
            }
        }

        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the "model" field triggers extra handling; all other fields fall through.
        switch (e.getProperty().getName()) {

            case "model": // 模型
                LambdaUtils.run(() -> {

                    Long modelId = UserSelectUtil.getF7SelectId(this.formPlugin.getView(), this.getModelSign());

                    // An empty selection puts the previously cached "KEY_MODEL_ID" back into the
                    // field instead of leaving it blank. It returns without reloading.
                    if (IDUtils.isNull(modelId)) {
                        this.dataModel.setValue(this.getModelSign(), this.formPlugin.getPageCache().get("KEY_MODEL_ID"));
                        return;
                    }

                    // Reselecting the current model is a no-op.
                    if (modelId.equals(IDUtils.toLong(this.formPlugin.getPageCache().get("KEY_MODEL_ID")))) {
                        return;
                    }

                    // Saves the user's choice and drops the cached business model. modelChange
                    // then resolves the business model again through getBizModel and
                    // setDefaultBusinessModel.
                    UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
                    setBizModelCache(null);
                    this.modelChange(modelId);
                });
                break;

            default:
                break;

        }
    }

    /**
     * Map from rule id to name for the list's selected rows. It delegates to the data-tab variant.
     */
    public Map<Long, String> getSelectRuleIdAndName(BillList list) {

        return getSelectRuleIdAndName_Data(list);
    }

    /**
     * Returns an empty map when nothing is selected. Otherwise it loads all selected rows in one
     * batch by primary key, and rows sharing an id collapse into one entry.
     */
    private Map<Long, String> getSelectRuleIdAndName_Data(BillList list) {

        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            return Collections.emptyMap();
        }

        Map<Long, String> ruleMap = new HashMap<>(16);
        Object[] idObjectArray = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        Map<Object, DynamicObject> objectMap = list.getModel().loadReferenceDataBatch(list.getEntityType(), idObjectArray);
        for (Map.Entry<Object, DynamicObject> entry : objectMap.entrySet()) {
            DynamicObject value = entry.getValue();
            ruleMap.put(value.getLong("id"), value.getString("name"));
        }

        return ruleMap;
    }

    /**
     * "KEY_MODEL_ID" must be written first, because setDefaultBusinessModel parses it with
     * Long.valueOf and propertyChanged compares against it.
     */
    private void modelChange(Long modelId) {

        this.formPlugin.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        // Only the current tab's focus and root node keys are reset. The other tab's cached keys
        // are left as they were.
        this.formPlugin.getPageCache().put(BizRuleGroupListCommon2.getControlNameFromTab("focus_node_id_", getTab()), null);
        this.formPlugin.getPageCache().put(BizRuleGroupListCommon2.getControlNameFromTab("rootnodeid_", getTab()), null);
        this.dataModel.setValue("bizmodel", null);

        BizRuleGroupListCommon2.doLog("[BizRuleGroup]List--modelChange--KEY_MODEL_ID:--" + modelId, log);

        FilterParameter filterParameter = new FilterParameter();
        // Replaces the list's filter parameter with a filter on the new model id.
        filterParameter.setFilter(new QFilter("model", "=", modelId));
        this.iniBillListFilter(filterParameter);

        setDefaultBusinessModel();

        // The tree cache is cleared before refreshAll so the tree is rebuilt for the new model
        // rather than served from cache.
        this.clearTreeCache();
        this.refreshAll();
    }

    /**
     * Clears the selection together with the new filter, so no row from the previous model stays
     * selected.
     */
    private void iniBillListFilter(FilterParameter fp) {

        BillList billList = (BillList) this.formPlugin.getControl("billlistap");

        // 设置过滤条件，清空选中行
        billList.setFilterParameter(fp);
        billList.clearSelection();
    }


    /**
     * Reads business models from eb_dataset rows of the cached model. It keeps the current
     * business model if it belongs to this model, and otherwise takes the lowest id. Example: rows
     * give {7:"A", 3:"B"} and the cached id is 9. Because 9 is absent, 3 is chosen and the label
     * shows "B". An empty query returns without touching the cache, the field or the label.
     */
    private void setDefaultBusinessModel() {
        Long bizModelIdLong = this.getBizModel();
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        QFilter fmodelid = new QFilter("model", "=", Long.valueOf(modelid));
        DynamicObjectCollection businessModelCollection = QueryServiceHelper.query(
                "eb_dataset",
                "businessmodel.id,businessmodel.name,businessmodel.number",
                new QFilter[]{fmodelid});
        if (businessModelCollection == null || businessModelCollection.size() == 0) {
            return;
        }
        // The TreeMap orders ids ascending, so the first entry is the smallest id. Duplicate ids
        // from several datasets collapse into one entry.
        Map<Long, String> businessmodelMap = new TreeMap<>();

        for (DynamicObject businessModelDynamicObject : businessModelCollection) {
            long businessmodelIdLong = businessModelDynamicObject.getLong("businessmodel.id");
            String businessmodelNameString = businessModelDynamicObject.getString("businessmodel.name");
            // Rows with id 0 or a blank name are skipped, so they are never chosen.
            if (businessmodelIdLong != 0L && !StringUtils.isBlank(businessmodelNameString)) {
                businessmodelMap.put(businessmodelIdLong, businessmodelNameString);
            }
        }
        if (MapUtils.isNotEmpty(businessmodelMap)) {
            boolean updatebizModelIdLongBoolean = false;
            if (bizModelIdLong == null || bizModelIdLong.equals(0L)) {
                updatebizModelIdLongBoolean = true;
            } else {
                String businessmodelNameString = businessmodelMap.get(bizModelIdLong);
                if (StringUtils.isBlank(businessmodelNameString)) {
                    updatebizModelIdLongBoolean = true;
                }
            }
            if (updatebizModelIdLongBoolean) {
                List<Map.Entry<Long, String>> mapEntryList = CollUtils.getMapEntryList(businessmodelMap);
                Map.Entry<Long, String> firstEntry = mapEntryList.get(0);
                bizModelIdLong = firstEntry.getKey();
                ((Label) getControl("bizmodellabel")).setText(firstEntry.getValue());
            }
        }
        // Caches the id, sets the "bizmodel" field, then refreshes the label from that field's
        // name.
        this.setBizModelCache(bizModelIdLong.toString());
        this.getModel().setValue("bizmodel", bizModelIdLong);
        updateBizModelLabels();

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);

        // Without an app id, no model, tab or list is initialized.
        if (StringUtils.isBlank(formPlugin.getView().getFormShowParameter().getAppId()))
            return;

        // A "MODELID" custom parameter takes priority. Otherwise the user's last saved model is
        // used.
        Long modelIdLong = IDUtils.toLong(formPlugin.getView().getFormShowParameter().getCustomParam("MODELID"));
        String bizModelIdString = ObjUtils.getString(formPlugin.getView().getFormShowParameter().getCustomParam("bizModelId"));
        // A passed "bizModelId" seeds the "bizModel" cache. getBizModel returns it, and
        // setDefaultBusinessModel keeps it when it belongs to the model.
        if (StringUtils.isNotBlank(bizModelIdString)) {
            this.getView().getPageCache().put("bizModel", bizModelIdString);
        }

        if (IDUtils.isNull(modelIdLong)) {

            modelIdLong = UserSelectUtils.getUserSelectModelId(this.getView());
        }

        this.writeLog(ResManager.loadKDString("保存", "BizRuleGroupList2_1", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("保存成功", "BizRuleGroupList2_2", "epm-eb-formplugin", new Object[0]));

        // The default tab is cached before modelChange, because modelChange and the refresh it
        // triggers read the tab from the cache.
        String defaultTabKey = getDefaultTabKey();
        formPlugin.getPageCache().put("cache_tab", defaultTabKey);

        if (IDUtils.isNull(modelIdLong)) {

            BillList billList = (BillList) formPlugin.getView().getControl("billlistap");
            // The condition 1 != 1 matches no row, so the list stays empty when no model exists.
            billList.setFilter(new QFilter("1", "!=", 1));
            formPlugin.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "BizRuleGroupList2_3", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // The field is set before modelChange so that getModelId, used in the list filters,
        // returns the new model.
        dataModel.setValue(this.getModelSign(), modelIdLong);
        modelChange(modelIdLong);

        //激活tab
        Tab firstTab = (Tab) formPlugin.getControl("tabap");
        firstTab.activeTab(defaultTabKey);


    }

    /**
     * New-style forms open on the dependency tab and others open on the data tab.
     */
    private String getDefaultTabKey() {
        if (isNewEbForm()) {
            return "depend";
        } else {
            return "data";
        }
    }

    /**
     * Replaces the list's data loading. Rows are fetched once, filtered by the focused tree node,
     * and then sorted in memory.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The start and limit arguments are not passed on. Rows 0 to 9,999 are loaded, and
                // all later filtering and sorting apply to that set only.
                DynamicObjectCollection billlistapDynamicObjectCollection = super.getData(0, 10_000);
                // The JSON text {"modelIdLong":…,"bizModelIdLong":…} becomes a page-cache key. It
                // records whether the list loaded no rows for that model and business model pair.
                ObjectNode objectNode = JsonUtils.createObjectNode();
                objectNode.put("modelIdLong", BizRuleGroupList2.this.getModelId());
                objectNode.put("bizModelIdLong", BizRuleGroupList2.this.getBizModel());
                if (CollectionUtils.isEmpty(billlistapDynamicObjectCollection)) {
                    CacheUtils.setBoolean(BizRuleGroupList2.this.getPageCache(), objectNode.toString(), true);
                    return billlistapDynamicObjectCollection;
                }

                CacheUtils.setBoolean(BizRuleGroupList2.this.getPageCache(), objectNode.toString(), false);

                DynamicObjectCollection theNewBilllistapDynamicObjectCollection = LambdaUtils.get(() -> {
                    DynamicObjectCollection newBilllistapDynamicObjectCollection = new DynamicObjectCollection();

                    String tabString = BizRuleGroupList2.this.getTab();
                    String nodeIdString = formPlugin.getPageCache().get(BizRuleGroupListCommon2.getControlNameFromTab("focus_node_id_", tabString));
                    if ("data".equals(tabString)) {
                        // On the data tab, a blank or one-character node id, for example "0",
                        // shows every loaded row with periodoffset blanked.
                        if (StringUtils.isBlank(nodeIdString) || nodeIdString.length() == 1) {
                            for (DynamicObject dynamicObject : billlistapDynamicObjectCollection) {
                                dynamicObject.set("periodoffset", "");
                                newBilllistapDynamicObjectCollection.add(dynamicObject);
                            }
                            return newBilllistapDynamicObjectCollection;
                        }

                        // Maps rule id to its list row in load order, so the database results
                        // below can find their rows.
                        Map<Long, DynamicObject> ruleIdLongMap = new LinkedHashMap<>();
                        for (DynamicObject rowDynamicObject : billlistapDynamicObjectCollection) {
                            Long ruleIdLong = rowDynamicObject.getLong("id");
                            ruleIdLongMap.put(ruleIdLong, rowDynamicObject);
                        }

                        // Reads the raw range id and comma-separated business model list for all
                        // loaded rule ids in one IN query.
                        List<Map<String, Object>> rowMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
                                StrUtils.format("select fid,fbizctrlrangeid,fbizmodels from t_eb_bizruleset where fid in {}", DbUtils.getInValueString(ruleIdLongMap.keySet())),
                                null);

                        for (Map<String, Object> rowMap : rowMapList) {
                            Long ruleLongIdLong = (Long) rowMap.get("fid");
                            DynamicObject rowDynamicObject = ruleIdLongMap.get(ruleLongIdLong);
                            String bizmodelsString = (String) rowMap.get("fbizmodels");
                            // The node id is split on "_". Trace: node "12_34" and fbizmodels
                            // "12,15" pass the first check. Rule 34 must then appear among the
                            // scenario entries of that rule's fbizctrlrangeid. A node "12" needs
                            // only the first check.
                            Set<String> splitBizmodelsStringSet = Arrays.stream(bizmodelsString.split(",")).collect(Collectors.toSet());
                            String[] itemNodeIdStringArray = nodeIdString.split("_");
                            if (!splitBizmodelsStringSet.contains(itemNodeIdStringArray[0])) {
                                continue;
                            }
                            if (itemNodeIdStringArray.length > 1) {
                                Long fbizctrlrangeidLong = (Long) rowMap.get("fbizctrlrangeid");
                                // This scenario lookup runs once per candidate rule row when the
                                // node id has a second part.
                                List<Map<String, Object>> scenarioRowMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
                                        "select fappscenarioid from t_eb_scenarioentry where fid = ?", ObjUtils.getObjectArray(fbizctrlrangeidLong));
                                Set<String> fappscenarioidStringSet = scenarioRowMapList.stream().map(e -> String.valueOf(e.get("fappscenarioid"))).collect(Collectors.toSet());
                                if (!fappscenarioidStringSet.contains(itemNodeIdStringArray[1])) {
                                    continue;
                                }
                            }

                            rowDynamicObject.set("periodoffset", "");
                            newBilllistapDynamicObjectCollection.add(rowDynamicObject);
                        }

                    } else {
                        // On the depend tab of a new-style form, the root node "0" shows all rows.
                        if (BizRuleGroupList2.this.isNewEbForm() && "0".equals(nodeIdString)) {
                            billlistapDynamicObjectCollection.forEach(row -> {
                                row.set("periodoffset", "");
                                newBilllistapDynamicObjectCollection.add(row);
                            });
                        } else {
                            // Otherwise the rule chain for the node is fetched. Only rows found in
                            // the chain are kept, and each row's periodoffset gets the node's
                            // execution sequence, which the depend-tab sort uses.
                            List<GraphNode> graphNodeList = RuleRelationService.getInstance().listRuleChainByTemplate(ObjUtils.getLong(nodeIdString));
                            Map<Long, DynamicObject> rowMap = billlistapDynamicObjectCollection.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
                            for (GraphNode graphNode : graphNodeList) {
                                if (rowMap.containsKey(graphNode.getNodeId())) {
                                    DynamicObject dynamicObject = rowMap.get(graphNode.getNodeId());
                                    dynamicObject.set("periodoffset", ObjUtils.getLong(graphNode.getExeSeq().toString()));
                                    newBilllistapDynamicObjectCollection.add(dynamicObject);
                                }
                            }
                        }

                    }

                    return newBilllistapDynamicObjectCollection;
                });

                // Ids of the rows that survived the node filtering.
                List<Long> idLongList = theNewBilllistapDynamicObjectCollection.stream()
                        .filter(Objects::nonNull)
                        .map(theNewBilllistapDynamicObject -> theNewBilllistapDynamicObject.getLong("id"))
                        .collect(Collectors.toList());

                // Rebuilds the result from the originally loaded rows in their load order,
                // dropping id 0 and any row not kept above. The chain order is therefore not
                // carried over; the sort below sets the order instead.
                DynamicObjectCollection finalBilllistapDynamicObjectCollection = new DynamicObjectCollection();
                for (DynamicObject billlistapDynamicObject : billlistapDynamicObjectCollection) {
                    long idLong = billlistapDynamicObject.getLong("id");
                    if (idLong == 0L || !idLongList.contains(idLong)) {
                        continue;
                    }
                    finalBilllistapDynamicObjectCollection.add(billlistapDynamicObject);
                }

                // Depend tab: a blank order or one starting "periodoffset asc" sorts ascending,
                // and "periodoffset desc" sorts descending. Any other user ordering leaves the
                // rows as loaded.
                if ("depend".equals(BizRuleGroupList2.this.getTab())) {
                    String orderByExprString = getOrderByExpr();
                    Boolean periodoffsetSortAscBoolean = null;
                    if (StringUtils.isBlank(orderByExprString) || orderByExprString.startsWith("periodoffset asc")) {
                        periodoffsetSortAscBoolean = true;
                    } else if (orderByExprString.startsWith("periodoffset desc")) {
                        periodoffsetSortAscBoolean = false;
                    }

                    if (periodoffsetSortAscBoolean != null) {
                        // If anything in the sort throws, for example a number with no ":" making
                        // substring(0, -1) fail, the exception is swallowed before clear runs. The
                        // filtered rows are then returned unsorted.
                        try {
                            // Rows are grouped by periodoffset. Inside each group they are ordered
                            // by the integer after the last ":" in number and regrouped by the
                            // text before it. Example: "AB:007" becomes "7", which is index 7 with
                            // prefix "AB".
                            List<DynamicObject> sortDynamicObjectList = finalBilllistapDynamicObjectCollection.stream()
                                    .sorted(Comparator.comparing(dynamicObject -> dynamicObject.getLong("periodoffset")))
                                    .collect(Collectors.groupingBy(item -> item.getLong("periodoffset")))
                                    .entrySet()
                                    .stream()
                                    .flatMap(entry -> entry.getValue().stream().sorted(Comparator.comparing(dynamicObject -> {
                                        String ruleNumberString = dynamicObject.getString("number");
                                        // Only leading zeros are stripped. "AB:000" leaves "",
                                        // which is not a number and counts as 0.
                                        String indexString = ruleNumberString.substring(ruleNumberString.lastIndexOf(":") + 1).replaceAll("^(0+)", "");
                                        if (NumberUtils.isCreatable(indexString)) {
                                            return NumberUtils.createInteger(indexString);
                                        } else {
                                            return 0;
                                        }
                                    })).collect(Collectors.groupingBy(dynamicObject -> {
                                        String ruleNumberString = dynamicObject.getString("number");
                                        return ruleNumberString.substring(0, ruleNumberString.lastIndexOf(":"));
                                    })).entrySet().stream().flatMap(temp -> temp.getValue().stream()).collect(Collectors.toList()).stream())
                                    .collect(Collectors.toList());

                            finalBilllistapDynamicObjectCollection.clear();
                            finalBilllistapDynamicObjectCollection.addAll(sortDynamicObjectList);
                            // Descending order reverses the whole sorted list.
                            if (!periodoffsetSortAscBoolean) {
                                Collections.reverse(finalBilllistapDynamicObjectCollection);
                            }
                        } catch (Throwable throwable) {
                            // ignore
                        }
                    }


                    // The depend tab returns here, so the batch and status filter below applies
                    // only to the data tab.
                    return finalBilllistapDynamicObjectCollection;
                }

                return LambdaUtils.get(() -> {

                    if (CollectionUtils.isEmpty(finalBilllistapDynamicObjectCollection)) {
                        return finalBilllistapDynamicObjectCollection;
                    }

                    // Rows with no rule batch always stay. Rows in a batch stay only when their
                    // status is true.
                    List<DynamicObject> dynamicObjectList = finalBilllistapDynamicObjectCollection.stream().filter(item -> {
                        if (item.getDynamicObject("rulebatch") == null) {
                            return true;
                        }
                        return Boolean.TRUE.equals(item.getBoolean("status"));
                    }).collect(Collectors.toList());

                    finalBilllistapDynamicObjectCollection.clear();
                    finalBilllistapDynamicObjectCollection.addAll(dynamicObjectList);
                    if (CollectionUtils.isEmpty(finalBilllistapDynamicObjectCollection)) {
                        return finalBilllistapDynamicObjectCollection;
                    }

                    String orderByExprString = getOrderByExpr();
                    // A user-chosen order is kept. Only the default order gets the number-suffix
                    // sort.
                    if (StringUtils.isNotBlank(orderByExprString)) {
                        return finalBilllistapDynamicObjectCollection;
                    }

                    try {
                        // Same ordering as the depend tab without the periodoffset level: by the
                        // integer suffix of number, then grouped by the prefix before the last
                        // ":".
                        List<DynamicObject> sortDynamicObjectList = finalBilllistapDynamicObjectCollection.stream()
                                .sorted(Comparator.comparing(item -> {
                                    String ruleNumberString = item.getString("number");
                                    String indexString = ruleNumberString.substring(ruleNumberString.lastIndexOf(":") + 1).replaceAll("^(0+)", "");
                                    if (NumberUtils.isCreatable(indexString)) {
                                        return NumberUtils.createInteger(indexString);
                                    } else {
                                        return 0;
                                    }
                                }))
                                .collect(Collectors.groupingBy(item -> {
                                    String ruleNumberString = item.getString("number");
                                    return ruleNumberString.substring(0, ruleNumberString.lastIndexOf(":"));
                                })).entrySet().stream().flatMap(item -> item.getValue().stream()).collect(Collectors.toList());
                        finalBilllistapDynamicObjectCollection.clear();
                        finalBilllistapDynamicObjectCollection.addAll(sortDynamicObjectList);
                        return finalBilllistapDynamicObjectCollection;
                    } catch (Throwable throwable) {
                        // ignore
                    }

                    return finalBilllistapDynamicObjectCollection;
                });
            }
        });
    }


    /**
     * The result does not depend on the tab. It combines the current model id with the same
     * bizctrlrange condition as getCommonFilter.
     */
    private QFilter setQFilterByTab() {
        QFilter qFilter = new QFilter("model", "=", getModelId());

        qFilter.and(new QFilter("bizctrlrange", "=", BizRuleGroupListCommon2.getBizModelId(getModel())));

        return qFilter;
    }


    /**
     * Clears the cache of the per-form tree helper, which is fetched with this plugin and its data
     * model.
     */
    protected void clearTreeCache() {
        BizRuleGroupListTree2.getInstance(this, dataModel).clearTreeCache();
    }

    /**
     * Passing null removes the cached choice, so getBizModel falls back to the user's saved
     * business model.
     */
    protected void setBizModelCache(String bizModelId) {
        this.getView().getPageCache().put("bizModel", bizModelId);
    }

    /**
     * Resolution order: a non-blank cached "bizModel" is parsed as a Long, then the user's saved
     * business model for a non-zero model id, then 0.
     */
    protected Long getBizModel() {
        String bizModelString = this.getView().getPageCache().get("bizModel");
        if (StringUtils.isNotBlank(bizModelString)) {
            return NumberUtils.createLong(bizModelString);
        }
        Long modelIdLong = getModelId();
        if (modelIdLong != null && modelIdLong != 0L) {
            return UserSelectUtils.getUserSelectBusinessModelId(this.getView(), getModelId());
        }

        return 0L;
    }

    /**
     * Reads the name from the "bizmodel" field, which setDefaultBusinessModel sets just before
     * calling this, and shows it in "bizmodellabel".
     */
    protected void updateBizModelLabels() {
        String modelname;
        modelname = ((DynamicObject) this.getModel().getValue("bizmodel")).getString("name");
        ((Label) getControl("bizmodellabel")).setText(modelname);
    }
}

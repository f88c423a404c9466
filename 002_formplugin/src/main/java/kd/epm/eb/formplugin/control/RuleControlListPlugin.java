/*
 * Drives a list page of control-rule records (entity eb_bgcontrolrulemain) for the selected model
 * and, for budget-model systems, for the selected business model. The plugin hooks the bill list
 * in several ways. It builds the columns, filters the rows, and enriches each fetched page with
 * computed display fields: group, accounts, members of up to seven user-defined dimension slots,
 * and allotted organisations. Toolbar items open add, edit, group, default, import and whitelist
 * forms, or they delete, export to Excel and allot organisations. Close callbacks then refresh the
 * list. Across requests, state moves through the page cache: model id, slot-to-dimension maps,
 * page row indexes, org names, the search hit list with its cursor, selected rule ids and checked
 * orgs.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RuleControlTypeEnum;
import kd.epm.eb.common.enums.RulePeriodClassifyEnum;
import kd.epm.eb.common.enums.SingleF7TypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * <p>控制方式设置</p>
 */
public class RuleControlListPlugin extends AbstractFormPlugin implements ListRowClickListener, CreateListColumnsListener
        , CreateListDataProviderListener, SetFilterListener, BasedataFuzzySearchListener, BeforeF7SelectListener,AllotOrg {
    /**
     * Page-cache key holding the selected model id as a string; it is also passed as a custom
     * parameter to the group add and edit form.
     */
    private static final String modelCacheKey = "KEY_MODEL_ID";
    /**
     * Field key of the model selector; it is also registered as a custom control so that
     * onGetControl can replace it.
     */
    private static final String MODEL_KEY = "model";

    /**
     * Key of the bill list control that every list operation in this plugin looks up.
     */
    private static final String BILLLISTKEY = "billlistap";

    private static final String BTN_REFRESH = "btn_refresh";

    /**
     * Field key of the business-model selector; its value narrows the list for BGMD models and
     * picks the dimensions used for export.
     */
    private static final String BUSSMODEL = "bussmodelf7";

    private static final String IMPORT = "import";
    private static final String EXPORT = "export";

    /**
     * Page-cache key for a base64-serialized map from slot names ("userdefined1", "userdefined2",
     * …) to dimension ids; createListColumns writes it and the edit forms receive it unchanged.
     */
    private static final String USER_DEFINED_DIM_IDS = "userDefinedDimIds";

    /**
     * Page-cache key for a map from rule id to its zero-based row index on the currently loaded
     * page; the data provider writes it and Search reads it.
     */
    private static final String CACHE_BILL_LIST_AP_ROW = "billListApRowMap";

    /**
     * Entry collection on a rule that lists its group dimensions, each flagged by isobodim as a
     * one-by-one member dimension or not.
     */
    private static final String GROUP_DIMS = "groupdims";

    /**
     * Entry collection on a rule holding, per one-by-one dimension, a member plus a memrange code
     * that is expanded to a set of members.
     */
    private static final String OBO_MEMRANGES = "obomemranges";

    /**
     * Field keys that initialize registers to use the COMMON single-member F7 type.
     */
    private static final List<String> dimKeys = Lists.newArrayList(
            "account"
    );
    /**
     * 自定义日志
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, RuleControlListPlugin.class);

    /**
     * Registers the plugin on the bill list for hyperlink clicks, column creation, data-provider
     * creation, filtering and row clicks. These listeners are what make createListColumns,
     * createListDataProvider, setFilter, listRowClick and hyperLinkClick run at all.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList)getControl(BILLLISTKEY);
        billList.addHyperClickListener(this);
        billList.addCreateListColumnsListener(this);
        billList.addCreateListDataProviderListener(this);
        billList.addSetFilterListener(this);
        billList.addListRowClickListener(this);

        // Every key in dimKeys is mapped to COMMON and the map is handed to initSingleMemberF7.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys,
                SingleF7TypeEnum.COMMON,
                map);
        initSingleMemberF7(map);
        // The up and down image buttons step through search hits; click forwards them to
        // getUpOrDown.
        addClickListeners(new String[]{"imageup", "imagedown"});
        Search se =(Search) this.getControl("searchap");

        // Pressing Enter in the search box runs Search on the trimmed text; null or empty text
        // only shows a tip notification.
        se.addEnterListener(new SearchEnterListener(){
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() != null && !"".equals(event.getText())) {
                    Search(event.getText().trim());
                } else {
                    RuleControlListPlugin.this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u7f16\u7801\u6216\u540d\u79f0\u540e\u6309\u56de\u8f66\u952e\u3002", "RuleControlListPlugin_34", "epm-eb-formplugin", new Object[0]));
                }
            }
        });
        //针对自定义f7注册唯一标示
        this.getView().addCustomControls(new String[]{MODEL_KEY});
    }


    /**
     * 初始化指定维度使用其他F7的类型
     * @param map
     */
    private void initSingleMemberF7(Map<String, SingleF7TypeEnum> map ){
        // 注册指定控件唯一标示
        this.getView().addCustomControls(map.keySet().toArray(new String[0]));
        // Besides registering the keys as custom controls, the key-to-type map is serialized to
        // bytes and kept in the page cache under dimKeyMap2Type.
        this.getPageCache().put("dimKeyMap2Type",
                ObjectSerialUtil.toByteSerialized(map));
    }


    /**
     * Puts each key with the same F7 type into the given map; a key repeated in the list simply
     * overwrites its earlier entry.
     */
    private void asMapF7toType(List<String> dimKeys,
                               SingleF7TypeEnum type,
                               Map<String,SingleF7TypeEnum> map){
        dimKeys.forEach(k -> map.put(k,type));
    }



    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        // Routes toolbar clicks to beforeItemClick and itemClick, and attaches beforeF7Select to
        // the business-model selector so that its list is limited to the current model.
        addItemClickListeners("toolbarap");
        BasedataEdit model = (BasedataEdit) getControl(BUSSMODEL);
        model.addBeforeF7SelectListener(this);
    }

    /**
     * 单据列表行单击事件监听
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // Remembers the primary key of the clicked row as a string, or null when no row is
        // reported; hyperLinkClick reads this key to know which rule's link was clicked.
        ListSelectedRow currentClickRow = evt.getCurrentListSelectedRow();
        String value = currentClickRow == null ? null : String.valueOf(currentClickRow.getPrimaryKeyValue());
        getPageCache().put("currentClickRowEntryKey", value);
    }

    /**
     * 设置过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds the same model, default-flag and business-model filter that reflushBillList sets,
        // so every list query the framework builds stays within the current selection.
        e.getCustomQFilters().add(getQfilter());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // On page creation the user's last chosen model is restored. If one exists, it is put into
        // the model field and the cache, the list is refreshed and the bussmodel column is hidden;
        // otherwise the user only gets a tip.
        Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue(MODEL_KEY, modelId);
            this.getPageCache().put(modelCacheKey, modelId.toString());
            // 刷新列表
            reflushBillList();
            ((ListColumn) this.getView().getControl("bussmodel")).setVisible(0);
        }
        else {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb", "RuleControlListPlugin_35", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 属性值变更监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A model change stores the choice as the user's selection, caches the new id, drops the
        // distributemap entry, refreshes the list, runs dealModelChanged4Bg and finally empties
        // the business-model field.
        String name = e.getProperty().getName();
        if (MODEL_KEY.equals(name)) {
            DynamicObject model = getSelModel();
            if (model != null) {
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),model.getLong("id"));
                this.getPageCache().put(modelCacheKey, model.getString("id"));
            }
            // 重新刷新列表
            getPageCache().remove("distributemap");


            reflushBillList();

            // The list refresh runs before dealModelChanged4Bg and before the business model is
            // cleared, so at refresh time getBussModelId still sees the previous business-model
            // value or falls back to its default lookup.
            dealModelChanged4Bg(e);

            //切换体系就，清空业务模型
            this.getModel().setValue(BUSSMODEL,null);

        }
        else if (BUSSMODEL.equals(name)) {
            // Changing the business model only needs a refresh, because getQfilter reads the new
            // value when it builds the filter.
            reflushBillList();
        }
    }

    /**
     * 获取当前体系
     * @return DynamicObject
     */
    public DynamicObject getSelModel() {
        // Returns null when the model field is empty or holds anything other than a DynamicObject;
        // getModelId turns that null into 0.
        Object obj = this.getModel().getValue(MODEL_KEY);
        if (obj instanceof DynamicObject) {
            return (DynamicObject) obj;
        }
        return null;
    }

    /**
     * 单击事件监听前，权限构造
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Any click on a control first goes through checkPermission with the control's key.
        super.beforeClick(evt);
        if (evt.getSource() instanceof Control) {
            checkPermission(getView(), ((Control) evt.getSource()).getKey());
        }
    }

    /**
     * 单击事件监听
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only the two arrow buttons are handled. The array order matters, because getUpOrDown
        // treats btn[0] ("imageup") as moving to the previous hit.
        if ("imageup".equals(key) || "imagedown".equals(key)) {
            String[] btn = new String[]{"imageup", "imagedown"};
            BillList billList = (BillList)this.getControl(BILLLISTKEY);
            getUpOrDown(btn, key, billList);
        }
    }

    /**
     * 单击下拉事件监听前，权限构造
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Toolbar items are permission-checked by item key before itemClick runs.
        checkPermission(this.getView(), evt.getItemKey());
    }

    /**
     * 单击下拉事件监听
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Dispatches toolbar items. barsave and barshowall deliberately do nothing, and unknown
        // keys fall through to the empty default.
        switch (key) {
            case "baradd":
                showRuleAddForm();
                break;
            case "add_group":
                showAddGroupRuleForm();
                break;
            case "bardelete":
                showDeleteConfim();
                break;
            case "bardefault":
                bardefault();
                break;
            case "barallot":
                showOrgAllotForm();
                break;
            case "baredit":
                showRuleEditForm();
                break;
            case "barsave":
                break;
            case "barshowall":
                break;
            case "barexit":
                this.getView().close();
                break;
            case "setwhite":
                openpage();
                break;
            case BTN_REFRESH:
                reFreshBillList();
                break;
            case IMPORT:
                // 导入
                openImportPage();
                break;
            case EXPORT:
                // 导出
                export();
                break;
            case "upgradeshowcolums":
                this.upgradeShowColums();
                break;
            default:
                break;
        }
    }

    /**
     * 导入
     */
    private void openImportPage() {
        // Opens the import form as a modal dialog with the model and business-model ids as
        // strings. closedCallBack has no branch for "importPage", but its trailing check refreshes
        // the list when the form returns "success".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulecontrolimport");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(MODEL_KEY, String.valueOf(getModelId()));
        showParameter.setCustomParam("bussmodel", String.valueOf(getBussModelId()));
        CloseCallBack callBack = new CloseCallBack(this, "importPage");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }


    /**
     * Returns true only when the id belongs to the union of three model-id sets. The sets are:
     * models limited by member permission, models effective for this entity's function permission,
     * and the user's role models. All three are looked up with the EB application.
     */
    public boolean isLimit(Long id){
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        application = ApplicationTypeEnum.EB;
        Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);
        Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(getView().getEntityId(), application);
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application, this.getView().getEntityId(), "47150e89000000ac");
        permIdSet.addAll(haspermids);
        permIdSet.addAll(perRoleids);
        if (!permIdSet.contains(id)){
            return false;
        }
        return true;
    }


    /**
     * 列表数据导出
     */
    private void export() {
        // Export needs a permission check only for models that are neither BGMD nor BG; for those,
        // isLimit must accept the model id or the export stops with a tip.
        Long modelId = getModelId();
        Long bussModelId = getBussModelId();

        boolean bgmdModelFlag = CommonUtils.isBgmdModel(modelId);
        if (!bgmdModelFlag && !ModelUtil.isBGModel(modelId) && !isLimit(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u8be5\u4f53\u7cfb\u7684\u6743\u9650", "RuleControlListPlugin_41", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 获取选中的数据，导出选中的数据，没有选中，则导出全部
        BillList billlist = (BillList) getControl(BILLLISTKEY);
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        Map<Object, DynamicObject> ruleObjectMap = new HashMap<>(16);

        // With a selection, only the selected rules are loaded by primary key; with none, every
        // rule of the current business model and model is loaded, including the default rule,
        // because the isdefault filter is not added here.
        if (selectedRows.size() > 0) {
            List<Object> pkIds = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                pkIds.add(primaryKeyValue);
            }
            QFilter qFilter = new QFilter("id", "in", pkIds);
            ruleObjectMap = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrulemain", new QFilter[]{qFilter});
        } else {
            QFilter qFilter = new QFilter("bussmodel", "=", bussModelId);
            QFilter qFilter1 = new QFilter("model", "=", modelId);
            ruleObjectMap = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrulemain", new QFilter[]{qFilter, qFilter1});
        }
        if (ruleObjectMap.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u53ef\u5bfc\u51fa\u7684\u6570\u636e", "RuleControlListPlugin_43", "epm-eb-formplugin", new Object[0]));
        } else {
            // The single-record case is checked up front: when that rule has no non-null account,
            // the user gets a tip and no file is built. With several records, rules without
            // accounts are skipped silently inside handleExportData.
            if(ruleObjectMap.size()==1){
                Set<Object> accountSet = new HashSet<>(16);
                for (Map.Entry<Object, DynamicObject> entry : ruleObjectMap.entrySet()) {
                    // The map has exactly one entry here, so the loop only serves to reach that
                    // value.
                    accountSet = entry.getValue().getDynamicObjectCollection("accounts").stream().map(e->e.getDynamicObject("account")).collect(Collectors.toSet());
                }
                accountSet.removeIf(Objects::isNull);
                if(CollectionUtils.isEmpty(accountSet)){
                    getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u53ef\u5bfc\u51fa\u7684\u6570\u636e", "RuleControlListPlugin_43", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }
        }
        // A download action is sent only when a URL came back; handleExportData returns null only
        // for an empty map.
        String url = handleExportData(ruleObjectMap, bgmdModelFlag);
        if(StringUtils.isNotEmpty(url)) {
            IClientViewProxy service = getView().getService(IClientViewProxy.class);
            service.addAction("download", url);
        }
        // The export log entry is written whether or not a download was triggered.
        writeLog(EXPORT, ResManager.loadKDString("\u5f15\u51fa\u6210\u529f", "RuleControlListPlugin_42", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Fills the template workbook from BgControlRuleUtils.createWorkBook, one sheet row per rule,
     * starting at row index 4 of the first sheet. Columns are written in a fixed order: group,
     * group dims, one-by-one dims, account names and numbers, two columns per user-defined
     * dimension slot, period, control type, coefficient, beyond flag, org numbers and names (base,
     * then property), group classification names and numbers, illustrate, effective and invalid
     * dates.
     */
    private String handleExportData(Map<Object, DynamicObject> ruleObjectMap, boolean bgmdModelFlag) {
        if (ruleObjectMap == null || ruleObjectMap.isEmpty()) {
            return null;
        }
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        Long bussModelId = getBussModelId();
        XSSFWorkbook workBook = BgControlRuleUtils.createWorkBook(modelId, bussModelId);
        CellStyle textCellStyle = POIUtils.get().getTextCellStyle(workBook);

        XSSFSheet xssfSheet = workBook.getSheetAt(0);
        // Counts written rows only, so a rule skipped for having no accounts leaves no blank line
        // in the sheet.
        int i = 0;
        try {

            for (Map.Entry<Object, DynamicObject> entry : ruleObjectMap.entrySet()) {
                List<Object> row = new ArrayList<>(16);
                DynamicObject ruleControl = entry.getValue();
                // 标志是否为组合
                boolean isGroup = false;
                // 维度成员全排列数量
                int descartes = 1;
                // 分组名称
                if (ruleControl.getDynamicObject("group") != null) {
                    // A non-null group reference marks the rule as a group rule; that flag decides
                    // whether the group-dimension columns, the one-by-one ranges and the
                    // classification columns are filled.
                    row.add(ruleControl.getDynamicObject("group").getString("groupname"));
                    isGroup = true;
                } else {
                    row.add("");
                }
                DynamicObjectCollection accounts = ruleControl.getDynamicObjectCollection("accounts");
                // A rule with no account entries is dropped before any cell exists; the partly
                // built row list is discarded.
                if (accounts.isEmpty()) {
                    continue;
                }
                // 分组维度、逐一成员组合维度
                DynamicObjectCollection groupDims = ruleControl.getDynamicObjectCollection(GROUP_DIMS);
                if (isGroup) {
                    // Non-one-by-one group dimensions are written as "name#number" joined by
                    // commas. They are gathered in a HashSet, so their order in the cell is not
                    // fixed.
                    Set<String> groupDimSet = groupDims.stream().filter(e -> !e.getBoolean("isobodim")).map(e -> e.getDynamicObject("groupdim").getString("name") + "#" + e.getDynamicObject("groupdim").getString("number")).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(groupDimSet)) {
                        String groupDimStr = String.join(",", groupDimSet);
                        if(org.apache.commons.lang.StringUtils.isNotEmpty(groupDimStr)){
                            row.add(groupDimStr);
                        }else {
                            row.add("");
                        }
                    } else {
                        row.add("");
                    }
                    // Same format for the dimensions flagged isobodim, which go into the next
                    // column.
                    Set<String> oboDimSet = groupDims.stream().filter(e -> e.getBoolean("isobodim")).map(e -> e.getDynamicObject("groupdim").getString("name") + "#" + e.getDynamicObject("groupdim").getString("number")).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(oboDimSet)) {
                        String oboDimStr = String.join(",", oboDimSet);
                        if(org.apache.commons.lang.StringUtils.isNotEmpty(oboDimStr)){
                            row.add(oboDimStr);
                        }else {
                            row.add("");
                        }
                    } else {
                        row.add("");
                    }
                } else {
                    // 分组维度
                    row.add("");
                    // 逐一成员组合维度
                    row.add("");
                }
                // 科目名称
                Set<String> accountNumberSet = accounts.stream().map(e -> e.getDynamicObject("account").getString("number")).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(accountNumberSet)) {
                    // Account names are resolved through the model cache from the account numbers,
                    // and the names are written before the number column.
                    List<Member> members = modelCacheHelper.getMembers(SysDimensionEnum.Account.getNumber(), accountNumberSet);
                    List<String> memberNames = members.stream().map(BaseCache::getName).collect(Collectors.toList());
                    String accountNameStr = String.join(",", memberNames);
                    if(org.apache.commons.lang.StringUtils.isNotEmpty(accountNameStr)){
                        row.add(accountNameStr);
                    }else {
                        row.add("");
                    }
                } else {
                    row.add("");
                }
                // 科目编码
                if (CollectionUtils.isNotEmpty(accountNumberSet)) {
                    if (isGroup) {
                        // descartes accumulates the size of the full cross product of a group
                        // rule's accounts and each user-defined dimension's member set. For
                        // example, 2 accounts and 3 members in one dimension give 6; the
                        // classification columns compare this with the real entry count.
                        descartes *= accountNumberSet.size();
                    }
                    String accountNumberStr = String.join(",", accountNumberSet);
                    if(org.apache.commons.lang.StringUtils.isNotEmpty(accountNumberStr)){
                        row.add(accountNumberStr);
                    }else {
                        row.add("");
                    }
                } else {
                    row.add("");
                }
                // 自定义维度数量
                int userDefinedDimNum = 0;
                // 自定义维度下标及oldDimId映射关系
                Map<Integer, Long> userDefinedDimIdIndexMap = new HashMap<>(16);
                // The number of user-defined slots and their slot-index-to-dimension-id mapping
                // come from the business-model dimension list for BGMD or BG models, and from the
                // model's user-defined dimensions otherwise.
                if (bgmdModelFlag || ModelUtil.isBGModel(modelId)) {
                    List<Dimension> businessModelList = BgControlRuleUtils.getBusinessModelList(modelId, bussModelId);
                    userDefinedDimNum = businessModelList.size();
                    for (int i1 = 0; i1 < businessModelList.size(); i1++) {
                        userDefinedDimIdIndexMap.put(i1, businessModelList.get(i1).getId());
                    }
                } else {
                    List<DynamicObject> userDefineDimensionList = DimensionServiceHelper.getUserDefineDimensionList(modelId, true);
                    userDefinedDimNum = userDefineDimensionList.size();
                    for (int i1 = 0; i1 < userDefineDimensionList.size(); i1++) {
                        userDefinedDimIdIndexMap.put(i1, userDefineDimensionList.get(i1).getLong("id"));
                    }
                }
                // 成员范围维度
                List<Long> oboDims = groupDims.stream().filter(e -> e.getBoolean("isobodim")).map(e -> e.getDynamicObject("groupdim").getLong("id")).collect(Collectors.toList());
                // 逐一成员组合，维度成员范围
                DynamicObjectCollection oboMemRanges = ruleControl.getDynamicObjectCollection(OBO_MEMRANGES);
                Map<Long, List<DynamicObject>> grpOboMemberRangeMap = oboMemRanges.stream().collect(Collectors.groupingBy(k -> k.getDynamicObject("obodim").getLong("id")));
                DynamicObjectCollection dimentions = ruleControl.getDynamicObjectCollection("dimentions");
                // Each slot produces exactly two cells (names, then numbers), so every rule row
                // has the same column layout for the dimension part.
                for (int j = 0; j < userDefinedDimNum; j++) {
                    Long dimId = userDefinedDimIdIndexMap.get(j);
                    // For a group rule whose slot dimension is one-by-one and has stored ranges,
                    // the cells hold "memberName#rangeName" and "memberNumber#rangeValue" built
                    // from RangeEnum, instead of the plain member list.
                    if (isGroup && IDUtils.isNotEmptyLong(dimId) && oboDims.contains(dimId) && CollectionUtils.isNotEmpty(grpOboMemberRangeMap.get(dimId))) {
                        List<DynamicObject> oboMembers = grpOboMemberRangeMap.get(dimId);
                        Set<String> oboMemberNameSet = oboMembers.stream().filter(e -> e.getDynamicObject("obomember") != null).map(e -> e.getDynamicObject("obomember").getString("name") + "#" + RangeEnum.getRangeByVal(Integer.parseInt(e.getString("memrange"))).getName()).collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(oboMemberNameSet)) {
                            String oboDimNameStr = String.join(",", oboMemberNameSet);
                            if(org.apache.commons.lang.StringUtils.isNotEmpty(oboDimNameStr)){
                                row.add(oboDimNameStr);
                            }else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }
                        // 维度成员范围下的名称、编码
                        Set<String> oboMemberNumberSet = oboMembers.stream().filter(e -> e.getDynamicObject("obomember") != null).map(e -> e.getDynamicObject("obomember").getString("number") + "#" + RangeEnum.getRangeByVal(Integer.parseInt(e.getString("memrange"))).getValue()).collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(oboMemberNumberSet)) {
                            String oboDimNumberStr = String.join(",", oboMemberNumberSet);
                            if(org.apache.commons.lang.StringUtils.isNotEmpty(oboDimNumberStr)){
                                row.add(oboDimNumberStr);
                            }else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }
                    } else {
                        // Slot j reads entry field "userdefined" + (j + 1). The copy into num is
                        // needed because the lambda below can only capture an effectively final
                        // variable.
                        int num=j+1;
                        Set<String> userDefinedNumberSet = dimentions.stream().filter(e -> e.getDynamicObject("userdefined" + num) != null).map(e -> e.getDynamicObject("userdefined" + num).getString("number")).collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(userDefinedNumberSet)) {
                            // Member names are looked up in the dimension that belongs to this
                            // slot's id, using the numbers collected from the rule's dimension
                            // entries.
                            List<Member> members = modelCacheHelper.getMembers(modelCacheHelper.getDimension(dimId), userDefinedNumberSet);
                            List<String> memberNames = members.stream().map(BaseCache::getName).collect(Collectors.toList());
                            String userDefinedNameStr = String.join(",", memberNames);
                            if(org.apache.commons.lang.StringUtils.isNotEmpty(userDefinedNameStr)){
                                row.add(userDefinedNameStr);
                            }else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }
                        // 自定义维度编码
                        if (CollectionUtils.isNotEmpty(userDefinedNumberSet)) {
                            if (isGroup) {
                                // Only plain member sets enter the cross-product count; one-by-one
                                // ranges never multiply descartes.
                                descartes *= userDefinedNumberSet.size();
                            }
                            String userDefinedNumberStr = String.join(",", userDefinedNumberSet);
                            if(org.apache.commons.lang.StringUtils.isNotEmpty(userDefinedNumberStr)){
                                row.add(userDefinedNumberStr);
                            }else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }
                    }
                }

                // 周期划分
                String periodclassifyIndex = ruleControl.getString("periodclassify");
                // Stored index strings are turned into display names; an unknown index gives an
                // empty cell.
                RulePeriodClassifyEnum rulePeriodClassifyEnum = RulePeriodClassifyEnum.valueOfIndex(periodclassifyIndex);
                if (rulePeriodClassifyEnum != null) {
                    row.add(rulePeriodClassifyEnum.getName());
                } else {
                    row.add("");
                }
                // 控制类型
                String controltypeIndex = ruleControl.getString("controltype");
                RuleControlTypeEnum ruleControlTypeEnum = RuleControlTypeEnum.valueOfIndex(controltypeIndex);
                if (ruleControlTypeEnum != null) {
                    row.add(ruleControlTypeEnum.getName());
                } else {
                    row.add("");
                }
                // 系数
                BigDecimal coefficient = ruleControl.getBigDecimal("coefficient");
                // The coefficient is written with two decimals using HALF_UP; for example 1.005
                // becomes "1.01" and 2 becomes "2.00".
                coefficient = coefficient.setScale(2, RoundingMode.HALF_UP);
                row.add(coefficient.toString());
                // 是否控制超出部分
                if (ruleControl.getBoolean("isbeyond")) {
                    row.add(ResManager.loadKDString("\u662f", "RuleControlListPlugin_60", "epm-eb-formplugin", new Object[0]));
                } else {
                    row.add(ResManager.loadKDString("\u5426", "RuleControlListPlugin_59", "epm-eb-formplugin", new Object[0]));
                }
                // 分配组织
                long mainid = ruleControl.getLong("id");
                // Allotted orgs are split by type: records whose type is not "property" fill the
                // base number and name columns, and "property" records fill the next two.
                List<OrgMemberDto> orgMembers = ControlRuleHelper.getOrgList(new QFilter[]{new QFilter("controlrulemainid", "=", mainid)});
                // 基础维度
                row.add(orgMembers.stream().filter(k -> !"property".equals(k.getType())).map(OrgMemberDto::getNumber).collect(Collectors.joining(",")));
                row.add(orgMembers.stream().filter(k -> !"property".equals(k.getType())).map(OrgMemberDto::getName).collect(Collectors.joining(",")));
                // 属性维度
                row.add(orgMembers.stream().filter(k -> "property".equals(k.getType())).map(OrgMemberDto::getNumber).collect(Collectors.joining(",")));
                row.add(orgMembers.stream().filter(k -> "property".equals(k.getType())).map(OrgMemberDto::getName).collect(Collectors.joining(",")));
                // 分组分类
                if (isGroup) {
                    // Classification columns stay blank when the rule has no dimension entries or
                    // exactly descartes of them, that is, the full cross product. Otherwise each
                    // entry becomes "account#member#member" and entries are comma-joined; for
                    // example descartes 6 with 4 entries lists all 4.
                    if (dimentions.size() <= 0 || dimentions.size() == descartes) {
                        row.add("");
                        row.add("");
                    } else {
                        List<String> groupByGroupNameList = new ArrayList<>(16);
                        List<String> groupByGroupNumberList = new ArrayList<>(16);
                        for (DynamicObject dimention : dimentions) {
                            List<String> groupDimNameList = new ArrayList<>(16);
                            List<String> groupDimNumberList = new ArrayList<>(16);
                            // The first entry without a groupaccount ends the loop, so neither it
                            // nor any later entry reaches the classification cells.
                            if (dimention.getDynamicObject("groupaccount") == null) {
                                break;
                            }
                            groupDimNameList.add(dimention.getDynamicObject("groupaccount").getString("name"));
                            groupDimNumberList.add(dimention.getDynamicObject("groupaccount").getString("number"));
                            for (int i1 = 0; i1 < userDefinedDimNum; i1++) {
                                int j1 = i1 + 1;
                                if (dimention.getDynamicObject("userdefined" + j1) != null) {
                                    // 最后使用#分割
                                    groupDimNameList.add(dimention.getDynamicObject("userdefined" + j1).getString("name"));
                                    groupDimNumberList.add(dimention.getDynamicObject("userdefined" + j1).getString("number"));
                                }
                            }
                            groupByGroupNameList.add(String.join("#", groupDimNameList));
                            groupByGroupNumberList.add(String.join("#", groupDimNumberList));
                        }
                        if (CollectionUtils.isNotEmpty(groupByGroupNameList)) {
                            String groupByGroupNameStr = String.join(",", groupByGroupNameList);
                            if (org.apache.commons.lang.StringUtils.isNotEmpty(groupByGroupNameStr)) {
                                row.add(groupByGroupNameStr);
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }
                        if (CollectionUtils.isNotEmpty(groupByGroupNumberList)) {
                            String groupByGroupNumberStr = String.join(",", groupByGroupNumberList);
                            if (org.apache.commons.lang.StringUtils.isNotEmpty(groupByGroupNumberStr)) {
                                row.add(groupByGroupNumberStr);
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }

                    }
                } else {
                    row.add("");
                    row.add("");
                }
                // 说明
                if(org.apache.commons.lang.StringUtils.isNotEmpty(ruleControl.getString("illustrate"))) {
                    row.add(ruleControl.getString("illustrate"));
                }else {
                    row.add("");
                }
                // Remembers the illustrate column's index so that it and column 0 receive the text
                // cell style.
                int illustrateColumn = row.size()-1;

                // 生效日期
                Date effectiveDate = ruleControl.getDate("effectivedate");
                if (effectiveDate != null) {
                    // Dates are written as text in yyyy/MM/dd form; a missing date gives an empty
                    // cell.
                    String effectiveDateStr = DateTimeUtils.format(effectiveDate, "yyyy/MM/dd");
                    row.add(effectiveDateStr);
                } else {
                    row.add("");
                }
                // 失效日期
                Date invalidDate = ruleControl.getDate("invaliddate");
                if (invalidDate != null) {
                    String invalidDateStr = DateTimeUtils.format(invalidDate, "yyyy/MM/dd");
                    row.add(invalidDateStr);
                } else {
                    row.add("");
                }

                // 数据生成 生成Excel
                XSSFRow xssfRow = xssfSheet.createRow(4 + i);
                for (int j = 0; j < row.size(); j++) {
                    XSSFCell cell = xssfRow.createCell(j);
                    // Only the group column and the illustrate column get the text style; other
                    // cells keep the template's default style.
                    if (j == 0 || j == illustrateColumn) {
                        cell.setCellStyle(textCellStyle);
                    }
                    // Every value in the row list is a String, so the cast cannot fail.
                    cell.setCellValue((String) row.get(j));
                }

                i++;

            }
        } catch (IllegalArgumentException e) {
            // POI rejects cell text longer than 32767 characters with an IllegalArgumentException;
            // that exception is turned into a business error for the whole export.
            throw new KDBizException(ResManager.loadKDString("\u5bfc\u51fa\u7684\u6570\u636e\u5b57\u7b26\u957f\u5ea6\u8fc7\u957f","RuleControlListPlugin_61", "epm-eb-formplugin", new Object[0]));
        }
        try {

            // The workbook is written through ImportAndExportUtil.writeFile under a localized file
            // name, and the returned location becomes the download URL; an IOException is wrapped
            // as a system-error KDException.
            return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("\u63a7\u5236\u65b9\u5f0f\u8bbe\u7f6e-\u5bfc\u51fa\u6570\u636e", "RuleControlListPlugin_44", "epm-eb-formplugin", new Object[0]));
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
        }
    }



    /**
     * 打开白名单
     */
    private void openpage() {
        // Opens the whitelist list in a main-window tab with a page id built from the form id and
        // this page's id. A second click therefore finds the same page and activates it instead of
        // opening another tab.
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId("eb_whitelist");
        formShowParameter.setCaption(ResManager.loadKDString("\u79d1\u76ee\u767d\u540d\u5355\u8bbe\u7f6e\u5217\u8868", "RuleControlListPlugin_36", "epm-eb-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // 使用固定的PageId，重复打开时激活已打开的列表
        formShowParameter.setPageId(formShowParameter.getFormId() + "_" + this.getView().getPageId());
        IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * @Description 单据列表刷新
     */
    private void reFreshBillList() {
        // Clears selection and reloads with the filter already on the list; setFilter still adds
        // getQfilter on each load.
        BillList billList = (BillList)this.getControl(BILLLISTKEY);
        billList.clearSelection();
        billList.refresh();
    }



    /**
     * 获取当前体系id
     * @return Long
     */
    @Override
    public Long getModelId() {
        // Returns 0 when no model is selected; callers such as bardefault, showRuleAddForm and
        // createListColumns test for 0.
        DynamicObject model = getSelModel();
        if (model != null) {
            return model.getLong("id");
        }
        return 0L;
    }

    /**
     * @return boolean
     * @Description 是否检查体系 默认为true
     */
    @Override
    public boolean isCheckModel() {
        // Tells the base plugin to check that a model is selected.
        return true;
    }

    @Override
    public Long getUserId() {
        return super.getUserId();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The model selector gets the shared model filter from PluginUtils. The business-model
        // selector keeps any filters already on its control and adds model = current model id.
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            PluginUtils.setModelFilter(e, this.getView());
        } else if ("bussmodelf7".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("bussmodelf7")).getQFilters();
            // A control without filters returns null, so a fresh list is used before the model
            // condition is added.
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("model", "=", getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
        }
    }

    /**
     * @return void
     * @Description 展示多条删除记录提示框
     */
    private void showDeleteConfim() {
        //判断是删除哪几行
        ListSelectedRowCollection selectedRow = ((BillList) getControl(BILLLISTKEY)).getSelectedRows();
        // Deletion needs at least one selected row. The confirm dialog reports back under
        // "deleterow", and confirmCallBack runs bardelete only when the user answers Yes.
        if (selectedRow == null || selectedRow.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u884c", "RuleControlListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String msg = ResManager.loadKDString("\u7cfb\u7edf\u5c06\u5220\u9664\u9009\u4e2d\u7684\u8bb0\u5f55\uff0c\u8bf7\u786e\u8ba4\u3002", "RuleControlListPlugin_1", "epm-eb-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleterow", this));
    }

    /**
     * @return void
     * @Description 修改按钮
     */
    private void showRuleEditForm() {
        //判断是编辑哪几行
        BillList bill = (BillList) getControl(BILLLISTKEY);
        // Exactly one selected row is required; zero or several rows raise a business exception
        // that the framework shows to the user.
        ListSelectedRowCollection rows = bill.getSelectedRows();
        if (rows.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u53ea\u9009\u62e9\u4e00\u6761\u8bb0\u5f55\u8fdb\u884c\u4fee\u6539", "RuleControlListPlugin_37", "epm-eb-formplugin", new Object[0]));
        }
        if (rows != null && !rows.isEmpty()) {

            QFilter mainid = new QFilter("id", "=", IDUtils.toLong(rows.get(0).getPrimaryKeyValue()));
            DynamicObject obj = QueryServiceHelper.queryOne("eb_bgcontrolrulemain", "id,group.id", new QFilter[]{mainid});
            // A rule with a positive group id opens the group editor in a new tab with pageState
            // "editGroup"; other rules open the single-rule editor as a modal dialog with
            // pageState "edit".
            if (obj.getLong("group.id") > 0) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eb_controlrulegroupaddnew");
                Map<String, Object> params = new HashMap<>(16);
                DynamicObject model = (DynamicObject) this.getModel().getValue("model");
                String modelCode = model.getString("showNumber");
                params.put("model", String.valueOf(getModelId()));
                params.put("bussmodel", String.valueOf(getBussModelId()));
                params.put(modelCacheKey, String.valueOf(getModelId()));
                params.put("modelCode", modelCode);
                params.put("pkid", String.valueOf(rows.get(0).getPrimaryKeyValue()));
                params.put("pageState", "editGroup");
                // Both editors receive the cached slot-to-dimension-id map, which
                // createListColumns has stored as base64.
                params.put(USER_DEFINED_DIM_IDS, this.getPageCache().get(USER_DEFINED_DIM_IDS));
                formShowParameter.setCustomParams(params);
                formShowParameter.setCaption(ResManager.loadKDString("\u63a7\u5236\u65b9\u5f0f\u5206\u7ec4\u4fee\u6539", "RuleControlListPlugin_4", "epm-eb-formplugin", new Object[0]));
                // The group editor reports back under "addGroupRule"; closedCallBack refreshes the
                // list and reopens the add form on "newAgain".
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "addGroupRule"));
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(formShowParameter);
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eb_addbgcontrolrule");
                Map<String, Object> params = new HashMap<>(16);
                long modelId = getModelId();
                params.put("model", String.valueOf(modelId));
                params.put("pkid", String.valueOf(rows.get(0).getPrimaryKeyValue()));
                params.put("pageState", "edit");
                params.put(USER_DEFINED_DIM_IDS, this.getPageCache().get(USER_DEFINED_DIM_IDS));
                formShowParameter.setCustomParams(params);
                formShowParameter.setCaption(ResManager.loadKDString("\u63a7\u5236\u65b9\u5f0f\u4fee\u6539", "RuleControlListPlugin_5", "epm-eb-formplugin", new Object[0]));
                CloseCallBack closeCallBack = new CloseCallBack(this, "addrule");
                formShowParameter.setCloseCallBack(closeCallBack);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u884c", "RuleControlListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
    }

    /**
     * @return void
     * @Description 打开分配组织界面
     */
    private void showOrgAllotForm() {
        // Collects the selected rule ids, checks them for duplicate business units, stores them in
        // the cache and opens the org selector through the AllotOrg method showOrgAllotForm(this).
        BillList billList = (BillList)this.getControl(BILLLISTKEY);
        List<String> allotedOrgIds = new ArrayList<>(16);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u884c", "RuleControlListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Long> selectedIds = new ArrayList<>(16);
        for (ListSelectedRow row : selectedRows) {
            // Primary keys of this list are cast directly to Long.
            selectedIds.add((Long) row.getPrimaryKeyValue());
        }
        // For a single selection, the rule's current orgs are stored as checkedOrgs and their ids
        // as oldAllotedOrgIds, so the selector can start from the current allotment.
        // oldAllotedOrgIds is first reset to null so a multi-row selection never reuses a previous
        // row's ids.
        this.getPageCache().put("oldAllotedOrgIds", null);
        // 如果只选了一行，则将上次分配的组织放入缓存；多行设置空
        if (selectedRows.size() == 1) {
            //根据单据行查询分配组织
            Long mainid = (Long) selectedRows.get(0).getPrimaryKeyValue();
            QFilter qEntryId = new QFilter("controlrulemainid", "=", mainid);
            List<OrgMemberDto> orgRange = ControlRuleHelper.getOrgList(new QFilter[]{qEntryId});
            this.getPageCache().put("checkedOrgs", ObjectSerialUtil.toByteSerialized(orgRange));
            allotedOrgIds = orgRange.stream().map(allotOrg -> String.valueOf(allotOrg.getId())).collect(Collectors.toList());
            this.getPageCache().put("oldAllotedOrgIds", ObjectSerialUtil.toByteSerialized(allotedOrgIds));
        }
        //校验选中数据是否存在重复的控制方式
        Map<Integer, Long> controlDimMap = ControlRuleHelper.getControlDimMap(getModelId(), getBussModelId());
        List<ControlRuleHelper.DimEntity> docs = ControlRuleHelper.generateEntitys(selectedIds.toArray(new Long[0]), controlDimMap);
        if (ControlRuleHelper.judgeRepeat(docs)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5b58\u5728\u91cd\u590d\u7684\u4e1a\u52a1\u5355\u5143\u3002", "RuleControlListPlugin_6", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The selected ids are kept as strings; the "orgSelect" branch of closedCallBack reads
        // them back to know which rules to update.
        this.getPageCache().put("selectedEntryRowIds", ObjectSerialUtil.toByteSerialized(IDUtils.toStrings(selectedIds)));
        showOrgAllotForm(this);
    }


    /**
     * @return void
     * @Description 缺省控制方式
     */
    private void bardefault() {
        // Opens the default-rule editor for the current model; a model id of 0 only shows a tip.
        Long modelId = getModelId();
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f53\u7cfb", "RuleControlListPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }
        QFilter qModel = new QFilter("model", "=", modelId);
        // The default rule is the one with isdefault equal to the character '1'; the list itself
        // shows only rules with '0'.
        QFilter qDefault = new QFilter("isdefault", "=", '1');
        DynamicObject dy = QueryServiceHelper.queryOne("eb_bgcontrolrulemain", "id", new QFilter[]{qModel, qDefault});
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_adddefaultrule");
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", String.valueOf(modelId));
        formShowParameter.setCaption(ResManager.loadKDString("\u7f3a\u7701\u63a7\u5236\u65b9\u5f0f", "RuleControlListPlugin_8", "epm-eb-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "setDefault");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // No default rule, or one whose id string is "0", opens the editor in "new" state; any
        // other id opens it in "edit" state with that pkid.
        if (dy != null) {
            String pkid = dy.getString("id");
            if (pkid.equals("0")) {
                // A default record with id "0" is deleted and logged first. The editor opens only
                // if exactly one record was removed; any other count shows an error and stops.
                int num = DeleteServiceHelper.delete("eb_bgcontrolrulemain", new QFilter[]{qModel, qDefault});
                OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), ResManager.loadKDString("\u5220\u9664", "RuleControlListPlugin_9", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadResFormat("\u5220\u9664%1\u5f20\u5355\u636e\u6210\u529f", "RuleControlListPlugin_10", "epm-eb-formplugin", new Object[]{num}));
                if (num != 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("\u65e7\u7f3a\u7701\u8bbe\u7f6e\u6570\u636e\u8bfb\u53d6\u51fa\u9519", "RuleControlListPlugin_11", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                params.put("pageState", "new");
            } else {
                params.put("pkid", pkid);
                params.put("pageState", "edit");
            }
        } else {
            params.put("pageState", "new");
        }
        formShowParameter.setCustomParams(params);
        this.getView().showForm(formShowParameter);
    }

    /**
     * @return void
     * @Description 删除记录
     */
    private void bardelete() {
        //同时删除单据头对应的分组数据
        try (TXHandle th = TX.required()) {
            try {
                //判断是删除哪几行
                ListSelectedRowCollection selectedRow = ((BillList) getControl(BILLLISTKEY)).getSelectedRows();
                // Primary keys go into a set, so a key reported twice is deleted once.
                Set<Object> mainIds = new HashSet<>(16);
                for (ListSelectedRow row : selectedRow) {
                    mainIds.add(row.getPrimaryKeyValue());
                }
                List<Long> groupIds = new ArrayList<>(16);
                DynamicObjectCollection entityInGroup = QueryServiceHelper.query("eb_bgcontrolrulemain", "group.id", new QFilter[]{new QFilter("id", "in", mainIds)});
                for (DynamicObject doc : entityInGroup) {
                    // Only distinct, non-zero group ids are collected; rules without a group
                    // contribute nothing.
                    if (!groupIds.contains(doc.get("group.id")) && doc.getInt("group.id") != 0) {
                        groupIds.add(doc.getLong("group.id"));
                    }
                }
                if (!groupIds.isEmpty()) {
                    // Group records go first, then the rule records, then the allot-org rows keyed
                    // by controlrulemainid.
                    DeleteServiceHelper.delete("eb_bgcontrolrulegroup", new QFilter[]{new QFilter("id", "in", groupIds.toArray())});
                }
                //删除单据行
                DeleteServiceHelper.delete("eb_bgcontrolrulemain", new QFilter[]{new QFilter("id", "in", IDUtils.toLongs(mainIds.toArray()))});
                DeleteServiceHelper.delete("eb_ocntrolrule_allotorg", new QFilter[]{new QFilter("controlrulemainid", "in", IDUtils.toLongs(mainIds.toArray()))});
                this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f", "RuleControlListPlugin_12", "epm-eb-formplugin", new Object[0]));
                OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), ResManager.loadKDString("\u5220\u9664", "RuleControlListPlugin_9", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadKDString("\u5220\u9664\u6210\u529f", "RuleControlListPlugin_12", "epm-eb-formplugin", new Object[0]));

            } catch (Exception e) {
                th.markRollback();
                log.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
        //删除单据头后，也是刷新列表，显示新的数据
        reflushBillList();
    }

    /**
     * @Description 在搜索结果中上下移动选中行
     */
    private void getUpOrDown(String[] btn, String key, BillList billList) {
        // Moves the selection to the previous or next search hit. indexList holds the page row
        // indexes found by Search, and rowCount is the cursor into it. For example, with hits [2,
        // 5, 9] and cursor 1, "up" sets the cursor to 0 and selects row 2.
        String indexListStr = this.getPageCache().get("indexList");
        if (org.apache.commons.lang.StringUtils.isEmpty(indexListStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u76f8\u5173\u6570\u636e\u3002", "RuleControlListPlugin_13", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<Integer> indexList = (List<Integer>) SerializationUtils.deSerializeFromBase64(indexListStr);
        if (indexList == null || indexList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u76f8\u5173\u6570\u636e\u3002", "RuleControlListPlugin_13", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // Search stores a non-empty hit list only together with rowCount "0", so once the checks
        // above pass, rowCount has a value to parse.
        int rowCount = Integer.parseInt(this.getPageCache().get("rowCount"));
        // Moving up from the first hit, or down from the last, only shows a tip and leaves the
        // cursor as it was.
        if (btn[0].equals(key)) {
            if (0 == rowCount) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u662f\u7b2c\u4e00\u6761\u6570\u636e", "RuleControlListPlugin_14", "epm-eb-formplugin", new Object[0]));
                return;
            } else {
                rowCount--;
            }
        } else {
            if (indexList.size() - 1 == rowCount) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u662f\u6700\u540e\u4e00\u6761\u6570\u636e", "RuleControlListPlugin_15", "epm-eb-formplugin", new Object[0]));
                return;
            }
            rowCount++;
        }
        this.getPageCache().put("rowCount", String.valueOf(rowCount));
        Integer integer = indexList.get(rowCount);
        billList.selectRows(integer);
    }


    /**
     * 关闭回调监听事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Handles the results of the forms opened here, keyed by the action id given to each
        // CloseCallBack.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("addGroupRule".equals(actionId)) {
            reflushBillList();
            Object backData = evt.getReturnData();
            if (backData != null) {
                // "newAgain" from the group editor immediately opens a fresh group add form after
                // the refresh.
                if (backData.equals("newAgain")) {
                    showAddGroupRuleForm();
                }
            }
        } else if ("addrule".equals(actionId)) {
            reflushBillList();
            Object backData = evt.getReturnData();
            // The single-rule editor can ask for another add form, and can report an edit or add
            // success that is shown as a notification.
            if ("newAgain".equals(backData)) {
                showRuleAddForm();
            }
            if ("editSuccess".equals(backData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u4fee\u6539\u6210\u529f", "RuleControlListPlugin_16", "epm-eb-formplugin", new Object[0]));
            }
            if ("addSuccess".equals(backData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u65b0\u589e\u6210\u529f", "RuleControlListPlugin_17", "epm-eb-formplugin", new Object[0]));
            }
        } else if ("orgSelect".equals(actionId)) {
            //回调参数中保存的是选中的组织
            if (evt.getReturnData() == null) {
                // A null result means the org selector was closed without a choice, so nothing
                // changes.
                return;
            }
            DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
            // The chosen rows become OrgMemberDto objects and are cached as checkedOrgs;
            // getCheckedOrg returns this list.
            List<OrgMemberDto> chooseOrg = returnData.stream().map(k -> new OrgMemberDto(k)).collect(Collectors.toList());
            this.getPageCache().put("checkedOrgs", ObjectSerialUtil.toByteSerialized(chooseOrg));
            // Rule ids cached by showOrgAllotForm.
            List<Long> selectedRowIds = IDUtils.$toLongs(ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectedEntryRowIds")));

            List<String> errorInfo = new ArrayList<>(16);
            //保存前校验，判断是否有错误。
            try {
                // A blank rule object is created only to get its entity type, which load needs to
                // read the selected rules.
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
                DynamicObject[] choosedObjs = BusinessDataServiceHelper.load(selectedRowIds.toArray(), dy.getDataEntityType());

                errorInfo = valideBeforeSave(choosedObjs);
            } catch (Exception e) {
                this.getView().showErrorNotification(e.toString());
            }
            // If validation returns any messages, they are shown in an error-list form and no
            // allot-org data is touched.
            if (!errorInfo.isEmpty()) {
                CommonServiceHelper.showErrorInfoForm(getView(), new ArrayList<>(errorInfo), ResManager.loadKDString("\u63a7\u5236\u65b9\u5f0f\u5206\u914d\u7ec4\u7ec7\u5931\u8d25", "RuleControlListPlugin_65", "epm-eb-formplugin", new Object[0]));
                return;
            }
            //将选中行数据先删除
            DeleteServiceHelper.delete("eb_ocntrolrule_allotorg", new QFilter[]{new QFilter("controlrulemainid", "in", selectedRowIds)});
            selectedRowIds.forEach(rowId -> {
                DynamicObject mainDynamic = BusinessDataServiceHelper.loadSingle(rowId, "eb_bgcontrolrulemain");
                setOrg(mainDynamic);
                SaveServiceHelper.save(new DynamicObject[]{mainDynamic});
            });
            this.getView().showSuccessNotification(ResManager.loadKDString("\u5206\u914d\u6210\u529f", "RuleControlListPlugin_19", "epm-eb-formplugin", new Object[0]));
            reflushBillList();
        } else if ("setDefault".equals(actionId)) {
        }
        // Runs after every branch: any callback returning "success", such as the import form,
        // refreshes the list and shows a success notification.
        if (evt.getReturnData() != null && evt.getReturnData().equals("success")) {
            reflushBillList();
            this.getView().showSuccessNotification(ResManager.loadKDString("\u5bfc\u5165\u6210\u529f", "RuleControlListPlugin_40", "epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * @return boolean
     * @Description 多个表达式之间 生效时间和失效时间比较
     */
    private boolean dateOverlap(String repeatStrDim, SimpleDateFormat sdf, Date newEffectiveDate, Date newInvalidDate, Date oldEffectiveDate, Date oldInvalidDate) {
        // Both ranges are first cut to whole days by formatting and re-parsing with sdf. A missing
        // start becomes a fixed early date and a missing end a fixed far-future date. The ranges
        // overlap when each starts on or before the other's end, so a range ending on day 10 and
        // one starting on day 10 overlap. A parse failure shows an error and counts as no overlap.
        try {

            newEffectiveDate = newEffectiveDate == null ? sdf.parse("1970-01-01") : sdf.parse(sdf.format(newEffectiveDate));
            newInvalidDate = newInvalidDate == null ? sdf.parse("2300-01-01") : sdf.parse(sdf.format(newInvalidDate));
            oldEffectiveDate = oldEffectiveDate == null ? sdf.parse("1970-01-01") : sdf.parse(sdf.format(oldEffectiveDate));
            oldInvalidDate = oldInvalidDate == null ? sdf.parse("2300-01-01") : sdf.parse(sdf.format(oldInvalidDate));
            if (newEffectiveDate.compareTo(oldInvalidDate) <= 0 && oldEffectiveDate.compareTo(newInvalidDate) <= 0) {
                return true;
            }
        } catch (ParseException e) {
            log.error(e.toString());
            this.getView().showErrorNotification(e.toString());
            return false;
        }
        return false;
    }

    /**
     * @param event
     * @return void
     * @Description 超链接点击，展示对应的详情
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Uses the row id cached by listRowClick. "showaccount" opens the account list and
        // "showorgrange" opens the org list. Any other five-character key containing "show" is a
        // dimension slot whose digit at index 4 is passed on, so "show3" opens slot "3".
        super.hyperLinkClick(event);
        String column = event.getFieldName();
        String rowId = this.getPageCache().get("currentClickRowEntryKey");
        if ("showaccount".equals(column)) {
            showAccountsForm(rowId);
        } else if (column.length() == 5 && column.contains("show")) {
            showDimsForm(rowId, column.substring(4, 5));
        } else if ("showorgrange".equals(column)) {
            showOrgRangeInfoForm(rowId);
        }
    }


    /**
     * Gathers the member ids to show for one dimension slot of one rule. If the rule has
     * one-by-one ranges for that slot's dimension, each stored member is expanded by its range
     * through the model cache and duplicate members are removed. Otherwise every dimension entry
     * is scanned for the column whose stored dimension id matches the slot's dimension.
     */
    private void showDimsForm(String rowId, String columnIndex) {
        List<String> memberIds = new ArrayList<>(16);
        Map<String, Long> needDefineDimAndId = Maps.newLinkedHashMap();
        Long modelId = getModelId();
        // The slot-to-id map must come from the same source createListColumns used, or the slot
        // digit would point at a different dimension.
        if (checkBgmdModel(modelId) || ModelUtil.isBGModel(modelId)) {
            needDefineDimAndId = getUserDefinedDimAndId(modelId);
        } else {
            needDefineDimAndId = getEbUserDefinedDimAndId(modelId);
        }
        DynamicObject controlRule = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(rowId), "eb_bgcontrolrulemain");
        DynamicObjectCollection oboMemRanges = controlRule.getDynamicObjectCollection("obomemranges");
        Long userDefinedDimId = needDefineDimAndId.get("userdefined" + columnIndex);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        if (oboMemRanges != null && !oboMemRanges.isEmpty()) {
            Map<Long, List<DynamicObject>> grpOboMemberRangeMap = oboMemRanges.stream().collect(Collectors.groupingBy(k -> k.getDynamicObject("obodim").getLong("id")));
            if (CollectionUtils.isNotEmpty(grpOboMemberRangeMap.get(userDefinedDimId))) {
                Dimension dimension = modelCache.getDimension(userDefinedDimId);
                List<Member> oboMembers = new ArrayList<>(16);
                List<DynamicObject> oboMemberDyns = grpOboMemberRangeMap.get(userDefinedDimId);
                for (DynamicObject controlRuleOboMember : oboMemberDyns) {
                    DynamicObject oboMember = controlRuleOboMember.getDynamicObject("obomember");
                    String number = oboMember.getString("number");
                    String scope = controlRuleOboMember.getString("memrange");
                    RangeEnum range = RangeEnum.getRangeByVal(Integer.parseInt(scope));
                    List<Member> members = modelCache.getMember(dimension.getNumber(), number, range.getValue());
                    oboMembers.addAll(members);
                }
                List<Long> oboMemberIds = oboMembers.stream().distinct().map(BaseCache::getId).collect(Collectors.toList());
                memberIds.addAll(IDUtils.toStrings(oboMemberIds));
            } else {
                DynamicObjectCollection dims = controlRule.getDynamicObjectCollection("dimentions");
                for (int i = 0; i < dims.size(); i++) {
                    // Stored entries have CONTROL_RULE_USER_DEFINED_DIM_DB_MAX physical columns;
                    // only the first column per entry whose dimension id matches is taken.
                    for (int j = 1; j <= ControlRuleHelper.CONTROL_RULE_USER_DEFINED_DIM_DB_MAX; j++) {
                        Long userDefinedDimIdByData = dims.get(i).getLong("userdefineddimid" + j);
                        if (userDefinedDimIdByData != null && userDefinedDimIdByData != 0L && userDefinedDimIdByData.equals(userDefinedDimId)) {
                            String id = dims.get(i).getDynamicObject("userdefined" + j).getString("id");
                            memberIds.add(id);
                            break;
                        }
                    }
                }
            }
        } else {
            DynamicObjectCollection dims = controlRule.getDynamicObjectCollection("dimentions");
            for (int i = 0; i < dims.size(); i++) {
                for (int j = 1; j <= ControlRuleHelper.CONTROL_RULE_USER_DEFINED_DIM_DB_MAX; j++) {
                    Long userDefinedDimIdByData = dims.get(i).getLong("userdefineddimid" + j);
                    if (userDefinedDimIdByData != null && userDefinedDimIdByData != 0L && userDefinedDimIdByData.equals(userDefinedDimId)) {
                        String id = dims.get(i).getDynamicObject("userdefined" + j).getString("id");
                        memberIds.add(id);
                        break;
                    }
                }
            }
        }

        FormShowParameter formShow = new FormShowParameter();
        formShow.setCustomParam("dimIds", memberIds);
        // EB models pass only the slot digit to the detail form. BGMD or BG models instead pass
        // the dimension number and a caption with the dimension name.
        if (!checkBgmdModel(getModelId()) && !ModelUtil.isBGModel(getModelId())) {
            formShow.setCustomParam("columnIndex", columnIndex);
        } else {
            // definedNumbers was just rewritten by getBusinessModel through getUserDefinedDimAndId
            // above, and holds dimension numbers in slot order; slot "N" is element N - 1.
            String definedNumbers = this.getPageCache().get("definedNumbers");
            List<String> objects = SerializationUtils.fromJsonString(definedNumbers, List.class);
            String s = objects.get(Integer.parseInt(columnIndex) - 1);
            Dimension dimension = modelCache.getDimension(s);
            formShow.setCaption(ResManager.loadResFormat("\u63a7\u5236\u65b9\u5f0f\u8bbe\u7f6e_%1\u8be6\u60c5", "RuleControlListPlugin_39", "epm-eb-formplugin", new Object[]{dimension.getName()}));
            formShow.setCustomParam("dimNumber", s);
        }
        formShow.setCustomParam("modelId", this.getModelId());
        formShow.setFormId("eb_controlruledims");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShow);
    }

    /**
     * Collects the account ids of the clicked rule and opens the account detail form as a modal
     * dialog.
     */
    private void showAccountsForm(String rowId) {
        QFilter qfRowId = new QFilter("id", "=", IDUtils.toLong(rowId));
        DynamicObjectCollection accounts = QueryServiceHelper.query("eb_bgcontrolruleaccount", "id,account.id,account.number,account.name", new QFilter[]{qfRowId});

        List<String> accountIds = new ArrayList<>(16);
        accounts.forEach(account -> {
            String id = account.getString("account.id");
            accountIds.add(id);
        });

        FormShowParameter formShow = new FormShowParameter();
        formShow.setCustomParam("accountIds", accountIds);
        formShow.setCustomParam("modelId", this.getModelId());
        formShow.setFormId("eb_controlruleaccounts");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShow);

    }

    /**
     * 分配组织界面
     */
    private void showOrgRangeInfoForm(String entryId) {

        // Reads the rule's allot-org records, passes both the records and their orgId values, and
        // opens the org detail form as a modal dialog.
        QFilter qEntryId = new QFilter("controlrulemainid", "=", IDUtils.toLong(entryId));
        List<Map<String, String>> docs = ControlRuleHelper.getAllotorgList(new QFilter[]{qEntryId});
        List<String> orgIds = docs.stream().map(item -> item.get("orgId")).collect(Collectors.toList());
        FormShowParameter formShow = new FormShowParameter();
        formShow.setCustomParam("checkedOrg", docs);
        formShow.setCustomParam("orgIds", orgIds);
        formShow.setCustomParam("modelId", this.getModelId());
        formShow.setFormId("eb_ruleallotorginfo");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShow);

    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        // Only the "deleterow" confirmation is handled; only a Yes answer deletes.
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case "deleterow":
                if (MessageBoxResult.Yes.name().equals(mbce.getResultValue())) {
                    bardelete();
                }
                break;
            default:
                break;
        }
    }

    /**
     * @return void
     * @Description 新增按钮模态窗口
     */
    private void showRuleAddForm() {

        // Opens the single-rule form in "add" state; a model id of 0 shows a tip instead.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_addbgcontrolrule");
        Map<String, Object> params = new HashMap<>(16);
        long modelId = getModelId();
        if (modelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f53\u7cfb", "RuleControlListPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }
        params.put("model", String.valueOf(modelId));
        params.put("pageState", "add");
        Long bussModelId = getBussModelId();
        // The business-model id passed here comes from getBussModelId, which falls back to a
        // lookup by number when the field is empty.
        params.put("bussmodel", String.valueOf(bussModelId));
        formShowParameter.setCustomParams(params);
        formShowParameter.setCaption(ResManager.loadKDString("\u63a7\u5236\u65b9\u5f0f\u65b0\u589e", "RuleControlListPlugin_26", "epm-eb-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "addrule");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * @description 新增控制方式分组
     */
    private void showAddGroupRuleForm() {
        //判断体系id是否为空
        if (getModelId() == 0L) {
            // The group add form also needs a selected model; it opens in a new tab and reports
            // back under "addGroupRule".
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f53\u7cfb", "RuleControlListPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_controlrulegroupaddnew");
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", String.valueOf(this.getModelId()));
        params.put(modelCacheKey, String.valueOf(this.getModelId()));
        params.put("pageState", "addGroup");
        Long bussModelId = getBussModelId();
        params.put("bussmodel", String.valueOf(bussModelId));
        formShowParameter.setCustomParams(params);
        formShowParameter.setCaption(ResManager.loadKDString("\u63a7\u5236\u65b9\u5f0f\u5206\u7ec4\u65b0\u589e", "RuleControlListPlugin_27", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "addGroupRule"));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 刷新列表数据
     */
    private void reflushBillList() {
        // Shows or hides the business-model selector when a model is set, puts the current filter
        // on the list, empties both the selected-row collection and the control's selection, and
        // reloads.
        if (getSelModel() != null) {
            this.setDTAndATVisible();
        }
        BillList list = (BillList)this.getControl(BILLLISTKEY);
        list.setFilter(getQfilter());
        list.getSelectedRows().clear();
        list.clearSelection();
        list.refresh();
    }

    /**
     * Lists rules of the current model whose isdefault is the character '0', so the default rule
     * handled by bardefault never shows here. The business-model condition is added only for BGMD
     * models with a non-empty business-model id.
     */
    private QFilter getQfilter() {
        Long modelId = getModelId();
        QFilter qModel = new QFilter("model", "=", modelId);
        qModel.and(new QFilter("isdefault", "=", '0'));
        Long bussModelId = getBussModelId();
        if(checkBgmdModel(modelId) && IDUtils.isNotEmptyLong(bussModelId)){
            qModel.and(new QFilter("bussmodel","=",bussModelId));
        }
        return qModel;
    }

    /**
     * 获取当前业务模型
     * @return Long
     */
    @Override
    public Long getBussModelId() {
        // An empty field falls back to the business model numbered "AunnalBudget"; a selected
        // object is resolved again by its number within the current model; any other value gives
        // 0.
        Object obj = this.getModel().getValue(BUSSMODEL);
        if (obj == null) {
            return getBussModelIdByNumber("AunnalBudget");
        }
        if (obj instanceof DynamicObject) {
            DynamicObject dynamicObject = (DynamicObject) obj;
            return getBussModelIdByNumber(dynamicObject.getString("number"));
        }
        return 0L;
    }

    /**
     * Looks up business models of the current model with the given number, sorted by createdate
     * descending, and takes the first map value. A found id is also written into the selector
     * field, so the selector is no longer empty after the first fallback lookup. No match returns
     * 0.
     */
    private Long getBussModelIdByNumber(String number) {
        Long busModelId = 0L;
        QFilter qf1 = new QFilter("model", "=", this.getModelId());
        qf1.and(new QFilter("number", "=", number));
        Map<Object, DynamicObject> busModels = BusinessDataServiceHelper.loadFromCache("eb_businessmodel",
                "id", new QFilter[]{qf1}, "createdate desc");

        if (busModels != null && busModels.size() != 0) {
            DynamicObject busmodel =busModels.values().toArray(new DynamicObject[0])[0];
            if (busmodel != null) {
                busModelId = busmodel.getLong("id");
                this.getModel().setValue(BUSSMODEL, busModelId);
            }

            return busModelId;
        }
        return busModelId;
    }

    /**
     * @return void
     * @Description 获取控制方式数据
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the list data provider so that each fetched page is sorted and then enriched
        // with computed text columns before display.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                List<ListField> listFields = super.getListFields();
                for (ListField field : listFields) {
                    // Sorts by group sequence ascending and creation date descending; Search
                    // queries with the same order.
                    if(field.getFieldName().contains("group.groupseq")){
                        field.setSortType(SortType.ASC);
                    }
                    if(field.getFieldName().contains("createdate")){
                        field.setSortType(SortType.DESC);
                    }
                }
                DynamicObjectCollection allRows = super.getData(start, limit);
                // 数据初始化时必须要存在模型id
                Long modelId = getModelId();
                // Without a model, the page is returned unenriched and no cache entries are
                // written.
                if (IDUtils.isEmptyLong(modelId)) {
                    return allRows;
                }

                List<Long> mainIds = allRows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
                //保存关系序号和rownumber的映射关系
                Map<Long, Integer> billListApRowMap = new LinkedHashMap<>(mainIds.size());
                for (int i = 0; i < mainIds.size(); i++) {
                    billListApRowMap.put(mainIds.get(i), i);
                }
                getPageCache().put(CACHE_BILL_LIST_AP_ROW, SerializationUtils.serializeToBase64(billListApRowMap));

                QFilter qfOrg = new QFilter("controlrulemainid", "in", mainIds.toArray());
                List<Map<String, String>> records = ControlRuleHelper.getAllotorgList(new QFilter[]{qfOrg});
                // Org names are grouped per rule id and comma-joined. The map is cached as
                // orgNameMap only when something was found; Search matches the search text against
                // it.
                Map<Long, String> orgRanges = records.stream().collect(Collectors.groupingBy(k -> IDUtils.toLong(k.get("controlrulemainid")),
                        Collectors.mapping(item -> item.get("orgName"), Collectors.joining(","))));
                if(records.size() > 0 && orgRanges.size() > 0){
                    getPageCache().put("orgNameMap", SerializationUtils.serializeToBase64(orgRanges));
                }
                for (DynamicObject row : allRows) {
                    // The display fields are not part of the entity type, so a TextProp is added
                    // once when missing. All rows share the type, so the containsKey check keeps a
                    // property from being added twice.
                    if(!row.getDataEntityType().getProperties().containsKey("showorgrange")) {
                        TextProp showorgrange = new TextProp();
                        showorgrange.setName("showorgrange");
                        row.getDataEntityType().getProperties().add(showorgrange);
                    }
                    Long entryentityId = row.getLong("id");
                    String orgRange = orgRanges.get(entryentityId);
                    row.set("showorgrange", orgRange);
                }


                QFilter filter = new QFilter("id","in",mainIds);
                Map<Object, DynamicObject> controlRuleMap = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrulemain",
                        filter.toArray());

                // 获取全部自定义维度
                Map<String, Long> needDefineDimAndId;
                if (checkBgmdModel(getModelId()) || ModelUtil.isBGModel(getModelId())) {
                    needDefineDimAndId = getUserDefinedDimAndId(getModelId());
                } else {
                    needDefineDimAndId = getEbUserDefinedDimAndId(getModelId());
                }
                // 获取自定义维度oldId
                List<Long> controlDims = needDefineDimAndId.values().stream().collect(Collectors.toList());
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                // 分组维度，以及逐一成员组合维度的成员信息
                Map<Long, Map<String, String>> oboMemberMap = new HashMap<>(allRows.size());
                for (DynamicObject row : allRows) {
                    if(!row.getDataEntityType().getProperties().containsKey("showgroupdim")) {
                        TextProp showGroupDim = new TextProp();
                        showGroupDim.setName("showgroupdim");
                        row.getDataEntityType().getProperties().add(showGroupDim);
                    }
                    // 设置扩展属性的值
                    List<String> groupDimNames = new ArrayList<>(16);
                    Long entryEntityId = row.getLong("id");
                    DynamicObject controlRule = controlRuleMap.get(entryEntityId);
                    // Only group rules get the group-dimension text and one-by-one member text;
                    // non-group rules keep both empty.
                    if (controlRule == null || org.apache.commons.lang.StringUtils.isBlank(controlRule.getString("group"))) {
                        continue;
                    }
                    // 获取控制方式的分组维度
                    DynamicObjectCollection groupDims = controlRule.getDynamicObjectCollection(GROUP_DIMS);
                    if (groupDims != null && !groupDims.isEmpty()) {
                        for (DynamicObject groupDim : groupDims) {
                            // A group dimension is skipped when it is missing, unknown to the
                            // model cache, or has no slot.
                            if (groupDim == null || groupDim.getDynamicObject("groupdim") == null || modelCacheHelper.getDimension(groupDim.getDynamicObject("groupdim").getLong("id")) == null ||
                                    !controlDims.contains(groupDim.getDynamicObject("groupdim").getLong("id"))) {
                                continue;
                            }
                            String groupDimName = groupDim.getDynamicObject("groupdim").getString("name");
                            if (groupDim.getBoolean("isobodim")) {
                                // One-by-one dimensions have their name passed through a localized
                                // format before display.
                                groupDimName = ResManager.loadResFormat("%1\uff08\u9010\u4e00\u6210\u5458\u5206\u7ec4\uff09", "ControlRuleGroupAddPlugin_30", "epm-eb-formplugin", new Object[]{groupDimName});
                            }
                            groupDimNames.add(groupDimName);
                        }
                        row.set("showgroupdim", String.join(",", groupDimNames));
                    }
                    //控制维度范围(逐一成员)
                    DynamicObjectCollection srcOboMembers = controlRule.getDynamicObjectCollection(OBO_MEMRANGES);
                    if (srcOboMembers == null || srcOboMembers.isEmpty()) {
                        continue;
                    }
                    Map<String, String> oboMemberMessageMap = new HashMap<>(16);

                    // 获取逐一成员的信息
                    Map<Long, List<DynamicObject>> grpOboMemberRangeMap = srcOboMembers.stream().collect(Collectors.groupingBy(k -> k.getDynamicObject("obodim").getLong("id")));
                    for (Map.Entry<Long, List<DynamicObject>> entry : grpOboMemberRangeMap.entrySet()) {
                        Long oboDimId = entry.getKey();
                        Dimension dimension = modelCacheHelper.getDimension(oboDimId);
                        if (dimension == null || !controlDims.contains(oboDimId)) {
                            continue;
                        }

                        List<DynamicObject> value = entry.getValue();
                        List<Member> oboMembers = new ArrayList<>(srcOboMembers.size());
                        for (DynamicObject controlRuleOboMember : value) {
                            DynamicObject oboMember = controlRuleOboMember.getDynamicObject("obomember");

                            if (oboMember == null) {
                                continue;
                            }
                            String number = oboMember.getString("number");
                            String scope = controlRuleOboMember.getString("memrange");
                            RangeEnum range = RangeEnum.getRangeByVal(Integer.parseInt(scope));
                            List<Member> members = modelCacheHelper.getMember(dimension.getNumber(), number, range.getValue());
                            oboMembers.addAll(members);
                        }

                        List<String> oboMemberNames = oboMembers.stream().distinct().map(BaseCache::getName).collect(Collectors.toList());
                        String join = String.join(",", oboMemberNames);
                        // If no slot matches, the text is filed under the empty key, which the
                        // show1–show7 lookup below never reads.
                        String oboMemberKey = "";
                        for (Map.Entry<String, Long> keyAndIdEntry : needDefineDimAndId.entrySet()) {
                            String key = keyAndIdEntry.getKey();
                            Long dimId = keyAndIdEntry.getValue();
                            if (dimId > 0L && dimId.equals(oboDimId)) {
                                oboMemberKey = key.replace("userdefined", "show");
                                break;
                            }
                        }
                        oboMemberMessageMap.put(oboMemberKey, join);
                    }
                    oboMemberMap.put(entryEntityId, oboMemberMessageMap);
                }


                QFilter qfMainIds =new QFilter("id", "in", mainIds.toArray());
                // Flattened query of the page's rules and their entries. A rule appears once per
                // joined entry row, so the maps below accumulate values across repeated rule ids.
                DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_bgcontrolrulemain", ControlRuleHelper.MAIN_SELECTFIELDS, new QFilter[]{qfMainIds}, "");
                Map<String, Object> groupMap = new HashMap<>(16);
                Map<String, String> accountMap = new HashMap<>(16);
                Map<String, Set<String>> accountNumberSetMap = new HashMap<>(16);
                Map<String, String> dimMap = new HashMap<>(16);
                Map<String, Set<String>> dimNumberSetMap = new HashMap<>(16);
                while (rows.hasNext()) {
                    Row row = rows.next();
                    String mainid = row.getString("id");
                    String name = row.getString("group.groupname");
                    String seq = row.getString("group.groupseq");
                    if (org.apache.commons.lang.StringUtils.isNotBlank(name)) {
                        // Group display text is "name(seq)"; rules without a group name get null.
                        groupMap.put(mainid, name + "(" + seq + ")");
                    } else {
                        groupMap.put(mainid, null);
                    }


                    String accountName = row.getString("accounts.account.name");
                    String accountNumber = row.getString("accounts.account.number");
                    // Account names are appended in first-seen order and de-duplicated by account
                    // number. For example, entry rows with accounts A, A, B give "nameA,nameB".
                    String oldAccounts = accountMap.get(mainid);
                    Set<String> accountNumberExistSet = accountNumberSetMap.computeIfAbsent(mainid, k -> new HashSet<>(16));
                    if (org.apache.commons.lang.StringUtils.isNotBlank(accountNumber)) {
                        if (org.apache.commons.lang.StringUtils.isNotBlank(oldAccounts)) {
                            if (!accountNumberExistSet.contains(accountNumber)) {
                                accountMap.put(mainid, oldAccounts + "," + accountName);
                            }
                        } else {
                            accountMap.put(mainid, accountName);
                        }
                        accountNumberExistSet.add(accountNumber);
                    }


                    // Exactly seven display slots, show1 to show7, are filled; a slot with no
                    // dimension id matches nothing and stays empty.
                    for (int i = 1; i <= 7; i++) {
                        Long userDefinedDimId = needDefineDimAndId.get("userdefined" + i);
                        String dimName = "";
                        String dimNumber = "";
                        for (int j = 1; j <= ControlRuleHelper.CONTROL_RULE_USER_DEFINED_DIM_DB_MAX; j++) {
                            Long userDefinedDimIdByData = row.getLong("dimentions.userdefineddimid" + j);
                            Long userDefinedId = row.getLong("dimentions.userdefined" + j + ".id");
                            boolean userDefinedFlag = userDefinedDimIdByData == null || userDefinedDimIdByData == 0L;
                            // A stored member with no dimension id in the same column stops page
                            // loading with a business exception, because its slot cannot be known.
                            if (userDefinedId != null && userDefinedId > 0L && userDefinedFlag) {
                                throw new KDBizException(ResManager.loadKDString("\u63a7\u5236\u65b9\u5f0f\u81ea\u5b9a\u4e49\u7ef4\u5ea6\u5386\u53f2\u6570\u636e\u672a\u5347\u7ea7", "RuleControlListPlugin_62", "epm-eb-formplugin", new Object[0]));
                            }
                            // The first column whose stored dimension id equals this slot's
                            // dimension supplies the member name and number.
                            if (userDefinedDimIdByData != null && userDefinedDimIdByData != 0L && userDefinedDimIdByData.equals(userDefinedDimId)) {
                                dimName = row.getString("dimentions.userdefined" + j + ".name");
                                dimNumber = row.getString("dimentions.userdefined" + j + ".number");
                                break;
                            }
                        }
                        // Dimension texts are keyed by "ruleId-userdefinedN" and de-duplicated by
                        // member number in the same way as accounts.
                        String mapKey = mainid + "-userdefined" + i;
                        String oldValue = dimMap.get(mapKey);
                        Set<String> dimNumberExistSet = dimNumberSetMap.computeIfAbsent(mapKey, k -> new HashSet<>(16));
                        if (org.apache.commons.lang.StringUtils.isNotBlank(dimNumber)) {
                            if (org.apache.commons.lang.StringUtils.isNotBlank(oldValue)) {
                                if (!dimNumberExistSet.contains(dimNumber)) {
                                    dimMap.put(mapKey, oldValue + "," + dimName);
                                }
                            } else {
                                dimMap.put(mapKey, dimName);
                            }
                            dimNumberExistSet.add(dimNumber);
                        }
                    }
                }
                rows.close();
                // Copies the group text onto each row, adding the showgroup property when it is
                // missing.
                for (DynamicObject row : allRows) {
                    if(!row.getDataEntityType().getProperties().containsKey("showgroup")) {
                        TextProp showgroup = new TextProp();
                        showgroup.setName("showgroup");
                        row.getDataEntityType().getProperties().add(showgroup);
                    }
                    row.set("showgroup", groupMap.get(row.getString("id")));
                }

                for (DynamicObject row : allRows) {
                    if(!row.getDataEntityType().getProperties().containsKey("showaccount")) {
                        TextProp showaccount = new TextProp();
                        showaccount.setName("showaccount");
                        row.getDataEntityType().getProperties().add(showaccount);
                    }
                    row.set("showaccount", accountMap.get(row.getString("id")));
                }
                for (DynamicObject row : allRows) {
                    for (int i = 1; i <= 7; i++) {
                        if(!row.getDataEntityType().getProperties().containsKey("show" + i)) {
                            TextProp showdim = new TextProp();
                            showdim.setName("show" + i);
                            row.getDataEntityType().getProperties().add(showdim);
                        }
                    }
                    // For a slot, one-by-one member text wins when it is not blank; otherwise the
                    // plain member names collected from the dimension entries are shown.
                    Map<String, String> oboMemberMessageMap = oboMemberMap.get(row.getLong("id"));
                    if (oboMemberMessageMap != null && oboMemberMessageMap.size() > 0) {
                        for (int i = 1; i <= 7; i++) {
                            String oboMemberMessage = oboMemberMessageMap.get("show" + i);
                            if (org.apache.commons.lang.StringUtils.isNotBlank(oboMemberMessage)) {
                                row.set("show" + i, oboMemberMessage);
                            } else {
                                row.set("show" + i, dimMap.get(row.getString("id") + "-userdefined" + i));
                            }
                        }
                    } else {
                        for (int i = 1; i <= 7; i++) {
                            row.set("show" + i, dimMap.get(row.getString("id") + "-userdefined" + i));
                        }
                    }
                }
                return allRows;
            }
        });
    }

    /**
     * Numbers the model's user-defined dimensions from 1 in list order, giving slots
     * "userdefined1", "userdefined2", … mapped to their dimension ids.
     */
    private Map<String, Long> getEbUserDefinedDimAndId(Long modelId) {
        Map<String, Long> needDefineDimAndId = new HashMap<>(16);
        List<DynamicObject> userDefineDimensionList = DimensionServiceHelper.getUserDefineDimensionList(modelId, true);
        int seq = 1;
        for (DynamicObject dynamicObject : userDefineDimensionList) {
            needDefineDimAndId.put("userdefined" + seq, dynamicObject.getLong("id"));
            seq++;
        }
        return needDefineDimAndId;
    }


    /**
     * @return void
     * @Description 列表创建
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        // Without a model, the columns are left as they are. Otherwise each display slot gets its
        // dimension's name as caption, slots without a dimension are removed, the business-model
        // name column is always removed, and the slot maps are cached for edit forms and later
        // lookups.
        Long modelId = getModelId();
        if (modelId == 0) {
            return;
        }
        // 获取全部维度
        Map<String, String> defineDim = new HashMap<>(16);
        Map<String, String> needDefineDimAndName = new HashMap<>(16);
        Map<String, Long> needDefineDimAndId = new HashMap<>(16);
        if (checkBgmdModel(modelId) || ModelUtil.isBGModel(modelId)) {
            needDefineDimAndName = getUserDefinedDimAndName(modelId);
            needDefineDimAndId = getUserDefinedDimAndId(modelId);
        } else {
            defineDim = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(modelId, true);
            for (String dimName : defineDim.values()) {
                // EB dimension values come as "name.seq"; both parts are split at the last dot, so
                // "Product.2" gives slot "userdefined2" with caption "Product".
                String seq = dimName.substring(dimName.lastIndexOf('.') + 1);
                String name = dimName.substring(0, dimName.lastIndexOf("."));
                needDefineDimAndName.put("userdefined" + seq, name);
            }
            needDefineDimAndId = getEbUserDefinedDimAndId(modelId);
        }


        // defineDim is filled only in the EB branch, so BGMD and BG models store an amount of 0
        // here.
        this.getPageCache().put("defineDimAmount", String.valueOf(defineDim.size()));
        this.getPageCache().put("difineDimNames", ObjectSerialUtil.toByteSerialized(needDefineDimAndName));
        this.getPageCache().put(USER_DEFINED_DIM_IDS, SerializationUtils.serializeToBase64(needDefineDimAndId));

        // 隐藏多余的列
        List<IListColumn> listColumns = args.getListColumns();
        List<IListColumn> removeListColumns = new ArrayList<>(listColumns.size());
        for (IListColumn column : listColumns) {
            String fieldKey = column.getListFieldKey();
            if ("bussmodel.name".equals(fieldKey)) {
                removeListColumns.add(column);
            }

            // Slot columns are recognised by a five-character key containing "show"; the fifth
            // character is the slot digit, as in "show4" → "userdefined4".
            if (fieldKey.length() == 5 && fieldKey.contains("show")) {
                String key = "userdefined" + fieldKey.substring(4, 5);
                if (needDefineDimAndName.get(key) == null) {
                    removeListColumns.add(column);
                }
            }
        }
        listColumns.removeAll(removeListColumns);

        // 给自定义维度列设置标题
        for (IListColumn column : args.getListColumns()) {
            String fieldKey = column.getListFieldKey();
            if (fieldKey.length() == 5 && fieldKey.contains("show")) {
                String key = "userdefined" + fieldKey.substring(4, 5);
                if (needDefineDimAndName.get(key) != null) {
                    column.setCaption(new LocaleString(needDefineDimAndName.get(key)));
                }
            }
        }
    }

    /**
     * Gives slot numbers 1, 2, … to the dimensions from getBusinessModel in their seq order and
     * maps each slot to the dimension name.
     */
    private Map<String, String> getUserDefinedDimAndName(Long modelId) {
        Map<String, String> needDefineDimAndName = new HashMap<>(16);
        if (modelId == null || modelId == 0L) {
            return needDefineDimAndName;
        }
        Map<String, Dimension> userDefinedDim = getBusinessModel(modelId);
        int seq = 1;
        for (Map.Entry<String, Dimension> entry : userDefinedDim.entrySet()) {
            String dimName = entry.getValue().getName();
            needDefineDimAndName.put("userdefined" + seq, dimName);
            seq++;
        }

        return needDefineDimAndName;
    }

    /**
     * Same numbering as getUserDefinedDimAndName but mapped to ids; both read getBusinessModel's
     * ordered result, so name and id agree for each slot.
     */
    private Map<String, Long> getUserDefinedDimAndId(Long modelId) {
        Map<String, Long> needDefineDimAndId = new HashMap<>(16);
        if (modelId == null || modelId == 0L) {
            return needDefineDimAndId;
        }
        Map<String, Dimension> userDefinedDim = getBusinessModel(modelId);
        int seq = 1;
        for (Map.Entry<String, Dimension> entry : userDefinedDim.entrySet()) {
            Long dimId = entry.getValue().getId();
            needDefineDimAndId.put("userdefined" + seq, dimId);
            seq++;
        }

        return needDefineDimAndId;
    }

    /**
     * 获取所有自定义维度
     * @param modelid
     * @return
     */
    private Map<String, Dimension> getBusinessModel(Long modelid) {
        // For BGMD or BG models, collects the control dimensions configured for the model, and for
        // the business model when one is set. It keeps those using the user-defined member tree,
        // sorts them by seq and keys them by number in that order. The ordered numbers are cached
        // as JSON under definedNumbers, as an empty list for other models.
        Map<String, Dimension> dimensionMap = new LinkedHashMap<>(16);
        List<String> lists = new ArrayList<>();
        if (modelid == null || modelid == 0L) {
            return dimensionMap;
        }
        if (checkBgmdModel(modelid) || ModelUtil.isBGModel(modelid)) {
            List<Dimension> dimensions = new ArrayList<>(10);
            DynamicObject model = ModelUtils.getModel(modelid);
            QFilter qFilter = new QFilter("model","=",model.getLong("id"));
            Long bussmodelid = getBussModelId();
            if(IDUtils.isNotEmptyLong(bussmodelid)){
                qFilter.and(new QFilter("businessmodel","=",bussmodelid));
            }
            DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid", new QFilter[]{qFilter});
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelid);
            for (DynamicObject dynamicObject : query) {
                long dimId = dynamicObject.getLong("entryentity.dimensionid");
                Dimension dimension =modelCache.getDimension(dimId);
                if(dimension == null){
                    continue;
                }
                if("epm_userdefinedmembertree".equals(dimension.getMemberModel())){
                    dimensions.add(dimension);
                }
            }
            // Sorting by seq fixes the slot order that every slot-based lookup in this plugin
            // depends on.
            dimensions.sort(Comparator.comparingInt(BaseCache::getSeq));
            for (Dimension dimension : dimensions) {
                lists.add(dimension.getNumber());
                dimensionMap.put(dimension.getNumber(), dimension);
            }
        }
        this.getPageCache().put("definedNumbers", SerializationUtils.toJsonString(lists));
        return dimensionMap;
    }

    /**
     * Returns true only for a non-zero model whose reporttype equals the BGMD index.
     */
    private boolean checkBgmdModel(Long modelid) {
        if (modelid != 0L) {
            DynamicObject model = ModelUtils.getModel(modelid);
            if (ApplicationTypeEnum.BGMD.getIndex().equals(model.get("reporttype"))) {
                return true;
            }
        }
        return false;
    }

    /**
     *  @description 搜索实现
     */
    protected void Search(String text) {
        // Finds rules on the current page whose account names or allotted org names contain the
        // text, selects the first hit and stores the hits and a cursor of 0 for getUpOrDown.
        List<Integer> indexList = new ArrayList<>(16);
        // 获取当前页面数据
        DynamicObjectCollection rows = QueryServiceHelper.query(this.getClass().getName(),"eb_bgcontrolrulemain", "id,accounts.account.name", new QFilter[]{getQfilter()}, "group.groupseq, createdate desc");

        Map<Long,String> orgNameMap = new HashMap<>(16);
        if (getPageCache().get("orgNameMap") != null){
            orgNameMap.putAll((Map)SerializationUtils.deSerializeFromBase64(getPageCache().get("orgNameMap")));
        }

        Map<Long, Integer> billListApRowMap = new LinkedHashMap<>(16);
        if (getPageCache().get(CACHE_BILL_LIST_AP_ROW) != null){
            billListApRowMap.putAll((Map)SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_BILL_LIST_AP_ROW)));
        }
        // 只要科目
        Map<Long, String> accountNameMap = rows.stream()
                .collect(Collectors.groupingBy(k -> k.getLong("id"), LinkedHashMap::new,
                        Collectors.mapping(dynam -> dynam.getString("accounts.account.name"), Collectors.joining())));
        // When the filter matches no rule at all, an empty hit list is stored and a business
        // exception is shown to the user.
        if (rows == null || rows.size() == 0) {
            getPageCache().put("indexList", SerializationUtils.serializeToBase64(indexList));
            throw new KDBizException(ResManager.loadKDString("\u6682\u65e0\u76f8\u5173\u6570\u636e\u3002", "RuleControlListPlugin_13", "epm-eb-formplugin", new Object[0]));
        }

        // Only rules in the cached row map can match, so hits come in page row order; for example
        // text "Cash" with accounts {11: "CashBank"} and rows {11: 3} gives hits [3].
        for (Map.Entry<Long, Integer> rowEntry : billListApRowMap.entrySet()) {
            Long mainId = rowEntry.getKey();
            Integer row = rowEntry.getValue();
            if ((accountNameMap.containsKey(mainId) && accountNameMap.get(mainId).contains(text)) || (orgNameMap.containsKey(mainId) && orgNameMap.get(mainId).contains(text))) {
                indexList.add(row);
            }
        }

        if (indexList.size() != 0) {
            BillList billList = (BillList)this.getControl(BILLLISTKEY);
            billList.selectRows(indexList.get(0));
            getPageCache().put("rowCount", "0");
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u76f8\u5173\u6570\u636e\u3002", "RuleControlListPlugin_28", "epm-eb-formplugin", new Object[0]));
        }
        getPageCache().put("indexList", SerializationUtils.serializeToBase64(indexList));
    }

    /**
     * Collects each row's id as a string in row order.
     */
    private List<String> getMainIds(DynamicObjectCollection allRows) {
        List<String> mainIds = new ArrayList<>(16);
        for (DynamicObject row : allRows) {
            mainIds.add(row.getString("id"));
        }
        return mainIds;
    }

    @Override
    public void onGetControl(final OnGetControlArgs e) {
        super.onGetControl(e);
        final String key = e.getKey();
        if (MODEL_KEY.equals(key)) {
            BasedataEdit b = ControlModelFuzzySearchCommon.getInstance().reBuildBasedataEdit(key);
            b.setView(this.getView());
            b.setModel(this.getModel());
            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }
    }

    @Override
    public void handleData(final BasedataFuzzySearchEvent searchEvent) {
        // Fuzzy-search results for the rebuilt model control are rewritten by
        // ControlModelFuzzySearchCommon.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }

    private void setDTAndATVisible() {
        // 仅预算模型体系显示业务模型
        if (this.checkBgmdModel(this.getModelId())) {
            getView().setVisible(Boolean.TRUE, new String[]{BUSSMODEL});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{BUSSMODEL});
        }
    }

    /**
     * 将科目、分配组织的显示内容回写到控制方式的显示字段中
     */
    private void upgradeShowColums() {
        // Writes precomputed display text straight into the rule table via SQL on the epm route:
        // comma-joined account names into fshowaccount and allotted org names into fshoworgrange.
        // Each value is written only when it is non-empty and shorter than 600 characters, and
        // each failed update is ignored so the rest still run.
        List<Long> mainIds = new LinkedList<>();
        String sql = "select distinct fid from t_eb_controlruleaccount ";
        try(DataSet ds = DB.queryDataSet("queryAccount", DBRoute.of("epm"), sql)) {
            for (Row row : ds) {
                mainIds.add(row.getLong("fid"));
            }
        }
        // 科目
        QFilter qFilter = new QFilter("id", "in", mainIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolrulemain", "id,accounts.account.name", new QFilter[]{qFilter});
        Map<Long, String> maps = query.stream().filter(k -> org.apache.commons.lang.StringUtils.isNotEmpty(k.getString("accounts.account.name"))).collect(Collectors.groupingBy(k -> k.getLong("id"),
                Collectors.mapping(k -> k.getString("accounts.account.name"), Collectors.joining(","))));
        maps.forEach((k, v) -> {
            String updatesql = "update t_eb_controlrulemain set fshowaccount = ? where fid = ?";
            if (org.apache.commons.lang.StringUtils.isNotEmpty(v) && v.length() < 600) {
                Object[] param = new Object[]{v, k};
                try {
                    DB.execute(DBRoute.of("epm"), updatesql, param);
                } catch (Exception ignore) {

                }
            }
        });

        // 分配组织
        List<Long> allMainIds = new LinkedList<>();
        // The org pass covers every rule in the table, not only the rules that have accounts.
        sql = "select distinct fid from t_eb_controlrulemain ";
        try(DataSet ds = DB.queryDataSet("queryOrg", DBRoute.of("epm"), sql)) {
            for (Row row : ds) {
                allMainIds.add(row.getLong("fid"));
            }
        }
        qFilter = new QFilter("controlrulemainid", "in", allMainIds);
        List<Map<String, String>> allotorgList = ControlRuleHelper.getAllotorgList(new QFilter[]{qFilter});
        Map<Long, String> orgRanges = allotorgList.stream().filter(item -> org.apache.commons.lang.StringUtils.isNotEmpty(item.get("orgName")))
                .collect(Collectors.groupingBy(k -> IDUtils.toLong(k.get("controlrulemainid")),
                        Collectors.mapping(item -> item.get("orgName"), Collectors.joining(","))));

        orgRanges.forEach((k, v) -> {
            String updatesql = "update t_eb_controlrulemain set fshoworgrange = ? where fid = ?";
            if (org.apache.commons.lang.StringUtils.isNotEmpty(v) && v.length() < 600) {
                Object[] param = new Object[]{v, k};
                try {
                    DB.execute(DBRoute.of("epm"), updatesql, param);
                } catch (Exception ignore) {

                }
            }
        });
    }


    public String getModelFieldKey() {
        return "model";
    }

    @Override
    public List<OrgMemberDto> getCheckedOrg() {
        // Returns the orgs cached as checkedOrgs by showOrgAllotForm or the org-selection
        // callback, or a new empty list when none are cached.
        String orgIdsStr = this.getPageCache().get("checkedOrgs");
        return orgIdsStr == null ? new ArrayList<>(16) :(List<OrgMemberDto>)ObjectSerialUtil.deSerializedBytes(orgIdsStr);
    }

    @Override
    public List<String> checkSelf(DynamicObject[] mainObject) {
        List<String> errorList = Lists.newArrayList();

        // 自定义时间格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Map<Integer, Long> controlDimMap = ControlRuleHelper.getControlDimMap(getModelId(), getBussModelId());
        int length = mainObject.length;
        for (int i = 0; i < length; i++) {
            DynamicObjectCollection accounts1 = mainObject[i].getDynamicObjectCollection("accounts");
            for (int j = i + 1; j < length; j++) {
                DynamicObjectCollection accounts2 = mainObject[j].getDynamicObjectCollection("accounts");
                int accountSize1 = accounts1.size();
                for (int k = 0; k < accountSize1; k++) {
                    Long tempAccount1 = accounts1.get(k).getLong("account.id");
                    int accountSize2 = accounts2.size();
                    for (int m = 0; m < accountSize2; m++) {
                        Long tempAccount2 = accounts2.get(m).getLong("account.id");
                        // A zero account id on the first side never counts as shared.
                        if (tempAccount1 != 0 && tempAccount1.compareTo(tempAccount2) == 0) {
                            // 科目相同时，比较两条控制方式的维度组合
                            List<String> dimensions1 = ControlRuleHelper.transToStr(IDUtils.toString(tempAccount1), mainObject[i],  controlDimMap);
                            List<String> dimensions2 = ControlRuleHelper.transToStr(IDUtils.toString(tempAccount2), mainObject[j],  controlDimMap);
                            for (String d1 : dimensions1) {
                                for (String d2 : dimensions2) {
                                    // 组合不同且可区分，或生效时间不重叠时跳过
                                    if (!d1.equals(d2) && (ControlRuleHelper.containUserdefined(d1) || ControlRuleHelper.containUserdefined(d2))
                                            && (d1.equals(d2) || !ControlRuleHelper.containUserdefined(d1) || !ControlRuleHelper.containUserdefined(d2)
                                            ||
                                            !ControlRuleHelper.getUserdefinedDimSize(d1).equals(ControlRuleHelper.getUserdefinedDimSize(d2))
                                            ||
                                            ControlRuleHelper.getUserdefinedDim(d1).equals(ControlRuleHelper.getUserdefinedDim(d2)))
                                            || !dateOverlap("", sdf, mainObject[i].getDate("effectiveDate"), mainObject[i].getDate("invaliddate"),
                                            mainObject[j].getDate("effectiveDate"), mainObject[j].getDate("invaliddate"))) {
                                        continue;
                                    }
                                    // 出现相同维度
                                    if(d1.equals(d2)) {
                                        errorList.add(ResManager.loadResFormat("\u79d1\u76ee\uff1a%1\uff0c\u5b58\u5728\u76f8\u540c\u79d1\u76ee\u548c\u81ea\u5b9a\u4e49\u7ef4\u5ea6\u7684\u6210\u5458\u7ec4\u5408\u7684\u63a7\u5236\u65b9\u5f0f\uff0c\u8bf7\u68c0\u67e5\u3002", "RuleControlListPlugin_64", "epm-eb-formplugin", new Object[]{accounts1.get(k).getString("account.name")}));
                                    } else if(ControlRuleHelper.containUserdefined(d2)){
                                        errorList.add(ResManager.loadResFormat("\u79d1\u76ee\uff1a%1\uff0c\u5b58\u5728\u76f8\u540c\u79d1\u76ee\u548c\u4e0d\u540c\u81ea\u5b9a\u4e49\u7ef4\u5ea6\u7684\u6210\u5458\u7ec4\u5408\u7684\u63a7\u5236\u65b9\u5f0f\uff0c\u8bf7\u68c0\u67e5\u3002", "RuleControlListPlugin_73", "epm-eb-formplugin", new Object[]{accounts1.get(k).getString("account.name")}));
                                    } else {
                                        errorList.add(ResManager.loadResFormat("\u79d1\u76ee\uff1a%1\uff0c\u5b58\u5728\u4e0d\u5e26\u81ea\u5b9a\u4e49\u7ef4\u5ea6\u6210\u5458\u7684\u63a7\u5236\u65b9\u5f0f\uff0c\u8bf7\u68c0\u67e5\u3002", "RuleControlListPlugin_74", "epm-eb-formplugin", new Object[]{accounts1.get(k).getString("account.name")}));
                                    }
                                    return errorList;
                                }
                            }
                        }
                    }
                }
            }

        }
        return errorList;
    }

}

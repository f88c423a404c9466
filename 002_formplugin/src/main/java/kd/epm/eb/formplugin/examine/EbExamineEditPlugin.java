package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.page.model.Element;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import org.apache.commons.lang.StringUtils;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, Serializable {

    private static final String dimrange_cache = "dimrange_cache";
    /* 审核规则当前编辑的内容 */
    public static final String formulaInfo_cache = "formulaInfo_cache";
    public static final String formulaInfo_template_cache = "formulaInfo_template_cache";

    /* 审核规则公式串 */
    private static final String formulaStr_cache = "formulaStr_cache";

    private static final String markStr = "$$pp$$";
    private static final Character markStr2 = '?';
    private static final String customControlKey = "examineformultext";
    private static final String preTag = "{\"";
    private static final String endTag = "\"}";

    /* "公式范围"列表当前设置的公式 */
    public static final String formultKeyPre = "formult";
    /* "公式范围"列表维度 */
    private static final String dimShowKeyPre = "dimtext";

    protected static final String CLICK_NODE_PAGE_PARAM = "clickNodePageParam";

    private static final String FORMULA_DIM_EDIT = "formuladimedit";
    private static final String DIM_SET_EDIT = "dimsetedit";
    private static final String RANGET_DIM_EDIT = "bardimedit";

    private static final String DIMENSION_LIST_KEY = "dimensionlist";
    private static final String BUSINESS_MODEL_KEY = "businessmodel";
    private static final String BIZ_MODEL_DIMS = "bizmodelDims";
    private static final String MODEL_KEY = "model";
    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";

    private static final String EB_FIXTEMPPREVIEW_EXAMINE = "eb_fixtemppreview_examine";
    private static final String ACCOUNTTREE_KEY = "treeviewap2";
    private static String TEMPLATE_MODEL = "TemplateModel";
    private static final String TEMPLATE_MODEL_DYNAMIC = "TemplateModel";
    String BGTEMPLATE_INFO = "bgtemplate_info";

    private static final String TREEVIEWAP = "treeviewap";
    private static final String TREEVIEWAP1 = "treeviewap1";
    private static final String TREEVIEWAP2 = "treeviewap2";

    private static final String TREEVIEWAPCACHE = "treeviewapCacheKey";
    private static final String TREEVIEWAPCACHE1 = "treeviewapCacheKey1";
    private static final String TREEVIEWAPCACHE2 = "treeviewapCacheKey2";

    private static final String TREEVIEWAPLIST = "treeviewapList";
    private static final String TREEVIEWAPLIST1 = "treeviewapList1";
    private static final String TREEVIEWAPLIST2 = "treeviewapList2";

    private static final String TREEVIEWAPFOCUS = "treeviewapFocus";
    private static final String TREEVIEWAPFOCUS1 = "treeviewapFocus1";
    private static final String TREEVIEWAPFOCUS2 = "treeviewapFocus2";

    private static final String TREEVIEWAPOLDNODECACHE = "treeviewapOldNodeCache";
    private static final String TREEVIEWAPOLDNODECACHE1 = "treeviewapOldNodeCache1";
    private static final String TREEVIEWAPOLDNODECACHE2 = "treeviewapOldNodeCache2";

    private static final String EXAMINE_GROUP_CLOSECALLBACK = "examineGroupCloseCallBack";
    private static final String EXAMINE_GROUP_LIST_CLOSE_CALL_BACK = "examineGroupListCloseCallBack";

    private static final String FLEXPANELAP10 = "flexpanelap10";

    // 锁定维度范围标识
    private static final String LOCK_SIGN = "needLockMemberScope";

    private static final String TEMPLATEENTITY = "eb_templateentity";
    private static final String DATASET_NODE_SIGN = "_D";

    // 是否保存、删除时，未改变数据
    private boolean notChange;

    //报表公共维度
    private static Set<String> publicDimNumbers = new HashSet<>();

    private List<Dimension> bizAllDims;

    static {
        publicDimNumbers.add(SysDimensionEnum.Entity.getNumber());
        publicDimNumbers.add(SysDimensionEnum.BudgetPeriod.getNumber());
        publicDimNumbers.add(SysDimensionEnum.Version.getNumber());
        publicDimNumbers.add(SysDimensionEnum.Currency.getNumber());
        publicDimNumbers.add(SysDimensionEnum.DataType.getNumber());
        publicDimNumbers.add(SysDimensionEnum.ChangeType.getNumber());
        publicDimNumbers.add(SysDimensionEnum.AuditTrail.getNumber());
    }

    @Override
    public void initialize() {
        super.initialize();

        // Dynamic page controls are bound only when a page model exists. A new rule hides
        // advconap1 until it has been saved.
        if (getPage(getView()) != null) {
            this.getPage(getView()).bindCtrlMapping(getView());
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setVisible(false, new String[]{"advconap1"});
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit edit = getControl("ebtemplates");
        edit.addBeforeF7SelectListener(this);

        Tab tabap1 = this.getControl("tabap1");
        tabap1.addTabSelectListener(this);

        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);

        Tab tabap2 = this.getControl("tabap2");
        tabap2.addTabSelectListener(this);

        addItemClickListeners(new String[]{"toolbarap"});

        addItemClickListeners(new String[]{"advcontoolbarap", "advcontoolbarap2"});

        addClickListeners(new String[]{FORMULA_DIM_EDIT, "searchbefore", "searchnext", "searchbefore1", "searchnext1", "searchbefore2", "searchnext2"});
        addDimClickListener();

        TreeView tview = this.getControl(TREEVIEWAP);
        tview.addTreeNodeClickListener(this);
        TreeView treeView = this.getControl(TREEVIEWAP1);
        treeView.addTreeNodeClickListener(this);
        TreeView treeView2 = this.getControl(TREEVIEWAP2);
        treeView2.addTreeNodeClickListener(this);

        Search search = this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // A blank search shows a hint instead of searching. Text is trimmed and
                // lower-cased, so matching ignores case. Each of the three trees has its own set
                // of cache keys so their search states do not mix.
                if (event.getText() != null && !"".equals(event.getText())) {
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP, TREEVIEWAPCACHE, TREEVIEWAPLIST, TREEVIEWAPFOCUS, TREEVIEWAPOLDNODECACHE));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "BgTemplateListPlugin_0", "epm-eb-formplugin"));
                }
            }
        });

        Search search1 = this.getControl("searchap1");
        search1.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() != null && !"".equals(event.getText())) {
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP1, TREEVIEWAPCACHE1, TREEVIEWAPLIST1, TREEVIEWAPFOCUS1, TREEVIEWAPOLDNODECACHE1));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "BgTemplateListPlugin_0", "epm-eb-formplugin"));
                }
            }
        });

        Search search2 = this.getControl("searchap2");
        search2.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() != null && !"".equals(event.getText())) {
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP2, TREEVIEWAPCACHE2, TREEVIEWAPLIST2, TREEVIEWAPFOCUS2, TREEVIEWAPOLDNODECACHE2));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "BgTemplateListPlugin_0", "epm-eb-formplugin"));
                }
            }
        });

    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        final String f7Key = event.getProperty().getName();

        ListShowParameter showP = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        // Every F7 opened from this form is first restricted to the current model. Branch-specific
        // filters are appended after this, so they narrow the list further.
        qs.add(new QFilter("model", "=", getModelId()));
        String dimsSerialized = getPageCache().get(BIZ_MODEL_DIMS);
        if (StringUtils.isNotBlank(dimsSerialized)) {
            Map<String, String> numberNameMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(dimsSerialized);
            // Caption overrides are keyed by the lower-cased property name. A key that is missing
            // or maps to a blank name keeps the default caption.
            if (StringUtils.isNotBlank(numberNameMap.get(f7Key.toLowerCase()))) {
                showP.setCaption(numberNameMap.get(f7Key.toLowerCase()));
            }
        }

        // 取引决组织时，重新构造过滤
        switch (f7Key) {
            case "createorg":
                StringBuilder tempSql = new StringBuilder();
                Object businessModelId = this.getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY);
                tempSql.append("select t1.fid ")
                        .append("from T_EB_STRUCTOFENT t1 ")
                        .append("left join t_eb_dimension t2 on t1.fdimensionid=t2.fid ")
                        .append("left join t_eb_viewentry t3 on t2.fid=t3.fdimensionid ")
                        .append("left join T_EB_BUSINESSMODEL t4 on t3.fid=t4.fid ")
                        .append("where t2.fnumber='Entity' and t4.fid=?");
                Set<Long> ids = new HashSet<>(16);
                try (DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), tempSql.toString(), new Object[]{businessModelId})) {
                    while (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        ids.add(row.getLong("fid"));
                    }
                }
                // When the query returns no rows the set is empty, and the filter "id in {}" then
                // matches nothing, so the F7 list shows no organisations instead of all of them.
                qs.add(new QFilter("id", "in", ids));
                break;
            case "ebtemplates":
                // Templates are limited to those whose dataset belongs to this business model, and
                // read-only templates are excluded, as addTemplateFilter shows.
                event.getFormShowParameter().setCustomParam("analysis.modelId", getModelId());
                addTemplateFilter(qs);
                break;
            default:
                // This cast unboxes the businessmodel parameter as a long, so it throws if that
                // parameter is absent or not a Long. The createorg and ebtemplates branches pass
                // it to SQL as an Object and do not have this requirement.
                long bizModelId = (long) this.getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY);
                switchDimNewF7(event, bizModelId);
                break;
        }

    }

    @Override
    public void switchDimNewF7(BeforeF7SelectEvent evt, Long busModelId) {
        FormShowParameter showParameter = evt.getFormShowParameter();
        String f7Key = evt.getProperty().getName();

        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;

            /* F7过滤 */
            final String billFormId = listShowParameter.getBillFormId();
            SysDimensionEnum EbDimensionEnum = SysDimensionEnum.getEnumByTreeNumber(billFormId);
            String dimNumber = this.getCurrentDimNumber(evt.getProperty().getName());
            // A control that resolves to no dimension number opens no member F7 and the event
            // continues unchanged. The same applies when the bill form is not a system dimension
            // tree or the model id is null.
            if (dimNumber == null) {
                return;
            }

            if (EbDimensionEnum != null) {
                String closeBackMethod = "";
                // The close callback action id is the control key for custom items. Otherwise it
                // is the dimension number normalised through SysDimensionEnum, and the close
                // handler must match on whichever form is used.
                if (isCustomItem(f7Key)) {
                    closeBackMethod = f7Key;
                } else {
                    closeBackMethod = SysDimensionEnum.getNumberByLowerCaseNumber(dimNumber);
                }
                Long modelId = getModelId();
                if (IDUtils.isNull(modelId)) {
                    return;
                }
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId,
                        dimNumber), ListSelectedRow.class.getName());
                if (busModelId != null) {
                    f7Param.setBusModelId(busModelId);
                }
                NewF7Utils.openF7(evt, f7Param, new CloseCallBack(this, closeBackMethod));
            }
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        if (isCustomItem(controlKey)) {
            // For custom items findItemByKey must return an item; a null result would throw here.
            // Other keys go through the page element's "number" user object, and String.valueOf
            // turns a missing number into the text "null" rather than null.
            DimensionItem dimItem = findItemByKey(controlKey);
            return dimItem.getNumber();
        } else {
            Element element = this.getPage(getView()).findElementBySign(controlKey);
            return String.valueOf(element.getUserObject("number"));
        }
    }

    @SuppressWarnings("unchecked")
    private void addTemplateFilter(List<QFilter> qs) {
        StringBuilder tempSql = new StringBuilder();
        Object businessModelId = this.getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY);
        tempSql.append("select t2.fid ")
                .append("from t_eb_dataset t1 ")
                .append("left join t_eb_template t2 on t1.fid=t2.fdatasetid ")
                .append("where t1.fbizmodelid=?");
        Set<Long> ids = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), tempSql.toString(), new Object[]{businessModelId})) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                ids.add(row.getLong("fid"));
            }
        }
        // Rows come from a left join, so a dataset with no template adds a null fid to the set. An
        // empty set matches no templates.
        qs.add(new QFilter("id", "in", ids).and("isreadonly", "!=", "1"));
    }

    private void initDimList(Long maindimensionidLong, Long modelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<ComboItem> comboItemList = new ArrayList<>(16);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(this.getBizModelId());
        ComboItem maindimensionComboItem = null;
        ComboItem accountComboItem = null;
        for (Dimension dimension : dimensionList) {
            // Budget period, currency and internal company are left out of the main-dimension
            // choices.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) || SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber()) || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                continue;
            }

            // The combo value has the form "<id>-<number>", for example "101-Account", so readers
            // of maindimension must split it on the first hyphen.
            ComboItem comboItem = new ComboItem(new LocaleString(dimension.getName()), dimension.getId() + "-" + dimension.getNumber());
            comboItemList.add(comboItem);
            if (maindimensionidLong != null && maindimensionidLong.equals(dimension.getId())) {
                maindimensionComboItem = comboItem;
            }
            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                accountComboItem = comboItem;
            }
        }
        ComboEdit comboEdit = this.getControl("maindimension");
        comboEdit.setComboItems(comboItemList);
        // The main dimension is picked in order of preference: the saved id if it is still
        // offered, then Account, then the first remaining item. If the list is empty, the value is
        // left unset.
        if (maindimensionComboItem != null) {
            this.getModel().setValue("maindimension", maindimensionComboItem.getValue());
        } else {
            if (accountComboItem != null) {
                this.getModel().setValue("maindimension", accountComboItem.getValue());
            } else {
                if (comboItemList.size() > 0) {
                    this.getModel().setValue("maindimension", comboItemList.get(0).getValue());
                }
            }
        }
    }

    private <R> R defaultIfNotExist(Predicate<String> condition, String prop, R defaultValue, Supplier<R> supplier) {
        // Returns defaultValue when prop fails the condition, so the supplier is only called for
        // props that pass.
        if (!condition.test(prop)) {
            return defaultValue;
        }
        return supplier.get();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        if (getPage(getView()) != null) {
            Element element = this.getPage(getView()).findElementBySign(e.getKey());

            if (element != null) {
                // Every element found by sign is assumed to be a text edit. It gets a click
                // listener so the dynamic dimension fields open their pickers when clicked.
                TextEdit textEdit = (TextEdit) element.getControl(getView());
                textEdit.addClickListener(this);
                e.setControl(textEdit);
            }
        }
    }

    /**
     * 是否是自定义配置项
     */
    static boolean isCustomItem(String controlKey) {
        if (controlKey == null) {
            return false;
        }
        // Keys like "cus_item_x" count as custom items, but "cus_item_x_id" does not, so the
        // companion id field of an item is treated as an ordinary control.
        return controlKey.startsWith("cus_item_") && !controlKey.endsWith("_id");
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Each form instance works on its own clone of the entity type. Fields added at
            // runtime for dynamic page elements then change only that clone and not the shared
            // metadata.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        String operation = null;
        switch (itemKey) {
            case "barsave":
                Object name = this.getView().getModel().getValue("name");
                if (name == null || StringUtils.isBlank(name.toString())) {
                    throw new KDBizException(ResManager.loadResFormat("名称不能为空", "EbExamineEditPlugin_41", "epm-eb-formplugin"));
                }
                // The name check runs before any request to the control, so a blank name stops the
                // save with a business exception and leaves currentOperation unchanged.
                operation = "beforeSave";
                break;
            case "baraddnew":
                Object name1 = this.getView().getModel().getValue("name");
                if (name1 == null || StringUtils.isBlank(name1.toString())) {
                    throw new KDBizException(ResManager.loadResFormat("名称不能为空", "EbExamineEditPlugin_41", "epm-eb-formplugin"));
                }
                // Same blank-name rule as save; only the operation marker differs.
                operation = "beforeAddNew";
                break;
            case "copy":
                Object id = getModel().getValue("id");
                HashSet<Long> ids = new HashSet<>(16);
                // The id is parsed from its string form, so an unsaved rule without an id fails
                // here with an exception before any copy is made.
                ids.add(Long.parseLong(id.toString()));
                ExamineServiceImpl.getInstance().copyExamine(ids, this.getModelId());
                getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ExamineListPlugin_40", "epm-eb-formplugin"));
                break;
            case "btn_showname":
                showCheckRangeScopeAndFormula("1");
                break;
            case "btn_shownumber":
                showCheckRangeScopeAndFormula("2");
                break;
            case "btn_shownameandnumber":
                showCheckRangeScopeAndFormula("3");
                break;
            //关闭
            case "barclose":
                String datachange = this.getPageCache().get("datachange");
                // The close check counts unsaved model changes and also the "datachange"
                // page-cache flag, which tracks edits the model does not see. Either one asks for
                // confirmation before the form closes.
                if (this.getModel().getDataChanged() || "true".equals(datachange)) {
                    this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n" +
                                    "若不保存，将丢失这些更改。\n", "BgTaskPackageEditPlugin_1", "epm-eb-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("barclose", this));
                } else {
                    this.getView().close();
                }
                break;
            //提示词设置
            case "paramsetting":
                showParamSettingF7();
                break;
            default:
                break;
        }

        // Save and add-new do not act here directly: they record the pending operation in the page
        // cache and push a fresh timestamp to the formula custom control so it sends back its
        // current text. The timestamp changes the pushed data on every click, so a repeated click
        // is still delivered to the control.
        if (operation != null) {
            CustomControl custom = (CustomControl) this.getView().getControl(customControlKey);
            getPageCache().put("currentOperation", operation);
            JSONObject data = new JSONObject();
            data.put("operate", "getNewText");
            data.put("data", TimeServiceHelper.getTimeStamp());
            custom.setData(data);
        }

    }

}

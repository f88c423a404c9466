/*
 * Edits one dimension matching rule in eb_dimmaterule: a default tab plus extra tabs tabpage1 to
 * tabpage3, each with business-field and auxiliary-field combos, member-mapping lookups,
 * user-defined dimension slots and up to ten condition rows. Form events fill the combos from bill
 * field registrations and the model's dimensions; the open tabs, their priority order, row
 * counters and built filters live in the page cache. Saving checks required fields, priorities and
 * conditions, then date overlaps when the application already has an entry, and writes one
 * sub-entry per open tab plus one for the default. Editing loads the sub-entries sharing a rule
 * number back into the suffixed fields.
 */
package kd.epm.eb.formplugin.materule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgBillTreeTypeEnum;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Registered as the F7 listener for the model, bill, business model, application and every
 * member-mapping lookup, so beforeF7Select can narrow each list. Field suffixes tie controls to
 * tabs: no suffix is the default tab, a trailing 1 to 3 is the extra tab of that number, and
 * condition rows use 1 to 10 for the default tab and 10+n, 20+n up to 100+n for tab n.
 */
public class AddDimmaterule extends AbstractBasePlugin implements BeforeF7SelectListener {

    private final static Log log = LogFactory.getLog(AddDimmaterule.class);

    /**
     * Collection keys on eb_dimmaterule as saveData uses them: entryentity holds one row per
     * application, and each such row holds the subentryentity rows, one per tab of every rule
     * saved under it.
     */
    private static String SUBENTRYENTITY = "subentryentity";
    private static String ENTRYENTITY = "entryentity";

    /**
     * Panel keys of the six user-defined dimension slots on the default tab. Removing the
     * four-character flex suffix gives the slot prefix, so userdefined2flex leads to
     * userdefined2combo, userdefined2comboext and userdefined2text; tab copies append the tab
     * number.
     */
    private static List<String> FLEXList = Lists.newArrayList("userdefined1flex", "userdefined2flex", "userdefined3flex", "userdefined4flex", "userdefined5flex", "userdefined6flex");
    /**
     * Keys of combos that setValueNull empties when the bill changes; the combo-filling methods
     * add keys as they fill lists. It is static, so the set is held at class level, and
     * afterCreateNewData empties it when a new rule is started.
     */
    private static Set<String> VALUENULLList = new HashSet<>(16);
    /**
     * getTaskTabManager overwrites this field on every call with the copy
     * rebuilt from the page cache. The page cache is what carries the tab state between requests.
     */
    private TabManager taskTabManager = null;
    /**
     * Page cache key for the serialized TabManager. Any method that changes the tab list has to
     * call cacheTaskTabManager afterwards, otherwise the next getTaskTabManager rebuilds the old
     * list from the cache.
     */
    private static String TASKTAB_MANAGER_CACHEKEY = "TASKTAB_MANAGER_CACHEKEY";
    /**
     * Bill field types that have their own combo on each tab. A combo belongs to a type when the
     * lower-cased type number equals the combo key with its trailing combo removed, which is how
     * the fillers below pair them.
     */
    private static List<String> billList = Lists.newArrayList(BillFieldTypeEmum.ORG.getNumber(), BillFieldTypeEmum.ACCOUNT.getNumber(),
            BillFieldTypeEmum.CURRENCY.getNumber(), BillFieldTypeEmum.PERIOD.getNumber());
    /**
     * Auxiliary combos for change type and the user-defined slots; setComboExtBoxValue takes its
     * ASSIST branch only for keys whose ext form is in this list.
     */
    private static List<String> SYSCOMBOListExt = Lists.newArrayList("userdefined1comboext", "userdefined2comboext", "userdefined3comboext", "userdefined4comboext", "userdefined5comboext", "userdefined6comboext",
            "changetypecomboext");
    /**
     * Default-tab combos of the user-defined slots, filled from ASSIST registrations when the
     * model has a non-system dimension; setTabPageValueNull appends a tab number to reach the tab
     * copies.
     */
    private static List<String> SYSCOMBOList = Lists.newArrayList("userdefined1combo", "userdefined2combo", "userdefined3combo", "userdefined4combo", "userdefined5combo", "userdefined6combo");
    /**
     * Default-tab combos of the four bill field types; tab copies append the tab number, for
     * example accountcombo2.
     */
    private static List<String> COMBOList = Lists.newArrayList("orgcombo", "accountcombo", "currencycombo", "periodcombo");
    /**
     * Priority order of the extra tabs: position k carries caption k of getTabeName and supplies
     * the next key when showtab has no cached order. Static, and rewritten by setTabkesValue when
     * a saved rule is opened.
     */
    private static String[] tabKeys = {"tabpage1", "tabpage2", "tabpage3"};
    /**
     * Mapping lookups that the application branch of propertyChanged queues in VALUENULLList, so
     * they are emptied together with the bill-dependent combos on the next bill change.
     */
    private static List<String> setValueNull = Lists.newArrayList("orgtext", "accounttext", "currencytext", "userdefined1text", "userdefined2text", "userdefined3text", "userdefined4text", "userdefined5text","userdefined6text","changetypetext");
    /**
     * Page cache key for the JSON list of user-defined dimension ids in slot order, written by
     * setUserDefinedDimPageCache and read by backFillValue to map stored slots onto current ones.
     */
    private static String CACHE_USERDEFINED_DIM = "userDefinedDimIds";
    /**
     * Filled by valiteTime with sub-entry primary key to shortened end date; saveData copies these
     * dates onto the sub-entries it saves.
     */
    private final Map<Object, Date> truncatedInvalidtimes = new HashMap<>(16);

    @Override
    public void initialize() {
        // The number comes from the coding rule in afterCreateNewData, so the field is not
        // editable.
        super.initialize();
        this.getView().setEnable(false, "shownumber");
    }

    /**
     * Captions of the extra tabs by priority position rather than by key: index 0 is the first
     * special rule. sortDocs matches stored tab names against this array and closeTab renames tabs
     * from it, so the array order is the ranking order.
     */
    public String[] getTabeName() {
        return new String[]{
                ResManager.loadKDString("特殊匹配规则一", "AddDimmaterule_18", "epm-eb-formplugin"),
                ResManager.loadKDString("特殊匹配规则二", "AddDimmaterule_19", "epm-eb-formplugin"),
                ResManager.loadKDString("特殊匹配规则三", "AddDimmaterule_20", "epm-eb-formplugin")};
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every key ending in text also gets its tab copies text1 to text3 registered inside
        // addBeforeF7Selected.
        addBeforeF7Selected(Lists.newArrayList("model", "showbill", "showbussmodel","showapplication", "orgtext", "accounttext", "currencytext", "userdefined1text", "userdefined2text", "userdefined3text", "userdefined4text", "userdefined5text","userdefined6text","changetypetext"));
        String addTabKey = "addtab";
        String addqf = "addqf";
        String clearqf = "clearqf";
        String addqf1 = "addqf1";
        String clearqf1 = "clearqf1";
        String addqf2 = "addqf2";
        String clearqf2 = "clearqf2";
        String addqf3 = "addqf3";
        String clearqf3 = "clearqf3";
        // addqf and clearqf act on the default tab's condition rows, addqfN and clearqfN on the
        // rows of tab N; all are routed through click.
        this.addClickListeners("saveandnew", addTabKey, addqf, clearqf,addqf1,clearqf1,addqf2,clearqf2,addqf3,clearqf3);
        addItemClickListeners("toolbarap");
        addTabListeners();

    }

    private void addTabListeners() {
        // The listener only forwards the selected key to setFlexVisble; switching tabs saves
        // nothing.
        Tab tab = (Tab) this.getControl("tabap");
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent event) {
                setFlexVisble(event.getTabKey());
            }
        });
    }

    /**
     * Shows the field panel flexN of the chosen tab and hides the others, then rebuilds that tab's
     * lists. The helpers read the current tab from the Tab control (isadd false), so they act on
     * the tab just selected; for the default tab the number-based helpers return early or skip
     * their tab parts.
     */
    private void setFlexVisble(String tabKey) {
        if ("tabpageap".equals(tabKey)) {
            getView().setVisible(true, new String[]{"flex0"});
            getView().setVisible(false, new String[]{"flex1", "flex2", "flex3"});
        } else if ("tabpage1".equals(tabKey)) {
            getView().setVisible(true, new String[]{"flex1"});
            getView().setVisible(false, new String[]{"flex0", "flex2", "flex3"});
        } else if ("tabpage2".equals(tabKey)) {
            getView().setVisible(true, new String[]{"flex2"});
            getView().setVisible(false, new String[]{"flex0", "flex1", "flex3"});
        } else if ("tabpage3".equals(tabKey)) {
            getView().setVisible(true, new String[]{"flex3"});
            getView().setVisible(false, new String[]{"flex0", "flex2", "flex1"});
        }
        initDimItem();
        initControlQfilterItem(false, null);
        showOtherTablePageSysComValue(false);
        setOtherMetricAndChangeType();
        showOtherTablePageNotSysFlex(getModelId(), getBussModelId());
    }


    //显示其他Tablepage的系统默认维度
    private void showOtherTablePageSysComValue(boolean isadd) {
        // Example: with tabpage2 current, j is 2 and orgcombo2, accountcombo2, currencycombo2 and
        // periodcombo2 get the registrations of their type; the default tab (j = 0) is filled by
        // setComboBoxValue instead.
        int j = getCurrentTabNum(isadd);
        if (j == 0) {
            return;
        }
        for (String combo : COMBOList) {
            ComboEdit Cmb = (ComboEdit) getControl(combo + j);
            List<ComboItem> items = new ArrayList<>(16);
            for (String dimsion : billList) {
                // The five-character combo suffix is stripped, so orgcombo compares as org; a
                // matching tab combo is also queued in VALUENULLList so a bill change empties it.
                if (dimsion.toLowerCase().equals(combo.substring(0, combo.length() - 5))) {
                    VALUENULLList.add(combo + j);
                    DynamicObjectCollection dcs = getAllImportField(dimsion);
                    for (DynamicObject dynamicObject : dcs) {
                        items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.get("id").toString()));
                    }
                    Cmb.setComboItems(items);
                }
            }
        }
    }

    /**
     * Tab number from the last character of the key: tabpage3 gives 3, the default key tabpageap
     * gives 0. Relies on extra tab keys ending in one digit.
     */
    private int getCurrentTabNum(boolean isadd) {
        String currentTabKey = getCurrentTabKey(isadd);
        int j = 0;
        if (!"tabpageap".equals(currentTabKey)) {
            j = Integer.parseInt(currentTabKey.substring(currentTabKey.length() - 1));
        }
        return j;
    }

    /**
     * Hides the six user-defined panels of the current extra tab; showOtherTablePageNotSysFlex
     * then shows one per non-system dimension of the model.
     */
    private void initDimItem() {
        int i = getCurrentTabNum(false);
        if (i == 0) {
            return;
        }
        for (String flex : FLEXList) {
            getView().setVisible(false, new String[]{flex + i});
        }
    }

    /**
     * Hides each panel and clears its combo; for every panel except metricflex the comboext and
     * text fields are cleared too. The key minus its four-character flex suffix is the field
     * prefix, so userdefined3flex clears userdefined3combo, userdefined3comboext and
     * userdefined3text.
     */
    private void initSetVisible(List<String> flexList) {
        for (String flex : flexList) {
            getView().setVisible(false, new String[]{flex});
            getModel().setValue(flex.substring(0, flex.length() - 4) + "combo", null);
            if (!"metricflex".equals(flex)) {
                getModel().setValue(flex.substring(0, flex.length() - 4) + "comboext", null);
                getModel().setValue(flex.substring(0, flex.length() - 4) + "text", null);
            }
        }
    }

    /**
     * The text keys are the default-tab mapping lookups; their copies for tabs 1 to 3 share this
     * listener, and beforeF7Select tells them apart by the last character.
     */
    private void addBeforeF7Selected(List<String> bdEdits) {
        for (String bdEdit : bdEdits) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(bdEdit);
            basedataEdit.addBeforeF7SelectListener(this);
            if ( bdEdit.endsWith("text")) {
                for (int i = 1; i < 4; i++) {
                    BasedataEdit basedataEdit1 = (BasedataEdit) this.getView().getControl(bdEdit + i);
                    basedataEdit1.addBeforeF7SelectListener(this);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The code rule number fills shownumber; a coding failure surfaces as the business
        // exception raised in getCodeRuleNumber.
        String codeRuleNumber = this.getCodeRuleNumber("eb_dimmaterule", null);
        this.getModel().setValue("shownumber", codeRuleNumber);
        this.getView().setEnable(false, "model");
        this.getView().setVisible(false, new String[]{"flex1","flex2","flex3"});
        // Empties the class-level set so keys gathered for another rule are not cleared on this
        // one.
        VALUENULLList.clear();
        setControlQfilterVisible();
        initSetVisible(FLEXList);
        // Clears the dirty flag so the setup values written above do not count as user edits.
        this.getModel().setDataChanged(false);
        // A model passed by the caller under KEY_MODEL_ID preselects the model, which the user
        // cannot change here, and shows its dimension panels.
        Long modelId = (Long) PluginUtils.getCustomParams(getView(), "KEY_MODEL_ID");
        if (modelId != null && modelId != 0) {
            this.getModel().setValue("model", modelId);
            showflex((DynamicObject) this.getModel().getValue("model"), getBussModelId());
        }
        // The business model field is shown or hidden from the model's report type once a model is
        // known.
        setDTAndATVisible();
    }

    /**
     * Fills the field list of the condition row most recently shown on a tab, using REGSITFIELD
     * registrations (name shown, number stored). The row comes from the page cache counter:
     * default addqf 3 gives filedqf3, tab 2 with addqf2 32 gives filedqf32, tab 2 without a
     * counter gives filedqf12. A default counter of 0 returns without filling; no default counter
     * leaves filedqf1 and does not queue it for clearing.
     */
    private void initControlQfilterItem(boolean isadd, String tabKey) {
        String currentTabKey = getCurrentTabKey(isadd);
        if (tabKey != null) {
            currentTabKey = tabKey;
        }
        String key = "filedqf1";
        if ("tabpageap".equals(currentTabKey)) {
            String tabpageap = this.getView().getPageCache().get("addqf");
            if (tabpageap != null) {
                int i = Integer.parseInt(tabpageap);
                if (i == 0) {
                    return;
                }
                key = "filedqf" + i;

                VALUENULLList.add(key);
            }
        } else {
            int i = Integer.parseInt(currentTabKey.substring(currentTabKey.length() - 1));
            String tabpageap = this.getView().getPageCache().get("addqf" + i);
            if (tabpageap != null) {
                int j = Integer.parseInt(tabpageap);
                key = "filedqf" + j;
            } else {
                key = "filedqf" + (i + 10);
            }
            VALUENULLList.add(key);
        }
        DynamicObjectCollection regsitfield = getAllImportField("REGSITFIELD");
        List<ComboItem> items = new ArrayList<>(16);
        ComboEdit Cmb = (ComboEdit) this.getControl(key);
        for (DynamicObject dynamicObject : regsitfield) {
            items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.getString("number")));
        }
        Cmb.setComboItems(items);
    }

    /**
     * Same REGSITFIELD fill for an explicit row key; backFillQfilter calls it for each restored
     * row right before writing the row's values.
     */
    public void setComBoxValue(String key) {
        DynamicObjectCollection regsitfield = getAllImportField("REGSITFIELD");
        List<ComboItem> items = new ArrayList<>(16);
        ComboEdit Cmb = (ComboEdit) this.getControl(key);
        for (DynamicObject dynamicObject : regsitfield) {
            items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.getString("number")));
        }
        Cmb.setComboItems(items);

    }

    /**
     * isadd true reads the tab the TabManager marks as selected, as set by showtab and
     * creatTablePage; false reads what the Tab control reports as current.
     */
    private String getCurrentTabKey(boolean isadd) {
        String currentTab;
        TabManager tabManager = getTaskTabManager();
        TabInfo selectedTabInfo = tabManager.getSelectedTabInfo();
        Tab reporttab = (Tab) this.getControl("tabap");
        if (isadd) {
            currentTab = selectedTabInfo.getTabKey();
        } else {
            currentTab = reporttab.getCurrentTab();
        }
        return currentTab;
    }

    /**
     * Hides all 40 condition rows: 1 to 10 for the default tab, then 11 to 101, 12 to 102 and 13
     * to 103 in steps of ten for tabs 1 to 3. The array is sized for exactly these four groups;
     * showQfilterFlex shows rows again one at a time.
     */
    private void setControlQfilterVisible() {
        String[] conditionRowKeys = new String[40];
        int j = 0;
        for (int i = 1; i < 11; i++) {
            conditionRowKeys[j] = "mrqfiler" + i;
            j++;
        }
        for (int i = 11; i < 111; i += 10) {
            conditionRowKeys[j] = "mrqfiler" + i;
            j++;
        }
        for (int i = 12; i < 112; i += 10) {
            conditionRowKeys[j] = "mrqfiler" + i;
            j++;
        }
        for (int i = 13; i < 113; i += 10) {
            conditionRowKeys[j] = "mrqfiler" + i;
            j++;
        }
        this.getView().setVisible(false, conditionRowKeys);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (!"1".equals(this.getPageCache().get("change"))) {
            e.setCheckDataChange(false);
        }

    }

    @Override
    public void afterLoadData(EventObject e) {
        initSetVisible(FLEXList);
        setControlQfilterVisible();
        BaseShowParameter showParameter = (BaseShowParameter) getView().getFormShowParameter();
        BillOperationStatus status = showParameter.getBillStatus();
        getView().setVisible(false, new String[]{"flex1","flex2","flex3"});
        if (BillOperationStatus.EDIT.equals(status)) {
            backFillValue(showParameter);
            // A hasPerm parameter disables the whole form; without it only the model, bill,
            // application and business model that place the rule are locked.
            if (showParameter.getCustomParam("hasPerm") != null) {
                getView().setEnable(false, "eb_dimmaterule");
            } else {
                getView().setEnable(false, "model", "showbill","showapplication", "showbussmodel");
            }
            // The business model is also locked when BgControlUtils.hasBgControlRecord reports a
            // record for this model and business model.
            boolean isExit = BgControlUtils.hasBgControlRecord(getModelId() , getBussModelId());
            if(isExit){
                getView().setEnable(false, "showbussmodel");
            }
        }
        showflex((DynamicObject) this.getModel().getValue("model"), getBussModelId());
        getPageCache().put("modelid",((DynamicObject) this.getModel().getValue("model")).get("id").toString());
        // setComboBoxValue fills the default tab lists; setComboBoxValueExt then fills the
        // auxiliary lists for the default tab and every open extra tab, excluding values already
        // chosen.
        setComboBoxValue();
        setComboBoxValueExt();
        this.getModel().setDataChanged(false);
        setDTAndATVisible();
    }

    /**
     * 编辑回填值
     *
     * @param showParameter
     */
    private void backFillValue(BaseShowParameter showParameter) {
        // ENTRY_ID selects the application row and number selects the rule, whose sub-entries, one
        // per tab, carry that same number.
        String entryId = (String) PluginUtils.getCustomParams(getView(), "ENTRY_ID");
        String ent_sub_id = (String) PluginUtils.getCustomParams(getView(), "ENTRY_SUB_ID");
        String number = (String) PluginUtils.getCustomParams(getView(), "number");

        // 加载
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(showParameter.getPkId(), "eb_dimmaterule");
        DynamicObjectCollection docsentryentity = dot.getDynamicObjectCollection("entryentity");
        DynamicObject docentryentity = null;
        // Matches the application row by id as a string; when none matches the method returns and
        // no stored value is written back.
        for (DynamicObject docs : docsentryentity) {
            if (docs.get("id").toString().equals(entryId)) {
                docentryentity = docs;
            }
        }
        if (docentryentity == null) {
            return;
        }
        DynamicObjectCollection docssubentryentity = docentryentity.getDynamicObjectCollection("subentryentity");
        DynamicObject docsubentryentity = null;
        // A sub-entry of this rule whose priority is a bare number from 1 to 10, with no tab key
        // after it, is refused with a business exception whose message sends the user to the other
        // matching-rule page.
        for (DynamicObject docs : docssubentryentity) {
            if (docs.get("number").toString().equals(number)) {
                docsubentryentity = docs;
            }
            if (docsubentryentity != null) {
                String message =   docsubentryentity.getString("priority");
                if (Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10").contains(message)) {
                    throw new KDBizException(ResManager.loadKDString("新版维度匹配规则的数据无法在旧版页面打开，请使用新版维度匹配规则界面打开", "AddDimmaterule_30", "epm-eb-formplugin"));
                }
            }
        }
        // After sortDocs the collection holds only this rule's sub-entries, extra tabs in caption
        // order and the default last; the business model is taken from the first of them.
        sortDocs(docssubentryentity, number);
        DynamicObject model = (DynamicObject) dot.get("model");
        DynamicObject bussmodel = null;
        Long bussmodelId = 0L;
        bussmodel = (DynamicObject) docssubentryentity.iterator().next().get("bussmodel");
        if (bussmodel != null) {
            bussmodelId = bussmodel.getLong("id");
        }
        // Caches the current user-defined dimension ids in slot order; without them the slot
        // remapping further down is skipped and no user-defined values are restored.
        setUserDefinedDimPageCache(model, bussmodelId);
        String userDefinedDimsStr = this.getPageCache().get(CACHE_USERDEFINED_DIM);
        List<Long> userDefinedDimIds = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(userDefinedDimsStr)) {
            userDefinedDimIds = SerializationUtils.fromJsonString(userDefinedDimsStr, List.class);
        }
        // One pass per sub-entry: header fields first, then the fields of that sub-entry's own
        // tab, suffixed with the digit at the end of the tab key in its priority, or nothing for
        // the default. Example: priority 2tabpage3 writes orgcombo3, accountcombo3 and so on.
        for (DynamicObject docs : docssubentryentity) {
            String num = "";
            if (docs.get("number").toString().equals(number)) {
                docsubentryentity = docs;
            }
            if (docentryentity != null) {
                getModel().setValue("showapplication", ((DynamicObject) docentryentity.get("application")).get("id"));
            }
            if (docsubentryentity != null) {
                String message = docsubentryentity.getString("priority");

                getModel().setValue("shownumber", docsubentryentity.getString("number"));
                getModel().setValue("showbill", ((DynamicObject) docsubentryentity.get("bill")).get("id"));
                backFillQfilter(docsubentryentity);
                // With all three extra tabs open the add-tab panel flexpanelap7 is hidden.
                if (getTaskTabManager().getTabs().size() == 3) {
                    getView().setVisible(false, new String[]{"flexpanelap7"});
                }
                if (StringUtil.isEmptyString(message)) {
                    message = "0tabpageap";
                }
                // The first character is the priority digit and the rest the tab key: 2tabpage3
                // gives tabpage3; an empty priority is read as the default tab.
                String tablekey = message.substring(1);
                if (!"tabpageap".equals(tablekey)) {
                    num = tablekey.substring(tablekey.length() - 1);
                }
                // Dates, business combos, metric, change type, auxiliary combos and mapping
                // lookups are written to fields suffixed with num; optional ones are written only
                // when stored.
                getModel().setValue("showeffectivetime", docsubentryentity.getString("effectivetime"));
                getModel().setValue("showinvalidtime", docsubentryentity.getString("invalidtime"));
                if (docsubentryentity.get("entryfield") != null) {
                    getModel().setValue("orgcombo" + num, ((DynamicObject) docsubentryentity.get("entryfield")).get("id"));
                }
                if (docsubentryentity.get("accountfield") != null) {
                    getModel().setValue("accountcombo" + num, ((DynamicObject) docsubentryentity.get("accountfield")).get("id"));
                }
                getModel().setValue("periodcombo" + num, ((DynamicObject) docsubentryentity.get("yearfield")).get("id"));
                if (docsubentryentity.get("currencyfield") != null) {
                    getModel().setValue("currencycombo" + num, ((DynamicObject) docsubentryentity.get("currencyfield")).get("id"));
                }
                if (docsubentryentity.get("bussmodel") != null) {
                    getModel().setValue("showbussmodel", ((DynamicObject) docsubentryentity.get("bussmodel")).get("id"));
                }
                if(docsubentryentity.get("metricfield") != null){
                    getModel().setValue("metriccombo" + num, ((DynamicObject)docsubentryentity.get("metricfield")).get("id"));
                }
                if(docsubentryentity.get("changetypefield") != null){
                    getModel().setValue("changetypecombo" + num, ((DynamicObject)docsubentryentity.get("changetypefield")).get("id"));
                }
                if(docsubentryentity.get("entryfieldext") != null){
                    getModel().setValue("orgcomboext" + num,((DynamicObject)docsubentryentity.get("entryfieldext")).get("id"));
                }
                if(docsubentryentity.get("changetypefieldext") != null){
                    getModel().setValue("changetypecomboext" + num,((DynamicObject)docsubentryentity.get("changetypefieldext")).get("id"));
                }
                if(docsubentryentity.get("accountfieldext") != null){
                    getModel().setValue("accountcomboext" + num,((DynamicObject)docsubentryentity.get("accountfieldext")).get("id"));
                }
                if(docsubentryentity.get("currencyfieldext") != null){
                    getModel().setValue("currencycomboext" + num,((DynamicObject)docsubentryentity.get("currencyfieldext")).get("id"));
                }
                if(docsubentryentity.get("changetypedimsionmap") != null){
                    getModel().setValue("changetypetext" + num,((DynamicObject)docsubentryentity.get("changetypedimsionmap")).get("id"));
                }
                if(docsubentryentity.get("entrydimsionmap")!= null){
                    getModel().setValue("orgtext" + num,((DynamicObject)docsubentryentity.get("entrydimsionmap")).get("id"));
                }
                if(docsubentryentity.get("accountdimsionmap")!= null){
                    getModel().setValue("accounttext" + num,((DynamicObject)docsubentryentity.get("accountdimsionmap")).get("id"));
                }
                if(docsubentryentity.get("currencydimsionmap")!= null){
                    getModel().setValue("currencytext" + num,((DynamicObject)docsubentryentity.get("currencydimsionmap")).get("id"));
                }
                // Slot remapping: i walks the current dimensions in order and j is the stored slot
                // 1 to 6 whose userdefineddimid matches. Example: current dimensions A, B with
                // stored userdefineddimid1 = B and userdefineddimid2 = A put stored slot 2 into
                // userdefined1 and stored slot 1 into userdefined2. A dimension with no stored
                // slot is skipped but still advances i, so later slots keep their positions.
                int i = 1;
                if (CollectionUtils.isNotEmpty(userDefinedDimIds)) {
                    for (Long userDefinedDimId : userDefinedDimIds) {
                        int j = 0;
                        for (int k = 1; k <= 6; k++) {
                            String dimKey = "userdefineddimid" + k;
                            if (docsubentryentity.get(dimKey) != null) {
                                Long oldUserDefinedDimId = (Long) docsubentryentity.get(dimKey);
                                if (userDefinedDimId.equals(oldUserDefinedDimId)) {
                                    j = k;
                                    break;
                                }
                            }
                        }
                        if (j <= 0 || j > 6) {
                            i++;
                            continue;
                        }
                        if (docsubentryentity.get("userdefined" + j + "field") != null) {
                            getModel().setValue("userdefined" + i + "combo" + num, ((DynamicObject) docsubentryentity.get("userdefined" + j + "field")).get("id"));
                        }
                        if (docsubentryentity.get("userdefined" + j + "fieldext") != null) {
                            getModel().setValue("userdefined" + i + "comboext" + num, ((DynamicObject) docsubentryentity.get("userdefined" + j + "fieldext")).get("id"));
                        }
                        if (docsubentryentity.get("userdefined" + j + "dimsionmap") != null) {
                            getModel().setValue("userdefined" + i + "text" + num, ((DynamicObject) docsubentryentity.get("userdefined" + j + "dimsionmap")).get("id"));
                        }
                        i++;
                    }
                }

                getModel().setValue("showdiscription", docsubentryentity.get("discription"));
            }
        }
        // Aligns the static tab order with the tabs that loadTablePage reopened during the passes
        // above.
        setTabkesValue();
    }

    /**
     * For each open tab at index i, writes its key at position i and puts tabpage(i+1) at the
     * position its own number names. Example: only tabpage2 open gives tabpage2, tabpage1,
     * tabpage3, so showtab and closeTab continue from that order.
     */
    private void setTabkesValue() {
        TabManager taskTabManager = getTaskTabManager();
        tabKeys = new String[]{"tabpage1", "tabpage2", "tabpage3"};
        for (int i = 0; i < tabKeys.length; i++) {
            if (taskTabManager.getTabs().size() > i) {
                String tabKey = taskTabManager.getTabs().get(i).getTabKey();
                int num = Integer.parseInt(tabKey.substring(tabKey.length() - 1));
                tabKeys[i] = taskTabManager.getTabs().get(i).getTabKey();
                tabKeys[num - 1] = "tabpage" + (i + 1);
            }
        }
    }

    /**
     * Removes sub-entries of other rule numbers, then, when more than one remains, orders them by
     * the tab name saved in their serialized filter: the captions of getTabeName in order, then
     * the default. A sub-entry without serqfilter counts as the default, and a second such
     * sub-entry ends the method with the filtered but unsorted list. Rows whose name matches no
     * caption are not put back.
     */
    private void sortDocs(DynamicObjectCollection docssubentryentity, String number) {

        Iterator<DynamicObject> iterator = docssubentryentity.iterator();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            if (!number.equals(next.getString("number"))) {
                iterator.remove();
            }
        }
        if (docssubentryentity.size() == 1) {
            return;
        }
        Map<String, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : docssubentryentity) {
            String serqfilter = dynamicObject.getString("serqfilter");
            if (StringUtil.isEmptyString(serqfilter)) {
                if (map.containsKey(ResManager.loadKDString("默认匹配规则", "AddDimmaterule_17", "epm-eb-formplugin"))) {
                    return;
                } else {
                    map.put(ResManager.loadKDString("默认匹配规则", "AddDimmaterule_17", "epm-eb-formplugin"), dynamicObject);
                    continue;
                }
            }
            Map<String, Map<String, String>> mapSer = (Map<String, Map<String, String>>) SerializationUtils.deSerializeFromBase64(serqfilter);
            // The serialized map keeps one entry per tab under its key plus Qf, reached through
            // the tab key in this row's priority; a missing entry or name is also filed as the
            // default.
            Map<String, String> qfmessage = mapSer.get(dynamicObject.getString("priority").substring(1) + "Qf");
            if (qfmessage == null || qfmessage.get("name") == null) {
                map.put(ResManager.loadKDString("默认匹配规则", "AddDimmaterule_17", "epm-eb-formplugin"), dynamicObject);
            } else {
                map.put(qfmessage.get("name"), dynamicObject);
            }
        }
        docssubentryentity.clear();
        for (int i = 0; i < 3; i++) {
            for (Map.Entry<String, DynamicObject> tabEntry : map.entrySet()) {
                if (getTabeName()[i].equals(tabEntry.getKey())) {
                    docssubentryentity.add(tabEntry.getValue());
                }
            }
        }
        docssubentryentity.add(map.get(ResManager.loadKDString("默认匹配规则", "AddDimmaterule_17", "epm-eb-formplugin")));
    }

    /**
     * Restores one sub-entry's condition rows. The map entry for its tab gives the row count num
     * and six values per row; showQfilterFlex is called num times so the page cache counter and
     * row visibility match, then the rows are filled. Tab j uses rows 10+j, 20+j and so on, the
     * default 1, 2 and so on. Example: tabpage2 with num 2 fills rows 12 and 22.
     */
    private void backFillQfilter(DynamicObject docsubentryentity) {
        String message = docsubentryentity.getString("priority");
        String serqfilter = docsubentryentity.getString("serqfilter");
        if (StringUtil.isEmptyString(message)) {
            message = "0tabpageap";
        }
        String tablekey = message.substring(1);
        String priority = message.substring(0, 1);
        Map<String, Map<String, String>> map;
        // An empty serqfilter, or the literal text null, means the rule has no conditions.
        if (StringUtil.isEmptyString(serqfilter) || "null".equals(serqfilter)) {
            map = new HashMap<>(16);
        } else {
            map = (Map<String, Map<String, String>>) SerializationUtils.deSerializeFromBase64(serqfilter);
        }
        String property = "addqf";
        // Fills the field list of the tab's current row before any rows are shown.
        initControlQfilterItem(false, tablekey);
        int j = 0;
        if ((map == null || map.size() == 0)) {
            int m = 0;
            if (!"addqf".equals(property)) {
                m = Integer.parseInt(property.substring(property.length() - 1));
            }
            int i;
            if (m != 0) {
                i = m + 10;
            } else {
                i = 1;
            }
            // No stored conditions: the default counter becomes 0 and its first row is hidden, so
            // the next add starts again at row 1.
            getPageCache().put(property, "0");
            getView().setVisible(false, new String[]{"mrqfiler" + i});
        } else {
            Map<String, String> qfmessage = map.get(tablekey + "Qf");
            // For an extra tab the priority digit goes back into combofieldN and the tab is
            // reopened under its stored caption through loadTablePage; property becomes addqfN so
            // the counter calls below act on that tab.
            if (!"tabpageap".equals(tablekey)) {
                j = Integer.parseInt(tablekey.substring(tablekey.length() - 1));
                property = property + j;
                getModel().setValue("combofield" + j, priority);
                loadTablePage(tablekey, qfmessage.get("name"));
            }


            if (qfmessage == null) {
                return;
            }
            // num is the row count getQFilter saved; a count of 0 hides the tab's row through
            // hideQfilterFlex.
            int num = Integer.parseInt(qfmessage.get("num"));
            if (num == 0) {
                hideQfilterFlex(property);
            }
            for (int i = 0; i < num; i++) {
                showQfilterFlex(property);
                initControlQfilterItem(false, null);
            }
            // k starts at the tab number and grows by ten per row for an extra tab, or simply
            // counts 1 to num for the default.
            int k = j;
            for (int i = 1; i <= num; i++) {
                if (!"addqf".equals(property)) {
                    k += 10;
                } else {
                    k = i;
                }
                setComBoxValue("filedqf" + k);
                setQFilterValue(k, qfmessage);
            }
        }
    }

    /**
     * Copies the six parts of condition row i from the map written by putQFilterMessage, whose
     * keys end in the same row number.
     */
    private void setQFilterValue(int i, Map<String, String> qfmessage) {
        getModel().setValue("before" + i, qfmessage.get("before" + i));
        getModel().setValue("filedqf" + i, qfmessage.get("filedqf" + i));
        getModel().setValue("center" + i, qfmessage.get("center" + i));
        getModel().setValue("valueqf" + i, qfmessage.get("valueqf" + i));
        getModel().setValue("after" + i, qfmessage.get("after" + i));
        getModel().setValue("containqf" + i, qfmessage.get("containqf" + i));
    }

    /**
     * entityNumber only builds the blank object handed to the coding rule; the number itself is
     * requested for eb_dimmaterule. When property is given, that property is first stamped with
     * the current system time. A service failure is logged and rethrown as a business exception
     * carrying the original cause.
     */
    public String getCodeRuleNumber(String entityNumber, String property) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if (property != null) {
            dy.set(property, TimeServiceHelper.getCurrentSystemTime());
        }
        try {
            return service.getNumber("eb_dimmaterule", dy, null);
        } catch (Exception ex) {
            log.error(ex);
            KDBizException kdBizException = new KDBizException(ResManager.loadKDString("当前页面的顺序号已经用完，请联系管理员", "AddDimmaterule_29", "epm-eb-formplugin"));
            kdBizException.initCause(ex);
            throw kdBizException;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("save".equals(itemKey)) {
            if (checkUseMapping() == false) {
                getView().showTipNotification(ResManager.loadKDString("选择了辅助业务基础资料必须选择维度成员映射，请检查是否存在相应的维度成员映射没选", "AddDimmaterule_8", "epm-eb-formplugin"));
                return;
            }
            saveData(null);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control Control1 = (Control) evt.getSource();
        String key = Control1.getKey();
        switch (key) {
            case "saveandnew": {
                // Save-and-new runs the same mapping check; the non-null argument makes checkAfter
                // return success to the parent before closing.
                if(checkUseMapping()==false) {
                    getView().showTipNotification(ResManager.loadKDString("选择了辅助业务基础资料必须选择维度成员映射，请检查是否存在相应的维度成员映射没选", "AddDimmaterule_8", "epm-eb-formplugin"));
                    return;
                }
                String data = "1";
                saveData(data);
                break;
            }
            case "addtab": {
                showtab();
                break;
            }
            case "addqf":
            case "addqf1":
            case "addqf2":
            // Shows the tab's next row and then fills its field list, in that order because
            // initControlQfilterItem reads the counter that showQfilterFlex has just raised.
            case "addqf3": {
                showQfilterFlex(key);
                initControlQfilterItem(false, null);
                break;
            }
            case "clearqf":
            case "clearqf1":
            case "clearqf2":
            case "clearqf3": {
                hideQfilterFlex(key);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Hides and clears the last shown row of a tab and steps its counter back. Default tab: the
     * counter is a count, so 3 becomes 2. Tab j: it is a row number, so 32 becomes 22, and
     * removing the first row 10+j drops the cache key so the next add starts again at 10+j.
     */
    private void hideQfilterFlex(String key) {
        int j = 0;
        String pageKey = "addqf";
        if (!"clearqf".equals(key)) {
            j = Integer.parseInt(key.substring(key.length() - 1));
            pageKey = pageKey + j;
        }
        String buttonap = this.getView().getPageCache().get(pageKey);
        if (buttonap != null) {

            int i = Integer.parseInt(buttonap);

            this.getView().setVisible(false, new String[]{"mrqfiler" + i});
            if (i > 0) {
                setQfilterValueNull(i);
                if (j == 0) {

                    getView().getPageCache().put(pageKey, (i - 1) + "");
                } else {
                    i = i - 10;
                    if (i == j) {
                        getPageCache().remove(pageKey);
                        return;
                    } else {
                        getView().getPageCache().put(pageKey, i + "");
                    }
                }
            }
        }
    }

    private void setQfilterValueNull(int i) {

        getModel().setValue("before" + i, null);
        getModel().setValue("filedqf" + i, null);
        getModel().setValue("center" + i, null);
        getModel().setValue("valueqf" + i, null);
        getModel().setValue("after" + i, null);
        getModel().setValue("containqf" + i, null);
    }

    /**
     * Shows the next condition row and records it in the page cache. Default tab: counter 1 to 10,
     * and a further click does nothing. Tab j: the first click shows 10+j and each later click
     * adds ten until 100+j, so tab 3 goes 13, 23 and on to 103, then stops.
     */
    private void showQfilterFlex(String key) {
        String buttonap = this.getView().getPageCache().get(key);
        int j = 0;
        if (!"addqf".equals(key)) {
            j = Integer.parseInt(key.substring(key.length() - 1));
        }
        if (buttonap == null) {
            if (j != 0) {
                this.getView().setVisible(true, new String[]{"mrqfiler" + (j + 10)});
                getView().getPageCache().put(key, (10 + j) + "");

            } else {
                this.getView().setVisible(true, new String[]{"mrqfiler1"});
                getView().getPageCache().put(key, "1");
            }
        } else {
            int i;
            if (j != 0) {
                i = Integer.parseInt(buttonap) + 10;
                if (i > (100 + j)) {
                    return;
                }
            } else {
                i = Integer.parseInt(buttonap) + 1;
                if (i > 10) {
                    return;
                }
            }

            getView().getPageCache().put(key, i + "");
            this.getView().setVisible(true, new String[]{"mrqfiler" + i});
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        String key = e.getEventArgs();
        // A closeTab event carries the tab key; the confirmation uses that key as its callback id,
        // which is how confirmCallBack knows which tab to close.
        if ("closeTab".equals(name)) {
            String tableName = "";
            TabManager taskTabManager = getTaskTabManager();
            for (TabInfo tabInfo : taskTabManager.getTabs()) {
                if (key.equals(tabInfo.getTabKey())) {
                    tableName = tabInfo.getTabName();
                }
            }
            getView().showConfirm(ResManager.loadResFormat("是否删除%1", "AddDimmaterulePlugin_100", "epm-eb-formplugin", tableName), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // On Yes the tab is closed first, which rebuilds the priority order and the control, and
        // then its fields are cleared.
        if ("Yes".equals(evt.getResultValue())) {
            closeTab(callBackId);
            setTabPageValueNull(callBackId);
        }
    }

    /**
     * Clears every field suffixed with the tab's number: metric, the four bill-type combos with
     * their text and ext fields (period has neither), the user-defined combos and texts, the
     * auxiliary combos, and condition rows from 10+n up to 90+n. Dropping addqfN makes the next
     * added row start at 10+n. With fewer than three tabs left the add-tab panel is shown again.
     */
    private void setTabPageValueNull(String callBackId) {
        if (getTaskTabManager().getTabs().size() < 3) {
            getView().setVisible(true, new String[]{"flexpanelap7"});
        }
        String num = callBackId.substring(callBackId.length() - 1);
        getModel().setValue("metriccombo" + num, null);
        for (String s : COMBOList) {

            getModel().setValue(s + num, null);
            if (!"periodcombo".equals(s)) {
                String key = s.substring(0, s.length() - 5);
                getModel().setValue(key + "text" + num, null);
                getModel().setValue(key + "comboext" + num, null);
            }
        }
        for (String s : SYSCOMBOList) {
            getModel().setValue(s + num, null);
            String key = s.substring(0, s.length() - 5);
            getModel().setValue(key + "text" + num, null);

        }
        for (String s : SYSCOMBOListExt) {
            getModel().setValue(s + num, null);

        }
        int j = Integer.parseInt(num);
        for (int i = 10 + j; i < 100 + j; i += 10) {
            setQfilterValueNull(i);
        }
        getPageCache().remove("addqf"+num);
    }

    /**
     * Closes one extra tab and reorders the priority list by swapping the closed key step by step
     * to the end, then renames the remaining tabs after their new positions. Example: order
     * tabpage1, tabpage2, tabpage3 and closing tabpage1 gives tabpage2, tabpage3, tabpage1, so
     * tabpage2 takes the first caption and tabpage3 the second.
     */
    private void closeTab(String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        TabManager taskTabManager = getTaskTabManager();
        taskTabManager.releaseTabByKey(key);
        // The client closes the page while the manager has already dropped the tab.
        getView().executeClientCommand("closeTab", key);
        String priority_p = getPageCache().get("priority_p");
        String[] tabKey;
        if (priority_p != null) {
            tabKey = (String[]) SerializationUtils.deSerializeFromBase64(priority_p);
        } else {
            tabKey = tabKeys;
        }
        int i = 0;
        while (i < tabKey.length) {
            if (key.equals(tabKey[i])) {
                break;
            } else {
                i++;
            }
        }
        for (int j = i; j < tabKey.length - 1; j++) {
            String change = tabKey[j];
            tabKey[j] = tabKey[j + 1];
            tabKey[j + 1] = change;
        }
        List<TabInfo> tabs = taskTabManager.getTabs();
        for (TabInfo tabInfo : tabs) {
            String infoTabKey = tabInfo.getTabKey();
            for (int k = 0; k < tabKey.length; k++) {
                if (tabKey[k].equals(infoTabKey)) {
                    tabInfo.setTabName(getTabeName()[k]);
                }
            }
        }
        // With no tabs left the order falls back to the static tabKeys.
        if (taskTabManager.getTabs().size() == 0) {
            tabKey = tabKeys;
        }
        getPageCache().put("priority_p", SerializationUtils.serializeToBase64(tabKey));
        // The manager must be cached before creatTablePage, which reads it back from the page
        // cache.
        cacheTaskTabManager();
        creatTablePage(tabKey);
    }

    /**
     * Rebuilds the whole tab control: the pages currently in the control under the default
     * caption, then every tab the TabManager holds, adding tabKey first when it is missing. The
     * added pages are made closable, and the manager is cached at the end so the added tab is
     * kept.
     */
    public void loadTablePage(String tabKey, String tableName) {
        TabAp tabap = new TabAp();
        tabap.setKey("tabap");
        tabap.setName(new LocaleString("tabap"));
        tabap.setGrow(1);
        Tab reporttab = (Tab) this.getControl("tabap");
        setDefaultMaterull(reporttab, tabap);
        TabManager tabManager = getTaskTabManager();
        TabInfo tabInfo = tabManager.searchTab(tabKey);
        if (tabInfo == null) {
            tabInfo = new TabInfo(tabKey, tableName);
            tabManager.addTabInfo(tabInfo);
        }
        List<String> keys = new ArrayList<>(16);
        Iterator<TabInfo> it = tabManager.iterator();
        while (it.hasNext()) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, String> map = new HashMap<>(16);
        map.put(tabKey, tableName);
        // Records the last loaded tab key and its caption under tabPage.
        this.getView().getPageCache().put("tabPage", SerializationUtils.serializeToBase64(map));
        // The metadata object produces the control description; a loading tip is added before it
        // replaces tabap on the client.
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin"));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata("tabap", features);
        Map<String, Object> closeMap = new HashMap<>(16);
        closeMap.put("closable", true);
        keys.forEach(key -> this.getView().updateControlMetadata(key, closeMap));
        cacheTaskTabManager();
    }


    /**
     * Adds the next extra tab. Its key is the priority list entry at the index equal to the number
     * of open tabs, and its caption the caption at that index. Example: no open tabs and no cached
     * order take tabKeys, so with the default order tabpage1 opens under the first caption with
     * priority 3 in combofield1. Empty places of a partial list are filled with unused keys.
     */
    private void showtab() {
        String tableName = null;
        String priority_p = getPageCache().get("priority_p");
        String[] prioritylist = new String[3];
        TabManager taskTabManager = getTaskTabManager();
        int size = taskTabManager.getTabs().size();
        if (priority_p != null) {
            prioritylist = (String[]) SerializationUtils.deSerializeFromBase64(priority_p);
        } else if (size <= 0) {
            prioritylist = tabKeys;
        } else {
            int i = 0;
            for (TabInfo tabInfo : taskTabManager.getTabs()) {
                prioritylist[i] = tabInfo.getTabKey();
                i++;
            }
        }
        // Adding the third tab hides the add-tab panel.
        if (size == 2) {
            this.getView().setVisible(false, new String[]{"flexpanelap7"});
        }
        // Local list of keys not yet in the priority list; it shadows the static tabKeys.
        List<String> tabKeys = Lists.newArrayList("tabpage1", "tabpage2", "tabpage3");
        for (int i = 0; i < 3; i++) {
            if (tabKeys.contains(prioritylist[i])) {
                tabKeys.remove(prioritylist[i]);
            }
        }
        int v = 0;
        for (int i = 0; i < 3; i++) {
            if (prioritylist[i] == null) {
                prioritylist[i] = tabKeys.get(v);
                v++;
            }
        }
        String tabKey = prioritylist[size];
        for (int i = 0; i < prioritylist.length; i++) {
            if (tabKey.equals(prioritylist[i])) {
                tableName = getTabeName()[i];
            }

        }
        int i = Integer.parseInt(tabKey.substring(tabKey.length() - 1));
        // A new tab starts with priority 3 in its combofield; chenckPriority later requires
        // distinct values.
        getModel().setValue("combofield" + i, "3");

        getView().getPageCache().put("priority_p", SerializationUtils.serializeToBase64(prioritylist));
        this.getView().setVisible(true, new String[]{"flex" + i});
        // Hides the panel of the tab numbered one lower; for tabpage1 that is flex0, the default
        // panel.
        getView().setVisible(false, new String[]{"flex" + (i - 1)});
        TabAp tabap = new TabAp();
        tabap.setKey("tabap");
        tabap.setName(new LocaleString("tabap"));
        tabap.setGrow(1);
        Tab reporttab = (Tab) this.getControl("tabap");
        setDefaultMaterull(reporttab, tabap);
        TabManager tabManager = getTaskTabManager();
        TabInfo tabInfo = tabManager.searchTab(tabKey);
        if (tabInfo == null) {
            tabInfo = new TabInfo(tabKey, tableName);
            tabManager.addTabInfo(tabInfo);
        }
        // Selects the new tab in both the manager and the control so getCurrentTabKey(true) and
        // the client agree.
        tabManager.setSelectTabInfo(tabKey);
        reporttab.activeTab(tabKey);
        List<String> keys = new ArrayList<>(16);
        Iterator<TabInfo> it = tabManager.iterator();
        while (it.hasNext()) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin"));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata("tabap", features);
        Map<String, Object> closeMap = new HashMap<>(16);
        closeMap.put("closable", true);
        keys.forEach(key -> this.getView().updateControlMetadata(key, closeMap));
        cacheTaskTabManager();
    }

    /**
     * After a close, rebuilds the control from the TabManager and activates the default tab when
     * none remain, otherwise the key at position size minus one of the reordered priority list.
     */
    private void creatTablePage(String[] tabKey) {
        TabAp tabap = new TabAp();
        tabap.setKey("tabap");
        tabap.setName(new LocaleString("tabap"));
        tabap.setGrow(1);
        Tab reporttab = (Tab) this.getControl("tabap");
        setDefaultMaterull(reporttab, tabap);
        TabManager tabManager = getTaskTabManager();
        List<String> keys = new ArrayList<>(16);
        Iterator<TabInfo> it = tabManager.iterator();
        while (it.hasNext()) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        if (tabManager.getTabs().size() == 0) {
            reporttab.activeTab("tabpageap");
            tabManager.setSelectTabInfo("tabpageap");
        } else {
            reporttab.activeTab(tabKey[tabManager.getTabs().size() - 1]);
            tabManager.setSelectTabInfo(tabKey[tabManager.getTabs().size() - 1]);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin"));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata("tabap", features);
        Map<String, Object> closeMap = new HashMap<>(16);
        closeMap.put("closable", true);
        keys.forEach(key -> this.getView().updateControlMetadata(key, closeMap));
        cacheTaskTabManager();
    }

    /**
     * Copies each page the Tab control holds now into the new metadata under the default caption;
     * callers append the extra tabs after these.
     */
    private void setDefaultMaterull(Tab reporttab, TabAp tabap) {
        List<Control> items = reporttab.getItems();
        for (Control control : items) {
            TabPageAp page1 = new TabPageAp();
            page1.setKey(control.getKey());
            page1.setName(new LocaleString(ResManager.loadKDString("默认匹配规则", "AddDimmaterule_17", "epm-eb-formplugin")));
            tabap.getItems().add(page1);
        }
    }

    /**
     * cacheTaskTabManager writes back whatever the field holds, so a caller that changes the
     * returned manager must not call this again before caching, or the fresh copy replaces the
     * changed one. An empty cache yields a new, empty manager.
     */
    public TabManager getTaskTabManager() {
        String str = this.getPageCache().get(TASKTAB_MANAGER_CACHEKEY);
        if (StringUtils.isNotEmpty(str)) {
            taskTabManager = (TabManager) ObjectSerialUtil.deSerializedBytes(str);
        } else {
            taskTabManager = new TabManager();
        }
        return taskTabManager;
    }

    /**
     * Writes nothing until getTaskTabManager has set the field at least once in this request.
     */
    protected void cacheTaskTabManager() {
        if (taskTabManager != null) {
            this.getPageCache().put(TASKTAB_MANAGER_CACHEKEY, ObjectSerialUtil.toByteSerialized(taskTabManager));
        }
    }

    /**
     * Checks the default-tab fields: for each auxiliary combo with a value, the matching mapping
     * lookup, the key minus its eight-character comboext plus text, must have one too. Example:
     * orgcomboext set and orgtext empty returns false; tab copies are not examined.
     */
    private boolean checkUseMapping() {
        List<String> COMBOList = Lists.newArrayList("changetypecomboext", "orgcomboext", "accountcomboext", "currencycomboext", "userdefined1comboext", "userdefined2comboext", "userdefined3comboext", "userdefined4comboext", "userdefined5comboext", "userdefined6comboext");
        for (String value : COMBOList) {
            String subValue = value.substring(0, value.length() - 8);
            Object ext = getModel().getValue(value);
            Object text = getModel().getValue(subValue + "text");
            String ext_s = "";
            String text_s = "";
            if (ext != null) {
                ext_s = ext.toString();
            }
            if (text != null) {
                text_s = text.toString();
            }
            if (!ext_s.isEmpty() && text_s.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Long getModelId() {
        long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    /**
     * Checks run in order, required fields, tab priorities, then conditions, and only the first
     * message of the first failing check is shown. getQFilter also writes the built filters to the
     * page cache, where initSubEntryentity reads them later, so it must run before any sub-entry
     * is filled.
     */
    private void saveData(String data) {
        this.getModel().updateCache();
        List<String> list = new ArrayList<>(16);
        if (!chenckMustFile(list)) {
            this.getView().showErrorNotification(list.get(0));
            return;
        }
        list.clear();
        if (!chenckPriority(list)) {
            this.getView().showErrorNotification(list.get(0));
            return;
        }
        list.clear();
        if (!getQFilter(list)) {
            this.getView().showErrorNotification(list.get(0));
            return;
        }
        long modelId = getModelId();
        long bussmodelId = getBussModelId();
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "AddDimmaterule_0", "epm-eb-formplugin"));
            return;
        } else {
            String entrySubId = (String) PluginUtils.getCustomParams(this.getView(), "ENTRY_SUB_ID");
            DynamicObject dot;
            // An existing rule is found by model and by a sub-entry with the same business model;
            // otherwise a new rule object is created and later saved by checkAfter.
            if (QueryServiceHelper.exists("eb_dimmaterule", new QFilter[]{new QFilter("model", "=", modelId).and("entryentity.subentryentity.bussmodel", "=", bussmodelId)})) {
                DynamicObject query = QueryServiceHelper.queryOne("eb_dimmaterule", "id", new QFilter[]{new QFilter("model", "=", modelId)
                        .and("eb_dimmaterule.entryentity.subentryentity.bussmodel", "=", bussmodelId)});
                dot = BusinessDataServiceHelper.loadSingle(query.get("id"), "eb_dimmaterule");
            } else {
                dot = BusinessDataServiceHelper.newDynamicObject("eb_dimmaterule");
            }
            DynamicObjectCollection doc = dot.getDynamicObjectCollection("entryentity");
            DynamicObject docs = null;
            // The application row is found by comparing the chosen application with equals; if
            // several match, the last one wins.
            for (DynamicObject dynamicObject : doc) {
               if( this.getModel().getValue("showapplication").equals(dynamicObject.get("application"))){
                   docs = dynamicObject;
               }
            }
            // New application row: name1 becomes the parent name and name of the eb_structofbill
            // record whose number is the application's, joined by a dot. One sub-entry is added
            // per open tab plus one for the default, and the rule is saved straight away, before
            // the date check further down.
            if (docs == null) {
                docs = doc.addNew();
                DynamicObject applicationDynamic = (DynamicObject) this.getModel().getValue("showapplication");
                String applicationNumber = applicationDynamic.getString("number");
                DynamicObject yunDynamic = QueryServiceHelper.queryOne("eb_structofbill","parent.name,name",new QFilter[]{new QFilter("number","=",applicationNumber)});
                String parentName = yunDynamic.getString("parent.name");
                String Name = yunDynamic.getString("name");
                docs.set("name1",parentName + "." + Name);
                docs.set("application", getModel( ).getValue("showapplication"));
                DynamicObjectCollection subentry = docs.getDynamicObjectCollection("subentryentity");
                TabManager taskTabManager = getTaskTabManager();
                List<TabInfo> tabs = taskTabManager.getTabs();
                for (TabInfo tabInfo : tabs) {
                    DynamicObject dynamicObject = subentry.addNew();
                    initSubEntryentity(dynamicObject, tabInfo.getTabKey());
                }
                DynamicObject dynamicObject = subentry.addNew();
                checkAfter(dynamicObject, dot, data);
                return;
            }else {
                boolean state = true;
					// An existing row with an empty name1 gets it filled the same way.
					if (docs.get("name1") == null  || "".equals(docs.get("name1"))){
                        DynamicObject applicationDynamic = (DynamicObject) this.getModel().getValue("showapplication");
                        String applicationNumber = applicationDynamic.getString("number");
                        DynamicObject yunDynamic = QueryServiceHelper.queryOne("eb_structofbill","parent.name,name",new QFilter[]{new QFilter("number","=",applicationNumber)});
                        String parentName = yunDynamic.getString("parent.name");
                        String Name = yunDynamic.getString("name");
                        docs.set("name1",parentName + "." + Name);
                    }
            }
            BaseShowParameter showParameter = (BaseShowParameter) getView().getFormShowParameter();
            BillOperationStatus status = showParameter.getBillStatus();
            // Outside edit mode the parent page id is kept in the page cache.
            if (!BillOperationStatus.EDIT.equals(status)) {
                getPageCache().put("ParentPageId", showParameter.getParentPageId());
            }
            DynamicObjectCollection docssub = docs.getDynamicObjectCollection("subentryentity");
            // An application row with no sub-entries returns here without saving.
            if(docssub.size()==0){
                return;
            }
            DynamicObjectCollection subentryentity = null;
            DynamicObject subDoc1 = null;
            boolean state = true;
            // Date overlap check; after it passes, the end dates it shortened are copied onto the
            // matching sub-entries of the rule about to be saved.
            if (!valiteTime()) {
                state = false;
            } else {
                state = true;
            }
            if (!state) {
                return;
            }
            for (DynamicObject existSub : docssub) {
                Date truncated = truncatedInvalidtimes.get(existSub.getPkValue());
                if (truncated != null) {
                    existSub.set("invalidtime", truncated);
                }
            }
            log.info("savedimmaterule" + status);
            subentryentity = docs.getDynamicObjectCollection("subentryentity");


            // New rule: sub-entries for the open tabs and the default are appended, all sharing
            // the number from shownumber.
            if (BillOperationStatus.ADDNEW.equals(status)) {
                TabManager taskTabManager = getTaskTabManager();
                List<TabInfo> tabs = taskTabManager.getTabs();
                for (TabInfo tabInfo : tabs) {
                    subDoc1 = subentryentity.addNew();
                    initSubEntryentity(subDoc1, tabInfo.getTabKey());
                }
                subDoc1 = subentryentity.addNew();
                checkAfter(subDoc1, dot, data);
                return;
            }
            // Edit: sub-entries with this number are indexed by the tab key in their priority,
            // empty meaning the default. Open tabs update their sub-entry or get a new one,
            // sub-entries of closed tabs are removed, and the default sub-entry is filled and
            // saved through checkAfter; without a default sub-entry nothing is saved.
            if (BillOperationStatus.EDIT.equals(status)) {
                String number = (String) PluginUtils.getCustomParams(this.getView(), "number");
                TabManager taskTabManager = getTaskTabManager();
                List<TabInfo> tabs = taskTabManager.getTabs();
                Map<String, DynamicObject> tabkeys = new HashMap<>(16);
                String priority = "";
                for (DynamicObject dynamicObject : docssub) {
                    if (dynamicObject.getString("number").equals(number)){
                        priority = dynamicObject.getString("priority");
                        if (StringUtil.isEmptyString(priority)) {
                            priority = "0tabpageap";
                        }
                        tabkeys.put(priority.substring(1), dynamicObject);
                    }
                }
                for (TabInfo tabInfo : tabs) {
                    if (!tabkeys.containsKey(tabInfo.getTabKey())) {
                        subDoc1 = subentryentity.addNew();
                        initSubEntryentity(subDoc1, tabInfo.getTabKey());
                    } else {
                        subDoc1 = tabkeys.get(tabInfo.getTabKey());
                        initSubEntryentity(subDoc1, tabInfo.getTabKey());
                    }
                }

                List<String> openTabKeys = new ArrayList<>(16);
                for (TabInfo tabInfo : tabs) {
                    openTabKeys.add(tabInfo.getTabKey());
                }
                openTabKeys.add("tabpageap");
                for (Map.Entry<String, DynamicObject> mapEntry : tabkeys.entrySet()) {
                    if (!openTabKeys.contains(mapEntry.getKey())){
                        subentryentity.remove(mapEntry.getValue());
                    }
                }
                if (tabkeys.get("tabpageap") != null) {
                    checkAfter(tabkeys.get("tabpageap"), dot, data);
                }
            }

        }

    }

    /**
     * Each open tab needs a priority in combofieldN and no two may share one. Example: tab 1 and
     * tab 2 both at 3 fails with the duplicate message. Stops at the first failure.
     */
    public boolean chenckPriority(List<String> message) {
        List<String> list = new ArrayList<>(16);
        TabManager taskTabManager = getTaskTabManager();
        for (TabInfo tabInfo : taskTabManager.getTabs()) {
            String infoTabKey = tabInfo.getTabKey();
            String num = infoTabKey.substring(infoTabKey.length() - 1);
            Object value = getModel().getValue("combofield" + num);
            if (value == null) {
                message.add(ResManager.loadResFormat("%1未设置优先级。", "AddDimmaterule_27", "epm-eb-formplugin", tabInfo.getTabName()));
                return false;
            }
            if (list.contains(value.toString())) {
                message.add(ResManager.loadKDString("存在相同的优先级，请调整。", "AddDimmaterule_26", "epm-eb-formplugin"));
                return false;
            }
            list.add(value.toString());
        }
        return true;
    }

    /**
     * Default tab: org, account, period and currency combos are required, plus the metric when
     * CommonUtils reports a business model. The open tabs are then checked by the same rules up to
     * the first that fails. saveData shows the first message, so a default-tab gap is reported
     * before a tab gap.
     */
    private boolean chenckMustFile(List<String> list) {
        Boolean state = true;
        Object orgcombo = getModel().getValue("orgcombo");
        Object accountcombo = getModel().getValue("accountcombo");
        Object periodcombo = getModel().getValue("periodcombo");
        Object currencycombo = getModel().getValue("currencycombo");
        Object metriccombo = this.getModel().getValue("metriccombo");
        if (orgcombo == null || accountcombo == null || periodcombo == null || currencycombo == null) {
            list.add(ResManager.loadKDString("默认匹配规则请填写必录项", "AddDimmaterule_21", "epm-eb-formplugin"));
            state = false;
        }
        if (CommonUtils.hasBusinessModel(getModelId()) && metriccombo == null) {
            list.add(ResManager.loadKDString("默认匹配规则请填写必录项", "AddDimmaterule_21", "epm-eb-formplugin"));
            state = false;
        }
        TabManager taskTabManager = getTaskTabManager();
        for (TabInfo tabInfo : taskTabManager.getTabs()) {
            String infoTabKey = tabInfo.getTabKey();
            int i = Integer.parseInt(infoTabKey.substring(infoTabKey.length() - 1));
            Object orgcombo_p = getModel().getValue("orgcombo" + i);
            Object accountcombo_p = getModel().getValue("accountcombo" + i);
            Object periodcombo_p = getModel().getValue("periodcombo" + i);
            Object currencycombo_p = getModel().getValue("currencycombo" + i);
            Object metriccombo_p = this.getModel().getValue("metriccombo" + i);
            if (orgcombo_p == null || accountcombo_p == null || periodcombo_p == null || currencycombo_p == null) {
                state = false;
                list.add(ResManager.loadResFormat("%1请填写必录项", "AddDimmaterule_23", "epm-eb-formplugin", tabInfo.getTabName()));
                break;
            }
            if (CommonUtils.hasBusinessModel(getModelId()) && metriccombo_p == null) {
                state = false;
                list.add(ResManager.loadResFormat("%1请填写必录项", "AddDimmaterule_23", "epm-eb-formplugin", tabInfo.getTabName()));
                break;
            }
        }
        return state;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

    }

    /**
     * Fills the default sub-entry, sets the model on the rule and saves it. A non-null data
     * returns success to the parent; null instead copies the parentid custom parameter into the
     * parent page id. The form closes in both cases.
     */
    private void checkAfter(DynamicObject subDoc1, DynamicObject dot, String data) {
        initSubEntryentity(subDoc1, "tabpageap");
        this.setInvalidtime(subDoc1);
        saveMainData(dot);
        SaveServiceHelper.save(new DynamicObject[]{dot});
        this.getModel().setDataChanged(false);
        if (data != null) {
            this.getView().returnDataToParent("success");
            this.getView().setReturnData("successs");
            getView().close();
        } else {
            this.getView().getFormShowParameter().setParentPageId((String) this.getView().getFormShowParameter().getCustomParam("parentid"));
            getView().close();
        }

    }

    /**
     * Moves the chosen end date to 23:59:59 of the same day and writes it back to showinvalidtime
     * as well as to the sub-entry, so form and record agree. No end date leaves the sub-entry as
     * initSubEntryentity set it.
     */
    private void setInvalidtime(DynamicObject subDoc1) {
        Calendar endTime = Calendar.getInstance();
        Date showinvalidtime_model =(Date) getModel().getValue("showinvalidtime");
        if (showinvalidtime_model != null) {
            endTime.setTime(showinvalidtime_model);
            endTime.set(Calendar.HOUR_OF_DAY, 23);
            endTime.set(Calendar.MINUTE, 59);
            endTime.set(Calendar.SECOND, 59);
            this.getModel().setValue("showinvalidtime", endTime.getTime());
            subDoc1.set("invalidtime", this.getModel().getValue("showinvalidtime"));
        } else {
            return;
        }
    }

    /**
     * 给维度规则子表赋初值
     *
     * @param subDoc
     * @param key
     */
    private void initSubEntryentity(DynamicObject subDoc, String key) {
        String num = "";
        IDataModel datamodel = this.getModel();
        // Priority is the tab's combofield digit followed by its key, such as 2tabpage3, and the
        // default tab gets 0tabpageap; backFillValue and saveData split it again at the first
        // character.
        if (!"tabpageap".equals(key)) {
            num = key.substring(key.length() - 1);
            subDoc.set("priority", datamodel.getValue("combofield" + num) + key);
        } else {
            subDoc.set("priority", "0" + key);
        }

        // serqfilter receives the whole serialized map covering every tab's rows, while qfilter
        // gets only this tab's filter text cached by getQFilter or setDefaultQFilter.
        subDoc.set("serqfilter", this.getPageCache().get("qFilterSer"));
        subDoc.set("qfilter", this.getPageCache().get(key));

        subDoc.set("bill", datamodel.getValue("showbill"));
        subDoc.set("bussmodel", datamodel.getValue("showbussmodel"));
        subDoc.set("number", datamodel.getValue("shownumber"));
        subDoc.set("effectivetime", datamodel.getValue("showeffectivetime"));
        // An end date becomes 23:59:59 of its day, as in setInvalidtime.
        if (datamodel.getValue("showinvalidtime") instanceof Date) {
            Calendar endTime = Calendar.getInstance();
            endTime.setTime((Date) datamodel.getValue("showinvalidtime"));
            endTime.set(Calendar.HOUR_OF_DAY, 23);
            endTime.set(Calendar.MINUTE, 59);
            endTime.set(Calendar.SECOND, 59);
            subDoc.set("invalidtime", endTime.getTime());
        } else {
            subDoc.set("invalidtime", datamodel.getValue("showinvalidtime"));
        }
        subDoc.set("discription", datamodel.getValue("showdiscription"));
        subDoc.set("entryfield", datamodel.getValue("orgcombo" + num));
        subDoc.set("accountfield", datamodel.getValue("accountcombo" + num));
        subDoc.set("yearfield", datamodel.getValue("periodcombo" + num));
        subDoc.set("currencyfield", datamodel.getValue("currencycombo" + num));
        subDoc.set("metricfield",datamodel.getValue("metriccombo" + num));
        // Slot dimension ids come from the map showflex cached; a slot combo holding an empty
        // string stores no field and dimension id 0.
        Map<String, Long> userDefinedDims = getUserDefinedDims();
        log.info("savesubentry" + StringUtils.join(userDefinedDims.keySet(), ",") + ":" + StringUtils.join(userDefinedDims.values(), ","));
        for (int i = 1; i <= 6; i++) {
            if ("".equals(getModel().getValue("userdefined" + i + "combo" + num))) {
                subDoc.set("userdefined" + i + "field",null);
                subDoc.set("userdefineddimid"+i,0l);
            } else {
                subDoc.set("userdefined" + i + "field", datamodel.getValue("userdefined" + i + "combo" + num));
                subDoc.set("userdefineddimid"+i,userDefinedDims.get("userdefineddimid"+i));
            }
        }
        // The auxiliary and mapping fields below store null for an empty-string value and
        // otherwise the form value as it is.
        if ("".equals(getModel().getValue("orgcomboext" + num))){
            subDoc.set("entryfieldext",null);
        }else {
            subDoc.set("entryfieldext",datamodel.getValue("orgcomboext" + num));
        }
        if("".equals(getModel().getValue("changetypecombo"+num))){
            subDoc.set("changetypefield",null);
        }else{
            subDoc.set("changetypefield",datamodel.getValue("changetypecombo" + num));
        }
        if("".equals(getModel().getValue("changetypecomboext"+num))){
            subDoc.set("changetypefieldext",null);
        }else{
            subDoc.set("changetypefieldext",datamodel.getValue("changetypecomboext" + num));
        }
        if("".equals(getModel().getValue("accountcomboext"+num))){
            subDoc.set("accountfieldext",null);
        }else{
            subDoc.set("accountfieldext",datamodel.getValue("accountcomboext" + num));
        }
        if("".equals(getModel().getValue("currencycomboext"+num))){
            subDoc.set("currencyfieldext",null);
        }else{
            subDoc.set("currencyfieldext",datamodel.getValue("currencycomboext" + num));
        }
        for(int i =1;i <= 6; i++){
            if("".equals(getModel().getValue("userdefined"+ i +"comboext"+num))){
                subDoc.set("userdefined"+ i +"fieldext",null);
            }else {
                subDoc.set("userdefined"+ i +"fieldext",datamodel.getValue("userdefined"+ i +"comboext"+num));
            }
        }

        if("".equals(getModel().getValue("orgtext"+num))){
            subDoc.set("entrydimsionmap",null);
        }else {
            subDoc.set("entrydimsionmap",datamodel.getValue("orgtext" + num));
        }
        if("".equals(getModel().getValue("changetypetext"+num))){
            subDoc.set("changetypedimsionmap",null);
        }else{
            subDoc.set("changetypedimsionmap",datamodel.getValue("changetypetext" + num));
        }
        if("".equals(getModel().getValue("accounttext"+num))){
            subDoc.set("accountdimsionmap",null);
        }else{
            subDoc.set("accountdimsionmap",datamodel.getValue("accounttext" + num));
        }
        if("".equals(getModel().getValue("currencytext"+num))){
            subDoc.set("currencydimsionmap",null);
        }else{
            subDoc.set("currencydimsionmap",datamodel.getValue("currencytext" + num));
        }
        for(int i =1;i <= 6; i++){
            if("".equals(getModel().getValue("userdefined"+ i +"text"+num))){
                subDoc.set("userdefined"+ i +"dimsionmap",null);
            }else{
                subDoc.set("userdefined"+ i +"dimsionmap",datamodel.getValue("userdefined"+ i +"text"+num));
            }
        }
    }

    private void saveMainData(DynamicObject dot) {
        dot.set("model", this.getModelId());
    }

    /**
     * Builds and checks the filters of all tabs, the default first; a default failure ends the
     * method. For tab j the rows from 10+j up to its counter are joined, each giving before-mark,
     * field, operator, value, after-mark and conjunction. Example: codes 2, field a.b, 1, value 5,
     * 2, 2 give (a.b = 5) AND.
     */
    public boolean getQFilter(List<String> list) {
        TabManager taskTabManager = getTaskTabManager();
        List<TabInfo> tabs = taskTabManager.getTabs();
        boolean state = true;
        if (tabs.size() == 0) {
            state = setDefaultQFilter(list);
        } else {
            if (!setDefaultQFilter(list)) {
                return false;
            }
            String qFilterSer = getPageCache().get("qFilterSer");
            Map<String, Map<String, String>> map;
            if (qFilterSer == null) {
                map = new HashMap<>(16);
            } else {
                map = (Map<String, Map<String, String>>) SerializationUtils.deSerializeFromBase64(qFilterSer);
            }
            for (TabInfo tabInfo : tabs) {
                String tabKey = tabInfo.getTabKey();
                Map<String, String> qfilterMessage = map.get(tabKey + "Qf");
                if (qfilterMessage == null) {
                    qfilterMessage = new HashMap<>(16);
                }
                // The counter addqfj holds the last row number, so tab 2 with counter 32 reads
                // rows 12, 22 and 32; a tab without a counter reads no rows.
                int j = Integer.parseInt(tabKey.substring(tabKey.length() - 1));
                String addqf = this.getPageCache().get("addqf" + j);
                int num = 0;
                if(addqf != null){
                    num = Integer.parseInt(addqf);
                }
                int k = 0;
                StringBuilder qFilter = new StringBuilder();
                StringBuilder qFilter_old = new StringBuilder();
                for (int i = 10 + j; i <= num; i += 10) {
                    Object filedqf1 = getModel().getValue("filedqf" + i);
                    Object valueqf1 = getModel().getValue("valueqf" + i);
                    if(valueqf1 == null){
                        valueqf1 = " ";
                    }
                    String filedqf = "";
                    String s = "";
                    // Two field forms are built. filedqf drops the model. prefix and turns
                    // entries.assgrp.N or entries.assgrp.N.x into entries.assgrp.AN, and is used
                    // only for the QFilter.of syntax check. filedqf1 drops just the prefix and is
                    // what is cached and saved. Example: model.entries.assgrp.3.number is checked
                    // as entries.assgrp.A3 and saved as entries.assgrp.3.number. A non-numeric N
                    // is logged and left as it is.
                    if (filedqf1 != null && filedqf1.toString().startsWith("model.")) {
                        s = filedqf1.toString().substring(6);
                        filedqf = s;
                        String substring = "";
                        if (filedqf.contains(".")) {
                            String head = filedqf.substring(0, filedqf.lastIndexOf("."));
                            if (filedqf.startsWith("entries.assgrp.")) {
                                substring = filedqf.substring(15);
                                if (substring.contains(".")) {
                                    substring = substring.substring(0, substring.lastIndexOf("."));
                                    head = "entries.assgrp";
                                } else {
                                    substring = filedqf.substring(filedqf.lastIndexOf(".")+1);
                                }
                            }
                            if ("entries.assgrp".equals(head)) {
                                try {
                                    Integer.parseInt(substring);
                                    filedqf = head + "." + "A" + substring;
                                } catch (Exception ex) {
                                    log.error(ex);
                                }

                            }
                        }
                    } else if (filedqf1 != null) {
                        filedqf = filedqf1.toString();
                    }
                    putQFilterMessage(qfilterMessage, i);
                    String centerMark = getCenterMark(this.getModel().getValue("center" + i));
                    // in and not in wrap the value in parentheses: code 11 with value 1,2 gives in
                    // ( 1,2).
                    if ("in".equals(centerMark) || " not in".equals(centerMark)) {
                        centerMark = centerMark + " (";
                        valueqf1 = valueqf1 + ")";
                    }
                    if(filedqf1 == null){
                        filedqf1 = "";
                    }else {
                        String filedqf1Str = filedqf1.toString();
                        if(filedqf1Str.startsWith("model.") && filedqf1Str.length() > 6){
                            filedqf1 = filedqf1Str.substring(6);
                        }
                    }
                    qFilter.append(getBeforeMark(getModel().getValue("before" + i))).append(filedqf).append(" ").append(centerMark).append(" ").append(valueqf1)
                            .append(getAfterMark(getModel().getValue("after" + i))).append(" ").append(getContain(getModel().getValue("containqf" + i))).append(" ");
                    qFilter_old.append(getBeforeMark(getModel().getValue("before" + i))).append(filedqf1).append(" ").append(centerMark).append(" ").append(valueqf1)
                            .append(getAfterMark(getModel().getValue("after" + i))).append(" ").append(getContain(getModel().getValue("containqf" + i))).append(" ");
                    k++;
                }
                // QFilter.of throws on text it cannot parse, which becomes an error naming this
                // tab. When the tab has no counter the check is skipped, yet num 0 and the caption
                // are still stored; sortDocs and backFillQfilter read these back.
                try {
                    if(addqf != null){
                        QFilter.of(qFilter.toString());
                        getView().getPageCache().put(tabKey,qFilter_old.toString());
                    }
                    qfilterMessage.put("num", k + "");
                    qfilterMessage.put("name", tabInfo.getTabName());
                    map.put(tabKey + "Qf", qfilterMessage);
                    this.getPageCache().put("qFilterSer", SerializationUtils.serializeToBase64(map));
                } catch (Exception ex) {
                    log.error(ex);
                    list.add(ResManager.loadResFormat("%1条件有误，请检查", "AddDimmaterule_15", "epm-eb-formplugin", tabInfo.getTabName()));
                    state = false;
                }

            }
        }
        return state;
    }

    /**
     * Default-tab form of the same build: rows 1 up to the count in addqf. A count of 0, or none,
     * writes nothing and passes. On success the text is cached under tabpageap and the row values
     * under tabpageapQf, without a name entry.
     */
    private boolean setDefaultQFilter(List<String> list) {
        String addqf = this.getPageCache().get("addqf");
        if (addqf == null) {
            addqf = "0";
        }
        String qFilterSer = getPageCache().get("qFilterSer");
        Map<String, Map<String, String>> map;
        if (qFilterSer == null) {
            map = new HashMap<>(16);
        } else {
            map = (Map<String, Map<String, String>>) SerializationUtils.deSerializeFromBase64(qFilterSer);
        }
        boolean state = true;
        int i = Integer.parseInt(addqf);
        Map<String, String> qfilterMessage = map.get("tabpageapQf");
        if (qfilterMessage == null) {
            qfilterMessage = new HashMap<>(16);
        }
        StringBuilder qFilter = new StringBuilder();
        StringBuilder qFilter_old = new StringBuilder();
        int k = 0;
        if (i != 0) {
            for (int j = 1; j <= i; j++) {
                Object filedqf1 = getModel().getValue("filedqf" + j);
                Object valueqf1 = getModel().getValue("valueqf" + j);
                if(valueqf1 == null){
                    valueqf1 = " ";
                }
                String filedqf = "";
                String s = "";
                if (filedqf1 != null && filedqf1.toString().startsWith("model.")) {
                    s = filedqf1.toString().substring(6);
                    filedqf = s;
                    String substring = "";
                    if (filedqf.contains(".")) {
                        String head = filedqf.substring(0, filedqf.lastIndexOf("."));
                        if (filedqf.startsWith("entries.assgrp.")) {
                            substring = filedqf.substring(15);
                            if (substring.contains(".")) {
                                substring = substring.substring(0, substring.lastIndexOf("."));
                                head = "entries.assgrp";
                            } else {
                                substring = filedqf.substring(filedqf.lastIndexOf(".")+1);
                            }
                        }
                        if ("entries.assgrp".equals(head)) {
                            try {
                                Integer.parseInt(substring);
                                filedqf = head + "." + "A" + substring;
                            } catch (Exception ex) {
                                log.error(ex);
                            }

                        }
                    }

                } else if (filedqf1 != null) {
                    filedqf = filedqf1.toString();
                }
                putQFilterMessage(qfilterMessage, j);
                String centerMark = getCenterMark(this.getModel().getValue("center" + j));
                if ("in".equals(centerMark) || " not in".equals(centerMark)) {
                    // Here the opening parenthesis follows the operator without a space, as in in(
                    // 1,2).
                    centerMark = centerMark + "(";
                    valueqf1 = valueqf1 + ")";
                }
                if(filedqf1 == null){
                    filedqf1 = "";
                }else {
                    String filedqf1Str = filedqf1.toString();
                    if(filedqf1Str.startsWith("model.") && filedqf1Str.length() > 6){
                        filedqf1 = filedqf1Str.substring(6);
                    }
                }
                qFilter.append(getBeforeMark(getModel().getValue("before" + j))).append(filedqf).append(" ").append(centerMark).append(" ").append(valueqf1)
                        .append(getAfterMark(getModel().getValue("after" + j))).append(" ").append(getContain(getModel().getValue("containqf" + j))).append(" ");
                qFilter_old.append(getBeforeMark(getModel().getValue("before" + j))).append(filedqf1).append(" ").append(centerMark).append(" ").append(valueqf1)
                        .append(getAfterMark(getModel().getValue("after" + j))).append(" ").append(getContain(getModel().getValue("containqf" + j))).append(" ");
                k++;
            }
            try {
                QFilter.of(qFilter.toString());
                getView().getPageCache().put("tabpageap",qFilter_old.toString());
                qfilterMessage.put("num", k + "");

                map.put("tabpageapQf",qfilterMessage);
                this.getPageCache().put("qFilterSer", SerializationUtils.serializeToBase64(map));
            } catch (Exception ex) {
                log.error(ex);
                list.add(ResManager.loadKDString("默认匹配规则条件格式有误，请检查。", "AddDimmaterule_16", "epm-eb-formplugin"));
                state = false;
            }

        }
        return state;
    }

    /**
     * Stores the six parts of row j under keys ending in j, null as an empty string. The field is
     * kept with its model. prefix, matching the combo value it is later restored into.
     */
    private void putQFilterMessage(Map<String, String> qfilterMessage, int j) {
        Object before = getModel().getValue("before" + j);
        Object filedqf = getModel().getValue("filedqf" + j);
        Object center = getModel().getValue("center" + j);
        Object valueqf = getModel().getValue("valueqf" + j);
        Object after = getModel().getValue("after" + j);
        Object containqf = getModel().getValue("containqf" + j);
        if (before != null) {
            qfilterMessage.put("before" + j, getModel().getValue("before" + j).toString());
        } else {
            qfilterMessage.put("before" + j, "");
        }
        if (filedqf != null) {
            qfilterMessage.put("filedqf" + j, getModel().getValue("filedqf" + j) + "");
        } else {
            qfilterMessage.put("filedqf" + j, "");
        }
        if (center != null) {
            qfilterMessage.put("center" + j, getModel().getValue("center" + j).toString());
        } else {
            qfilterMessage.put("center" + j, "");
        }
        if (valueqf != null) {
            qfilterMessage.put("valueqf" + j, getModel().getValue("valueqf" + j).toString());
        } else {
            qfilterMessage.put("valueqf" + j, "");
        }
        if (after != null) {
            qfilterMessage.put("after" + j, getModel().getValue("after" + j).toString());
        } else {
            qfilterMessage.put("after" + j, "");
        }
        if (containqf != null) {
            qfilterMessage.put("containqf" + j, getModel().getValue("containqf" + j).toString());
        } else {
            qfilterMessage.put("containqf" + j, "");
        }

    }

    /**
     * Closing mark by combo code: 1 gives none, 2 to 5 one to four closing parentheses, 6 to 9 the
     * same followed by an exclamation mark. Other numbers give none; non-numeric text makes
     * parseInt throw.
     */
    public String getAfterMark(Object value) {
        if (value == null || StringUtil.isEmptyString(value.toString())) {
            return "";
        } else {
            int i = Integer.parseInt(value.toString());
            if (i == 1) {
                return "";
            } else if (i == 2) {
                return ")";
            } else if(i == 3){
                return "))";
            } else if(i == 4){
                return ")))";
            } else if(i == 5){
                return "))))";
            } else if(i == 6){
                return ")!";
            } else if(i == 7){
                return "))!";
            } else if(i == 8){
                return ")))!";
            } else if(i == 9){
                return "))))!";
            } else {
                return "";
            }
        }
    }

    /**
     * Operator by combo code 1 to 12; codes 10 and 12 carry a leading space. Other numbers give an
     * empty operator.
     */
    public String getCenterMark(Object value) {
        if (value == null || StringUtil.isEmptyString(value.toString())) {
            return "";
        } else {
            int i = Integer.parseInt(value.toString());
            if (i == 1) {
                return "=";
            } else if (i == 2) {
                return "!=";
            } else if(i == 3){
                return ">";
            } else if(i == 4){
                return "<";
            } else if(i == 5){
                return ">=";
            } else if(i == 6){
                return "<=";
            } else if(i == 7){
                return "is null";
            } else if(i == 8){
                return "is not null";
            } else if(i == 9){
                return "LIKE";
            } else if (i == 10) {
                return " NOT LIKE";
            } else if (i == 11) {
                return "in";
            } else if (i == 12) {
                return " not in";
            }else {
                return "";
            }
        }
    }

    /**
     * Conjunction written after a row: code 2 gives AND, 3 gives OR, anything else nothing.
     */
    public String getContain(Object value) {
        if (value == null || StringUtil.isEmptyString(value.toString())) {
            return "";
        } else {
            int i = Integer.parseInt(value.toString());
            if (i == 1) {
                return "";
            } else if (i == 2) {
                return "AND";
            } else if(i == 3){
                return "OR";
            }else {
                return "";
            }
        }
    }

    /**
     * Opening mark: 2 to 5 give one to four opening parentheses, 6 to 9 the same preceded by an
     * exclamation mark.
     */
    public String getBeforeMark(Object value) {
        if (value == null || StringUtil.isEmptyString(value.toString())) {
            return "";
        } else {
            int i = Integer.parseInt(value.toString());
            if (i == 1) {
                return "";
            } else if (i == 2) {
                return "(";
            } else if(i == 3){
                return "((";
            } else if(i == 4){
                return "(((";
            } else if(i == 5){
                return "((((";
            }else if(i == 6){
                return "!(";
            } else if(i == 7){
                return "!((";
            } else if(i == 8){
                return "!(((";
            } else if(i == 9){
                return "!((((";
            } else {
                return "";
            }
        }
    }

    /**
     * Any property change sets the change flag read by beforeClosed. Branch order matters: keys
     * ending in combo are default-tab combos, keys ending in comboext or comboextN are auxiliary
     * combos, and keys ending in combo plus the current tab number are that tab's combos; combos
     * of other tabs are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        getPageCache().put("change","1");
        int currentTabNum = getCurrentTabNum(false);
        if ("model".equals(key) || "showbussmodel".equals(key)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if("showbussmodel".equals(key)){
                // A new business model invalidates the chosen bill.
                getModel().setValue("showbill", null);
            }
            if (model != null) {
                showflex(model, getBussModelId());
                getPageCache().put("modelid",model.getString("id"));
                if(this.getModel().getValue("showbill") != null ){
                    setComboBoxValue();
                    setSysDimensionValue();
                }
            }
        } else if ("showinvalidtime".equals(key)) {
            checkDate();
        } else if ("showeffectivetime".equals(key)) {
            if (this.getModel().getValue("showinvalidtime") != null) {
                checkDate();
            } else {
                return;
            }
        } else if ("showbill".equals(key)) {
            setValueNull(VALUENULLList);
            initDimItem();
            setComboBoxValue();
            setBillValueNull(e);
            showOtherTablePageSysComValue(false);
            showOtherTablePageNotSysFlex(getModelId(),getBussModelId());
            initControlQfilterItem(false,null);
            setDefaultQFilterInit(false,null);
        } else if ("showapplication".equals(key)) {
            getModel().setValue("showbill", null);
            VALUENULLList.addAll(setValueNull);
        } else if (key.endsWith("combo")) {
            setComboExtBoxValue(key);
        } else if (key.endsWith("comboext") || key.endsWith("comboext" + currentTabNum)) {
            setmMappingValueNull(key, e, currentTabNum);
        } else if (key.endsWith("combo" + currentTabNum)) {
            setOtherTablePageComboExtBoxValue(key, currentTabNum);
            setOtherTablePageValueNull(key, e, currentTabNum);
        }
    }

    /**
     * Refills the field list of each shown default-tab row from 1 to the addqf count; extra tabs
     * are left as they are.
     */
    private void setDefaultQFilterInit(boolean isadd,String tabKey) {
        String currentTabKey = getCurrentTabKey(isadd);
        if(tabKey != null){
            currentTabKey = tabKey;
        }
        String key = "";
        if ("tabpageap".equals(currentTabKey)) {
            String tabpageap = this.getView().getPageCache().get("addqf");
            if (tabpageap != null) {
                int i = Integer.parseInt(tabpageap);
                if (i == 0) {
                    return;
                }
                DynamicObjectCollection regsitfield = getAllImportField("REGSITFIELD");
                for (int j = 1; j <= i; j++) {
                    key = "filedqf" + j;
                    List<ComboItem> items = new ArrayList<>(16);
                    ComboEdit Cmb = (ComboEdit) this.getControl(key);
                    for (DynamicObject dynamicObject : regsitfield) {
                        items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.getString("number")));
                    }
                    Cmb.setComboItems(items);
                }
            }
        }
    }

    //change业务对象清除文本框内数据
    private void setBillValueNull(PropertyChangedArgs e) {

        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        String newValue_s = "";
        String oldValue_s ="";
        if (newValue != null){
            newValue_s = newValue.toString();
        }
        if (oldValue != null){
            oldValue_s = oldValue.toString();
        }
        // Clears default condition rows 1 to 10, then each open tab through setTabPageValueNull.
        for (int i = 1; i < 11; i++) {
            setQfilterValueNull(i);
        }
        for(TabInfo tabInfo : getTaskTabManager().getTabs()){
            setTabPageValueNull(tabInfo.getTabKey());
        }

    }
    /**
     * Acts only when a tab combo goes from empty to set or from set to empty; switching between
     * two values keeps the mapping. Example: orgcombo2 clears orgtext2 and orgcomboext2. Metric
     * and period combos have neither.
     */
    private void setOtherTablePageValueNull(String key, PropertyChangedArgs e, int currentTabNum) {
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        String newValue_s = "";
        String oldValue_s ="";
        if (newValue != null){
             newValue_s = newValue.toString();
        }
        if (oldValue != null){
            oldValue_s = oldValue.toString();
        }
        if((newValue_s.isEmpty() && !oldValue_s.isEmpty()) || (!newValue_s.isEmpty() && oldValue_s.isEmpty())){
            if(!key.substring(0, key.length() - 1).equals("metriccombo") && !key.substring(0, key.length() - 1).equals("periodcombo")){
                String subValue = key.substring(0, key.length() - 6) + "text" + currentTabNum;
                String subValueext = key.substring(0, key.length() - 1) + "ext" + currentTabNum;
                getModel().setValue(subValue, null);
                getModel().setValue(subValueext, null);
            }
        }
    }

    /**
     * Refills tab N's auxiliary list for a changed business combo with the other fields of the
     * same type. Example: orgcombo2 set to field X lists every registered field of that type
     * except X in orgcomboext2. Change type and user-defined combos draw from ASSIST registrations
     * the same way; period has no auxiliary list.
     */
    private void setOtherTablePageComboExtBoxValue(String key_p, int currentTabNum) {
        List<ComboItem> items = new ArrayList<>(16);
        for (String dimsion : billList) {
            if (dimsion.toLowerCase().equals(key_p.substring(0, key_p.length() - 6))&&!BillFieldTypeEmum.PERIOD.getNumber().equals(dimsion)) {
                String key = key_p.substring(0, key_p.length() - 1);
                ComboEdit Cmb = (ComboEdit) this.getControl(key + "ext" + currentTabNum);
                DynamicObjectCollection dcs = getAllImportField(dimsion);
                Object value = getModel().getValue(key + currentTabNum);
                if (value != null) {
                    for (DynamicObject dynamicObject : dcs) {
                        if (value.toString().equals(dynamicObject.getString("id"))) {
                            continue;
                        } else {
                            items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.get("id").toString()));
                        }
                    }
                    Cmb.setComboItems(items);
                }
            }
        }
        List<String> SYSCOMBOList1 = Lists.newArrayList("changetypecombo", "userdefined1combo", "userdefined2combo", "userdefined3combo", "userdefined4combo", "userdefined5combo", "userdefined6combo");
        List<ComboItem> items1 = new ArrayList<>(16);
        for (String combo : SYSCOMBOList1) {
            if (combo.toLowerCase().equals(key_p.substring(0, key_p.length() - 1))) {
                String key = key_p.substring(0, key_p.length() - 1);
                ComboEdit Cmb = (ComboEdit) this.getControl(combo + "ext" + currentTabNum);
                DynamicObjectCollection dcs = getAllImportField("ASSIST");
                VALUENULLList.add(combo + currentTabNum);
                Object value = getModel().getValue(key + currentTabNum);
                if (value != null) {
                    for (DynamicObject dynamicObject : dcs) {
                        if (value.toString().equals(dynamicObject.getString("id"))) {
                            continue;
                        } else {
                            items1.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.get("id").toString()));
                        }
                    }
                }
                Cmb.setComboItems(items1);
                break;
            }
        }
    }

    /**
     * Clears the mapping lookup when an auxiliary combo is set or emptied. Example: orgcomboext
     * clears orgtext; on tab 2, orgcomboext2 clears orgtext2.
     */
    private void setmMappingValueNull(String key, PropertyChangedArgs e, int currentTabNum) {
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        String newValue_s = "";
        String oldValue_s ="";
        if (newValue != null){
            newValue_s = newValue.toString();
        }
        if (oldValue != null){
            oldValue_s = oldValue.toString();
        }
        if ((newValue_s.isEmpty() && !oldValue_s.isEmpty() )|| (!newValue_s.isEmpty() && oldValue_s.isEmpty())){
            String subValue ;
            // A key ending in comboext is a default-tab combo even when an extra tab is current.
            if(currentTabNum == 0 || key.endsWith("comboext")){
                subValue =  key.substring(0, key.length() - 8) + "text";
            }else{
                subValue =  key.substring(0, key.length() - 9) + "text" + currentTabNum;
            }

            getModel().setValue(subValue, null);
        }
    }

    /**
     * Default-tab counterpart of setOtherTablePageComboExtBoxValue, querying the model from the
     * modelid cache when present. Bill-type lists are refilled only while their combo has a value.
     * For change type and user-defined combos, which need a non-system dimension in the model, an
     * empty-string choice clears the combo, its auxiliary combo and its mapping lookup.
     */
    private void setComboExtBoxValue(String key) {
        DynamicObjectCollection sysdimensionDimsion = null;
        if(this.getPageCache().get("modelid") == null){
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if (model != null){
                sysdimensionDimsion = querysysdimensionDimsion(model.getLong("id"));
            }
        }else{
            sysdimensionDimsion = querysysdimensionDimsion(Long.parseLong(this.getPageCache().get("modelid")));
        }
        List<ComboItem> items = new ArrayList<>(16);
        for (String dimsion : billList) {
            if (dimsion.toLowerCase().equals(key.substring(0, key.length() - 5))&&!BillFieldTypeEmum.PERIOD.getNumber().equals(dimsion)) {
                ComboEdit Cmb = (ComboEdit) this.getControl(key + "ext");
                DynamicObjectCollection dcs = getAllImportField(dimsion);
                VALUENULLList.add(key + "ext");
                Object value = getModel().getValue(key);
                if (value != null) {
                    for (DynamicObject dynamicObject : dcs) {
                        if (value.toString().equals(dynamicObject.getString("id"))) {
                            continue;
                        } else {
                            items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.get("id").toString()));
                        }
                    }
                    Cmb.setComboItems(items);
                }
                break;
            }
        }
        if (sysdimensionDimsion != null && sysdimensionDimsion.size() != 0 && SYSCOMBOListExt.contains(key + "ext")) {
            ComboEdit CmbDe = (ComboEdit) this.getControl(key + "ext");
            List<ComboItem> deitems = new ArrayList<>(16);
            DynamicObjectCollection dcs = getAllImportField("ASSIST");
            VALUENULLList.add(key + "ext");
            Object value = getModel().getValue(key);
            if (value != null) {
                if (value.toString().isEmpty()) {
                    getModel().setValue(key, null);
                    getModel().setValue(key + "ext", null);
                    getModel().setValue(key.substring(0, key.length() - 5) + "text", null);
                }
                for (DynamicObject dynamicObject : dcs) {
                    if (value.toString().equals(dynamicObject.getString("id"))) {
                        continue;
                    } else {
                        deitems.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.get("id").toString()));
                    }
                }
            }
            CmbDe.setComboItems(deitems);

        }
    }


    /**
     * Clears metric and change type, then each queued key. Keys stay in the set, so later bill
     * changes clear them again.
     */
    private void setValueNull(Set<String> valuenullList) {
        getModel().setValue("metriccombo", null);
        getModel().setValue("changetypecombo", null);
        Iterator<String> iterator = valuenullList.iterator();
        while (iterator.hasNext()) {
            String field = iterator.next();
            getModel().setValue(field, null);
        }


    }

    /**
     * Default-tab lists: bill-type combos from registrations of their type, user-defined combos
     * from ASSIST when the model has a non-system dimension, metrics through setOtherCombo, and
     * change type from ASSIST when there is a business model.
     */
    private void setComboBoxValue() {
        DynamicObjectCollection sysdimensionDimsion = null;
        if(this.getPageCache().get("modelid") == null){
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if (model != null){
                sysdimensionDimsion = querysysdimensionDimsion(model.getLong("id"));
            }
        }else{
            sysdimensionDimsion = querysysdimensionDimsion(Long.parseLong(this.getPageCache().get("modelid")));
        }
        for (String combo : COMBOList) {
            ComboEdit Cmb = (ComboEdit) this.getControl(combo);
            List<ComboItem> items = new ArrayList<>(16);
            for (String dimsion : billList) {
                if (dimsion.toLowerCase().equals(combo.substring(0, combo.length() - 5))) {
                    DynamicObjectCollection dcs = getAllImportField(dimsion);
                    VALUENULLList.add(combo);
                    for (DynamicObject dynamicObject : dcs) {
                        items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.get("id").toString()));
                    }
                    Cmb.setComboItems(items);
                    break;
                }
            }
        }
        if (sysdimensionDimsion != null && sysdimensionDimsion.size() != 0) {
            for (String combo : SYSCOMBOList) {
                ComboEdit Cmb = (ComboEdit) this.getControl(combo);
                List<ComboItem> items = new ArrayList<>(16);
                DynamicObjectCollection dcs = getAllImportField("ASSIST");
                VALUENULLList.add(combo);
                for (DynamicObject dynamicObject : dcs) {
                    items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.get("id").toString()));
                }
                Cmb.setComboItems(items);
            }
        }
        ComboEdit metricCombo = (ComboEdit) this.getControl("metriccombo");
        setOtherCombo(metricCombo, 0);

        if (CommonUtils.hasBusinessModel(getModelId())) {
            ComboEdit changetypecombo = (ComboEdit) this.getControl("changetypecombo");
            List<ComboItem> items = new ArrayList<>(16);
            DynamicObjectCollection dcs = getAllImportField("ASSIST");
            for (DynamicObject dynamicObject : dcs) {
                items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.get("id").toString()));
            }
            changetypecombo.setComboItems(items);
        }
    }

    /**
     * Tab counterpart for metric and change type. The metric panel of tab n is metricflex n+4, so
     * tab 1 hides metricflex5, while the change type panel is changetypeflex n.
     */
    public void setOtherMetricAndChangeType() {
        int currentTabNum = getCurrentTabNum(false);
        if (!CommonUtils.hasBusinessModel(getModelId())) {
            String num = "";
            String metr = "";
            if(currentTabNum != 0){
                num = currentTabNum + "";
                metr = (currentTabNum + 4) + "";
            }
            getView().setVisible(false, new String[]{"changetypeflex"+num,"metricflex" + metr});
        }
        if (currentTabNum != 0) {
            ComboEdit metricCombo = (ComboEdit) this.getControl("metriccombo" + currentTabNum);
            setOtherCombo(metricCombo, currentTabNum);
            if (CommonUtils.hasBusinessModel(getModelId())) {
                ComboEdit changetypecombo = (ComboEdit) this.getControl("changetypecombo" + currentTabNum);
                List<ComboItem> items = new ArrayList<>(16);
                DynamicObjectCollection dcs = getAllImportField("ASSIST");
                for (DynamicObject dynamicObject : dcs) {
                    items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.get("id").toString()));
                }
                changetypecombo.setComboItems(items);
            }
        }
    }

    /**
     * Clears the default org, account and currency mapping lookups after a model change.
     */
    private void setSysDimensionValue() {
        List<String> COMBOList = Lists.newArrayList("orgcombo", "accountcombo", "currencycombo");
        for(String combo :COMBOList){
            getModel().setValue(combo.substring(0, combo.length() - 5) + "text", null);
        }
    }

    /**
     * Lists metric members of the model from epm_metricmembertree, name shown and id stored. For
     * the metric combo of the given tab only members of the two listed data types with isagg 1 are
     * kept. Panels are hidden first when the model has no business model; the try block closes the
     * DataSet.
     */
    private void setOtherCombo(ComboEdit metricCombo, int i) {
        if (metricCombo != null) {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            String num = "";
            String metr = "";
            if (i != 0) {
                num = i + "";
                metr = (i + 4) + "";
            }
            if (model != null) {
                if (!CommonUtils.hasBusinessModel(model.getLong("id"))) {
                    getView().setVisible(false, new String[]{"changetypeflex"+num,"metricflex" + metr});
                }
                QFBuilder builder = new QFBuilder();
                builder.add(new QFilter("model", "=", model.getLong("id")));
                Set<String> dataType = new HashSet<>(16);
                String entityName = "epm_metricmembertree";
                if (metricCombo.getKey().equals("metriccombo" + num)) {
                    dataType.add(MetricDataTypeEnum.CURRENCY.getIndex());
                    dataType.add(MetricDataTypeEnum.NONMONETARY.getIndex());
                    builder.add(new QFilter("datatype", "in", dataType));
                    builder.add(new QFilter("isagg", "=", '1'));
                }
                try (DataSet ds = QueryServiceHelper.queryDataSet("query metrix", entityName, "id, name, number", builder.toArrays(), null)) {
                    if (ds == null) {
                        return;
                    }
                    List<ComboItem> items = new ArrayList<>(16);
                    Row row = null;
                    while (ds.hasNext()) {
                        row = ds.next();
                        items.add(new ComboItem(new LocaleString(row.getString("name")), row.get("id").toString()));
                    }
                    metricCombo.setComboItems(items);
                }
            }
        }
    }

    /**
     * Auxiliary lists for tab i, 0 meaning the default: each bill-type or dimension combo's ext
     * list gets the registered fields except the one chosen there, and an unset combo gives an
     * empty list. Dimension combos are filled only when the model has a non-system dimension.
     */
    public void initComboxExt(List<String> SYSCOMBOList1, List<String> COMBOList1, DynamicObjectCollection sysdimensionDimsion, int i) {
        String num = "";
        if (i != 0) {
            num = i + "";
        }
        for (String combo : COMBOList1) {
            List<ComboItem> items = new ArrayList<>(16);
            for (String dimsion : billList) {
                String key = (combo.substring(0, combo.length() - 5));
                ComboEdit Cmb = (ComboEdit) this.getControl(key + "comboext"+ num);
                if (dimsion.toLowerCase().equals(key)) {
                    DynamicObjectCollection dcs = getAllImportField(dimsion);
                    VALUENULLList.add(combo + num);
                    Object value = getModel().getValue(combo + num);
                    if (value != null) {
                        for (DynamicObject dynamicObject : dcs) {
                            if (value.toString().equals(dynamicObject.getString("id"))) {
                                continue;
                            } else {
                                items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.get("id").toString()));
                            }
                        }
                    }
                    Cmb.setComboItems(items);
                    break;
                }
            }
        }
        if (sysdimensionDimsion != null && sysdimensionDimsion.size() != 0) {
            for (String combo : SYSCOMBOList1) {
                ComboEdit Cmb = (ComboEdit) this.getControl(combo + "ext" + num);
                List<ComboItem> items = new ArrayList<>(16);
                DynamicObjectCollection dcs = getAllImportField("ASSIST");
                VALUENULLList.add(combo+ num);
                Object value = getModel().getValue(combo+ num);
                if (value != null) {
                    for (DynamicObject dynamicObject : dcs) {
                        if (value.toString().equals(dynamicObject.getString("id"))) {
                            continue;
                        } else {
                            items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.get("id").toString()));
                        }
                    }
                }
                Cmb.setComboItems(items);
            }
        }
    }

    /**
     * Runs after backFillValue so the chosen values already exist when each list leaves them out.
     */
    private void setComboBoxValueExt() {
        List<String> COMBOList1 = Lists.newArrayList("orgcombo", "accountcombo", "currencycombo");
        List<String> SYSCOMBOList1 = Lists.newArrayList("changetypecombo", "userdefined1combo", "userdefined2combo", "userdefined3combo", "userdefined4combo", "userdefined5combo", "userdefined6combo");
        DynamicObjectCollection sysdimensionDimsion = null;
        if(this.getPageCache().get("modelid") == null){
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if (model != null){
                sysdimensionDimsion = querysysdimensionDimsion(model.getLong("id"));
            }
        }else{
            sysdimensionDimsion = querysysdimensionDimsion(Long.parseLong(this.getPageCache().get("modelid")));
        }
        initComboxExt(SYSCOMBOList1,COMBOList1,sysdimensionDimsion,0);
        TabManager taskTabManager = getTaskTabManager();
        for (TabInfo tabInfo : taskTabManager.getTabs()){
            String infoTabKey = tabInfo.getTabKey();
            String substring = infoTabKey.substring(infoTabKey.length() - 1);
            initComboxExt(SYSCOMBOList1,COMBOList1,sysdimensionDimsion,Integer.parseInt(substring));
        }
    }

    /**
     * Registered fields of one type for the chosen bill, read from eb_bgcontrolbizreg; with no
     * bill the bill id in the filter is null.
     */
    public DynamicObjectCollection getAllImportField(String field) {
        String selectFields = "name,id,number";
        Long billid = null;
        if ((DynamicObject) this.getModel().getValue("showbill") != null) {
            billid = ((DynamicObject) this.getModel().getValue("showbill")).getLong("id");
        }
        QFilter qcf = new QFilter("type", "=", field).and("bizunitid", "=", billid);
        return QueryServiceHelper.query("eb_bgcontrolbizreg", selectFields, new QFilter[]{qcf});
    }

    /**
     * Tab counterpart of the user-defined part of showflex: the model's non-system dimensions, in
     * fieldmapped order, take slots 1, 2 and so on of the current tab, each getting ASSIST fields
     * and the dimension name as label. It skips removeDim and writes nothing to the page cache.
     */
    public void showOtherTablePageNotSysFlex(Long modelId, Long bussModelId) {
        if (modelId == null || modelId == 0) {
            return;
        }
        DynamicObjectCollection dcs = queryAllDimsion(modelId, bussModelId);
        if (dcs != null) {
            List<DynamicObject> notSysdimension = getNotSysdimension(dcs);
            List<DynamicObject> list = sortIssysdimension(notSysdimension);
            int i = 1;
            int j = getCurrentTabNum(false);
            DynamicObjectCollection Fileds = getAllImportField("ASSIST");
            if(j != 0){
            for (DynamicObject dynamicObject : list) {
                String userdefinedflex = "userdefined" + (i) + "flex" + j;
                this.getView().setVisible(true, new String[]{userdefinedflex});
                String userdefinedCombo = "userdefined" + (i) + "combo" + j;
                VALUENULLList.add(userdefinedCombo);
                ComboEdit Cmb = (ComboEdit) this.getControl(userdefinedCombo);
                List<ComboItem> items = new ArrayList<>(16);
                for (DynamicObject Filed : Fileds) {
                    items.add(new ComboItem(new LocaleString(Filed.getString("name")), Filed.get("id").toString()));
                }
                Cmb.setComboItems(items);
                String userDefineDimsionName = "userdefined" + (i) + "name" + j;
                String userDefineDimId = "userdefineddimid" + (i);
                Label label = (Label) getView().getControl(userDefineDimsionName);
                label.setText(dynamicObject.getString("name"));
                i++;
            }}
        }
    }

    /**
     * Keeps the dimensions whose issysdimension flag is false.
     */
    private List<DynamicObject> getNotSysdimension(DynamicObjectCollection dcs){
        List<DynamicObject> notSysdimension = new ArrayList<>(16);
        for(DynamicObject dynamicObject : dcs){
            if(!dynamicObject.getBoolean("issysdimension")){
                notSysdimension.add(dynamicObject);
            }
        }
        return notSysdimension;
    }

    /**
     * Shows the default tab's dimension panels. A change type dimension with a business model
     * shows changetypeflex, and a dimension number equal to a slot prefix shows that slot panel.
     * Non-system dimensions then fill slots 1, 2 and so on in fieldmapped order, and their ids and
     * numbers are cached for saving and lookup filters; with none, the remaining slot panels are
     * hidden and cleared.
     */
    private void showflex(DynamicObject model, Long bussModelId) {
        if (model == null) {
            return;
        }
        DynamicObjectCollection dcs = queryAllDimsion(model.getLong("id"), bussModelId);
        if (dcs != null) {
            List<String> hideDim = new ArrayList<>(16);
            hideDim.addAll(FLEXList);
            List<DynamicObject> issysdimension =new ArrayList<>(16);
            for (DynamicObject dynamicObject : dcs) {
                String number = dynamicObject.get("number").toString();
                if (!dynamicObject.getBoolean("issysdimension")) {
                    issysdimension.add(dynamicObject);
                }
                for (String flex : FLEXList) {
                    String subFlex = flex.substring(0, flex.length() - 4);
                    if (showChnagetype(number, model.getLong("id"))) {
                        hideDim.remove("changetypeflex");
                        this.getView().setVisible(true, new String[]{"changetypeflex"});
                        break;
                    } else if (number.toLowerCase().equals(subFlex)) {
                        hideDim.remove(flex);
                        this.getView().setVisible(true, new String[]{flex});
                        break;
                    }
                }
            }
            if(issysdimension.size() != 0){
                Map<String,Long> userDefinedDims = new HashMap<>(16);
                Map<String,String> userDefinedMapping = new HashMap<>(16);
                // For models passing isBgmdModel or isBgModel, only dimensions listed as control
                // dimensions of the model are kept.
                if(isBgmdModel(model.getLong("id")) || isBgModel(model.getLong("id"))){
                    removeDim(issysdimension,model);
                }
                int i =1;
                List<DynamicObject> list = sortIssysdimension(issysdimension);
                for (DynamicObject dynamicObject : list) {
                    String userdefinedflex = "userdefined" + (i) + "flex";
                    this.getView().setVisible(true, new String[]{userdefinedflex});
                    String userDefineDimsionName = "userdefined" + (i) + "name";
                    String userDefineDimId = "userdefineddimid" + (i);
                    Label label = (Label) getView().getControl(userDefineDimsionName);
                    label.setText(dynamicObject.getString("name"));
                    userDefinedMapping.put("userdefined" + i,dynamicObject.getString("number"));
                    userDefinedDims.put(userDefineDimId, dynamicObject.getLong("id"));
                    i++;
                }
                putUserDefinedDims(userDefinedDims);
                putUserDimmapping(userDefinedMapping);
                log.info("userdefineddimslength"+userDefinedDims.size());
            }else {
                initSetVisible(hideDim);
            }
        }
        // Metric and change type panels follow the business model check for the model.
        if (!CommonUtils.hasBusinessModel(model.getLong("id"))) {
            getView().setVisible(false, new String[]{"changetypeflex", "metricflex"});
        } else {
            getView().setVisible(true, new String[]{"changetypeflex","metricflex"});
        }
    }

    /**
     * 编辑页面时缓存自定义维度
     * @param model
     * @param bussModelId
     */
    private void setUserDefinedDimPageCache(DynamicObject model, Long bussModelId) {
        if (model == null) {
            return;
        }
        DynamicObjectCollection dcs = queryAllDimsion(model.getLong("id"), bussModelId);
        if (dcs != null) {
            List<DynamicObject> issysdimension = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dcs) {
                if (!dynamicObject.getBoolean("issysdimension")) {
                    issysdimension.add(dynamicObject);
                }
            }
            if (issysdimension.size() != 0) {
                if (isBgmdModel(model.getLong("id")) || isBgModel(model.getLong("id"))) {
                    removeDim(issysdimension, model);
                }
                List<DynamicObject> list = sortIssysdimension(issysdimension);
                List<Long> userDefineDimIds = list.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                getPageCache().put(CACHE_USERDEFINED_DIM, SerializationUtils.toJsonString(userDefineDimIds));
            }
        }
    }

    /**
     * Orders by the number after the first three characters of fieldmapped, compared numerically,
     * so a tail of 10 sorts after 9; a tail that is not a number throws.
     */
    private List<DynamicObject> sortIssysdimension(List<DynamicObject> issysdimension){
        return  issysdimension.stream().sorted(Comparator.comparing((DynamicObject o) -> Integer.parseInt(o.getString("fieldmapped").substring(3)))).collect(Collectors.toList());
    }

    /**
     * True only for the change type dimension of a model with a business model.
     */
    public boolean showChnagetype(String number, Long id) {
        if (SysDimensionEnum.ChangeType.getNumber().equals(number) && CommonUtils.hasBusinessModel(id)) {
            return true;
        }
        return false;
    }

    /**
     * Compares the model's reporttype with a fixed code; isBgModel does the same with another
     * code.
     */
    private boolean isBgmdModel(Long id) {
        DynamicObject model_new = ModelUtils.getModel(id);
        String reporttype = model_new.getString("reporttype");
        if(reporttype.equals("7")){
            return true;
        }
        return false;
    }

    private boolean isBgModel(Long id) {
        DynamicObject model_new = ModelUtils.getModel(id);
        String reporttype = model_new.getString("reporttype");
        if(reporttype.equals("6")){
            return true;
        }
        return false;
    }

    /**
     * Keeps only dimensions whose id appears among the model's eb_bgmcontroldimension entries,
     * comparing ids as strings, across every business model of the model. When reporttype matches
     * neither enum index the list ends up empty.
     */
    private void removeDim(List<DynamicObject> issysdimension,DynamicObject model) {
        List<DynamicObject> issysdimension_new = new ArrayList<>(16);
        if(ApplicationTypeEnum.BGMD.getIndex().equals(model.get("reporttype")) || ApplicationTypeEnum.BG.getIndex().equals(model.get("reporttype"))){
            List<String> dimId = new ArrayList<>(16);
            DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid", new QFilter[]{new QFilter("model", "=", model.getLong("id"))});
            for (DynamicObject dynamicObject : query) {
                dimId.add(dynamicObject.getString("entryentity.dimensionid"));
            }
            for (DynamicObject dynamicObject : issysdimension) {
                if (dimId.contains(dynamicObject.getString("id"))) {
                    issysdimension_new.add(dynamicObject);
                }
            }
        }
        issysdimension.clear();
        issysdimension.addAll(issysdimension_new);
    }

    /**
     * For models passing isBgmdModel or isBgModel the dimensions are limited to the control
     * dimensions of this model and business model; otherwise every dimension of the model is
     * returned. Results are ordered by dseq.
     */
    private DynamicObjectCollection queryAllDimsion(Long modelId, Long bussmodelId) {
        DynamicObjectCollection ctrlDims;
        Set<Long> dimensionIdSet = new HashSet<>(16);
        QFBuilder builder = new QFBuilder();
        boolean isbgmd = false;
        if (isBgmdModel(modelId) || isBgModel(modelId)) {
            builder.add(new QFilter("model", "=", modelId));
            builder.add(new QFilter("businessmodel.id", "=", bussmodelId));
            String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
            ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension", fields, builder.toArrays());
            for (DynamicObject ctrlDim : ctrlDims){
                dimensionIdSet.add(ctrlDim.getLong("entryentity.dimensionid"));
            }
            isbgmd = true;
        }
        log.info("dimensionIdSet:"+ StringUtils.join(dimensionIdSet,","));
        builder.clear();
        String selectField = "id,number,name,dseq,issysdimension,fieldmapped";
        builder.add(new QFilter("model", "=", modelId));
        if (isbgmd) {
            builder.add(new QFilter("id", "in", dimensionIdSet));
        }
        return QueryServiceHelper.query("epm_dimension", selectField, builder.toArray(), "dseq");
    }

    /**
     * Returns the model's dimensions with issysdimension 0; the callers only test whether the
     * result is empty.
     */
    private DynamicObjectCollection querysysdimensionDimsion(Long modelId) {
        String selectField = "id,number,name,dseq,issysdimension";
        QFilter qcf = new QFilter("model", "=", modelId).and("issysdimension", "=", '0');
        return QueryServiceHelper.query("epm_dimension", selectField, new QFilter[]{qcf}, "dseq");
    }

    /**
     * An effective date is required; an end date earlier than it is cleared with a tip.
     */
    private void checkDate() {
        Object effObj = this.getModel().getValue("showeffectivetime");
        if (effObj == null) {
            getView().showTipNotification(ResManager.loadKDString("请设置生效日期。", "AddDimmaterule_1", "epm-eb-formplugin"));
        } else {
            Object invaobj = this.getModel().getValue("showinvalidtime");
            if (invaobj != null && ((Date) invaobj).before((Date) effObj)) {
                this.getModel().setValue("showinvalidtime", null);
                getView().showTipNotification(ResManager.loadKDString("失效日期必须大于生效日期。", "AddDimmaterule_2", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Narrows each lookup by its key: applications by the APPLICATION tree type, bills by the BILL
     * tree type under the chosen application, business models by the chosen model, models by the
     * ModelUtil filter. Mapping lookups are handled last.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("showapplication")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("showapplication")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.addAll(getApplicationQfilter(BgBillTreeTypeEnum.APPLICATION.getNumber()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("showbill")){
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("showbill")).getQFilters();
            DynamicObject application =(DynamicObject) this.getModel().getValue("showapplication");
            if(application == null){
                // Choosing a bill before an application cancels the lookup with a tip.
                getView().showTipNotification(ResManager.loadKDString("请先选择应用", "AddDimmaterule_3", "epm-eb-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            else{
                    Long parentId = application.getLong("id");
                QFilter qcf = new QFilter("parent", "=", parentId);
                QueryServiceHelper.queryOne("eb_structofbill","id",new QFilter[]{qcf});
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(16);
                }
                qFilterList.addAll(getModelIdQfilter1(BgBillTreeTypeEnum.BILL.getNumber(),parentId));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }

        }

        // 根据所属体系过滤业务类型
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("showbussmodel")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("showbussmodel")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("model", "=", getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("model")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }

        // Mapping lookups end in text on the default tab or in text plus a digit on a tab. The
        // matching business combo must be chosen first: orgtext needs orgcombo, orgtext2 needs
        // orgcombo followed by the current tab number.
        if ((((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().substring(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().length() - 4).equals("text"))||(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().substring(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().length() - 5, ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().length() - 1).equals("text"))) {
            int currentTabNum = getCurrentTabNum(false);
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if (model == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AddDimmaterule_4", "epm-eb-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            } else {
                if(currentTabNum == 0){
                    if(this.getModel().getValue(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().substring(0, ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().length() - 4) + "combo") == null){
                        throw new KDBizException(ResManager.loadKDString("请先选择业务字段","AddDimmaterule_9",  "epm-eb-formplugin"));
                    }
                }else{
                    if(this.getModel().getValue(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().substring(0, ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().length() - 5) + "combo" + currentTabNum) == null){
                        throw new KDBizException(ResManager.loadKDString("请先选择业务字段","AddDimmaterule_9",  "epm-eb-formplugin"));
                    }
                }
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
                List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(16);
                }
                // For these model types a business model is required and added to the filter.
                if (isBgmdModel(model.getLong("id")) || isBgModel(model.getLong("id"))) {
                    if (this.getModel().getValue("showbussmodel") == null) {
                        throw new KDBizException(ResManager.loadKDString("请先选择业务模型", "AddDimmaterule_10", "epm-eb-formplugin"));
                    }
                    qFilterList.add(new QFilter("bussmodel", "=", getBussModelId()));
                }
                // The lookup key minus text, or minus text and its digit, gives the dimension
                // prefix; accounttext2 gives account.
                if(currentTabNum == 0){
                    qFilterList.addAll(getdimruleQfilter(key.substring(0, key.length() - 4),currentTabNum));
                }else{
                    qFilterList.addAll(getdimruleQfilter(key.substring(0, key.length() - 5),currentTabNum));
                }

                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                // The model id and business model reach the list page as custom parameters.
                showParameter.setCustomParam("KEY_MODEL_ID", model.getString("id"));
                showParameter.setCustomParam("bussmodel", getBussModelId());

            }

        }

    }

    public List<QFilter> getApplicationQfilter(String billTreeType) {
        QFilter qcf = new QFilter("billtype", "=", billTreeType);
        List<QFilter> modelQFilters = new ArrayList<>(16);
        modelQFilters.add(qcf);
        return modelQFilters;
    }

    /**
     * Mapping filter for one dimension. A user-defined prefix such as userdefined3 takes its
     * dimension number from the cached slot mapping; org uses the entity dimension, change type
     * its own number, and any other prefix is capitalised, so account asks for Account. For the
     * non-user-defined cases a useassistdata condition is chained on, true when the tab's
     * auxiliary combo for that dimension holds a value.
     */
    public List<QFilter> getdimruleQfilter(String name,int currentTabNum) {
        QFilter qcf = null;
        String num = "";
        if(currentTabNum != 0){
            num = currentTabNum + "";
        }
        if (name.substring(0, name.length() - 1).equals("userdefined")) {
            qcf = new QFilter("dimnumber", "=", getUserDimmapping().get(name)).and("model", "=", ((DynamicObject) this.getModel().getValue("model")).get("id"));
        } else {
            if (name.equals("org")) {
                qcf = new QFilter("dimnumber", "=", SysDimensionEnum.Entity.getNumber()).and("model", "=", ((DynamicObject) this.getModel().getValue("model")).get("id"));
            }else if (name.equals(SysDimensionEnum.ChangeType.getNumber().toLowerCase())){
                qcf = new QFilter("dimnumber","=",SysDimensionEnum.ChangeType.getNumber()).and("model","=",((DynamicObject) this.getModel().getValue("model")).get("id"));
            }else {
                qcf = new QFilter("dimnumber", "=", name.substring(0, 1).toUpperCase() + name.substring(1, name.length())).and("model", "=", ((DynamicObject) this.getModel().getValue("model")).get("id"));
            }
            Object comboext = getModel().getValue(name +"comboext"+num);
            if(comboext != null && !comboext.toString().isEmpty()){
                qcf.and("useassistdata","=" , true);
            }else{
                qcf.and("useassistdata","=" , false);
            }
        }
        List<QFilter> dimQFilters = new ArrayList<>(16);
        dimQFilters.add(qcf);
        return dimQFilters;
    }

    /**
     * 通用billType
     *
     * @param billTreeType 编号
     * @return
     */
    public List<QFilter> getModelIdQfilter1(String billTreeType,Long parentId) {
        // Bills of the given tree type under the given parent application.
        QFilter qcf = new QFilter("billtype", "=", billTreeType);
        QFilter qcf1 = new QFilter("parent", "=", parentId);
        List<QFilter> modelQFilters = new ArrayList<>(16);
        modelQFilters.add(qcf);
        modelQFilters.add(qcf1);
        return modelQFilters;
    }

    /**
     * Checks the dates against other rules with the same model, business model, bill and
     * application. When editing, the current number is excluded. A later start closes an
     * open-ended existing rule one second earlier; saveData applies that change to its own copy,
     * which is saved with the new rule. An equal start conflicts. An earlier start needs an end
     * date before the existing start.
     */
    public boolean valiteTime() {
        // Emptied first so end dates shortened during an earlier, rejected save are not applied
        // again.
        truncatedInvalidtimes.clear();
        QFBuilder qfBuilder = new QFBuilder();
        // Looks for a rule of this model with a sub-entry of the same business model and bill;
        // when editing, one whose number differs from the rule being edited. queryOne returns a
        // single rule, which is the one checked.
        qfBuilder.add(new QFilter("model", "=", ((DynamicObject) this.getModel().getValue("model")).getLong("id"))
                .and("entryentity.subentryentity.bussmodel", "=", this.getBussModelId())
                .and("entryentity.subentryentity.bill", "=", this.getbillId()));
        BaseShowParameter showParameter = (BaseShowParameter) getView().getFormShowParameter();
        BillOperationStatus status = showParameter.getBillStatus();
        if (BillOperationStatus.EDIT.equals(status)) {
            Object numnber = PluginUtils.getCustomParams(getView(), "number");
            qfBuilder.add("entryentity.subentryentity.number", "!=", numnber);
        }
        DynamicObject query = QueryServiceHelper.queryOne("eb_dimmaterule", "id", qfBuilder.toArray());
        if (query == null) {
            return true;
        }
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(query.get("id"), "eb_dimmaterule");
        DynamicObjectCollection docs = dot.getDynamicObjectCollection(ENTRYENTITY);
        DynamicObject subDot = null;
        for(DynamicObject doc : docs){
            // The application row is matched by id compared as text.
            if (doc.get("application") != null && ((DynamicObject) this.getModel().getValue("showapplication")).getString("id").equals(((DynamicObject) doc.get("application")).getString("id"))){
                subDot = doc;
            }
        }
        if (subDot != null) {

            DynamicObjectCollection subdocs = subDot.getDynamicObjectCollection(SUBENTRYENTITY);
            Map<String, DynamicObject> subdocByNumber = new HashMap<>(16);
            // Keeps the first sub-entry met for each other rule number with the same bill; its
            // dates stand for that rule.
            for (DynamicObject subdoc : subdocs) {
                if (((DynamicObject) subdoc.get("bill")).getString("id").equals(((DynamicObject) this.getModel().getValue("showbill")).getString("id"))) {
                    if (BillOperationStatus.EDIT.equals(status)) {
                        if (!subdoc.getString("number").equals(PluginUtils.getCustomParams(getView(), "number").toString())) {
                            if (!subdocByNumber.containsKey(subdoc.getString("number"))) {
                                subdocByNumber.put(subdoc.getString("number"), subdoc);
                            }
                        }
                    } else {
                        if (!subdocByNumber.containsKey(subdoc.getString("number"))) {
                            subdocByNumber.put(subdoc.getString("number"), subdoc);
                        }
                    }
                }
            }
            for (Map.Entry<String, DynamicObject> mapEntry : subdocByNumber.entrySet()) {
                DynamicObject sub = mapEntry.getValue();
                Date doc_effectivetime = sub.getDate("effectivetime");
                Date doc_invalidtime = sub.getDate("invalidtime");
                Date effectivetime = (Date) this.getModel().getValue("showeffectivetime");
                Date invalidtime = (Date) this.getModel().getValue("showinvalidtime");
                // A later start needs the existing rule to be open-ended or to end before the new
                // start. Example: an open-ended rule and a new start at 00:00:00 on some day set
                // the old end to 23:59:59 on the day before.
                if (effectivetime.after(doc_effectivetime)) {
                    if (doc_invalidtime != null) {
                        if (!effectivetime.after(doc_invalidtime)) {
                            this.getView().showTipNotification(ResManager.loadKDString("保存失败。当前方案的生效、失效日期与已有方案的生效、失效日期发生冲突，请修改。", "AddDimmaterule_10", "epm-eb-formplugin"));
                            return false;
                        }
                    } else {
                        Calendar calendareff = Calendar.getInstance();
                        calendareff.setTime(effectivetime);
                        calendareff.setTimeInMillis(calendareff.getTimeInMillis() - 1000);
                        sub.set("invalidtime", calendareff.getTime());
                        truncatedInvalidtimes.put(sub.getPkValue(), calendareff.getTime());
                    }
                } else if (effectivetime.compareTo(doc_effectivetime) == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("保存失败。当前方案的生效、失效日期与已有方案的生效、失效日期发生冲突，请修改。", "AddDimmaterule_10", "epm-eb-formplugin"));
                    return false;
                } else {
                    if (invalidtime == null) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "当前设置的生效时间在已有记录生效日期前面，因此必须设置失效日期。",
                                "AddDimmaterule_7", "epm-eb-formplugin"));
                        return false;
                    } else {
                        // An earlier start needs an end date strictly before the existing start;
                        // ending on that very instant conflicts.
                        if (!invalidtime.before(doc_effectivetime)) {
                            this.getView().showTipNotification(ResManager.loadKDString("保存失败。当前方案的生效、失效日期与已有方案的生效、失效日期发生冲突，请修改。", "AddDimmaterule_10", "epm-eb-formplugin"));
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 0 when no business model is chosen; the queries and F7 parameters then use 0.
     */
    private Long getBussModelId() {
        Object bussmodel = this.getModel().getValue("showbussmodel");
        if (bussmodel != null) {
            return ((DynamicObject) bussmodel).getLong("id");
        }
        return 0l;
    }

    /**
     * The business model field is shown only for models whose reporttype equals the BGMD index,
     * where the number field is hidden.
     */
    private void setDTAndATVisible() {
        DynamicObject modelObj = (DynamicObject) this.getModel().getValue("model");
        if (modelObj == null) {
            return;
        }
        DynamicObject model = ModelUtils.getModel(modelObj.getLong("id"));
        String reportType = model.getString("reporttype");
        if (ApplicationTypeEnum.BGMD.getIndex().equals(reportType)) {
            getView().setVisible(Boolean.TRUE, "showbussmodel");
            getView().setVisible(Boolean.FALSE, "shownumber");
        } else {
            getView().setVisible(Boolean.FALSE, "showbussmodel");
        }
    }

    /**
     * 0 when no bill is chosen; valiteTime filters existing sub-entries with this id.
     */
    public Long getbillId() {
        Long id = null;
        Object showbill = this.getModel().getValue("showbill");
        if (showbill != null) {
            id = ((DynamicObject) showbill).getLong("id");
        } else {
            id = 0l;
        }
        return id;
    }

    public String getBizCtrlRangeKey() {
        return "showbussmodel";
    }

    public boolean triggerPropChange() {
        return true;
    }

    /**
     * Slot id map cached by showflex under userDefinedDims, such as userdefineddimid1 to a
     * dimension id; empty when nothing is cached.
     */
    private Map<String, Long> getUserDefinedDims() {
        Map<String, Long> userDefinedDimsMap = new HashMap<>(16);
        String userDefinedDims = getPageCache().get("userDefinedDims");
        if (userDefinedDims != null) {
            userDefinedDimsMap = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(userDefinedDims);
        }
        return userDefinedDimsMap;
    }

    private void putUserDefinedDims(Map<String, Long> UserDefinedDims) {
        getPageCache().put("userDefinedDims", SerializationUtils.serializeToBase64(UserDefinedDims));
    }
    /**
     * Slot prefix to dimension number, such as userdefined1 to its dimension number, cached by
     * showflex and read by getdimruleQfilter; empty when nothing is cached.
     */
    private Map<String, String> getUserDimmapping() {
        Map<String, String> userDimmappingMap = new HashMap<>(16);
        String userDefinedDims = getPageCache().get("userDimmapping");
        if (userDefinedDims != null) {
            userDimmappingMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(userDefinedDims);
        }
        return userDimmappingMap;
    }
    private void putUserDimmapping(Map<String,String> userDimmapping) {
        getPageCache().put("userDimmapping", SerializationUtils.serializeToBase64(userDimmapping));
    }

}

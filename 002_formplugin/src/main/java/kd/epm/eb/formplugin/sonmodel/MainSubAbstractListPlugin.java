/*
 * Base list plugin that ties several planning list screens into main-sub model control by
 * switching on getBaseNameByView. When isMainSubPlugin is true, beforeClick, beforeItemClick,
 * beforeDoOperation and click pass the control or operation key to canDoOperation. Confirmations,
 * some toolbar items and rule saves call updateSubSign instead. The controller callbacks supply
 * each screen's entity names, selected ids or numbers, control-type codes, reference checks and
 * filters, and any other screen falls back to the interface defaults. On the member-tree selection
 * screens, default and user selections are seeded into MainSubModelCacheHelper, and page-cache
 * flags carry state between events of the same page.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteRegDataCheck;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelCacheHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class MainSubAbstractListPlugin extends AbstractListPlugin
        implements BgmdMainSubController, IBgmdMainSubPlugin,
        TreeNodeClickListener, RowClickEventListener {

    private static final Log log = LogFactory.getLog(MainSubAbstractListPlugin.class);
    private final static String TREEENTRYENTITY = "treeentryentity";
    private final static String ENTRYENTITY = "entryentity";
    /**
     * Key of the tree control on the variable manager screen; getMainSubSelectRowIds reads its
     * focused node for dimension deletes.
     */
    private final static String TREEVIEW = "treeviewap";
    private final static String BILLLISTKEY = "billlistap";
    protected static final String CLICK_NODE_CACHE = "clickNodeCache";

    private MainSubModelCacheHelper mainSubModelCacheHelper = null;

    /**
     * 获取主子模型缓存操作类
     */
    public MainSubModelCacheHelper getMainSubModelCacheHelper() {
        // The form id is read before the null check because both new helpers are keyed by it.
        String formId = this.getView().getFormShowParameter().getFormId();
        if (this.mainSubModelCacheHelper == null) {
            // With a parent view, the helper works on the parent's page cache, so a child dialog
            // and the page that opened it share cached selections; a top-level view uses its own
            // page cache.
            if (this.getView().getParentView() == null) {
                return new MainSubModelCacheHelper(this.getView().getPageCache(), formId);
            } else {
                return new MainSubModelCacheHelper(this.getView().getParentView().getPageCache(), formId);
            }
        }
        return this.mainSubModelCacheHelper;
    }


    /**
     * 获取左树聚焦的节点Id
     */
    public String getLeftTreeFocusNodeId(TreeView treeView) {
        // Returns an empty string, not null, when nothing is focused or the focus node has no id,
        // so callers can test with isEmpty.
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        if(focusNode == null){
            return "";
        }
        Object leftFocusTreeNodeId = focusNode.get("id");
        // String concatenation converts any id type, for example a Long 1001 becomes "1001".
        return leftFocusTreeNodeId == null ? "" : leftFocusTreeNodeId + "";
    }

    /**
     * 超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        //判断是不是主子模型实体列表
        if(!MainSubModelEnum.getAllTreemodel().contains(getBaseNameByView(this.getView()))) return;

        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // Loads the full record of the focused row by its primary key, so the sync-status check
        // sees stored data, not only the list columns.
        DynamicObject dyna = list.getModel().loadReferenceData(list.getEntityType(), list.getFocusRowPkId());

        BgmdMainSubControlHelper instance = BgmdMainSubControlHelper.getInstance();
        instance.checkIsDeleteBySyncStatus(dyna);
    }

    /**
     * 获取列表控件
     */
    public BillList getBillList() {
        return (BillList) this.getControl(BILLLISTKEY);
    }


    /**
     * 从参数获取默认勾选,参数中没有时取缓存
     */
    protected Set<Long> getDefaultSelectIdsFromParam() {
        // The dataSet custom parameter takes priority over the page cache, so a caller that passes
        // explicit ids overrides whatever was cached earlier.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object dataSet = customParams.get("dataSet");
        if (null != dataSet) {
            // Deserializes a JSON array into a raw Set; a fresh set is built on each call, so the
            // listRowClick code can remove from it.
            return SerializationUtils.fromJsonString(dataSet.toString(), Set.class);
        } else {
            return this.getMainSubModelCacheHelper().getDefaultSelectIds();
        }

    }

    /**
     * 获取左树
     */
    protected TreeView getLeftTreeView() {
        // Base implementation has no left tree and returns null; callers must handle null unless a
        // subclass overrides it.
        return null;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 判断是否是主子模型填写界面
     */
    private boolean isMainSubModelFormId() {
        String formId = getView().getFormShowParameter().getFormId();

        // True only when the form id maps to a MainSubModelEnum entry through getEnumByTree.
        MainSubModelEnum enumByTree = MainSubModelEnum.getEnumByTree(formId);


        if (enumByTree == null) return false;
        return true;
    }

    /**
     * 列表点击
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);

        // Row clicks on screens outside the main-sub model tree forms get only the inherited
        // handling.
        if (!isMainSubModelFormId()) return;

        String formId = getView().getFormShowParameter().getFormId();
        ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        // Only the examine member-tree screen enforces that default ticks cannot be removed; other
        // tree screens go straight to caching the selection.
        if (MainSubModelEnum.Examine.getMemberTreemodel().equalsIgnoreCase(formId)) {
            // While the canListRowClick flag is not "true" (after setFilter, initBillList or a
            // forced reselect), this event is ignored and only re-arms the flag, so the next click
            // is handled normally.
            if (!this.canListRowClick()) {
                this.setCanListRowClick(true);
                return;
            }

            // Collects the row keys of every row in the current list page, so they can all be
            // ticked again if the user removes a default tick.
            Set<Long> defaultSelectIdsFromParam = getDefaultSelectIdsFromParam();
            BillList billList = getBillList();
            ListSelectedRowCollection currentListAllRowCollection = billList.getCurrentListAllRowCollection();
            int[] selectIndex = new int[currentListAllRowCollection.size()];
            for (int i = 0; i < currentListAllRowCollection.size(); i++) {
                ListSelectedRow selectedRow = currentListAllRowCollection.get(i);
                int rowKey = selectedRow.getRowKey();
                selectIndex[i] = rowKey;
            }
            // Removes each currently selected id from the defaults; anything left over is a
            // default that is no longer ticked. Example: defaults {1,2}, selection {1} leaves {2},
            // so the selection is restored.
            for (ListSelectedRow selectedRow : listSelectedRowCollection) {
                Long id = IDUtils.toLong(selectedRow.getPrimaryKeyValue());
                defaultSelectIdsFromParam.remove(id);
            }
            // 不允许取消默认勾选项
            if (CollectionUtils.isNotEmpty(defaultSelectIdsFromParam)) {
                // The flag is cleared first so that the row-click event caused by selectRows below
                // is ignored instead of running this check again.
                setCanListRowClick(false);
                billList.selectRows(selectIndex);
                getView().showTipNotification(ResManager.loadKDString(
                        "前几步默认带出当前选中，无法取消勾选；如需取消勾选，请点击上一步返回",
                        "MainSubModelDimension_2", "epm-eb-formplugin"));
                return;
            }
        }
        // Reached when the selection keeps every default, or on the other tree screens; stores the
        // current list selection through the cache helper.
        getMainSubModelCacheHelper().cacheBillListSelect(listSelectedRowCollection, getBillList(), getMainSubModelCacheHelper());
    }

    private void setCanListRowClick(boolean isCanListRowClick) {
        // Stored as the strings "true" or "false" because the page cache holds strings; a missing
        // key reads as false in canListRowClick.
        this.getPageCache().put("canListRowClick", isCanListRowClick ? "true" : "false");
    }

    private boolean canListRowClick() {
        String canListRowClick = this.getPageCache().get("canListRowClick");
        return StringUtils.equals(canListRowClick, "true");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Changing the filter reloads the list, so the next row click on the examine screen is
        // ignored rather than checked against defaults.
        setCanListRowClick(false);
    }

    /**
     * 初始化列表控件
     */
    protected void initBillList() {
        final BillList billList = this.getControl(BILLLISTKEY);
        billList.setOrderBy("number");

        // The selection is kept when a "source" parameter is present; otherwise the list opens
        // with nothing ticked.
        if (kd.epm.eb.common.utils.StringUtils.isEmpty((String) getView().getFormShowParameter().getCustomParam("source"))) {
            billList.clearSelection();
        }
        // Clears the row-click flag before refresh, so on the examine screen the next listRowClick
        // is skipped and only re-arms the flag.
        setCanListRowClick(false);
        billList.refresh();
    }

    /**
     * 获取树的根节点
     */
    protected TreeNode getLeftTreeViewRootNode() {
        return null;
    }

    /**
     * 获取缓存中选中的id
     */
    protected Set<Long> getPageCacheChecked() {
        // The page cache key "sign" set to "1" means dataSet was already copied from the show
        // parameters; later calls read checkedData from the page cache.
        String sign = this.getPageCache().get("sign");
        if (kd.epm.eb.common.utils.StringUtils.equals("1", sign)) {
            String data = this.getPageCache().get("checkedData");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(data)) {
                return SerializationUtils.fromJsonString(data, Set.class);
            }
        } else {
            String dataSet = (String) this.getView().getFormShowParameter().getCustomParam("dataSet");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(dataSet)) {
                // On the first call, the dataSet parameter is copied into the page cache and sign
                // is set, so later calls skip the show-parameter lookup.
                this.getPageCache().put("checkedData", dataSet);
                this.getPageCache().put("sign", "1");
                return SerializationUtils.fromJsonString(dataSet, Set.class);
            }
        }
        // Falls back to an empty mutable set when neither the cache nor the parameter holds data,
        // including when sign is "1" but checkedData is empty.
        return new HashSet<>(16);
    }

    /**
     * 控件点击
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        //非主子模型插件不处理
        if (!isMainSubPlugin(getView())) return;
        // The clicked control's key is passed to canDoOperation, which runs before the inherited
        // click handling continues.
        canDoOperation(((Control) evt.getSource()).getKey());
    }

    /**
     * 控件点击
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        //非主子模型插件不处理
        if (!isMainSubPlugin(getView())) {
            return;
        }
        // Toolbar items are checked by item key, the same key space used in getControlTypeMap such
        // as "bardelete" or "btn_deltemplate".
        canDoOperation(evt.getItemKey());
    }


    /**
     * 按钮操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        //非主子模型插件不处理
        if (!isMainSubPlugin(getView())) {
            return;
        }
        // Operations are checked by operate key, for example "delete" on the business model list.
        canDoOperation(((FormOperate) args.getSource()).getOperateKey());
    }


    /**
     * 控件业务点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        //非主子模型插件不处理
        if (!isMainSubPlugin(getView())) {
            return;
        }
        canDoOperation(((Control) evt.getSource()).getKey());
    }

    /**
     * 控件业务点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        //非主子模型插件不处理
        if (!isMainSubPlugin(getView())) {
            return;
        }

        String key = evt.getItemKey();

        // The three screens below call updateSubSign for their own keys instead of canDoOperation;
        // every other screen checks the item key here as well.
        String baseName = getBaseNameByView(this.getView());
        // 业务规则组
        if (StringUtils.equals(baseName, "eb_bizrulegrouplist2")) {
            if (StringUtils.equals(key, "bar_forbidden")) {
                // Only bar_forbidden on the rule group list calls updateSubSign, passing the
                // selected ids from getMainSubSelectRowIds; other items do nothing here.
                updateSubSign(key, "", getMainSubSelectRowIds(key));
            }
        } else if (StringUtils.equals(baseName, "eb_examinelist")) {
            if (StringUtils.equals(key, "barenable") || StringUtils.equals(key, "barforbidden")) {
                updateSubSign(key, "", getMainSubSelectRowIds(key));
            }
        } else if (StringUtils.equals(baseName, "eb_rulemanage4")) {
            // On the rule script screen every item click calls updateSubSign as "barsave", with
            // the model's current number and no id set.
            updateSubSign("barsave", String.valueOf(this.getModel().getValue("number")), null);
        } else {
            //校验操作是否允许
            canDoOperation(evt.getItemKey());
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        //非主子模型插件不处理
        if (!isMainSubPlugin(getView())) {
            return;
        }

        //第二次确认
        if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)
                && getControlTypeMap() != null && getControlTypeMap().get(messageBoxClosedEvent.getCallBackId()) != null
                && kd.epm.eb.common.utils.StringUtils.equals("2", getControlTypeMap().get(messageBoxClosedEvent.getCallBackId()).getControlType())) {

            // The callback id is also used as the control type, so the selected ids are resolved
            // the same way as for the original button, for example confirmDeleteTreeNode reads the
            // focused group node.
            updateSubSign(messageBoxClosedEvent.getCallBackId(), "", getMainSubSelectRowIds(messageBoxClosedEvent.getCallBackId()));
        }


    }

    /**
     * 默认勾选指标项缓存
     */
    private void cacheDefaultSelectMap() {

        BillList billList = this.getBillList();
        // Screens with no bill list control skip default caching entirely.
        if(billList==null) return;
        billList.setOrderBy("number");

        //界面初次加载或者点击下一步的时候,缓存默认勾选
        String firstenter = this.getPageCache().get("firstenter");

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        Object btnClick = customParams.get("btnClick");

        // Seeds the cache on first entry to the page (firstenter not yet set) or when the page is
        // opened again by a "btn_down" button, compared without regard to case.
        if (StringUtils.isEmpty(firstenter) || (btnClick!=null && "btn_down".equalsIgnoreCase(btnClick.toString()))) {
            Set<Long> cacheUserSelectIds = this.getMainSubModelCacheHelper().getCacheUserSelectIds();

            // Existing user selections are never overwritten; the defaults are copied in only when
            // the user cache is empty.
            if (CollectionUtils.isEmpty(cacheUserSelectIds)) {
                //取选中行
                Set<Long> defaultSelectIdsFromParam = getDefaultSelectIdsFromParam();

                //用户勾选
                this.getMainSubModelCacheHelper().cacheUserSelectIds(defaultSelectIdsFromParam);

                //默认值
                this.getMainSubModelCacheHelper().cacheDefaultSelectIds(defaultSelectIdsFromParam);

            }
        }

        // Set unconditionally, so later data binds on the same page skip seeding unless btnClick
        // is btn_down.
        this.getPageCache().put("firstenter", "1");

    }

    /**
     * Member-tree form ids of the Template, Bizrule and Examine enum entries; only these screens
     * cache default selections after binding.
     */
    private final static Set<String> onlyMainSubModelMemberTreeSets = Sets.newHashSet(
            MainSubModelEnum.Template.getMemberTreemodel(),
            MainSubModelEnum.Bizrule.getMemberTreemodel(),
            MainSubModelEnum.Examine.getMemberTreemodel());

    /**
     * 页面初始化
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //主子模型指标选择界面,缓存默认勾选
        if (onlyMainSubModelMemberTreeSets.contains(this.getView().getEntityId())) {
            cacheDefaultSelectMap();
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (!isMainSubPlugin(getView())) {
            return;
        }
        afterDoOperationEventArgs.getOperateKey();

        String baseName = getBaseNameByView(this.getView());
        // 脚本
        if (StringUtils.equals(baseName, "eb_rulemanage4")) {
            // Runs only when a main number key is defined and the bound data entity has that
            // property.
            if (StringUtils.isNotEmpty(getMainNumberKey()) && getModel().getDataEntity().containsProperty(getMainNumberKey())) {
                String number = String.valueOf(this.getModel().getValue("number"));
                if (!StringUtils.equals("number", ResManager.loadResFormat("系统默认生成", "RuleManagePlugin3_0", "epm-eb-formplugin"))) {
                    Control control = this.getView().getControl("advconchildpanelap21");
                    Container container = (Container) control;
                    // The number of items in the panel becomes a suffix of the rule set number,
                    // for example number "R01" with three items gives "R01:3".
                    int size = container.getItems().size();
                    QFilter qFilter = new QFilter("number", "=", number + ":" + size);
                    qFilter.and(new QFilter("model", "=", this.getModelId()));
                    // updateSubSign is called only if a rule set with that composite number exists
                    // in the current model.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_bizruleset",
                            "id", qFilter.toArray());
                    if (dynamicObject != null) {
                        updateSubSign(afterDoOperationEventArgs.getOperateKey(), number + ":" + size, null);
                    }
                }
            }
        }
    }

    @Override
    public String getBaseName(String controlType) {

        // Each known base name maps to itself; unknown screens use the interface default, which
        // receives the control type.
        switch (getBaseNameByView(this.getView())) {
            // 业务规则组
            case "eb_bizrulegrouplist2":
                return "eb_bizrulegrouplist2";
            case "eb_businessmodellist":
                return "eb_businessmodellist";
            case "eb_examinelist":
                return "eb_examinelist";
            // 脚本
            case "eb_rulemanage4":
                return "eb_rulemanage4";
            case "epm_variablemanager":
                return "epm_variablemanager";
            // 模板
            case "eb_templatelist":
                return "eb_templatelist";
            default:
                return BgmdMainSubController.super.getBaseName(controlType);
        }
    }


    @Override
    public Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
        Set<String> numbers = new HashSet<>(16);
        // Builds the set of numbers of the selected list rows; screens not listed return an empty
        // set.
        switch (getBaseNameByView(this.getView())) {
            case "eb_bizrulegrouplist2":
                BillList billList = this.getControl(BILLLISTKEY);
                billList.getSelectedRows().forEach(e -> {
                    numbers.add(e.getNumber());
                });
                break;
            case "eb_examinelist":
                // 获取选中行的编码
                BillList list = this.getControl(BILLLISTKEY);
                ListSelectedRowCollection cards = list.getSelectedRows();
                if (CollectionUtils.isNotEmpty(cards)) {
                    for (ListSelectedRow card : cards) {
                        // For the examine copy button each number gets a "copy" suffix, for
                        // example "EX01" becomes "EX01copy"; other control types keep the plain
                        // number.
                        numbers.add(card.getNumber() + (StringUtils.equals("barcopy", controlType) ? "copy" : ""));
                    }
                }
                break;
            case "eb_templatelist":
                BillList billListTemp = this.getControl(BILLLISTKEY);
                ListSelectedRowCollection selectedRows = billListTemp.getSelectedRows();
                for (ListSelectedRow row : selectedRows) {
                    // The template copy button likewise appends "copy" to each selected template
                    // number.
                    numbers.add(row.getNumber() + ("btn_copytemplate".equals(controlType) ? "copy" : ""));
                }
                break;
            default:
                break;
        }
        return numbers;
    }

    /**
     * 获取主子模型控件类型
     */
    @Override
    public Map<String, MainSubControlMsg> getControlTypeMap() {

        // A new map is built on each call, keyed by control, operation or confirm-callback key;
        // the value's control type is "0" for copy, "1" for enable, disable or modify and "2" for
        // delete keys.
        Map<String, MainSubControlMsg> controlTypeMap = new HashMap<>(16);
        switch (getBaseNameByView(this.getView())) {
            // 业务规则组
            case "eb_bizrulegrouplist2":
                controlTypeMap.put("bar_delete", new MainSubControlMsg("2"));
                controlTypeMap.put("bar_forbidden", new MainSubControlMsg("1"));
                // Delete confirmation callbacks are listed with type "2" so confirmCallBack can
                // act on them after the user clicks Yes.
                controlTypeMap.put("deletebizrule_comfirm", new MainSubControlMsg("2"));
                break;
            //业务模型列表
            case "eb_businessmodellist":
                controlTypeMap.put("delete", new MainSubControlMsg("2"));
                controlTypeMap.put("delete_comfirm", new MainSubControlMsg("2"));
                break;
            //审核方案
            case "eb_examinelist":
                // 删除审核方案
                controlTypeMap.put("bardelete", new MainSubControlMsg("2"));
                // 确认删除审核方案
                controlTypeMap.put("confirmDeleteExamine", new MainSubControlMsg("2"));
                // 复制
                controlTypeMap.put("barcopy", new MainSubControlMsg("0"));
                // 禁用 启用
                controlTypeMap.put("barforbidden", new MainSubControlMsg("1"));
                controlTypeMap.put("barenable", new MainSubControlMsg("1"));

                //方案分组
                // 删除方案分组树节点
                controlTypeMap.put("btndelete", new MainSubControlMsg("2"));
                // 确认删除方案分组树节点
                controlTypeMap.put("confirmDeleteTreeNode", new MainSubControlMsg("2"));
                break;
            // 变量管理
            case "epm_variablemanager":
                controlTypeMap.put("btn_del", new MainSubControlMsg("2"));
                controlTypeMap.put("bar_del", new MainSubControlMsg("2"));
                controlTypeMap.put("VariableDelete", new MainSubControlMsg("2"));
                controlTypeMap.put("btn_modify", new MainSubControlMsg("1"));
                controlTypeMap.put("dimensionDelete", new MainSubControlMsg("2"));
                break;
            // 模板
            case "eb_templatelist":
                //删除模板
                controlTypeMap.put("btn_deltemplate", new MainSubControlMsg("2"));
                controlTypeMap.put("delete_template_comfirm", new MainSubControlMsg("2"));
                // Template copy uses type "0" and is the key for which getNumbers appends "copy".
                controlTypeMap.put("btn_copytemplate", new MainSubControlMsg("0"));
                // 删除模板目录树节点
                controlTypeMap.put("btn_delete", new MainSubControlMsg("2"));
                controlTypeMap.put("delete_catalog_comfirm", new MainSubControlMsg("2"));
                break;
            default:
                break;
        }

        return controlTypeMap;
    }

    /**
     * 获取主子模型元数据
     *
     * @param controlType 控件类型
     */
    @Override
    public String getDataMeta(String controlType) {
        // Returns the entity that holds the data a control acts on; tree-node delete keys map to
        // the catalog or category entity, and other keys map to the main entity of the screen.
        switch (getBaseNameByView(this.getView())) {
            // 业务规则组
            case "eb_bizrulegrouplist2":
                return "eb_bizruleset";
            // 变量管理
            case "epm_variablemanager":
                // Dimension deletes act on the dimension variable entity; all other variable
                // controls, including btn_del and btn_modify, act on period variables.
                if (StringUtils.equals(controlType, "bar_del") || StringUtils.equals(controlType, "dimensionDelete")) {
                    return "eb_dimensionvariable";
                }
                return "eb_periodvariable";
            // 模板
            case "eb_templatelist":
                if (StringUtils.equals(controlType, "btn_delete") || StringUtils.equals(controlType, "delete_catalog_comfirm")) {
                    return "eb_templatecatalog";
                }
                return "eb_templateentity";
            //业务模型列表
            case "eb_businessmodellist":
                return "eb_businessmodel";
            //审核方案
            case "eb_examinelist":
                if (StringUtils.equals("btndelete", controlType) || StringUtils.equals("confirmDeleteTreeNode", controlType)) {
                    return "eb_examinecategory";
                }
                return "eb_examine";
            default:
                return BgmdMainSubController.super.getDataMeta(controlType);
        }
    }

    @Override
    public Boolean deleteValidate(ControlParam controlParam, String controlType) {
        // Returns false when the ids being deleted are still referenced; when a screen finds no
        // ids, the interface default decides.
        switch (getBaseNameByView(this.getView())) {
            // 业务规则组
            case "eb_bizrulegrouplist2":
                // 校验业务规则是否被引用
                Object[] ids = checkAllDataFromMainDeleteIds(controlParam);
                if (ids != null && ids.length > 0) {
                    Set<Long> set = new HashSet<>(16);
                    for (Object obj : ids) {
                        set.add(IDUtils.toLong(obj));
                    }

                    // Builds a reference query in the current model with dimension 0 and member
                    // type RULE; the result is true only when no reference is found.
                    CheckQuote checkQuote = QuoteBuilder.build(this.getModelId(), 0L, set, MemberTypeEnum.RULE);

                    QuoteCheckResult check = QuoteRegDataCheck.get().checkQuoteResult(checkQuote);
                    return !check.isHasQuote();
                }
                break;
            // 业务模型
            case "eb_businessmodellist":
                Map<Long, Long> map = new HashMap<>(16);
                // 查询删除的主模型业务模型
                QFilter qFilter = new QFilter("id", "in", controlParam.getDeleteIds());
                // Reads only the main number key field of the records being deleted, so their
                // numbers can be matched in the sub models.
                DynamicObjectCollection mains = QueryServiceHelper.query(controlParam.getDataMete(), this.getMainNumberKey(), qFilter.toArray());
                //有主模型
                if (CollectionUtils.isNotEmpty(mains)) {
                    Set<Long> subIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(this.getModelId());

                    //有子模型
                    if (CollectionUtils.isNotEmpty(subIds)) {

                        Set<String> numbers = new HashSet<>(16);
                        mains.forEach(e -> numbers.add(e.getString(this.getMainNumberKey())));

                        //主模型查子模型信息
                        QFilter allSubQFilter = new QFilter("model", "in", subIds);
                        allSubQFilter.and(new QFilter(this.getMainNumberKey(), "in", numbers));
                        // Sub model records are kept only when syncstatus is not a single space;
                        // records that match no main number are never checked.
                        allSubQFilter.and(new QFilter("syncstatus", "!=", " "));
                        DynamicObjectCollection subs = QueryServiceHelper.query(controlParam.getDataMete(), "id,model", allSubQFilter.toArray());
                        //记录子模型数据id及所属模型
                        if (CollectionUtils.isNotEmpty(subs)) {
                            for (DynamicObject dynamicObject : subs) {
                                // Maps each matching sub record's id to the model it belongs to,
                                // so the reference checks run in that sub model.
                                map.put(dynamicObject.getLong("id"), dynamicObject.getLong("model"));
                            }
                        }
                    }
                }
                if (map.size() > 0) {
                    Boolean result = true;
                    for (Map.Entry<Long, Long> entry : map.entrySet()) {
                        // The first sub record with a reference found by checkQuote or
                        // checkControl makes the whole delete return false; the messages
                        // themselves are discarded here.
                        String msg = this.checkQuote(entry.getKey(), entry.getValue());
                        if (StringUtils.isNotEmpty(msg)) {
                            return false;
                        }
                        msg = this.checkControl(entry.getKey(), entry.getValue());
                        if (StringUtils.isNotEmpty(msg)) {
                            return false;
                        }
                    }
                    return result;
                }
                break;
            // 变量管理
            case "epm_variablemanager":
                // 校验变量是否被引用
                Object[] idsVar = checkAllDataFromMainDeleteIds(controlParam);
                if (idsVar != null && idsVar.length > 0) {
                    Set<Long> set = new HashSet<>(16);
                    for (Object obj : idsVar) {
                        set.add(IDUtils.toLong(obj));
                    }
                    // The dimension is taken from one record among the ids, and stays 0 when the
                    // query returns nothing; the reference check then uses it for all ids.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne(controlParam.getDataMete(), "dimension.id",
                            new QFilter("id", "in", set).toArray());
                    long dimensionid = 0;
                    if (dynamicObject != null) {
                        dimensionid = dynamicObject.getLong("dimension.id");
                    }
                    QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(this.getModelId(), dimensionid, set, MemberTypeEnum.VARIABLE));
                    return !quote.isHasQuote();
                }
                break;
            // 模板
            case "eb_templatelist":
                Object[] idsTemp = checkAllDataFromMainDeleteIds(controlParam);
                if (idsTemp != null && idsTemp.length > 0) {
                    // Template deletes are refused when checkIsReferenced finds a use and has
                    // already shown the notification.
                    return !checkIsReferenced(idsTemp);
                }
                break;
            default:
                break;
        }
        return BgmdMainSubController.super.deleteValidate(controlParam, controlType);
    }

    private boolean checkIsReferenced(Object[] pks) {
        // No ids means nothing can be referenced, so the delete is not blocked.
        if (pks == null || pks.length == 0)
            return false;
        //判断模板是否被任务引用
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_task", "name",
                new QFilter[]{
                        new QFilter("entryentity.templateid", "in", pks)
                });
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            // The message lists the distinct task names that reference any of the templates.
            this.getView().showTipNotification(ResManager.loadKDString("所选模板已被任务%s引用，不允许删除。", "BgTemplateListPlugin_16", "epm-eb-formplugin", new Object[]{dynamicObjects.stream()
                    .map(e -> e.getString("name")).collect(Collectors.toSet())}));
            return true;
        }

        //判断模板是否被滚动预算引用
        if (QueryServiceHelper.exists("eb_rollconfig", new QFilter[]{
                new QFilter("rolltemplate.fbasedataid", "in", pks)
        })) {
            this.getView().showTipNotification(ResManager.loadKDString("所选模板已被滚动预算引用，不允许删除。", "BgTemplateListPlugin_40", "epm-eb-formplugin", new Object[]{}));
            return true;
        }

        //该模板已被编制方案或预算模板权限引用，不允许删除。
        if (QueryServiceHelper.exists("eb_templateorg", new QFilter[]{
                new QFilter("template", "in", pks)
        }) || QueryServiceHelper.exists("eb_templateuser_entity", new QFilter[]{
                new QFilter("templateid", "in", pks)
        })) {

            this.getView().showTipNotification(ResManager.loadKDString("该模板已被编制方案或预算模板权限引用，不允许删除。", "BgTemplateListPlugin_42", "epm-eb-formplugin", new Object[]{}));
            return true;
        }
        return false;
    }

    /**
     * 是否有业务模型被引用
     */
    private String checkQuote(Long bizModelId, Long modelId) {

        //配置维度
        QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(modelId, 0L, bizModelId, MemberTypeEnum.BUSINESS_MODEL));
        if (quote.isHasQuote()) {
            return quote.getMsg();
        }
        String message = "";
        //数据集
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter datasetQf = new QFilter("businessmodel", "=", bizModelId);
        //判断数据集是否引用业务模型
        boolean quoteByDataset = QueryServiceHelper.exists("eb_dataset", new QFilter[]{modelQf, datasetQf});
        if (quoteByDataset) {
            message = ResManager.loadKDString("所选业务模型已被数据集引用，不可删除", "BusinessModelListPlugin_6", "epm-eb-formplugin", new Object[]{});
            return message;
        }
        // An empty string means no reference was found; deleteValidate treats any non-empty result
        // as blocking.
        return message;
    }

    /**
     * 控制是否被配置引用
     */
    private String checkControl(Long bizModelId, Long modelId) {
        // Checks three configuration entities in turn and returns the first message found, or an
        // empty string when none reference the business model.
        String message = "";
        //控制版本设置
        QFilter modelQf = new QFilter("model", "=", modelId);
        // The control version entity names its business model field "bussmodel", unlike
        // "businessmodel" in the control dimension entity.
        QFilter datasetQf = new QFilter("bussmodel", "=", bizModelId);
        //判断控制版本是否与业务模型关联
        boolean quoteByDataset = QueryServiceHelper.exists("eb_controlversion", new QFilter[]{modelQf, datasetQf});
        if (quoteByDataset) {
            message = ResManager.loadKDString("业务模型被“控制版本设置”引用，不可删除", "BusinessModelListPlugin_8", "epm-eb-formplugin", new Object[]{});
            return message;
        }
        //预算控制维度
        modelQf = new QFilter("model", "=", modelId);
        datasetQf = new QFilter("businessmodel", "=", bizModelId);
        //判断预算控制维度是否与业务模型关联
        quoteByDataset = QueryServiceHelper.exists("eb_bgmcontroldimension", new QFilter[]{modelQf, datasetQf});
        if (quoteByDataset) {
            message = ResManager.loadKDString("业务模型被“预算控制维度”引用，不可删除", "BusinessModelListPlugin_9", "epm-eb-formplugin", new Object[]{});
            return message;
        }
        //维度匹配规则
        modelQf = new QFilter("model", "=", modelId);
        // Dimension match rules hold the business model in a nested entry, so the filter path goes
        // through both entry levels.
        datasetQf = new QFilter("entryentity.subentryentity.bussmodel", "=", bizModelId);
        //判断维度匹配规则是否与业务模型关联
        quoteByDataset = QueryServiceHelper.exists("eb_dimmaterule", new QFilter[]{modelQf, datasetQf});
        if (quoteByDataset) {
            message = ResManager.loadKDString("业务模型被“维度匹配规则”引用，不可删除", "BusinessModelListPlugin_10", "epm-eb-formplugin", new Object[]{});
            return message;
        }
        return message;
    }


    @Override
    public Set<Long> getMainSubSelectRowIds(String controlType) {
        // Returns a mutable id set whose source depends on the screen and control type; screens or
        // keys not handled here use the interface default.
        Set<Long> ids = new HashSet<>(16);
        switch (getBaseNameByView(this.getView())) {
            case "epm_variablemanager":
                if (StringUtils.equals(controlType, "bar_del") || StringUtils.equals(controlType, "dimensionDelete")) {
                    TreeView treeView = (TreeView) this.getControl(TREEVIEW);
                    // Dimension deletes act on the focused tree node; with no focus the set stays
                    // empty.
                    String nodeId = treeView.getTreeState().getFocusNodeId();
                    if (StringUtils.isNotEmpty(nodeId)) {
                        ids.add(IDUtils.toLong(nodeId));
                    }
                } else {
                    // 获取entryentity 勾选的
                    EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
                    // Other variable controls use the ticked rows of the entry grid, reading each
                    // row's "id" from the model; no ticked rows gives an empty set.
                    int[] rows = entryGrid.getSelectRows();
                    if (rows == null || rows.length == 0) {
                        return ids;
                    }
                    for (int i = 0; i < rows.length; i++) {
                        DynamicObject rowObj = getModel().getEntryRowEntity(ENTRYENTITY, rows[i]);
                        ids.add(rowObj.getLong("id"));
                    }
                }
                return ids;
            case "eb_templatelist":
                //树节点删除
                if (StringUtils.equals("btn_delete", controlType) || StringUtils.equals("delete_catalog_comfirm", controlType)) {
                    TreeView treeView = (TreeView) this.getControl("templatecatalogtree");
                    String nodeId = treeView.getTreeState().getFocusNodeId();
                    if (StringUtils.isNotEmpty(nodeId)) {
                        ids.add(IDUtils.toLong(nodeId));
                    }
                    return ids;
                }
                break;
            //审核方案
            case "eb_examinelist":
                // 方案分组树节点删除
                if (StringUtils.equals(controlType, "confirmDeleteTreeNode") || StringUtils.equals(controlType, "btndelete")) {
                    TreeView treeView = (TreeView) this.getControl("examinegrouptree");
                    String curNodeId = treeView.getTreeState().getFocusNodeId();
                    if (StringUtils.isNotEmpty(curNodeId)) {
                        ids.add(IDUtils.toLong(curNodeId));
                    }
                    return ids;
                } else {
                    BillList list = this.getControl(BILLLISTKEY);
                    ListSelectedRowCollection cards = list.getSelectedRows();
                    // Scheme-level actions use the primary keys of all selected list rows,
                    // converted to Longs.
                    Object[] selectIds = cards.getPrimaryKeyValues();
                    for (Object selectId : selectIds) {
                        ids.add(IDUtils.toLong(selectId));
                    }
                }
                return ids;
            default:
                break;
        }
        return BgmdMainSubController.super.getMainSubSelectRowIds(controlType);
    }

    @Override
    public QFilter getCustomQFilter(ControlParam controlParam, String controlType) {
        switch (getBaseNameByView(this.getView())) {
            case "eb_examinelist":
                // 方案分组树节点删除
                if (StringUtils.equals(controlType, "confirmDeleteTreeNode")) {
                    QFilter qFilter = new QFilter("model", "=", controlParam.getModelId());
                    qFilter.and("code", "in", controlParam.getNumbers());
                    return qFilter;
                }
                break;
            default:
                break;
        }

        // Every other screen or control type uses the interface's default filter.
        return BgmdMainSubController.super.getCustomQFilter(controlParam, controlType);
    }
}

/*
 * Drives the business-rule list page: toolbar clicks, hyperlinks, button clicks, confirmations and
 * closed sub-pages all arrive at the overrides here, and each is routed by its key through a
 * switch. Most toolbar actions read the primary keys of the selected rows of the billlistap list,
 * check them with RuleBatchUtils, and then open a rule, release, copy, batch-modify or execution
 * page. When such a page closes, control comes back to closedCallBack with a matching action id.
 * Changes to stored rules (deletion, cancelling a release, the two upgrade actions) run inside
 * LockUtils.lockWithTxHandle under a key built from the RuleManagePlugin3 class name plus the
 * model id, which is the same key that force_unlock releases. The chosen business model is kept in
 * the bizmodel field and feeds both the rule-cache clearing and the pages that get opened. After
 * most changes the page clears its tree cache and calls refreshAll.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteRegDataCheck;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.RuleBatchModifyPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulebatch.OpenRuleBatchPojo;
import kd.epm.eb.formplugin.rulebatch.OpenRuleBatchPojoTypeEnum;
import kd.epm.eb.formplugin.rulebatch.RuleBatchListPageContextPojo;
import kd.epm.eb.formplugin.rulebatch.RuleBatchListUtils;
import kd.epm.eb.formplugin.rulebatch.RuleBatchUtils;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.RuleReleaseUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleCaseUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleBatchModifyUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.olap.impl.bizrule.RuleService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * getModelId, refreshAll, refreshBillList, clearTreeCache, writeLog and the page-cache helpers
 * used below are not defined in this class and come from the BizRuleGroupList2 superclass chain.
 */
public class BizRuleGroupListPlugin2 extends BizRuleGroupList2 {

    private static Log log = LogFactory.getLog(BizRuleGroupListPlugin2.class);
    /**
     * Callback id of the delete confirmation. confirmCallBack matches on it and deletes only after
     * the user answers Yes.
     */
    private static final String CALLBACK_DELETEBIZRULE = "deletebizrule_comfirm";
    /**
     * Public callback id for confirmations. When one with this id closes, confirmCallBack reloads
     * the page whatever the user answered.
     */
    public static final String CALLBACK_REFRESH = "refresh_comfirm";
    /**
     * Action id of the business-model picker opened by showBizModelForm. closedCallBack uses it to
     * apply the chosen model.
     */
    private static final String BIZMODEL_CALLBACK = "bizmodelclick";
    /**
     * These toolbar item keys double as switch labels in itemClick. rule_batch is also the
     * close-callback id of the rule-group page, and that id has no own case in closedCallBack, so
     * it ends in the default branch.
     */
    private static final String force_unlock = "force_unlock";
    private static final String bar_edit = "bar_edit";
    private static final String remove_mutex = "remove_mutex";
    private static final String rule_batch = "rule_batch";

    @Override
    public void initialize() {
        // The plugin and data model fields are filled before super.initialize() so that both are
        // already set when the parent initialisation runs.
        this.formPlugin = this;
        this.dataModel = this.getModel();
        super.initialize();

        // Binds the filter panel to the eb_bizruleset entity. If the panel control is absent, no
        // search listener is registered and searches never reach the page cache.
        FilterContainer fc = (FilterContainer)this.getControl("filtercontainerule");//过滤面板
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId("eb_bizruleset");
            fc.addSearchClickListener(event -> {
                FilterParameter filterParameter = event.getFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                List<QFilter> fastQFilters = event.getFastQFilters();
                //多过滤条件合并
                qFilters.addAll(fastQFilters);
                // The panel filters, with the fast filters appended, are stored Base64-serialized
                // under searchFilters in the page cache before refreshBillList is called.
                getPageCache().put("searchFilters", SerializationUtils.serializeToBase64(qFilters));
                refreshBillList();
            });
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The parent handles the click first. The switch then acts on the item key, and keys
        // without a case do nothing.
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = this.getControl("billlistap");
        this.getPageCache().get("KEY_MODEL_ID");

        switch (key) {
            case "bar_add":
                // New rule: the rule page opens in NEW mode with the model id and the current
                // business model id, which is 0 when none is chosen (see getBizModelId).
                LambdaUtils.run(()->{
                    OpenRulePojo openRulePojo = new OpenRulePojo();
                    openRulePojo.setTypeString(OpenRulePojoTypeEnum.NEW.name());
                    openRulePojo.setModelIdLong(this.getModelId());
                    openRulePojo.setBusinessModelIdLong(getBizModelId());
                    RuleUtils.openRule(getView(), openRulePojo);
                });
                break;
            case bar_edit:
                // Edit: an empty or null selection only shows a tip. Otherwise every selected
                // primary key is checked by RuleBatchUtils.checkRuleBatchRule, and the rule page
                // opens in EDIT mode for all of them.
                LambdaUtils.run(() -> {
                    ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                    if (listSelectedRowCollection == null || listSelectedRowCollection.size() == 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    List<Long> ruleIdLongList = listSelectedRowCollection.stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                    RuleBatchUtils.checkRuleBatchRule(ruleIdLongList);
                    OpenRulePojo openRulePojo = new OpenRulePojo();
                    openRulePojo.setRuleIdLongList(ruleIdLongList);
                    openRulePojo.setTypeString(OpenRulePojoTypeEnum.EDIT.name());
                    RuleUtils.openRule(getView(), openRulePojo);
                });
                break;
            case "bar_delete":
                // Delete, first stage: this step only validates and asks for confirmation. The
                // actual removal runs later in confirmCallBack under CALLBACK_DELETEBIZRULE.
                LambdaUtils.run(() -> {
                    if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选择要删除的业务规则。", "BizRuleGroupListPlugin2_4", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // A Set collapses duplicate keys. The same set feeds the batch check, the
                    // status query and the reference check.
                    Set<Long> ruleIdLongSet = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toSet());
                    RuleBatchUtils.checkRuleBatchRule(ruleIdLongSet);
                    // Reads only the number of those selected rules whose status is ENABLE. Any
                    // hit aborts with an exception that names them: published rules R01 and R02
                    // give the message argument "R01,R02".
                    List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fnumber")
                            .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                            .whereIn("fid", ruleIdLongSet)
                            .toRowList();
                    if (CollectionUtils.isNotEmpty(ebBizrulesetList)) {
                        String contentString = ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.joining(","));
                        throw new KDBizException(ResManager.loadResFormat("%1发布状态的规则无法直接删除", "BizRuleGroupListPlugin2_45", "epm-eb-formplugin", contentString));
                    }
                    //资源引用检查
                    CheckQuote checkQuote = QuoteBuilder.build(this.getModelId(), 0L, ruleIdLongSet, MemberTypeEnum.RULE);
                    // Checks whether other resources reference these rules, as type RULE with 0 as
                    // the second argument. If any do, the reference details are shown and no
                    // confirmation is offered.
                    QuoteCheckResult check = QuoteRegDataCheck.get().checkQuoteResult(checkQuote);
                    if (check.isHasQuote()) {
                        this.getView().showMessage(ResManager.loadKDString("规则已被引用，不可删除", "DimDeleteAction_0", "epm-eb-formplugin", new Object[0]),
                                check.getMsg(),
                                MessageTypes.Default);
                        return;
                    }
                    // The confirmation carries CALLBACK_DELETEBIZRULE with this plugin as
                    // listener, so the user's answer arrives in confirmCallBack.
                    this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "BizRuleGroupListPlugin2_5", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_DELETEBIZRULE, this));
                });
                break;
            case "bar_refresh":
                // Refresh clears the tree cache and reloads through resetFilter. It then drops the
                // OLAP rule-service cache of the current business model, or of id 0 when no model
                // is chosen.
                resetFilter();
                // 清除OLAP层规则服务的缓存
                RuleService.getInstance().deleteRuleFromCache(getBizModelId());
                break;
            case "bar_updaterule":
                // Rebuilds the rule dependency graph of the model under the model lock. The
                // operation log is written after the locked block has returned.
                LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + this.getModelId(), () -> updateRules());
                writeLog(ResManager.loadKDString("升级规则依赖", "BizRuleGroupListPlugin2_47", "epm-eb-formplugin"),
                        ResManager.loadKDString("升级规则依赖成功", "BizRuleGroupListPlugin2_48", "epm-eb-formplugin"));
                break;
            case "bar_updateold":
                // Upgrade of old data: the three steps run in order under the model lock. The
                // finally block makes RuleUtils.checkExist run even when one of them throws.
                LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + this.getModelId(), () -> {
                    try {
                        updateOld();
                        RuleUtils.fixErrorData(getModelId());
                        // 创建规则的成员引用数据
                        RuleUtils.createMemberReference(getModelId());
                    } finally {
                        RuleUtils.checkExist(this.getModelId(), this.getView());
                    }
                });
                break;
            case "bar_graphlog":
                showGraphLog();
                break;
            case "bar_executecase2":
                executeCase();
                break;
            case "bar_executeinstance":
                showInstanLog();
                break;
            case "relation_graph":
                LambdaUtils.run(() -> {
                    ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                    // The relation graph is shown for exactly one rule. No selection or several
                    // selected rows only show a tip.
                    if (CollectionUtils.isEmpty(listSelectedRowCollection) || listSelectedRowCollection.size() != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一条业务规则。", "RelationGraphPlugin_1", "epm-eb-formplugin"));
                        return;
                    }
                    RelationGraphService.openRelationGraphByRuleIdLong(this.getView(), ObjUtils.getLong(listSelectedRowCollection.get(0).getPrimaryKeyValue()));
                });
                break;
            case force_unlock:
                //强制解锁
                LockUtils.forceUnlock(RuleManagePlugin3.class.getName() + this.getModelId());
                break;
            case "variable_set":
                this.showVariableSetFrom();
                break;
            case "check_ruleenlarge":
                //检查是否涉及规则扩展维度
                RuleUtils.checkRuleEnlarge(this.getView(), this.getModelId());
                break;
            case "btn_release":
                // Release: the selected rules are validated and handed to the release page. That
                // page closes with RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING, which
                // closedCallBack handles.
                LambdaUtils.run(() -> {
                    BillList ruleBillList = this.getControl("billlistap");
                    if (ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                    RuleBatchUtils.checkRuleBatchRule(ruleIdLongList);
                    RuleReleaseUtils.openRuleReleasePlugin(this.getView(), ruleIdLongList, new CloseCallBack(this, "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING"));
                });
                break;
            case "btn_cancel_release":
                LambdaUtils.run(() -> {
                    BillList ruleBillList = this.getControl("billlistap");
                    // Cancel release: the empty-selection check runs before the lock is taken, so
                    // an empty selection never acquires it. Gathering, checking and cancelling the
                    // ids, plus logging, happen inside the lock.
                    if (ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + this.getModelId(), () -> {
                        List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                        RuleBatchUtils.checkRuleBatchRule(ruleIdLongList);
                        RuleUtils.cancelRelease(ruleIdLongList);
                        writeLog(ResManager.loadKDString("取消发布", "RuleReleasePlugin_15", "epm-eb-formplugin", new Object[0]),
                                ResManager.loadKDString("取消发布成功", "RuleReleasePlugin_16", "epm-eb-formplugin", new Object[0]));
                        getView().showTipNotification(ResManager.loadKDString("取消发布成功", "RuleManagePlugin3_23", "epm-eb-formplugin", new Object[0]));
                        refreshAll();
                    });

                });
                break;
            case "btn_copy_rule":
                //复制规则
                LambdaUtils.run(() -> {
                    // Copy opens the rule page in COPY mode with every selected id, the model id
                    // and the business model id.
                    BillList ruleBillList = this.getControl("billlistap");
                    if (ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                    RuleBatchUtils.checkRuleBatchRule(ruleIdLongList);
                    OpenRulePojo openRulePojo = new OpenRulePojo();
                    openRulePojo.setTypeString(OpenRulePojoTypeEnum.COPY.name());
                    openRulePojo.setRuleIdLongList(ruleIdLongList);
                    openRulePojo.setModelIdLong(this.getModelId());
                    openRulePojo.setBusinessModelIdLong(getBizModelId());
                    RuleUtils.openRule(getView(), openRulePojo);
                });
                break;
            case remove_mutex:
                //清除互斥
                LambdaUtils.run(() -> {
                    BillList ruleBillList = this.getControl("billlistap");
                    if (ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                    // Clears the mutual-exclusion records of the selected rules within this model.
                    // Unlike edit, delete or release, no RuleBatchUtils check is made before this
                    // call.
                    RuleUtils.removeRuleMutexPojoList(this.getModelId(), ruleIdLongList);
                    getView().showSuccessNotification(ResManager.loadKDString("清除成功", "RuleManagePlugin3_38", "epm-eb-formplugin", new Object[0]));
                });
                break;
            case rule_batch:
                //规则分组
                LambdaUtils.run(() -> {
                    // Opens the rule-group list for the current model. No rule selection is needed
                    // for this action.
                    RuleBatchListPageContextPojo ruleBatchListPageContextPojo = new RuleBatchListPageContextPojo();
                    ruleBatchListPageContextPojo.setModelIdLong(this.getModelId());
                    RuleBatchListUtils.open(this.getView(), ruleBatchListPageContextPojo, new CloseCallBack(this, rule_batch));
                });
                break;
            case "btn_batch_modify":
                //批量修改
                LambdaUtils.run(() -> {
                    BillList ruleBillList = this.getControl("billlistap");
                    if (ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                    // Batch modify refuses published rules the same way delete does and names
                    // them, for example "R01,R02". It does not call the RuleBatchUtils check, and
                    // its result returns through closedCallBack under btn_batch_modify.
                    List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fnumber")
                            .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                            .whereIn("fid", ruleIdLongList)
                            .toRowList();
                    if (CollectionUtils.isNotEmpty(ebBizrulesetList)) {
                        String contentString = ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.joining(","));
                        throw new KDBizException(ResManager.loadResFormat("已发布的规则不允许修改：%1", "BizRuleGroupListPlugin2_49", "epm-eb-formplugin", contentString));
                    }
                    RuleBatchModifyPojo ruleBatchModifyPojo = new RuleBatchModifyPojo();
                    ruleBatchModifyPojo.setRuleIdLongList(ruleIdLongList);
                    ruleBatchModifyPojo.setModelIdLong(this.getModelId());
                    ruleBatchModifyPojo.setBusinessModelIdLong(getBizModelId());
                    RuleBatchModifyUtils.open(this.getView(), ruleBatchModifyPojo, new CloseCallBack(this, "btn_batch_modify"));
                });
                break;
            default:
                break;
        }

    }

    /**
     * 显示变量赋值表单, 如果存在则显示已有,不存在则新建
     */
    private void showVariableSetFrom() {
        Map<String, Object> params = new HashMap<>(16);

        long modelId = this.getModelId();

        // Looks up the variable record of this model with type 1. queryOne yields one row or null.
        QFilter qFilter = new QFilter("model", "=", modelId)
                .and("type", "=", "1");

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rule_varible", "id", qFilter.toArray());
        Long id = null;

        params.put("model", modelId);
        params.put("type", "1");

        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("eb_rule_varible");
        parameter.setCustomParams(params);

        // When a record is found, its id becomes the pk, so the form shows that record. Otherwise
        // the form gets only the model and type custom params and no pk.
        if (null != dynamicObject) {
            id = dynamicObject.getLong("id");
            parameter.setPkId(id.toString());
        }
        parameter.setCaption(ResManager.loadKDString("变量赋值", "BizRuleGroupListPlugin2_37", "epm-eb-formplugin"));
        // The form opens modal in edit status, whether or not a record was found.
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Closing this form returns action id showvariableset. closedCallBack has no case for it,
        // so the default branch clears the tree cache and refreshes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "showvariableset");
        parameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(parameter);
    }

    /**
     * Opens the rule-graph change log as a read-only list in a new main tab, filtered to the
     * current model.
     */
    private void showGraphLog() {
        ListShowParameter lsp = new ListShowParameter();
        // The page id joins the model id and the current page id with an underscore: model 100 on
        // page abc gives "100_abc".
        lsp.setPageId(this.getModelId() + "_" + this.getView().getPageId());
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setStatus(OperationStatus.VIEW);
        lsp.setBillFormId("eb_rule_graph_change_log");
        lsp.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("model", "=", this.getModelId())));
        this.getView().showForm(lsp);
    }

    /**
     * Opens the rule instance list, filtered to the current model, in a new main tab. Its close
     * action id log_close falls to the default branch of closedCallBack.
     */
    private void showInstanLog() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setPageId(lsp.getBillFormId() + this.getModelId() + "_" + this.getView().getPageId());
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("eb_rule_instance");
        lsp.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("model", "=", this.getModelId())));
        lsp.setCloseCallBack(new CloseCallBack(this, "log_close"));
        this.getView().showForm(lsp);
    }

    /**
     * Opens the rule execution-case page for the current model and business model. The close
     * callback is null, so closing that page triggers nothing here.
     */
    private void executeCase() {
        ExecuteRuleCasePojo executeRuleCasePojo = new ExecuteRuleCasePojo();
        executeRuleCasePojo.setModelIdLong(this.getModelId());
        executeRuleCasePojo.setBusinessModelIdLong(this.getBizModelId());
        ExecuteRuleCaseUtils.open(this.getView(), executeRuleCasePojo, null);
    }

    /**
     * Reached from itemClick only inside the model lock. It rebuilds the graph for every rule of
     * the model, then notifies the user and reloads the page.
     */
    private void updateRules() {
        RuleGraphService.getInstance().updateGraphByModel(this.getModelId());
        this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "BizRuleGroupListPlugin2_12", "epm-eb-formplugin"));
        refreshAll();
    }

    /**
     * Runs inside the model lock, before fixErrorData and createMemberReference. It converts old
     * relation data and clears the cached rules of the whole model, not of a single business
     * model.
     */
    private void updateOld() {
        RuleRelationService.getInstance().updateOldData(this.getModelId());
        // 清除OLAP层规则服务的缓存
        RuleService.getInstance().deleteRuleFromCacheByModel(this.getModelId());
        this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "BizRuleGroupListPlugin2_12", "epm-eb-formplugin"));
        refreshAll();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        // The parent sees every confirmation first. This override reacts only to the delete and
        // refresh ids.
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case CALLBACK_DELETEBIZRULE:
                // Any answer other than Yes leaves the rules untouched.
                if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                    LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + this.getModelId(), () -> {
                        // Inside the lock the selection, the batch check and the published-status
                        // test are repeated on the rows selected at answer time. An empty
                        // selection now only shows a tip.
                        BillList billList = this.getControl("billlistap");

                        Set<Long> ruleIdLongSet = billList.getSelectedRows().stream()
                                .map(item -> ObjUtils.getLong(item.getPrimaryKeyValue()))
                                .collect(Collectors.toSet());

                        if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                            getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
                            return;
                        }

                        RuleBatchUtils.checkRuleBatchRule(ruleIdLongSet);
                        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fnumber")
                                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                                .whereIn("fid", ruleIdLongSet)
                                .toRowList();
                        if (CollectionUtils.isNotEmpty(ebBizrulesetList)) {
                            String contentString = ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.joining(","));
                            throw new KDBizException(ResManager.loadResFormat("%1发布状态的规则无法直接删除", "BizRuleGroupListPlugin2_45", "epm-eb-formplugin", contentString));
                        }

                        // Deletion comes only after every check has passed. Because a failed check
                        // throws first, nothing is then deleted, logged or synchronised.
                        RuleUtils.deleteRule(this.getModelId(), ruleIdLongSet);

                        writeLog(ResManager.loadKDString("删除", "BizRuleGroupListPlugin2_31", "epm-eb-formplugin"),
                                ResManager.loadKDString("删除业务规则成功", "BizRuleGroupListPlugin2_32", "epm-eb-formplugin"));
                        // The page is reloaded and the success notice shown before the quote data
                        // and the rule cache are cleaned up below.
                        refreshAll();
                        getView().showSuccessNotification(ResManager.loadKDString("删除成功", "RuleManagePlugin2_101", "epm-eb-formplugin", new Object[0]));

                        // 资源集成的规则和规则集删除同步
                        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.BizRule.getType(), ruleIdLongSet});
                        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.BizRuleList.getType(), ruleIdLongSet});
                        // 清除OLAP层规则服务的缓存
                        RuleService.getInstance().deleteRuleFromCache(getBizModelId());
                    });
                }
                break;
            case CALLBACK_REFRESH:
                refreshAll();
                break;
            default:
                break;
        }
    }


    /**
     * Returns the id held in the bizmodel field, or 0 when no business model is chosen. Callers
     * pass this value on unchanged, so 0 stands for "no business model" in the pages they open.
     */
    private Long getBizModelId() {
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue("bizmodel");
        if (bizModel == null) {
            return 0L;
        }
        return bizModel.getLong("id");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        String fieldName = hyperLinkClickEvent.getFieldName();
        switch (fieldName) {
            case "rule_number":
            case "number":
                //列表中点击编号  编辑
                LambdaUtils.run(() -> {
                    // Clicking a rule number opens the rule page for the keys returned by
                    // getSelectRuleIdAndName with the page's model id. No open type is set on this
                    // path.
                    BillList list = (BillList) hyperLinkClickEvent.getSource();
                    Map<Long, String> ruleMap = getSelectRuleIdAndName(list);
                    OpenRulePojo openRulePojo = new OpenRulePojo();
                    openRulePojo.setModelIdLong(this.getModelId());
                    openRulePojo.setRuleIdLongList(new ArrayList<>(ruleMap.keySet()));
                    RuleUtils.openRule(getView(), openRulePojo);
                });
                break;
            case "rulebatch_number" :
                //点击规则组编号
                LambdaUtils.run(() -> {
                    // The focused row's primary key identifies the rule, and only its group and
                    // model columns are read.
                    Long primaryKeyLong = ObjUtils.getLong(((BillList) hyperLinkClickEvent.getSource()).getFocusRowPkId());
                    EbBizruleset ebBizruleset = OrmBuilder.clazz(EbBizruleset.class).field("frulebatch", "fmodel").whereEqual("fid", primaryKeyLong).getTarget();
                    // A missing rule only causes a refresh, so the list drops rows that no longer
                    // exist.
                    if (ebBizruleset == null) {
                        refreshAll();
                        return;
                    }
                    // Opens, in OPEN mode, the rule group the rule belongs to, using the model id
                    // stored on the rule.
                    OpenRuleBatchPojo openRuleBatchPojo = new OpenRuleBatchPojo();
                    openRuleBatchPojo.setModelIdLong(ebBizruleset.getModelLong());
                    openRuleBatchPojo.setRuleBatchIdLong(ebBizruleset.getRulebatchLong());
                    openRuleBatchPojo.setTypeString(OpenRuleBatchPojoTypeEnum.OPEN.name());
                    RuleBatchUtils.open(this.getView(), openRuleBatchPojo);
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // After the parent has handled the close event, the action id picks the follow-up. Ids
        // without their own case clear the tree cache and refresh.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "eb_bizruleset":
                //新增规则 :保存数据后关闭表单反馈一个actionId = eb_bizruleset
                refreshAll();
                break;
            case BIZMODEL_CALLBACK:
                // Only a row collection with at least one row is applied. The first row's primary
                // key becomes the new model: pk 123 becomes the string "123" and is then parsed to
                // 123L for the saved user choice.
                if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                    if (returnData.size() > 0) {
                        String bizModelId = returnData.get(0).getPrimaryKeyValue().toString();
                        // Field value, saved user choice, cache and labels are all updated before
                        // the tree cache is cleared and refreshAll runs, so the reload already
                        // sees the new model.
                        this.getModel().setValue("bizmodel", bizModelId);
                        UserSelectUtils.saveUserSelectBusinessModelId(this.getView(), this.getModelId(), Long.parseLong(bizModelId));
                        setBizModelCache(bizModelId);
                        updateBizModelLabels();//更新显示
                        clearTreeCache();
                        refreshAll();
                    }
                }
                break;
            case "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING":
                LambdaUtils.run(() -> {
                    // The return data is expected as a JSON string. Blank data, a null parse
                    // result or a blank type ends handling with no refresh at all.
                    String jsonString = ObjUtils.getString(evt.getReturnData());
                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }
                    ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                    if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                        return;
                    }
                    // Both release outcomes clear the tree cache and refresh. Release-and-execute
                    // then also opens the execution page.
                    switch (returnDataToParentPojo.getTypeString()){
                        case "btn_release":
                            LambdaUtils.run(() -> {
                                clearTreeCache();
                                refreshAll();
                            });
                            break;
                        case "btn_release_and_execute":
                            LambdaUtils.run(() -> {
                                clearTreeCache();
                                refreshAll();
                                // The execution-case parameters travel as a JSON string in
                                // paramString and are parsed into an ExecuteRuleCasePojo.
                                ExecuteRuleCasePojo executeRuleCasePojo = JsonUtils.readValue(returnDataToParentPojo.getParamString(), ExecuteRuleCasePojo.class);
                                ExecuteRuleCaseUtils.open(this.getView(), executeRuleCasePojo, null);
                            });
                            break;
                        default:
                            break;
                    }
                });
                break;
            case "btn_batch_modify":
                LambdaUtils.run(() -> {
                    String jsonString = ObjUtils.getString(evt.getReturnData());
                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }
                    ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                    if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                        return;
                    }
                    // Only the btnok type counts as success and triggers the notice and refresh.
                    // Any other type leaves the page unchanged.
                    if ("btnok".equals(returnDataToParentPojo.getTypeString())) {
                        LambdaUtils.run(() -> {
                            getView().showSuccessNotification(ResManager.loadKDString("批量修改成功", "RuleBatchModifyPlugin_8", "epm-eb-formplugin", new Object[0]));
                            clearTreeCache();
                            refreshAll();
                        });
                    }
                });
                break;
            default:
                // Covers showvariableset, log_close, rule_batch and any other id without its own
                // case.
                clearTreeCache();
                refreshAll();
                break;
        }
    }

    /**
     * Page-cache key of the member tree data, passed to TreeSearchUtil when searching the data
     * tree.
     */
    private static final String D_DATA = "treelistdata1";
    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        // The control key is lower-cased before matching, so the case labels below must be written
        // in lower case.
        String source = c.getKey().toLowerCase();
        switch (source) {
            case "bizmodelselect" ://业务模型选择
                showBizModelForm();
                break;
            case "searchbeforedepend"  ://维度上查找
                // The previous and next buttons on the dimension tree search it left or right.
                // They use the depend control name built from bizrulecatalog.
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                        new TreeSearchUtil.TreeSearchParam(getControlNameString("bizrulecatalog", "depend"), TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnextdepend" :
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                        new TreeSearchUtil.TreeSearchParam(getControlNameString("bizrulecatalog", "depend"), TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case "searchbeforedata"  ://成员上查找
                // Searching the member tree additionally passes the D_DATA cache key and the
                // "data" name, so its results come from the member tree's own cached data.
                TreeSearchUtil.TreeSearchParam treeSearchParam = new TreeSearchUtil.TreeSearchParam(getControlNameString("bizrulecatalog", "data"), D_DATA, "data", TreeSearchUtil.SearchBtnStatus.LEFT);
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), treeSearchParam);
                break;
            case "searchnextdata" :
                TreeSearchUtil.TreeSearchParam treeSearchParam1 = new TreeSearchUtil.TreeSearchParam(getControlNameString("bizrulecatalog", "data"), D_DATA, "data", TreeSearchUtil.SearchBtnStatus.RIGHT);
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), treeSearchParam1);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the business-model picker as a modal, single-select lookup list of 960 by 580 pixels.
     * The chosen row comes back through BIZMODEL_CALLBACK.
     */
    private void showBizModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("eb_businessmodel");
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

        listShowParameter.setCloseCallBack(new CloseCallBack(this, BIZMODEL_CALLBACK));

        // Starts from the bizmodel field's own filters, or from an empty list when it has none. A
        // filter on the current model is then always added.
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl("bizmodel")).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<QFilter>(16);
        }
        qFilterList.add(new QFilter("model", "=", this.getModelId()));
        // The noNeedDefaultQFilter flag is set only when the parameter already has a custom-params
        // map.
        if (listShowParameter.getCustomParams() != null) {
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    private void resetFilter() {
        // Clears the tree cache through the BizRuleGroupListTree2 instance for this plugin and the
        // dataModel set in initialize, then reloads the page.
        BizRuleGroupListTree2.getInstance(this, this.dataModel).clearTreeCache();
        refreshAll();
    }

}

/*
 * A dialog that sets the budget-period range of several rules at once. The caller passes a
 * RuleBatchModifyPojo as JSON in the custom parameters. It is kept in the page cache and is the
 * only state shared between clicks and callbacks, so each handler re-reads it and writes back any
 * change. Clicking member_list opens a budget-period range picker preloaded with the current
 * members. The picker's close callback turns the picked rows into member entries, shows a summary
 * in member_list and re-caches the pojo. Clicking btnok runs under a per-model lock. It checks
 * that the rules still exist, are not published and are not keyed on the budget period. It then
 * replaces each rule's budget-period range, saves, returns the pojo to the parent and closes.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.RuleBatchModifyPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 规则批量设置插件
 */
public class RuleBatchModifyPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(RuleBatchModifyPlugin.class);

    public static final String eb_rule_batch_modify = "eb_rule_batch_modify";
    /**
     * Key used both as the clickable summary field and as the model field that holds the summary
     * text.
     */
    public static final String member_list = "member_list";
    /**
     * Column name in the picker's returned rows that carries each member's range index.
     */
    public static final String scope = "scope";

    @Override
    public void initialize() {
        // The OK button and the summary field share the one click handler below, which dispatches
        // on the control key.
        addClickListeners("btnok", member_list);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The pojo is keyed by its class name and arrives as a JSON string, not as an object.
        Object contentString = getView().getFormShowParameter().getCustomParam(RuleBatchModifyPojo.class.getName());
        RuleBatchModifyPojo ruleBatchModifyPojo = JsonUtils.readValue((String) contentString, RuleBatchModifyPojo.class);
        // Later events in this page get the pojo only from the page cache, so it must be stored
        // before any click arrives.
        CacheUtils.put(getPageCache(), ruleBatchModifyPojo);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case member_list:
                LambdaUtils.run(() -> {
                    RuleBatchModifyPojo ruleBatchModifyPojo = CacheUtils.get(getPageCache(), RuleBatchModifyPojo.class);
                    // Resolves the budget-period view for the model and business model, so the
                    // picker lists members from that view.
                    Long viewIdLong = RuleJsUtils.getViewId(ruleBatchModifyPojo.getModelIdLong(),
                            ObjUtils.getLong(ruleBatchModifyPojo.getBusinessModelIdLong()),
                            SysDimensionEnum.BudgetPeriod.getNumber());
                    // 创建参数类
                    RangeF7Param rangeF7Param = new RangeF7Param();
                    // Preloads the picker with the current selection; with an empty list the
                    // picker opens with nothing chosen.
                    if (CollectionUtils.isNotEmpty(ruleBatchModifyPojo.getRuleRangMemberPojoList())) {
                        List<MemberCondition> memberConditionList = new ArrayList<MemberCondition>(16);
                        for (RuleRangMemberPojo ruleRangMemberPojo : ruleBatchModifyPojo.getRuleRangMemberPojoList()) {
                            MemberCondition memberCondition = new MemberCondition(ruleRangMemberPojo.getNumberString(),
                                    ruleRangMemberPojo.getNameString(),
                                    "",
                                    ruleRangMemberPojo.getScopeString()
                            );
                            memberCondition.setId(ruleRangMemberPojo.getIdString());
                            // Boolean.TRUE.equals treats a null variable flag as false.
                            memberCondition.setVariable(Boolean.TRUE.equals(ruleRangMemberPojo.getVariable()));
                            memberConditionList.add(memberCondition);
                        }
                        rangeF7Param.setCon_list(memberConditionList);
                    }
                    // 设置类型
                    rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
                    // 设置回调类
                    rangeF7Param.setCloseCallBack(new CloseCallBack(this, "backRangeDimMember"));

                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchModifyPojo.getModelIdLong());
                    Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
                    // 设置是否开启自定义属性
                    rangeF7Param.setOpenProperty(dimension.hasCustomProperty());
                    // 设置是否需要变量
                    rangeF7Param.setIsNeedVar("isNeedVar");
                    // 设置是否支持多变量
                    rangeF7Param.setMultiVariable(true);

                    CustomF7utils.openCustomF7Range(ruleBatchModifyPojo.getModelIdLong(),
                            SysDimensionEnum.BudgetPeriod.getNumber(), viewIdLong, getView(), rangeF7Param);
                });
                break;
            case "btnok":
                LambdaUtils.run(() -> {
                    RuleBatchModifyPojo ruleBatchModifyPojo = CacheUtils.get(getPageCache(), RuleBatchModifyPojo.class);
                    // The lock key is the RuleManagePlugin3 class name plus the model id, so saves
                    // that use the same key for one model run one at a time.
                    LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + ruleBatchModifyPojo.getModelIdLong(), () -> {
                        List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleBatchModifyPojo.getRuleRangMemberPojoList();
                        // Checks both the cached member list and the displayed summary, and fails
                        // with the same message if either is empty.
                        if(CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                            throw new KDBizException(ResManager.loadKDString("请设置维度成员","RuleBatchModifyPlugin_1","epm-eb-formplugin",new Object[0]));
                        }
                        Object memberListObject = getModel().getValue(member_list);
                        if(memberListObject == null || "".equals(memberListObject)) {
                            throw new KDBizException(ResManager.loadKDString("请设置维度成员","RuleBatchModifyPlugin_1",   "epm-eb-formplugin",new Object[0]));
                        }
                        //检验规则是否有效
                        List<Long> ruleIdLongList = ruleBatchModifyPojo.getRuleIdLongList();
                        // Reads only id, number and status. If 5 ids are asked for and 4 rows come
                        // back, at least one rule has been deleted and the save is refused.
                        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                .field("fid", "fnumber", "fstatus")
                                .whereIn("fid", ruleIdLongList).toRowList();
                        if(ebBizrulesetList.size() < ruleIdLongList.size()) {
                            throw new KDBizException(ResManager.loadKDString("部分规则被删除，请刷新后重试","RuleBatchModifyPlugin_7",   "epm-eb-formplugin",new Object[0]));
                        }
                        //有效的是否发布了
                        List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream().filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString())).collect(Collectors.toList());
                        if(CollectionUtils.isNotEmpty(enableEbBizrulesetList)
                                ) {
                            String contentString = enableEbBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.joining(","));
                            throw new KDBizException(ResManager.loadResFormat("已发布的规则不允许修改：%1","BizRuleGroupListPlugin2_49",   "epm-eb-formplugin",contentString));
                        }

                        // A second check on the loaded row pojos, which refuses any rule whose
                        // enable flag is true.
                        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(ruleIdLongList);
                        List<RuleManageRowPojo> enableRuleManageRowPojoList = ruleManageRowPojoList.stream().filter(item -> Boolean.TRUE.equals(item.getEnableBoolean())).collect(Collectors.toList());
                        if(CollectionUtils.isNotEmpty(enableRuleManageRowPojoList)) {
                            String contentString = enableRuleManageRowPojoList.stream().map(item -> item.getNumberString()).collect(Collectors.joining(","));
                            throw new KDBizException(ResManager.loadResFormat("已发布的规则不允许修改：%1","BizRuleGroupListPlugin2_49",   "epm-eb-formplugin",contentString));
                        }

                        //有维度是预算期间
                        List<RuleManageRowPojo> budgetPeriodRuleManageRowPojoList = ruleManageRowPojoList.stream().filter(item -> SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getDimensionNumberString())).collect(Collectors.toList());
                        if(CollectionUtils.isNotEmpty(budgetPeriodRuleManageRowPojoList)) {
                            String contentString = budgetPeriodRuleManageRowPojoList.stream().map(item -> item.getNumberString()).collect(Collectors.joining(","));
                            throw new KDBizException(ResManager.loadResFormat("%1规则主维度为预期期间","RuleBatchModifyPlugin_2",   "epm-eb-formplugin",contentString));
                        }

                        //更新页面设置的维度成员
                        for (RuleManageRowPojo ruleManageRowPojo: ruleManageRowPojoList) {
                            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                            if(ruleRangePojoList == null) {
                                ruleRangePojoList = new ArrayList<>(16);
                                ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
                            }
                            RuleRangePojo ruleRangePojo =
                                    LambdaUtils.getTarget(ruleRangePojoList, item -> SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumberString()));
                            if(ruleRangePojo == null) {
                                // A missing budget-period range is built from the cached
                                // dimension's number, name and id, then added to the rule's list.
                                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchModifyPojo.getModelIdLong());
                                Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
                                ruleRangePojo = new RuleRangePojo();
                                ruleRangePojo.setNumberString(SysDimensionEnum.BudgetPeriod.getNumber());
                                ruleRangePojo.setNameString(dimension.getName());
                                ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
                                ruleRangePojoList.add(ruleRangePojo);
                            }
                            ruleRangePojo.setRuleRangMemberPojoList(ruleBatchModifyPojo.getRuleRangMemberPojoList());
                        }
                        //保存
                        Boolean successBoolean = KdUtils.dealCustomException(getView(), () -> {
                            ModelPojo modelPojo = new ModelPojo();
                            modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
                            RuleAuditPojo ruleAuditPojo = new RuleAuditPojo();
                            ruleAuditPojo.setModelPojo(modelPojo);
                            new RuleManageSaveOp(this).saveRuleAuditPojo(ruleAuditPojo);
                            return true;
                        });
                        if(!Boolean.TRUE.equals(successBoolean)) {
                            return;
                        }

                        ReturnDataToParentPojo returnDataToParentPojo = new ReturnDataToParentPojo();
                        // The type is the control key, "btnok", so the parent can tell which
                        // action produced the data.
                        returnDataToParentPojo.setTypeString(control.getKey());
                        returnDataToParentPojo.setParamString(JsonUtils.getJsonString(ruleBatchModifyPojo));
                        //更新返回父界面
                        this.getView().returnDataToParent(JsonUtils.getJsonString(returnDataToParentPojo));

                        // Closes only after the data has been handed to the parent.
                        getView().close();
                    });
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionIdString = closedCallBackEvent.getActionId();
        switch (actionIdString) {
            case "backRangeDimMember":
                LambdaUtils.run(() -> {
                    Object returnData = closedCallBackEvent.getReturnData();

                    // An empty result, such as a picker closed without choosing, leaves the cached
                    // selection and summary unchanged.
                    if (ObjectUtils.isEmpty(returnData)) {
                        return;
                    }
                    RuleBatchModifyPojo ruleBatchModifyPojo = CacheUtils.get(getPageCache(), RuleBatchModifyPojo.class);
                    DynamicObjectCollection memberDynamicObjectCollection = (DynamicObjectCollection) returnData;
                    List<RuleRangMemberPojo> ruleRangMemberPojoList = new ArrayList<RuleRangMemberPojo>(16);
                    // Maps each RangeEnum by its index as a long, so a scope string "3" resolves
                    // to the RangeEnum whose index is 3.
                    Map<Long, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values())
                            .collect(Collectors.toMap(rangeEnum1 -> (long)rangeEnum1.getIndex(), rangeEnum1 -> rangeEnum1));
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchModifyPojo.getModelIdLong());
                    // View ids keyed by dimension number for the business model; the budget-period
                    // entry selects which view members are looked up in.
                    Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ruleBatchModifyPojo.getBusinessModelIdLong());
                    //变量赋值
                    Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.RULE.getIndex()), ruleBatchModifyPojo.getModelIdLong());
                    for (DynamicObject memberDynamicObject : memberDynamicObjectCollection) {
                        RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
                        String memberNumberString = memberDynamicObject.getString("number");
                        // Variable members keep the picker's mid, number and name and are flagged
                        // as variables. They are first passed with the assigned values to
                        // getRealDimByVar, together with a message naming the variable.
                        boolean isVar = TemplateVarCommonUtil.checkIsVar(memberNumberString, SysDimensionEnum.BudgetPeriod.getNumber());
                        if(isVar) {
                            String messageString = ResManager.loadResFormat("存在未被赋值的变量，请在规则列表中进行赋值：%1", "RuleBatchModifyPlugin_6", "epm-eb-formplugin", memberNumberString);
                            ReportVarUtil.getRealDimByVar(ruleBatchModifyPojo.getModelIdLong(), memberNumberString, SysDimensionEnum.BudgetPeriod.getNumber(), varValues, messageString);
                            ruleRangMemberPojo.setIdString(memberDynamicObject.getString("mid"));
                            ruleRangMemberPojo.setNumberString(memberNumberString);
                            ruleRangMemberPojo.setNameString(memberDynamicObject.getString("name"));
                            ruleRangMemberPojo.setVariable(true);
                        } else {
                            // Ordinary members are resolved from the model cache under the
                            // budget-period view, so id, number and name come from the model, not
                            // from the picker row.
                            Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                                    viewMap.get(SysDimensionEnum.BudgetPeriod.getNumber()), memberNumberString);
                            ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
                            ruleRangMemberPojo.setNumberString(member.getNumber());
                            ruleRangMemberPojo.setNameString(member.getName());
                            ruleRangMemberPojo.setVariable(false);
                        }
                        String scopeString = memberDynamicObject.getString(scope);
                        ruleRangMemberPojo.setScopeString(scopeString);
                        RangeEnum rangeEnum = rangeEnumMap.get(ObjUtils.getLong(scopeString));
                        ruleRangMemberPojo.setRangEnumNumberString(rangeEnum.getNumber());
                        ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
                        ruleRangMemberPojoList.add(ruleRangMemberPojo);
                    }
                    // Replaces the whole list, so members dropped in the picker are removed and
                    // not merged.
                    ruleBatchModifyPojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
                    // The summary joins name and range name with a dot, and entries with ", ".
                    // Members P1 and P2 with range name R give "P1.R, P2.R".
                    String messageString = ruleRangMemberPojoList.stream().map(item -> item.getNameString() + "." + item.getRangEnumNameString()).collect(Collectors.joining(", "));
                    getModel().setValue(member_list, messageString);
                    // Writes the changed pojo back, since btnok re-reads it from the page cache
                    // and would otherwise see the old members.
                    CacheUtils.put(getPageCache(), ruleBatchModifyPojo);
                });
                break;
            default:
                break;
        }
    }
}

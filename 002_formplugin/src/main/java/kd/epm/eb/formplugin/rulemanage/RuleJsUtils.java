/*
 * Static helpers for the rule-management editor: they build a blank rule row, send payloads to a
 * front-end custom control, convert between formula tokens and member or function objects, and
 * validate a row's applicability ranges. Most methods resolve members through the model cache for
 * the row's model id and look up dimension views by its business-model id. The fill-mode list of a
 * row depends on whether its metric member aggregates. When it does, getAggExecuterangePojoList
 * replaces the default list from RuleUtils. Validations report problems by throwing KDBizException
 * with a localized message that carries the row's order number, and several methods change the
 * pojos passed to them.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.PreMetricEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.pojo.OptionPojo;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.InvokePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Only static methods; the logger is the sole field, so calls share no state beyond the pojos and
 * caches they are given.
 */
public class RuleJsUtils {

    /**
     * 日志打印
     */
    private static final Log log = LogFactory.getLog(RuleJsUtils.class);

    /**
     * 获取空的规则管理
     *
     * @param modelIdLong       模型id
     * @param bizCtrlRangeIdLong 业务模型id数字
     * @param currentDimNumberString 当前维度编码
     * @return RuleManageRowPojo
     */
    public static RuleManageRowPojo getEmptyRuleManageRowPojo(Long modelIdLong, long bizCtrlRangeIdLong, String currentDimNumberString) {
        // One cache lookup serves the account and metric dimensions and the business model's
        // dimension list below.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        RuleManageRowPojo ruleManageRowPojo = new RuleManageRowPojo();
        // A fresh global id gives each blank row a distinct identifier; new rows start disabled
        // and editable.
        ruleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
        ruleManageRowPojo.setEnableBoolean(false);
        ruleManageRowPojo.setReadOnlyBoolean(false);
        //规则适用范围
        List<RuleRangePojo> ruleRangePojoList = new ArrayList<>(16);
        ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);

        //模型
        ruleManageRowPojo.setModelIdLongString(ObjUtils.getString(modelIdLong));
        //业务模型
        ruleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(bizCtrlRangeIdLong));
        // The business model name is optional: when the lookup yields null the row keeps no name
        // and construction goes on.
        DynamicObject businessModelDynamicObject = BusinessModelServiceHelper.getInstance()
                .getBusinessModel(bizCtrlRangeIdLong);
        if (businessModelDynamicObject != null) {
            ruleManageRowPojo.setBusinessModelNameString(businessModelDynamicObject.getString("name"));
        }
        //当前维度
        ruleManageRowPojo.setDimensionNumberString(currentDimNumberString);
        // The selected dimension starts out equal to the current dimension.
        ruleManageRowPojo.setSelectDimensionNumberString(ruleManageRowPojo.getDimensionNumberString());

        //科目-维度(系统三个维度中当前维度为科目维度不处理)
        if (!SysDimensionEnum.Account.getNumber().equals(currentDimNumberString)) {
            // The account dimension is read without a null check, so the model is expected to
            // define it.
            Dimension accountDimension = modelCacheHelper
                    .getDimension(SysDimensionEnum.Account.getNumber());
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(accountDimension.getId().toString());
            ruleRangePojo.setNameString(accountDimension.getName());
            ruleRangePojo.setNumberString(accountDimension.getNumber());
            ruleRangePojo.setNecessaryBoolean(true);
            ruleRangePojoList.add(ruleRangePojo);
        }
        //指标-维度(系统三个维度中当前维度为指标维度不处理)
        if (!SysDimensionEnum.Metric.getNumber().equals(currentDimNumberString)) {
            Dimension metricDimension = modelCacheHelper
                    .getDimension(SysDimensionEnum.Metric.getNumber());
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(metricDimension.getId().toString());
            ruleRangePojo.setNameString(metricDimension.getName());
            ruleRangePojo.setNumberString(metricDimension.getNumber());
            ruleRangePojo.setNecessaryBoolean(true);
            ruleRangePojoList.add(ruleRangePojo);

            // The metric range is pre-filled with the money member at "only this level". If that
            // member aggregates, the row gets the aggregate fill modes, in which ALL and NOTLEAF
            // are disabled.
            RuleRangMemberPojo monkeyRuleRangMemberPojo = getMetricMonkeyRuleRangMemberPojo(modelCacheHelper, bizCtrlRangeIdLong);
            if (monkeyRuleRangMemberPojo != null) {
                ruleRangePojo.setRuleRangMemberPojoList(Collections.singletonList(monkeyRuleRangMemberPojo));
                if (Boolean.TRUE.equals(monkeyRuleRangMemberPojo.getHasAggBoolean())) {
                    ruleManageRowPojo.setExecuterangePojoList(getAggExecuterangePojoList());
                }
            }
        }
        // This falls back to the default list when no aggregate list was set: the current
        // dimension is Metric, there is no money member, or the member does not aggregate.
        if (CollectionUtils.isEmpty(ruleManageRowPojo.getExecuterangePojoList())) {
            ruleManageRowPojo.setExecuterangePojoList(RuleUtils.getExecuterangePojoList());
        }
        // This has to run after the fill-mode list is final, because the default string is derived
        // from the row as it stands.
        ruleManageRowPojo.setExecuterangeString(RuleUtils.defaultExecuterangeString(ruleManageRowPojo));

        //公式
        ruleManageRowPojo.setFormulaPojoList(new ArrayList<>(16));

        // The dimension dropdown lists every dimension of the business model except the budget
        // period, each with the name as label and the number as value.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizCtrlRangeIdLong);
        //组织维度下拉列表
        List<OptionPojo> dimensionOptionPojoList = dimensionList.stream()
                .filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumber()))
                .map(item -> {
                    OptionPojo optionPojo = new OptionPojo();
                    optionPojo.setLabelString(item.getName());
                    optionPojo.setValueString(item.getNumber());
                    return optionPojo;
                }).collect(Collectors.toList());
        ruleManageRowPojo.setDimensionOptionPojoList(dimensionOptionPojoList);
        return ruleManageRowPojo;
    }


    /**
     * 获取指标维度中金额成员的范围设置
     *
     * @param modelCacheHelper
     * @param bizCtrlRangeIdLong
     */
    public static RuleRangMemberPojo getMetricMonkeyRuleRangMemberPojo(IModelCacheHelper modelCacheHelper, Long bizCtrlRangeIdLong) {
        // A null cache or a null or zero business-model id gives null; callers read null as "no
        // preset metric member".
        if (modelCacheHelper == null || bizCtrlRangeIdLong == null || bizCtrlRangeIdLong == 0L) {
            return null;
        }
        //指标-维度
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
        if (dimension == null) {
            return null;
        }
       // The view depends on the business model, so the money member number is resolved in the
       // view of the metric dimension that this business model uses.
       Long viewIdLong = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizCtrlRangeIdLong, dimension.getNumber());

         // The member number searched for is the enum constant name of PreMetricEnum.Money; a
         // missing member gives null.
         Member member = modelCacheHelper.getMember(dimension.getNumber(),viewIdLong, PreMetricEnum.Money.name());
        if (member==null){
            return null;
        }
        RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
        ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
        ruleRangMemberPojo.setNameString(member.getName());
        ruleRangMemberPojo.setNumberString(member.getNumber());
        //适用范围：仅本级
        RangeEnum onlyRangeEnum = RangeEnum.ONLY;
        // The scope is stored as the enum index in string form, next to its number and name, so
        // later code can parse it back with Integer.parseInt.
        ruleRangMemberPojo.setScopeString(String.valueOf(onlyRangeEnum.getIndex()));
        ruleRangMemberPojo.setRangEnumNumberString(onlyRangeEnum.getNumber());
        ruleRangMemberPojo.setRangEnumNameString(onlyRangeEnum.getName());

        // This flag decides, in getEmptyRuleManageRowPojo, whether the aggregate fill modes are
        // used.
        ruleRangMemberPojo.setHasAggBoolean(member.hasAgg());
        return ruleRangMemberPojo;
    }

    /**
     * 获取聚合的执行范围json对象集合
     *
     * @return
     */
    public static List<ExecuterangePojo> getAggExecuterangePojoList() {
        // The map from RuleUtils must hold entries keyed by the names of LeafFeature.ALL and
        // NOTLEAF; otherwise get returns null and the setter call throws. Only the two disabled
        // entries differ from the default list.
        Map<String, ExecuterangePojo> executerangePojoMap = RuleUtils.getExecuterangePojoMap();
        executerangePojoMap.get(LeafFeature.ALL.name()).setDisabledBoolean(true);
        executerangePojoMap.get(LeafFeature.NOTLEAF.name()).setDisabledBoolean(true);
        // The order of the result follows the map's iteration order.
        return new ArrayList<>(executerangePojoMap.values());
    }

    /**
     * 创建一个等式符号FormulaPojo,默认简易模式
     *
     * @return
     */
    public static FormulaPojo getEqualsFormulaPojo() {
        // A single text token holding "="; it is the separator between the left member token and
        // the right-hand tokens, which is why later checks start at index 2.
        FormulaPojo equalFormulaPojo = new FormulaPojo();
        equalFormulaPojo.setTypeString("text");
        equalFormulaPojo.setValueString("=");
        return equalFormulaPojo;
    }

    /**
     * 向前台提交调用对象
     *
     * @param customControl         前台控件
     * @param frontMethodNameString 前台方法
     * @param endToFrontObject      端到前台
     * @return InvokePojo
     */
    public static InvokePojo invokeCustom(CustomControl customControl, String frontMethodNameString, Object endToFrontObject, String callbackEndMethodNameString) {
        // Delegates with a null key.
        return invokeCustom(customControl, null, frontMethodNameString, endToFrontObject, callbackEndMethodNameString);
    }

    /**
     * 向前台提交调用对象
     *
     * @param customControl         前台控件
     * @param frontMethodNameString 前台方法
     * @param endToFrontObject      端到前台
     * @return InvokePojo
     */
    public static InvokePojo invokeCustom(CustomControl customControl, String frontMethodNameString, Object endToFrontObject) {
        // Delegates with a null key and no callback method.
        return invokeCustom(customControl, null, frontMethodNameString, endToFrontObject, null);
    }

    /**
     * 向前台提交调用对象
     *
     * @param customControl         前台控件
     * @param keyString             键:区分不同对象、组件
     * @param frontMethodNameString 前台方法
     * @param endToFrontObject      端到前台
     * @return InvokePojo
     */
    public static InvokePojo invokeCustom(CustomControl customControl, String keyString, String frontMethodNameString, Object endToFrontObject, String callbackEndMethodNameString) {
        //保证公式pojo中有uuid
        if ("updateModelPojo".equals(frontMethodNameString) && endToFrontObject instanceof ModelPojo) {
            // Only an updateModelPojo call with a ModelPojo payload is changed before sending: its
            // version is bumped and uuids are filled in. Any other payload goes out unchanged.
            ModelPojo modelPojo = (ModelPojo) endToFrontObject;
            //更新版本号
            Long versionLong = ObjUtils.getLong(modelPojo.getVersionString());
            if (versionLong == null) {
                versionLong = 0L;
            }
            modelPojo.setVersionString(ObjUtils.getString(versionLong + 1L));

            List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
            if (CollectionUtils.isNotEmpty(ruleManageRowPojoList)) {
                for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
                    // Each row's formula tokens get uuids, so the front end can identify the
                    // tokens of every row.
                    setFormulaPojoUuidString(ruleManageRowPojo.getFormulaPojoList());
                }
            }
        }
        // Every call wraps its payload in a new InvokePojo with its own uuid, the optional key,
        // the front method name and the optional callback name.
        InvokePojo invokePojo = new InvokePojo();
        invokePojo.setUuidString(StrUtils.getUuidIdWithDataString());
        invokePojo.setKeyString(keyString);
        invokePojo.setFrontMethodNameString(frontMethodNameString);
        invokePojo.setEndToFrontObject(endToFrontObject);
        invokePojo.setCallbackEndMethodNameString(callbackEndMethodNameString);
        // Handing the pojo to the control is what sends it to the front end; the same instance is
        // returned to the caller.
        customControl.setData(invokePojo);
        return invokePojo;
    }

    /**
     * 保证公式pojo中有uuid
     *
     * @param formulaPojoCollection 公式pojo集合
     */
    public static void setFormulaPojoUuidString(Collection<FormulaPojo> formulaPojoCollection) {
        // A null or empty collection is ignored.
        if (CollectionUtils.isEmpty(formulaPojoCollection)) {
            return;
        }
        for (FormulaPojo formulaPojo : formulaPojoCollection) {
            // Tokens that already have a uuid are skipped along with their sub formulas: recursion
            // happens only for a token that has just been given a uuid. A child of an already
            // identified token is not visited.
            if (StringUtils.isNotBlank(formulaPojo.getUuidString())) {
                continue;
            }
            formulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            setFormulaPojoUuidString(formulaPojo.getSubFormulaPojoList());
        }
    }

    /**
     * 根据业务模型id获取维度视图id
     *
     * @param modelId
     * @param bizCtrlRangeId
     * @param dimNumber      当前维度编码
     */
    public static Long getViewId(Long modelId, Long bizCtrlRangeId, String dimNumber) {
        // The helper takes the business-model id first, then the dimension number, then the model
        // id, which is a different order from this method's parameters.
        return BusinessModelServiceHelper.getInstance().getViewId(bizCtrlRangeId, dimNumber, modelId);
    }

    /**
     * 各种文字封装成 FormulaPojo 集合
     *
     * @param valueString
     * @return
     */
    public static List<FormulaPojo> getTextFormulaPojoList(String valueString) {
        // Blank input gives an empty, mutable list.
        List<FormulaPojo> formulaPojoList = new ArrayList<>(10);
        if (StringUtils.isBlank(valueString)) {
            return formulaPojoList;
        }
        // split("") breaks the text into single characters, so "ab+1" becomes four text tokens:
        // "a", "b", "+" and "1".
        String[] itemValueStringArr = valueString.split("");
        for (String itemString : itemValueStringArr) {
            FormulaPojo formulaPojo = new FormulaPojo();
            formulaPojo.setTypeString("text");
            formulaPojo.setValueString(itemString);
            formulaPojoList.add(formulaPojo);
        }
        return formulaPojoList;
    }

    /**
     * 各种文字封装成 FormulaPojo 集合
     *
     * @param name
     * @param number
     * @return
     */
    public static List<FormulaPojo> getTextFormulaPojoList(String name, String number) {
        List<FormulaPojo> formulaPojoList = new ArrayList<>(10);
        // A blank name gives an empty list. Otherwise the result is one text token that shows the
        // name and carries the number with it.
        if (StringUtils.isBlank(name)) {
            return formulaPojoList;
        }
        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setTypeString("text");
        formulaPojo.setValueString(name);
        formulaPojo.setNumberString(number);
        formulaPojoList.add(formulaPojo);
        return formulaPojoList;
    }

    /**
     * 根据规则管理RuleManageRowPojo返回对应的填值方式
     *
     * @param ruleManageRowPojo
     * @return
     */
    public static List<ExecuterangePojo> getExecuterangePojoList(RuleManageRowPojo ruleManageRowPojo) {
        // With no explicit fill mode, the decision rests only on whether the row's metric member
        // aggregates.
        return getExecuterangePojoList(ruleManageRowPojo, null);
    }

    /**
     * 根据规则管理RuleManageRowPojo返回对应的填值方式
     *
     * @param ruleManageRowPojo
     * @param executerangeString
     * @return
     */
    public static List<ExecuterangePojo> getExecuterangePojoList(RuleManageRowPojo ruleManageRowPojo, String executerangeString) {
        // An explicit fill mode other than LEAF always gives the default list. LEAF recomputes
        // through the one-argument overload, which passes null and so reaches the metric-member
        // check below.
        if (StringUtils.isNotBlank(executerangeString)) {
            if (!LeafFeature.LEAF.name().equals(executerangeString)) {
                return RuleUtils.getExecuterangePojoList();
            } else {
                return getExecuterangePojoList(ruleManageRowPojo);
            }
        }
        //如果当前维度=指标维度，获取左等式指标。否则获取规则范围设置指标
        String metricDimMemberNumberString = getMetricDimMemberNumberString(ruleManageRowPojo, ruleManageRowPojo.getDimensionNumberString());
        // With no metric member on the left side or in the ranges, there is nothing to test for
        // aggregation, and the default list is used.
        if (StringUtils.isBlank(metricDimMemberNumberString)) {
            return RuleUtils.getExecuterangePojoList();
        }
        // The cache and the business model's views are resolved from the row's string ids, so the
        // row must carry both.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
        String metricDimnumber = SysDimensionEnum.Metric.getNumber();
        // The member is looked up in the metric view of the row's business model; a missing member
        // falls through to the default list.
        Member member = modelCache.getMember(metricDimnumber,viewMap.get(metricDimnumber),metricDimMemberNumberString);
        if (member != null && member.hasAgg()) {
            return getAggExecuterangePojoList();
        }
        return RuleUtils.getExecuterangePojoList();
    }

    /**
     * 获取当前维度为指标维度，左等式中维度成员对应编码。否则获取规则范围设置指标编码
     *
     * @param ruleManageRowPojo  规则管理
     * @param currentDimNumberString 当前维度编码
     * @return
     */
    public static String getMetricDimMemberNumberString(RuleManageRowPojo ruleManageRowPojo, String currentDimNumberString) {
        // When the current dimension is Metric, the metric member is the left-hand token, which
        // must be the first token and of type "member". For [member M1, "=", ...] the result is
        // M1's number; a text first token gives null.
        if (SysDimensionEnum.Metric.getNumber().equals(currentDimNumberString)) {
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return null;
            }
            FormulaPojo formulaPojo = formulaPojoList.get(0);
            if (formulaPojo != null && "member".equals(formulaPojo.getTypeString())) {
                return formulaPojo.getNumberString();
            } else {
                return null;
            }
        } else {
            // Otherwise only the first member of the metric range entry counts, even when several
            // members are selected.
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo == null) {
                return null;
            }
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                return null;
            }
            return ruleRangMemberPojoList.get(0).getNumberString();
        }
    }

    /**
     * 规则函数对象转函数公式pojo对象
     *
     * @param modelCache
     * @param ruleFunction
     * @return
     */
    public static FormulaPojo ruleFunctionToFunctionFormulaPojo(IModelCacheHelper modelCache, IRuleFunction ruleFunction) {
        // The converter class name is built from the enum's short name: a short name S loads
        // kd.epm.eb.formplugin.rulemanage.functionEdit.convert.SFunctionConvert. The class needs a
        // public no-argument constructor and a public convertToFormulaPojo(IModelCacheHelper,
        // IRuleFunction) method.
        String functionName = ruleFunction.getFunctionName();
        RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
        Class<?> clazz = null;
        try {
            clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert." + functionEunm.getShortName() + "FunctionConvert");
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("convertToFormulaPojo", IModelCacheHelper.class, IRuleFunction.class);
            Object result = method.invoke(instance, modelCache, ruleFunction);
            return (FormulaPojo) result;
        } catch (Exception e) {
            // Any exception in the block, including one thrown inside the converter, is logged
            // with its stack trace and rethrown as KDBizException carrying the exception's
            // message.
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * 函数公式pojo对象 转 规则函数对象
     *
     * @param modelCache
     * @param formulaPojo
     * @return
     */
    public static IRuleFunction functionFormulaPojoToRuleFunction(IModelCacheHelper modelCache, FormulaPojo formulaPojo) {
        // Mirrors ruleFunctionToFunctionFormulaPojo: the function is identified by the token's
        // tool enum key, and the same converter class is called through
        // convertToFunction(IModelCacheHelper, FormulaPojo).
        String functionName = formulaPojo.getToolEnumKeyString();
        RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
        Class<?> clazz = null;
        try {
            clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert." + functionEunm.getShortName() + "FunctionConvert");
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("convertToFunction", IModelCacheHelper.class, FormulaPojo.class);
            Object result = method.invoke(instance, modelCache, formulaPojo);
            return (IRuleFunction) result;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * FormulaMember 转 公式模型中使用的 FormulaPojo
     *
     * @param modelCacheHelper
     * @param accountMemberPojo
     * @return
     */
    public static FormulaPojo toFormulaPojo(IModelCacheHelper modelCacheHelper, FormulaMemberPojo accountMemberPojo) {
        // Each conversion gives the token a new uuid and keeps the member key. Clicking the token
        // is wired to the "showMembRange" callback name.
        FormulaPojo accountFormulaPojo = new FormulaPojo();
        accountFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
        accountFormulaPojo.setKeyString(accountMemberPojo.getMemberKey());
        accountFormulaPojo.setCallbackMethodNameString("showMembRange");
        List<FormulaMembPojo> notMainMemberList = new ArrayList<>(16);
        // Each referenced member is resolved by dimension and number and must exist, since its id
        // is read directly. The account member becomes the main part of the token and every other
        // dimension becomes a not-main member. With several account references, the last one
        // overwrites the earlier ones.
        for (DimMemberPojo refDimMember : accountMemberPojo.getRefDimMembers()) {
            Member member = modelCacheHelper.getMember(refDimMember.getDimNumber(), refDimMember.getNumber());
            if (SysDimensionEnum.Account.getNumber().equals(refDimMember.getDimNumber())) {
                // A new global id is generated on every conversion, so converting the same member
                // twice gives tokens with different ids.
                accountFormulaPojo.setIdString(Convert.toStr(DBServiceHelper.genGlobalLongId()));
                accountFormulaPojo.setMainMemberIdString(member.getId().toString());
                accountFormulaPojo.setValueString(member.getName());
                accountFormulaPojo.setNumberString(member.getNumber());
            } else {
                FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
                formulaMembPojo.setMemberIdString(member.getId().toString());
                formulaMembPojo.setDimNumber(refDimMember.getDimNumber());
                formulaMembPojo.setNumberString(member.getNumber());
                formulaMembPojo.setNameString(member.getName());
                // The dimension name is filled in best-effort: a blank dimension number or an
                // unknown dimension leaves it unset without affecting the member entry.
                LambdaUtils.run(() -> {
                    //dimNumber 为空时不设置维度名称
                    if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
                        return;
                    }
                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                    if (dimension == null) {
                        return;
                    }
                    formulaMembPojo.setDimensionNameString(dimension.getName());
                });
                notMainMemberList.add(formulaMembPojo);
            }
        }
        accountFormulaPojo.setNotMainMemberList(notMainMemberList);
        // Typing the token as "member" is what getMetricDimMemberNumberString and
        // checkScopeOfMember look for; those methods ignore tokens of any other type.
        accountFormulaPojo.setTypeString("member");
        return accountFormulaPojo;
    }

    /**
     * FormulaPojo 转 FormulaMember
     *
     * @param modelCacheHelper
     * @param accountFormulaPojo
     * @return
     */
    public static FormulaMemberPojo toFormulaMemberPojo(IModelCacheHelper modelCacheHelper, FormulaPojo accountFormulaPojo) {
        // Reverses toFormulaPojo: the account member always comes first in refDimMembers, followed
        // by one entry for each not-main member in list order.
        FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
        accountMemberPojo.setMemberKey(accountFormulaPojo.getKeyString());
        List<DimMemberPojo> refDimMembers = new ArrayList<>(10);
        accountMemberPojo.setRefDimMembers(refDimMembers);
        String mainMemberNumber = accountFormulaPojo.getNumberString();
        // The main member is resolved by number in the account dimension and must exist. The
        // not-main list below is iterated directly, so it must not be null.
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), mainMemberNumber);
        accountMemberPojo.setMainDimMemberId(accountMember.getId());
        DimMemberPojo accountDimMemberPojo = new DimMemberPojo();
        accountDimMemberPojo.setDimNumber(SysDimensionEnum.Account.getNumber());
        accountDimMemberPojo.setDimShortNumber(SysDimensionEnum.Account.getShortNumber());
        accountDimMemberPojo.setId(accountMember.getId());
        accountDimMemberPojo.setNumber(accountMember.getNumber());
        accountDimMemberPojo.setLongNumber(accountMember.getLongNumber());
        accountDimMemberPojo.setName(accountMember.getName());
        refDimMembers.add(accountDimMemberPojo);
        List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
            kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
            // Not-main members are resolved by the stored id string rather than by number, which
            // matches how toFormulaPojo recorded member ids.
            Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), Convert.toLong(formulaMembPojo.getMemberIdString()));
            DimMemberPojo dimMemberPojo = new DimMemberPojo();
            dimMemberPojo.setDimNumber(formulaMembPojo.getDimNumber());
            dimMemberPojo.setDimShortNumber(dimension.getShortNumber());
            dimMemberPojo.setId(member.getId());
            dimMemberPojo.setNumber(member.getNumber());
            dimMemberPojo.setLongNumber(member.getLongNumber());
            dimMemberPojo.setName(member.getName());
            refDimMembers.add(dimMemberPojo);
        }
        return accountMemberPojo;
    }


    /**
     * 判断按范围选择数据是否包含非叶子节点
     *
     * @param ruleManageRowPojo
     * @return
     */
    public static boolean getIncludeNotLeafMemberBoolean2(RuleManageRowPojo ruleManageRowPojo) {
        // Returns true at the first non-leaf member found. Property values count as non-leaf only
        // when their leaf flag is explicitly FALSE, so a null flag does not count. Ordinary
        // members are expanded by their scope through the cache and checked with isLeaf.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
        for (RuleRangePojo ruleRangePojo : ruleManageRowPojo.getRuleRangePojoList()) {
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            //父属性
            List<RuleRangMemberPojo> propRangeMemberPojoList = ruleRangMemberPojoList.stream().filter(ruleRangMemberPojo1 -> Boolean.TRUE.equals(ruleRangMemberPojo1.getPropBoolean())).collect(Collectors.toList());
            // Each property member is judged by its listed property values; the property member
            // itself is never expanded.
            for (RuleRangMemberPojo parentPropRuleRangMemberPojo : propRangeMemberPojoList) {
                List<RuleRangMemberPojo> propRuleRangMemberPojoList = parentPropRuleRangMemberPojo.getPropValueRuleRangMemberPojoList();
                if (CollectionUtils.isNotEmpty(propRuleRangMemberPojoList)) {
                    for (RuleRangMemberPojo propRuleRangMemberPojo : propRuleRangMemberPojoList) {
                        if (Boolean.FALSE.equals(propRuleRangMemberPojo.getLeafBoolean())) {
                            return true;
                        }
                    }
                }
            }
            // removeAll returns the range members that are not property members, so each member is
            // checked by exactly one of the two loops.
            Collection<RuleRangMemberPojo> realRuleRangMemberPojoList = CollectionUtils.removeAll(ruleRangMemberPojoList, propRangeMemberPojoList);
            for (RuleRangMemberPojo ruleRangMemberPojo : realRuleRangMemberPojoList) {
                // The scope string must parse as an int. It is the index written, for example, by
                // getMetricMonkeyRuleRangMemberPojo, and together with the member number it
                // decides which members the cache returns.
                List<Member> memberList = modelCacheHelper.getMember(ruleRangePojo.getNumberString(),viewMap.get(ruleRangePojo.getNumberString()), ruleRangMemberPojo.getNumberString(),Integer.parseInt(ruleRangMemberPojo.getScopeString()));

                for (Member dqMemberDynamicObjectDataPojo : memberList) {
                    if (dqMemberDynamicObjectDataPojo != null && Boolean.FALSE.equals(dqMemberDynamicObjectDataPojo.isLeaf())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 校验每个适用范围都包含明细成员，否则抛出异常
     *
     * @param ruleManageRowPojo
     */
    public static void includeLeafMemberBoolean(RuleManageRowPojo ruleManageRowPojo) {
        // Stops at the first range that has no leaf member. The error names the row's order number
        // and the range's name. An empty member list also fails, because the check then returns
        // false.
        for (RuleRangePojo ruleRangePojo : ruleManageRowPojo.getRuleRangePojoList()) {
            if (!includeLeafMemberBoolean(ruleManageRowPojo, ruleRangePojo)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅明细”时适用范围成员只能为明细成员，错误项：%2",
                        "RuleErrorInfo_46", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), ruleRangePojo.getNameString()));
            }
        }
    }

    /**
     * 判断适用范围是否包含明细成员
     *
     * @param ruleManageRowPojo
     * @param ruleRangePojo
     * @return
     */
    public static boolean includeLeafMemberBoolean(RuleManageRowPojo ruleManageRowPojo, RuleRangePojo ruleRangePojo) {

        // The cache and the views are resolved again on every call, once for each range when
        // called from the loop above.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));

        List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
        //父属性
        List<RuleRangMemberPojo> propRangeMemberPojoList = ruleRangMemberPojoList.stream().filter(ruleRangMemberPojo1 -> Boolean.TRUE.equals(ruleRangMemberPojo1.getPropBoolean())).collect(Collectors.toList());
        // A property member qualifies as soon as one of its values carries a TRUE leaf flag; an
        // empty value list is skipped.
        for (RuleRangMemberPojo parentPropRuleRangMemberPojo : propRangeMemberPojoList) {
            List<RuleRangMemberPojo> propRuleRangMemberPojoList = parentPropRuleRangMemberPojo.getPropValueRuleRangMemberPojoList();
            if (CollectionUtils.isEmpty(propRuleRangMemberPojoList)) {
                continue;
            }
            for (RuleRangMemberPojo propRuleRangMemberPojo : propRuleRangMemberPojoList) {
                if (Boolean.TRUE.equals(propRuleRangMemberPojo.getLeafBoolean())) {
                    return true;
                }
            }

        }
        Collection<RuleRangMemberPojo> realRuleRangMemberPojoList = CollectionUtils.removeAll(ruleRangMemberPojoList, propRangeMemberPojoList);
        for (RuleRangMemberPojo ruleRangMemberPojo : realRuleRangMemberPojoList) {
            List<Member> memberList = new ArrayList<>(16);
            // A variable member stands for real members: the rule-type variable values map it to
            // member numbers, and each of those is expanded by the same scope. Ordinary members
            // are expanded directly.
            if (ruleRangMemberPojo.getVariable() != null && Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())) {
                // Variable values are fetched for the rule process type, keyed by the enum index
                // as a string, once for each variable member.
                Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex() + "", modelIdLong);
                String messageString = ruleManageRowPojo.getNumberString();
                if (StringUtils.isBlank(messageString)) {
                    messageString = "";

                }
                // The message names the rule number, or an empty string when the number is blank,
                // and is passed to getRealDimByVar along with the values.
                String msg = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_0", "epm-eb-formplugin", messageString);
                Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(modelIdLong, ruleRangMemberPojo.getNumberString(), ruleRangePojo.getNumberString(), varValues, msg);

                for (String member : memberNumbers) {
                    List<Member> scopeMembers = modelCacheHelper.getMember(ruleRangePojo.getNumberString(),viewMap.get(ruleRangePojo.getNumberString()), member, Integer.parseInt(ruleRangMemberPojo.getScopeString()));
                    memberList.addAll(scopeMembers);
                }
            }else {
                String dimMemberNumber = ruleRangMemberPojo.getNumberString();
                memberList = modelCacheHelper.getMember(ruleRangePojo.getNumberString(), viewMap.get(ruleRangePojo.getNumberString()),dimMemberNumber,Integer.parseInt(ruleRangMemberPojo.getScopeString()));
            }


            // The first leaf among the expanded members gives true; null entries are skipped.
            for (Member dqMemberDynamicObjectDataPojo : memberList) {
                if (dqMemberDynamicObjectDataPojo != null && dqMemberDynamicObjectDataPojo.isLeaf()) {
                    return true;
                }
            }
        }
        // Reached when neither the property values nor the expanded members hold a leaf, including
        // when the range has no members at all.
        return false;
    }


    /**
     * 重新整理自定义属性范围集合
     *
     * @param ruleRangePojoList
     */
    public static void reorganizePropValueRuleRangMemberPojoList(List<RuleRangePojo> ruleRangePojoList, RuleManageRowPojo ruleManageRowPojo) {
        // Passing no leaf feature means property values are only stripped of nulls and are not
        // filtered by their leaf flag.
        reorganizePropValueRuleRangMemberPojoList(ruleRangePojoList, null, ruleManageRowPojo);
    }

    /**
     * 重新整理自定义属性范围集合
     *
     * @param ruleRangePojoList
     * @param leafFeature：规则适用成员范围类型：仅明细
     * @param ruleManageRowPojo
     */
    public static void reorganizePropValueRuleRangMemberPojoList(List<RuleRangePojo> ruleRangePojoList, LeafFeature leafFeature, RuleManageRowPojo ruleManageRowPojo) {
        // Changes each range in place by replacing its member list with the filtered list; null
        // ranges and ranges without members are left as they are.
        for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
            if (ruleRangePojo == null) {
                continue;
            }
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                continue;
            }
            // Null members are dropped and ordinary members are kept. A property member with no
            // values throws. Otherwise its values are stripped of nulls and, under LEAF, of
            // anything not flagged leaf. For values [leaf A, non-leaf B, null] under LEAF, A alone
            // is kept; for [B] alone the property member is dropped.
            ruleRangMemberPojoList = ruleRangMemberPojoList.stream().filter(ruleRangMemberPojo -> {
                if (ruleRangMemberPojo == null) {
                    return false;
                }
                if (!Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
                    //非自定义属性
                    return true;
                }
                //重新整理自定义属性范围集合
                List<RuleRangMemberPojo> propValueRuleRangMemberPojoList = ruleRangMemberPojo.getPropValueRuleRangMemberPojoList();
                if (CollectionUtils.isEmpty(propValueRuleRangMemberPojoList)) {
                    // The message shows the parent property's name joined by "." to this member's
                    // name, so the parent property pojo must be set.
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中“%2”维度的“%3”自定义属性未包含任何成员，请检查",
                            "RuleErrorInfo_47", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), ruleRangePojo.getNameString(), ruleRangMemberPojo.getPropRuleRangMemberPojo().getNameString() + "." + ruleRangMemberPojo.getNameString()));

                }
                propValueRuleRangMemberPojoList = propValueRuleRangMemberPojoList.stream().filter(propValueRuleRangMemberPojo -> {
                    if (propValueRuleRangMemberPojo == null) {
                        return false;
                    }
                    // Only a TRUE leaf flag survives under LEAF; a null flag is filtered out like
                    // FALSE.
                    if (LeafFeature.LEAF == leafFeature && !Boolean.TRUE.equals(propValueRuleRangMemberPojo.getLeafBoolean())) {
                        return false;
                    }
                    return true;
                }).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(propValueRuleRangMemberPojoList)) {
                    return false;
                }
                ruleRangMemberPojo.setPropValueRuleRangMemberPojoList(propValueRuleRangMemberPojoList);
                return true;
            }).collect(Collectors.toList());
            // The filtered list replaces the original, so property members left with no values are
            // removed from the range.
            ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
        }

    }

    /**
     * 获取左等式科目维度成员id，if（左等式科目范围为空）{return null}，else if（适用范围科目成员不属于同一个数据集）{return null}
     *
     * @param currentRowPojo   当前行规则管理
     * @param iModelCacheHelper
     * @return
     */
    public static Long getLeftAccountId(RuleManageRowPojo currentRowPojo, IModelCacheHelper iModelCacheHelper) {
        // The first non-null range entry for the account dimension is used; without one, or with
        // no members in it, the result is null.
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(currentRowPojo.getRuleRangePojoList(), item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
        if (ruleRangePojo == null) {
            return null;
        }
        List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
        if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
            return null;
        }
        Long datasetIdLong = null;
        Long accountMemberIdLong = null;
        // All account members must belong to one dataset, and the id returned is that of the first
        // member. Members A and B in dataset 1 give A's id; A in dataset 1 and C in dataset 2 give
        // null. Each member must exist, since its dataset is read directly.
        for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
            Member accountMember = iModelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), ruleRangMemberPojo.getNumberString());
            Long itemDatasetIdLong = accountMember.getDatasetId();
            if (datasetIdLong == null) {
                datasetIdLong = itemDatasetIdLong;
                accountMemberIdLong = accountMember.getId();
            } else if (!datasetIdLong.equals(itemDatasetIdLong)){
                return null;
            }
        }
        return accountMemberIdLong;
    }

    /**
     * 校验当前行规则范围是否存在科目维度并返回科目维度成员id，不存在科目维度则异常，存在科目维度但各科目维度成员不同数据集也抛出异常
     *
     * @param modelPojo         规则管理书包
     * @param currentRowPojo   当前行规则管理
     * @param modelCacheHelper
     * @return
     */
    public static Long checkCurrentRowsRangeHasAccountMember(ModelPojo modelPojo, RuleManageRowPojo currentRowPojo, IModelCacheHelper modelCacheHelper) {
        // The row is located by id in the model's row list. When it is not found, null is returned
        // with no checks, and its position plus one gives the order number in messages, so the
        // third row reports 3.
        Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(modelPojo.getRuleManageRowPojoList(), item -> item != null && currentRowPojo != null && currentRowPojo.getIdString().equals(item.getIdString()));
        if (targetIndexInteger == null) {
            return null;
        }
        Integer orderNumberInteger = targetIndexInteger + 1;
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(currentRowPojo.getRuleRangePojoList(), item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
        // A missing account range, or one with no members, is an error here, whereas
        // getLeftAccountId returns null in that case.
        if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
            throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’未选择成员，请选择",
                    "RuleErrorInfo_37", "epm-eb-formplugin", orderNumberInteger));

        }
        Long datasetIdLong = null;
        Long accountMemberIdLong = null;
        // Same dataset rule as getLeftAccountId, but the first mismatch throws instead of
        // returning null; the first member's id is returned.
        for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangePojo.getRuleRangMemberPojoList()) {
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), ruleRangMemberPojo.getNumberString());
            Long itemDatasetIdLong = accountMember.getDatasetId();

            if (datasetIdLong == null) {
                datasetIdLong = itemDatasetIdLong;
                accountMemberIdLong = accountMember.getId();
            } else if (!datasetIdLong.equals(itemDatasetIdLong)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’的所有成员需要同属于一个数据集，请检查",
                        "RuleErrorInfo_38", "epm-eb-formplugin", orderNumberInteger));
            }
        }
        return accountMemberIdLong;
    }

    /**
     * 检查规则使用范围的同属性
     *
     * @param modelPojo
     */
    public static void checkScopeOfMember(ModelPojo modelPojo) {
        // Rows are checked in list order. Null and read-only rows are skipped, and each failure
        // throws for that row, so checking stops at the first bad row.
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }

            // Missing or non-positive order numbers are set from the row's position before any
            // message can use them: the row at index 4 with order 0 becomes 5.
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // A row needs a left member, "=" and at least one right-hand token; with two tokens or
            // fewer there is nothing on the right to compare.
            if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
                continue;
            }
            // The left account member must exist. Its dataset's dimensions, deduplicated by id and
            // keyed by number, form the set the right-hand side is compared with. Collectors.toMap
            // throws if two distinct dimensions share a number.
            String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
            Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            Member mainAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountNumberString);
            Map<String, kd.epm.eb.common.model.Dimension> leftDimensionMap = DatasetServiceHelper.getInstance().listDimensionByAccountId(mainAccountMember.getId(), modelIdLong).stream().filter(LambdaUtils.distinct(item -> item.getId())).collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
            Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();
            Long leftMemberDatasetIdLong = mainAccountMember.getDatasetId();
            // Right-hand tokens start at index 2, after the left member and the "=" token.
            for (int j = 2; j < formulaPojoList.size(); j++) {
                FormulaPojo formulaPojo = formulaPojoList.get(j);
                if (!"member".equals(formulaPojo.getTypeString())) {
                    //仅校验成员类型的公式项
                    continue;
                }
                // When the current dimension is Account the token itself is the account member;
                // otherwise the token's not-main account member is used. A token with no account
                // member is skipped.
                String rightAccountMemberNumberString = LambdaUtils.get(() -> {
                    if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                        return formulaPojo.getNumberString();
                    } else {
                        FormulaMembPojo accountFormulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(), item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                        if (accountFormulaMembPojo == null) {
                            return null;
                        }
                        return accountFormulaMembPojo.getNumberString();
                    }
                });
                if (StringUtils.isBlank(rightAccountMemberNumberString)) {
                    continue;
                }
                Member rightAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), rightAccountMemberNumberString);
                if (rightAccountMember == null) {
                    continue;
                }
                Long notMainMemberDatasetIdLong = rightAccountMember.getDatasetId();
                // A right-hand account in the same dataset shares the left-hand dimensions, so it
                // needs no dimension check.
                if (leftMemberDatasetIdLong.equals(notMainMemberDatasetIdLong)) {
                    continue;
                }
                Map<String, kd.epm.eb.common.model.Dimension> notMainDimensionMap = DatasetServiceHelper.getInstance().listDimensionByAccountId(rightAccountMember.getId(), modelIdLong).stream().filter(LambdaUtils.distinct(item -> item.getId())).collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
                Set<String> notMainDimensionNumberStringSet = notMainDimensionMap.keySet();
                // Dimensions present in both datasets need nothing more; only the dimensions on
                // one side are checked below.
                Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, notMainDimensionNumberStringSet);

                //右等式中公式成员维度>规则中维度
                if (notMainDimensionNumberStringSet.size() > intersectionNumberStringSet.size()) {
                    // Every dimension found only in the right-hand dataset must be pinned on the
                    // token. With right {Account, Entity, Product} and left {Account, Entity}, the
                    // token needs a not-main Product member, or the error lists the missing
                    // dimensions as sorted "name(number)".
                    Collection<String> subtractNumberStringSet = CollectionUtils.subtract(notMainDimensionNumberStringSet, intersectionNumberStringSet);
                    Map<String, FormulaMembPojo> subtractFormulaMembPojoMap = LambdaUtils.get(() -> {
                        if (CollectionUtils.isEmpty(formulaPojo.getNotMainMemberList())) {
                            return Collections.emptyMap();
                        }
                        // Collectors.toMap throws if the token holds two not-main members of the
                        // same dimension.
                        return formulaPojo.getNotMainMemberList().stream().filter(notMainFormulaMembPojo -> notMainFormulaMembPojo != null && subtractNumberStringSet.contains(notMainFormulaMembPojo.getDimNumber())).collect(Collectors.toMap(FormulaMembPojo::getDimNumber, notMainFormulaMembPojo -> notMainFormulaMembPojo));
                    });
                    if (subtractNumberStringSet.size() != subtractFormulaMembPojoMap.size()) {
                        Collection<String> unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, subtractFormulaMembPojoMap.keySet());
                        String dimensionString = notMainDimensionMap.entrySet().stream().filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey())).map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber())).sorted().collect(Collectors.joining(","));
                        String formulaPojoString = StrUtils.format("{}({})", formulaPojo.getValueString(), formulaPojo.getNumberString());
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则中右等式“%2”成员范围未设置“%3”，请设置。",
                                "RuleErrorInfo_54", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), formulaPojoString, dimensionString));
                    }
                }

                //主等式中规则适用范围维度>右等式中公式成员维度
                if (leftDimensionNumberStringSet.size() > intersectionNumberStringSet.size()) {
                    // Every dimension found only in the left-hand dataset must be covered by a
                    // range entry on the row. With left {Account, Entity, Version} and right
                    // {Account, Entity}, the row needs a Version range entry with members.
                    Collection<String> subtractNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionNumberStringSet);
                    // Range entries with empty member lists do not count as set, so they are
                    // reported as missing.
                    Map<String, RuleRangePojo> subtractRuleRangePojoMap = ruleManageRowPojo.getRuleRangePojoList().stream().filter(item -> item != null && subtractNumberStringSet.contains(item.getNumberString()) && CollectionUtils.isNotEmpty(item.getRuleRangMemberPojoList())).collect(Collectors.toMap(RuleRangePojo::getNumberString, item -> item));
                    if (subtractRuleRangePojoMap.size() != subtractNumberStringSet.size()) {
                        Collection<String> unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, subtractRuleRangePojoMap.keySet());
                        String dimensionString = leftDimensionMap.entrySet().stream().filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey())).map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber())).sorted().collect(Collectors.joining(","));
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则中适用范围未设置“%2”，请设置。",
                                "RuleErrorInfo_55", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), dimensionString));
                    }
                }
            }

        }
    }

}

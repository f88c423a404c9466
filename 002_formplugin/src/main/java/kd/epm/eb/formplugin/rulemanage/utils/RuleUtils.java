/*
 * Static helpers behind the business-rule list and editor of a budgeting model. They check stored
 * rules against the model cache and report missing dimensions and members. They turn edited rule
 * rows into eb_bizruleset and eb_bizrulesetacc dynamic objects, function objects and
 * member-reference records, and they run the rule lifecycle: open, release, cancel release,
 * delete, execution cases and edit mutexes. Nearly every method reads the model through
 * ModelCacheContext.getOrCreate, and the fields are a logger and string constants. Saving goes
 * through checkAndReorganize and then getRuleGatherPojo, where getRuleDynamicObjectList must run
 * first because it assigns formula keys, dependency flags and the function list that later steps
 * read. The repair helpers compare dataset dimensions and write their fixes as batched SQL updates
 * inside one transaction.
 */
package kd.epm.eb.formplugin.rulemanage.utils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.RuleErrorPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.VarException;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import kd.bos.bill.OperationStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.pojo.DbBatchPojo;
import kd.epm.eb.formplugin.rulemanage.pojo.RuleErrorDataPojo;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.LeafFeature;
import java.math.BigInteger;
import java.util.LinkedList;
import java.util.Objects;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.parse.Parse2RPN;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import com.google.common.collect.Maps;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubControlHelper;
import com.google.common.collect.Sets;
import kd.bos.context.RequestContext;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.pojo.MutexPojo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.base.LockUtils;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.orm.EbExecutecase;
import kd.epm.eb.common.orm.EbExecutecaseRule;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphNodePojoTree;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;
import org.apache.commons.collections.ListUtils;
import java.util.HashSet;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleGatherPojo;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import java.util.Arrays;
import java.util.Collections;
import kd.bos.entity.EntityMetadataCache;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleSaveUtils;
import kd.epm.eb.common.pojo.DynamicAlertException;
import kd.epm.eb.common.utils.base.AssertUtils;
import org.apache.commons.lang3.BooleanUtils;
import com.fasterxml.jackson.databind.JsonNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingMemberPojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import java.util.stream.Stream;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.rule.edit.FuzzyMatchingPojo;
import kd.epm.eb.common.rule.edit.SelectionPojo;

/**
 * @Description 业务规则工具类，服务于业务规则功能。
 **/
public class RuleUtils {

    /**
     * Shared logger; the repair helpers log the exceptions they catch before rolling back, and
     * release logs the ids of the rules it deletes.
     */
    private static final Log log = LogFactory.getLog(RuleUtils.class);

    /**
	 * @description 业务规则自增id
	 */
	public static final String epm_rule_auto_increment = "epm_rule_auto_increment";
    /**
     * Parameter key; it matches the field name that getRuleAutoIncrementNumberLongList sets on
     * each epm_rule_auto_increment object, which it writes as a literal.
     */
    public static final String modelid = "modelid";
    /**
     * Key of the custom parameter that openRule sets on the opened rule form; it carries the
     * caller's own page id, not the parent page id.
     */
    public static final String parentpageid = "parentpageid";
    /**
     * Key under which openRule stores the id of the form to open, eb_rulemanage4, in the parameter
     * map for FormShowParameter.
     */
    public static final String formId = "formId";

    /**
     * Prefix of every rule edit-lock key; getRuleMutexPojoList, setRuleMutexPojoList and
     * removeRuleMutexPojoList all prefix rule ids with this literal before they call LockUtils.
     */
    public static final String RULE_MUTEX_KEY_STRING = "RULE_MUTEX_KEY_STRING";

    /**
     * Suffix that marks the editing copy of a released rule, for example "D:m1:15.edit" beside
     * "D:m1:15"; release and getEditGroupEbBizrulesetList pair numbers by adding or removing it.
     */
    public static final String SUFFIX_EDIT = ".edit";

    /**
     * @Description 为模型下的每条业务规则生成并保存成员引用数据，单条规则出错时忽略
     * @param modelLong 模型id
     */
    public static void createMemberReference(Long modelLong) {

        // Only the ids of the model's rules are loaded here, because each rule is reloaded in full
        // by RuleManageQueryOp, one at a time, inside the loop.
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field(new String[]{"fid"}).whereEqual("fmodel", modelLong).toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            return;
        }
        for (EbBizruleset ebBizruleset : ebBizrulesetList) {
            // Each rule is processed in its own LambdaUtils.run with a failure handler that does
            // nothing, so an error in one rule's loading, reference building or saving does not
            // stop the next rule.
            LambdaUtils.run(() -> {
                // The rule is reread as editor rows, the same shape the editor saves, so
                // references come from the same scope and formula data that getMemberQuoteDaoList
                // handles at save time.
                List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ebBizruleset.getIdLong()));
                if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                    return;
                }
                // Combines scope references and formula references for the row; an empty result
                // means the rule references nothing that resolves, and nothing is saved.
                List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(ruleManageRowPojoList);
                if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
                    return;
                }
                // Saves this rule's references right away, so references of rules handled before a
                // failure stay saved.
                QuoteSave.get().save(memberQuoteDaoList);
            }, throwable -> {
                // Failures are ignored on purpose here; nothing is logged and no list of failed
                // rules is kept.
                LambdaUtils.doNothing();
            });
        }
    }

    /**
     * @Description 获取规则错误数据集合
     * @param ebBizrulesetMap 正式规则map<规则id, 正式规则实体>
     * @param ebBizruleformulaaccList 维度集合信息
     * @return Map<String, RuleErrorPojo> 规则错误数据map
     */
    public static Map<String, RuleErrorPojo> getRuleErrorPojoMap(Map<String, EbBizruleset> ebBizrulesetMap, List<EbBizruleformulaacc> ebBizruleformulaaccList) {
        // Returns null, not an empty map, when there are no rules; getTipNotificationStringList
        // treats null and empty alike, so checkExist shows nothing.
        if (MapUtils.isEmpty(ebBizrulesetMap)) {
            return null;
        }
        // Insertion order follows the order in which rules first produce an error; each rule id
        // gets at most one entry, which collects all its errors.
        Map<String, RuleErrorPojo> ruleErrorPojoMap = new LinkedHashMap<>(16);

        // 初始化模型缓存对象
        EbBizruleset firstEbBizruleset = ebBizrulesetMap.values().iterator().next();
        // The model is taken from the first rule only, so every rule in the map must belong to
        // that one model; checkExist loads them with a single model filter.
        Long modelLong = firstEbBizruleset.getModelLong();
        if (modelLong == null) {
            return null;
        }
        // One cache instance is used for every dimension and member lookup below, so all rules are
        // checked against the same snapshot of the model.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelLong, true);
        // 初始化变量赋值数据
        Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.RULE.getIndex()), modelLong);

        // First pass: the use scope of each rule, a JSON list of FormulaCondition with one entry
        // per dimension and the members chosen in it.
        for (Map.Entry<String, EbBizruleset> entry : ebBizrulesetMap.entrySet()) {
            String ruleIdString = entry.getKey();
            EbBizruleset ebBizruleset = entry.getValue();
            // A rule without a use scope is skipped here, but its formula rows are still checked
            // in the second pass.
            if (StringUtils.isBlank(ebBizruleset.getUsescopeString())) {
                continue;
            }
            // Each condition names a dimension by number; a number the model no longer has is
            // reported as a missing dimension, and its members are not checked.
            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ebBizruleset.getUsescopeString(), new TypeReference<List<FormulaCondition>>() {
            });
            // Order matters only for the report: dimensions and members are appended in the order
            // they appear in the use-scope JSON.
            for (FormulaCondition formulaCondition : formulaConditionList) {
                Dimension dimension = modelCache.getDimension(formulaCondition.getDimensionNumber());
                // A missing dimension records the stored dimension id and number, then goes on to
                // the next condition, because its members cannot be looked up without it.
                if (dimension == null) {
                    // computeIfAbsent makes the first error of a rule create its RuleErrorPojo,
                    // and later errors append to the same object; business model id and rule
                    // number are set again on each error with the same values.
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                    ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new ArrayList<>(16);
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionIdLong(formulaCondition.getDimension());
                    dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());
                    dimensionPojoList.add(dimensionPojo);
                    continue;
                }
                // Members of a dimension that exists are checked one by one; an existing member
                // needs no report.
                List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
                for (MemberCondition memberCondition : memberConditionList) {
                    // Property-based entries hold a property value, not a dimension member, so
                    // they cannot be found with getMember and are not checked here.
                    if (memberCondition.isProp()) {
                        continue;
                    }
                    // Variable members are resolved to real member numbers through the model's
                    // variable assignments before they are checked.
                    if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimension.getNumber())) {
                        // Without any variable assignments for rule processing the check stops
                        // with a VarException for the whole call, not only for this rule.
                        if (varValues == null) {
                            throw new VarException(String.format(ResManager.loadKDString("规则上设置的%1$s维度变量%2$s没有设置值，请在规则列表-变量赋值中设置。", "RuleUtils_1", "epm-eb-formplugin", new Object[0]), dimension.getNumber(), memberCondition.getNumber()));
                        }
                        String msg = String.format(ResManager.loadKDString("规则上设置的%1$s维度变量%2$s没有设置值，请在规则列表-变量赋值中设置。", "RuleUtils_1", "epm-eb-formplugin", new Object[0]), dimension.getNumber(), memberCondition.getNumber());
                        // The message is passed to getRealDimByVar so it can report the same
                        // unassigned-variable text if this variable has no value.
                        Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(modelLong, memberCondition.getNumber(), dimension.getNumber(), varValues, msg);
                        // Each member that the variable resolves to must exist in the dimension;
                        // the loop stops at the first one that does not.
                        for (String number : memberNumbers) {
                            Member member = dimension.getMember(number);
                            if (member != null) {
                                continue;
                            }
                            RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                            ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                            ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                            List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                            if (memberPojoList == null) {
                                memberPojoList = new ArrayList<>(16);
                                ruleErrorPojo.setMemberPojoList(memberPojoList);
                            }
                            DimensionPojo dimensionPojo = new DimensionPojo();
                            dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());

                            MemberPojo memberPojo = new MemberPojo();
                            memberPojo.setMemberIdLong(ObjUtils.getLong(memberCondition.getId()));
                            memberPojo.setDimensionPojo(dimensionPojo);
                            memberPojo.setMemberNumberString(memberCondition.getNumber());
                            memberPojoList.add(memberPojo);
                            // Only one error is recorded per variable, and it names the variable
                            // number and id, not the missing real member; for example a variable
                            // resolving to three members, two missing, yields one entry.
                            break;
                        }
                        // The variable branch ends here, so the plain lookup below never runs on
                        // the variable's own number.
                        continue;
                    }
                    // Plain members are looked up by number in the whole dimension, not in a
                    // business-model view.
                    Member member = dimension.getMember(memberCondition.getNumber());
                    if (member != null) {
                        continue;
                    }
                    // A missing plain member is recorded with its dimension number and its stored
                    // id and number, so the message can show "dimension->member".
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                    ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                    List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                    if (memberPojoList == null) {
                        memberPojoList = new ArrayList<>(16);
                        ruleErrorPojo.setMemberPojoList(memberPojoList);
                    }

                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());
                    MemberPojo memberPojo = new MemberPojo();
                    memberPojo.setMemberIdLong(ObjUtils.getLong(memberCondition.getId()));
                    memberPojo.setDimensionPojo(dimensionPojo);
                    memberPojo.setMemberNumberString(memberCondition.getNumber());
                    memberPojoList.add(memberPojo);
                }
            }
        }

        // Second pass: formula rows from eb_bizruleformulaacc; each row's dimenstionjsonfix field
        // is a JSON array of FormulaMemberDto, one per dimension, for one formula item.
        for (EbBizruleformulaacc ebBizruleformulaacc : ebBizruleformulaaccList) {
            if (StringUtils.isBlank(ebBizruleformulaacc.getDimenstionjsonfixString())) {
                continue;
            }
            // The JSON is parsed with fastjson; rows with a blank or empty array contribute
            // nothing.
            List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(ebBizruleformulaacc.getDimenstionjsonfixString(), FormulaMemberDto.class);
            if (CollectionUtils.isEmpty(formulaMemberDtoList)) {
                continue;
            }
            String ruleIdString = ObjUtils.getString(ebBizruleformulaacc.getRuleidLong());
            // The owning rule is found by the row's rule id as a string, matching the string keys
            // of the map that checkExist builds with toStringRowMap.
            EbBizruleset ebBizruleset = ebBizrulesetMap.get(ruleIdString);

            Map<String, Long> periodOffsetsMap = null;
            // fperiodoffset maps a formula item key to a period variable id;
            // getRuleDynamicObjectList writes it for budget-period variables that are not of the
            // year group type.
            if (StringUtils.isNotEmpty(ebBizruleset.getPeriodoffsetString())) {
                periodOffsetsMap = JsonUtils.readValue(ebBizruleset.getPeriodoffsetString(), new TypeReference<Map<String, Long>>() {
                });
            }

            // The row's member key is the formula item key, so it is the key looked up in the
            // period-offset map.
            String memberkeyString = ObjUtils.getString(ebBizruleformulaacc.getMemberkeyString());
            for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                // When the item has a period offset, each of its entries is checked only for the
                // budget-period dimension's presence, and is skipped when that dimension exists,
                // so its own dimension and member are not checked.
                if (MapUtils.isNotEmpty(periodOffsetsMap) && periodOffsetsMap.containsKey(memberkeyString)) {
                    Dimension dimension = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
                    if (dimension != null) {
                        continue;
                    }
                    // A missing budget-period dimension is reported once per entry of the item, as
                    // the budget-period dimension number.
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new ArrayList<>(16);
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }

                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionNumberString(SysDimensionEnum.BudgetPeriod.getNumber());
                    dimensionPojoList.add(dimensionPojo);
                    continue;
                }

                // Items without an offset are checked like the use scope: first the dimension,
                // then the member.
                Dimension dimension = modelCache.getDimension(formulaMemberDto.getDimNumber());
                if (dimension == null) {
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                    ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new ArrayList<>(16);
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionNumberString(formulaMemberDto.getDimNumber());
                    dimensionPojoList.add(dimensionPojo);
                    continue;
                }
                // Variable entries are resolved through the same variable assignments as in the
                // first pass.
                if (formulaMemberDto.getVariable()) {
                    String msg = String.format(ResManager.loadKDString("规则上设置的%1$s维度变量%2$s没有设置值，请在规则列表-变量赋值中设置。", "RuleUtils_1", "epm-eb-formplugin", new Object[0]), dimension.getNumber(), formulaMemberDto.getNumber());
                    // An empty resolution means nothing to compare, so the entry is skipped
                    // without error.
                    Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(modelLong, formulaMemberDto.getNumber(), dimension.getNumber(), varValues, msg);
                    if (CollectionUtils.isEmpty(memberNumbers)) {
                        continue;
                    }

                    // As in the first pass, only the first missing resolved member is reported per
                    // variable entry, under the variable's own number.
                    for (String number : memberNumbers) {
                        Member member = dimension.getMember(number);
                        if (member != null) {
                            continue;
                        }
                        RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                        ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                        ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                        List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                        if (memberPojoList == null) {
                            memberPojoList = new ArrayList<>(16);
                            ruleErrorPojo.setMemberPojoList(memberPojoList);
                        }

                        DimensionPojo dimensionPojo = new DimensionPojo();
                        dimensionPojo.setDimensionNumberString(dimension.getNumber());
                        MemberPojo memberPojo = new MemberPojo();
                        memberPojo.setMemberIdLong(formulaMemberDto.getId());
                        memberPojo.setDimensionPojo(dimensionPojo);
                        memberPojo.setMemberNumberString(formulaMemberDto.getNumber());
                        memberPojoList.add(memberPojo);
                        break;
                    }

                    continue;
                }
                // Plain entries are looked up by stored number in the whole dimension.
                Member member = dimension.getMember(formulaMemberDto.getNumber());
                if (member != null) {
                    continue;
                }
                RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                if (memberPojoList == null) {
                    memberPojoList = new ArrayList<>(16);
                    ruleErrorPojo.setMemberPojoList(memberPojoList);
                }

                DimensionPojo dimensionPojo = new DimensionPojo();
                dimensionPojo.setDimensionNumberString(dimension.getNumber());
                MemberPojo memberPojo = new MemberPojo();
                memberPojo.setMemberIdLong(formulaMemberDto.getId());
                memberPojo.setDimensionPojo(dimensionPojo);
                memberPojo.setMemberNumberString(formulaMemberDto.getNumber());
                memberPojoList.add(memberPojo);
            }
        }

        // 补充业务模型名称
        LambdaUtils.run(() -> {
            if (MapUtils.isEmpty(ruleErrorPojoMap)) {
                return;
            }
            // Only positive business model ids are looked up; rules whose id is null or zero keep
            // a null name and print without the business model line.
            Set<Long> bizctrlrangeIdLongSet = ruleErrorPojoMap.values().stream().map(RuleErrorPojo::getBizctrlrangeIdLong).filter(item -> item != null && item > 0L).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(bizctrlrangeIdLongSet)) {
                return;
            }
            // One IN query reads the names of all business models involved, keyed by fid as a
            // string.
            Map<String, Map<String, Object>> businessmodelRowMap = DbUtils.getColumnRowMap("t_eb_businessmodel", DBRoute.of("epm"),
                    StrUtils.format("select fid,fname from t_eb_businessmodel where fid in {}",
                            new Object[]{DbUtils.getInValueString(bizctrlrangeIdLongSet)}),
                    null, "fid");
            if (MapUtils.isEmpty(businessmodelRowMap)) {
                return;
            }
            for (RuleErrorPojo ruleErrorPojo : ruleErrorPojoMap.values()) {
                Long bizctrlrangeIdLong = ruleErrorPojo.getBizctrlrangeIdLong();
                if (bizctrlrangeIdLong == null) {
                    continue;
                }
                // The id is turned into a string to match the keys of the row map.
                Map<String, Object> businessmodelMap = businessmodelRowMap.get(ObjUtils.getString(bizctrlrangeIdLong));
                if (MapUtils.isEmpty(businessmodelMap)) {
                    continue;
                }
                ruleErrorPojo.setBizctrlrangeNameString(ObjUtils.getString(businessmodelMap.get("fname")));
            }
        });

        // Holds one entry per rule that has at least one missing dimension or member, keyed by
        // rule id.
        return ruleErrorPojoMap;
    }

	/**
	 * 根据错误规则构建提示信息，按规则编码末段的数字排序
	 * @param ruleErrorPojoMap
	 * @return 提示信息列表，无错误时为 null
	 */
	public static List<String> getTipNotificationStringList(Map<String, RuleErrorPojo> ruleErrorPojoMap) {
		// No errors means no message list; null here makes checkExist skip the alert.
		if(MapUtils.isEmpty(ruleErrorPojoMap)) {
			return null;
		}

		// The size is read before sorting and also serves as the sort key for numbers that cannot
		// be parsed.
		List<RuleErrorPojo> ruleErrorPojoArrayList = new ArrayList<>(ruleErrorPojoMap.values());
		int ruleErrorPojoArrayListSizeInt = ruleErrorPojoArrayList.size();
		// Sorting key: the part after the last colon of the rule number, leading zeros removed, as
		// an integer. "D:m1:0012" gives 12; with three errors, "D:m1:x" gets 3 and sorts after 1
		// and 2 but before 12.
		ruleErrorPojoArrayList = ruleErrorPojoArrayList.stream()
				.sorted(Comparator.comparing(ruleErrorPojo1 -> {
					String ruleNumberString = ruleErrorPojo1.getRuleNumberString();
					if(StringUtils.isBlank(ruleNumberString)) {
						return ruleErrorPojoArrayListSizeInt;
					}

					// split(":") on a non-blank string always yields at least one element, so the
					// last segment always exists.
					String[] itemNumberStringArray = ruleNumberString.split(":");
					if(ArrayUtils.isEmpty(itemNumberStringArray)) {
						return ruleErrorPojoArrayListSizeInt;
					}
					ruleNumberString = itemNumberStringArray[itemNumberStringArray.length - 1];
					// Removing leading zeros also turns "000" into "", which isCreatable rejects,
					// so such a number gets the fallback key.
					ruleNumberString = ruleNumberString.replaceAll("^(0+)","");
					if(!NumberUtils.isCreatable(ruleNumberString)) {
						return ruleErrorPojoArrayListSizeInt;
					}
					// createInteger parses the segment; the stream sort is stable, so rules with
					// the same key keep the map's order.
					return NumberUtils.createInteger(ruleNumberString);

				}))
				.collect(Collectors.toList());



		// Four header lines come before the rule lines: a title, the delete-it advice, the
		// create-the-missing-items advice and the read-only note.
		List<String> tipNotificationStringList = new ArrayList<>(16);
		tipNotificationStringList.add(ResManager.loadKDString("下列业务规则有问题，数据修复方案","RuleManageQueryOp_1","epm-eb-formplugin",new Object[0]));
		tipNotificationStringList.add(ResManager.loadKDString("如果不需要对应的规则,在规则列表中删除对应的规则即可","RuleManageQueryOp_3","epm-eb-formplugin",new Object[0]));
		tipNotificationStringList.add(ResManager.loadKDString("如果仍需要对应的规则,则请先创建以下维度或维度成员","RuleManageQueryOp_2","epm-eb-formplugin",new Object[0]));
		// 允许 业务规则 只读方式打开
		tipNotificationStringList.add(ResManager.loadKDString("注：允许下列业务规则以只读方式打开以便截图保存","RuleManageQueryOp_8","epm-eb-formplugin",new Object[0]));

		// The index runs over the sorted list, so the printed numbers follow the numeric order of
		// rule numbers.
		for(int i = 0; i < ruleErrorPojoArrayListSizeInt; i++){
			RuleErrorPojo ruleErrorPojo = ruleErrorPojoArrayList.get(i);

			List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
			List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();

			// Printed numbering starts at 1.
			int numberInt = i + 1;
			tipNotificationStringList.add(ResManager.loadResFormat("%1.业务规则:%2","RuleManageQueryOp_4","epm-eb-formplugin",numberInt,ruleErrorPojo.getRuleNumberString()));

			// The business model name is printed only when getRuleErrorPojoMap could look it up.
			if(StringUtils.isNotBlank(ruleErrorPojo.getBizctrlrangeNameString())) {
				tipNotificationStringList.add(ruleErrorPojo.getBizctrlrangeNameString());
			}

			if(CollectionUtils.isNotEmpty(dimensionPojoList)) {
				// Dimension numbers are collected into a set so duplicates from several places in
				// one rule print once; the order of a set is not fixed.
				String dimensionString = String.join(
						",",
						dimensionPojoList
								.stream()
								.map(DimensionPojo::getDimensionNumberString)
								.collect(
										Collectors.toSet()));

				tipNotificationStringList.add(ResManager.loadResFormat("维度不存在:%1","RuleManageQueryOp_6","epm-eb-formplugin",dimensionString));
			}
			if(CollectionUtils.isNotEmpty(memberPojoList)) {
				// Members print as "dimension->member" and are deduplicated the same way; a member
				// missing in both scope and formula shows once.
				String memberString = String.join(
						",",
						memberPojoList.stream()
						.map(
							item -> item.getDimensionPojo().getDimensionNumberString() + "->" + item.getMemberNumberString()
						)
						.collect(
						    Collectors.toSet())
				);

				tipNotificationStringList.add(ResManager.loadResFormat("维度成员不存在:%1","RuleManageQueryOp_7","epm-eb-formplugin",memberString
				));
			}

		}

		// Holds the header lines followed by one block per rule; checkExist joins them with
		// newlines.
		return tipNotificationStringList;
	}

	/**
	 * 校验规则是否满足要求，并做通知
	 * @param modelIdLong
	 * @param formView
	 */
	public static void checkExist(Long modelIdLong, IFormView formView) {
		// 根据模型id 获取 业务规则 集合
		Map<String, EbBizruleset> ebBizrulesetMap = OrmBuilder
				.clazz(EbBizruleset.class)
				.field(
						"fid",
						"fperiodoffset",
						"fusescope",
						"fnumber",
						"fbizctrlrangeid",
						"fmodel"
					)
				.whereAppend("fmodel", "= ?", "and", "fruletype<> '1'")

				.paramNumber(modelIdLong)
				.toStringRowMap("fid");

		// Formula rows are limited by a subquery with the same model and rule-type filters as the
		// rule query above, so each row's rule id is normally present in the rule map.
		List<EbBizruleformulaacc> ebBizruleformulaaccList = OrmBuilder
					.clazz(EbBizruleformulaacc.class)
					.field("fruleid",
							"fmemberkey",
							"fdimenstionjsonfix")
					.whereAppend("fruleid", "in", "(", "select", "fid", "from", "t_eb_bizruleset", "where", "fmodel", "= ?", "and", "fruletype", "<> '1')")
					.paramNumber(modelIdLong)
					.toRowList();

		//  错误维度成员map
		Map<String, RuleErrorPojo> ruleErrorPojoMap = RuleUtils.getRuleErrorPojoMap(ebBizrulesetMap, ebBizruleformulaaccList);

		//准备提示信息
		List<String> tipNotificationStringList = getTipNotificationStringList(ruleErrorPojoMap);


		//通知提示框
		if(CollectionUtils.isEmpty(tipNotificationStringList)
				|| formView == null){
			// Nothing is shown when there are no errors or no form view; the check has no other
			// side effect.
			return;
		}

		// The alert is a fixed-title dialog with only an acknowledge action; it lists the errors
		// and does not block opening rules.
		DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
		dynamicAlertPojo.setTitleString(ResManager.loadKDString("维度及维度成员检测结果","RuleManageQueryOp_9","epm-eb-formplugin",new Object[0]));
		dynamicAlertPojo.setMessageString(String.join("\n", tipNotificationStringList));
		dynamicAlertPojo.setOperationTypeString("know");
		DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);
	}

	/**
	 * 打开 业务规则
	 * @param formView
	 * @param openRulePojo
	 */
	public static void openRule(IFormView formView, OpenRulePojo openRulePojo) {
		/*
		 * 数据集参数校验
		 */
		if(ObjUtils.notNullOrZero(openRulePojo.getBusinessModelIdLong())){
			// Rules are evaluated on datasets; a business model with no dataset is refused before
			// any rule check.
			List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance()
					.getDataSetIdByBizModelId(openRulePojo.getBusinessModelIdLong());

			// An empty list stops the open with an error naming the business model condition.
			if(CollectionUtils.isEmpty(dataSetIdLongList)){
				throw new KDBizException(ResManager.loadKDString("选择的业务模型无数据集。","RuleManagePlugin2_114","epm-eb-formplugin",new Object[0]));
			}
		}

		/*
		 * 科目参数校验
		 */
		LambdaUtils.run(()->{

			// Without a model id there is no cache to check, so the account check is skipped.
			if(ObjUtils.nullOrZero(openRulePojo.getModelIdLong())) {
				return;
			}

			// The account root member is looked up by the account dimension's own number as the
			// member number.
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(openRulePojo.getModelIdLong());
			Member accountMember = modelCacheHelper.getMember(
					SysDimensionEnum.Account.getNumber(),
					SysDimensionEnum.Account.getNumber());
			// A model without that root member is not refused here; only a root with no children
			// is.
			if(accountMember == null){
				return;
			}

			// A root with no children means the model has no account members a rule could use.
			List<Member> accountChildrenMemberList = accountMember.getChildren();
			if(CollectionUtils.isEmpty(accountChildrenMemberList)){
				throw new KDBizException(ResManager.loadKDString("选择的体系无科目成员","RuleManagePlugin2_116","epm-eb-formplugin",new Object[0]));
			}

		});

		/*
		 * 业务规则id参数校验
		 * 预览模式 和 新增模式 不需要 业务规则id
		 */
		if(!StringUtils.equalsAny(
				openRulePojo.getTypeString(),
				OpenRulePojoTypeEnum.NEW.name(),
				OpenRulePojoTypeEnum.PREVIEW.name())){
			/*
			 * 检查业务规则是否存在
			 * 防止 删除后的业务规则被打开
			 */
			if(CollectionUtils.isEmpty(openRulePojo.getRuleIdLongList())){
				// Any type other than NEW and PREVIEW needs at least one existing rule id.
				throw new KDBizException(ResManager.loadKDString("请选择至少一条业务规则","BizRuleGroupListPlugin2_43","epm-eb-formplugin",new Object[0]));
			}
			// Opening more than 50 rules in one form is refused.
			if(openRulePojo.getRuleIdLongList().size() > 50){
				throw new KDBizException(ResManager.loadKDString("请不要一次选择超过50条规则","BizRuleGroupListPlugin2_46","epm-eb-formplugin",new Object[0]));
			}
			// Only id, number and batch are read, which is all the checks below need.
			List<EbBizruleset> ebBizrulesetList = OrmBuilder
					.clazz(EbBizruleset.class)
					.field("fid",
							"fnumber",
							"frulebatch")
					.whereIn("fid", openRulePojo.getRuleIdLongList())
					.toRowList();
			// Grouping by number finds rules that share a number; more than one such rule for a
			// number is an error listing those numbers.
			Set<String> moreThanOneRuleNumberStringSet = ebBizrulesetList.stream()
					.collect(Collectors.groupingBy(EbBizruleset::getNumberString))
					.entrySet().stream()
					.filter(item -> item.getValue().size() > 1)
					.map(Map.Entry::getKey)
					.collect(Collectors.toSet());
			if(CollectionUtils.isNotEmpty(moreThanOneRuleNumberStringSet)){
				throw new KDBizException(ResManager.loadResFormat("编码为%1的规则不止一个",
						"RuleManagePlugin3_35",
						"epm-eb-formplugin",
						StrUtils.join(
								",",
								moreThanOneRuleNumberStringSet)));
			}

			// Ids that were asked for but have no row mean the rule was deleted meanwhile.
			Set<Long> existRuleIdLongSet = ebBizrulesetList.stream()
					.map(EbBizruleset::getIdLong)
					.collect(Collectors.toSet());
			// subtract keeps the requested ids that were not found, for example [5, 7, 9] minus
			// {5, 9} gives [7].
			Collection<Long> subtractCollection = CollectionUtils.subtract(openRulePojo.getRuleIdLongList(), existRuleIdLongSet);
			if(CollectionUtils.isNotEmpty(subtractCollection)) {
				throw new KDBizException(ResManager.loadResFormat("ID为%1的业务规则不存在",
						"RuleManagePlugin3_9",
						"epm-eb-formplugin",
						StrUtils.join(
								",",
								subtractCollection
						)));
			}

			// 不存在 ruleBatch 属性的 业务规则 不再检查
			LambdaUtils.run(()->{
				// Rules are split into batch-generated rules, with a non-zero rule batch id, and
				// the rest.
				Pair<List<EbBizruleset>, List<EbBizruleset>> matchedAndNotMatchedListPair =
						LambdaUtils.getMatchedAndNotMatchedListPair(
								ebBizrulesetList,
								item -> ObjUtils.notNullOrZero(item.getRulebatchLong()));
				// With no batch rules nothing changes and the requested type is kept.
				List<EbBizruleset> ruleBatchEbBizrulesetList = matchedAndNotMatchedListPair.getLeft();
				if(CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)){
					return;
				}
				// Batch rules cannot be opened together with other rules; the message lists the
				// batch rule numbers.
				if(CollectionUtils.isNotEmpty(matchedAndNotMatchedListPair.getRight())){
					String messageString = ruleBatchEbBizrulesetList.stream()
							.map(EbBizruleset::getNumberString)
							.collect(Collectors.joining(","));
					throw new KDBizException(ResManager.loadResFormat(
							"批量生成的规则请单独打开%1",
							"RuleManagePlugin3_43",
							"epm-eb-formplugin",
							messageString));
				}

				//批量生成的规则以批量方式打开
				openRulePojo.setTypeString(OpenRulePojoTypeEnum.RULE_BATCH.name());
			});
		}

		/*
		 * 打开业务规则
		 */
		Map<String, Object> openParameter = new HashMap<>(16);
		// The form id and the whole OpenRulePojo as JSON, keyed by its class name, are the
		// parameters the rule form reads.
		openParameter.put("formId", "eb_rulemanage4");
		openParameter.put(OpenRulePojo.class.getName(), JsonUtils.getJsonString(openRulePojo));
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);

		// The new page's parent is the caller's parent page, or an empty id when the caller has
		// none.
		IFormView parentView = formView.getParentView();
		showParameter.setParentPageId(parentView == null ? "":parentView.getPageId());
		// A fresh page id is made for each open, so opening the same rules twice gives two tabs.
		showParameter.setPageId(StrUtils.getSimpleUuidIdString());
		// The form always opens in EDIT status; read-only behaviour is not set here.
		showParameter.setStatus(OperationStatus.EDIT);
		// The rule form opens as a new tab of the main page.
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage );

		LambdaUtils.run(()-> {
			// The caption follows the final type, so a RULE_BATCH type set above gets the batch
			// caption.
			if(OpenRulePojoTypeEnum.PREVIEW.name().equals(openRulePojo.getTypeString())){
				showParameter.setCaption(ResManager.loadKDString("业务规则-预览","BizRuleGroupListPlugin2_51","epm-eb-formplugin",new Object[0]));
			} else if(OpenRulePojoTypeEnum.NEW.name().equals(openRulePojo.getTypeString())
					||OpenRulePojoTypeEnum.COPY.name().equals(openRulePojo.getTypeString())){
				showParameter.setCaption(ResManager.loadKDString("业务规则-新增","BizRuleGroupListPlugin2_2","epm-eb-formplugin",new Object[0]));
			} else if (OpenRulePojoTypeEnum.EDIT.name().equals(openRulePojo.getTypeString())) {
				showParameter.setCaption(ResManager.loadKDString("业务规则-编辑","BizRuleGroupListPlugin2_44","epm-eb-formplugin",new Object[0]));
			} else if (OpenRulePojoTypeEnum.RULE_BATCH.name().equals(openRulePojo.getTypeString())) {
				showParameter.setCaption(ResManager.loadKDString("业务规则-批量生成的规则","BizRuleGroupListPlugin2_50","epm-eb-formplugin",new Object[0]));
			} else {
				// Any other type, including one set by the caller and not listed above, gets the
				// modify caption.
				showParameter.setCaption(ResManager.loadKDString("业务规则-修改","BizRuleGroupListPlugin2_42","epm-eb-formplugin",new Object[0]));
			}
		});

		// 增加 调用方 pageId
		showParameter.setCustomParam("parentpageid", formView.getPageId());

		formView.showForm(showParameter);
	}


    /**
     * 修复数据
     */
    public static void fixErrorData(Long modelIdLong) {
        // The cached model is removed and rebuilt so the repair reads the current dimensions and
        // members.
        ModelCacheContext.removeModel(modelIdLong);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // One helper instance serves every dataset dimension lookup below.
        DatasetServiceHelper datasetServiceHelper = DatasetServiceHelper.getInstance();

        // Everything below runs in one required transaction; the inner catch marks it for rollback
        // so no batch is kept after a failure.
        try (TXHandle tx = TX.required()) {
            try {
                // Step one: rules whose fbizmodels is empty or a single space get the dataset of
                // their account member written back.
                LambdaUtils.run(() -> {
                    //数据集是空的规则
                    List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                            .field(new String[]{"fid"})
                            .whereEqual("fmodel", modelIdLong)
                            .whereIn("fbizmodels", Lists.newArrayList("", " "))
                            .toRowList();
                    if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                        return;
                    }

                    // The update is batched: one parameter array per rule, holding the dataset id
                    // as a string and the rule id.
                    List<Long> ruleIdLongList = ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toList());
                    DbBatchPojo dbBatchPojo = new DbBatchPojo();
                    dbBatchPojo.setDbRoute(DBRoute.of("epm"));
                    dbBatchPojo.setSqlString("update t_eb_bizruleset set fbizmodels=? where fid=?");
                    dbBatchPojo.setParamArrayList(new ArrayList<>(16));
                    for (Long ruleIdLong : ruleIdLongList) {
                        // A rule that fails to load or resolve is logged and skipped; the others
                        // still get their dataset id.
                        try {
                            List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ruleIdLong));
                            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                                continue;
                            }

                            // getDatesetIdLong uses the left member when the main dimension is
                            // account, otherwise the first account member of the use scope.
                            dbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(ObjUtils.getString(RuleUtils.getDatesetIdLong(modelIdLong, ruleManageRowPojoList.get(0))), ruleIdLong));
                        } catch (Throwable e) {
                            log.error(e);
                        }
                    }

                    // With no rule resolved there is nothing to execute.
                    if (CollectionUtils.isEmpty(dbBatchPojo.getParamArrayList())) {
                        return;
                    }

                    DbUtils.executeBatch(dbBatchPojo);
                });

                //清除缓存
                RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);

                // Holds one fix entry per problem found; several entries for one rule are merged
                // later.
                List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);
                // 规则
                QFilter qFilter = new QFilter("model", "=", modelIdLong)
                        .and(new QFilter("status", "=", "1"))
                        .and(new QFilter("ruletype", "!=", "1"));
                // Only enabled rules (status "1") whose rule type is not "1" are repaired; the
                // cache was cleared just before, so listRule reads fresh rule data.
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true, null);

                for (RuleDto ruleDto : ruleDtoList) {
                    // Left members map each dimension number of the left side to the member
                    // numbers it uses.
                    Map<String, Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();

                    // 左侧度量成员有汇总时，执行范围改为明细
                    Member leftMetricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),
                            leftMemberNumberStringMap.get(SysDimensionEnum.Metric.getNumber()).iterator().next());
                    // An aggregated metric on the left needs the "leaf only" execute range; a rule
                    // with any other range gets a fix that sets LEAF.
                    if (leftMetricMember != null
                            && leftMetricMember.hasAgg()
                            && LeafFeature.LEAF != ruleDto.getNewLeafFeature()) {
                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);

                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        ruleErrorDataPojo.setLeafFeature(LeafFeature.LEAF);
                    }

                    // The first left account member decides the left dataset; rules without one
                    // get no dimension fixes.
                    Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                    if (CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)) {
                        continue;
                    }
                    Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountMemberNumberStringSet.iterator().next());
                    if (leftAccountMember == null) {
                        continue;
                    }
                    // Dimensions of the left account member's dataset.
                    List<kd.epm.eb.common.model.Dimension> leftDimensionList = datasetServiceHelper.listDimensionByDatasetId(leftAccountMember.getDatasetId());
                    Set<String> leftDimensionNumberStringSet = leftDimensionList.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());

                    Map<String, Map<String, Set<String>>> rightMemberNumberStringMap = ruleDto.getRightMembers();
                    // Each right-side formula item is keyed by its member key, the same key as its
                    // eb_bizruleformulaacc row.
                    for (Map.Entry<String, Map<String, Set<String>>> rightEntry : rightMemberNumberStringMap.entrySet()) {
                        Set<String> accountMemberNumberStringSet = rightEntry.getValue().get(SysDimensionEnum.Account.getNumber());
                        if (CollectionUtils.isEmpty(accountMemberNumberStringSet)) {
                            continue;
                        }
                        // The first account member of the item decides the right dataset.
                        String accountMemberNumberString = accountMemberNumberStringSet.iterator().next();
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString);
                        if (accountMember == null) {
                            continue;
                        }
                        List<kd.epm.eb.common.model.Dimension> rightDimensionList = datasetServiceHelper.listDimensionByDatasetId(accountMember.getDatasetId());
                        Set<String> rightDimensionNumberStringSet = rightDimensionList.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());

                        // Dimensions present on both sides are matched by the rule already; only
                        // the dimensions of one side's dataset need a default member.
                        Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, rightDimensionNumberStringSet);
                        Collection<String> leftMoreDimensionNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        if (CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)) {
                            List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);
                            // For each dimension only the left dataset has and the left side does
                            // not set, the dimension's "None" member is added to the use scope.
                            for (String leftMoreDimensionNumberString : leftMoreDimensionNumberStringSet) {
                                if (CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))) {
                                    continue;
                                }

                                Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
                                if (dimension == null) {
                                    continue;
                                }
                                // The default member's number is the dimension short number
                                // followed by "None"; for short number "X" it is "XNone".
                                // Dimensions without it are left alone.
                                Member member = dimension.getMember(dimension.getShortNumber() + "None");
                                if (member == null) {
                                    continue;
                                }

                                FormulaCondition formulaCondition = new FormulaCondition();
                                leftFormulaConditionList.add(formulaCondition);

                                formulaCondition.setDimension(dimension.getId());
                                formulaCondition.setDimensionNumber(dimension.getNumber());
                                formulaCondition.setDimShortNumber(dimension.getShortNumber());

                                // The added condition holds just that one member with the ONLY
                                // range.
                                List<MemberCondition> memberConditionList = new ArrayList<>(1);
                                formulaCondition.setMemberList(memberConditionList);

                                MemberCondition memberCondition = new MemberCondition();
                                memberConditionList.add(memberCondition);

                                memberCondition.setId(member.getId());
                                memberCondition.setNumber(member.getNumber());
                                memberCondition.setName(member.getName());
                                memberCondition.setLongnumber(member.getLongNumber());
                                memberCondition.setRange(RangeEnum.ONLY.getIndex() + "");
                            }

                            // No dimension needed a default, so the use scope stays as it is.
                            if (CollectionUtils.isEmpty(leftFormulaConditionList)) {
                                continue;
                            }

                            // The current use scope is reparsed for each right item and extended;
                            // when several right items each add to it, the merge below keeps the
                            // last list.
                            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(), new TypeReference<List<FormulaCondition>>() {
                            });

                            RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                            ruleErrorDataPojoList.add(ruleErrorDataPojo);

                            ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                            ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());

                            formulaConditionList.addAll(leftFormulaConditionList);
                            ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
                        }

                        // The right item DTO with the same member key carries the formula members
                        // stored for that item.
                        RuleRightItemDto rightRuleRightItemDto = LambdaUtils.getTarget(ruleDto.getRuleRightItemDto(), item -> item.getMemberKey().equals(rightEntry.getKey()));
                        if (rightRuleRightItemDto == null) {
                            continue;
                        }

                        // A copy of the item's members without the budget-period member, used when
                        // the period comes from an offset.
                        List<FormulaMemberDto> withoutBudgetPeriodFormulaMemberDtoList = rightRuleRightItemDto.getFormulaMemberList().stream().filter(item ->
                                !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getDimNumber())).collect(Collectors.toList());

                        // The rule's offset for this item; when present, the period is taken from
                        // the offset.
                        Integer integer = ruleDto.getOffsetMap().get(rightEntry.getKey());

                        // Dimensions only the right dataset has, and the item does not set, get
                        // their "None" member appended to the item's stored members.
                        Collection<String> rightMoreDimensionNumberStringSet = CollectionUtils.subtract(rightDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        List<FormulaMemberDto> rightMoreFormulaMemberList = new ArrayList<>(16);
                        if (CollectionUtils.isNotEmpty(rightMoreDimensionNumberStringSet)) {
                            for (String rightMoreDimensionNumberString : rightMoreDimensionNumberStringSet) {
                                if (CollectionUtils.isNotEmpty(rightEntry.getValue().get(rightMoreDimensionNumberString))) {
                                    continue;
                                }
                                Dimension dimension = modelCacheHelper.getDimension(rightMoreDimensionNumberString);
                                if (dimension == null) {
                                    continue;
                                }
                                Member member = dimension.getMember(dimension.getShortNumber() + "None");
                                if (member == null) {
                                    continue;
                                }

                                rightMoreFormulaMemberList.add(memberToFormulaMemberDto(member));
                            }
                        }

                        // True when the item stores a budget-period member and also has an offset;
                        // the stored budget-period member is then dropped from the item.
                        boolean budgetPeriodBoolean = (rightRuleRightItemDto.getFormulaMemberList().size() > withoutBudgetPeriodFormulaMemberDtoList.size())
                                && (integer != null);
                        // An item with neither a period offset nor a missing dimension needs no
                        // fix.
                        if (!budgetPeriodBoolean && CollectionUtils.isEmpty(rightMoreFormulaMemberList)) {
                            continue;
                        }

                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);

                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());

                        // Holds one entry here, keyed by the item's member key, so the write below
                        // targets that exact formula row.
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
                        ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);

                        List<FormulaMemberDto> finalRightMoreFormulaMemberList;
                        // With an offset the item is rewritten without its budget-period member;
                        // otherwise all current members are kept.
                        if (budgetPeriodBoolean) {
                            finalRightMoreFormulaMemberList = new ArrayList<>(withoutBudgetPeriodFormulaMemberDtoList);
                        } else {
                            finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
                        }
                        if (CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)) {
                            finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
                        }

                        // Rewritten item: current members, optionally without the budget period,
                        // followed by the added default members.
                        formulaMemberListMap.put(rightEntry.getKey(), finalRightMoreFormulaMemberList);
                    }
                }

                // No rule needed a fix, so nothing is written; the transaction still closes
                // normally.
                if (CollectionUtils.isEmpty(ruleErrorDataPojoList)) {
                    return;
                }

                // Fixes are merged per rule id in first-seen order; the first entry of a rule
                // becomes the target that later entries update.
                Map<Long, RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoList) {
                    RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(ruleErrorDataPojo.getRuleIdLong(), k -> ruleErrorDataPojo);

                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    if (leafFeature != null) {
                        // A later leaf fix overrides an earlier one; in practice only the metric
                        // check sets it.
                        itemRuleErrorDataPojo.setLeafFeature(leafFeature);
                    }

                    if (CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())) {
                        // A later use-scope list replaces an earlier one instead of merging with
                        // it.
                        itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList());
                    }

                    if (MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())) {
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
                        if (formulaMemberListMap == null) {
                            itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
                        } else {
                            // Formula fixes of different items are combined; a later fix for the
                            // same member key replaces the earlier one.
                            itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
                        }
                    }
                }

                // Three batches, each an UPDATE by rule id, one for execute range, one for use
                // scope and one for a formula row's member JSON.
                DbBatchPojo executerangeDbBatchPojo = new DbBatchPojo();
                executerangeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                executerangeDbBatchPojo.setSqlString("update t_eb_bizruleset set fexecuterange=? where fid=?");
                executerangeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

                DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
                usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
                usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

                DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
                bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
                bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));

                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoMap.values()) {
                    Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();

                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    if (leafFeature != null) {
                        // The execute range is stored as the LeafFeature number.
                        executerangeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(leafFeature.getNumber(), ruleIdLong));
                    }

                    List<FormulaCondition> formulaConditionList = ruleErrorDataPojo.getFormulaConditionList();
                    if (CollectionUtils.isNotEmpty(formulaConditionList)) {
                        usescopeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(JsonUtils.getJsonString(formulaConditionList), ruleIdLong));
                    }

                    Map<String, List<FormulaMemberDto>> formulaMemberListMap = ruleErrorDataPojo.getFormulaMemberListMap();
                    if (MapUtils.isNotEmpty(formulaMemberListMap)) {
                        for (Map.Entry<String, List<FormulaMemberDto>> formulaMemberListMapEntry : formulaMemberListMap.entrySet()) {
                            // Formula member JSON is written with SerializationUtils, matching how
                            // getFormulaMemberDynamicObjectList stores it.
                            bizruleformulaaccDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(SerializationUtils.toJsonString(formulaMemberListMapEntry.getValue()), ruleIdLong, formulaMemberListMapEntry.getKey()));
                        }
                    }
                }

                // All three batches run together as the last step inside the transaction.
                DbUtils.executeBatch(executerangeDbBatchPojo, usescopeDbBatchPojo, bizruleformulaaccDbBatchPojo);
            } catch (Exception e) {
                log.error(e);
                // The transaction is marked for rollback before the original exception goes on to
                // the caller.
                tx.markRollback();
                throw e;
            }
        }

    }

    /**
     * 为单维度缺失值，补充none维度成员
     */
    public static void addDimensionNone(Long modelIdLong) {

        //缓存
        ModelCacheContext.removeModel(modelIdLong);
        // The cached model was removed just before, so the default members are looked up in
        // current data.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);


        //数据取值方案
        DatasetServiceHelper datasetServiceHelper =DatasetServiceHelper.getInstance();


        // 事务
        try (TXHandle tx = TX.required()) {
            // Unlike fixErrorData, this adds only "None" default members; it does not repair empty
            // dataset ids, change the execute range or drop budget-period members.
            try {
                // 删除缓存值
                RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);


                List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);
                QFilter qFilter = new QFilter("model", "=", modelIdLong)
                        .and(new QFilter("status", "=", "1"))
                        .and(new QFilter("ruletype", "!=", "1"));
                // Same rule set as fixErrorData: enabled rules whose type is not "1", read after
                // their cache entry is cleared.
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true, null);

                for (RuleDto ruleDto : ruleDtoList) {
                    Map<String, Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();
                    // Rules whose left side has no account member are skipped, because the left
                    // dataset cannot be known.
                    Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                    if(CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)){
                        continue;
                    }

                    Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),leftAccountMemberNumberStringSet.iterator().next());
                    if(leftAccountMember == null){
                        continue;
                    }

                    //维度
                    List<kd.epm.eb.common.model.Dimension> leftDimensionList = datasetServiceHelper.listDimensionByDatasetId(leftAccountMember.getDatasetId());
                    // Numbers of the left dataset's dimensions, used for the set difference with
                    // each right item.
                    Set<String> leftDimensionNumberStringSet = leftDimensionList.stream()
                            .map(item->item.getNumber())
                            .collect(Collectors.toSet());



                    Map<String, Map<String, Set<String>>> rightMemberNumberStringMap = ruleDto.getRightMembers();
                    // Each right item is compared with the left side separately; a rule can get a
                    // use-scope fix from one item and formula fixes from several.
                    for(Map.Entry<String,Map<String,Set<String>>> rightEntry:rightMemberNumberStringMap.entrySet()){
                        //数据
                        Set<String> accountMemberNumberStringSet = rightEntry.getValue().get(SysDimensionEnum.Account.getNumber());
                        if(CollectionUtils.isEmpty(accountMemberNumberStringSet)){
                            continue;
                        }

                        //判断维度是否一致
                        String accountMemberNumberString = accountMemberNumberStringSet.iterator().next();

                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),accountMemberNumberString);

                        if(accountMember == null){
                            continue;
                        }

                        //维度
                        List<kd.epm.eb.common.model.Dimension> rightDimensionList = datasetServiceHelper.listDimensionByDatasetId(accountMember.getDatasetId());
                        Set<String> rightDimensionNumberStringSet = rightDimensionList.stream()
                                .map(item->item.getNumber())
                                .collect(Collectors.toSet());



                        // Dimensions in both datasets need nothing; only dimensions of one side
                        // that the rule leaves empty get a default.
                        Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet,rightDimensionNumberStringSet);

                        Collection<String> leftMoreDimensionNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet,intersectionDimensionNumberStringSet);
                        if(CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)){
                            List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);

                            for(String leftMoreDimensionNumberString:leftMoreDimensionNumberStringSet){
                                //若维度下有数据则跳过
                                if(CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))){
                                    continue;
                                }



                                Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
                                if(dimension == null){
                                    continue;
                                }

                                Member member = dimension.getMember(dimension.getShortNumber()+"None");
                                if(member == null){
                                    continue;
                                }
                                FormulaCondition formulaCondition = new FormulaCondition();
                                leftFormulaConditionList.add(formulaCondition);
                                formulaCondition.setDimension(dimension.getId());
                                formulaCondition.setDimensionNumber(dimension.getNumber());
                                formulaCondition.setDimShortNumber(dimension.getShortNumber());

                                List<MemberCondition> memberConditionList = new ArrayList<>(1);
                                formulaCondition.setMemberList(memberConditionList);

                                MemberCondition memberCondition = new MemberCondition();
                                memberConditionList.add(memberCondition);
                                memberCondition.setId(member.getId());
                                memberCondition.setNumber(member.getNumber());
                                memberCondition.setName(member.getName());
                                memberCondition.setLongnumber(member.getLongNumber());
                                memberCondition.setRange(RangeEnum.ONLY.getIndex()+"");
                            }

                            //无未赋值的维度
                            if(CollectionUtils.isEmpty(leftFormulaConditionList)){
                                continue;
                            }

                            // The stored use scope is reparsed here and the defaults are appended
                            // to it.
                            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(), new TypeReference<List<FormulaCondition>>(){});

                            RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                            ruleErrorDataPojoList.add(ruleErrorDataPojo);
                            ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                            ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                            formulaConditionList.addAll(leftFormulaConditionList);
                            ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
                        }

                        // Items that cannot be matched to a right DTO by member key are left
                        // unchanged.
                        RuleRightItemDto rightRuleRightItemDto = LambdaUtils.getTarget(ruleDto.getRuleRightItemDto(),item -> item.getMemberKey().equals(rightEntry.getKey()));

                        if(rightRuleRightItemDto == null){
                            continue;
                        }


                        Collection<String> rightMoreDimensionNumberStringSet = CollectionUtils.subtract(rightDimensionNumberStringSet,intersectionDimensionNumberStringSet);

                        List<FormulaMemberDto> rightMoreFormulaMemberList = new ArrayList<>(16);
                        //若等式右边存在多出的维度
                        if(CollectionUtils.isNotEmpty(rightMoreDimensionNumberStringSet)){

                            for(String rightMoreDimensionNumberString:rightMoreDimensionNumberStringSet){
                                //若维度下有数据则跳过
                                if(CollectionUtils.isNotEmpty(rightEntry.getValue().get(rightMoreDimensionNumberString))){
                                    continue;
                                }

                                Dimension dimension = modelCacheHelper.getDimension(rightMoreDimensionNumberString);
                                if(dimension == null){
                                    continue;
                                }

                                Member member = dimension.getMember(dimension.getShortNumber()+"None");
                                if(member == null){
                                    continue;
                                }

                                rightMoreFormulaMemberList.add(memberToFormulaMemberDto(member));
                            }
                        }

                        // Only items that gained at least one default member are rewritten;
                        // budget-period handling is not part of this method.
                        if(CollectionUtils.isEmpty(rightMoreFormulaMemberList)){
                            continue;
                        }

                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);
                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
                        ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);

                        // The rewritten item keeps all its current members, budget period
                        // included, and appends the defaults.
                        List<FormulaMemberDto> finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
                        if(CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)){
                            finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
                        }
                        formulaMemberListMap.put(rightEntry.getKey(),finalRightMoreFormulaMemberList);
                    }
                }

                if(CollectionUtils.isEmpty(ruleErrorDataPojoList)){
                    return;
                }

                // Fixes are merged per rule exactly as in fixErrorData; the leaf branch never
                // triggers here because no leaf fix is produced.
                Map<Long, RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
                for(RuleErrorDataPojo ruleErrorDataPojo:ruleErrorDataPojoList){
                    RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(ruleErrorDataPojo.getRuleIdLong(), k -> ruleErrorDataPojo);

                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    if(leafFeature != null){ itemRuleErrorDataPojo.setLeafFeature(leafFeature); }

                    if(CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())){ itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList()); }

                    if(MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())){
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
                        if (formulaMemberListMap == null) {
                            itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
                            continue;
                        }
                        itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
                    }
                }

                // Only use-scope and formula-row batches are needed, since execute ranges are not
                // changed here.
                DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
                usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
                usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

                DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
                bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
                bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));


                for(RuleErrorDataPojo ruleErrorDataPojo:ruleErrorDataPojoMap.values()) {
                    Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();

                    List<FormulaCondition> formulaConditionList = ruleErrorDataPojo.getFormulaConditionList();
                    if(CollectionUtils.isNotEmpty(formulaConditionList)){
                        usescopeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray( JsonUtils.getJsonString(formulaConditionList), ruleIdLong));
                    }

                    Map<String, List<FormulaMemberDto>> formulaMemberListMap = ruleErrorDataPojo.getFormulaMemberListMap();
                    if(MapUtils.isNotEmpty(formulaMemberListMap)){
                        for(Map.Entry<String, List<FormulaMemberDto>> formulaMemberListMapEntry:formulaMemberListMap.entrySet()){
                            bizruleformulaaccDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(SerializationUtils.toJsonString(formulaMemberListMapEntry.getValue()), ruleIdLong, formulaMemberListMapEntry.getKey()));
                        }
                    }


                }

                // 执行批sql
                DbUtils.executeBatch(usescopeDbBatchPojo,bizruleformulaaccDbBatchPojo);
            } catch (Exception throwables) {
                log.error(throwables);
                tx.markRollback();
                // The failure is wrapped in IllegalArgumentException after the rollback mark,
                // where fixErrorData rethrows the original.
                throw new IllegalArgumentException(throwables);
            }
        }
    }


    /**
     * 检查规则是否存在公式放大问题
     * @param formView
     */
    public static void checkRuleEnlarge(IFormView formView, Long modelId) {
        // Enabled rules of the model whose type is not "1".
        QFilter qFilter = new QFilter("model", "=", modelId)
                .and(new QFilter("status", "=", "1"))
                .and(new QFilter("ruletype", "!=", "1"));
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, false, null);
        if (CollectionUtils.isEmpty(ruleDtoList)){
            return;
        }
        // One model cache serves every rule checked.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<Long,List<String>> datasetPartErrorMsgMap = new HashMap<>();
        for (RuleDto ruleDto : ruleDtoList) {
            String formulaString = ruleDto.getFormulaString();
            // The formula text is parsed into an expression tree; its top node is taken as a
            // binary expression whose right side is checked.
            Parse2RPN parse2RPN = new Parse2RPN(formulaString);
            parse2RPN.parse();
            IExpress expr = parse2RPN.getExpr();
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
            // The first left account member decides the dataset whose dimensions the check
            // compares against.
            String next = leftAccountMembers.iterator().next();
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), next);
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());
            // View ids per dimension for the dataset; getDetailRange uses them to count leaf
            // members.
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(accountMember.getDatasetId());
            Set<String> dimNumbers = dimensionMap.keySet();
            // The evaluator gets the rule, the left dataset's dimension numbers and the cache; it
            // reports the dimensions for which the right side enlarges the data.
            RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);
            // An empty or null result means the rule does not enlarge data and produces no
            // message.
            Set<String> notDims = ((BinaryExpr) expr).getRight().checkRuleEnlarge(evaluator);
            if (CollectionUtils.isNotEmpty(notDims)) {
                // The factor is the product over reported dimensions: selected left members if the
                // left side sets the dimension, otherwise its leaf count. Three selected members
                // and twelve leaves give 36. BigInteger avoids overflow.
                BigInteger sum = BigInteger.ONE;
                for (String notDim : notDims) {
                    Set<String> selectMembers = leftMembers.get(notDim);
                    if (selectMembers == null) {
                        int detailRange = getDetailRange(modelCache,viewMap,notDim);
                        sum = sum.multiply(BigInteger.valueOf(detailRange));
                    } else {
                        sum = sum.multiply(BigInteger.valueOf(selectMembers.size()));
                    }

                }
                //提示信息，告诉用户公式放大，然后维度是那些，倍数
                Set<String> notDimNames = notDims.stream().map(dim -> modelCache.getDimension(dim).getName()).collect(Collectors.toSet());
                // Messages are grouped by the rule's dataset so the alert lists them dataset by
                // dataset.
                List<String> errorMessageStringList = datasetPartErrorMsgMap.computeIfAbsent(ruleDto.getDataSetId(), v -> new LinkedList<>());
                errorMessageStringList.add(ResManager.loadResFormat("%1规则数据放大，放大维度为：%2,放大倍数为:%3", "RuleErrorInfo_27",
                        "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), notDimNames, sum}));

            }
        }
        // When no rule enlarges data only a success notice is shown.
        if (MapUtils.isEmpty(datasetPartErrorMsgMap)){
            formView.showSuccessNotification(ResManager.loadResFormat("不存在数据放大的规则", "RuleErrorInfo_28",
                    "epm-eb-formplugin", new Object[]{}));
            return;
        }
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        List<String> errorMessageStringList = Lists.newLinkedList();
        for (Map.Entry<Long, List<String>> entry : datasetPartErrorMsgMap.entrySet()) {
            Long datasetId = entry.getKey();
            // Each group gets a heading with the dataset name, then its messages, then a blank
            // line as separator.
            Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
            errorMessageStringList.add(ResManager.loadResFormat("数据集[%1]的放大规则如下", "RuleErrorInfo_34",
                    "epm-eb-formplugin", new Object[]{dataSet.getName()}));
            List<String> errMsg = entry.getValue();
            errorMessageStringList.addAll(errMsg);
            errorMessageStringList.add(" ");
        }
        dynamicAlertPojo.setMessageString(String.join("\n",errorMessageStringList));
        dynamicAlertPojo.setOperationTypeString("know");

        // The alert has no title and only an acknowledge action.
        DynamicAlertUtils.openDynamicAlert(formView,dynamicAlertPojo);
    }

    //放大
    public static List<RuleEnlargePojo> getRuleEnlargePojoList(List<RuleDto> ruleDtoList) {
        // One entry per rule that enlarges data; rules that return null are dropped.
        return ruleDtoList.stream()
                .map(item -> getRuleEnlargePojo(item))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

	public static RuleEnlargePojo getRuleEnlargePojo(RuleDto ruleDto) {
		// Same computation as checkRuleEnlarge for one rule, returning data instead of showing a
		// message.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleDto.getModelId());
		String formulaString = ruleDto.getFormulaString();
		Parse2RPN parse2RPN = new Parse2RPN(formulaString);
		parse2RPN.parse();
		IExpress expr = parse2RPN.getExpr();
		Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
		Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
		// A rule without a left account member cannot be checked and gives null.
		if (CollectionUtils.isEmpty(leftAccountMembers))
			return null;
		String next = leftAccountMembers.iterator().next();
		Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), next);
		Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());
		Map<String, Long> viewMap = modelCache.getViewsByDataSet(accountMember.getDatasetId());
		Set<String> dimNumbers = dimensionMap.keySet();
		RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);
		Set<String> notDims = ((BinaryExpr) expr).getRight().checkRuleEnlarge(evaluator);

		// No enlarging dimension gives null, which getRuleEnlargePojoList filters out.
		if (CollectionUtils.isEmpty(notDims))
			return null;
		// Factor starts at 1 and multiplies per dimension: left member count if selected, else
		// leaf count.
		BigInteger sum = BigInteger.ONE;
		for (String notDim : notDims) {
			Set<String> collect = leftMembers.get(notDim);
			if (collect == null) {
				int detailRange = getDetailRange(modelCache, viewMap, notDim);
				sum = sum.multiply(BigInteger.valueOf(detailRange));
			} else {
				sum = sum.multiply(BigInteger.valueOf(collect.size()));
			}
		}
		// Dimension names, not numbers, go into the set that setDimensionNumberStringSet stores.
		Set<String> notDimNames = notDims.stream().map(dim -> modelCache.getDimension(dim).getName()).collect(Collectors.toSet());
		RuleEnlargePojo ruleEnlargePojo = new RuleEnlargePojo();
		ruleEnlargePojo.setRuleIdLong(ruleDto.getId());
		ruleEnlargePojo.setRuleNumberString(ruleDto.getNumber());
		ruleEnlargePojo.setMagnificationTimesBigInteger(sum);
		ruleEnlargePojo.setDimensionNumberStringSet(notDimNames);
		return ruleEnlargePojo;
	}

	/**
	 * 维度下,明细的范围
	 */
	public static int getDetailRange(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber) {
		// The dimension's view for the dataset comes from viewMap; a dimension without an entry
		// passes a null view id to getAllMembers.
		Dimension dimension = modelCache.getDimension(dimNumber);
		Long viewId = viewMap.get(dimension.getNumber());
		List<Member> allMembers = dimension.getAllMembers(viewId);
		// Member numbers are collected into a set, so a leaf that appears more than once in the
		// view counts once.
		Set<String> collect = allMembers.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());

		return collect.size();
	}

	public static RuleManageRowPojo getFocusRuleManageRowPojo(String focusRuleIdLongString, ModelPojo modelPojo) {
		// Returns the first row whose id string equals the given id, or whatever
		// LambdaUtils.getTarget yields when none matches.
		return LambdaUtils.getTarget(modelPojo.getRuleManageRowPojoList(), item -> focusRuleIdLongString.equals(item.getIdString()));
	}

	public static RuleManageRowPojo getFocusRuleManageRowPojo(ModelPojo modelPojo) {
		// A null model or a blank focus id means no row has focus.
		if (modelPojo == null)
			return null;
		String focusIdString = modelPojo.getFocusIdString();
		if (StringUtils.isBlank(focusIdString))
			return null;
		return getFocusRuleManageRowPojo(focusIdString, modelPojo);
	}

	/**
	 * 获取规则引用的成员
	 */
	public static List<RuleRefMember> getRuleRefMember(Long modelIdLong, List<Long> ruleIdLongList) {
		// Returns null for no ids or no rules found; otherwise one RuleRefMember per rule found,
		// holding member numbers grouped by dimension.
		if (CollectionUtils.isEmpty(ruleIdLongList))
			return null;
		// Rules must belong to the given model; ids of other models are dropped by this filter.
		Map<Long, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
				.field(new String[]{"fid", "fusescope", "fperiodoffset", "fnumber", "fbizctrlrangeid"})
				.where("{} = {} and {} in {}", "fmodel", modelIdLong, "fid", DbUtils.getInValueString(ruleIdLongList))
				.toLongRowMap("fid");
		if (MapUtils.isEmpty(ebBizrulesetMap))
			return null;
		// Formula rows grouped by rule id so each rule can read its own rows.
		Map<Long, List<EbBizruleformulaacc>> ebBizruleformulaaccMap = OrmBuilder.clazz(EbBizruleformulaacc.class).field(new String[]{"fruleid", "fmemberkey", "fdimenstionjsonfix"})
				.whereIn("fruleid", ruleIdLongList)
				.toRowList().stream().collect(Collectors.groupingBy(EbBizruleformulaacc::getRuleidLong));
		// Function rows of all requested rules, converted once below.
		List<EbRulefunction> ebRulefunctionList = OrmBuilder.clazz(EbRulefunction.class)
				.field(new String[]{"fruleid", "ffunctionkey", "fid", "ffunctionshowstr", "ffunctiontype", "ffunctioninfostr"})
				.whereIn("fruleid", ruleIdLongList)
				.toRowList();
		// One FormulaPojo list per rule id, in the editor's function format.
		Map<Long, List<FormulaPojo>> functionFormulaPojoMap = getFunctionFormulaPojoMap(modelIdLong, ebRulefunctionList);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		List<RuleRefMember> ruleRefMemberList = Lists.newArrayListWithExpectedSize(ebBizrulesetMap.size());
		for (Map.Entry<Long, EbBizruleset> ebBizrulesetEntry : ebBizrulesetMap.entrySet()) {
			// Each rule gets an entry even if no member resolves, so the result has one element
			// per rule found.
			RuleRefMember ruleRefMember = new RuleRefMember(ebBizrulesetEntry.getKey());
			ruleRefMemberList.add(ruleRefMember);
			Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();

			EbBizruleset ebBizruleset = ebBizrulesetEntry.getValue();
			Long bizmodelId = ebBizruleset.getBizctrlrangeidLong();
			// Views of the rule's business model including base views; each dimension's group
			// records the view its members belong to.
			Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModelIncludeBase(bizmodelId);
			// Members from the use scope: plain members by number, property entries expanded to
			// the members holding that property value.
			LambdaUtils.run(() -> {
						String usescopeString = ebBizruleset.getUsescopeString();
						if (StringUtils.isBlank(usescopeString))
							return;
						List<FormulaCondition> formulaConditionList = JsonUtils.readValue(usescopeString, new TypeReference<List<FormulaCondition>>() {
						});
						if (CollectionUtils.isEmpty(formulaConditionList))
							return;
						for (FormulaCondition formulaCondition : formulaConditionList) {
							Dimension dimension = modelCacheHelper.getDimension(formulaCondition.getDimensionNumber());
							if (dimension == null)
								continue;
							List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
							if (CollectionUtils.isEmpty(memberConditionList))
								continue;
							for (MemberCondition memberCondition : memberConditionList) {
								if (memberCondition.isProp()) {
									// The property key is the dimension number and the entry's
									// long number joined by "!", which for property entries is
									// "property!value".
									Set<String> memberNumberStringSet = MemberPropCache.getMembersByPropValues(modelIdLong, String.join("!", dimension.getNumber(), memberCondition.getLongnumber()));
									if (CollectionUtils.isEmpty(memberNumberStringSet))
										continue;
									RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
									ruleViewRefMember.getMembers().addAll(memberNumberStringSet);
								} else {
									Member member = dimension.getMember(memberCondition.getNumber());
									if (member == null)
										continue;
									RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
									ruleViewRefMember.getMembers().add(member.getNumber());
								}
							}
						}
					}
			);
//一般会计公式
			LambdaUtils.run(() -> {
						List<EbBizruleformulaacc> ebBizruleformulaaccList = ebBizruleformulaaccMap.get(ebBizrulesetEntry.getKey());
						if (CollectionUtils.isEmpty(ebBizruleformulaaccList))
							return;
						for (EbBizruleformulaacc ebBizruleformulaacc : ebBizruleformulaaccList) {
							String dimenstionjsonfixString = ebBizruleformulaacc.getDimenstionjsonfixString();
							if (StringUtils.isBlank(dimenstionjsonfixString))
								continue;
							List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimenstionjsonfixString, FormulaMemberDto.class);
							if (CollectionUtils.isEmpty(formulaMemberDtoList))
								continue;
							for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
								if (Boolean.TRUE.equals(formulaMemberDto.getVariable()))
									continue;
								Dimension dimension = modelCacheHelper.getDimension(formulaMemberDto.getDimNumber());
								if (dimension == null)
									continue;
								Member member = dimension.getMember(formulaMemberDto.getNumber());
								if (member == null)
									continue;
								RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
								ruleViewRefMember.getMembers().add(member.getNumber());
							}
						}
					}
			);
		//公式函数
			LambdaUtils.run(()->{
				if(MapUtils.isEmpty(functionFormulaPojoMap))
					return;
				List<FormulaPojo> formulaPojoList = functionFormulaPojoMap.get(ebBizruleset.getIdLong());
				if(CollectionUtils.isEmpty(formulaPojoList))
					return;
				for(FormulaPojo formulaPojo:formulaPojoList){
					if("function".equals(formulaPojo.getTypeString())){
                        // New-style functions supply their own references; only the member ids
                        // that resolve in the cache are added.
                        if(formulaPojo.isNewFun()) {
                            IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                            List<MemberQuoteDao> funQuoteList = ruleFunction.genFunctionRefQuote(modelIdLong, ebBizruleset.getBizctrlrangeidLong(), ebBizruleset.getIdLong());
                            if (CollectionUtils.isNotEmpty(funQuoteList)) {
                                for (MemberQuoteDao memberQuoteDao : funQuoteList) {
                                    Dimension dimension = modelCacheHelper.getDimension(memberQuoteDao.getDimensionId());
                                    if (dimension == null) {
                                        continue;
                                    }
                                    Set<Long> memberIdLongSet = memberQuoteDao.getMemberIds();
                                    if (CollectionUtils.isEmpty(memberIdLongSet)) {
                                        continue;
                                    }
                                    for (Long memberIdLong : memberIdLongSet) {
                                        Member member = dimension.getMember(memberIdLong);
                                        if (member == null) {
                                            continue;
                                        }
                                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
                                        ruleViewRefMember.getMembers().add(member.getNumber());
                                    }
                                }

                            }
                        }
						// Older functions store their arguments as sub items; their positions are
						// read by function kind below.
						List<FormulaPojo> subFormulaPojoList=formulaPojo.getSubFormulaPojoList();
						if(CollectionUtils.isEmpty(subFormulaPojoList))
							continue;
						String toolEnumKeyString=formulaPojo.getToolEnumKeyString();
						if(RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)){
							// IsChild must have exactly six sub items; item 2 is the dimension and
							// item 4 the member, and any other layout is ignored.
							if(subFormulaPojoList.size()!=6)
								continue;
							FormulaPojo dimensionFormulaPojo=subFormulaPojoList.get(2);
							if(!"indivisible".equals(dimensionFormulaPojo.getTypeString()))
								continue;
							FormulaPojo memberFormulaPojo=subFormulaPojoList.get(4);
							if(!"member".equals(memberFormulaPojo.getTypeString()))
								continue;
							Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
							if (dimension == null)
								continue;
							Member member = dimension.getMember(memberFormulaPojo.getNumberString());
							if (member == null)
								continue;
							RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
							ruleViewRefMember.getMembers().add(member.getNumber());
						}else if(RuleFunctionEnum.Count.name().equals(toolEnumKeyString)){
							// Count needs at least six sub items; item 2 is the dimension and each
							// member item from index 4 on carries a "number.range" text.
							if(subFormulaPojoList.size()<6)
								continue;
							FormulaPojo dimensionFormulaPojo=subFormulaPojoList.get(2);
							if(!"indivisible".equals(dimensionFormulaPojo.getTypeString()))
								continue;
							for(int i=4;i<subFormulaPojoList.size();i++) {
								FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
								if (!"member".equals(memberFormulaPojo.getTypeString()))
									continue;
								String memberNumberString=memberFormulaPojo.getNumberString();
								if(StringUtils.isBlank(memberNumberString))
									continue;
								String[] memberNumberRangeStringArray=memberNumberString.split("\\.");
								if(ArrayUtils.isEmpty(memberNumberRangeStringArray))
									continue;
								// strip the trailing ".range" suffix to get the plain member number
								String realMemberNumberString=memberNumberString.substring(0,memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length - 1].length() - 1);
								Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
								if (dimension == null)
									continue;
								Member member = dimension.getMember(realMemberNumberString);
								if (member == null)
									continue;
								RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
								ruleViewRefMember.getMembers().add(member.getNumber());
							}
						}else if(RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString)||RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString)
								||RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)){
							// Recognition functions reference account members directly, plus the
							// other dimension members set on each account item.
							Dimension accountDim=modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
							for(FormulaPojo subFormulaPojo:subFormulaPojoList){
								if(subFormulaPojo==null)
									continue;
								if(!"member".equals(subFormulaPojo.getTypeString()))
									continue;
								Member member=accountDim.getMember(subFormulaPojo.getNumberString());
								if (member != null) {
									RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(accountDim.getNumber(), v -> new RuleRefMember.RuleViewRefMember(accountDim.getNumber(), viewsByBusModel.get(accountDim.getNumber())));
									ruleViewRefMember.getMembers().add(member.getNumber());
								}
								// Non-main members of each account item are added under their own
								// dimensions.
								List<FormulaMembPojo> notMainMemberList=subFormulaPojo.getNotMainMemberList();
								if(CollectionUtils.isEmpty(notMainMemberList))
									continue;
								for(FormulaMembPojo formulaMembPojo:notMainMemberList){
									Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
									if (dimension == null)
										continue;
									member=dimension.getMember(formulaMembPojo.getNumberString());
									if (member == null)
										continue;
									RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
									ruleViewRefMember.getMembers().add(member.getNumber());
								}
							}
						}
					}
				}
			});
		}
		// One RuleRefMember per rule found, in the order of the rule map.
		return ruleRefMemberList;
	}

    public static Map<Long, List<FormulaPojo>> getFunctionFormulaPojoMap(Long modelIdLong, List<EbRulefunction> ebRulefunctionList) {
        Map<Long, List<FormulaPojo>> functionFormulaPojoMap = Maps.newHashMap();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        for (EbRulefunction ebRulefunction : ebRulefunctionList) {
            // The factory rebuilds each function from its stored key, info string and type; rule
            // id and display text are set before conversion because the converter reads them.
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(ebRulefunction.getFunctionkeyString(), ebRulefunction.getFunctioninfostrString(), ebRulefunction.getFunctiontypeString());
            ruleFunction.setBizRuleId(ebRulefunction.getRuleidLong());
            ruleFunction.setFunctionShowStr(ebRulefunction.getFunctionshowstrString());
            FormulaPojo formulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction);

            // Functions are grouped by rule id, in the order of the rows.
            functionFormulaPojoMap.computeIfAbsent(ebRulefunction.getRuleidLong(), item -> new ArrayList<>(16)).add(formulaPojo);
        }
        return functionFormulaPojoMap;
    }

    public static Long getLeftDataSetIdLong(RuleManageRowPojo ruleManageRowPojo) {
        // The model comes from the row itself, so rows of different models can be handled.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        // Dataset of the left account member; checkLeftAccountMember runs first through
        // getLeftAccountNumberString and fails if the left side is not a member.
        return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), getLeftAccountNumberString(ruleManageRowPojo)).getDatasetId();
    }

    public static String getLeftAccountNumberString(RuleManageRowPojo ruleManageRowPojo) {
        // Validation comes first so a bad row fails with a row-specific message instead of a
        // lookup error.
        checkLeftAccountMember(ruleManageRowPojo);

        // When the main dimension is account, the left member itself is the account member.
        if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            return ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString();
        }
        // Otherwise the first member of the use scope's account entry is the left account; no
        // account entry gives null.
        return ruleManageRowPojo.getRuleRangePojoList().stream()
                .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()))
                .map(item -> item.getRuleRangMemberPojoList().get(0).getNumberString())
                .findFirst()
                .orElse(null);
    }


    public static void checkLeftAccountMember(RuleManageRowPojo ruleManageRowPojo) {
        // Row label for messages: "row N" when an order number is set, else the rule number, else
        // empty text.
        String messageString = LambdaUtils.get(() -> {
            if (ruleManageRowPojo.getOrderNumberInteger() != null && ruleManageRowPojo.getOrderNumberInteger() > 0) {
                return ResManager.loadResFormat("第%1行", "RuleManagePlugin3_39", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger());
            }
            if (StringUtils.isNotBlank(ruleManageRowPojo.getNumberString())) {
                return ruleManageRowPojo.getNumberString();
            }
            return "";
        });
        // A row with no formula items cannot have a left side.
        if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
            throw new KDBizException(ResManager.loadResFormat("%1规则不可为空", "RuleManagePlugin3_21", "epm-eb-formplugin", messageString));
        }
        // The first formula item is the left side and must be a member.
        if (!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())) {
            throw new KDBizException(ResManager.loadResFormat("%1规则左等式不为成员类型，请检查", "RuleManagePlugin3_22", "epm-eb-formplugin", messageString));
        }

        // When the main dimension is not account, every account member of the use scope must
        // belong to one dataset, so the left dataset is well defined.
        LambdaUtils.run(() -> {
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                return;
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Set<Long> dataSetIdLongSet = ruleRangePojo.getRuleRangMemberPojoList().stream()
                    .map(item -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), item.getNumberString()).getDatasetId())
                    .collect(Collectors.toSet());
            // Zero datasets cannot occur because the scope list is checked for emptiness first;
            // more than one is an error.
            if (dataSetIdLongSet.size() != 1) {
                throw new KDBizException(ResManager.loadResFormat("%1规则适用范围中‘科目’的所有成员需要同属于一个数据集，请检查", "RuleManagePlugin3_40", "epm-eb-formplugin", messageString));
            }
        });
    }




    /**
     * Compares each rule with every earlier one in the list; a pair is rejected when their left
     * sides can address the same cells.
     */
    public static void checkScopeOfApplicationOverlap(List<RuleDto> ruleDtoList) {
        int ruleDtoListSizeInt = ruleDtoList.size();
        // Starts at 1 because rule 0 has no earlier rule to compare with.
        for (int i = 1; i < ruleDtoListSizeInt; i++) {
            RuleDto ruleDto = ruleDtoList.get(i);
            // 左等式所有维度及成员
            Map<String, Set<String>> leftDimensionAndMemberSetNumberStringMap = ruleDto.getLeftMembers();
            if (MapUtils.isEmpty(leftDimensionAndMemberSetNumberStringMap)) {
                continue;
            }
            // Dimension numbers of this rule's left side.
            Set<String> ruleAuditPojoNumberStringSet = leftDimensionAndMemberSetNumberStringMap.keySet();
            for (int j = 0; j < i; j++) {
                RuleDto previousRuleDto = ruleDtoList.get(j);

                // 一个作用于叶子、另一个作用于非叶子时不视为重复
                if (kd.bos.algo.olap.LeafFeature.LEAF == ruleDto.getLeafFeature() && kd.bos.algo.olap.LeafFeature.NOTLEAF == previousRuleDto.getLeafFeature()) {
                    continue;
                }
                if (kd.bos.algo.olap.LeafFeature.LEAF == previousRuleDto.getLeafFeature() && kd.bos.algo.olap.LeafFeature.NOTLEAF == ruleDto.getLeafFeature()) {
                    continue;
                }


                Map<String, Set<String>> previousLeftDimensionAndMemberSetNumberStringMap = previousRuleDto.getLeftMembers();
                if (MapUtils.isEmpty(previousLeftDimensionAndMemberSetNumberStringMap)) {
                    continue;
                }
                // 遍历左等式的每一个维度
                Collection<String> ruleAuditPojoNumberStringIntersectionSet = CollectionUtils.intersection(ruleAuditPojoNumberStringSet, previousLeftDimensionAndMemberSetNumberStringMap.keySet());
                if (CollectionUtils.isEmpty(ruleAuditPojoNumberStringIntersectionSet)) {
                    continue;
                }

                // Becomes true when one shared dimension has disjoint member sets, which is enough
                // to separate the two rules.
                boolean existEmptyMemberNumberStringIntersectionSet = false;
                for (String ruleAuditPojoNumberString : ruleAuditPojoNumberStringIntersectionSet) {
                    // 遍历左等式每一个维度的成员
                    Set<String> memberNumberStringSet = leftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);
                    Set<String> previousMemberNumberStringSet = previousLeftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);
                    // A shared dimension empty on either side cannot separate the rules; it is
                    // skipped and counts toward overlap.
                    if (CollectionUtils.isEmpty(memberNumberStringSet) || CollectionUtils.isEmpty(previousMemberNumberStringSet)) {
                        continue;
                    }
                    Collection<String> memberNumberStringIntersectionSet = CollectionUtils.intersection(memberNumberStringSet, previousMemberNumberStringSet);
                    // Example: shared dimensions D1 {a,b}/{b} and D2 {x}/{y}; D2 has no common
                    // member, so the rules are disjoint.
                    if (CollectionUtils.isEmpty(memberNumberStringIntersectionSet)) {
                        existEmptyMemberNumberStringIntersectionSet = true;
                        break;
                    }
                }
                // No separating dimension was found, so the rules overlap and the pair is
                // reported.
                if (!existEmptyMemberNumberStringIntersectionSet) {
                    throw new KDBizException(ResManager.loadResFormat("%1与%2规则的适用范围重复，请检查", "RuleErrorInfo_32", "epm-eb-formplugin",
                            ruleDto.getNumber(), previousRuleDto.getNumber()));
                }
            }
        }
    }

    public static RuleManageRowPojo getDeepCloneRuleManageRowPojo(RuleManageRowPojo ruleManageRowPojo) {
        // The copy is made through JSON, so it shares no objects with the original.
        RuleManageRowPojo deepCloneRuleManageRowPojo = (RuleManageRowPojo) JsonUtils.deepClone(ruleManageRowPojo);
        // The clone gets a fresh global id, is disabled, unsaved and has no number, type or
        // read-only flag, so it saves as a new rule.
        deepCloneRuleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
        deepCloneRuleManageRowPojo.setReadOnlyBoolean(null);
        deepCloneRuleManageRowPojo.setEnableBoolean(false);
        deepCloneRuleManageRowPojo.setNumberString(null);
        deepCloneRuleManageRowPojo.setSavedInDbBoolean(false);
        deepCloneRuleManageRowPojo.setTypeString(null);
        List<FormulaPojo> formulaPojoList = deepCloneRuleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isNotEmpty(formulaPojoList)) {
            for (FormulaPojo formulaPojo : formulaPojoList) {
                // Formula items and their direct sub items get new UUIDs so the editor can tell
                // them apart from the original's items.
                formulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
                List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                    continue;
                }
                for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                    subFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
                }
            }
        }
        return deepCloneRuleManageRowPojo;
    }

    public static String addEditSuffixString(String numberString) {
        // Blank input gives null, which the callers then look up as a number.
        if (StringUtils.isBlank(numberString)) {
            return null;
        }

        // For example "D:m1:15" becomes "D:m1:15.edit".
        return numberString + ".edit";
    }

    public static List<EbBizruleset> getEditGroupEbBizrulesetList(List<Long> ruleIdLongList) {
        // Loads the selected rules with model, business model, number and status.
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus")
                .whereIn("fid", ruleIdLongList)
                .toRowList();
        // Throws when none of the ids exists.
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadResFormat("ID为%1的业务规则不存在", "RuleManagePlugin3_9", "epm-eb-formplugin", StrUtils.join(",", ruleIdLongList)));
        }

        LambdaUtils.run(() -> {
            // Partner number of each rule: the released number for an edit copy, the edit number
            // for a released rule.
            Set<String> numberStringSet = ebBizrulesetList.stream()
                    .map(item -> {
                        if (item.getNumberString().endsWith(".edit")) {
                            return item.getNumberString().substring(0, item.getNumberString().length() - ".edit".length());
                        }
                        return RuleUtils.addEditSuffixString(item.getNumberString());
                    })
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(numberStringSet)) {
                return;
            }
            EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
            // Partners are searched in the first rule's model and business model only.
            List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber", "fstatus")
                    .whereEqual("fmodel", ebBizruleset.getModelLong())
                    .whereEqual("fbizctrlrangeid", ebBizruleset.getBizctrlrangeidLong())
                    .whereIn("fnumber", numberStringSet)
                    .toRowList();
            if (CollectionUtils.isEmpty(extraEbBizrulesetList)) {
                return;
            }
            // Partners are appended after the selected rules in the returned list.
            ebBizrulesetList.addAll(extraEbBizrulesetList);
        });

        return ebBizrulesetList;
    }


    /**
     * 根据业务规则id 删除相关信息
     *
     * @param needDeleteRuleIdLongSet 需要删除的业务规则id
     */
    public static void deleteRule(Long modelIdLong, Set<Long> needDeleteRuleIdLongSet) {
        if (CollectionUtils.isEmpty(needDeleteRuleIdLongSet)) {
            return;
        }
        // Copies in sub-models are marked before the rows go, since the lookup needs the rules to
        // exist.
        mainSubUpdateSign(modelIdLong, needDeleteRuleIdLongSet);
        // Formula rows and function rows are deleted before the rule rows that own them.
        DeleteServiceHelper.delete("eb_bizrulesetacc", CollUtils.getArray(
                new QFilter("ruleid", "in", needDeleteRuleIdLongSet)
        ));
        DeleteServiceHelper.delete("eb_rulefunctionsentity", CollUtils.getArray(
                new QFilter("ruleid", "in", needDeleteRuleIdLongSet)
        ));
        DeleteServiceHelper.delete("eb_bizruleset", CollUtils.getArray(
                new QFilter("id", "in", needDeleteRuleIdLongSet)
        ));

        // Member references of the deleted rules are removed through the member-quote service.
        DispatchServiceHelper.invokeBizService(
                "epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.BizRule.getType(), needDeleteRuleIdLongSet});
    }


    /**
     * 删除前为下级模型中的对应数据打标记
     */
    public static void mainSubUpdateSign(Long modelIdLong, Set<Long> needDeleteRuleIdLongSet) {
        // 获取所有的下级
        if (modelIdLong != null && CollectionUtils.isNotEmpty(needDeleteRuleIdLongSet)) {
            // All sub-model ids below this model; only models that have sub-models need marking.
            Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelIdLong);

            if (CollectionUtils.isNotEmpty(allSubIds)) {

                // Ids of the rule rows in the sub-models that match the rules being deleted.
                Set<Long> allSubDataIds = BgmdMainSubControlHelper.getInstance().getDataIdsByIds("eb_bizruleset", needDeleteRuleIdLongSet, allSubIds);
                if (CollectionUtils.isNotEmpty(allSubDataIds)) {
                    // 更新下级标记
                    BgmdMainSubControlHelper.getInstance().updateSubSign("eb_bizruleset", "2", allSubDataIds);
                }
            }
        }

    }


    public static Set<Long> releaseRuleIdLongSet(Collection<Long> ruleIdLongCollection) {
        // Ids of the rules after release; for a released edit copy this is the original rule's id
        // it took over.
        List<RuleReleaseChangePojo> ruleReleaseChangePojoList = release(ruleIdLongCollection);
        if (CollectionUtils.isEmpty(ruleReleaseChangePojoList)) {
            return null;
        }
        return ruleReleaseChangePojoList.stream().map(RuleReleaseChangePojo::getOutputRuleIdLong).collect(Collectors.toSet());
    }

    /**
     * 规则发布
     */
    public static List<RuleReleaseChangePojo> release(Collection<Long> ruleIdLongCollection) {
        //检查待发布的规则
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin"));
        }
        // The first rule supplies model and business model for every later query;
        // checkAndReorganize below requires all rows to share them.
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fmodel", "fbizctrlrangeid"})
                .whereEqual("fid", ruleIdLongCollection.iterator().next()).getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin"));
        }
        // Keyed by input rule id; holds what each input rule became.
        Map<Long, RuleReleaseChangePojo> ruleReleaseChangePojoMap = new HashMap<>(16);
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus", "frulebatch"})
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin"));
        }
        //校验规则正确性
        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ruleIdLongCollection));
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        // Full validation with no OpenRulePojo, so no check can be skipped.
        checkAndReorganize(null, modelPojo);
        LambdaUtils.run(() -> {
            //检测互斥信息
            String mutexMessageString = getMutexMessageString(Lists.newArrayList(ruleIdLongCollection));
            if (StringUtils.isBlank(mutexMessageString)) {
                return;
            }
            throw new KDBizException(mutexMessageString);
        });
        // Rules are grouped by number without the ".edit" suffix; "D:m1:15" and "D:m1:15.edit"
        // fall into one group.
        List<List<EbBizruleset>> groupEbBizrulesetList = ebBizrulesetList.stream()
                .collect(Collectors.groupingBy(item -> StringUtils.substringBeforeLast(item.getNumberString(), ".edit")))
                .values().stream().filter(item -> item.size() > 1).collect(Collectors.toList());
        //检测是否存在同组规则
        if (CollectionUtils.isNotEmpty(groupEbBizrulesetList)) {
            String messageString = groupEbBizrulesetList.stream()
                    .map(itemEbBizrulesetList -> itemEbBizrulesetList.stream().map(EbBizruleset::getNumberString).collect(Collectors.joining(",", "[", "]")))
                    .collect(Collectors.joining(","));
            // Releasing a rule and its own edit copy together is refused.
            throw new KDBizException(ResManager.loadResFormat("待发布的规则中%1为同组规则", "DynamicEntryEntityUtils_8", "epm-eb-formplugin", messageString));
        }
        // Releasing an already released rule is refused.
        List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream()
                .filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        //检测是否存在发布状态的规则
        if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
            String contentString = enableEbBizrulesetList.stream().map(EbBizruleset::getNumberString).collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("待发布的规则中%1已是发布状态", "DynamicEntryEntityUtils_9", "epm-eb-formplugin", contentString));
        }
        //删除已存在的规则
        List<EbBizruleset> needDeleteEbBizrulesetList = LambdaUtils.get(() -> {
            // Candidate numbers: each selected number and its partner.
            Set<String> needDeleteRuleNumberStringSet = ebBizrulesetList.stream()
                    .map(item -> {
                        if (item.getNumberString().endsWith(".edit")) {
                            return StringUtils.substringBeforeLast(item.getNumberString(), ".edit");
                        }
                        return addEditSuffixString(item.getNumberString());
                    }).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(needDeleteRuleNumberStringSet)) {
                return null;
            }
            // Rows in the same model and business model with those numbers, excluding the selected
            // ids, are the ones the release replaces.
            List<EbBizruleset> _needDeleteEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field(new String[]{"fid", "fnumber"})
                    .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                    .whereEqual("fbizctrlrangeid", firstEbBizruleset.getBizctrlrangeidLong())
                    .whereIn("fnumber", Sets.union(needDeleteRuleNumberStringSet,
                            ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.toSet())))
                    .whereNotIn("fid", ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()))
                    .toRowList();
            if (CollectionUtils.isEmpty(_needDeleteEbBizrulesetList)) {
                return null;
            }
            Set<Long> _needDeleteRuleIdLongSet = _needDeleteEbBizrulesetList.stream()
                    .map(item -> item.getIdLong()).collect(Collectors.toSet());
            log.info("Delete rule:" + JsonUtils.getJsonString(_needDeleteRuleIdLongSet));
            //删除规则
            deleteRule(firstEbBizruleset.getModelLong(), _needDeleteRuleIdLongSet);
            return _needDeleteEbBizrulesetList;
        });
        //复原编辑状态的规则
        LambdaUtils.run(() -> {
            // Each selected rule becomes enabled and loses the ".edit" suffix; by default its
            // output id is its own.
            for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                RuleReleaseChangePojo ruleReleaseChangePojo = new RuleReleaseChangePojo();
                ruleReleaseChangePojo.setInputRuleIdLong(ebBizruleset.getIdLong());
                ruleReleaseChangePojo.setInputRuleNumberString(ebBizruleset.getNumberString());
                ruleReleaseChangePojo.setOutputRuleIdLong(ebBizruleset.getIdLong());
                ruleReleaseChangePojoMap.put(ruleReleaseChangePojo.getInputRuleIdLong(), ruleReleaseChangePojo);
                //更新为发布状态
                OrmBuilder.clazz(EbBizruleset.class)
                        .setSqlString("fstatus=?,fnumber=?")
                        .param(Lists.newArrayList(EbBizrulesetStatusEnum.ENABLE.getDbStatusString(),
                                StringUtils.substringBeforeLast(ebBizruleset.getNumberString(), ".edit")))
                        .whereEqual("fid", ebBizruleset.getIdLong())
                        .update();
            }
            if (CollectionUtils.isEmpty(needDeleteEbBizrulesetList)) {
                return;
            }
            // Replaced released rules by number, so each edit copy can find the original it
            // replaces.
            Map<String, EbBizruleset> ebBizrulesetMap = needDeleteEbBizrulesetList.stream()
                    .filter(item -> !item.getNumberString().endsWith(".edit"))
                    .collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
            if (MapUtils.isEmpty(ebBizrulesetMap)) {
                return;
            }
            List<EbBizruleset> editEbBizrulesetList = ebBizrulesetList.stream()
                    .filter(item -> item.getNumberString().endsWith(".edit"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(editEbBizrulesetList)) {
                return;
            }
            //更新互相引用的公式中的编辑状态的规则
            for (EbBizruleset ebBizruleset : editEbBizrulesetList) {
                EbBizruleset originEbBizruleset = ebBizrulesetMap.get(StringUtils.substringBeforeLast(ebBizruleset.getNumberString(), ".edit"));
                if (originEbBizruleset == null) {
                    continue;
                }
                RuleReleaseChangePojo ruleReleaseChangePojo = ruleReleaseChangePojoMap.get(ebBizruleset.getIdLong());
                // The change record now reports the original id as the output of this input rule.
                ruleReleaseChangePojo.setOutputRuleIdLong(originEbBizruleset.getIdLong());
                OrmBuilder.clazz(EbBizruleset.class)
                        .setColumnString("fid")
                        .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                        .whereEqual("fid", ebBizruleset.getIdLong())
                        .update();
                OrmBuilder.clazz(EbBizruleformulaacc.class)
                        .setColumnString("fruleid")
                        .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                        .whereEqual("fruleid", ebBizruleset.getIdLong())
                        .update();
                OrmBuilder.clazz(EbRulefunction.class)
                        .setColumnString("fruleid")
                        .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                        .whereEqual("fruleid", ebBizruleset.getIdLong())
                        .update();
                //更新成员引用关系
                List<RuleManageRowPojo> originRuleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(originEbBizruleset.getIdLong()));
                List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(originRuleManageRowPojoList);
                if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
                    continue;
                }
                QuoteSave.get().save(memberQuoteDaoList);
            }
            // Old references under the edit-copy ids are removed and sub-model copies of those ids
            // are marked.
            Set<Long> needDeleteRuleIdLongSet = editEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
            mainSubUpdateSign(firstEbBizruleset.getModelLong(), needDeleteRuleIdLongSet);
            //删除已有的成员关系
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                    new Object[]{MemberQuoteResourceEnum.BizRule.getType(), needDeleteRuleIdLongSet});
        });
        //删除规则批次中未发布的规则
        LambdaUtils.run(() -> {
            // Only rules that belong to a rule batch.
            List<EbBizruleset> ruleBatchEbBizrulesetList = ebBizrulesetList.stream()
                    .filter(item -> ObjUtils.notNullOrZero(item.getRulebatchLong()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
                return;
            }
            Set<Long> ruleBatchIdLongSet = ruleBatchEbBizrulesetList.stream()
                    .map(item -> item.getRulebatchLong()).collect(Collectors.toSet());
            for (Long ruleBatchIdLong : ruleBatchIdLongSet) {
                // Unreleased rules of the same batches are deleted, so a batch keeps only its
                // released rules.
                OrmBuilder.clazz(EbBizruleset.class)
                        .whereEqual("frulebatch", ruleBatchIdLong)
                        .whereEqual("fstatus", EbBizrulesetStatusEnum.NOT_ENABLE.getDbStatusString())
                        .delete();
            }
        });
        //重新计算规则执行顺序以及模板规则引用关系
        LambdaUtils.run(() -> {
            // All rules of the business model after the release; overlap is checked over the whole
            // set, not only the released rules.
            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(firstEbBizruleset.getBizctrlrangeidLong(), Boolean.TRUE, null);
            checkScopeOfApplicationOverlap(ruleDtoList);
            // Affected ids are the released rules plus the rules they replaced, so the graph drops
            // nodes of deleted rules.
            Set<Long> affectedRuleIdLongSet = ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(needDeleteEbBizrulesetList)) {
                affectedRuleIdLongSet.addAll(needDeleteEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()));
            }
            RuleGraphService.getInstance().updateGraphByBizCtrlRange(firstEbBizruleset.getBizctrlrangeidLong(), ruleDtoList, affectedRuleIdLongSet, firstEbBizruleset.getModelLong());
            // The trace id is copied onto the pool thread so its log lines share the request's
            // trace.
            String traceId = RequestContext.getOrCreate().getTraceId();
            EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
                RequestContext.getOrCreate().setTraceId(traceId);
                // Rule-to-template relations are reassigned in the background; release returns
                // before that finishes.
                RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(firstEbBizruleset.getBizctrlrangeidLong());
            });
        });
        // One change record per selected rule.
        return new ArrayList<>(ruleReleaseChangePojoMap.values());
    }

    /**
     * 取消发布
     */
    public static void cancelRelease(Collection<Long> ruleIdLongCollection) {
        //检测待取消发布的规则
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("待取消发布的规则为空", "RuleManagePlugin3_26", "epm-eb-formplugin"));
        }
        // The first rule supplies the model and business model for the graph update.
        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fmodel", "fbizctrlrangeid"})
                .whereEqual("fid", firstRuleIdLong)
                .getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到ID为%1的规则", "RuleManagePlugin3_34", "epm-eb-formplugin", firstRuleIdLong));
        }
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus"})
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadResFormat("未找到ID为%1的规则", "RuleManagePlugin3_34", "epm-eb-formplugin", StrUtils.join(",", ruleIdLongCollection)));
        }
        // Only released rules are cancelled; unreleased ones in the selection are ignored.
        ebBizrulesetList = ebBizrulesetList.stream()
                .filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        // When none of the selection is released the call is refused.
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("所选的规则已是未发布状态", "RuleManagePlugin3_33", "epm-eb-formplugin"));
        }
        // These ids are both the rows updated and the nodes passed to the graph update.
        Set<Long> enableRuleIdLongSet = ebBizrulesetList.stream().map(item -> ObjUtils.getLong(item.getIdLong())).collect(Collectors.toSet());
        //取消发布
        OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fstatus"})
                .param(ObjUtils.getObjectArray(EbBizrulesetStatusEnum.NOT_ENABLE.getDbStatusString()))
                .whereIn("fid", enableRuleIdLongSet)
                .update();
        //更新规则执行顺序以及模板规则引用关系
        RuleGraphService.getInstance().updateGraphByBizCtrlRange(firstEbBizruleset.getBizctrlrangeidLong(), enableRuleIdLongSet, firstEbBizruleset.getModelLong());
        String traceId = RequestContext.getOrCreate().getTraceId();
        EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
            RequestContext.getOrCreate().setTraceId(traceId);
            // Template relations are reassigned in the background, as after release.
            RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(firstEbBizruleset.getBizctrlrangeidLong());
        });
    }

    /**
     * 获取规则互斥提示信息
     */
    public static String getMutexMessageString(List<Long> ruleIdLongList) {
        // Locks currently held on these rules.
        List<MutexPojo> mutexPojoList = getRuleMutexPojoList(ruleIdLongList);
        if (CollectionUtils.isEmpty(mutexPojoList)) {
            return null;
        }
        RequestContext requestContext = RequestContext.get();
        long currUserIdLong = requestContext.getCurrUserId();
        // Locks held by the current user do not count, so a user can release rules they are
        // editing.
        List<MutexPojo> notCurrentUserMutexPojoList = mutexPojoList.stream()
                .filter(item -> currUserIdLong != item.getUserIdLong()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(notCurrentUserMutexPojoList)) {
            return null;
        }
        // One "X is being edited by Y" message per lock, joined with commas; null when no other
        // user holds a lock.
        return notCurrentUserMutexPojoList.stream()
                .map(item -> ResManager.loadResFormat("%1正在被%2编辑", "RuleManagePlugin3_29", "epm-eb-formplugin", item.getParamString(), item.getUserNameString()))
                .collect(Collectors.joining(","));
    }

    /**
     * 获取规则互斥集合
     */
    public static List<MutexPojo> getRuleMutexPojoList(List<Long> ruleIdLongList) {
        // Lock keys are the rule ids with the rule mutex prefix.
        return LockUtils.getMutexList(LockUtils.getPrefixKeyStringList("RULE_MUTEX_KEY_STRING", ruleIdLongList));
    }

    /**
     * 设置规则互斥集合
     */
    public static List<MutexPojo> setRuleMutexPojoList(Map<Long/*ruleIdLong*/, String/*numberNameString*/> ruleIdAndNumberMap) {
        RequestContext requestContext = RequestContext.get();
        // Each lock records the rule id, the prefixed key, the current user and the display text
        // of the rule.
        List<MutexPojo> mutexPojoList = ruleIdAndNumberMap.entrySet().stream()
                .map(item -> {
                    MutexPojo mutexPojo = new MutexPojo();
                    mutexPojo.setOriginKeyString(ObjUtils.getString(item.getKey()));
                    mutexPojo.setKeyString(LockUtils.getPrefixKeyString("RULE_MUTEX_KEY_STRING", mutexPojo.getOriginKeyString()));
                    mutexPojo.setUserIdLong(requestContext.getCurrUserId());
                    mutexPojo.setUserNameString(requestContext.getUserName());
                    mutexPojo.setParamString(item.getValue());
                    return mutexPojo;
                }).collect(Collectors.toList());
        // LockUtils decides which locks are set; the returned list comes from it.
        return LockUtils.setMutexList(mutexPojoList);
    }

    /*
     * 业务规则工具列
     */

    public static void removeRuleMutexPojoList(Long model, List<Long> ruleIdLongList) {
        // Without a model id or rule ids nothing is unlocked.
        if (ObjUtils.nullOrZero(model) || CollectionUtils.isEmpty(ruleIdLongList)) {
            return;
        }
        // Locks are removed under the model id with the same prefixed keys used to set them.
        LockUtils.removeMutexPojoList(ObjUtils.getString(model),
            LockUtils.getPrefixKeyStringList("RULE_MUTEX_KEY_STRING", ruleIdLongList));
    }

    public static EbExecutecase createExecuteCase(Collection<Long> ruleIdLongCollection) {
        // An empty collection is refused before any query.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空",
                    "RuleManagePlugin3_31", "epm-eb-formplugin", new Object[0]));
        }

        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        // The first id must exist; only its presence is checked here.
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class).field("fmodel").whereEqual("fid", firstRuleIdLong).getTarget();
        if (null == firstEbBizruleset) {
            throw new KDBizException(ResManager.loadResFormat("未找到ID为%1的规则",
                    "RuleManagePlugin3_34", "epm-eb-formplugin", firstRuleIdLong));
        }

        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid",
                        "fmodel", "fbizctrlrangeid","fusescope")
                .whereIn("fid", ruleIdLongCollection).toRowList();
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空",
                    "RuleManagePlugin3_31", "epm-eb-formplugin", new Object[0]));
        }

        // Ids of the selected rules that exist.
        Set<Long> ruleIdLongSet = ebBizrulesetList.stream().map(x -> x.getIdLong()).collect(Collectors.toSet());

        // The first rule's business model supplies the dependency graph.
        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
        // Cached rules of the business model are dropped before the graph is read.
        RuleService.getInstance().deleteRuleFromCache(ebBizruleset.getBizctrlrangeidLong());
        // 获取业务模型的规则依赖图
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance()
                .getDagGraphByBizmodel(ebBizruleset.getBizctrlrangeidLong());
        // 将GraphNode节点转换为String节点
        MutableGraph<String> mutableGraph = GraphBuilder.directed().allowsSelfLoops(false).build();
        for (GraphNode graphNode : graph.nodes()) {
            mutableGraph.addNode(ObjUtils.getString(graphNode.getNodeId()));
        }

        for (EndpointPair<GraphNode> edge : graph.edges()) {
            mutableGraph.putEdge(ObjUtils.getString(edge.nodeU().getNodeId()),
                    ObjUtils.getString(edge.nodeV().getNodeId()));
        }

        // 可达节点（即后置节点）
        Set<String> reachableNodeSet = ruleIdLongSet.stream()
                .map(x -> Graphs.reachableNodes(mutableGraph, ObjUtils.getString(x)))
                .flatMap(x -> x.stream()).collect(Collectors.toSet());

        // Subgraph of those rules only, keeping the edges between them.
        MutableGraph<String> subGraph = Graphs.inducedSubgraph(mutableGraph, reachableNodeSet);
        // 按照依赖关系排序（深度和顺序）
        RelationGraphNodePojoTree relationGraphNodePojoTree = RelationGraphUtils.getRelationGraphNodePojoTree(subGraph);

        List<String> ruldIdStringList = ruleIdLongCollection.stream().map(x -> ObjUtils.getString(x))
                .collect(Collectors.toList());
        // Order: depth in the dependency tree first, then position among the selected ids, with
        // rules not selected last, then tree order.
        Comparator<RelationGraphNodePojoTree> relationGraphNodePojoTreeComparator = Comparator
                .comparing(RelationGraphNodePojoTree::getDeepInteger).thenComparing(x -> {
                    int indexInt = ruldIdStringList.indexOf(x.getCurrentString());
                    if (indexInt < 0) {
                        // Rules added only because they are downstream sort after selected rules
                        // of the same depth.
                        return Integer.MAX_VALUE;
                    }
                    return indexInt + 1;
                })
                .thenComparing(RelationGraphNodePojoTree::getOrderInteger);

        // The synthetic root of the tree is not a rule and is removed.
        List<Long> sortedNodeIdLongList = RelationGraphUtils
                .getItemRelationGraphNodePojoTreeList(relationGraphNodePojoTree).stream()
                .filter(x -> !"DEFAULT_ROOT_NODE_ID_STRING".equals(x.getCurrentString()))
                .sorted(relationGraphNodePojoTreeComparator).map(x -> ObjUtils.getLong(x.getCurrentString()))
                .collect(Collectors.toList());

        List<EbBizruleset> needSortEbBizrulesetList = LambdaUtils.get(() -> {
            // Downstream rules that were not selected are loaded so they also run.
            List<Long> extraRuleIdLongList = sortedNodeIdLongList.stream().filter(x -> !ruleIdLongSet.contains(x))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(extraRuleIdLongList)) {
                return ebBizrulesetList;
            }

            List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fmodel", "fbizctrlrangeid", "fusescope")
                    .whereIn("fid", extraRuleIdLongList).toRowList();
            if (CollectionUtils.isEmpty(extraEbBizrulesetList)) {
                return ebBizrulesetList;
            }

            return ListUtils.union(ebBizrulesetList, extraEbBizrulesetList);
        });

        // Rules are placed by index in the sorted id list; one not in that list gets index -1 plus
        // 1, which is 0, and sorts first.
        needSortEbBizrulesetList = needSortEbBizrulesetList.stream()
                .sorted(Comparator
                        .comparing(x -> sortedNodeIdLongList.indexOf(x.getIdLong()) + 1))
                .collect(Collectors.toList());

        EbExecutecase ebExecutecase = new EbExecutecase();
        // The execution case gets a fresh id; its number is "ZD-" followed by that id and its name
        // equals its number.
        ebExecutecase.setIdLong(GlobalIdUtil.genGlobalLongId());
        ebExecutecase.setNumberString("ZD-" + ebExecutecase.getIdLong());
        ebExecutecase.setNameString(ebExecutecase.getNumberString());
        ebExecutecase.setModelidLong(ebBizruleset.getModelLong());
        ebExecutecase.setBusinessmodelidLong(ebBizruleset.getBizctrlrangeidLong());
        // The rule count covers the selected rules and the downstream rules added.
        ebExecutecase.setRuleamountLong(ObjUtils.getLong(needSortEbBizrulesetList.size()));

        List<EbExecutecaseRule> ebExecutecaseRuleList = needSortEbBizrulesetList.stream().map(x -> {
            EbExecutecaseRule ebExecutecaseRule = new EbExecutecaseRule();
            ebExecutecaseRule.setEntryidLong(GlobalIdUtil.genGlobalLongId());
            ebExecutecaseRule.setIdLong(ebExecutecase.getIdLong());
            ebExecutecaseRule.setBizruleidLong(x.getIdLong());
            ebExecutecaseRule.setScopeString(x.getUsescopeString());
            return ebExecutecaseRule;
        }).collect(Collectors.toList());

        Date date = TimeServiceHelper.now();
        Long userIdLong = UserUtils.getUserId();
        // The case is saved as an eb_bizruledimfilter object with the same id, model and creator
        // fields.
        DynamicObject bizruledimfilterDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizruledimfilter");
        bizruledimfilterDynamicObject.set("id", ebExecutecase.getIdLong());
        bizruledimfilterDynamicObject.set("name", ebExecutecase.getNameString());
        bizruledimfilterDynamicObject.set("number", ebExecutecase.getNumberString());
        bizruledimfilterDynamicObject.set("model", ebExecutecase.getModelidLong());
        bizruledimfilterDynamicObject.set("businessmodel", ebExecutecase.getBusinessmodelidLong());
        bizruledimfilterDynamicObject.set("ruleamount", ebExecutecase.getRuleamountLong());
        bizruledimfilterDynamicObject.set("createtime", date);
        bizruledimfilterDynamicObject.set("modifytime", date);
        bizruledimfilterDynamicObject.set("creator", userIdLong);
        bizruledimfilterDynamicObject.set("modifier", userIdLong);

        DynamicObjectCollection ruleentityDynamicObjectCollection = bizruledimfilterDynamicObject
                .getDynamicObjectCollection("ruleentity");
        // The entry collection is cleared before filling so only the rules built here are saved.
        ruleentityDynamicObjectCollection.clear();

        for (int i = 0; i < ebExecutecaseRuleList.size(); i++) {
            EbExecutecaseRule ebExecutecaseRule = ebExecutecaseRuleList.get(i);
            DynamicObject dynamicObject = ruleentityDynamicObjectCollection.addNew();
            dynamicObject.set("bizrule", ebExecutecaseRule.getBizruleidLong());
            dynamicObject.set("scope", ebExecutecaseRule.getScopeString());
            // Entry sequence starts at 1 and follows the sorted order, which is the run order of
            // the case.
            dynamicObject.set("seq", ObjUtils.getLong(i + 1));
        }
        SaveServiceHelper.save(new DynamicObject[]{bizruledimfilterDynamicObject});
        return ebExecutecase;
    }

    public static List<Long> getRuleAutoIncrementNumberLongList(Long modelIdLong, int sizeInt) {
        // The model id is required because every number object carries it.
        if (ObjUtils.nullOrZero(modelIdLong)) {
            throw new KDBizException(ResManager.loadResFormat("体系ID不可为空",
                    "RuleErrorInfo_31", "epm-eb-formplugin", new Object[0]));
        }

        List<DynamicObject> dynamicObjectList = new ArrayList<>(sizeInt);
        // One object per number requested; the code rule service numbers them in one call.
        for (int i = 0; i < sizeInt; i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("epm_rule_auto_increment");
            dynamicObject.set("modelid", modelIdLong);
            dynamicObjectList.add(dynamicObject);
        }

        List<String> numberStringList = CodeRuleServiceUtils.getNumberStringList("epm_rule_auto_increment", dynamicObjectList);
        // No numbers back from the service is an error.
        if (CollectionUtils.isEmpty(numberStringList)) {
            throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败",
                    "RuleErrorInfo_30", "epm-eb-formplugin", new Object[0]));
        }

        return numberStringList.stream().map(x -> {
            if (StringUtils.isBlank(x)) {
                throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败",
                        "RuleErrorInfo_30", "epm-eb-formplugin", new Object[0]));
            }
            // Leading zeros are removed: "000123" becomes 123, while "000" becomes empty and is
            // refused below.
            x = x.replaceAll("^(0+)", "");
            if (!NumberUtils.isCreatable(x)) {
                throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败",
                        "RuleErrorInfo_30", "epm-eb-formplugin", new Object[0]));
            }
            // Each string becomes a Long; the list follows the order the service returned.
            return NumberUtils.createLong(x);
        }).collect(Collectors.toList());
    }

    /**
     * 判断是否为子体系（体系层级大于1）
     */
    public static boolean getSubModelBoolean(Long modelIdLong) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // A model whose level is above 1 is a sub-model; a null level counts as not a sub-model.
        return modelCacheHelper.getModelobj().getLevelLong() != null
                && modelCacheHelper.getModelobj().getLevelLong() > 1;
    }

    public static void sortFormulaPojo(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        // With a given item only that item is sorted; otherwise all items of the row.
        List<FormulaPojo> formulaPojoList = LambdaUtils.get(() -> {
            if (formulaPojo == null) {
                return ruleManageRowPojo.getFormulaPojoList();
            } else {
                return Lists.newArrayList(formulaPojo);
            }
        });
        if (CollectionUtils.isEmpty(formulaPojoList)) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        // Dimensions of the left dataset are the order used for items without their own account
        // member.
        List<kd.epm.eb.common.model.Dimension> leftDimensionList = DatasetServiceHelper.getInstance()
                .listDimensionByDatasetId(getLeftDataSetIdLong(ruleManageRowPojo));
        for (FormulaPojo itemFormulaPojo : formulaPojoList) {
            if (!"member".equals(itemFormulaPojo.getTypeString())) {
                continue;
            }

            // Items without non-main members have nothing to sort.
            List<FormulaMembPojo> notMainMemberList = itemFormulaPojo.getNotMainMemberList();
            if (CollectionUtils.isEmpty(notMainMemberList)) {
                continue;
            }

            // An item's own account member, if set, decides the dataset whose dimension order
            // applies.
            String currentFormulaPojoAccountMemberNumberString =
                    notMainMemberList.stream().filter(x -> SysDimensionEnum.Account.getNumber().equals(x.getDimNumber()))
                            .map(x -> x.getNumberString()).findFirst().orElse(null);

            List<kd.epm.eb.common.model.Dimension> rightDimensionList = LambdaUtils.get(() -> {
                if (StringUtils.isBlank(currentFormulaPojoAccountMemberNumberString)) {
                    return leftDimensionList;
                }

                // Items with their own account member use that member's dataset.
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), currentFormulaPojoAccountMemberNumberString);
                return DatasetServiceHelper.getInstance()
                        .listDimensionByDatasetId(accountMember.getDatasetId());
            });

            kd.epm.eb.common.model.Dimension accountDim =
                    new kd.epm.eb.common.model.Dimension(0L, SysDimensionEnum.Account.getChineseName(), SysDimensionEnum.Account.getNumber());
            // The account dimension is put in front before sorting by sequence, so account members
            // have a place in the order.
            rightDimensionList.add(0, accountDim);
            List<kd.epm.eb.common.model.Dimension> scopeOfMemberDimensionList = rightDimensionList.stream()
                    .sorted(Comparator.comparingInt(kd.epm.eb.common.model.Dimension::getSeq)).collect(Collectors.toList());

            List<String> scopeOfMemberDimensionNumberStringList = scopeOfMemberDimensionList.stream().map(x -> x.getNumber()).collect(Collectors.toList());

            // Members are sorted by the position of their dimension; a dimension not in the list
            // gets -1 and sorts first.
            notMainMemberList = notMainMemberList.stream().sorted(Comparator.comparing(x -> scopeOfMemberDimensionNumberStringList.indexOf(x.getDimNumber()))).collect(Collectors.toList());

            itemFormulaPojo.setNotMainMemberList(notMainMemberList);
        }
    }

    /**
     * 获取科目成员所属的数据集ID
     */
    public static Long getDatesetIdLong(Long modelIdLong, RuleManageRowPojo ruleManageRowPojo) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // When account is the main dimension, the dataset is that of the left member.
        if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            String accountMemberNumberString = ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString();
            return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString).getDatasetId();
        }

        // Otherwise the first member of the use scope's account entry decides; no such entry or
        // member gives null.
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), x -> SysDimensionEnum.Account.getNumber().equals(x.getNumberString()));
        if (ruleRangePojo != null && !CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                    ruleRangePojo.getRuleRangMemberPojoList().get(0).getNumberString());
            if (member == null) {
                return null;
            } else {
                return member.getDatasetId();
            }
        } else {
            return null;
        }
    }

    public static String getAutoIncrementRuleNumberString(RuleManageRowPojo ruleManageRowPojo) {
        // One number is requested and appended to the base; "D:m1:" and 15 give "D:m1:15".
        List<Long> ruleAutoIncrementNumberLongList = getRuleAutoIncrementNumberLongList(
                ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()), 1);
        return getBaseNumberString(ruleManageRowPojo) + ruleAutoIncrementNumberLongList.get(0);
    }

    public static String getBaseNumberString(RuleManageRowPojo ruleManageRowPojo) {
        // The first formula item is the left member that the base is built from.
        return getBaseNumberString(ruleManageRowPojo, ruleManageRowPojo.getFormulaPojoList().get(0));
    }

    public static List<String> getAutoIncrementRuleNumberStringList(RuleManageRowPojo ruleManageRowPojo, Integer sizeInteger) {
        // All numbers are requested in one call, then appended to the same base in order.
        List<Long> ruleAutoIncrementNumberLongList = getRuleAutoIncrementNumberLongList(
                ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()), sizeInteger);
        String baseNumberString = getBaseNumberString(ruleManageRowPojo);
        return LambdaUtils.getList(sizeInteger, i -> {
            return baseNumberString + ruleAutoIncrementNumberLongList.get(i);
        });
    }

    public static String getBaseNumberString(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        // Base "D:m1:" from main dimension and left member; in a sub-model the model number is put
        // in front, as "M:D:m1:".
        String baseNumberString = getBaseNumberWithoutModelNumberString(ruleManageRowPojo, formulaPojo);
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        if (RuleUtils.getSubModelBoolean(modelIdLong)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            return modelCacheHelper.getModelobj().getNumber() + ":" + baseNumberString;
        } else {
            return baseNumberString;
        }
    }

    public static String getBaseNumberWithoutModelNumberString(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        // Main dimension, then left member, each followed by a colon; checkAndReorganize requires
        // stored numbers to contain this base.
        return ruleManageRowPojo.getDimensionNumberString() + ":" + formulaPojo.getNumberString() + ":";
    }


    /**
     * 获取规则适用范围成员的成员引用数据
     */
    public static List<MemberQuoteDao> getScopeOfApplicationMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        // Returns null for no rows; callers treat null as nothing to save.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }
        List<MemberQuoteDao> memberQuoteDaoList = new ArrayList<>(16);
        // The first row's model serves all rows.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {

            // Variable assignments for rule processing, loaded again for each row.
            Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(
                    String.valueOf(ProcessTypeEnum.RULE.getIndex()), modelIdLong, null);

            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            // The row's business model decides the view each member is looked up in.
            @SuppressWarnings("unchecked") Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());

            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                continue;
            }

            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    continue;
                }
                // The dimension of this scope entry; the members below are looked up in it.
                Dimension dimension = dimensionMap.get(ruleRangePojo.getNumberString());
                for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                    // 属性组
                    if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
                        RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);

                        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(ruleRangePojo.getNumberString(),
                                propRuleRangMemberPojo.getNumberString(),
                                ruleRangMemberPojo.getNumberString());

                        memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, 0L, 0L,
                                propertyValue.getId(),
                                MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.BizRule, ruleIdLong));

                        // The expanded member list is filled by checkAndReorganize; without it
                        // only the property value reference is recorded.
                        List<RuleRangMemberPojo> propValueRuleRangMemberPojoList = ruleRangMemberPojo.getPropValueRuleRangMemberPojoList();
                        if (CollectionUtils.isEmpty(propValueRuleRangMemberPojoList)) {
                            continue;
                        }
                        for (RuleRangMemberPojo propValueRuleRangMemberPojo : propValueRuleRangMemberPojoList) {
                            Member member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()), propValueRuleRangMemberPojo.getNumberString());
                            if (member == null) {
                                continue;
                            }
                            memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(), member.getId(),
                                    MemberQuoteResourceEnum.BizRule,
                                    ruleIdLong));
                        }
                    } else {
                        // Variable entries also reference the period variables whose number is the
                        // variable's number or the base-year placeholder "@BaseY".
                        if (Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())) {
                            ReportVarUtil.getRealDimByVar(modelIdLong, ruleRangMemberPojo.getNumberString(), dimension.getNumber(), varValues);

                            // 预算期间
                            HashSet<String> numSet = new HashSet<>(2);
                            numSet.add(ruleRangMemberPojo.getNumberString());
                            numSet.add("@BaseY");
                            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_periodvariable", "id",
                                    new QFilter("model", "=", modelIdLong).and("number", "in", numSet).toArray());
                            if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
                                for (DynamicObject dynamicObject : dynamicObjects) {
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(), dynamicObject.getLong("id"), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                }
                            }
                        }
                        dimension = dimensionMap.get(ruleRangePojo.getNumberString());
                        // The entry's number is then looked up as a member; one that does not
                        // resolve adds nothing.
                        Member member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()), ruleRangMemberPojo.getNumberString());
                        if (member == null) {
                            continue;
                        }
                        memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(), member.getId(),
                                MemberQuoteResourceEnum.BizRule, ruleIdLong));
                    }
                }
            }
        }
        return memberQuoteDaoList;
    }

    /**
     * 获取规则公式中成员的成员引用数据
     */
    public static List<MemberQuoteDao> getFormulaMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        // Returns null for no rows.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }
        List<MemberQuoteDao> memberQuoteDaoList = new ArrayList<>(16);
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {

            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            // Rows whose main dimension no longer exists are skipped.
            Dimension dimension = dimensionMap.get(ruleManageRowPojo.getDimensionNumberString());
            if (dimension == null) {
                continue;
            }
            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            @SuppressWarnings("unchecked") Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                continue;
            }
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            for (FormulaPojo formulaPojo : formulaPojoList) {
                if (formulaPojo == null || StringUtils.isBlank(formulaPojo.getTypeString())) {
                    continue;
                }
                // 当前维度成员
                if ("member".equals(formulaPojo.getTypeString())) {
                    // The row's main dimension is read again because the loop below may have
                    // changed the dimension variable.
                    dimension = dimensionMap.get(ruleManageRowPojo.getDimensionNumberString());
                    Member member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()), formulaPojo.getNumberString());
                    if (member != null) {
                        memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(),
                                member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                    }
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        continue;
                    }

                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        // Entries with no numeric member id cannot be referenced by id and are
                        // skipped.
                        if (formulaMembPojo == null || !NumberUtils.isCreatable(formulaMembPojo.getMemberIdString())) {
                            continue;
                        }
                        // This reassigns the row's dimension variable. Later "member" entries of
                        // the same row read the row's own dimension again before resolving.
                        dimension = dimensionMap.get(formulaMembPojo.getDimNumber());
                        // A non-main dimension missing from the model stops the whole call with an
                        // error naming the rule.
                        if (dimension == null) {
                            throw new KDBizException(ResManager.loadResFormat("规则：{%1} 右式维度：%2不存在", "RuleManageSaveOp_2",
                                    "epm-eb-formplugin", ruleManageRowPojo.getNumberString(), formulaMembPojo.getDimNumber()));
                        }
                        // Period variables are loaded by id; a missing one stops the call with an
                        // error.
                        if (Boolean.TRUE.equals(formulaMembPojo.isVariable())) { //期间
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_periodvariable", "id,grouptype",
                                    new QFilter("id", "=", Long.valueOf(formulaMembPojo.getMemberIdString())
                                    ).toArray());
                            if (dynamicObject == null) {

                                throw new KDBizException(ResManager.loadResFormat("规则：{%s} 成员范围预算期间所选变量不存在", "RuleManageSaveOp_1",
                                        "epm-eb-formplugin", ruleManageRowPojo.getNumberString()));

                            } else if ("2".equals(dynamicObject.getString("grouptype"))) {
                                //获取基准年占位符@BaseY
                                DynamicObject base = QueryServiceHelper.queryOne("eb_periodvariable", "id",
                                        new QFilter("model", "=", modelIdLong).and("number", "=", "@BaseY").toArray());
                                if (base != null) {
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                            dimension.getId(),
                                            base.getLong("id"),
                                            MemberTypeEnum.VARIABLE,
                                            MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                }
                            } else {
                                // Other variables are referenced by their own id, if they load.
                                Map<Object, DynamicObject> periodOffsetMap = BusinessDataServiceHelper.loadFromCache(
                                        ObjUtils.getObjectArray(formulaMembPojo.getMemberIdString()), "eb_periodvariable");
                                if (MapUtils.isEmpty(periodOffsetMap)) {
                                    continue;
                                }
                                memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                        dimension.getId(),
                                        ObjUtils.getLong(formulaMembPojo.getMemberIdString()),
                                        MemberTypeEnum.VARIABLE,
                                        MemberQuoteResourceEnum.BizRule, ruleIdLong));
                            }
                        } else {
                            // Plain non-main members are looked up by number in the business
                            // model's view.
                            member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()),
                                    formulaMembPojo.getNumberString());
                            if (member == null) {
                                continue;
                            }

                            memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    dimension.getId(), member.getId(),
                                    MemberQuoteResourceEnum.BizRule, ruleIdLong));
                        }
                    }
                } else if ("function".equals(formulaPojo.getTypeString())) { // 多维函数处理
                    // New-style functions report their references themselves.
                    if (formulaPojo.isNewFun()) { // 新引入的多维函数
                        IRuleFunction iRuleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                        List<MemberQuoteDao> funQuoteList = iRuleFunction.genFunctionRefQuote(modelIdLong, businessModelIdLong, ruleIdLong);
                        if (funQuoteList != null) {
                            memberQuoteDaoList.addAll(funQuoteList);
                        }
                    }

                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                        continue;
                    }
                    String toolEnumKeyString = formulaPojo.getToolEnumKeyString();
                    // IsChild: exactly six sub items, dimension at 2 and member at 4, as in
                    // getRuleRefMember.
                    if (RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)) { // 判断子成员
                        if (subFormulaPojoList.size() != 6) {
                            continue;
                        }
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }
                        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
                        if (!"member".equals(memberFormulaPojo.getTypeString())) {
                            continue;
                        }
                        dimension = dimensionMap.get(dimensionFormulaPojo.getNumberString());
                        Member member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()),
                                memberFormulaPojo.getNumberString());
                        if (member != null) {
                            memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                        }
                    } else if (RuleFunctionEnum.Count.name().equals(toolEnumKeyString)) { // 集合个数
                        // Count: at least six sub items, dimension at 2 and "number.range" members
                        // from 4 on.
                        if (subFormulaPojoList.size() < 6) {
                            continue;
                        }
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }
                        for (int i = 4; i < subFormulaPojoList.size(); i++) {
                            FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                            if (!"member".equals(memberFormulaPojo.getTypeString())) {
                                continue;
                            }
                            String memberNumberString = memberFormulaPojo.getNumberString();
                            if (StringUtils.isBlank(memberNumberString)) {
                                continue;
                            }
                            String[] memberNumberRangeStringArray = memberNumberString.split("\\.");
                            if (ArrayUtils.isEmpty(memberNumberRangeStringArray)) {
                                continue;
                            }
                            // 去掉最后一个“.”及其后的范围部分，得到成员编码
                            String realMemberNumberString = memberNumberString.substring(0, memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length - 1].length() - 1);
                            dimension = dimensionMap.get(dimensionFormulaPojo.getNumberString());
                            Member member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()),
                                    realMemberNumberString);
                            if (member != null) {
                                memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                        dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                            }
                        }
                    } else if (RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString)
                            || RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString)
                            || RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)) {
                        // Recognition functions reference account members and the non-main members
                        // of each.
                        Dimension accountDim = dimensionMap.get(SysDimensionEnum.Account.getNumber());
                        for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                            if (subFormulaPojo == null) {
                                continue;
                            }
                            if (!"member".equals(subFormulaPojo.getTypeString())) {
                                continue;
                            }
                            Member member = modelCacheHelper.getMember(accountDim.getNumber(), viewMap.get(accountDim.getNumber()),
                                    subFormulaPojo.getNumberString());
                            if (member != null) {
                                memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                        accountDim.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                            }

                            List<FormulaMembPojo> notMainMemberList = subFormulaPojo.getNotMainMemberList();
                            if (CollectionUtils.isEmpty(notMainMemberList)) {
                                continue;
                            }
                            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                dimension = dimensionMap.get(formulaMembPojo.getDimNumber());
                                if (dimension == null) {
                                    continue;
                                }
                                member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()),
                                        formulaMembPojo.getNumberString());
                                if (member != null) {
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                            dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                }
                            }
                        }
                    }
                }
            }
        }
        // Holds references from all member items and functions of every row, in row order.
        return memberQuoteDaoList;
    }
    public static List<MemberQuoteDao> getMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        // Returns null for no rows, otherwise a list that may be empty.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }

        // 1. 适用范围中的成员引用
        List<MemberQuoteDao> scopeOfApplicationMemberQuoteDaoList = getScopeOfApplicationMemberQuoteDaoList(ruleManageRowPojoList);

        // 2. 规则公式中的成员引用
        List<MemberQuoteDao> formulaMemberQuoteDaoList = getFormulaMemberQuoteDaoList(ruleManageRowPojoList);

        // Scope references come first, then formula references.
        List<MemberQuoteDao> memberQuoteDaoList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(scopeOfApplicationMemberQuoteDaoList)) {
            memberQuoteDaoList.addAll(scopeOfApplicationMemberQuoteDaoList);
        }
        if (CollectionUtils.isNotEmpty(formulaMemberQuoteDaoList)) {
            memberQuoteDaoList.addAll(formulaMemberQuoteDaoList);
        }

        return memberQuoteDaoList;
    }

    public static void saveRuleManageRowPojoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        // Validation runs first; an exception there means nothing is built or saved.
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        checkAndReorganize(null, modelPojo);

        // Builds every object to save, then saves them in a fixed order.
        RuleGatherPojo ruleGatherPojo = getRuleGatherPojo(ruleManageRowPojoList);
        saveRuleGatherPojo(ruleGatherPojo);
    }

    public static RuleGatherPojo getRuleGatherPojo(List<RuleManageRowPojo> ruleManageRowPojoList) {
        RuleAuditPojo ruleAuditPojo = new RuleAuditPojo();
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        ruleAuditPojo.setModelPojo(modelPojo);
        // Must run first: it assigns formula keys and dependency flags and fills the function list
        // the next steps read.
        List<DynamicObject> ruleDojList = getRuleDynamicObjectList(ruleAuditPojo);
        List<DynamicObject> formulaMemberDojList = getFormulaMemberDynamicObjectList(ruleAuditPojo);
        // Runs before the functions are converted below, so the member keys it writes into their
        // values are present then.
        List<DynamicObject> formulaMemberDojByFunction = getFormulaMemberDojByFunction(ruleAuditPojo);
        List<DynamicObject> functionDojList = ruleAuditPojo.getFunctionList().stream().map(item -> item.toDynamicObj()).collect(Collectors.toList());
        // References come from rows that are not read-only.
        List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(ruleAuditPojo);

        RuleGatherPojo ruleGatherPojo = new RuleGatherPojo();
        ruleGatherPojo.setRuleDojList(ruleDojList);
        ruleGatherPojo.setFormulaMemberDojList(formulaMemberDojList);
        ruleGatherPojo.setFormulaMemberDojByFunction(formulaMemberDojByFunction);
        ruleGatherPojo.setFunctionDojList(functionDojList);
        ruleGatherPojo.setMemberQuoteDaoList(memberQuoteDaoList);
        return ruleGatherPojo;

    }

    /**
     * A null gather is ignored; empty lists are skipped one by one.
     */
    public static void saveRuleGatherPojo(RuleGatherPojo ruleGatherPojo) {
        if (ruleGatherPojo == null) {
            return;
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getRuleDojList())) {
            // Rules are saved before formula rows, functions and function formula rows, and member
            // references go last through the service.
            SaveServiceHelper.save(ruleGatherPojo.getRuleDojList().toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFormulaMemberDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getFormulaMemberDojList().toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFunctionDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getFunctionDojList().toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFormulaMemberDojByFunction())) {
            SaveServiceHelper.save(ruleGatherPojo.getFormulaMemberDojByFunction().toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getMemberQuoteDaoList())) {
            // References are saved through the member-quote service.
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{ruleGatherPojo.getMemberQuoteDaoList()});
        }
    }

    public static List<FormulaMemberDto> getFormulaMemberDtoList(Member... memberArray) {
        List<FormulaMemberDto> formulaMemberDtoList = new ArrayList<>(10);
        // One DTO per member, in argument order.
        for (Member member : memberArray) {
            FormulaMemberDto formulaMemberDto = memberToFormulaMemberDto(member);
            formulaMemberDtoList.add(formulaMemberDto);
        }
        return formulaMemberDtoList;
    }

    public static FormulaMemberDto memberToFormulaMemberDto(Member member) {
        // Copies id, number, long number and name, plus the member's dimension number and short
        // number.
        FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
        formulaMemberDto.setId(member.getId());
        formulaMemberDto.setNumber(member.getNumber());
        formulaMemberDto.setLongNumber(member.getLongNumber());
        formulaMemberDto.setName(member.getName());
        formulaMemberDto.setDimNumber(member.getDimension().getNumber());
        formulaMemberDto.setDimShortNumber(member.getDimension().getShortNumber());
        return formulaMemberDto;
    }

    public static List<DynamicObject> getFormulaMemberDojByFunction(RuleAuditPojo ruleAuditPojo) {
        List<DynamicObject> formulaMemberDynamicObjectList = new ArrayList<>(16);
        List<IRuleFunction> functionList = ruleAuditPojo.getFunctionList();
        // Rows by id, so each function finds its row; two rows with the same id make toMap throw.
        Map<Long, RuleManageRowPojo> ruleManageRowPojoMap = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream().collect(Collectors.toMap(item -> ObjUtils.getLong(item.getIdString()), item -> item));
        for (IRuleFunction ruleFunction : functionList) {
            RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(ruleFunction.getFunctionName());
            Map<String, Object> allValues = ruleFunction.getAllValues();
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoMap.get(ruleFunction.getBizRuleId());
            // RecognitionP: the account argument is stored as a formula row and its member key is
            // written back into the function's values.
            if (RuleFunctionEnum.RecognitionP == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleManageRowPojo, accountMemberPojo);
                allValues.put("accountmemberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
            } else if (RuleFunctionEnum.RecognitionSP == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleManageRowPojo, accountMemberPojo);
                allValues.put("accountmemberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
            } else if (RuleFunctionEnum.RecognitionPC == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());

                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleManageRowPojo, accountMemberPojo);
                allValues.put("accountmemberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);

                String returnperiod = (String) allValues.get("returnperiod");
                FormulaMemberPojo returnperiodMemberPojo = JsonUtils.readValue(returnperiod, FormulaMemberPojo.class);
                returnperiodMemberPojo.setRuleId(ruleFunction.getBizRuleId());

                DynamicObject doj = formulaMemberPojoToDoj(ruleManageRowPojo, returnperiodMemberPojo);
                // The return period row's key is written back under its own value name.
                allValues.put("returnperiodmemberkey", doj.getString("memberkey"));
                formulaMemberDynamicObjectList.add(doj);
            }
        }

        return formulaMemberDynamicObjectList;
    }

    public static DynamicObject formulaMemberPojoToDoj(RuleManageRowPojo ruleManageRowPojo, FormulaMemberPojo accountMemberPojo) {
        // New formula row with a fresh id; isleft is '0' for function arguments.
        DynamicObject bizruleformulaaccDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizrulesetacc");
        bizruleformulaaccDynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        bizruleformulaaccDynamicObject.set("memberkey", accountMemberPojo.getMemberKey());
        bizruleformulaaccDynamicObject.set("ruleid", accountMemberPojo.getRuleId());
        bizruleformulaaccDynamicObject.set("memberid", accountMemberPojo.getMainDimMemberId());
        bizruleformulaaccDynamicObject.set("isleft", Character.valueOf('0'));

        List<FormulaMemberDto> formulaMemberDtoList = new ArrayList<>(16);
        List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();
        // Referenced members are looked up in the rule's business model views; each must exist for
        // memberToFormulaMemberDto.
        if (CollectionUtils.isNotEmpty(refDimMembers)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
            for (DimMemberPojo formulaMembPojo : refDimMembers) {
                Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), viewMap.get(formulaMembPojo.getDimNumber()), formulaMembPojo.getNumber());
                formulaMemberDtoList.add(memberToFormulaMemberDto(member));
            }
        }

        // The member JSON is written with SerializationUtils, like the other formula rows.
        bizruleformulaaccDynamicObject.set("dimenstionjsonfix", SerializationUtils.toJsonString(formulaMemberDtoList));
        return bizruleformulaaccDynamicObject;
    }

    public static DynamicAlertPojo checkRange(ModelPojo modelPojo) {
        List<String> dimensionTipStringList = new ArrayList<>(16);
        // Every row that is not read-only is checked for dimensions that need a scope member.
        for (int i = 0; i < modelPojo.getRuleManageRowPojoList().size(); i++) {
            RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(i);

            // 只读的规则不需要检查
            if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }

            // 添加顺序号
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                // Rows without an order number get their list position plus one.
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }

            Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

            // 适用范围：维度,成员 检查逻辑：1. 维度、成员不能为空
            Set<String> dimensionNumberStringSet = getDimensionNumberStringSet(modelIdLong, ruleManageRowPojo.getDimensionNumberString(), ruleManageRowPojo);
            if (dimensionNumberStringSet == null || dimensionNumberStringSet.isEmpty()) {
                continue;
            }

            // Dimension names are joined with commas for the message.
            String dimensionTipString = dimensionNumberStringSet.stream().map(item -> modelCacheHelper.getDimension(item).getName()).collect(Collectors.joining(","));
            dimensionTipStringList.add(ResManager.loadResFormat("第%1行规则适用范围中“%2“未选择成员，请选择", "RuleErrorInfo_57", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), dimensionTipString));
        }

        // No row needs attention, so no alert.
        if (CollectionUtils.isEmpty(dimensionTipStringList)) {
            return null;
        }

        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        dynamicAlertPojo.setTitleString(ResManager.loadResFormat("提醒信息", "RuleErrorInfo_36", "epm-eb-formplugin"));
        dynamicAlertPojo.setMessageString(String.join("\n", dimensionTipStringList));
        dynamicAlertPojo.setOperationTypeString("know");
        // The alert has an acknowledge action only; checkAndReorganize decides whether to throw
        // it.
        return dynamicAlertPojo;
    }

    /**智能管控公式规则验证工具类
     **/
    /**返回左右侧科目维度个数比较之结果的对象列表(有变量维度不返回)
     * @param modelIdLong 模型id
     * @param mainDimensionNumberString 主维度编码
     * @param ruleManageRowPojo 公式内容
     * @return 返回左右侧科目维度个数比较之结果的对象列表
     */
    public static List<CheckRangeItemPojo> getCheckRangeItemPojoList(Long modelIdLong, String mainDimensionNumberString,
                                                               RuleManageRowPojo ruleManageRowPojo){
        // Collects, for each right member item, the shared dimensions it sets that the scope does
        // not.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        //是否科目主维公式
        boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(mainDimensionNumberString);
        //非主维科目的范围信息
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        //左侧科目成员编码
        String leftAccountMemberNumberString = LambdaUtils.get(()->{
            // With account as main dimension the left member is the account member.
            if(accountDimensionBoolean){
                //科目为主维度
                List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                if(CollectionUtils.isEmpty(formulaPojoList)){
                    return null;
                }
                FormulaPojo formulaPojo = formulaPojoList.get(0);
                if(formulaPojo == null){
                    return null;
                }
                return formulaPojo.getNumberString();
            }else{
                //非主维度
                RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList,
                        item-> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                // Otherwise the use scope's first account member is the left account; none means
                // null.
                if(ruleRangePojo == null){
                    return null;
                }
                RuleRangMemberPojo ruleRangMemberPojo = LambdaUtils.getTarget(ruleRangePojo.getRuleRangMemberPojoList(),
                        item-> item!= null);
                if(ruleRangMemberPojo == null){
                    return null;
                }
                return ruleRangMemberPojo.getNumberString();
            }
        });
        // The left account member decides the left dataset.
        Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountMemberNumberString);
        //公式信息列表
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        //返回结果的对象列表
        List<CheckRangeItemPojo> checkRangeItemPojoList = Lists.newArrayList();
        //从第三个元素开始，跳过左侧科目与等号
        for(int j = 2; j< formulaPojoList.size(); j++){
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            if(!"member".equals(formulaPojo.getTypeString())){
                continue;
            }
            //非主维度成员信息列表
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            if(CollectionUtils.isEmpty(notMainMemberList)){
                continue;
            }
            // The right account member: the item itself when account is main, else its account
            // non-main member.
            Member rightAccountMember = LambdaUtils.get(()->{
                if(accountDimensionBoolean){
                    return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                            formulaPojo.getNumberString());
                }else {
                    //非科目维
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        return null;
                    }
                    //筛选到科目成员时
                    FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(notMainMemberList,
                            item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                    if (formulaMembPojo == null) {
                        return null;
                    }
                    return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), formulaMembPojo.getNumberString());
                }
            });
            // Items without their own account member use the left account, so both sides share one
            // dataset.
            if(rightAccountMember == null){
                rightAccountMember = leftAccountMember;
            }
            //判断左右侧科目维度个数
            List<Dimension> leftDimensionList = modelCacheHelper.getDimensionList(leftAccountMember.getDatasetId());
            //判断右侧科目成员的维度个数
            List<Dimension> rightDimensionList = modelCacheHelper.getDimensionList(rightAccountMember.getDatasetId());
            List<String> leftDimensionNumberStringList = leftDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toList());
            List<String> rightDimensionNumberStringList = rightDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toList());
            //获取左右侧数据集维度交集
            Collection<String> intersectionDimensionNumberStringCollection =
                    CollectionUtils.intersection(leftDimensionNumberStringList, rightDimensionNumberStringList);
            // Datasets with no dimension in common have nothing to check.
            if(CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)){
                continue;
            }
            //交集中删除主维度
            intersectionDimensionNumberStringCollection.remove(mainDimensionNumberString);
            //交集中删除指标维度
            intersectionDimensionNumberStringCollection.remove(SysDimensionEnum.Metric.getNumber());
            if(CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)){
                //交集中再没有其它维度了
                continue;
            }
            //有交集维度的情况
            for(FormulaMembPojo formulaMembPojo : notMainMemberList){
                // Variable members are not checked.
                if(formulaMembPojo == null ||formulaMembPojo.isVariable()){
                    //变量维度
                    continue;
                }
                //不是变量维度
                if(intersectionDimensionNumberStringCollection.contains(formulaMembPojo.getDimNumber())){
                    // A dimension that already has scope members needs no report.
                    RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList,
                            item-> item.getNumberString().equals(formulaMembPojo.getDimNumber()));
                    if(ruleRangePojo!= null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())){
                        //该维度已设置范围
                        continue;
                    }
                    // The item and its member are recorded so callers can show the dimension.
                    CheckRangeItemPojo checkRangeItemPojo = new CheckRangeItemPojo();
                    checkRangeItemPojo.setFormulaPojo(formulaPojo);
                    checkRangeItemPojo.setFormulaMembPojo(formulaMembPojo);
                    checkRangeItemPojoList.add(checkRangeItemPojo);
                }

            }
        }
        // Holds one element per member of a right item found in an unranged shared dimension.
        return checkRangeItemPojoList;
    }

    /**
     * 返回所需比较的左右侧科目维度个数之结果的对象列表(有变量维度不返回)
     * @param modelIdLong 模型id
     * @param mainDimensionNumberString 主维度编码
     * @param ruleManageRowPojo 公式内容
     * @return 所需要左右侧科目维度交集比较的维度成员的维度编码集合
     */
    public static Set<String> getDimensionNumberStringSet(Long modelIdLong, String mainDimensionNumberString,
                                                RuleManageRowPojo ruleManageRowPojo){
        // Dimension numbers of the found items; null when none.
        List<CheckRangeItemPojo> checkRangeItemPojoList = getCheckRangeItemPojoList(modelIdLong,mainDimensionNumberString,ruleManageRowPojo);
        if(CollectionUtils.isEmpty(checkRangeItemPojoList)){
            return null;
        }
        return checkRangeItemPojoList.stream().map(item -> item.getFormulaMembPojo().getDimNumber()).collect(Collectors.toSet());
    }

    /**
     * 检查引用成员范围与业务模型是否一致
     *
     * @param formulaMembs 公式成员列表
     * @param conditions   范围条件
     */
    public static void checkLeftRightAccountDimRange(List<FormulaMemberPojo> formulaMembs, List<FormulaCondition> conditions, IModelCacheHelper modelCacheHelper, RuleManageRowPojo ruleManageRowPojo) {
        // A formula with fewer than two members has no right side to compare.
        if (formulaMembs == null || formulaMembs.size() < 2) {
            //下发的是公式，至少2个成员
            return;
        }

        FormulaMemberPojo leftMember = formulaMembs.get(0);
        Set<String> rightMembRangeDimNums = new HashSet<>(16);
        // Dimensions the use scope sets on the left.
        Set<String> leftMembRangeDimNums = new HashSet<>(conditions.size());
        conditions.forEach(rangeDim -> leftMembRangeDimNums.add(rangeDim.getDimensionNumber()));

        // The left member is looked up by its main member id; this runs for account main rules.
        Member leftAccountMemb = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftMember.getMainDimMemberId());
        //缓存左右测科目成员所属数据集的维度
        Map<Long, Map<String, kd.epm.eb.common.model.Dimension>> cacheDataSet = new HashMap<>();
        Map<String, kd.epm.eb.common.model.Dimension> leftMembAllDims = getRefDims(leftAccountMemb.getDatasetId(), cacheDataSet);
        kd.epm.eb.common.model.Pair<Boolean, kd.epm.eb.common.model.Dimension> missDimInfo;
        for (int i = 1; i < formulaMembs.size(); i++) {
            FormulaMemberPojo rightMember = formulaMembs.get(i);
            Member rightAccountMemb = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), rightMember.getMainDimMemberId());
            // Right members of the left dataset, or not found, need no check.
            if (rightAccountMemb == null || leftAccountMemb.getDatasetId().equals(rightAccountMemb.getDatasetId())) {
                continue;
            }
            // The set is reused for each right member and cleared first.
            rightMembRangeDimNums.clear();
            rightMember.getRefDimMembers().forEach((memb) -> {
                rightMembRangeDimNums.add(memb.getDimNumber());
            });
            Map<String, kd.epm.eb.common.model.Dimension> rigthMembAllDims = getRefDims(rightAccountMemb.getDatasetId(), cacheDataSet);
            // Finds a dimension one dataset has, the other lacks and the range does not set.
            missDimInfo = checkBizModelDimContain(leftMembRangeDimNums, rightMembRangeDimNums, leftMembAllDims, rigthMembAllDims);
            if (missDimInfo != null) {
                // Key true: a left dimension the right dataset lacks; the left member is named.
                if (missDimInfo.getKey()) {
                    String error = ResManager.loadResFormat("第%1行规则中 %2 的维度:%3 为右侧科目所在数据集没有的维度，请手动指定该维度的适用范围。", "RuleErrorInfo_48", "epm-eb-formplugin"
                            , ruleManageRowPojo.getOrderNumberInteger(),toStringFormulaMemb(leftMember),missDimInfo.getValue().getName());
                    throw new KDBizException(error);
                }
                // Key false: a right dimension the left dataset lacks; the right member is named.
                String error = ResManager.loadResFormat("第%1行规则中 %2 的维度：%3 为左侧科目所在数据集没有的维度，请手动选择维度成员。", "RuleErrorInfo_49", "epm-eb-formplugin"
                        , ruleManageRowPojo.getOrderNumberInteger(),toStringFormulaMemb(rightMember),missDimInfo.getValue().getName());
                throw new KDBizException(error);
            }
        }
    }

    /**
     *  根据数据集id返回维度编码到维度的映射，结果按数据集id缓存
     */
    public static Map<String, kd.epm.eb.common.model.Dimension> getRefDims(Long bizModelId, Map<Long, Map<String, kd.epm.eb.common.model.Dimension>> cacheDataSet) {
        // Dimensions of the dataset by number, loaded once per id; the parameter receives a
        // dataset id from checkLeftRightAccountDimRange.
        return cacheDataSet.computeIfAbsent(bizModelId, v -> {
            List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(bizModelId);
            return dimensions.stream().collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, e->e));
        });
    }

    /**
     * 检查左右科目所在数据集的维度包含关系.
     */
    public static kd.epm.eb.common.model.Pair<Boolean, kd.epm.eb.common.model.Dimension> checkBizModelDimContain(Set<String> leftMembRangeDimNums, Set<String> rightMembRangeDimNums,
                                                                                          Map<String, kd.epm.eb.common.model.Dimension> leftMembAllDims, Map<String, kd.epm.eb.common.model.Dimension> rigthMembAllDims) {
        // Left dimension not on the right and not in the left range gives (true, dimension).
        for (Map.Entry<String, kd.epm.eb.common.model.Dimension> dim : leftMembAllDims.entrySet()) {
            //左边包含，右边不包含.左边包含维度范围的直接忽略并且右边包含的也忽略.
            if (!rigthMembAllDims.containsKey(dim.getKey()) && !leftMembRangeDimNums.contains(dim.getKey())) {
                return new kd.epm.eb.common.model.Pair<>(true, dim.getValue());
            }

        }

        // Right dimension not on the left and not in the right member's own dimensions gives
        // (false, dimension).
        for (Map.Entry<String, kd.epm.eb.common.model.Dimension> dim : rigthMembAllDims.entrySet()) {
            if (!leftMembAllDims.containsKey(dim.getKey()) && !rightMembRangeDimNums.contains(dim.getKey())) {
                return new kd.epm.eb.common.model.Pair<>(false, dim.getValue());
            }
        }
        // Null means both datasets are covered.
        return null;
    }

    public static String toStringFormulaMemb(FormulaMemberPojo formulaMemberInfo) {
        // Only account members are shown, as "name(number)".
        StringBuilder showVal = new StringBuilder();
        formulaMemberInfo.getRefDimMembers().forEach((dimMemberPojo -> {
            String dimNumber = dimMemberPojo.getDimNumber();
            if (dimNumber != null && dimNumber.equals(SysDimensionEnum.Account.getNumber())) {
                showVal.append(dimMemberPojo.getName()).append("(").append(dimMemberPojo.getNumber()).append(")");
            }

        }));
        // No account member means the text is empty, which throws.
        if (showVal.length() != 0) {
            return showVal.toString();
        } else {
            throw new KDBizException(ResManager.loadKDString("成员信息返回出错","RuleManagePlugin2_68",
                    "epm-eb-formplugin", new Object[0]));
        }
    }


    public static DynamicObject getRuleDynamicObj(DynamicObject ruleDynamicObject, Long idLong, Long modelId){
        // Only a missing object is created, with id, creation date and creator.
        if(ruleDynamicObject == null){
            ruleDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizruleset");
            ruleDynamicObject.set("id", idLong);
            ruleDynamicObject.set("createdate", TimeServiceHelper.now());
            ruleDynamicObject.set("creater", RequestContext.get().getCurrUserId());
        }
        // Model, modify date and modifier are set on the object passed in.
        ruleDynamicObject.set("model",modelId);
        ruleDynamicObject.set("modifydate", TimeServiceHelper.now());
        ruleDynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        return ruleDynamicObject;
    }

    /**
     * Joins the display text of every item in order; a null text appends "null".
     */
    public static String getFormulaShowString(List<FormulaPojo> formulaPojoList){
        StringBuilder stringBuilder = new StringBuilder();
        for(FormulaPojo formulaPojo:formulaPojoList){
            String valueString = formulaPojo.getValueString();
            stringBuilder.append(valueString);
        }
        return stringBuilder.toString();
    }
    /**
     * 从规则中获取引用信息
     * @param ruleAuditPojo 模型数据信息
     * @return 引用信息
     */
    public static List<MemberQuoteDao> getMemberQuoteDaoList(RuleAuditPojo ruleAuditPojo){
        //过滤掉只读的规则再参与比较
        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                .filter(item -> !Boolean.TRUE.equals(item.getReadOnlyBoolean())).collect(Collectors.toList());
        // Read-only rows are dropped so only rows being saved produce references.
        return getMemberQuoteDaoList(ruleManageRowPojoList);
    }

	/*
	 * This file is one section of a larger class and holds the code that turns rule audit rows
	 * into rule dynamic objects, including their scopes, formulas and function lists.
	 * The members below are declared elsewhere in the class and are used by this section:
	 *
	 *   public static Long getLeftDataSetIdLong(RuleManageRowPojo ruleManageRowPojo)
	 *   public static Long getDatesetIdLong(Long modelIdLong, RuleManageRowPojo ruleManageRowPojo)
	 *   public static void checkLeftRightAccountDimRange(List<FormulaMemberPojo> formulaMembs, List<FormulaCondition> conditions, IModelCacheHelper modelCacheHelper, RuleManageRowPojo ruleManageRowPojo)
	 *   public static DynamicObject getRuleDynamicObj(DynamicObject ruleDynamicObject, Long idLong, Long modelId)
	 *   public static String getFormulaShowString(List<FormulaPojo> formulaPojoList)
	 */

	public static List<DynamicObject> getRuleDynamicObjectList(RuleAuditPojo ruleAuditPojo){
		// 规则列表
		final List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
		// 规则ID列表
		final List<Long> ruleIdLongList = ruleManageRowPojoList.stream().map(item -> ObjUtils.getLong(item.getIdString())).collect(Collectors.toList());
		// 存在的 业务规则DynamicObject map key:ID
		final Map<Long, DynamicObject> ruleDynamicObjectMap = LambdaUtils.get(() -> {
			// Existing rule rows are loaded by id; ids not found are new rules.
			final DynamicObject[] ruleDynamicObjectArray = BusinessDataServiceHelper.load(ruleIdLongList.toArray(), EntityMetadataCache.getDataEntityType("eb_bizruleset"));
			if (ArrayUtils.isEmpty(ruleDynamicObjectArray)) {
				return Collections.emptyMap();
			}
			return Arrays.stream(ruleDynamicObjectArray).collect(Collectors.toMap(ruleDynamicObject -> ruleDynamicObject.getLong("id"), ruleDynamicObject -> ruleDynamicObject));
		});
		// 待后续保存的业务规则DynamicObject 列表
		final List<DynamicObject> ruleDynamicObjectList = new ArrayList<>(16);
		// 待后续保存的业务规则函数模型 列表
		ruleAuditPojo.setFunctionList(new ArrayList<>(16));
		// 模型ID
		final RuleManageRowPojo firstRuleManageRowPojo = ruleManageRowPojoList.get(0);
		// The first row's model serves every row.
		final Long modelIdLong = ObjUtils.getLong(firstRuleManageRowPojo.getModelIdLongString());
		final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		// Period variables of the model, loaded once for all rows.
		final List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class).field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype").whereEqual("fmodelid", modelIdLong).toRowList();
		final int sizeInt = ruleManageRowPojoList.size();
		// Order numbers are set from list position, including skipped read-only rows.
		for(int i = 0; i < sizeInt; i++){
			final RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
			// 只读规则不处理
			if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
				continue;
			}
			// 设置规则排序号
			ruleManageRowPojo.setOrderNumberInteger(i + 1);
			// 业务模型ID
			final Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
			
			
			// 规则ID
			final Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
			// 业务规则DynamicObject，已存在则沿用，否则新建
			DynamicObject ruleDynamicObject = ruleDynamicObjectMap.get(ruleIdLong);
			// Only new rules pass through getRuleDynamicObj; existing rows keep their stored
			// creation and modifier fields.
			if (ruleDynamicObject == null) {
				ruleDynamicObject = RuleUtils.getRuleDynamicObj(ruleDynamicObject, ruleIdLong, modelIdLong);
			}
			// 收集业务规则DynamicObject
			ruleDynamicObjectList.add(ruleDynamicObject);
			// 规则编码
			ruleDynamicObject.set("number", ruleManageRowPojo.getNumberString());
			
			// 业务场景保存value
			ruleDynamicObject.set("bizctrlrange", businessModelIdLong);
			// Names over 50 characters fail here even though checkAndReorganize allows up to 100.
			if(StringUtils.isBlank(ruleManageRowPojo.getNameString()) || ruleManageRowPojo.getNameString().length() > 50){
				throw new KDBizException(ResManager.loadResFormat("第%1规则的名称不可为空或大于50个字符","RuleErrorInfo_61","epm-eb-formplugin",ruleManageRowPojo.getOrderNumberInteger()));
			}
			// 规则名称
			ruleDynamicObject.set("name", ruleManageRowPojo.getNameString());
			// 规则说明
			ruleDynamicObject.set("description", ruleManageRowPojo.getNoteString());
			
			// 状态
			ruleDynamicObject.set("status", ruleManageRowPojo.getEnableBoolean());
			
			// 执行范围
			ruleDynamicObject.set("executerange", ruleManageRowPojo.getExecuterangeString());
			
			// 主维度
			final Dimension mainDimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
			// The main dimension must exist, since its id is stored.
			ruleDynamicObject.set("maindimension", mainDimension.getId());
			// 数据集ID
			ruleDynamicObject.set("bizmodels", ObjUtils.getString(getDatesetIdLong(modelIdLong, ruleManageRowPojo)));
			
			// 规则批次
			ruleDynamicObject.set("rulebatch", ObjUtils.getLong(ruleManageRowPojo.getRuleBatchIdString()));
			
			// 规则范围列表
			final List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
			
			// 视图编码：视图ID
			final Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
			
			// 保存规则范围
			final List<FormulaCondition> formulaConditionList = new ArrayList<>(ruleRangePojoList.size());
			
			// Each scope dimension becomes a FormulaCondition; dimensions without members are not
			// stored.
			ruleRangePojoList.forEach(ruleRangePojo -> {
				// 维度信息
				final Dimension dimension = modelCacheHelper.getDimension(ruleRangePojo.getNumberString());
				final FormulaCondition formulaCondition = new FormulaCondition();
				formulaCondition.setDimension(dimension.getId());
				formulaCondition.setDimensionNumber(dimension.getNumber());
				formulaCondition.setDimShortNumber(dimension.getShortNumber());
				// 规则范围成员列表
				final List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
				if (CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
					final List<MemberCondition> memberConditionList = new ArrayList<>();
					ruleRangMemberPojoList.forEach(ruleRangMemberPojo -> {
						final MemberCondition memberCondition = new MemberCondition();
						// Property entries store "property!value" as long number and are flagged
						// as properties.
						if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
							// 属性，设置规则范围
							final RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
							
							memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
							memberCondition.setName(ruleRangMemberPojo.getNameString());
							memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
							memberCondition.setLongnumber(propRuleRangMemberPojo.getNumberString() + "!" + memberCondition.getNumber());
							memberCondition.setProp(true);
						} else if (Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())) {
							memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
							memberCondition.setName(ruleRangMemberPojo.getNameString());
							memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
							memberCondition.setLongnumber(ruleRangMemberPojo.getNumberString() + "!" + memberCondition.getNumber());
						} else{
							// Plain members must exist in the view; their view id is kept.
							final Member member = modelCacheHelper.getMember(ruleRangePojo.getNumberString(), viewMap.get(ruleRangePojo.getNumberString()), ruleRangMemberPojo.getNumberString());
							memberCondition.setId(member.getId());
							memberCondition.setName(member.getName());
							memberCondition.setNumber(member.getNumber());
							memberCondition.setLongnumber(member.getLongNumber());
							// 视图ID
							memberCondition.setViewIdLong(ObjUtils.getLong(ruleRangMemberPojo.getViewIdString()));
						}
						// 范围
						memberCondition.setRange(ruleRangMemberPojo.getScopeString());
						memberConditionList.add(memberCondition);
					});
					formulaCondition.setMemberList(memberConditionList);
					formulaConditionList.add(formulaCondition);
				}
			});
			// 保存 规则范围
			ruleDynamicObject.set("usescope", JsonUtils.getJsonString(formulaConditionList));
			
			final List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			// 规则表达式（用于保存数据库用的存储数据）
			final StringBuilder formulaStringBuilder = new StringBuilder();
			// 用于解析的公式表达式
			final StringBuilder formulaStringBuilderForParse = new StringBuilder();
			// 变量维度偏移
			final Map<String, Long> periodOffset = new HashMap<>(16);
			// 范围内维度成员
			final Map<String, FormulaMemberPojo> formulaMemberPojos = new LinkedHashMap<>(16);
			// 函数集合，key为函数的key值
			final Map<String, IRuleFunction> functionMap = new HashMap<>(16);
			// Builds the stored formula, the parse formula, period offsets, formula members and
			// functions in one pass.
			for(final FormulaPojo formulaPojo:ruleManageRowPojo.getFormulaPojoList()){
				// 公式项类型 【member、text、logic、function、other】
				final String typeString = formulaPojo.getTypeString();
				if("member".equals(typeString)){
					// 是成员的话
					// 生成公式项的id
					formulaPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
					formulaPojo.setKeyString(StrUtils.format("formult`{}", formulaPojo.getIdString()));
					final FormulaMemberPojo memberPojo = new FormulaMemberPojo();
					memberPojo.setMemberKey(formulaPojo.getKeyString());
					memberPojo.setMainDimMemberId(Convert.toLong(formulaPojo.getMainMemberIdString()));
					final List<DimMemberPojo> dimMemberPojoList = new ArrayList<>(16);
					memberPojo.setRefDimMembers(dimMemberPojoList);
					
					// The main member must exist in the view; an account member also records its
					// dataset number.
					LambdaUtils.run(()->{
						// 公式项对应的 维度
						final Dimension dimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
						// 查找对应的成员
						final Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), viewMap.get(ruleManageRowPojo.getDimensionNumberString()), formulaPojo.getNumberString());
						if(member == null){
							// 主维度成员在范围内不存在，规则不应该往下走执行
							throw new KDBizException(ResManager.loadResFormat("%1规则中ID为‘%2’的维度成员不存在","RuleBatchModifyPlugin_4","epm-eb-formplugin",ruleManageRowPojo.getNumberString(),memberPojo.getMainDimMemberId()));
						}
						String dataModelNumber = null;
						if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
							DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(member.getDatasetId());
							dataModelNumber = dynamicObject.getString("number");
						}
						dimMemberPojoList.add(new DimMemberPojo(
								member.getId(),
								member.getNumber(),
								member.getLongNumber(),
								member.getName(),
								ruleManageRowPojo.getDimensionNumberString(),
								dimension.getShortNumber(),
								dataModelNumber));
					});
					formulaMemberPojos.put(formulaPojo.getKeyString(), memberPojo);
					
					// 公式项的其他维度
					final List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
					if(CollectionUtils.isNotEmpty(notMainMemberList)){
						for(final FormulaMembPojo formulaMembPojo : notMainMemberList){
							// Budget-period variables take the variable's id; those not of the
							// year group type also get an offset entry under the item key.
							if (SysDimensionEnum.BudgetPeriod.getNumber().equals(formulaMembPojo.getDimNumber()) && formulaMembPojo.isVariable()) {
								// 说明是变量
								LambdaUtils.run(()->{
									// 查找对应的维度
									final Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
									if (dimension == null){
										return;
									}
									// 查找变量维度对应的变量维度元数据
									final EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(formulaMembPojo.getNumberString()));
									if (ebPeriodvariable == null){
										return;
									}
									formulaMembPojo.setMemberIdString(ObjUtils.getString(ebPeriodvariable.getIdLong()));
									if (EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())){
										return;
									}
									periodOffset.put(formulaPojo.getKeyString(), ebPeriodvariable.getIdLong());
								});
							} else {
								// Other non-main members must be set and exist in the view.
								LambdaUtils.run(()->{
									// 查找对应的维度
									final Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
									if(StringUtils.isBlank(formulaMembPojo.getNumberString())){
										throw new KDBizException(ResManager.loadResFormat("%1规则中公式项‘%2’成员范围‘%3’维度中维度成员不存在，请重新选择","RuleBatchModifyPlugin_5","epm-eb-formplugin",ruleManageRowPojo.getNumberString(),formulaPojo.getValueString(),dimension.getName()));
									}
									// 查找对应的成员
									final Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), viewMap.get(formulaMembPojo.getDimNumber()), formulaMembPojo.getNumberString());
									if(member == null){
										// 公式项成员范围中维度成员不存在，请重新选择
										throw new KDBizException(ResManager.loadResFormat("%1规则中公式项‘%2’成员范围‘%3’维度中编码为‘%4’的维度成员不存在，请重新选择","RuleBatchModifyPlugin_3","epm-eb-formplugin",ruleManageRowPojo.getNumberString(),formulaPojo.getValueString(),dimension.getName(),formulaMembPojo.getNumberString()));
									}
									String dataModelNumber = null;
									if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
										DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(member.getDatasetId());
										dataModelNumber = dynamicObject.getString("number");
									}
									dimMemberPojoList.add(new DimMemberPojo(
											member.getId(),
											member.getNumber(),
											member.getLongNumber(),
											member.getName(),
											formulaMembPojo.getDimNumber(),
											dimension.getShortNumber(),
											dataModelNumber));
									});
							}
						}
					}
					
					// 以公式项key作为成员引用
					formulaStringBuilder.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
					formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
				}else if("text".equals(typeString)){
					// 公式项类型为'text'
					formulaStringBuilder.append(formulaPojo.getValueString());
					formulaStringBuilderForParse.append(formulaPojo.getValueString());
				}else if("logic".equals(typeString)){
					// 公式项类型为'logic'
					formulaStringBuilder.append(formulaPojo.getValueString());
					formulaStringBuilderForParse.append(formulaPojo.getValueString());
				}else if("function".equals(typeString)){
					// 将前端传入的数据转换为 业务规则函数模型就可
					final IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
					ruleFunction.setBizRuleId(ruleIdLong);
					functionMap.put(ruleFunction.getFunctionKey(), ruleFunction);
					if (formulaPojo.isNewFun()) {
						formulaStringBuilderForParse.append(ruleFunction.genNewFunParseStr());
					} else {
						formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
					}
					formulaStringBuilder.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));

					
				}else if("other".equals(typeString)){
					formulaStringBuilder.append(formulaPojo.getValueString());
					formulaStringBuilderForParse.append(formulaPojo.getValueString());
				}
			}
			
			final String canParseFormula = formulaStringBuilderForParse.toString();

			// Items by key; two items with one key make toMap throw.
			final Map<String, FormulaPojo> formulaPojoMap = formulaPojoList.stream().filter(filter -> StringUtils.isNotBlank(filter.getKeyString())).collect(Collectors.toMap(FormulaPojo::getKeyString, v -> v));
			// An empty parse formula is refused.
			if(StringUtils.isBlank(canParseFormula)){
				throw new KDBizException(ResManager.loadKDString("您所输入的公式有错误。","RuleManagePlugin2_98","epm-eb-formplugin",new Object[]{}));
			}

			final Long datasetIdLong = getLeftDataSetIdLong(ruleManageRowPojo);
			// Returns keys of items the formula depends on; they are flagged for the formula rows.
			Set<String> dependFormulaPojoKeyStringSet = RuleSaveUtils.checkFormulaFormat(i, ruleManageRowPojo, modelIdLong, ruleManageRowPojo.getDimensionNumberString(), datasetIdLong, canParseFormula, formulaPojoMap, functionMap);
			for (FormulaPojo formulaPojo : formulaPojoList) {
				if (dependFormulaPojoKeyStringSet.contains(formulaPojo.getKeyString())) {
					formulaPojo.setNeedDependBoolean(true);
				}
			}
			
			// 公式表达式
			ruleDynamicObject.set("formulastring", formulaStringBuilder.toString());
			// 用于解析的公式表达式
			ruleDynamicObject.set("formulastringforparse", canParseFormula);
			// 计算公式展示
			ruleDynamicObject.set("formulashow", getFormulaShowString(formulaPojoList));
			ruleDynamicObject.set("periodoffset", JsonUtils.getJsonString(periodOffset));
			
			// 启用的科目维度规则校验规则范围与公式范围是否一致
			if (Boolean.TRUE.equals(ruleManageRowPojo.getEnableBoolean())) {
				if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
					checkLeftRightAccountDimRange(new ArrayList<>(formulaMemberPojos.values()), formulaConditionList, modelCacheHelper, ruleManageRowPojo);
				}
				// Conditions of enabled rules are kept by rule id.
				ruleAuditPojo.getAllFormulaConditionMap().put(ruleIdLong, formulaConditionList);
			}

			// The row's functions are added for saving.
			ruleAuditPojo.getFunctionList().addAll(functionMap.values());
		}
		return ruleDynamicObjectList;
	}


    /**
     * 公式→公式成员
     *
     * @param ruleAuditPojo 公式
     */
    public static List<DynamicObject> getFormulaMemberDynamicObjectList(RuleAuditPojo ruleAuditPojo) {
        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
        // An empty list for no rows.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return new ArrayList<>();
        }
        List<DynamicObject> formulaMemberDynamicObjectList = new ArrayList<>(16);
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                continue;
            }
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());

            IModelCacheHelper modelCacheHelper =
                    ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            for (int i = 0; i < formulaPojoList.size(); i++) {
                FormulaPojo formulaPojo = formulaPojoList.get(i);
                // One formula row per member item.
                if ("member".equals(formulaPojo.getTypeString())) {
                    DynamicObject bizruleformulaaccDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizrulesetacc");
                    formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
                    bizruleformulaaccDynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
                    bizruleformulaaccDynamicObject.set("memberkey", formulaPojo.getKeyString());
                    bizruleformulaaccDynamicObject.set("ruleid", ruleIdLong);
                    bizruleformulaaccDynamicObject.set("memberid", ObjUtils.getLong(formulaPojo.getMainMemberIdString()));

                    // isleft is '1' for the left item, '0' for items the formula depends on and
                    // '2' for the rest.
                    if (i == 0) {
                        bizruleformulaaccDynamicObject.set("isleft", '1');
                    } else {
                        if (Boolean.TRUE.equals(formulaPojo.getNeedDependBoolean())) {
                            bizruleformulaaccDynamicObject.set("isleft", '0');

                        } else {
                            bizruleformulaaccDynamicObject.set("isleft", '2');
                        }
                    }

                    Map<String, Long> viewMap =
                            modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
                    // 主成员转为公式成员列表
                    List<FormulaMemberDto> formulaMemberDtoList = LambdaUtils.get(() -> {
                        // 取主维度成员
                        Member mainMember = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(),
                                viewMap.get(ruleManageRowPojo.getDimensionNumberString()), formulaPojo.getNumberString());
                        return getFormulaMemberDtoList(Lists.newArrayList(mainMember).toArray(new Member[0]));
                    });
                    List<FormulaMembPojo> notMainMemberIdStringList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isNotEmpty(notMainMemberIdStringList)) {
                        for (FormulaMembPojo formulaMembPojo : notMainMemberIdStringList) {
                            if (!formulaMembPojo.isVariable()) {
                                Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(),
                                        viewMap.get(formulaMembPojo.getDimNumber()), formulaMembPojo.getNumberString());
                                formulaMemberDtoList.add(memberToFormulaMemberDto(member));
                            } else {
                                // Variables are stored as flagged DTOs; a blank name is filled
                                // from a member with that number.
                                FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
                                formulaMemberDto.setVariable(true);
                                formulaMemberDto.setDimNumber(formulaMembPojo.getDimNumber());
                                formulaMemberDto.setId(ObjUtils.getLong(formulaMembPojo.getMemberIdString()));
                                formulaMemberDto.setNumber(formulaMembPojo.getNumberString());
                                formulaMemberDto.setName(formulaMembPojo.getNameString());
                                if (StringUtils.isBlank(formulaMemberDto.getName())) {
                                    Member member = modelCacheHelper.getMember(formulaMemberDto.getDimNumber(),
                                            viewMap.get(formulaMemberDto.getDimNumber()), formulaMemberDto.getNumber());
                                    if (member != null) {
                                        formulaMemberDto.setName(member.getName());
                                    }
                                }
                                formulaMemberDtoList.add(formulaMemberDto);
                            }
                        }
                    }
                    // 公式成员维度成员
                    bizruleformulaaccDynamicObject.set("dimenstionjsonfix", SerializationUtils.toJsonString(formulaMemberDtoList));
                }
            }
        }
        return formulaMemberDynamicObjectList;
    }

    /**
     * 校验并重新梳理
     */
    public static void checkAndReorganize(OpenRulePojo openRulePojo, ModelPojo pojo) {

        // First pass: same model and business model, and property entries expanded to members.
        LambdaUtils.run(() -> {
            List<RuleManageRowPojo> ruleManageRowPojoList = pojo.getRuleManageRowPojoList();
            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                return;
            }

            LambdaUtils.run(() -> {
                // One row cannot conflict with itself.
                if (ruleManageRowPojoList.size() == 1) {
                    return;
                }
                RuleManageRowPojo firstRuleManageRowPojo = ruleManageRowPojoList.get(0);
                List<RuleManageRowPojo> notSameModelOrBizctrlrangeRuleManageRowPojoList = ruleManageRowPojoList.stream().filter(item -> {
                    return !item.getModelIdLongString().equals(firstRuleManageRowPojo.getModelIdLongString()) || !item.getBusinessModelIdLongString().equals(firstRuleManageRowPojo.getBusinessModelIdLongString());
                }).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(notSameModelOrBizctrlrangeRuleManageRowPojoList)) {
                    return;
                }
                throw new KDBizException(ResManager.loadKDString("规则应来自同一体系的同一业务模型", "RuleManagePlugin2_118", "epm-eb-formplugin"));
            });
            for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {

                List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                    continue;
                }

                Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());

                for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {

                    List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                    if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                        continue;
                    }

                    for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                        if (!Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
                            continue;
                        }
                        RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                        // Members holding the property value, limited to those in the business
                        // model view.
                        List<Member> memberList = MemberPropCache.getMembersByPropValues(modelIdLong, ruleRangePojo.getNumberString(), propRuleRangMemberPojo.getNumberString(), ruleRangMemberPojo.getNumberString());
                        if (CollectionUtils.isEmpty(memberList)) {
                            continue;
                        }
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
                        Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleRangePojo.getNumberString());
                        Set<String> memberNumberStringSet = modelCacheHelper.getMembers(viewIdLong, ruleRangePojo.getNumberString()).stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                        if (CollectionUtils.isEmpty(memberNumberStringSet)) {
                            continue;
                        }
                        memberList = memberList.stream().filter(item -> memberNumberStringSet.contains(item.getNumber())).collect(Collectors.toList());
                        if (CollectionUtils.isEmpty(memberList)) {
                            continue;
                        }

                        List<RuleRangMemberPojo> propValueRuleRangMemberPojoList = memberList.stream().map(member -> {
                            RuleRangMemberPojo propValueRuleRangMemberPojo = new RuleRangMemberPojo();
                            propValueRuleRangMemberPojo.setNumberString(member.getNumber());
                            propValueRuleRangMemberPojo.setNameString(member.getName());
                            propValueRuleRangMemberPojo.setLeafBoolean(member.isLeaf());
                            return propValueRuleRangMemberPojo;
                        }).collect(Collectors.toList());

                        // The expanded members are stored on the entry for later saves and checks.
                        ruleRangMemberPojo.setPropValueRuleRangMemberPojoList(propValueRuleRangMemberPojoList);
                    }

                }

            }

        });


        // The ignore flag skips validation; checkRange still runs below.
        if (openRulePojo != null && Boolean.TRUE.equals(openRulePojo.getIgnoreCheckResultBoolean())) {
            return;
        } else {
            List<RuleManageRowPojo> ruleManageRowPojoList = pojo.getRuleManageRowPojoList();
            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                throw new KDBizException(ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
            }
            for (int index = 0; index < ruleManageRowPojoList.size(); index++) {
                RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(index);

                if (StringUtils.isBlank(ruleManageRowPojo.getNumberString())) {
                    // A blank number becomes empty so string checks below do not fail on null.
                    ruleManageRowPojo.setNumberString("");
                }

                if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                    ruleManageRowPojo.setOrderNumberInteger(index + 1);
                }

                // Name is required, names up to 100 and notes up to 300 characters.
                AssertUtils.isBlank(ruleManageRowPojo.getNameString(), ResManager.loadResFormat("第%1行规则名称不可为空", "RuleErrorInfo_29", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));

                AssertUtils.maxLength(ResManager.loadResFormat("第%1行规则名称", "RuleErrorInfo_50", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()), 100, ruleManageRowPojo.getNameString());

                AssertUtils.maxLength(ResManager.loadResFormat("第%1行规则注释", "RuleErrorInfo_51", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()), 300, ruleManageRowPojo.getNoteString());

                List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围未设置任何维度成员，请选择", "RuleErrorInfo_58", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                }

                Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
                LeafFeature leafFeature = LeafFeature.of(ruleManageRowPojo.getExecuterangeString());

                // Property entries are reorganized before empty ranges are removed.
                RuleJsUtils.reorganizePropValueRuleRangMemberPojoList(ruleRangePojoList, ruleManageRowPojo);

                // Ranges without members are dropped; none left is an error.
                ruleRangePojoList = ruleRangePojoList.stream().filter(ruleRangePojo -> ruleRangePojo != null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围未设置任何维度成员，请选择", "RuleErrorInfo_58", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                }
                ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);

                // Metric must be set in the scope unless it is the main dimension.
                if (!SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                    LambdaUtils.run(() -> {
                        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
                        if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘度量’未选择成员，请选择", "RuleErrorInfo_56", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                        }
                    });
                }

                // Account must be set unless main, and its members must share one dataset.
                if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                    LambdaUtils.run(() -> {
                        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                        if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’未选择成员，请选择", "RuleErrorInfo_59", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                        }
                        // 科目成员范围中的所有成员来自一个数据集
                        Set<Long> dataSetIdLongSet = ruleRangePojo.getRuleRangMemberPojoList().stream().map(item -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), item.getNumberString()).getDatasetId()).collect(Collectors.toSet());
                        if (dataSetIdLongSet.size() != 1) {
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’的所有成员需要同属于一个数据集，请检查", "RuleErrorInfo_60", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                        }
                    });

                }

                List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                if (CollectionUtils.isEmpty(formulaPojoList)) {
                    throw new KDBizException(ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
                }
                // Null items and blank text items are dropped.
                formulaPojoList = formulaPojoList.stream().filter(item -> {
                    if (item == null) {
                        return false;
                    }
                    if ("text".equals(item.getTypeString()) && StringUtils.isBlank(item.getValueString())) {
                        return false;
                    }
                    return true;
                }).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(formulaPojoList)) {
                    throw new KDBizException(ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
                }
                ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
                FormulaPojo firstFormulaPojo = formulaPojoList.get(0);
                if (!"member".equals(firstFormulaPojo.getTypeString())) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查", "RuleErrorInfo_39", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                }
                String numberString = ruleManageRowPojo.getNumberString();
                // The number up to its last colon must end with the base; "M:D:m1:15" gives
                // "M:D:m1:", ending with "D:m1:". A blank number fails.
                if (!numberString.substring(0, numberString.lastIndexOf(":") + 1).endsWith(getBaseNumberWithoutModelNumberString(ruleManageRowPojo, firstFormulaPojo))) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则的左等式不允许修改", "RuleErrorInfo_61", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                }

                Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));

                // The left member must exist in the view.
                Member leftMember = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), viewMap.get(ruleManageRowPojo.getDimensionNumberString()), firstFormulaPojo.getNumberString());
                if (leftMember == null) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查", "RuleErrorInfo_39", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                }

                boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString());
                // The left account member: the left member when account is main, else the scope's
                // first account member.
                Long leftAccountMemberIdLong = LambdaUtils.get(() -> {
                    if (accountDimensionBoolean) {
                        return leftMember.getId();
                    } else {
                        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                        return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), ruleRangePojo.getRuleRangMemberPojoList().get(0).getNumberString()).getId();
                    }
                });

                // Each right member item's non-main dimensions must belong to its account member's
                // dataset.
                for (int formulaIndex = 1; formulaIndex < formulaPojoList.size(); formulaIndex++) {
                    FormulaPojo rightFormulaPojo = formulaPojoList.get(formulaIndex);
                    if ("member".equals(rightFormulaPojo.getTypeString())) {
                        List<FormulaMembPojo> notMainMemberList = rightFormulaPojo.getNotMainMemberList();
                        if (CollectionUtils.isEmpty(notMainMemberList)) {
                            continue;
                        }

                        Member rightMember = LambdaUtils.get(() -> {
                            if (accountDimensionBoolean) {
                                return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), rightFormulaPojo.getNumberString());
                            } else {
                                if (CollectionUtils.isEmpty(notMainMemberList)) {
                                    return null;
                                }
                                FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(notMainMemberList, item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                                if (formulaMembPojo == null) {
                                    return null;
                                }
                                return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), formulaMembPojo.getNumberString());
                            }
                        });

                        // Items without their own account member use the left account.
                        long rightAccountMemberIdLong = leftAccountMemberIdLong;
                        if (rightMember != null) {
                            rightAccountMemberIdLong = rightMember.getId();
                        }
                        List<kd.epm.eb.common.model.Dimension> rightDimensionList = DatasetServiceHelper.getInstance().listDimensionByAccountId(rightAccountMemberIdLong, modelIdLong);
                        Set<String> dimensionNumberStringSet = rightDimensionList.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());

                        for (FormulaMembPojo rightNotMainFormulaMembPojo : notMainMemberList) {
                            if (SysDimensionEnum.Account.getNumber().equals(rightNotMainFormulaMembPojo.getDimNumber())) {
                                continue;
                            }
                            if (dimensionNumberStringSet.contains(rightNotMainFormulaMembPojo.getDimNumber())) {
                                continue;
                            }
                            String rightFormulaPojoString = StrUtils.format("{}({})", rightFormulaPojo.getValueString(), rightFormulaPojo.getNumberString());
                            String rightNotMainFormulaMembPojoString = StrUtils.format("{}({})", LambdaUtils.get(() -> {
                                Dimension dimension = modelCacheHelper.getDimension(rightNotMainFormulaMembPojo.getDimNumber());
                                if (dimension == null) {
                                    return "";
                                }
                                return dimension.getName();
                            }), rightNotMainFormulaMembPojo.getDimNumber());
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则%2成员范围中的“%3”维度在当前数据集中不存在，请检查", "RuleErrorInfo_40", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), rightFormulaPojoString, rightNotMainFormulaMembPojoString));
                        }
                    }
                }

                // 规则整体维度的聚合校验
                if (SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                    // An aggregated metric on the left needs LEAF.
                    if (leftMember.hasAgg() && LeafFeature.LEAF != leafFeature) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式为聚合类型，适用成员类型只能为仅明细", "RuleErrorInfo_41", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                } else {
                    // 规则适用范围度量维聚合校验
                    LambdaUtils.run(() -> {
                        // An aggregated metric in the scope also needs LEAF.
                        RuleRangePojo metricRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
                        if (metricRuleRangePojo == null) {
                            return;
                        }
                        Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), viewMap.get(SysDimensionEnum.Metric.getNumber()), metricRuleRangePojo.getRuleRangMemberPojoList().get(0).getNumberString());
                        if (metricMember.hasAgg() && LeafFeature.LEAF != leafFeature) {
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中度量的成员为聚合类型，适用成员类型只能为仅明细", "RuleErrorInfo_42", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                        }
                    });
                }

                // 规则范围中完备性校验
                List<kd.epm.eb.common.model.Dimension> leftDimensionList = DatasetServiceHelper.getInstance().listDimensionByAccountId(leftAccountMemberIdLong, modelIdLong);
                Set<String> dimensionNumberStringSet = leftDimensionList.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());

                for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                    if (SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())) {
                        continue;
                    }
                    if (dimensionNumberStringSet.contains(ruleRangePojo.getNumberString())) {
                        continue;
                    }
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中的“%2”维度在当前数据集中不存在，请检查", "RuleErrorInfo_43", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), ruleRangePojo.getNameString()));
                }

                if (LeafFeature.NOTLEAF == leafFeature) {
                    // NOTLEAF needs a non-leaf member when every dimension is ranged and the left
                    // member is a leaf.
                    if (ruleRangePojoList.size() == leftDimensionList.size() && leftMember.isLeaf() && !RuleJsUtils.getIncludeNotLeafMemberBoolean2(ruleManageRowPojo)) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅非明细”，左等式或适用范围成员中必须包含非明细成员", "RuleErrorInfo_44", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                } else {
                    if (LeafFeature.LEAF == leafFeature) {
                        // LEAF needs a leaf left member, and the range members are then adjusted.
                        if (!leftMember.isLeaf()) {
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅明细”时左等式只能为明细成员", "RuleErrorInfo_45", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                        }
                        RuleJsUtils.includeLeafMemberBoolean(ruleManageRowPojo);
                        RuleJsUtils.reorganizePropValueRuleRangMemberPojoList(ruleRangePojoList, leafFeature, ruleManageRowPojo);
                    }
                }


            }

            // 成员范围校验
            RuleJsUtils.checkScopeOfMember(pojo);

        }

        // 规则整体维度的完备性校验
        DynamicAlertPojo dynamicAlertPojo = checkRange(pojo);

        // 如果有错误，就抛出异常
        LambdaUtils.run(() -> {
            // No alert means nothing to throw.
            if (dynamicAlertPojo == null) {
                return;
            }
            // The ignore flag suppresses the alert.
            if (openRulePojo != null && BooleanUtils.isTrue(openRulePojo.getIgnoreCheckResultBoolean())) {
                return;
            }
            throw new DynamicAlertException(dynamicAlertPojo);
        });

    }

    public static String formatNameAndNum(String name, String number) {
        StringBuilder builder = new StringBuilder();
        // ("Sales","S01") gives "Sales(S01)", (null,"S01") gives "(S01)", both null give null.
        if (name != null) {
            builder.append(name);
        }
        if (number != null) {
            builder.append('(').append(number).append(')');
        }
        if (builder.length() == 0) {
            return null;
        }
        return builder.toString();
    }

    public static void setExecuterangePojoList(ModelPojo modelPojo) {
        if (modelPojo == null) {
            return;
        }
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            // Options come from RuleJsUtils and the current value is corrected.
            ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getExecuterangePojoList(ruleManageRowPojo));
            ruleManageRowPojo.setExecuterangeString(defaultExecuterangeString(ruleManageRowPojo));
        }
    }

    public static Map<String, ExecuterangePojo> getExecuterangePojoMap() {
        // ALL, LEAF and NOTLEAF in that order, none disabled.
        Map<String, ExecuterangePojo> executerangePojoMap = new LinkedHashMap<>(3);
        {
            ExecuterangePojo allExecuterangePojo = new ExecuterangePojo();
            allExecuterangePojo.setValueString(LeafFeature.ALL.name());
            allExecuterangePojo.setDisabledBoolean(false);
            executerangePojoMap.put(allExecuterangePojo.getValueString(), allExecuterangePojo);
        }
        {
            ExecuterangePojo leafExecuterangePojo = new ExecuterangePojo();
            leafExecuterangePojo.setValueString(LeafFeature.LEAF.name());
            leafExecuterangePojo.setDisabledBoolean(false);
            executerangePojoMap.put(leafExecuterangePojo.getValueString(), leafExecuterangePojo);
        }
        {
            ExecuterangePojo noleafExecuterangePojo = new ExecuterangePojo();
            noleafExecuterangePojo.setValueString(LeafFeature.NOTLEAF.name());
            noleafExecuterangePojo.setDisabledBoolean(false);
            executerangePojoMap.put(noleafExecuterangePojo.getValueString(), noleafExecuterangePojo);
        }
        return executerangePojoMap;
    }

    public static String defaultExecuterangeString(RuleManageRowPojo ruleManageRowPojo) {
        if (ruleManageRowPojo == null) {
            return null;
        }
        List<ExecuterangePojo> executerangePojoList = ruleManageRowPojo.getExecuterangePojoList();
        if (CollectionUtils.isEmpty(executerangePojoList)) {
            return null;
        }
        // Enabled options by value, keeping order.
        Map<String, ExecuterangePojo> executerangePojoMap = executerangePojoList.stream().filter(executerangePojo -> !Boolean.TRUE.equals(executerangePojo.getDisabledBoolean())).collect(Collectors.toMap(ExecuterangePojo::getValueString, executerangePojo -> executerangePojo, (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        // A current value that is enabled is kept.
        if (executerangePojoMap.containsKey(ruleManageRowPojo.getExecuterangeString())) {
            return ruleManageRowPojo.getExecuterangeString();
        }
        if (MapUtils.isEmpty(executerangePojoMap)) {
            return null;
        }
        // Otherwise the first enabled option; none gives null.
        return executerangePojoMap.values().iterator().next().getValueString();
    }

    public static List<ExecuterangePojo> getExecuterangePojoList() {
        return new ArrayList<>(getExecuterangePojoMap().values());
    }

    public static Map<String, Object> getParamMap(ShowTypeEnum showTypeEnum) {
        // zh_CN comes from resources; en_US is set for the four listed types only.
        Map<String, Object> paramMap = new HashMap<>(1);
        Map<String, Object> languageMap = new HashMap<>(5);
        languageMap.put("zh_CN", ResManager.loadResFormat("显示%1", "RuleManagePlugin2_90", "epm-eb-formplugin", new Object[]{showTypeEnum.getName()}));
        if (ShowTypeEnum.NAME == showTypeEnum) {
            languageMap.put("en_US", "Display Name");
        } else if (ShowTypeEnum.NUMBER == showTypeEnum) {
            languageMap.put("en_US", "Display Code");
        } else if (ShowTypeEnum.NUMNAME == showTypeEnum) {
            languageMap.put("en_US", "Display Code Name");
        } else if (ShowTypeEnum.ALL == showTypeEnum) {
            languageMap.put("en_US", "Display All");
        }
        paramMap.put("text", languageMap);
        return paramMap;
    }

    public static void openPropDynamicEntryEntity(IFormView formView, CustomEventArgs customEventArgs) {
        // Reads the row, the property entry and the scope entry from the event JSON.
        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        RuleRangMemberPojo ruleRangMemberPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangMemberPojo.class)), RuleRangMemberPojo.class);
        RuleRangePojo ruleRangePojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangePojo.class)), RuleRangePojo.class);
        RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
        // Members with the property value, limited to the business model view.
        List<Member> memberList = MemberPropCache.getMembersByPropValues(modelIdLong, ruleRangePojo.getNumberString(), propRuleRangMemberPojo.getNumberString(), ruleRangMemberPojo.getNumberString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleRangePojo.getNumberString());
        Set<String> memberNumberStringSet = modelCacheHelper.getMembers(viewIdLong, ruleRangePojo.getNumberString()).stream().map(item -> item.getNumber()).collect(Collectors.toSet());
        memberList = memberList.stream().filter(item -> memberNumberStringSet.contains(item.getNumber())).collect(Collectors.toList());

        List<String> pageTitleStringList = new ArrayList<>(16);
        // Title "(scope-property-value)" followed by a label.
        pageTitleStringList.add("(");
        pageTitleStringList.add(ruleRangePojo.getNameString());
        pageTitleStringList.add("-");
        pageTitleStringList.add(propRuleRangMemberPojo.getNameString());
        pageTitleStringList.add("-");
        pageTitleStringList.add(ruleRangMemberPojo.getNameString());
        pageTitleStringList.add(")");
        // No members shows a tip instead of a table.
        if (CollectionUtils.isEmpty(memberList)) {
            pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员为空", "RuleManagePlugin3_5", "epm-eb-formplugin"));
            formView.showTipNotification(String.join("", pageTitleStringList));
            return;
        }
        DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
        pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员", "RuleManagePlugin3_4", "epm-eb-formplugin"));
        dynamicEntryEntityPojo.setPageTitleString(String.join("", pageTitleStringList));
        // Two columns, number and name.
        Map<String, String> headerMap = new LinkedHashMap<>(16);
        headerMap.put("number", ResManager.loadKDString("编码", "DimensionCombinationPlugin_3", "epm-eb-formplugin"));
        headerMap.put("name", ResManager.loadKDString("名称", "DimensionCombinationPlugin_4", "epm-eb-formplugin"));
        dynamicEntryEntityPojo.setHeaderMap(headerMap);

        List<Map<String, String>> rowMapList = new ArrayList<>(16);
        dynamicEntryEntityPojo.setRowMapList(rowMapList);
        for (Member member : memberList) {
            Map<String, String> rowMap = new LinkedHashMap<>(2);
            rowMap.put("number", member.getNumber());
            rowMap.put("name", member.getName());
            rowMapList.add(rowMap);
        }
        // Only a close button.
        dynamicEntryEntityPojo.setOnlyCloseButtonBoolean(true);
        DynamicEntryEntityUtils.openDynamicEntryEntity(formView, dynamicEntryEntityPojo, null);
    }

    /**
     * 选择模糊匹配后 将路线移动到 模糊匹配上
     */
    public static void selectFuzzyMatchingMember(CustomControl customControl, CustomEventArgs customEventArgs) {
        String eventArgsString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        // Without a model nothing is sent back.
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        if (modelPojo == null) {
            return;
        }
        try {
            // The fuzzy list is cleared; finally always sends the model back.
            modelPojo.setFuzzyMatchingPojo(null);
            FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = JsonUtils.readValue(jsonNode.get("fuzzyMatchingMemberPojo"), FuzzyMatchingMemberPojo.class);
            if (fuzzyMatchingMemberPojo == null) {
                return;
            }
            RuleManageRowPojo ruleManageRowPojo = getFocusRuleManageRowPojo(modelPojo);
            if (ruleManageRowPojo == null) {
                return;
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }

            //找到路线上 已计算的 和 需要移动的 方法的位置
            String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
            if (StringUtils.isBlank(lastComputeNodeUuidString)) {
                return;
            }
            Integer lastComputeFormulaPojoIndexInteger = null;
            Integer nextNodeFormulaPojoIndexInteger = null;
            String nextNodeUuidString = modelPojo.getNextNodeUuidString();
            // No next node means the end of the list.
            if (StringUtils.isBlank(nextNodeUuidString)) {
                nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
            }

            int formulaPojoListSizeInt = formulaPojoList.size();
            for (int i = 0; i < formulaPojoListSizeInt; i++) {
                FormulaPojo itemFormulaPojo = formulaPojoList.get(i);
                if (StringUtils.isNotBlank(lastComputeNodeUuidString) && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    lastComputeFormulaPojoIndexInteger = i;
                }
                if (StringUtils.isNotBlank(nextNodeUuidString) && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    nextNodeFormulaPojoIndexInteger = i;
                }
            }
            if (lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null) {
                return;
            }
            // Positions out of order are ignored.
            if (lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger) {
                //已计算的方法位置 在 要移动的方法位置 之后
                return;
            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Long viewIdLong = BusinessModelServiceHelper.getInstance().getViewId(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleManageRowPojo.getDimensionNumberString(), modelCacheHelper.getModelobj().getId());
            // The chosen member must exist in the view.
            Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), viewIdLong, fuzzyMatchingMemberPojo.getNumberString());
            FormulaPojo newFormulaPojo = new FormulaPojo();
            newFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            newFormulaPojo.setCallbackMethodNameString("showMembRange");
            newFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
            newFormulaPojo.setValueString(member.getName());
            newFormulaPojo.setNumberString(member.getNumber());
            newFormulaPojo.setTypeString("member");
            List<FormulaPojo> newFormulaPojoList = new ArrayList<>(16);
            // Keeps items up to the last computed one, inserts the member after it and keeps items
            // from the next node; [m, =, "ab"] becomes [m, =, member].
            for (int i = 0; i < formulaPojoList.size(); i++) {
                if (!(i <= lastComputeFormulaPojoIndexInteger || i >= nextNodeFormulaPojoIndexInteger)) {
                    continue;
                }
                if (StringUtils.isBlank(nextNodeUuidString) && i == nextNodeFormulaPojoIndexInteger) {
                    continue;
                }
                newFormulaPojoList.add(formulaPojoList.get(i));
                if (i == lastComputeFormulaPojoIndexInteger) {
                    newFormulaPojoList.add(newFormulaPojo);
                }
            }
            // Blank text items are dropped.
            newFormulaPojoList = newFormulaPojoList.stream().filter(formulaPojo -> {
                if (formulaPojo == null) {
                    return false;
                }
                if ("text".equals(formulaPojo.getTypeString())) {
                    return StringUtils.isNotBlank(formulaPojo.getValueString());
                } else {
                    return true;
                }
            }).collect(Collectors.toList());
            ruleManageRowPojo.setFormulaPojoList(newFormulaPojoList);
        } finally {
            RuleJsUtils.invokeCustom(customControl, "updateModelPojo", modelPojo, null);
        }
    }
    /**
     * 模糊匹配,刷新模糊匹配数据
     */
    public static void fuzzyMatching(CustomControl customControl, CustomEventArgs customEventArgs) {
        // 初始化参数
        String eventArgsString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        if (modelPojo == null) {
            return;
        }
        RuleManageRowPojo ruleManageRowPojo = getFocusRuleManageRowPojo(modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        // 选中框,语法提示以它为基准
        SelectionPojo selectionPojo = modelPojo.getSelectionPojo();
        // The popup needs the selection's height, top and left.
        if (selectionPojo == null
                || selectionPojo.getClientHeightInteger() == null
                || selectionPojo.getActualTopInteger() == null
                || selectionPojo.getActualLeftInteger() == null) {
            return;
        }
        try {
            // 正常或没有匹配到前端都要刷一次模糊匹配数据
            // 默认创建新的uuid字符串,提示
            FuzzyMatchingPojo fuzzyMatchingPojo = new FuzzyMatchingPojo();
            fuzzyMatchingPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            fuzzyMatchingPojo.setShowBoolean(true);
            fuzzyMatchingPojo.setStylePojo(RuleFuzzyMatchingUtils.getStylePojo(selectionPojo));
            modelPojo.setFuzzyMatchingPojo(fuzzyMatchingPojo);
            String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
            if (StringUtils.isBlank(lastComputeNodeUuidString)) {
                return;
            }
            // 公式集合
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }
            String nextNodeUuidString = modelPojo.getNextNodeUuidString();
            Integer lastComputeFormulaPojoIndexInteger = null;
            Integer nextNodeFormulaPojoIndexInteger = null;
            // 如果不存在下一个节点,取到末尾
            if (StringUtils.isBlank(nextNodeUuidString)) {
                nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
            }
            int formulaPojoListSizeInt = formulaPojoList.size();
            for (int i = 0; i < formulaPojoListSizeInt; i++) {
                FormulaPojo itemFormulaPojo = formulaPojoList.get(i);
                if (StringUtils.isNotBlank(lastComputeNodeUuidString)
                        && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    lastComputeFormulaPojoIndexInteger = i;
                }
                if (StringUtils.isNotBlank(nextNodeUuidString)
                        && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    nextNodeFormulaPojoIndexInteger = i;
                }
            }
            // 如果发生问题导致找不到,或找得不对
            if (((lastComputeFormulaPojoIndexInteger == null) || (nextNodeFormulaPojoIndexInteger == null))
                    || (lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger)) {
                return;
            }
            List<FormulaPojo> fuzzyMatchingFormulaPojoList;
            if (StringUtils.isBlank(nextNodeUuidString)) {
                // Items between last computed and next node; for last 1 and next 4, items 2 and 3.
                fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1, formulaPojoList.size());
            } else {
                fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1, nextNodeFormulaPojoIndexInteger);
            }
            if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
                return;
            }
            // Only text items form the search string.
            fuzzyMatchingFormulaPojoList = fuzzyMatchingFormulaPojoList.stream()
                    .filter(formulaPojo -> {
                        if (formulaPojo == null) {
                            return false;
                        }
                        if (!"text".equals(formulaPojo.getTypeString())) {
                            return false;
                        }
                        return StringUtils.isNotBlank(formulaPojo.getValueString());
                    }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
                return;
            }
            String fuzzyMatchingString = fuzzyMatchingFormulaPojoList.stream()
                    .map(FormulaPojo::getValueString)
                    .collect(Collectors.joining(""));
            if (StringUtils.isBlank(fuzzyMatchingString)) {
                return;
            }
            // 获取所有成员
            Long bizModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Long viewIdLong = BusinessModelServiceHelper.getInstance().getViewId(bizModelIdLong, ruleManageRowPojo.getDimensionNumberString(), modelCacheHelper.getModelobj().getId());
            // Members of the main dimension's view.
            List<Member> memberList = modelCacheHelper.getMembers(viewIdLong, ruleManageRowPojo.getDimensionNumberString());
            // 科目还要判断模型过滤
            List<Long> dataSetIdLongList = null;
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            }
            List<Member> matchMemberList = new ArrayList<>(16);
            for (Member member : memberList) {
                // Account members outside the business model's datasets are skipped; number or
                // name must contain the text.
                if (((dataSetIdLongList != null) && (!dataSetIdLongList.contains(member.getDatasetId())))
                        || (!member.getNumber().contains(fuzzyMatchingString) && !member.getName().contains(fuzzyMatchingString))) {
                    continue;
                }
                matchMemberList.add(member);
            }
            // 还得对指标做特殊处理
            if (SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                // Metric matches must have currency, non-monetary or rate data type.
                List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY,
                                MetricDataTypeEnum.NONMONETARY,
                                MetricDataTypeEnum.RATE)
                        .map(MetricDataTypeEnum::getIndex)
                        .collect(Collectors.toList());
                matchMemberList = matchMemberList.stream().filter(member -> {
                    Map<String, String> propertieMap = member.getProperties();
                    return MapUtils.isNotEmpty(propertieMap)
                            && metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"));
                }).collect(Collectors.toList());
            }
            if (CollectionUtils.isEmpty(matchMemberList)) {
                return;
            }
            List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList = new ArrayList<>(10);
            for (Member member : matchMemberList) {
                FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = new FuzzyMatchingMemberPojo();
                fuzzyMatchingMemberPojoList.add(fuzzyMatchingMemberPojo);
                fuzzyMatchingMemberPojo.setNumberString(member.getNumber());
                fuzzyMatchingMemberPojo.setNameString(member.getName());
            }
            // 默认选择第一个
            fuzzyMatchingMemberPojoList.get(0).setDefalutBoolean(true);
            // 赋给模糊匹配数据模型
            fuzzyMatchingPojo.setFuzzyMatchingMemberPojoList(fuzzyMatchingMemberPojoList);
        } finally {
            RuleJsUtils.invokeCustom(customControl, "updateModelPojo", modelPojo, null);
        }
    }
}

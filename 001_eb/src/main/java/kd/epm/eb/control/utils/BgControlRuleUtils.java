/*
 * Finds which budget control rule applies to each control parameter, and builds the Excel template
 * used to import rules. queryControlRule loads the model's rules whose account number lies on any
 * parameter's budget or business account path. It indexes them by organization number and account
 * number, where the organization comes either from a direct allotment or from an organization
 * property value. For each parameter, the two getRule overloads walk the organization path and
 * then the account path from the last segment back to the first. They prefer rules that match more
 * user-defined dimensions, and fall back to the model's default rule. Group sequence numbers found
 * on the chosen settings drive a second query, whose per-group settings map is shared by the
 * grouped parameters. createWorkBook and getHeaderList produce the import sheet: three heading
 * rows, then a column row whose labels come from the same localized getters used to attach cell
 * tips and dropdowns.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RuleControlTypeEnum;
import kd.epm.eb.common.enums.RulePeriodClassifyEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * 规则工具类
 */
public class BgControlRuleUtils {

    /**
     * Written only through BgControlLogUtils.info, which receives each parameter's isNeedLog flag,
     * so rule-matching traces appear only for parameters that ask for them.
     */
    final private static Log log = LogFactory.getLog(BgControlRuleUtils.class);

    /**
     * Select list for eb_bgcontrolrulemain. queryControlRule compares
     * dimentions.groupaccount.number with accounts.account.number on each returned row, so one row
     * carries one account value and one dimension value. The userdefinedN.number and
     * userdefineddimidN pairs, for N from 1 to 7, are read together by getRuleMember to map a
     * dimension id to the member number stored in the same slot.
     */
    public static final String RULE_FIELDS = "id," +
            "model, periodclassify, controltype, coefficient, isbeyond, effectivedate, invaliddate, createdate, " +
            "illustrate, " +
            "group.id, group.groupname, group.groupseq, " +
            "accounts.account.id, accounts.account.name, accounts.account.number, " +
            "dimentions.id," +
            "dimentions.groupaccount.id," +
            "dimentions.groupaccount.number," +
            "dimentions.groupaccount.name," +
            "dimentions.userdefined1.number, dimentions.userdefined1.name, " +
            "dimentions.userdefined2.number, dimentions.userdefined2.name, " +
            "dimentions.userdefined3.number, dimentions.userdefined3.name, " +
            "dimentions.userdefined4.number, dimentions.userdefined4.name, " +
            "dimentions.userdefined5.number, dimentions.userdefined5.name, " +
            "dimentions.userdefined6.number, dimentions.userdefined6.name, " +
            "dimentions.userdefined7.number, dimentions.userdefined7.name, " +
            "dimentions.userdefineddimid1, dimentions.userdefineddimid2, dimentions.userdefineddimid3, dimentions.userdefineddimid4, dimentions.userdefineddimid5, dimentions.userdefineddimid6, dimentions.userdefineddimid7";

    /**
     * Extends RULE_FIELDS with the group dimension entries (including the isobodim flag) and the
     * member ranges for one-by-one grouping dimensions.
     */
    public static final String RULE_FIELDS_NEW = RULE_FIELDS +
            ",groupdims.groupdim.id,groupdims.groupdim.name,groupdims.groupdim.number,groupdims.isobodim," +
            "obomemranges.obomember.id,obomemranges.obomember.name,obomemranges.obomember.number,obomemranges.memrange";

    /**
     * Each label getter below is called both by getHeaderList to name a column and by
     * createWorkBook to recognise that column by equal text. Changing one text therefore changes
     * both places at once.
     */
    private static String getPeriodClassifyCn() {
        return ResManager.loadKDString("明细期间分类*", "BgControlRuleUtils_7", "epm-eb-business");
    }
    private static String getControlTypeCn() {
        return ResManager.loadKDString("控制方式*", "BgControlRuleUtils_8", "epm-eb-business");
    }
    //分组控制- 分组维度
    private static String getGroupDimCn() {
        return ResManager.loadKDString("分组维度", "RuleControlListPlugin_69", "epm-eb-business");
    }
    //分组控制- 逐一分组维度
    private static String getOboDimCn() {
        return ResManager.loadKDString("分组维度（逐一分组维度）", "RuleControlListPlugin_70", "epm-eb-business");
    }
    //分组控制- 分组维度组合名称
    private static String getGroupDimGroupByNameCn() {
        return ResManager.loadKDString("分组维度组合名称（可多选用逗号分隔）", "RuleControlListPlugin_71", "epm-eb-business");
    }
    //分组控制- 分组维度组合编码
    private static String getGroupDimGroupByNumberCn() {
        return ResManager.loadKDString("分组维度组合编码（可多选用逗号分隔）", "RuleControlListPlugin_72", "epm-eb-business");
    }


    /**
     * Returns a new instance on each call. The class has no instance fields, so instances share
     * nothing except the static logger.
     */
    public static BgControlRuleUtils getInterface() {
        return new BgControlRuleUtils();
    }

    /**
     * Sets a BgControlSetting on every parameter, and for grouped rules also attaches
     * business-account group settings and the per-group rule map. Returns without changes when the
     * data or the parameter collection is null or empty.
     */
    public void queryControlRule(BgControlData controlData, Collection<IControlParam> controlParams) {
        if (controlData == null || controlParams == null || controlParams.isEmpty()) {
            return;
        }

        String accountNum = null;
        String[] tmpNums = null;
        Set<String> bgAccountNums = new HashSet<>();
        Set<String> orgUnitNums = new HashSet<>();
        for (IControlParam controlParam : controlParams) {
            // Every segment of the '!'-separated long number is collected, so rules allotted to
            // any ancestor organization are loaded too. For example "A!A01!A0101" adds A, A01 and
            // A0101.
            tmpNums = controlParam.getOrgUnit(true).getLongNumber().split("!");
            if (tmpNums != null) {
                for (String number : tmpNums) {
                    orgUnitNums.add(number);
                }
            }

            //预算科目
            tmpNums = controlParam.getAccount(true).getLongNumber().split("!");
            if (tmpNums != null) {
                for (String number : tmpNums) {
                    bgAccountNums.add(number);
                }
            }
            //业务科目
            tmpNums = controlParam.getAccount(false).getLongNumber().split("!");
            if (tmpNums != null) {
                for (String number : tmpNums) {
                    bgAccountNums.add(number);
                }
            }
        }

        /**
         * Map<组织, Map<科目, 规则>>
         */
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", controlData.getBizModel().getId()));
        // For models not built by EB, rules are also limited to the control business model of this
        // biz model.
        if (!controlData.getBizModel().isEBByModel()) {
            builder.add(new QFilter("bussmodel", "=", controlData.getBizModel().getControlBusModelId()));
        }
        builder.add(new QFilter("accounts.account.number", "in", bgAccountNums));

        // Index filled below: organization number, then account number (the group account when the
        // rule has one), then the candidate rules in the order getRule will examine them.
        Map<String, Map<String, List<DynamicObject>>> ruleMap = new HashMap<>();
        Map<String, List<DynamicObject>> orgRuleMap = null;
        List<DynamicObject> rules = null;
        DynamicObject defaultRule = null;


        //属性Map:Key:属性Id,value：规则Id
        Map<Long, Set<Long>> proMaps = new HashMap<>(16);

        //加载控制规则
        DynamicObjectCollection ruleObjs = QueryServiceHelper.query("eb_bgcontrolrulemain",
                RULE_FIELDS,
                builder.toArrays());
        // With no rules, ruleMap stays empty and every parameter falls through to the default rule
        // below.
        if (ruleObjs != null && !ruleObjs.isEmpty()) {
            // Drops rows whose group account is set but differs from the row's account. Rows with
            // no group account, or with a group account equal to the account, stay. For example, a
            // row with group account 6601 and account 6602 is removed.
            ruleObjs.removeIf(obj -> {
                return StringUtils.isNotEmpty(obj.getString("dimentions.groupaccount.number")) &&
                        !StringUtils.equals(obj.getString("dimentions.groupaccount.number"), obj.getString("accounts.account.number"));
            });
            //查询组织范围：
            Set<Long> ruleIds = new HashSet<>();
            Map<Long, Set<String>> ruleOrgNums = new HashMap<>();
            Set<String> orgNums = null;
            for (DynamicObject rule : ruleObjs) {
                ruleIds.add(rule.getLong("id"));
            }

            //查询组织属性值
            List<Map<String, Object>> proValueMap = getPropValueId(controlData.getBizModel().getId(), orgUnitNums);
            //从存放组织控制的单据中，找出包含组织的记录
            builder = new QFBuilder();
            builder.add(new QFilter("allotedorg.number", "in", orgUnitNums).or(
                    new QFilter("property.id", "in", proValueMap.stream().map(k -> k.get("fpropertyvalueid")).collect(Collectors.toSet()))
            ));
            builder.add(new QFilter("controlrulemainid", "in", ruleIds));
            // The DataSet is closed by try-with-resources even if row processing throws.
            try (DataSet rst = QueryServiceHelper.queryDataSet("queryRuleDistOrgs", "eb_ocntrolrule_allotorg",
                    "controlrulemainid, allotedorg.number,property.id",
                    builder.toArrays(), "allotedorg.id")) {
                while (rst.hasNext()) {
                    Row row = rst.next();
                    // The set is created for the rule before the row is inspected, so a rule can
                    // end up with an empty organization set.
                    orgNums = ruleOrgNums.computeIfAbsent(row.getLong("controlrulemainid"), key -> new HashSet<>());
                    // A direct organization number wins. Only rows without one are expanded
                    // through the property value, into every parameter organization that carries
                    // that value.
                    if (row.getString("allotedorg.number") != null) {
                        orgNums.add(row.getString("allotedorg.number"));
                    } else if (row.getLong("property.id") != 0L) {
                        // Ids are compared as strings because the values in the property maps are
                        // untyped query results. For example, property.id 1001 matches a map whose
                        // fpropertyvalueid renders as "1001".
                        if (proValueMap.stream().anyMatch(k -> row.getString("property.id").equals(String.valueOf(k.get("fpropertyvalueid"))))) {
                            Set<String> numbers = proValueMap.stream()
                                    .filter(k -> row.getString("property.id").equals(String.valueOf(k.get("fpropertyvalueid"))))
                                    .map(k -> (String) k.get("fnumber"))
                                    .collect(Collectors.toSet());
                            orgNums.addAll(numbers);
                            Set<Long> mainIds = proMaps.computeIfAbsent(row.getLong("property.id"), key -> new HashSet<>());
                            mainIds.add(row.getLong("controlrulemainid"));
                        }
                    }
                }
            }
            // Each rule is registered under every organization it reaches, keyed by its group
            // account when set and by its account otherwise. Rules with no allotment rows are
            // never registered and so can never be chosen.
            for (DynamicObject rule : ruleObjs) {
                if (StringUtils.isNotEmpty(rule.getString("dimentions.groupaccount.number"))) {
                    accountNum = rule.getString("dimentions.groupaccount.number");
                } else {
                    accountNum = rule.getString("accounts.account.number");
                }

                orgNums = ruleOrgNums.get(rule.getLong("id"));
                if (orgNums != null) {
                    for (String orgNum : orgNums) {
                        orgRuleMap = ruleMap.computeIfAbsent(orgNum, key -> new HashMap<>());
                        rules = orgRuleMap.computeIfAbsent(accountNum, key -> new ArrayList<>());
                        // Rules not reached through any property value are inserted at the head of
                        // the list, and property-based rules are appended. Within one organization
                        // and account, getRule therefore meets directly allotted rules first.
                        if (proMaps.isEmpty() || proMaps.values().stream().noneMatch(k -> k.contains(rule.getLong("id")))) {
                            rules.add(0, rule);
                        } else {
                            rules.add(rule);
                        }
                    }
                }
            }

        }


        // Group sequence numbers of every grouped rule chosen below, for either the budget or the
        // business account, used to load whole groups afterwards.
        Set<Integer> groupNos = new HashSet<>();
        int groupNo = 0;
        DynamicObject tmpRule;
        for (IControlParam controlParam : controlParams) {
            // First pass uses the budget account path; its result becomes the parameter's own
            // setting.
            tmpRule = getRule(controlData.getBizModel().getDimensions(), controlParam, ruleMap, true, proMaps);

            if (tmpRule != null) {
                controlParam.setSetting(BgControlSetting.loadFromDynamicobject(tmpRule));
                groupNo = controlParam.getSetting().getGroupNo();
                if (groupNo > 0) {
                    groupNos.add(groupNo);
                }
            } else {
                // The default rule is queried only when the first unmatched parameter appears,
                // then reused. If the query finds nothing, defaultRule stays null and the query
                // repeats for the next unmatched parameter.
                if (defaultRule == null) {
                    defaultRule = queryDefaultRule(controlData.getBizModel().getId());
                    if (defaultRule == null) {
                        // In the adjustment-check scenario a missing default is only flagged on
                        // the parameter. Otherwise ControlException.notDefaultRule is called with
                        // the biz model.
                        if (controlParam.getAdjustCheckFlag()) {
                            //校验场景下没有默认规则时只做标记
                            controlParam.setAdjustCheckNoDefaultSetting(true);
                        } else {
                            //无默认规则不可控制
                            ControlException.notDefaultRule(controlData.getBizModel());
                        }
                    } else {
                        controlParam.setSetting(BgControlSetting.loadFromDynamicobject(defaultRule));
                    }
                } else {
                    controlParam.setSetting(BgControlSetting.loadFromDynamicobject(defaultRule));
                }
            }

            // Second pass uses the business account path. Its result is kept only when it belongs
            // to a group (groupNo > 0), added to the parameter's parent group settings; it never
            // replaces the parameter's own setting.
            tmpRule = getRule(controlData.getBizModel().getDimensions(), controlParam, ruleMap, false, proMaps);
            if (tmpRule != null) {
                BgControlSetting setting = BgControlSetting.loadFromDynamicobject(tmpRule);
                groupNo = setting.getGroupNo();
                if (groupNo > 0) {
                    groupNos.add(groupNo);
                    controlParam.getActParentGroupSetting().add(setting);
                }
            }
        }


        // Loads every rule of the collected groups, not only the matched ones, with the same group
        // account row filter, and buckets their settings by group sequence number.
        if (!groupNos.isEmpty()) {
            Map<Integer, List<BgControlSetting>> groupRuleMap = new HashMap<>();
            List<BgControlSetting> _rules = null;
            builder = new QFBuilder();
            builder.add(new QFilter("model", "=", controlData.getBizModel().getId()));
            if (!controlData.getBizModel().isEBByModel()) {
                builder.add(new QFilter("bussmodel", "=", controlData.getBizModel().getControlBusModelId()));
            }
            builder.add(new QFilter("group.groupseq", "in", groupNos));
            ruleObjs = QueryServiceHelper.query("eb_bgcontrolrulemain", RULE_FIELDS, builder.toArrays());
            if (ruleObjs != null && !ruleObjs.isEmpty()) {
                ruleObjs.removeIf(obj -> {
                    return StringUtils.isNotEmpty(obj.getString("dimentions.groupaccount.number")) &&
                            !StringUtils.equals(obj.getString("dimentions.groupaccount.number"), obj.getString("accounts.account.number"));
                });
                for (DynamicObject ruleObj : ruleObjs) {
                    groupNo = ruleObj.getInt("group.groupseq");
                    _rules = groupRuleMap.get(groupNo);
                    if (_rules == null) {
                        _rules = new ArrayList<>();
                        groupRuleMap.put(groupNo, _rules);
                    }
                    _rules.add(BgControlSetting.loadFromDynamicobject(ruleObj));
                }
                // One map instance is shared by all parameters whose own setting is grouped.
                // Parameters that only gained business-account group settings do not receive it.
                for (IControlParam controlParam : controlParams) {
                    groupNo = controlParam.getSetting().getGroupNo();
                    if (groupNo > 0) {
                        controlParam.setGroupRuleMap(groupRuleMap);
                    }
                }
            }
        }
    }

    /**
     * Returns the first rule found while walking the organization's long number from its last
     * segment back to the first, for example A01 before A for "A!A01". Returns null when the
     * dimensions, the parameter or the index is null, or when no level yields a rule.
     */
    private DynamicObject getRule(Collection<Dimension> dimensions, IControlParam controlParam, Map<String, Map<String, List<DynamicObject>>> ruleMap, boolean isBudget, Map<Long, Set<Long>> proMaps) {
        if (dimensions == null || controlParam == null || ruleMap == null) {
            return null;
        }
        DynamicObject rule = null;
        Member orgUnit = controlParam.getOrgUnit(true);
        Member account = controlParam.getAccount(isBudget);
        Map<String, List<DynamicObject>> orgRuleMap = null;
        BgControlLogUtils.info(log, controlParam.isNeedLog(), "budget-control-log : -rule-orgUnit-" + orgUnit.getLongNumber());
        BgControlLogUtils.info(log, controlParam.isNeedLog(), "budget-control-log : -rule-account-" + account.getLongNumber());

        // Gathers ids of all indexed rules, not only this organization's, so the one-by-one
        // members and dimension ids are loaded once per call for every candidate.
        Set<Long> ruleIdSet = new HashSet<>(16);

        for (Map.Entry<String, Map<String, List<DynamicObject>>> entry : ruleMap.entrySet()) {
            Map<String, List<DynamicObject>> accountRuleMap = entry.getValue();
            for (Map.Entry<String, List<DynamicObject>> accountRule : accountRuleMap.entrySet()) {
                List<DynamicObject> accountRules = accountRule.getValue();
                ruleIdSet.addAll(accountRules.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
            }
        }
        Map<Long, Map<Long, List<kd.epm.eb.common.cache.impl.Member>>> oboMemberMapByRuleIds = getGroupRuleOboMemberMapByRuleIds(ruleIdSet);
        Map<Long, List<Long>> oboDimIdMap = getGroupRuleOboDimIdMap(ruleIdSet);

        String[] orgNumbers = orgUnit.getLongNumber().split("!");
        for (int i = orgNumbers.length - 1; i >= 0; i--) {
            if (rule != null) {
                break;
            }
            orgRuleMap = ruleMap.get(orgNumbers[i]);
            if (orgRuleMap != null) {
                // As soon as one organization level returns a rule, the loop stops at the next
                // iteration, so rules on ancestor organizations are never considered once a closer
                // one matches.
                rule = getRule(dimensions, controlParam, orgUnit, account, orgRuleMap, proMaps, oboMemberMapByRuleIds, oboDimIdMap);
            }
        }
        return rule;
    }

    /**
     * Walks the account long number from its last segment to the first. Unlike the organization
     * walk it does not stop on a match. acctRule, userdefRule and oldDimSize carry across levels:
     * the first account-only rule found wins, and a dimension rule found at any level replaces the
     * result whenever it matches strictly more dimensions than the current best.
     */
    private DynamicObject getRule(Collection<Dimension> dimensions, IControlParam controlParam, Member entity, Member account, Map<String, List<DynamicObject>> orgRuleMap, Map<Long, Set<Long>> proMaps, Map<Long, Map<Long, List<kd.epm.eb.common.cache.impl.Member>>> oboMemberMapByRuleIds, Map<Long, List<Long>> oboDimIdMap) {
        if (dimensions == null || controlParam == null || account == null || orgRuleMap == null) {
            return null;
        }

        DynamicObject rule = null;
        List<DynamicObject> rules = null;


        DynamicObject acctRule = null, userdefRule = null;
        String userDefNumber = null;
        String memberNum = null;
        boolean hasExtDim = false;
        boolean hasRule = false, ruleHasExt = false;
        int extDimSize = 0, oldDimSize = 0;

        Member member = null;
        String[] tmpNums = account.getLongNumber().split("!");
        for (int i = tmpNums.length - 1; i >= 0; i--) {
            rules = orgRuleMap.get(tmpNums[i]);
            if (rules != null) {
                for (DynamicObject _rule : rules) {
                    // Per-rule flags reset here. hasRule starts true and is cleared by the first
                    // mismatching dimension; extDimSize counts the dimensions that matched.
                    hasExtDim = false;
                    ruleHasExt = false;
                    hasRule = true;
                    extDimSize = 0;
                    //判断时间范围
                    if (!inclusiveTime(_rule, controlParam.getBizTime())) {
                        continue;
                    }

                    //优先级：科目+自定义维度 > 只有科目
                    for (Dimension dimension : dimensions) {
                        if (!BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                            continue;
                        }
                        // The one-by-one member lookup is tried first. Only if it yields nothing
                        // is the user-defined field that the control scheme maps to this dimension
                        // used.
                        Map<Long, List<kd.epm.eb.common.cache.impl.Member>> oboMemberMapByDimId = oboMemberMapByRuleIds.get(_rule.getLong("id"));
                        userDefNumber = getRuleMember(_rule, dimension, controlParam, oboMemberMapByDimId);
                        if (StringUtils.isEmpty(userDefNumber)) {
                            userDefNumber = getRuleMember(controlParam.getBizModel(), controlParam.getControlScheme(), _rule, dimension);
                        }
                        // A dimension the rule names no member for does not constrain the rule.
                        if (!StringUtils.isNotEmpty(userDefNumber)
                                || dimension == null) {
                            continue;
                        }
                        hasExtDim = true;
                        member = controlParam.getMember(true, dimension.getNumber());
                        // A dimension the parameter has no member for is skipped. It neither
                        // rejects the rule nor counts toward extDimSize.
                        if (member == null) {
                            continue;
                        }
                        memberNum = member.getNumber();
                        BgControlLogUtils.info(log, controlParam.isNeedLog(), "budget-control-log : " + dimension.getNumber() + "-" + userDefNumber + "/" + memberNum);
                        // Matching is by exact member number. One mismatch rejects the rule and
                        // stops checking its remaining dimensions.
                        if (!memberNum.equals(userDefNumber)) {
                            hasRule = false;
                            break;
                        }
                        extDimSize++;
                    }

                    //判断是否有更细维度没有考虑，
                    if (!hasExtDim && _rule != null) {
                        for (int d = 1; d <= 7; d++) {
                            //只要有一个自定义维度不为空，表示规则带有更细维度
                            if (StringUtils.isNotEmpty(_rule.getString("dimentions.userdefined" + d + ".number"))) {
                                ruleHasExt = true;
                                break;
                            }
                        }
                        //还需要判断逐一分组维度
                        if (CollectionUtils.isNotEmpty(oboDimIdMap.get(_rule.getLong("id")))) {
                            ruleHasExt = true;
                        }
                    }
                    //只有科目的规则
                    if (!hasExtDim && !ruleHasExt) {
                        if (acctRule == null) {
                            BgControlLogUtils.info(log, controlParam.isNeedLog(), "budget-control-log : acctRule = " + JSONUtils.toString(_rule));
                            acctRule = _rule;
                        } else {
                            hasMorePropertyRule(acctRule, _rule, proMaps, entity, account);
                        }
                    }

                    //维度更细的规则(维度和科目)
                    if (hasExtDim && hasRule) {
                        BgControlLogUtils.info(log, controlParam.isNeedLog(), "budget-control-log : oldDimSize = " + oldDimSize + " extDimSize = " + extDimSize + " Rule = " + JSONUtils.toString(_rule));
                        // oldDimSize holds the match count of the best rule matched so far.
                        if (userdefRule == null && extDimSize > oldDimSize) {
                            userdefRule = _rule;
                            oldDimSize = extDimSize;
                        } else if (userdefRule != null) {
                            //属性冲突时抛出异常
                            if (!hasMorePropertyRule(userdefRule, _rule, proMaps, entity, account)) {
                                //匹配维度更多的规则优先
                                if (extDimSize > oldDimSize) {
                                    userdefRule = _rule;
                                    oldDimSize = extDimSize;
                                }
                            }
                        }
                        // rule tracks userdefRule, and may become null here when no dimension rule
                        // has been kept yet. The check below then restores the account-only rule.
                        rule = userdefRule;
                    }
                }

                if (rule == null) {
                    if (acctRule != null) {
                        BgControlLogUtils.info(log, controlParam.isNeedLog(), "budget-control-log :  use acctRule = " + JSONUtils.toString(acctRule));
                        rule = acctRule;
                    }
                }
            }
        }
        return rule;
    }

    /**
     * Finds the property value each rule was reached through; if a rule id sits under several
     * values, the last entry iterated wins. When both rules came through different values it
     * throws KDBizException EB090002, naming the organization, both value names joined by '、', and
     * the account. Every other path returns false, including an empty proMaps.
     */
    private Boolean hasMorePropertyRule(DynamicObject existRule, DynamicObject newRule, Map<Long, Set<Long>> proMaps, Member entity, Member account) {
        Long provalId1 = null, provalId2 = null;
        if (proMaps.isEmpty()) {
            return false;
        }
        for (Map.Entry<Long, Set<Long>> entry : proMaps.entrySet()) {
            Set<Long> mainIds = entry.getValue();
            if (mainIds.contains(existRule.getLong("id"))) {
                provalId1 = entry.getKey();
            }
            if (mainIds.contains(newRule.getLong("id"))) {
                provalId2 = entry.getKey();
            }
        }
        if (provalId1 != null && provalId2 != null && !provalId1.equals(provalId2)) {
            MemberPropCache propCache = MemberPropCacheService.getOrCreate(existRule.getLong("model"));
            String existPropName = propCache.getPropertyValue(provalId1).getName();
            String newPropName = propCache.getPropertyValue(provalId2).getName();
            throw new KDBizException(new ErrorCode("EB090002", ResourceUtils.repeatProp(entity.getName(), existPropName + "、" + newPropName, account.getName())));
        }
        return false;
    }


    /**
     * Both bounds are inclusive: a business time equal to the effective or the invalid date is
     * inside. A null bound leaves that side open, and a null rule or time gives false.
     */
    private boolean inclusiveTime(DynamicObject rule, Date bizTime) {
        if (rule == null || bizTime == null) {
            return false;
        }

        boolean inclusive = true;
        Date effectiveDate = rule.getDate("effectivedate"), invalidDate = rule.getDate("invaliddate");
        if (effectiveDate == null && invalidDate == null) {
            return true;
        }
        if (effectiveDate != null && bizTime.before(effectiveDate)) {
            inclusive = false;
        }
        if (invalidDate != null && invalidDate.before(bizTime)) {
            inclusive = false;
        }
        return inclusive;
    }

    /**
     * 获取默认规则
     *
     * @param modelId 模型id
     */
    protected DynamicObject queryDefaultRule(long modelId) {
        // Matches the model's rule flagged isdefault = '1'. The rule is loaded with the
        // RULE_FIELDS selector from the business data cache.
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model.id", "=", modelId));
        builder.add(new QFilter("isdefault", "=", '1'));
        return BusinessDataServiceHelper.loadSingleFromCache("eb_bgcontrolrulemain",
                BgControlRuleUtils.RULE_FIELDS,
                builder.toArrays());
    }



    /**
     * @return 规则中该维度的成员编码
     */
    public static String getRuleMember(DynamicObject rule, Dimension dimension, IControlParam controlParam, Map<Long, List<kd.epm.eb.common.cache.impl.Member>> oboMemberMapByDimId) {
        // Returns the member number this rule requires for the dimension, or null. With one-by-one
        // members for the dimension it returns the parameter's member number if that number is
        // among them, otherwise the first of them, which then fails the equality check in getRule.
        // For example, members {D1, D2} and parameter member D3 give D1. Without one-by-one
        // members it scans slots 1 to 7 for the dimension id and returns the number stored in the
        // same slot.
        if (rule == null) {
            return null;
        }
        List<kd.epm.eb.common.cache.impl.Member> oboMembers = new ArrayList<>(16);
        if (oboMemberMapByDimId != null) {
            oboMembers = oboMemberMapByDimId.get(dimension.getId());
        }

        if (CollectionUtils.isNotEmpty(oboMembers)) {
            // 如果规则单由逐一维度，则用成员是否包含规则逐一维度的成员
            List<String> oboMemberNumbers = oboMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            Member member = controlParam.getMember(true, dimension.getNumber());
            // Reached only when one-by-one members exist. If the parameter has no member for this
            // dimension, the code falls through to return null.
            if (CollectionUtils.isNotEmpty(oboMemberNumbers) && member != null) {
                String memberNumber = member.getNumber();
                if (oboMemberNumbers.contains(memberNumber)) {
                    return memberNumber;
                } else {
                    return oboMemberNumbers.get(0);
                }
            }
        } else {
            Long dimId = null;
            for (int i = 1; i <= 7; i++) {
                dimId = rule.getLong("dimentions.userdefineddimid" + i);
                if (dimId != null && dimId.compareTo(dimension.getId()) == 0) {
                    return rule.getString("dimentions.userdefined" + i + ".number");
                }
            }
        }

        return null;
    }

    /**
     * 获取分组单逐一维度id
     *
     * @return Map<规则id, List<逐一维度id>>
     */
    public static Map<Long, List<Long>> getGroupRuleOboDimIdMap(Set<Long> ruleIds) {
        // Maps each loaded rule id to the ids of its group dimensions flagged isobodim. Rules
        // without group dimensions get no entry, and rules whose group dimensions are all ordinary
        // get an empty list; getRule treats both cases the same through isNotEmpty.
        Map<Long, List<Long>> oboDimIdMapByRuleId = new HashMap<>(ruleIds.size());
        Map<Object, DynamicObject> ruleMap = BusinessDataServiceHelper.loadFromCache(ruleIds.toArray(), "eb_bgcontrolrulemain");
        for (Map.Entry<Object, DynamicObject> entry : ruleMap.entrySet()) {
            Long ruleId = (Long) entry.getKey();
            DynamicObject rule = entry.getValue();
            DynamicObjectCollection groupDims = rule.getDynamicObjectCollection("groupdims");
            if (CollectionUtils.isNotEmpty(groupDims)) {
                List<Long> oboDimIdList = new ArrayList<>(16);
                for (DynamicObject groupDim : groupDims) {
                    if (groupDim.getBoolean("isobodim")) {
                        oboDimIdList.add(groupDim.getDynamicObject("groupdim").getLong("id"));
                    }
                }
                oboDimIdMapByRuleId.put(ruleId, oboDimIdList);
            }
        }
        return oboDimIdMapByRuleId;
    }

    /**
     * @return 规则中该维度对应自定义字段的成员编码
     */
    public static String getRuleMember(BizModel bizModel, BgControlScheme controlScheme, DynamicObject rule, Dimension dimension) {
        // Returns null when the model, scheme or rule is null, when the scheme maps no
        // user-defined field to the dimension, or when the rule's entity type has no property
        // under the built "dimentions.<field>.number" key.
        if (bizModel == null || controlScheme == null || rule == null) {
            return null;
        }

        String userDefined = BgControlUtils.getUserDefined(bizModel, controlScheme, dimension);
        if (StringUtils.isNotEmpty(userDefined)) {
            String fieldKey = "dimentions." + userDefined + ".number";
            if (rule.getDataEntityType().getProperties().get(fieldKey) != null) {
                return rule.getString(fieldKey);
            }
        }
        return null;
    }


    /***
     * 导入模板
     */

    @NotNull
    public static XSSFWorkbook createWorkBook(Long modelId, Long bussModelId) {
        // BGMD and BG models take their dimension columns from the control dimensions of the
        // business model; other models use their user-defined dimension list. getHeaderList
        // applies the same test to choose which list to read.
        boolean bgmdModelFlag = CommonUtils.isBgmdModel(modelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        boolean ebModelFlag = modelCacheHelper.getModelobj().isModelByEB();
        XSSFWorkbook workBook = new XSSFWorkbook();
        XSSFCellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        XSSFCellStyle headerStyle = workBook.createCellStyle();
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        XSSFSheet xssfSheet = workBook.createSheet();
        xssfSheet.setColumnWidth(0, 10000);
        List<kd.epm.eb.common.cache.impl.Dimension> businessModelList = new ArrayList<>(16);
        List<DynamicObject> userDefineDimensionList = new ArrayList<>(16);
        if (bgmdModelFlag || ModelUtil.isBGModel(modelId)) {
            businessModelList = getBusinessModelList(modelId, bussModelId);
        } else {
            userDefineDimensionList = DimensionServiceHelper.getUserDefineDimensionList(modelId, true);
        }
        List<String> headerList = getHeaderList(modelId, bgmdModelFlag, businessModelList, userDefineDimensionList);
        // The three heading rows hold a title, the model number, and a business model row. The
        // business model row is hidden (zero height) for EB-built models and for BGMD/BG models;
        // the latter also get the business model number, or an empty cell if that model is not
        // found.
        for (int i = 0; i < 3; i++) {
            XSSFRow headerRow1 = xssfSheet.createRow(i);
            XSSFCell cell0 = headerRow1.createCell(0, CellType.STRING);
            XSSFCell cell1 = headerRow1.createCell(1, CellType.STRING);
            // 表头前三行
            if (i == 0) {
                cell0.setCellValue(ResManager.loadKDString("控制方式设置", "BgControlRuleUtils_15", "epm-eb-business"));
            }
            if (i == 1) {
                cell0.setCellValue(ResManager.loadKDString("体系编码*", "BgControlRuleUtils_16", "epm-eb-business"));
                cell1.setCellValue(modelCacheHelper.getModelobj().getNumber());
            }
            if (i == 2) {
                if (ebModelFlag) {
                    cell0.setCellValue(ResManager.loadKDString("业务模型编码*", "BgControlRuleUtils_17", "epm-eb-business"));
                    headerRow1.setZeroHeight(true);
                }
                if (bgmdModelFlag || ModelUtil.isBGModel(modelId)) {
                    cell0.setCellValue(ResManager.loadKDString("业务模型编码*", "BgControlRuleUtils_17", "epm-eb-business"));
                    DynamicObject businessModelObj = BusinessDataServiceHelper.loadSingleFromCache(bussModelId, "eb_businessmodel");
                    if (businessModelObj != null) {
                        cell1.setCellValue(businessModelObj.getString("number"));
                    } else {
                        cell1.setCellValue("");
                    }
                    cell1.setCellStyle(style);
                    headerRow1.setZeroHeight(true);
                }
                cell0.setCellStyle(style);
            }
        }

        // 得到行
        XSSFRow headerRow1 = xssfSheet.createRow(3);
        for (int i = 0; i < headerList.size(); i++) {
            String columnName = headerList.get(i);
            xssfSheet.setColumnWidth(i, 5000);
            // 创建列
            XSSFCell cell = headerRow1.createCell(i, CellType.STRING);
            // 对列赋值
            cell.setCellValue(columnName);
            cell.setCellStyle(style);
            // Tips are attached by comparing the cell text with the same localized labels used to
            // build the header. The organization property column reloads its label here with the
            // same resource key as in getHeaderList, so both must stay in step.
            FileImportUtils fileImportUtils = FileImportUtils.getInstance();
            if (getGroupDimCn().equals(columnName)) {
                fileImportUtils.setCellTips(cell, ResManager.loadKDString("非必填项，分组控制方式时可填预算控制维度中的自定义维度，可多选用逗号分隔，填写格式维度名称#维度编码", "BgControlRuleUtils_0", "epm-eb-business"));
            }
            if (getOboDimCn().equals(columnName)) {
                fileImportUtils.setCellTips(cell, ResManager.loadKDString("非必填项，填写要求与分组维度一致，不能与分组维度的已选维度相同。逐一分组维度的成员及范围填在对应的维度列，可多选用逗号分隔，维度成员名称填写格式维度成员名称#维度成员范围名称，范围名称仅可选所有下级_含自己（50）或所有下级_仅明细成员（90）。维度成员编码填写格式维度成员编码#维度成员范围编码，范围编码仅可选50或90", "BgControlRuleUtils_1", "epm-eb-business"));
            }
            if (getGroupDimGroupByNameCn().equals(columnName)) {
                fileImportUtils.setCellTips(cell, ResManager.loadKDString("非必填项，可多选用逗号分隔，填写格式维度成员名称#维度成员名称，如果分组维度是大排列组合，无需填写分组维度组合名称；如果分组维度不是大排列组合，则需要填写分组维度组合名称，按照所填的维度组合生成分组成员记录。", "BgControlRuleUtils_2", "epm-eb-business"));
            }
            if (getGroupDimGroupByNumberCn().equals(columnName)) {
                fileImportUtils.setCellTips(cell, ResManager.loadKDString("非必填项，可多选用逗号分隔，填写格式：维度成员编码#维度成员编码，如果分组成员是分组维度的大排列组合，无需填写分组维度组合编码；如果分组成员不是大排列组合，则需要填写分组维度组合编码，按照所填的维度组合生成分组成员记录。", "BgControlRuleUtils_3", "epm-eb-business"));
            }
            if (ResManager.loadKDString("适用组织属性编码", "RuleControlImportPlugin_78", "epm-eb-formplugin").equals(columnName)) {
                fileImportUtils.setCellTips(cell, ResManager.loadKDString("如果多属性分类的成员编码重复，则需要标注属性分类，格式：分类编码!成员编码；如果未标注属性分类编码，则同时匹配多属性分类的相同编码成员。", "BgControlRuleUtils_18", "epm-eb-business"));
            }
            // Dropdown lists for these two columns are built from the enum display names, so the
            // import sees only values those enums define.
            if (getPeriodClassifyCn().equals(columnName)) {
                String[] periodClassifyArray = Arrays.stream(RulePeriodClassifyEnum.values()).map(RulePeriodClassifyEnum::getName).toArray(String[]::new);
                fileImportUtils.setColumnFormatAsCombo(xssfSheet, i, periodClassifyArray);
            }

            if (getControlTypeCn().equals(columnName)) {
                String[] controlTypeArray = Arrays.stream(RuleControlTypeEnum.values()).map(RuleControlTypeEnum::getName).toArray(String[]::new);
                fileImportUtils.setColumnFormatAsCombo(xssfSheet, i, controlTypeArray);
            }
        }
        return workBook;
    }


    // 表头
    @NotNull
    public static List<String> getHeaderList(Long modelId, boolean bgmdModelFlag, List<kd.epm.eb.common.cache.impl.Dimension> businessModelList, List<DynamicObject> userDefineDimensionList) {
        // Fixed leading columns come first, then two columns per dimension named
        // "<name>#<number>.name" and "<name>#<number>.number", then fixed trailing columns. For
        // example, a dimension named Project with number PJ adds "Project#PJ.name" and
        // "Project#PJ.number".
        List<String> headerList = new ArrayList<>(16);
        headerList.add(ResManager.loadKDString("分组控制名称", "BgControlRuleUtils_4", "epm-eb-business"));
        headerList.add(BgControlRuleUtils.getGroupDimCn());
        headerList.add(BgControlRuleUtils.getOboDimCn());
        headerList.add(ResManager.loadKDString("科目名称（可多选用逗号分隔）", "BgControlRuleUtils_5", "epm-eb-business"));
        headerList.add(ResManager.loadKDString("科目编码*（可多选用逗号分隔）", "BgControlRuleUtils_6", "epm-eb-business"));
        if (bgmdModelFlag || ModelUtil.isBGModel(modelId)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < businessModelList.size(); i++) {
                StringBuilder prefix = new StringBuilder();
                kd.epm.eb.common.cache.impl.Dimension dimension = businessModelList.get(i);
                prefix.append(dimension.getName()).append('#').append(dimension.getNumber()).append('.');
                headerList.add(sb.append(prefix).append("name").toString());
                // The builder is emptied after each label so the next label starts only with the
                // prefix.
                sb.delete(0, sb.length());
                headerList.add(sb.append(prefix).append("number").toString());
                sb.delete(0, sb.length());
            }
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < userDefineDimensionList.size(); i++) {
                StringBuilder prefix = new StringBuilder();
                DynamicObject userDefineDimension = userDefineDimensionList.get(i);
                prefix.append(userDefineDimension.getString("name")).append('#').append(userDefineDimension.getString("number")).append('.');
                headerList.add(sb.append(prefix).append("name").toString());
                sb.delete(0, sb.length());
                headerList.add(sb.append(prefix).append("number").toString());
                sb.delete(0, sb.length());
            }
        }
        headerList.add(BgControlRuleUtils.getPeriodClassifyCn());
        headerList.add(BgControlRuleUtils.getControlTypeCn());
        headerList.add(ResManager.loadKDString("柔性系数*", "BgControlRuleUtils_9", "epm-eb-business"));
        headerList.add(ResManager.loadKDString("是否允许超预算*", "BgControlRuleUtils_10", "epm-eb-business"));
        headerList.add(ResManager.loadKDString("适用组织编码", "BgControlRuleUtils_11", "epm-eb-business"));
        headerList.add(ResManager.loadKDString("适用组织", "BgControlRuleUtils_12", "epm-eb-business"));
        headerList.add(ResManager.loadKDString("适用组织属性编码", "RuleControlImportPlugin_78", "epm-eb-formplugin"));
        headerList.add(ResManager.loadKDString("适用组织属性", "RuleControlImportPlugin_79", "epm-eb-formplugin"));
        headerList.add(BgControlRuleUtils.getGroupDimGroupByNameCn());
        headerList.add(BgControlRuleUtils.getGroupDimGroupByNumberCn());
        headerList.add(ResManager.loadKDString("说明", "RuleControlListPlugin_63", "epm-eb-business"));
        headerList.add(ResManager.loadKDString("生效日期", "BgControlRuleUtils_13", "epm-eb-business"));
        headerList.add(ResManager.loadKDString("失效日期", "BgControlRuleUtils_14", "epm-eb-business"));
        return headerList;
    }

    // 业务模型下的维度
    public static List<kd.epm.eb.common.cache.impl.Dimension> getBusinessModelList(Long modelId, Long bussModelId) {
        // Returns an empty list for a null or zero model id and for models that are neither BGMD
        // nor BG. Otherwise it reads the control dimension entries of the model, narrowed to the
        // business model when its id is non-empty. It keeps only dimensions whose member model is
        // epm_userdefinedmembertree and sorts them by sequence.
        List<kd.epm.eb.common.cache.impl.Dimension> dimensions = new ArrayList<>(10);
        if (modelId == null || modelId == 0) {
            return dimensions;
        }
        if (CommonUtils.isBgmdModel(modelId) || ModelUtil.isBGModel(modelId)) {
            dimensions = new ArrayList<>(10);

            DynamicObject model = ModelUtils.getModel(modelId);
            QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
            if (IDUtils.isNotEmptyLong(bussModelId)) {
                qFilter.and(new QFilter("businessmodel", "=", bussModelId));
            }

            DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmcontroldimension",
                    "entryentity.dimensionid",
                    new QFilter[]{qFilter});
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            for (DynamicObject row : query) {

                long dimId = row.getLong("entryentity.dimensionid");
                kd.epm.eb.common.cache.impl.Dimension dimension = modelCache.getDimension(dimId);
                if ("epm_userdefinedmembertree".equals(dimension.getMemberModel())) {
                    dimensions.add(dimension);
                }
            }
            dimensions.sort(Comparator.comparingInt(BaseCache::getSeq));
        }
        return dimensions;
    }

    /**
     * Returns no rows without querying when orgNums is empty. The model id is appended to the SQL
     * as a number, while each organization number is bound to its own placeholder; three
     * organizations give "in (?,?,?)". queryControlRule reads the fpropertyvalueid and fnumber
     * keys of the returned maps.
     */
    private List<Map<String, Object>> getPropValueId(Long modelId, Set<String> orgNums) {
        List<Map<String, Object>> proList = new ArrayList<>(16);
        if (orgNums.isEmpty()) {
            return proList;
        }

        StringBuilder sql = new StringBuilder("select b.fpropertyvalueid,a.fnumber,c.fname,c.fpropertyid from t_eb_structofent a,t_eb_memberpropertyvalue b,t_eb_custompropertyvalue c ");
        sql.append("where a.fid = b.fid and b.fpropertyvalueid = c.fid and a.fmodelid = ");
        sql.append(modelId);
        sql.append(" and a.fnumber in (");
        // 组织编码以参数方式传入
        sql.append(String.join(",", Collections.nCopies(orgNums.size(), "?")));
        sql.append(")");
        try (DataSet ds = DB.queryDataSet("dimensionproperty", DBRoute.of("epm"), sql.toString(), orgNums.toArray())) {
            if (ds == null) {
                return proList;
            }
            return CommonServiceHelper.transDataSet(ds);
        }
    }


    /**
     * 获取分组单逐一维度的逐一成员/范围
     *
     * @param ids 控制规则id
     * @return Map<Long, Map < Long, List < Member>>>
     */
    public static Map<Long, Map<Long, List<kd.epm.eb.common.cache.impl.Member>>> getGroupRuleOboMemberMapByRuleIds(Set<Long> ids) {
        // Maps rule id to one-by-one dimension id to the expanded member list. Rules without a
        // group are skipped, and grouped rules without one-by-one dimensions map to an empty inner
        // map. getRuleMember reads the inner map by dimension id.
        Map<Long, Map<Long, List<kd.epm.eb.common.cache.impl.Member>>> oboMemberMapByRuleId = new HashMap<>(ids.size());
        Map<Object, DynamicObject> ruleMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "eb_bgcontrolrulemain");

        for (Map.Entry<Object, DynamicObject> entry : ruleMap.entrySet()) {
            Long ruleId = (Long) entry.getKey();
            DynamicObject controlRule = entry.getValue();
            if (controlRule == null || controlRule.getDynamicObject("group") == null) {
                continue;
            }
            DynamicObjectCollection groupDims = controlRule.getDynamicObjectCollection("groupdims");    // 分组单的分组维度
            DynamicObjectCollection oboMemRanges = controlRule.getDynamicObjectCollection("obomemranges");    // 分组单的逐一成员范围

            // Member ranges are bucketed by their one-by-one dimension id, so each dimension below
            // reads only its own ranges.
            Map<Long, List<DynamicObject>> grpOboMemberRangeMap = oboMemRanges.stream().collect(Collectors.groupingBy(k -> k.getDynamicObject("obodim").getLong("id")));

            DynamicObject oboDim = null, oboMember = null;
            Long oboDimId = 0L;
            long modelId = controlRule.getDynamicObject("model").getLong("id");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

            Map<Long, List<kd.epm.eb.common.cache.impl.Member>> oboMemberMap = new HashMap<>(16);
            for (DynamicObject groupDim : groupDims) {
                if (groupDim.getBoolean("isobodim")) {
                    oboDim = groupDim.getDynamicObject("groupdim");
                    oboDimId = oboDim.getLong("id");
                    List<kd.epm.eb.common.cache.impl.Member> members = new ArrayList<>(16);
                    if (CollectionUtils.isNotEmpty(grpOboMemberRangeMap.get(oboDimId))) {
                        for (DynamicObject oboMemRange : grpOboMemberRangeMap.get(oboDimId)) {
                            oboMember = oboMemRange.getDynamicObject("obomember");
                            String memRange = oboMemRange.getString("memrange");
                            // Each range entry expands its member through the model cache using
                            // the RangeEnum index for the stored memrange. memrange must parse as
                            // an integer, otherwise Integer.parseInt throws.
                            members.addAll(modelCacheHelper.getMember(oboDim.getString("number"), oboMember.getString("number"), RangeEnum.getRangeByVal(Integer.parseInt(memRange)).getIndex()));
                        }
                    }else{
                        // A one-by-one dimension with no range entries takes all members below the
                        // dimension's root, looked up with the dimension number as the member
                        // number and RangeEnum.ALL.
                        members.addAll(modelCacheHelper.getMember(oboDim.getString("number"), oboDim.getString("number"), RangeEnum.ALL.getIndex()));
                    }
                    oboMemberMap.put(oboDimId, members);
                }
            }
            oboMemberMapByRuleId.put(ruleId, oboMemberMap);
        }
        return oboMemberMapByRuleId;
    }
}

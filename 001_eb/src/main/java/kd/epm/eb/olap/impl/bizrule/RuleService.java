/*
 * Builds RuleDto objects from the business rule entities and caches the enabled rules of each
 * business model. listRule queries the rule rows ordered by number and drops disabled ones on
 * request. It then loads the member rows and function rows of all remaining rules in one query
 * each, grouped by rule id, and toRuleDto assembles each rule from them. toRuleDto also parses the
 * period offsets, functions and scope JSON, resolving scope members through the model cache.
 * listRuleFromCache2 fills the cache, and an entry stays until one of the two delete methods
 * removes it.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the business rules (eb_bizruleset with their member rows eb_bizrulesetacc and functions
 * eb_rulefunctionsentity) into RuleDto, and keeps the enabled rules of each business model in a
 * cache until they change.
 */
public class RuleService {

    private static final Log log = LogFactory.getLog(RuleService.class);

    private static final String RULE_ENTITY = "eb_bizruleset";
    private static final String MEMBER_ENTITY = "eb_bizrulesetacc";
    private static final String FUNCTION_ENTITY = "eb_rulefunctionsentity";
    private static final String RULE_FIELDS = "id,number,name,status,model,bizctrlrange,maindimension,bizmodels,executerange,"
            + "usescope,formulastring,formulastringforparse,periodoffset,successors,offsetsuccessors,skipself";

    /** business model id to its enabled rules */
    private final Map<Long, List<RuleDto>> cache = new ConcurrentHashMap<>(16);

    /**
     * Holder idiom: the single instance is created on first use of getInstance without explicit
     * locking.
     */
    private static class InnerClass {
        private static final RuleService instance = new RuleService();
    }

    public static RuleService getInstance() {
        return InnerClass.instance;
    }

    private RuleService() {
    }

    /**
     * The enabled rules of a business model, from the cache (read and kept on first use).
     */
    public List<RuleDto> listRuleFromCache2(Long bizModelId) {
        if (bizModelId == null) {
            return new ArrayList<>(0);
        }
        // computeIfAbsent reads the enabled rules once per business model, and an empty result is
        // cached too. The stored list is unmodifiable. Each caller gets its own ArrayList copy, so
        // changing the returned list does not touch the cache, though the RuleDto objects
        // themselves are shared.
        List<RuleDto> rules = cache.computeIfAbsent(bizModelId, id -> Collections.unmodifiableList(listRule(id, Boolean.TRUE, null)));
        return new ArrayList<>(rules);
    }

    public void deleteRuleFromCache(Long bizModelId) {
        if (bizModelId != null) {
            cache.remove(bizModelId);
        }
    }

    /**
     * Drops the cached rules of every business model of the model (and the empty entries, whose
     * model is not known).
     */
    public void deleteRuleFromCacheByModel(Long modelId) {
        // An empty cached list has no rule that names its model, so it is dropped on every call. A
        // null modelId clears every non-empty entry as well, because the anyMatch test is then
        // true for any rule.
        cache.entrySet().removeIf(entry -> entry.getValue().isEmpty()
                || entry.getValue().stream().anyMatch(rule -> modelId == null || modelId.equals(rule.getModelId())));
    }

    /**
     * The rules of a business model.
     *
     * @param onlyEnable TRUE for the enabled rules only, otherwise rules of any status
     * @param ruleIds    when given, only these rules
     */
    public List<RuleDto> listRule(long bizCtrlRangeId, Boolean onlyEnable, Collection<Long> ruleIds) {
        // The cache passes the business model id here, and it is matched against the rule field
        // bizctrlrange.
        return listRule(new QFilter("bizctrlrange", "=", bizCtrlRangeId), onlyEnable, ruleIds);
    }

    /**
     * The rules that meet the filter (none: all rules).
     *
     * @param onlyEnable TRUE for the enabled rules only, otherwise rules of any status
     * @param ruleIds    when given, only these rules
     */
    public List<RuleDto> listRule(QFilter filter, Boolean onlyEnable, Collection<Long> ruleIds) {
        List<QFilter> filters = new ArrayList<>(2);
        if (filter != null) {
            filters.add(filter);
        }
        // An empty id collection means no rules, not no restriction, so the method returns at once
        // without querying. A null collection means no restriction.
        if (ruleIds != null) {
            if (ruleIds.isEmpty()) {
                return new ArrayList<>(0);
            }
            filters.add(new QFilter("id", "in", new ArrayList<>(ruleIds)));
        }
        // The rows are copied into an ArrayList so disabled rows can be removed. The order by rule
        // number is the order of the returned rules.
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(RULE_ENTITY, RULE_FIELDS, filters.toArray(new QFilter[0]), "number"));
        if (Boolean.TRUE.equals(onlyEnable)) {
            // Status is filtered in memory with isTrue, so a boolean true, "1" or "true" counts as
            // enabled. An onlyEnable of null or FALSE keeps rules of every status.
            rows.removeIf(row -> !isTrue(row.get("status")));
        }
        // Returning here avoids the two child queries running with an empty id list.
        if (rows.isEmpty()) {
            return new ArrayList<>(0);
        }
        // One query per child entity covers all rules, grouped by ruleid, instead of one query per
        // rule. A rule without child rows gets an empty list below.
        Map<Long, List<DynamicObject>> memberRows = loadByRule(MEMBER_ENTITY, "ruleid,memberkey,isleft,dimenstionjsonfix", rows);
        Map<Long, List<DynamicObject>> functionRows = loadByRule(FUNCTION_ENTITY, "ruleid,functionkey,functioninfostr,functiontype,functionshowstr", rows);
        List<RuleDto> rules = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Long id = row.getLong("id");
            rules.add(toRuleDto(row, memberRows.getOrDefault(id, Collections.emptyList()), functionRows.getOrDefault(id, Collections.emptyList())));
        }
        return rules;
    }

    /**
     * The rules bound directly to a template.
     */
    public Set<Long> getDirectRuleByTempId(Long templateId) {
        return RuleRelationService.getInstance().getDirectRuleByTempId(templateId);
    }

    private static Map<Long, List<DynamicObject>> loadByRule(String entity, String fields, List<DynamicObject> rules) {
        List<Long> ids = new ArrayList<>(rules.size());
        rules.forEach(rule -> ids.add(rule.getLong("id")));
        Map<Long, List<DynamicObject>> result = new HashMap<>(rules.size());
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter("ruleid", "in", ids)})) {
            result.computeIfAbsent(row.getLong("ruleid"), k -> new ArrayList<>(4)).add(row);
        }
        return result;
    }

    private RuleDto toRuleDto(DynamicObject row, List<DynamicObject> memberRows, List<DynamicObject> functionRows) {
        RuleDto rule = new RuleDto();
        rule.setId(row.getLong("id"));
        rule.setNumber(row.getString("number"));
        rule.setName(row.getString("name"));
        rule.setStatus(isTrue(row.get("status")));
        rule.setModelId(toLong(row.get("model")));
        rule.setBizCtrlRangeId(toLong(row.get("bizctrlrange")));
        rule.setMainDimensionId(toLong(row.get("maindimension")));
        // bizmodels may hold several comma-separated ids, and only the first becomes the dataset
        // id; for example, "101, 102" gives 101.
        String datasets = row.getString("bizmodels");
        if (StringUtils.isNotBlank(datasets)) {
            rule.setDataSetId(toLong(StringUtils.split(datasets, ",")[0].trim()));
        }
        String executeRange = row.getString("executerange");
        // The same execute range text is parsed by two LeafFeature types, the platform's and this
        // module's, and both are kept on the rule.
        rule.setLeafFeature(kd.bos.algo.olap.LeafFeature.of(executeRange));
        rule.setNewLeafFeature(kd.epm.eb.olap.service.LeafFeature.of(executeRange));
        rule.setFormulaString(row.getString("formulastring"));
        rule.setFormulaStringForParse(row.getString("formulastringforparse"));
        rule.setUseScope(row.getString("usescope"));
        rule.setSuccessors(row.getString("successors"));
        rule.setOffsetSuccessors(row.getString("offsetsuccessors"));
        rule.setSkipSelf(isTrue(row.get("skipself")));
        // The offsets and the functions must be set before the member loop, which reads both.
        rule.setOffsetMap(offsets(row.getString("periodoffset")));
        rule.setFunctions(functions(rule.getId(), functionRows));

        // Without a model there is no model cache, and without a business model there are no
        // views. In either case addScope keeps the scope member numbers as stored.
        IModelCacheHelper modelCache = rule.getModelId() == null ? null : ModelCacheContext.getOrCreate(rule.getModelId());
        Map<String, Long> viewMap = modelCache == null || rule.getBizCtrlRangeId() == null ? Collections.emptyMap()
                : modelCache.getViewsByBusModel(rule.getBizCtrlRangeId());

        // Maps a dimension number to the left item's member numbers, in insertion order and
        // without duplicates.
        Map<String, Set<String>> leftMembers = new LinkedHashMap<>(8);
        for (DynamicObject memberRow : memberRows) {
            String memberKey = memberRow.getString("memberkey");
            List<FormulaMemberDto> members = parseMembers(memberRow.getString("dimenstionjsonfix"));
            // For the left item, its key is kept and its non-variable members are gathered per
            // dimension. If several rows are marked left, the last key wins and their members are
            // merged.
            if (isLeft(memberRow.get("isleft"))) {
                rule.setLeftMemberKey(memberKey);
                for (FormulaMemberDto member : members) {
                    if (!member.getVariable()) {
                        leftMembers.computeIfAbsent(member.getDimNumber(), k -> new LinkedHashSet<>()).add(member.getNumber());
                    }
                }
                continue;
            }
            // Variable members are always skipped. For a right item that has a period offset, its
            // BudgetPeriod members are also left out. For example, an offset item with an account
            // member A1 and a BudgetPeriod member gives only the account dimension with [A1].
            boolean offset = rule.getOffsetMap().containsKey(memberKey);
            Map<String, Set<String>> pageMembers = new LinkedHashMap<>(8);
            for (FormulaMemberDto member : members) {
                if (member.getVariable() || offset && SysDimensionEnum.BudgetPeriod.getNumber().equals(member.getDimNumber())) {
                    continue;
                }
                pageMembers.computeIfAbsent(member.getDimNumber(), k -> new LinkedHashSet<>()).add(member.getNumber());
            }
            rule.getRightPageMembers().put(memberKey, pageMembers);
            Map<String, Set<String>> readMembers = new LinkedHashMap<>(8);
            // readMembers gets fresh sets, so later changes to an item's read members do not alter
            // its page members.
            pageMembers.forEach((dim, numbers) -> readMembers.put(dim, new LinkedHashSet<>(numbers)));
            rule.getRightMembers().put(memberKey, readMembers);

            RuleRightItemDto item = new RuleRightItemDto();
            item.setMemberKey(memberKey);
            item.setFormulaMemberList(members);
            // A function whose refMemKey equals this item's key is linked to it; if several match,
            // the last one in the function list wins.
            for (RuleFunction function : rule.getFunctions()) {
                Object refMemKey = function.getAllValues() == null ? null : function.getAllValues().get("refMemKey");
                if (refMemKey != null && memberKey.equals(refMemKey.toString())) {
                    item.setRefFunctionKey(String.valueOf(function.getFunctionKey()));
                }
            }
            rule.getRuleRightItemDto().add(item);
        }
        // This runs after the member loop so that the scope only adds dimensions the left item did
        // not fix.
        addScope(leftMembers, rule.getUseScope(), modelCache, viewMap);
        rule.setLeftMembers(leftMembers);
        return rule;
    }

    /**
     * Adds the members of the scope conditions (JSON list of conditions, each a dimension with its
     * members and their ranges) for the dimensions the left item does not fix.
     */
    private static void addScope(Map<String, Set<String>> leftMembers, String useScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        // Only a JSON array is read; blank or other text adds nothing.
        if (StringUtils.isBlank(useScope) || !useScope.trim().startsWith("[")) {
            return;
        }
        JSONArray conditions = JSON.parseArray(useScope);
        // This snapshot of the left item's dimensions is taken before any scope is added. A
        // dimension that appears in two conditions is therefore merged rather than skipped the
        // second time.
        Set<String> fixed = new HashSet<>(leftMembers.keySet());
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            String dimNumber = condition.getString("dimensionNumber");
            JSONArray memberList = condition.getJSONArray("memberList");
            if (dimNumber == null || fixed.contains(dimNumber) || memberList == null) {
                continue;
            }
            Set<String> numbers = leftMembers.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>());
            for (int j = 0; j < memberList.size(); j++) {
                JSONObject member = memberList.getJSONObject(j);
                String number = member.getString("number");
                // Members without a number and property members (prop true) are skipped.
                if (number == null || Boolean.TRUE.equals(member.getBoolean("prop"))) {
                    continue;
                }
                String range = member.getString("range");
                List<Member> members = null;
                // A numeric range is passed to getMember together with the dimension's view. The
                // stored number alone is used instead when the range is missing or not numeric,
                // when there is no model cache, when the lookup throws, or when it finds nothing.
                if (modelCache != null && StringUtils.isNumeric(range)) {
                    try {
                        members = modelCache.getMember(dimNumber, viewMap.get(dimNumber), number, Integer.parseInt(range));
                    } catch (RuntimeException e) {
                        log.warn("rule scope member " + dimNumber + "." + number + " not found: " + e.getMessage());
                    }
                }
                if (members == null || members.isEmpty()) {
                    numbers.add(number);
                } else {
                    // Otherwise the numbers of the resolved members are added in place of the
                    // stored number.
                    members.forEach(m -> numbers.add(m.getNumber()));
                }
            }
        }
    }

    /**
     * Right item key to the offset of the period variable stored for it.
     */
    private static Map<String, Integer> offsets(String periodOffset) {
        Map<String, Integer> offsets = new HashMap<>(4);
        // The text is expected to be a JSON object that maps a right item key to a period variable
        // id, such as {"R1": 5}. Anything else yields no offsets.
        if (StringUtils.isBlank(periodOffset) || !periodOffset.trim().startsWith("{")) {
            return offsets;
        }
        JSONObject variables = JSON.parseObject(periodOffset);
        if (variables.isEmpty()) {
            return offsets;
        }
        Map<Long, Integer> variableOffsets = new HashMap<>(variables.size());
        List<Long> ids = new ArrayList<>(variables.size());
        variables.values().forEach(v -> ids.add(toLong(v)));
        // One query fetches all the variable ids, and each variable's offset is then mapped back
        // to its item key.
        for (DynamicObject variable : QueryServiceHelper.query("eb_periodvariable", "id,offset", new QFilter[]{new QFilter("id", "in", ids)})) {
            variableOffsets.put(variable.getLong("id"), variable.getInt("offset"));
        }
        // An id that is not found gives offset 0, and the item still counts as offset in
        // toRuleDto. For example, {"R1":5,"R2":9}, where only variable 5 exists with offset -1,
        // gives R1=-1 and R2=0.
        variables.forEach((key, id) -> offsets.put(key, variableOffsets.getOrDefault(toLong(id), 0)));
        return offsets;
    }

    private static List<RuleFunction> functions(Long ruleId, List<DynamicObject> functionRows) {
        List<RuleFunction> functions = new ArrayList<>(functionRows.size());
        for (DynamicObject row : functionRows) {
            RuleFunction function = RuleFunctionFactory.getFunction(row.getString("functionkey"), row.getString("functioninfostr"), row.getString("functiontype"));
            // Rows for which the factory returns no function are dropped.
            if (function == null) {
                continue;
            }
            function.setBizRuleId(ruleId);
            function.setFunctionShowStr(row.getString("functionshowstr"));
            functions.add(function);
        }
        return functions;
    }

    private static List<FormulaMemberDto> parseMembers(String json) {
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>(0);
        }
        String text = json.trim();
        // Blank text, or an object without refDimMembers, gives an empty list.
        if (text.startsWith("[")) {
            return JSON.parseArray(text, FormulaMemberDto.class);
        }
        // a single stored item with its members under refDimMembers
        JSONArray refDimMembers = JSON.parseObject(text).getJSONArray("refDimMembers");
        return refDimMembers == null ? new ArrayList<>(0) : refDimMembers.toJavaList(FormulaMemberDto.class);
    }

    private static boolean isLeft(Object value) {
        return isTrue(value);
    }

    /**
     * Accepts a Boolean, or the text "1" or "true" in any case with spaces trimmed. Null and
     * anything else, such as 0 or "yes", count as false.
     */
    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /**
     * Handles numbers, referenced DynamicObjects (through their primary key) and numeric text.
     * Blank text gives null, and non-numeric text makes Long.valueOf throw NumberFormatException.
     */
    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }
}

/*
 * Models one business-rule function: its rule id, key, name, display text and a parameter map,
 * turned into a row of the function entity, a parse string, member quote records or a resolved
 * member set. Parameters live in allValues, whose iteration order sets the order of the extra
 * arguments in the parse string. When the childIsFun key is present, the dimmember or
 * dimmemberrange slot holds a nested function's JSON. getChildFunction parses that JSON through
 * RuleFunctionFactory, and genNewFunParseStr and genFunctionRefQuote recurse into the result.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * 业务规则的函数。参数放在 allValues 中（存于 functioninfostr）：dimensionlist 维度编码，dimmember 成员编码
 * （多个以逗号分隔）或子函数的 JSON，dimmemberrange 成员范围或子函数的 JSON，childIsFun 表示成员是子函数，
 * 以及属性（attribute、attributeval）、识别函数的科目、税率等。
 */
public class RuleFunction implements IRuleFunction, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String FUNCTION_ENTITY = "eb_rulefunctionsentity";
    private static final String DIMENSION = "dimensionlist";
    private static final String MEMBER = "dimmember";
    private static final String MEMBER_RANGE = "dimmemberrange";
    /**
     * Only the presence of this key counts; childIsFun() checks containsKey, so even a false or
     * null value marks the member slot as a child function.
     */
    private static final String CHILD_IS_FUN = "childIsFun";

    private Long bizRuleId;
    private String functionKey;
    private String functionName;
    private String functionShowStr;
    /**
     * Null until setValue or setAllVals fills it; every reader in this class treats null as having
     * no parameters.
     */
    private Map<String, Object> allValues;

    @Override
    public Long getBizRuleId() {
        return bizRuleId;
    }

    @Override
    public void setBizRuleId(Long bizRuleId) {
        this.bizRuleId = bizRuleId;
    }

    @Override
    public String getFunctionKey() {
        return functionKey;
    }

    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    @Override
    public String getFunctionShowStr() {
        return functionShowStr;
    }

    public void setFunctionShowStr(String functionShowStr) {
        this.functionShowStr = functionShowStr;
    }

    @Override
    public Map<String, Object> getAllValues() {
        return allValues;
    }

    /**
     * The JSON key "allValues" is mapped onto this differently named setter so deserialization
     * fills the map; the given map is stored as is.
     */
    @JsonProperty("allValues")
    public void setAllVals(Map<String, Object> allValues) {
        this.allValues = allValues;
    }

    @Override
    public void setValue(String key, Object value) {
        if (allValues == null) {
            // Created with insertion order so parameters appear in the parse string in the order
            // they were set.
            allValues = new LinkedHashMap<>(8);
        }
        allValues.put(key, value);
    }

    @Override
    public DynamicObject toDynamicObj() {
        DynamicObject function = BusinessDataServiceHelper.newDynamicObject(FUNCTION_ENTITY);
        function.set("ruleid", bizRuleId);
        function.set("functionkey", functionKey);
        function.set("functiontype", functionName);
        function.set("functionshowstr", functionShowStr);
        // A null map is serialized as an empty map, so functioninfostr always gets a JSON value.
        function.set("functioninfostr", SerializationUtils.toJsonString(allValues == null ? new LinkedHashMap<>(0) : allValues));
        return function;
    }

    private String getString(String key) {
        Object value = allValues == null ? null : allValues.get(key);
        // Values of any type come back through toString, so a stored number 13 is read as "13".
        return value == null ? null : value.toString();
    }

    private boolean childIsFun() {
        return allValues != null && allValues.containsKey(CHILD_IS_FUN);
    }

    /** 子函数：childIsFun 时 dimmember（或 dimmemberrange）里存的函数。 */
    private RuleFunction getChildFunction() {
        if (!childIsFun()) {
            return null;
        }
        // dimmember is preferred; dimmemberrange is used only when dimmember is missing or empty.
        String funStr = getString(MEMBER);
        if (funStr == null || funStr.isEmpty()) {
            funStr = getString(MEMBER_RANGE);
        }
        return funStr == null || funStr.isEmpty() ? null : RuleFunctionFactory.fromJsonString(funStr);
    }

    /** 直接选定的成员编码（dimmember，逗号分隔）；子函数时为空。 */
    private List<String> getMemberNumbers() {
        // When the member slot holds a child function, its JSON is not a list of member numbers,
        // so no numbers are returned.
        String members = childIsFun() ? null : getString(MEMBER);
        if (members == null || members.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> numbers = new ArrayList<>(4);
        // Pieces are trimmed and blank ones dropped; for example " A01, ,B02" gives [A01, B02].
        for (String number : members.split(",")) {
            if (!number.trim().isEmpty()) {
                numbers.add(number.trim());
            }
        }
        return numbers;
    }

    /**
     * 展开为 函数名(维度,成员或子函数,其他参数...)；子函数递归展开。
     */
    @Override
    public String genNewFunParseStr() {
        // Trace: name "Parent" with {dimensionlist: "Entity", dimmember: "E01"} gives
        // "Parent(Entity,E01)". The dimension always comes first, then the expanded child, then
        // the other values in map order. A null map gives "Parent()".
        List<String> args = new ArrayList<>(6);
        if (allValues != null) {
            String dimNumber = getString(DIMENSION);
            if (dimNumber != null) {
                args.add(dimNumber);
            }
            RuleFunction child = getChildFunction();
            if (child != null) {
                args.add(child.genNewFunParseStr());
            }
            for (Map.Entry<String, Object> entry : allValues.entrySet()) {
                String key = entry.getKey();
                // Skips the dimension (already added), the flag, null values, and the member slots
                // whose content was already expanded as the child.
                if (DIMENSION.equals(key) || CHILD_IS_FUN.equals(key) || entry.getValue() == null
                        || (child != null && (MEMBER.equals(key) || MEMBER_RANGE.equals(key)))) {
                    continue;
                }
                args.add(entry.getValue().toString());
            }
        }
        return functionName + '(' + String.join(",", args) + ')';
    }

    /**
     * 函数（及其子函数）所选维度成员的引用记录。
     */
    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizModelId, Long ruleId) {
        List<MemberQuoteDao> quotes = new ArrayList<>(4);
        String dimNumber = getString(DIMENSION);
        if (dimNumber != null) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Dimension dimension = modelCache.getDimension(dimNumber);
            if (dimension != null) {
                // Members not found in the model cache are skipped. An unknown dimension yields no
                // quotes at this level, but the child is still processed below.
                for (String number : getMemberNumbers()) {
                    Member member = modelCache.getMember(dimNumber, number);
                    if (member != null) {
                        quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(), member.getId(),
                                MemberQuoteResourceEnum.BizRule, ruleId));
                    }
                }
            }
        }
        RuleFunction child = getChildFunction();
        if (child != null) {
            // The child's quotes are appended after this level's own and carry the same model,
            // business-model and rule ids.
            quotes.addAll(child.genFunctionRefQuote(modelId, bizModelId, ruleId));
        }
        return quotes;
    }

    /**
     * 按函数解析维度上的实际成员：Parent 取各成员的上级，Sibling 取同级成员，Relative 取成员及其下级；
     * 其他函数或其他维度原样返回。成员按视图 viewMap 中该维度的视图取。
     */
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber,
            Set<String> memberNumbers) {
        Set<String> result = new LinkedHashSet<>(16);
        // The result is a LinkedHashSet, so input order is kept and duplicate numbers merge; null
        // input gives an empty set.
        if (memberNumbers == null) {
            return result;
        }
        String funDim = getString(DIMENSION);
        // A function bound to another dimension leaves the members unchanged; a function with no
        // dimension applies to whatever dimension is asked.
        if (funDim != null && !funDim.equals(dimNumber)) {
            result.addAll(memberNumbers);
            return result;
        }
        // With no view for this dimension, every lookup below uses the view-less cache methods.
        Long viewId = viewMap == null ? null : viewMap.get(dimNumber);
        for (String number : memberNumbers) {
            Member member = viewId == null ? modelCache.getMember(dimNumber, number)
                    : modelCache.getMember(dimNumber, viewId, number);
            if (member == null) {
                continue;
            }
            if ("Parent".equals(functionName)) {
                List<Member> parents = viewId == null ? modelCache.getParents(member, false)
                        : modelCache.getParents(viewId, member, false);
                // Only the first parent is taken; a member without a parent adds nothing.
                if (!parents.isEmpty()) {
                    result.add(parents.get(0).getNumber());
                }
            } else if ("Sibling".equals(functionName)) {
                for (Member brother : viewId == null ? modelCache.getBrother(member, false)
                        : modelCache.getMember(dimNumber, viewId, number, RangeEnum.PEERS_EXCLUDE.getIndex())) {
                    result.add(brother.getNumber());
                }
            } else if ("Relative".equals(functionName)) {
                // This branch does not use viewId; the children come from the view-less
                // getChildren.
                for (Member child : modelCache.getChildren(member, true)) {
                    result.add(child.getNumber());
                }
            } else {
                // Any other function name passes the member's own number through, although numbers
                // missing from the cache were already dropped above.
                result.add(member.getNumber());
            }
        }
        return result;
    }
}

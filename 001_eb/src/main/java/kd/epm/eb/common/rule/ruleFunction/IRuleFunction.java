/*
 * The contract for a function inside a business rule formula. A function has a key, a name and a
 * display string, is tied to a rule id, and holds named parameter values. From these it can
 * produce its parse expression, the member quote records for its rule, and a storage row.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * 业务规则公式中的函数：函数键（公式里引用它的 key）、函数名（RuleFunctionEnum 的名字）、显示串和各参数值。
 */
public interface IRuleFunction {

    String getFunctionKey();

    String getFunctionName();

    String getFunctionShowStr();

    Long getBizRuleId();

    void setBizRuleId(Long bizRuleId);

    Map<String, Object> getAllValues();

    /**
     * 函数在解析用表达式中的展开串。
     */
    String genNewFunParseStr();

    /**
     * 函数引用的维度成员，作为规则的成员引用记录。
     */
    List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizModelId, Long ruleId);

    void setFunctionShowStr(String functionShowStr);

    /**
     * 设置一个参数值（如 refMemKey：函数引用的成员键）。
     */
    void setValue(String key, Object value);

    /**
     * 函数的存储行（eb_rulefunctionsentity）：规则、函数键、函数名、显示串和参数 JSON。
     */
    DynamicObject toDynamicObj();
}

/*
 * Converts a four-argument tax function between the editor's token list and a rule-function object
 * that keeps its arguments in a value map. convertToFunction reads the account, period count,
 * confirm-period count and percent rate from fixed token positions and stores them under account,
 * returnperiodnum, confirmperiod and taxrate. convertToFormulaPojo reads those keys back and lays
 * the tokens out as @name ( account , periods , confirm , rate ). The two methods must agree on
 * this layout, because the reader picks tokens by position and the writer is what creates those
 * positions.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

public class RPFunctionConvert implements IFunctionConvert {

    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
        // The concrete function class comes from the factory, keyed by the token's tool enum key.
        // This is the same value convertToFormulaPojo writes from getFunctionName.
        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

        Map<String, Object> allValues = new HashMap<>();
        ruleFunction.setAllVals(allValues);

        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();

        //小工具参数
        //账户
        FormulaPojo accountFormulaPojo = subFormulaPojoList.get(2);
        // Index 2 is the account token in the layout convertToFormulaPojo writes: @name at 0, "("
        // at 1, then the arguments on even indices with one separator between each. This holds
        // only while each text list from RuleJsUtils is a single token.
        FormulaMemberPojo accountMemberPojo = RuleJsUtils.toFormulaMemberPojo(modelCacheHelper, accountFormulaPojo);

        FormulaPojo periodFormulaPojo = subFormulaPojoList.get(4);
        //期数
        Integer returnperiodnum = Convert.toInt(periodFormulaPojo.getValueString());

        //确认期数
        FormulaPojo confirmperiodFormulaPojo = subFormulaPojoList.get(6);
        Integer confirmperiod = Convert.toInt(confirmperiodFormulaPojo.getValueString());

        //税率
        FormulaPojo taxrateFormulaPojo = subFormulaPojoList.get(8);
        String replace = taxrateFormulaPojo.getValueString().replace("%", "");
        // Rate text such as "13%" loses its percent sign and is divided by 100, giving 0.13.
        // Division by 100 always terminates, so the exact divide cannot throw, but text that is
        // not a number makes the BigDecimal constructor throw NumberFormatException.
        BigDecimal taxrate = new BigDecimal(replace).divide(new BigDecimal(100));
        allValues.put("taxrate", taxrate);
        allValues.put("confirmperiod", confirmperiod);
        allValues.put("returnperiodnum", returnperiodnum);
        // The account member is kept as a JSON string of FormulaMemberPojo and is parsed back with
        // JsonUtils.readValue when the tokens are rebuilt.
        allValues.put("account", JsonUtils.getJsonString(accountMemberPojo));

        return ruleFunction;
    }

    /**
     * 转换为公式Pojo
     */
    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();
        String functionKey = ruleFunction.getFunctionKey();

        FormulaPojo functionFormulaPojo = new FormulaPojo();
        // Each rebuild gets a fresh uuid, so the function token's uuid does not survive a round
        // trip.
        functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        functionFormulaPojo.setTypeString("function");
        functionFormulaPojo.setToolEnumKeyString(functionName);
        functionFormulaPojo.setKeyString(functionKey);
        functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());

        List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
        functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);

        FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
        indivisibleFormulaPojo.setTypeString("indivisible");
        // Only this leading @name token carries the showFunctionEditPage callback. The member
        // token's callback is cleared below, and the number tokens get none.
        indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
        indivisibleFormulaPojo.setValueString("@" + functionName);

        subFormulaPojoList.add(indivisibleFormulaPojo);
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));
        Map<String, Object> allValues = ruleFunction.getAllValues();
        // The rate goes through Convert.toBigDecimal, but the two period counts are cast, so those
        // entries must hold Integer objects or the cast throws ClassCastException.
        BigDecimal taxrate = Convert.toBigDecimal(allValues.get("taxrate"));
        Integer returnperiodnum = (Integer) allValues.get("returnperiodnum");
        Integer confirmperiod = (Integer) allValues.get("confirmperiod");
        String account = (String) allValues.get("account");
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
        FormulaPojo memberFormulaPojo = RuleJsUtils.toFormulaPojo(modelCacheHelper, formulaMemberPojo);
        memberFormulaPojo.setCallbackMethodNameString(null);
        subFormulaPojoList.add(memberFormulaPojo);
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        FormulaPojo indivisibleFormulaPojo2 = new FormulaPojo();
        indivisibleFormulaPojo2.setTypeString("indivisible");
        // Period counts are written as plain digit text, the same text convertToFunction parses
        // with Convert.toInt.
        indivisibleFormulaPojo2.setValueString(Convert.toStr(returnperiodnum));
        subFormulaPojoList.add(indivisibleFormulaPojo2);
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        FormulaPojo indivisibleFormulaPojo3 = new FormulaPojo();
        indivisibleFormulaPojo3.setTypeString("indivisible");
        indivisibleFormulaPojo3.setValueString(Convert.toStr(confirmperiod));
        subFormulaPojoList.add(indivisibleFormulaPojo3);
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));


        FormulaPojo indivisibleFormulaPojo4 = new FormulaPojo();
        indivisibleFormulaPojo4.setTypeString("indivisible");
        // The fraction goes back to percent text with at least two decimals, e.g. 0.13 -> "13.00%".
        // Further decimal places of the rate are kept as entered.
        BigDecimal percent = taxrate.multiply(new BigDecimal(100)).stripTrailingZeros();
        // stripTrailingZeros can leave a negative scale: 0.1 times 100 gives 10.0, which becomes
        // 1E+1. Raising the scale to at least 2 turns that into 10.00, so the token reads "10.00%"
        // rather than exponent form.
        indivisibleFormulaPojo4.setValueString(percent.setScale(Math.max(2, percent.scale())).toString() + '%');
        subFormulaPojoList.add(indivisibleFormulaPojo4);
        // The closing ")" ends the layout at index 9, after the rate at index 8.
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));


        return functionFormulaPojo;
    }
}

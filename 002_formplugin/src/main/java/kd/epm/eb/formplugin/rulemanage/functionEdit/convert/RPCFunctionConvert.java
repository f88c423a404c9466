/*
 * Converts a four-argument rule function between editor tokens and a RuleFunction value map; the
 * arguments are account, period, an integer confirm period and a percentage tax rate.
 * convertToFunction reads them at token indices 2, 4, 6 and 8, turns account and period into
 * FormulaMemberPojo JSON and turns the rate into a fraction. convertToFormulaPojo parses those
 * values back and emits tokens in the same order, separated by comma text. The map keys "account",
 * "returnperiod", "confirmperiod" and "taxrate" must match between the two methods, as must the
 * value types they are cast to.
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

public class RPCFunctionConvert implements IFunctionConvert {

	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
		
		Map<String, Object> allValues = new HashMap<>();
    	ruleFunction.setAllVals(allValues);
    	
    	List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
    	FormulaPojo accountFormulaPojo = subFormulaPojoList.get(2);
    	// The account and period tokens go through RuleJsUtils.toFormulaMemberPojo and are kept as
    	// JSON strings, not as bare numbers as in the other converters.
    	FormulaMemberPojo accountMemberPojo = RuleJsUtils.toFormulaMemberPojo(modelCacheHelper, accountFormulaPojo);

    	FormulaPojo periodFormulaPojo = subFormulaPojoList.get(4);
		FormulaMemberPojo periodMemberPojo = RuleJsUtils.toFormulaMemberPojo(modelCacheHelper, periodFormulaPojo);

		FormulaPojo confirmperiodFormulaPojo = subFormulaPojoList.get(6);
		Integer confirmperiod = Convert.toInt(confirmperiodFormulaPojo.getValueString());

		FormulaPojo taxrateFormulaPojo = subFormulaPojoList.get(8);
		// Every percent sign is removed before parsing, so "13%" and "13" both give 0.13; text
		// that is not a decimal number throws NumberFormatException.
		String replace = taxrateFormulaPojo.getValueString().replace("%", "");
		// Dividing by 100 always terminates, so divide needs no rounding mode; "12.5%" becomes
		// 0.125.
		BigDecimal taxrate = new BigDecimal(replace).divide(new BigDecimal(100));

		allValues.put("taxrate", taxrate);
		allValues.put("confirmperiod", confirmperiod);
		allValues.put("returnperiod", JsonUtils.getJsonString(periodMemberPojo));
		allValues.put("account", JsonUtils.getJsonString(accountMemberPojo));


		return ruleFunction;
	}

	@Override
	public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
		String functionName = ruleFunction.getFunctionName();
		String functionKey = ruleFunction.getFunctionKey();
		FormulaPojo functionFormulaPojo = new FormulaPojo();
		functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
		functionFormulaPojo.setTypeString("function");


		functionFormulaPojo.setToolEnumKeyString(functionName);
		functionFormulaPojo.setKeyString(functionKey);
		functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());
		List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
		functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);

		// 函数名
		FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
		indivisibleFormulaPojo.setTypeString("indivisible");
		indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
		indivisibleFormulaPojo.setValueString("@" + functionName);
		subFormulaPojoList.add(indivisibleFormulaPojo);
		// (
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));
		Map<String, Object> allValues = ruleFunction.getAllValues();

		// The casts rely on the map still holding the types convertToFunction put: a BigDecimal
		// rate, an Integer period and JSON strings for account and period.
		BigDecimal taxrate = (BigDecimal)allValues.get("taxrate");
		String returnperiod = (String)allValues.get("returnperiod");
		FormulaMemberPojo periodMemberPojo = JsonUtils.readValue(returnperiod, FormulaMemberPojo.class);
		Integer confirmperiod  = (Integer)allValues.get("confirmperiod");
		String account = (String)allValues.get("account");
		FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);

		//科目
		FormulaPojo accountFormulaPojo = RuleJsUtils.toFormulaPojo(modelCacheHelper, accountMemberPojo);
		// Any callback name from toFormulaPojo is cleared on the account token, unlike the
		// function-name token, which keeps showFunctionEditPage.
		accountFormulaPojo.setCallbackMethodNameString(null);
		subFormulaPojoList.add(accountFormulaPojo);
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
		//期间
		FormulaPojo periodFormulaPojo = RuleJsUtils.toFormulaPojo(modelCacheHelper, periodMemberPojo);
		// Cleared here too, as for the account token.
		periodFormulaPojo.setCallbackMethodNameString(null);
		subFormulaPojoList.add(periodFormulaPojo);
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		//固定的 确定期
		FormulaPojo confirmperiodFormulaPojo = new FormulaPojo();
		confirmperiodFormulaPojo.setTypeString("indivisible");
		// The confirm period becomes an indivisible text token with no id or number, which is why
		// convertToFunction reads its display value.
		confirmperiodFormulaPojo.setValueString(Convert.toStr(confirmperiod));

		subFormulaPojoList.add(confirmperiodFormulaPojo);
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		//固定的 税率
		FormulaPojo taxrateFormulaPojo = new FormulaPojo();
		// With a stored rate of 0.125, the percentage 12.500 strips to 12.5 and is padded to
		// "12.50%".
		taxrateFormulaPojo.setTypeString("indivisible");
		// Turns the fraction back into a percentage with at least two decimals; 0.13 becomes
		// "13.00%". Further decimal places of the rate are kept as entered.
		BigDecimal percent = taxrate.multiply(new BigDecimal(100)).stripTrailingZeros();
		taxrateFormulaPojo.setValueString(
				percent.setScale(Math.max(2, percent.scale())).toString() + '%');

		subFormulaPojoList.add(taxrateFormulaPojo);
		// Only the closing bracket follows the tax rate, making it the last argument, at index 8.
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
		return functionFormulaPojo;
	}

}

/*
 * Converts one rule function between its editor form and a RuleFunction. The editor form is a
 * FormulaPojo whose sub-token list reads function name, "(", dimension, ",", member, ")". The
 * RuleFunction's value map holds only the dimension number and the member number.
 * convertToFormulaPojo writes that token layout, and convertToFunction reads it back by fixed
 * positions, so both methods must keep the same order and the same keys "dimensionlist" and
 * "dimmember". Names and ids come from the model cache when tokens are built; only the numbers are
 * kept on the way back.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

public class ICFunctionConvert implements IFunctionConvert {

	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		// The concrete function type comes from the pojo's tool enum key, which
		// convertToFormulaPojo fills from the function name.
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
		
		Map<String, Object> allValues = new HashMap<>();
    	ruleFunction.setAllVals(allValues);
    	
    	List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
    	// Index 2 is the dimension token and index 4 the member token in the layout
    	// convertToFormulaPojo builds, given one token per punctuation text; a shorter list throws
    	// IndexOutOfBoundsException.
    	FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
    	String dimNumber = dimensionFormulaPojo.getNumberString();
    	allValues.put("dimensionlist", dimNumber);
    	
    	FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
    	String memberNumber = memberFormulaPojo.getNumberString();
    	allValues.put("dimmember", memberNumber);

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

		// 维度
		String dimNumber = (String)allValues.get("dimensionlist");
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		FormulaPojo dimensionFormulaPojo = new FormulaPojo();
		dimensionFormulaPojo.setTypeString("indivisible");
		// The dimension number must resolve in the model cache, since its name, id and number are
		// read without a null check.
		dimensionFormulaPojo.setValueString(dimension.getName());
		dimensionFormulaPojo.setIdString(dimension.getId().toString());
		dimensionFormulaPojo.setNumberString(dimension.getNumber());
		subFormulaPojoList.add(dimensionFormulaPojo);

		// ,
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
		
		// 成员
		String memberNumber = (String)allValues.get("dimmember");
		Member member = modelCacheHelper.getMember(dimNumber, memberNumber);
		FormulaPojo memberFormulaPojo = new FormulaPojo();
		memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
		// An unknown member number leaves a token with only a uuid and the "member" type; its
		// name, id and number stay unset.
		if(member != null) {
			memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
			memberFormulaPojo.setValueString(member.getName());
			memberFormulaPojo.setNumberString(member.getNumber());
		}
		memberFormulaPojo.setTypeString("member");
		subFormulaPojoList.add(memberFormulaPojo);

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
		return functionFormulaPojo;
	}

}

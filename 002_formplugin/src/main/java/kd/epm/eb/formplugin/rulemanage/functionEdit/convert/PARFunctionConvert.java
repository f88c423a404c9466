/*
 * Converts a rule function between editor tokens and a RuleFunction value map. The function takes
 * a dimension argument and a second argument that is either a member of that dimension or a nested
 * function. For a plain member the map keeps the member number under "dimmember". For a nested
 * function it keeps the child RuleFunction serialized as JSON there and adds the "childIsFun"
 * marker. convertToFormulaPojo rebuilds the child through RuleJsUtils, splices its tokens inline
 * and also attaches it as the child pojo; convertToFunction checks that child pojo to take the
 * nested branch.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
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

public class PARFunctionConvert implements IFunctionConvert {

	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
		
		Map<String, Object> allValues = new HashMap<>();
    	ruleFunction.setAllVals(allValues);
    	
    	List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
    	FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
    	String dimNumber = dimensionFormulaPojo.getNumberString();
    	allValues.put("dimensionlist", dimNumber);
    	
    	// Index 4 is fetched even when a child function is present, so the token list must always
    	// reach at least five entries.
    	FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);

		if(functionFormulaPojo.getChildFormulaPojo() != null) {

			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			// The child is converted through RuleJsUtils and serialized whole; the reverse path
			// parses it with RuleFunctionFactory.fromJsonString.
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper,childFormulaPojo);
			allValues.put("childIsFun", "true");
			allValues.put("dimmember", SerializationUtils.toJsonString(childFun));
		}else{
			String memberNumber = memberFormulaPojo.getNumberString();
			allValues.put("dimmember", memberNumber);
		}

		return ruleFunction;
	}

	@Override
	public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
		String functionName = ruleFunction.getFunctionName();
		String functionKey = ruleFunction.getFunctionKey();
		FormulaPojo functionFormulaPojo = new FormulaPojo();
		functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
		functionFormulaPojo.setTypeString("function");
		// The new-function flag is set here and in REFunctionConvert, but not by the IC or RPC
		// converters.
		functionFormulaPojo.setNewFun(true);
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
		dimensionFormulaPojo.setValueString(dimension.getName());
		dimensionFormulaPojo.setIdString(dimension.getId().toString());
		dimensionFormulaPojo.setNumberString(dimension.getNumber());
		subFormulaPojoList.add(dimensionFormulaPojo);

		// ,
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		// Only the presence of "childIsFun" is tested, not its value "true".
		if(allValues.containsKey("childIsFun")){
			String funStr = (String)allValues.get("dimmember");
			RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
			FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
			// Storing the child pojo as well as its tokens lets convertToFunction detect the
			// nested case on the next conversion instead of reading index 4.
			functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
			// The child's token list is appended where the member token would go, so the flat list
			// shows the nested call inline before this function's closing bracket.
			subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
		}else{
			// 成员
			String memberNumber = (String)allValues.get("dimmember");
			Member member = modelCacheHelper.getMember(dimNumber, memberNumber);
			FormulaPojo memberFormulaPojo = new FormulaPojo();
			memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
			// A member number missing from the cache still yields a bare "member" token carrying
			// only a uuid.
			if(member != null) {
				memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
				memberFormulaPojo.setValueString(member.getName());
				memberFormulaPojo.setNumberString(member.getNumber());
			}
			memberFormulaPojo.setTypeString("member");
			subFormulaPojoList.add(memberFormulaPojo);

		}
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
		return functionFormulaPojo;
	}

}

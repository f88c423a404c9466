/*
 * Converts a two-argument function, a dimension and a member of it, between the editor's token
 * list and a rule-function object. The dimension is stored by number under dimensionlist. The
 * member is stored either as a member number or, when the function token has a child formula, as
 * the JSON of the nested function together with a childIsFun flag. convertToFormulaPojo looks the
 * dimension and member up in the model cache to rebuild name, id and number tokens, or it rebuilds
 * the nested function and inlines its tokens in the member slot.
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

public class SLFunctionConvert implements IFunctionConvert{
		/**
		 * 转换为函数对象
		 */
		@Override
		public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
			RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
			ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
			ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
			Map<String, Object> allValues = new HashMap<>();
			ruleFunction.setAllVals(allValues);
			//小工具参数
			//维度，用number存储
			List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
			FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
			// Only the dimension token's number is kept; its name and id are read again from the
			// model cache on the way back.
			String dimNumber = dimensionFormulaPojo.getNumberString();
			allValues.put("dimensionlist", dimNumber);

			//维度成员
			FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
			//存在子公式时，说明维度成员为函数
			if (functionFormulaPojo.getChildFormulaPojo() != null) {
				// A child formula takes precedence over the token at index 4. The nested function
				// is converted recursively through RuleJsUtils and serialized whole, so the member
				// argument can itself be a function.
				FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
				IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
				allValues.put("childIsFun", "true");
				allValues.put("dimmember", SerializationUtils.toJsonString(childFun));
			} else {
				// Without a child, only the member's number is kept, and convertToFormulaPojo
				// resolves it within the stored dimension.
				String memberNumber = memberFormulaPojo.getNumberString();
				allValues.put("dimmember", memberNumber);
			}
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
			functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
			functionFormulaPojo.setTypeString("function");
			functionFormulaPojo.setNewFun(true);
			functionFormulaPojo.setToolEnumKeyString(functionName);
			functionFormulaPojo.setKeyString(functionKey);
			functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());

			List<FormulaPojo> subFormulaPojoList = new ArrayList<FormulaPojo>();
			functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);
			//先放'@'函数名
			FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
			indivisibleFormulaPojo.setTypeString("indivisible");
			indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
			indivisibleFormulaPojo.setValueString("@" + functionName);

			subFormulaPojoList.add(indivisibleFormulaPojo);
			subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

			Map<String, Object> allValues = ruleFunction.getAllValues();
			String dimNumber = (String) allValues.get("dimensionlist");
			// The dimension number must resolve in the model cache, because its name, id and
			// number are read from the result without a null check.
			Dimension dimension = modelCacheHelper.getDimension(dimNumber);
			FormulaPojo dimensionFormulaPojo = new FormulaPojo();
			dimensionFormulaPojo.setTypeString("indivisible");
			dimensionFormulaPojo.setValueString(dimension.getName());
			dimensionFormulaPojo.setIdString(dimension.getId().toString());
			dimensionFormulaPojo.setNumberString(dimension.getNumber());

			subFormulaPojoList.add(dimensionFormulaPojo);
			subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

			// Presence of the childIsFun key alone selects the nested-function branch; its value
			// is not checked.
			if (allValues.containsKey("childIsFun")) {
				String funStr = (String) allValues.get("dimmember");
				RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
				FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
				functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
				// The child's own tokens, starting with its @name, are copied into the member
				// position. The child pojo is also kept on the parent, so convertToFunction can
				// find it again through getChildFormulaPojo.
				subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
			} else {
				String memberNumber = (String) allValues.get("dimmember");
				// A member number not found under the dimension leaves a token with only a uuid
				// and the member type, and no name, id or number.
				Member member = modelCacheHelper.getMember(dimNumber, memberNumber);
				FormulaPojo memberFormulaPojo = new FormulaPojo();
				memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
				if (member != null) {
					memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
					memberFormulaPojo.setValueString(member.getName());
					memberFormulaPojo.setNumberString(member.getNumber());
				}
				memberFormulaPojo.setTypeString("member");
				subFormulaPojoList.add(memberFormulaPojo);
			}

			// The closing parenthesis follows whichever member form was written, either a single
			// member token or the inlined child tokens.
			subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
			return functionFormulaPojo;
		}

}

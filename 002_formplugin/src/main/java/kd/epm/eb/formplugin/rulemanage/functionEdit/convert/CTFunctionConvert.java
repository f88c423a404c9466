/*
 * Converts a rule function that takes a dimension and a list of member ranges between a
 * RuleFunction value map and the editor's token list. convertToFunction stores the dimension
 * number and a Base64 list of MemberCondition entries, each with name, number and range index.
 * convertToFormulaPojo reverses this by finding each member again by number in the model cache and
 * emitting "member" tokens separated by ",". Both methods rely on the layout name, "(", dimension,
 * ",", members, ")", so the fixed start index 4 and the trailing bracket must stay in step.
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
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

public class CTFunctionConvert implements IFunctionConvert {

	/**
	 * Reads the tokens into a RuleFunction, copying the function type, key and display string
	 * unchanged.
	 */
	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

		Map<String, Object> allValues = new HashMap<>();
		ruleFunction.setAllVals(allValues);

		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();

		// layout: name, "(", dimension, ",", members..., ")"
		FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
		String dimNumber = dimensionFormulaPojo.getNumberString();
		allValues.put("dimensionlist", dimNumber);

		List<MemberCondition> memberConditionList = new ArrayList<>();
		// The loop runs to the end of the list. The "," tokens and the closing ")" are skipped by
		// the type check, so only member tokens become conditions.
		for (int i = 4; i < subFormulaPojoList.size(); i++) {
			FormulaPojo formulaPojo = subFormulaPojoList.get(i);
			if ("member".equals(formulaPojo.getTypeString())) {
				String memberNumber = formulaPojo.getNumberString();
				String[] split = memberNumber.split("\\.");
				// Example: a token number "X.Y.r" gives range number "r", the last dot segment,
				// whatever the member number contains.
				String rangeNumber = split[split.length - 1];
				RangeEnum rangeEnum = RangeEnum.getRangeByNumber(rangeNumber);
				// The member is found by id within the dimension, so the stored name and number
				// are the cache's current values and not the token text.
				Member member = modelCacheHelper.getMember(dimNumber, Convert.toLong(formulaPojo.getMainMemberIdString()));
				MemberCondition memberCondition = new MemberCondition();
				memberCondition.setName(member.getName());
				memberCondition.setNumber(member.getNumber());
				// The range is stored as its index string, and convertToFormulaPojo turns it back
				// with getRangeByVal.
				memberCondition.setRange(Convert.toStr(rangeEnum.getIndex()));
				memberConditionList.add(memberCondition);
			}
		}

		// The whole condition list is Base64-serialized into one string under "dimmemberrange", so
		// it is empty when no member tokens were present.
		allValues.put("dimmemberrange", SerializationUtils.serializeToBase64(memberConditionList));
		return ruleFunction;
	}

	/**
	 * Rebuilds the token list from the stored dimension and conditions. A fresh uuid is generated
	 * on each call.
	 */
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

		FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
		indivisibleFormulaPojo.setTypeString("indivisible");
		// The head token's callback opens the function edit page when the "@"-prefixed name is
		// clicked.
		indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
		indivisibleFormulaPojo.setValueString("@" + functionName);
		subFormulaPojoList.add(indivisibleFormulaPojo);

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

		Map<String, Object> allValues = ruleFunction.getAllValues();

		String dimNumber = (String) allValues.get("dimensionlist");
		// The dimension must be in the cache, because its name, id and number are read without a
		// null check.
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);

		FormulaPojo dimensionFormulaPojo = new FormulaPojo();
		dimensionFormulaPojo.setTypeString("indivisible");
		dimensionFormulaPojo.setValueString(dimension.getName());
		dimensionFormulaPojo.setIdString(dimension.getId().toString());
		dimensionFormulaPojo.setNumberString(dimension.getNumber());

		subFormulaPojoList.add(dimensionFormulaPojo);
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		String memberNumber = (String) allValues.get("dimmemberrange");
		List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils
				.deSerializeFromBase64(memberNumber);
		for (MemberCondition memberCondition : memberConditionList) {
			// Members are found again by number, so a renumbered or deleted member produces no
			// member token.
			Member member = modelCacheHelper.getMember(dimNumber, memberCondition.getNumber());
			if (member == null) {
				continue;
			}

			FormulaPojo memberFormulaPojo = new FormulaPojo();
			memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
			if (member != null) {
				// The token shows member name and range name, and its number is member number "."
				// range number, which convertToFunction later splits on the last dot.
				RangeEnum rangeEnum = RangeEnum.getRangeByVal(Convert.toInt(memberCondition.getRange()));
				memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
				memberFormulaPojo.setValueString(member.getName() + "." + rangeEnum.getName());
				memberFormulaPojo.setNumberString(member.getNumber() + "." + rangeEnum.getNumber());
			}
			memberFormulaPojo.setTypeString("member");

			subFormulaPojoList.add(memberFormulaPojo);
			// Each member is followed by ",", so n members produce n separators and the last one
			// is then replaced by ")".
			subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
		}

		// drop the trailing separator
		subFormulaPojoList.remove(subFormulaPojoList.size() - 1);
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

		return functionFormulaPojo;
	}

}

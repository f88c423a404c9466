/*
 * Converts a rule function between two forms: a RuleFunction whose value map holds a dimension
 * number, a member range, a property number and a property value, and the flat token list the rule
 * editor shows. convertToFunction reads tokens at fixed positions counted from both ends of the
 * list. convertToFormulaPojo writes them back in that same order, so the two methods must change
 * together. The member range is either a child function, stored as JSON and flagged by
 * "childIsFun", or a Base64 list of MemberCondition entries. The dimension and members come from
 * the model cache, and properties come from the model's member property cache.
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
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

public class ABFunctionConvert implements IFunctionConvert {

	/**
	 * Reads the editor tokens back into a RuleFunction. The fixed indexes hold only while each
	 * separator and bracket is a single token.
	 */
	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		// The function type comes from the tool enum key. Key and display string are copied
		// unchanged so convertToFormulaPojo can set them again.
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

		Map<String, Object> allValues = new HashMap<>();
		ruleFunction.setAllVals(allValues);
		
		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
		
		// layout: name, "(", dimension, ",", members..., ",", attribute, ",", attribute value, ")"
		FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
		// This dimension number is the scope for every member lookup below and for the property
		// lookups on the way back.
		String dimNumber = dimensionFormulaPojo.getNumberString();
		allValues.put("dimensionlist", dimNumber);
		
		// A nested function in place of a member list is carried on the child pojo, not in the
		// tokens, so only the child is converted, through RuleJsUtils.
		if(functionFormulaPojo.getChildFormulaPojo()!=null) {
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
			allValues.put("childIsFun", "true");
			// The same "dimmemberrange" key holds JSON here but Base64 in the other branch, and
			// only the "childIsFun" flag tells the read side which it is.
			allValues.put("dimmemberrange", SerializationUtils.toJsonString(childFun));
		}
		else {
			List<MemberCondition> memberConditionList = new ArrayList<>();
			// Example: two members give 12 tokens (0 name, 1 "(", 2 dim, 3 ",", 4 m1, 5 ",", 6 m2,
			// 7 ",", 8 attribute, 9 ",", 10 value, 11 ")"), so i runs 4..8. The type check skips
			// the separators and the attribute token.
			for (int i = 4; i < subFormulaPojoList.size() - 3; i++) {
				FormulaPojo formulaPojo = subFormulaPojoList.get(i);
				if ("member".equals(formulaPojo.getTypeString())) {
					String memberNumber = formulaPojo.getNumberString();
					// The range is the last dot segment of the token number, so a member number
					// that itself contains dots still yields only the range suffix.
					String[] split = memberNumber.split("\\.");
					String rangeNumber = split[split.length - 1];
					RangeEnum rangeEnum = RangeEnum.getRangeByNumber(rangeNumber);
					// The member is found by its id, and its name and number are taken from the
					// cache rather than from the token text.
					Member member = modelCacheHelper.getMember(dimNumber,
							Convert.toLong(formulaPojo.getMainMemberIdString()));
					MemberCondition memberCondition = new MemberCondition();
					memberCondition.setName(member.getName());
					memberCondition.setNumber(member.getNumber());
					// The range is kept as its index in string form, and convertToFormulaPojo
					// parses it back with getRangeByVal.
					memberCondition.setRange(Convert.toStr(rangeEnum.getIndex()));
					memberConditionList.add(memberCondition);
				}
			}
			allValues.put("dimmemberrange", SerializationUtils.serializeToBase64(memberConditionList));
		}
		
		// The attribute sits fourth from the end, before ",", the value and ")". In the 12-token
		// example it is index 8, and the value at size-2 is index 10.
		FormulaPojo attribute = subFormulaPojoList.get(subFormulaPojoList.size() - 4);
		allValues.put("attribute", attribute.getNumberString());
		
		FormulaPojo attributeVal = subFormulaPojoList.get(subFormulaPojoList.size() - 2);
		allValues.put("attributeval", attributeVal.getNumberString());
		return ruleFunction;
	}

	/**
	 * Rebuilds the editor tokens from a RuleFunction in the layout convertToFunction expects. A
	 * fresh uuid is generated on each call.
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

		List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
		functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);

		// The head token, shown as "@" plus the function name, carries the callback that opens the
		// function edit page.
		FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
		indivisibleFormulaPojo.setTypeString("indivisible");
		indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
		indivisibleFormulaPojo.setValueString("@" + functionName);
		subFormulaPojoList.add(indivisibleFormulaPojo);

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

		Map<String, Object> allValues = ruleFunction.getAllValues();

		String dimNumber = (String) allValues.get("dimensionlist");
		// The stored dimension number must resolve in the cache, because its name, id and number
		// are read without a null check.
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);

		FormulaPojo dimensionFormulaPojo = new FormulaPojo();
		dimensionFormulaPojo.setTypeString("indivisible");
		dimensionFormulaPojo.setValueString(dimension.getName());
		dimensionFormulaPojo.setIdString(dimension.getId().toString());
		dimensionFormulaPojo.setNumberString(dimension.getNumber());

		subFormulaPojoList.add(dimensionFormulaPojo);
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
		
		// Only the presence of the flag matters; its stored value is never read.
		if(allValues.containsKey("childIsFun")) {
			String funStr = (String) allValues.get("dimmemberrange");
			RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);

			FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
			functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
			// The child's tokens are spliced in so the text shows the nested call. On the way
			// back, convertToFunction reads only the child pojo.
			subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
		}
		else {
			String memberNumber = (String) allValues.get("dimmemberrange");
			List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils
					.deSerializeFromBase64(memberNumber);
			for (MemberCondition memberCondition : memberConditionList) {
				// Members are matched by number within the dimension, and the id written to the
				// token is the current one from the cache.
				Member member = modelCacheHelper.getMember(dimNumber, memberCondition.getNumber());
				if (member == null) {
					continue;
				}

				FormulaPojo memberFormulaPojo = new FormulaPojo();
				memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
				// A condition whose member is no longer in the dimension produces no member token.
				if (member != null) {
					RangeEnum rangeEnum = RangeEnum.getRangeByVal(Convert.toInt(memberCondition.getRange()));
					memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
					memberFormulaPojo.setValueString(member.getName() + "." + rangeEnum.getName());
					memberFormulaPojo.setNumberString(member.getNumber() + "." + rangeEnum.getNumber());
				}
				memberFormulaPojo.setTypeString("member");

				subFormulaPojoList.add(memberFormulaPojo);
				subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
			}
			// drop the trailing separator
			subFormulaPojoList.remove(subFormulaPojoList.size() - 1);
		}
		// This separator sits between the member range and the attribute. In the child branch it
		// is the only separator after the child's tokens.
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		// 属性
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
		String attribute = (String) allValues.get("attribute");
		// The property is resolved by dimension and stored attribute number and is read without a
		// null check, so an unknown attribute cannot be shown.
		CustomProperty property = memberPropCache.getProperty(dimNumber, attribute);
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(property.getName(), property.getNumber()));

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		// 属性值
		String attributeval = (String) allValues.get("attributeval");
		// The value is looked up under both the dimension and the attribute, so the same value
		// number can differ between attributes.
		CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, attribute, attributeval);
		// When the value is not found, the stored value is emitted so that it stays between the
		// last "," and ")" for the read side.
		if (propertyValue != null) {
			subFormulaPojoList.addAll(
					RuleJsUtils.getTextFormulaPojoList(propertyValue.getName(), propertyValue.getNumber()));
		} else {
			subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(attributeval, attributeval));
		}

		// The closing bracket is the last token, which is why the attribute value is read at
		// size-2.
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

		return functionFormulaPojo;
	}

}

/*
 * Converts a rule function between editor tokens and a RuleFunction value map. The function takes
 * a dimension and either one nested function or a list of members of that dimension. The member
 * list is flattened to one comma-joined string of member numbers under "dimmember" and split back
 * into alternating member and comma tokens. A nested function is stored as JSON with the
 * "childIsFun" marker, as PARFunctionConvert does. Token positions are fixed up to the dimension
 * at index 2, and the member tokens start at index 4.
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

public class REFunctionConvert implements IFunctionConvert {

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
        // The nested branch is chosen by the attached child pojo, not by the tokens, so tokens of
        // a spliced-in child are never scanned as members.
        if(functionFormulaPojo.getChildFormulaPojo() != null) {

            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper,childFormulaPojo);
            allValues.put("childIsFun", "true");
            allValues.put("dimmember", SerializationUtils.toJsonString(childFun));
        }else{
            // 成员
            StringBuilder memberNumber = new StringBuilder();
            // Only tokens typed "member" from index 4 onward are joined; member tokens with
            // numbers A and B give "A,B".
            for(int i=4;i< subFormulaPojoList.size(); ++i){
                FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                if("member".equals(memberFormulaPojo.getTypeString())){
                    memberNumber.append(memberFormulaPojo.getNumberString()).append(",");
                }
            }
            // Drops the trailing comma; with no member tokens the builder stays empty.
            if(memberNumber.length() > 0) {
                memberNumber.setLength(memberNumber.length() -  1);
            }
            // Member numbers must not contain commas, since the reverse path splits this string on
            // ",".
            allValues.put("dimmember", memberNumber.toString());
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
        // As in PARFunctionConvert, the built pojo is flagged as a new function.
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
        // The dimension number must resolve in the model cache; its name, id and number are read
        // without a null check.
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        FormulaPojo dimensionFormulaPojo = new FormulaPojo();
        dimensionFormulaPojo.setTypeString("indivisible");
        dimensionFormulaPojo.setValueString(dimension.getName());
        dimensionFormulaPojo.setIdString(dimension.getId().toString());
        dimensionFormulaPojo.setNumberString(dimension.getNumber());
        subFormulaPojoList.add(dimensionFormulaPojo);

        // ,
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        if(allValues.containsKey("childIsFun")){
            String funStr = (String)allValues.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
            // The child pojo is attached as well as spliced in, which sends convertToFunction back
            // down the nested branch.
            functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
            subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
        }else{
            // 成员
            String memberNumbers = (String)allValues.get("dimmember");
            // With "A,B" this yields two member tokens, each followed by a comma text, giving A ,
            // B , before the trim below.
            String[] memberNumberList = memberNumbers.split(",");
            for(String memberNumber : memberNumberList){
                // Each number is looked up in the dimension saved under "dimensionlist"; an
                // unknown number gives a token with only a uuid and the "member" type.
                Member member = modelCacheHelper.getMember(dimNumber, memberNumber);
                FormulaPojo memberFormulaPojo = new FormulaPojo();
                memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
                if(member != null) {
                    memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
                    memberFormulaPojo.setValueString(member.getName());
                    memberFormulaPojo.setNumberString(member.getNumber());
                }
                memberFormulaPojo.setTypeString("member");
                subFormulaPojoList.add(memberFormulaPojo);
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
            }
            // Removing the last element drops the comma after the final member, so A , B , becomes
            // A , B before ")" is added; this relies on the comma text yielding a single token.
            subFormulaPojoList.remove(subFormulaPojoList.size()-1);
        }

        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
        return functionFormulaPojo;
    }

}

/*
 * Converts a tax function with a variable number of cycle/scale arguments between the editor's
 * token list and a rule-function object. convertToFunction takes the account from index 2 and the
 * percent rate from index 4. It then turns each later indivisible token of the form cycle|percent
 * into a map holding returncycle and returnscale, and stores that list and the account as JSON
 * strings beside the BigDecimal taxrate. convertToFormulaPojo parses those values back and writes
 * @name ( account , rate , entry , entry ... ), which restores the positions the reader depends
 * on.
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
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

public class RSPFunctionConvert  implements IFunctionConvert{
    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
            ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
            ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

            Map<String, Object> allValues = new HashMap<>();
            ruleFunction.setAllVals(allValues);

            List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();

            //小工具参数
            //账户
            FormulaPojo accountFormulaPojo = subFormulaPojoList.get(2);
            FormulaMemberPojo accountMemberPojo = RuleJsUtils.toFormulaMemberPojo(modelCacheHelper, accountFormulaPojo);


            //税率
            FormulaPojo taxrateFormulaPojo =subFormulaPojoList.get(4);
            String replace = taxrateFormulaPojo.getValueString().replace("%", "");
            // Same percent handling as the rate token in convertToFunction's counterpart: "9%"
            // becomes 0.09, and text that is not a number throws NumberFormatException.
            BigDecimal   taxrate  = new BigDecimal(replace).divide(new BigDecimal(100));

            List<Map<String, String>> returnentityList = new ArrayList<>();
            FormulaPojo formulaPojo;

            // 循环遍历
            for (int i = 6; i < subFormulaPojoList.size(); i++) {
                // Scanning starts after the rate and its separator. Tokens whose type is not
                // indivisible are passed over, and the entries keep their token order.
                formulaPojo = subFormulaPojoList.get(i);
                if ("indivisible".equals(formulaPojo.getTypeString())){
                    replace = formulaPojo.getValueString().replace("%", "");
                    // split takes a regex, so the pipe is escaped; an unescaped "|" would split
                    // between every character. "3|50%" becomes cycle "3" and scale text "50", and
                    // a token without a pipe makes split[1] throw ArrayIndexOutOfBoundsException.
                    String[] split = replace.split("\\|");
                    String returncycle = split[0];
                    String taxrateString =   split[1];
                    // The scale is stored as decimal text, so "50" becomes "0.5".
                    String returnscale = new BigDecimal(taxrateString).divide(new BigDecimal(100)).toString();

                    Map<String, String> map = new HashMap<>(16);
                    map.put( "returnscale", returnscale);
                    map.put( "returncycle", returncycle);
                    returnentityList.add(map);
                }
            }

            allValues.put("taxrate", taxrate);
            // The entries are stored as a JSON string of string maps, which convertToFormulaPojo
            // reads back as a plain List.
            allValues.put("returnentity", JsonUtils.getJsonString(returnentityList));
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
            functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
            functionFormulaPojo.setTypeString("function");
            functionFormulaPojo.setToolEnumKeyString(functionName);
            functionFormulaPojo.setKeyString(functionKey);
            functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());

            List<FormulaPojo> subFormulaPojoList = new ArrayList<FormulaPojo>();
            functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);

            FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
            indivisibleFormulaPojo.setTypeString("indivisible");
            indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
            indivisibleFormulaPojo.setValueString("@" + functionName);

            subFormulaPojoList.add(indivisibleFormulaPojo);
            subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

            Map<String, Object> allValues = ruleFunction.getAllValues();

            // taxrate is cast directly, so the map must hold a BigDecimal here, which is what
            // convertToFunction puts.
            BigDecimal taxrate=(BigDecimal)allValues.get("taxrate");
            String returnentity=(String)allValues.get("returnentity");
            // Parsing with raw List.class yields maps whose values are read as strings below.
            // convertToFunction writes both keys as strings.
            List<Map<String, String>> returnentityList = JsonUtils.readValue(returnentity, List.class);
            String account=(String)allValues.get("account");
            FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
            FormulaPojo memberFormulaPojo = RuleJsUtils.toFormulaPojo(modelCacheHelper, accountMemberPojo);
            // The member token's callback name is cleared, leaving the @name token as the only one
            // that carries showFunctionEditPage.
            memberFormulaPojo.setCallbackMethodNameString(null);
            subFormulaPojoList.add(memberFormulaPojo);
            subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

            FormulaPojo indivisibleFormulaPojo4 = new FormulaPojo();
            indivisibleFormulaPojo4.setTypeString("indivisible");
            BigDecimal percent = taxrate.multiply(new BigDecimal(100)).stripTrailingZeros();
            // Same formatting as the rate elsewhere: 0.09 times 100 is stripped to 9 and widened
            // to scale 2, giving "9.00%".
            indivisibleFormulaPojo4.setValueString(percent.setScale(Math.max(2, percent.scale())).toString() + '%');
            subFormulaPojoList.add(indivisibleFormulaPojo4);
            subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

            for (Map<String, String> map : returnentityList) {
                String returnscale = map.get("returnscale");
                String returncycle = map.get("returncycle");
                // Example: 0.5 * 100 -> 50.00. Further decimal places of the scale are kept as
                // entered.
                BigDecimal rate = new BigDecimal(returnscale).multiply(new BigDecimal(100)).stripTrailingZeros();
                // Taking the max with 2 also undoes the negative scale that stripTrailingZeros
                // leaves on 50.0 (5E+1). The text becomes 50.00, so an entry with cycle "3" reads
                // "3|50.00%".
                rate = rate.setScale(Math.max(2, rate.scale()));
                FormulaPojo indivisibleFormulaPojo3 = new FormulaPojo();
                indivisibleFormulaPojo3.setTypeString("indivisible");
                indivisibleFormulaPojo3.setValueString(returncycle + '|' + rate.toString() + "%");
                subFormulaPojoList.add(indivisibleFormulaPojo3);
                // Every entry is followed by a comma separator, and the last one is removed after
                // the loop.
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
            }
            // 删除最后一个,
            subFormulaPojoList.remove(subFormulaPojoList.size()-1);
            // The removal just above drops the trailing separator, assuming it is one token. With
            // no entries it drops the comma after the rate instead, giving @name ( account , rate
            // ).
            subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

            return functionFormulaPojo;
        }
    }

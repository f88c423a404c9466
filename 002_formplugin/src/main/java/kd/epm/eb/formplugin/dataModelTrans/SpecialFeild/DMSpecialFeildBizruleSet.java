/*
 * Rewrites business-rule fields of a line during data model import, replacing source-model ids
 * with the target model's ids, and collects referenced members on export. Each import method reads
 * the current line's value and leaves the line untouched when that value is null or empty.
 * Otherwise it parses the value in its own format (condition JSON, id map, comma list, member list
 * or a plain id), resolves each id through DataModelImportGetNewValue.getTargetValue against a
 * table name, and writes the re-serialized value back to the line. prepareSpecialMapFromJson
 * builds rule-id keyed maps in the layout that getSpeicalFieldMemberId_Import reads from
 * getSpecialMapFromJson.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.DataModelExportService;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * 业务规则相关特殊字段的导入导出处理
 */
public class DMSpecialFeildBizruleSet {

 
    private static Log log = LogFactory.getLog(DMSpecialFeildBizruleSet.class);

    /**
     * Holder class: the JVM initializes it on the first getInstance call, so the single instance
     * is created lazily and only once.
     */
    private static class InnerClass {
        private static DMSpecialFeildBizruleSet instance = new DMSpecialFeildBizruleSet();
    }

    public static DMSpecialFeildBizruleSet getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private DMSpecialFeildBizruleSet() {

    }


///////////////////////////导入//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 从当前行获取条件JSON，将其中的维度id替换为目标模型中的新id
     */
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {

        // The value is the one field being converted on the current line; every import method here
        // edits only this value and writes it back with setValue.
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }

        // Parses the condition JSON into FormulaCondition objects; a null or empty result leaves
        // the line as it was.
        List<FormulaCondition> list = RuleManageJsonUtil.getConditions2(value.toString());
        if (list == null || list.size() == 0) {
            return;
        }
        // Only each condition's dimension id is remapped, against t_eb_dimension; everything else
        // in the condition is serialized back as parsed.
        for (FormulaCondition formula : list) {
            formula.setDimension(DataModelImportGetNewValue.getInstance().getTargetValue(formula.getDimension().toString(), "t_eb_dimension", globlaParams, innerParam));
        }
        // 写回当前行
        innerParam.getCurrentLine().setValue(RuleManageJsonUtil.writeValueAsString(list));


    }
    
    /**
     * 期间偏移map中的变量id替换为变量表中的新id
     */
    public void getSpeicalFieldString2_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }

        // 如果是map {"CUR":"25230000"}

        Map<String, Long> periodoffsetMap = SerializationUtils.fromJsonString(value.toString(), Map.class);
        // A value that deserializes to null leaves the line unchanged.
        if (periodoffsetMap == null) {
            return;
        }
        // Keys are kept and only the values are replaced, each looked up in t_eb_periodvariable;
        // for the sample above, key CUR stays and its id becomes the target id.
        for (Map.Entry<String, Long> entry : periodoffsetMap.entrySet()) {
            entry.setValue(DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue().toString(), "t_eb_periodvariable", globlaParams, innerParam));
        }
        innerParam.getCurrentLine().setValue(SerializationUtils.toJsonString(periodoffsetMap));


    }
    /**
     * 逗号分隔的业务规则id，替换为业务规则表中的新id
     */
    public void getSpeicalFieldString3_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }

        String[] split = value.toString().split(",");
        // A value made only of commas, such as ",,", splits into a zero-length array because
        // String.split drops trailing empty strings, so the line is left as is.
        if (split == null || split.length == 0) {
            return;
        }
        // Ids are mapped one by one against t_eb_bizruleset and rejoined in the same order, so
        // "11,12" becomes the target id of 11, a comma, then the target id of 12.
        for (int i = 0; i < split.length; i++) {
            split[i] = DataModelImportGetNewValue.getInstance().getTargetValue(split[i], "t_eb_bizruleset", globlaParams, innerParam).toString();
        }
        innerParam.getCurrentLine().setValue(StringUtils.join(split, ","));

    }
    /**
     * 逗号分隔的业务模型id，替换为数据集表中的新id
     */
    public void getSpeicalBizmodels_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }

        String[] split = value.toString().split(",");
        if (split == null || split.length == 0) {
            return;
        }
        // Same comma-list handling as the rule ids, but each id is resolved in t_eb_dataset.
        for (int i = 0; i < split.length; i++) {
            split[i] = DataModelImportGetNewValue.getInstance().getTargetValue(split[i], "t_eb_dataset", globlaParams, innerParam).toString();
        }
        innerParam.getCurrentLine().setValue(StringUtils.join(split, ","));

    }

    /**
     * 按当前行主维度对应的成员表取新id
     */
    public void getSpeicalLeftmemberid_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }

         // The member table is picked per line: the line JSON's FMAINDIMENSIONID is the key into
         // getDimenstionMap, and the value found there is passed to getTargetValue as the table
         // name.
         innerParam.getCurrentLine().setValue(DataModelImportGetNewValue.getInstance().getTargetValue(value.toString(), globlaParams.getDimenstionMap().get(innerParam.getCurrentLine().getLineJsonObj().getLong("FMAINDIMENSIONID")), 
        		 globlaParams, innerParam));

    }
    
    
    /**
     * 成员列表JSON，如 [{"name":"借方累计发生额","id":"163769512","number":"DEBIT","dimNum":"Account"}]，
     * 按维度取对应成员表的新id
     */
    public void getSpeicalFieldString4_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        // Parsed with fastjson into FormulaMemberDto; a null parse result leaves the line
        // unchanged, while an empty array is written back as [].
        List<FormulaMemberDto> formulaMemberDtoList =  JSON.parseArray(value.toString(), FormulaMemberDto.class);
        if(formulaMemberDtoList == null){ 
        	return;
        }
        for(FormulaMemberDto formulaMemberDto: formulaMemberDtoList){
        	String memberTableName = "" ;
            // A dimNum that DataModelTransEnum does not recognize falls back to
            // t_eb_structofdefined; a recognized one uses the enum's table name.
            if (null == DataModelTransEnum.getEnumByNumber(formulaMemberDto.getDimNumber())) {
                // 说明是自定义维度
                memberTableName = "t_eb_structofdefined" ;
            } else {
                memberTableName = DataModelTransEnum.getEnumByNumber(formulaMemberDto.getDimNumber()).getTableName();
            }
            // 变量类型走变量表
            if(formulaMemberDto.getVariable() || TemplateVarCommonUtil.checkIsVar(formulaMemberDto.getNumber(),formulaMemberDto.getDimNumber())) {
                memberTableName = "t_eb_periodvariable";
            }
       	 	
       	 	
        	formulaMemberDto.setId(DataModelImportGetNewValue.getInstance().getTargetValue(formulaMemberDto.getId().toString(),memberTableName, globlaParams, innerParam));
        }
        innerParam.getCurrentLine().setValue(JSON.toJSONString(formulaMemberDtoList));
        return;

    }

    /**
     * 按规则id找到主维度，再到该维度的成员表中取新id
     */
    public void getSpeicalFieldMemberId_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }

        // FRULEID is the key into index 0 of getSpecialMapFromJson, the map that
        // prepareSpecialMapFromJson fills with FID to FMAINDIMENSIONID.
        String ruleId = innerParam.getCurrentLine().getLineJsonObj().getString("FRULEID");
        // 第一个map为规则id与主维度id的对应
        Long mainDimId = IDUtils.toLong(((Map) globlaParams.getSpecialMapFromJson().get(0)).get(ruleId));
        // When the rule has no main dimension (null, or a value that converts to 0), no lookup is
        // attempted and the line keeps its value.
        if (mainDimId == null || mainDimId.compareTo(0L) == 0) {
            return;
        }
        // The main dimension id selects the member table through getDimenstionMap, the same way
        // getSpeicalLeftmemberid_Import does it with the line's own FMAINDIMENSIONID.
        innerParam.getCurrentLine().setValue(DataModelImportGetNewValue.getInstance().getTargetValue(value.toString(), globlaParams.getDimenstionMap().get(mainDimId),
                globlaParams, innerParam));

    }



////////////////////////////////////导出///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * 返回公式中用到的dimension的code和member的code
     */
    public Map<String, Set<String>> getSpeicalFieldString_Export(Long modelId, String number, String entityName, DynamicObject obj) {

        Map<String, Set<String>> dimMap = null;
        // A fresh map is created on each call, so results from different rules are never shared.
        dimMap = new HashMap<String, Set<String>>(16);

        obj.getString("usescope");

        // getFormulaAcc fills dimMap in place with dimension number to member numbers for the rule
        // with obj's id in the given model.
        DataModelExportService.getInstance().getFormulaAcc(dimMap, obj.getLong("id"),modelId);
        return null == dimMap ? new HashMap<String, Set<String>>(16) : dimMap;
    }
    
    
    /**
     * 导入时需要，按规则FID收集主维度id与规则编码
     * @param innerParam
     * @param allJsonObject
     */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject){
    	
        Map<String, Object> mainDimIdMap = new HashMap<String, Object>(16);
        Map<String, Object> ruleNumberMap = new HashMap<String, Object>(16);
        List<Map<String, Object>> returns = new ArrayList<Map<String, Object>> (16);
        
        // Only rows of t_eb_bizruleformulaacc whose main table is t_eb_bizruleset fill the maps;
        // any other row takes the empty branch and gets two empty maps.
        if (!innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_bizruleformulaacc") ||
            !innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_bizruleset")) {
        }else {
            // Precondition: allJsonObject holds an object under the line's form id with a
            // t_eb_bizruleset array, each element being one rule row.
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());	
            JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_bizruleset");
             for(Object obj: jsonArr) {
            	 JSONObject jo = (JSONObject)obj;
            	 
            	 String fmaindimensionid = jo.getString("FMAINDIMENSIONID");
            	 
            	 
            	 String ruleId = jo.getString("FID");
            	 
            	 // Both maps are keyed by the rule's FID as a string, and FMAINDIMENSIONID is
            	 // stored as a string; a repeated FID keeps the last row's values.
            	 mainDimIdMap.put(ruleId, fmaindimensionid);
            	 ruleNumberMap.put(ruleId, jo.getString("FNUMBER"));
            	 
             } 
        }
        // The list always has two entries in this order: index 0 is FID to FMAINDIMENSIONID and
        // index 1 is FID to FNUMBER. getSpeicalFieldMemberId_Import depends on this order when it
        // reads index 0.
        returns.add(mainDimIdMap);
        returns.add(ruleNumberMap);
    	return returns;
    }
    

}

/*
 * Remaps organization member ids inside a currency-related JSON list during data model import, and
 * gathers currency conversion scheme numbers for that import. getSpeicalFieldString_Import
 * rewrites the current line in place, and prepareSpecialMapFromJson returns a list holding one map
 * keyed by scheme FID.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;

public class DMSpecialFeildCurrency {


    /**
     * Holder class: the single instance is created the first time getInstance is called.
     */
    private static class InnerClass {
        private static DMSpecialFeildCurrency instance = new DMSpecialFeildCurrency();
    }

    public static DMSpecialFeildCurrency getInstance() {
        return InnerClass.instance;
    }

    private DMSpecialFeildCurrency() {

    }


    /**
     * 列表中各项的id、pid替换为组织维度成员表中的新id
     */
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }

        // The value is a JSON array of string maps; a null or empty result leaves the line
        // unchanged.
        List<Map<String, String>> tagList = SerializationUtils.fromJsonStringToList(value.toString(), Map.class);
        if (tagList == null || tagList.size() == 0) {
            return;
        }

        for (Map<String, String> tag : tagList) {
            for (Map.Entry<String, String> entry : tag.entrySet()) {
                // Only the keys id and pid, in any letter case, are remapped against
                // t_eb_structofent. Other keys are kept as they are, and an empty id or pid stays
                // empty.
                if (StringUtils.equalsIgnoreCase(entry.getKey(), "id") || StringUtils.equalsIgnoreCase(entry.getKey(), "pid")) {
                    if (StringUtils.isNotEmpty(entry.getValue())) {
                        entry.setValue(DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue(), "t_eb_structofent", globlaParams, innerParam).toString());
                    }

                }
            }
        }

        innerParam.getCurrentLine().setValue(SerializationUtils.toJsonString(tagList));

    }

    /**
     * 导入时需要，按方案FID收集方案编码
     * @param innerParam
     * @param allJsonObject
     */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject){
    	
        Map<String, Object> specialMap = new HashMap<String, Object>(16);
        List<Map<String, Object>> returns = new ArrayList<Map<String, Object>> (16);
        
        // Only a line whose main table is t_eb_currencyconvertschem reads the scheme rows; for any
        // other line the returned list holds one empty map.
        if (innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_currencyconvertschem")){

            // Precondition: the line's form id selects an object in allJsonObject holding a
            // t_eb_currencyconvertschem array.
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());	
            JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_currencyconvertschem");
             for(Object obj: jsonArr) {
            	 JSONObject jo = (JSONObject)obj;
            	 
            	 String fid = jo.getString("FID");
            	 
            	 // The map is keyed by FID with FNUMBER as the value; a repeated FID keeps the
            	 // last row.
            	 specialMap.put(fid, jo.getString("FNUMBER"));
            	 
             } 
        }
        returns.add(specialMap);
    	return returns;
    }
    

}

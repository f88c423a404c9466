/*
 * Builds, for data model import, a map from each custom property row's FID to its FNUMBER, read
 * from the raw import JSON.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;

public class DMSpecialFeildCustomProperty {
	private static Log log = LogFactory.getLog(DMSpecialFeildCustomProperty.class);

    private static class InnerClass {
        private static DMSpecialFeildCustomProperty instance = new DMSpecialFeildCustomProperty();
    }

    public static DMSpecialFeildCustomProperty getInstance() {
        return InnerClass.instance;
    }

    private DMSpecialFeildCustomProperty() {

    }
    /**
     * 导入时需要，按自定义属性FID收集其编码
     * @param innerParam
     * @param allJsonObject
     */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject){
    	
        Map<String, Object> specialMap = new HashMap<String, Object>(16);
        List<Map<String, Object>> returns = new ArrayList<Map<String, Object>> (16);
        
        // Any other main table yields a list with one empty map. For t_eb_customproperty, the
        // line's form id must select an object holding a t_eb_customproperty array.
        if (innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_customproperty")) {
        	
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());	
            JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_customproperty");
             for(Object obj: jsonArr) {
            	 JSONObject jo = (JSONObject)obj;
            	 
            	 String fid = jo.getString("FID");
            	 
            	 // A repeated FID keeps the FNUMBER of the last row.
            	 specialMap.put(fid, jo.getString("FNUMBER"));
            	 
             } 
        }
        // The result is always a single-element list, so callers read the map at index 0.
        returns.add(specialMap);
        
    	return returns;
    }


}

/*
 * Builds a lookup from each offset rule's FID to its FNUMBER, taken from the imported JSON, for
 * lines whose main table is the offset rule table.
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

/**
 * 抵销规则特殊处理
 */
public class DMSpecialFieldOffSetRule {
	private static Log log = LogFactory.getLog(DMSpecialFeildBizruleSet.class);

	private static class InnerClass {
        private static DMSpecialFieldOffSetRule instance = new DMSpecialFieldOffSetRule();
    }
 
    public static DMSpecialFieldOffSetRule getInstance() {
        return InnerClass.instance;
    }
    
    private DMSpecialFieldOffSetRule() {
    	
    }
	public List<Map<String, Object>> prepareSpecialMapFromJson( DataModelInnerParam innerParam,JSONObject allJsonObject ){
		
		Map<String, Object> specialMap = new HashMap<String,Object>(16);
		List<Map<String, Object>> returns = new ArrayList<Map<String, Object>>(16);
		
		// For any other main table the map stays empty but is still added, so callers always get a
		// one-element list.
		if( innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_offsetrule")
			){
			
			// Rules are read from the block keyed by the line's form id, under its t_eb_offsetrule
			// array; a duplicate FID keeps the last number seen.
			JSONObject formIdDatas = allJsonObject.getJSONObject( innerParam.getCurrentLine().getFormID() );
			JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_offsetrule");
			for (Object object : jsonArr) {
				JSONObject jo =  (JSONObject) object;
				String fid = jo.getString("FID") ;
				specialMap.put(fid, jo.getString("FNUMBER"));
			}
		}
		
		returns.add(specialMap);
		
		return returns;
	}
}

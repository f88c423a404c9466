/*
 * Builds a map from account-structure FID to FNUMBER for account-metric import lines, reading from
 * the already-loaded JSON of all tables. It runs through one shared instance that is created
 * lazily through a holder class.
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
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;

public class DMSpecialFieldAccountMetric {

    private static Log log = LogFactory.getLog(DMSpecialFieldAccountMetric.class);


    private static class InnerClass {
        private static DMSpecialFieldAccountMetric instance = new DMSpecialFieldAccountMetric();
    }

    public static DMSpecialFieldAccountMetric getInstance() {
        return InnerClass.instance;
    }


    private DMSpecialFieldAccountMetric() {
    }


    /**
     * 准备 科目结构ID和Number对应map
     *
     * @param innerParam
     * @param allJsonObject
     * @return
     */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        // Only lines whose table is t_eb_accountmetric fill the map, using the
        // t_eb_structofaccount array under the line's form ID.
        Map<String, Object> specialMap = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);
        if (innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_accountmetric")) {
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
            JSONArray structofaccount = formIdDatas.getJSONArray("t_eb_structofaccount");
            for (Object obj : structofaccount) {
                JSONObject jo = (JSONObject)obj;
                String fid = jo.getString("FID");
                Object fnumber = jo.get("FNUMBER");
                // Rows with a blank FID are skipped. FNUMBER is stored as the raw JSON value and
                // may be null, and a repeated FID keeps the last row.
                if (StringUtils.isEmpty(fid)){
                    continue;
                }
                specialMap.put(fid, fnumber);
            }
        }
        // Always returns a one-element list; its map is empty for any other table.
        returns.add(specialMap);
        return returns;
    }

}

/*
 * Web API entry that prints the incoming parameters as JSON to standard output and reads the data
 * entry as a string.
 */
package kd.epm.eb.formplugin.api;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;

public class SyncEbMemberExcuteApi implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Stays null unless reading data throws, such as a ClassCastException for a non-string
        // value, which is then wrapped.
        ApiResult result=null;
        System.out.println("===========================:" + JSON.toJSONString(params));
        try{
            String s=(String)params.get("data");
        }catch (Exception ex){
            result =ApiResult.ex(ex);
        }
        return result;
    }
}

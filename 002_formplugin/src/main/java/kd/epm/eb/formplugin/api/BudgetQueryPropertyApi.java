/*
 * Returns, as a JSON array string, the field set that QueryFieldByBill.queryFieldByDefault gives
 * for the text in the "data" parameter; a null or blank value fails with a localized message.
 */
package kd.epm.eb.formplugin.api;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.util.StringUtils;

public class BudgetQueryPropertyApi implements IBillWebApiPlugin  {


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        try{
            String param =(String) params.get("data");
            if (param == null || StringUtils.isBlank(param)) {
                return ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetQueryPropertyApi_0", "epm-eb-formplugin", new Object[0]));
            }else{

                Set<String> list =QueryFieldByBill.queryFieldByDefault(param);
                String Field = JSON.toJSONString(list);
                return ApiResult.success(Field);
            }
        }catch (Exception ex) {

            // Exceptions, including those from a null params map or a non-String "data", are
            // returned unwrapped and unlogged; Errors are not caught.
            return ApiResult.ex(ex);
        }
    }

}

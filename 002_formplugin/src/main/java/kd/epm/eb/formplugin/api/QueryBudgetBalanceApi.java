/*
 * Web API entry that checks the request map, reads a model id and a list of member maps, and
 * passes them to QueryBudgetBalance.queryBudgetBalance. The returned string is wrapped as a
 * success result. Empty parameters, an empty member list or a null balance each become a localized
 * failure. Any exception, including a malformed model id, becomes an exception result.
 */
package kd.epm.eb.formplugin.api;

import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;

/**
 * 预算控制数据查询
 */
public class QueryBudgetBalanceApi implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = null;
        if (params == null || params.size() == 0) {
            return ApiResult.fail(ResManager.loadKDString("传入字段为空", "QueryBudgetBalanceApi_0", "epm-eb-formplugin", new Object[0]));
        }
        try {
            // String.valueOf turns a missing modelId into "null", so Long.valueOf throws
            // NumberFormatException and the catch returns ApiResult.ex.
            Long modelId = Long.valueOf(String.valueOf(params.get("modelId")));
            //核算数据
            List<Map<String, String>> memberMaps = (List<Map<String, String>>) params.get("members");
            if (memberMaps == null || memberMaps.size() == 0) {
                result = ApiResult.fail(ResManager.loadKDString("预算查询失败,参数为空", "QueryBudgetBalanceApi_2", "epm-eb-formplugin", new Object[0]));
            } else {
                String balance = QueryBudgetBalance.getInstance().queryBudgetBalance(modelId, memberMaps);
                if (balance != null) {
                    result = ApiResult.success(balance);
                } else {
                    result = ApiResult.fail(ResManager.loadKDString("预算查询失败", "QueryBudgetBalanceApi_1", "epm-eb-formplugin", new Object[0]));
                }
            }
        } catch (Exception ex) {
            result = ApiResult.ex(ex);
        }
        return result;
    }
}

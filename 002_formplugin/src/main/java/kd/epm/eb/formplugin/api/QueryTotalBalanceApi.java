/*
 * Web API entry that checks the request, reads a model id and member maps, and calls
 * QueryBudgetBalance.queryTotalBalance. The returned map of amounts is serialized with JSONUtils
 * into a success result. Empty parameters, an empty member list or a null map produce localized
 * failures, and every exception is wrapped by ApiResult.ex.
 */
package kd.epm.eb.formplugin.api;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.util.JSONUtils;

/**
 * 预算控制数据查询
 */
public class QueryTotalBalanceApi implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result;
        if (params == null || params.size() == 0) {
            return ApiResult.fail(ResManager.loadKDString("传入字段为空", "QueryTotalBalanceApi_0", "epm-eb-formplugin", new Object[0]));
        }
        try {
            // Calling toString on a missing modelId throws NullPointerException, and a non-numeric
            // value throws NumberFormatException; the catch wraps both as an exception result.
            long modelId = Long.parseLong(params.get("modelId").toString());
            //核算数据
            List<Map<String, String>> memberMaps = (List<Map<String, String>>) params.get("members");
            if (memberMaps == null || memberMaps.size() == 0) {
                result = ApiResult.fail(ResManager.loadKDString("查询汇总余额失败,参数为空。", "QueryTotalBalanceApi_2", "epm-eb-formplugin", new Object[0]));
            } else {
                Map<String, BigDecimal> dealBalances = QueryBudgetBalance.getInstance().queryTotalBalance(modelId, memberMaps);
                if (dealBalances != null) {
                    result = ApiResult.success(JSONUtils.toString(dealBalances));
                } else {
                    result = ApiResult.fail(ResManager.loadKDString("查询汇总余额失败。", "QueryTotalBalanceApi_1", "epm-eb-formplugin", new Object[0]));
                }
            }
        } catch (Exception ex) {
            result = ApiResult.ex(ex);
        }
        return result;
    }
}

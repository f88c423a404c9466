/*
 * Answers a budget balance query: the JSON array in "data" is parsed into condition maps, passed
 * to BgControlCallerImpl.queryBalance, and each returned balance is converted with toMap and
 * serialized into the success payload. Business exceptions go back through ApiResult.ex unchanged,
 * while any other throwable is first wrapped by ControlException.erorrOther.
 */
package kd.epm.eb.formplugin.api;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;

public class BudgetBalanceApi implements IBillWebApiPlugin {

	private static final Log log = LogFactory.getLog(BudgetBalanceApi.class);


	@Override
	public ApiResult doCustomService(Map<String, Object> params) {

		ApiResult result = null;
		try {
			// A null params map or a "data" value that is not a String throws here and lands in
			// the Throwable branch.
			String param = (String) params.get("data");
			if (param == null || StringUtils.isBlank(param)) {
				result = ApiResult.fail(ResManager.loadKDString("查询失败,参数为空", "BudgetBalanceApi_0", "epm-eb-formplugin", new Object[0]));
			} else {
				// fastjson yields a JSONArray, which is a List, for text such as [{...}]; a JSON
				// object fails this cast and also ends in the Throwable branch.
				List<Map<String, Object>> valueMaps = (List<Map<String, Object>>) JSON.parse(param);
				BgControlCallerImpl bc = new BgControlCallerImpl();
				Collection<IBudgetBalance> iBudgetBalances = bc.queryBalance(valueMaps);
				Collection<Map<String, Object>> tmpColls = new ArrayList<Map<String, Object>>(iBudgetBalances.size());
				for (IBudgetBalance balance : iBudgetBalances) {
					tmpColls.add(balance.toMap());
				}
				String jsonStr = JSONUtils.toString(tmpColls);
				result = ApiResult.success(jsonStr);
			}
		} catch (KDBizException ex) {
			log.info("BudgetBalanceApi-Exception", ex);
			result = ApiResult.ex(ex);
		}catch (Throwable ex) {
			log.info("BudgetBalanceApi-Exception", ex);
			result = ApiResult.ex(ControlException.erorrOther(ex));
		}

		return result;

	}

}

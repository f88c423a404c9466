/*
 * Runs the budget return operation for a web API call. "data", given as a list of maps or a JSON
 * array string, is passed to BgControlCallerImpl.returnBudget. The outcome is reported as
 * ReturnAndCloseEnum's SUCCESS alias, or as a fail result holding the FAIL alias plus the
 * exception message. A null or empty params map and an empty entry list each fail with their own
 * localized message.
 */
package kd.epm.eb.formplugin.api;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.control.BgControlCallerImpl;

public class BudgetReturnApi  implements IBillWebApiPlugin {

	private static final Log log = LogFactory.getLog(BudgetReturnApi.class);
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		
		
		ApiResult result =null ;
		if(params!=null && !params.isEmpty()) {
			try {
				List<Map<String, Object>> valueMaps = null;
				Object obj = params.get("data");
				// A missing or blank "data" leaves valueMaps null and yields the empty-field
				// failure.
				if (null != obj && !Objects.isNull(obj)) {
					if (obj instanceof List) {
						valueMaps = (List<Map<String, Object>>) obj;
					} else {
						// A value that is neither a List nor a String throws here and is wrapped
						// by ControlException.erorrOther below.
						String param = (String) obj;
						if (param != null && !StringUtils.isBlank(param)) {
							valueMaps = (List<Map<String, Object>>) JSON.parse(param);
						}
					}
				}
				if (valueMaps == null || valueMaps.isEmpty()) {
					result = ApiResult.fail(
							ResManager.loadKDString("字段为空", "BudgetReturnApi_1", "epm-eb-formplugin", new Object[0]));
				} else {

					BgControlCallerImpl bc = new BgControlCallerImpl();
					try {
						bc.returnBudget(valueMaps);
						result = ApiResult.success(ReturnAndCloseEnum.SUCCESS.getAlis());
					} catch (Exception ex) {
						result = ApiResult
								.fail(ReturnAndCloseEnum.FAIL.getAlis() + ex.getMessage());
					}

				}
			} catch (Exception ex) {
				// Only Exceptions are caught, with no separate business-exception branch, so each
				// one reaching this handler is wrapped by erorrOther and logged with an empty
				// message.
				log.info("", ex);
				result = ApiResult.ex(ControlException.erorrOther(ex));
			}
			return result;

		}
		return  ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetReturnApi_0", "epm-eb-formplugin", new Object[0]));
	}
}

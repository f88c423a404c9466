/*
 * Runs budget execution for a web API call and maps the control result onto an API result. The
 * "data" parameter is read as in the close, occupy, reopen and return APIs: it is either a list of
 * maps or a JSON array string. A null or empty params map, or no entries, gives the same
 * empty-input failure. When an "upstreamId" parameter is present, the two-argument executeBudget
 * overload is used; otherwise the one-argument overload runs. DONTCONTROL and PASS become success
 * results carrying the enum number, and BEYOND becomes a fail result with its number.
 */
package kd.epm.eb.formplugin.api;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlResult;

public class BudgetExcuteApi implements IBillWebApiPlugin {


	private static final Log log = LogFactory.getLog(BudgetExcuteApi.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {

		ApiResult result = null;
		if (params != null && !params.isEmpty()) {
			try {
				List<Map<String, Object>> valueMaps = null;
				Object obj = params.get("data");
				// A missing "data" key or a blank string leaves valueMaps null, so both fall into
				// the empty-input failure below.
				if (null != obj && !Objects.isNull(obj)) {
					if (obj instanceof List) {
						valueMaps = (List<Map<String, Object>>) obj;
					} else {
						String param = (String) obj;
						if (!(param == null || StringUtils.isBlank(param))) {
							valueMaps = (List<Map<String, Object>>) JSON.parse(param);
						}
					}
				}
				if (valueMaps == null || valueMaps.isEmpty()) {
					result = ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetExcuteApi_0", "epm-eb-formplugin", new Object[0]));

				} else {

					BgControlCallerImpl bc = new BgControlCallerImpl();
					IControlResult iControlResult = null;
					if (params.get("upstreamId") != null) {
						// An upstreamId that is not a String throws ClassCastException here, and
						// the Throwable branch reports it.
						iControlResult = bc.executeBudget(valueMaps, (String) params.get("upstreamId"));
					} else {
						iControlResult = bc.executeBudget(valueMaps);
					}
					ControlResultEnum conResult = iControlResult.getResult();
					if (conResult.getIndex() == ControlResultEnum.DONTCONTROL.getIndex()) {

						result = ApiResult.success(ControlResultEnum.DONTCONTROL.getNumber());
						// The control code, when the result has one, is copied into the error code
						// field even on success, so callers can read it next to the DONTCONTROL or
						// PASS payload.
						if (iControlResult.getCode() != null) {
							result.setErrorCode(iControlResult.getCode());
						}
					} else if (conResult.getIndex() == ControlResultEnum.PASS.getIndex()) {

						result = ApiResult.success(ControlResultEnum.PASS.getNumber());
						if (iControlResult.getCode() != null) {
							result.setErrorCode(iControlResult.getCode());
						}
					} else if (conResult.getIndex() == ControlResultEnum.BEYOND.getIndex()) {
						result = ApiResult.fail(ControlResultEnum.BEYOND.getNumber());
					}
				}
			} catch (KDBizException ex) {
				log.info("BudgetExcuteApi-Exception", ex);
				result = ApiResult.ex(ex);
			} catch (Throwable ex) {
				log.info("BudgetExcuteApi-Exception", ex);
				result = ApiResult.ex(ControlException.erorrOther(ex));
			}
			return result;

		}
		return ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetExcuteApi_0", "epm-eb-formplugin", new Object[0]));
	}
}

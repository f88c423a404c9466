/*
 * Runs budget occupation for a web API call and translates the control result into an API result.
 * "data" may be a list of maps or a JSON array string; a null or empty params map, or an empty
 * entry list, fails with one localized empty-input message. The entries go to
 * BgControlCallerImpl.occupationBudget, with the upstreamId parameter added when present.
 * DONTCONTROL and PASS return success with the enum number, and BEYOND returns a fail result with
 * its number.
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

public class BudgetOccupyApi implements IBillWebApiPlugin {


	private static final Log log = LogFactory.getLog(BudgetOccupyApi.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {

		ApiResult result = null;
		if (params != null && !params.isEmpty()) {
			try {
				List<Map<String, Object>> valueMaps = null;
				Object obj = params.get("data");
				// Without a "data" key, or with a blank string, valueMaps stays null and the
				// request is rejected as empty input.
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
					result = ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetOccupyApi_0", "epm-eb-formplugin", new Object[0]));

				} else {
					BgControlCallerImpl bc = new BgControlCallerImpl();
					IControlResult iControlResult = null;
					if (params.get("upstreamId") != null) {
						// The upstreamId is cast to String, so any other type throws and is
						// wrapped by ControlException.erorrOther in the Throwable branch.
						iControlResult = bc.occupationBudget(valueMaps, (String) params.get("upstreamId"));
					} else {
						iControlResult = bc.occupationBudget(valueMaps);
					}

					ControlResultEnum conResult = iControlResult.getResult();
					if (conResult.getIndex() == ControlResultEnum.DONTCONTROL.getIndex()) {

						result = ApiResult.success(ControlResultEnum.DONTCONTROL.getNumber());
						// A non-null control code is carried in the error code field alongside the
						// success payload.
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
				log.info("BudgetOccupyApi-Exception", ex);
				result = ApiResult.ex(ex);
			} catch (Throwable ex) {
				log.info("BudgetOccupyApi-Exception", ex);
				result = ApiResult.ex(ControlException.erorrOther(ex));
			}
			return result;

		}
		// Reached only when params is null or empty; it uses the same message key as an empty data
		// list.
		return ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetOccupyApi_0", "epm-eb-formplugin", new Object[0]));
	}

}

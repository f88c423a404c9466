/*
 * Web API entry that runs an Excel-integration request by calling the ExcelApiService method whose
 * name arrives in the request. doCustomService checks the license (except when checkLicense itself
 * is called), then invoke picks the method by reflection, and the result may be GZip-compressed as
 * JSON before it is wrapped in an ApiResponseModel. Any exception becomes a failed response whose
 * back data is an error message.
 */
package kd.epm.eb.formplugin.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.ebBusiness.model.excel.ApiResponseModel;

/**
 * 与Excel集成的WebApi服务，按方法名反射调用ExcelApiService
 */
public class ExcelApi extends AbstractBillWebApiPlugin {
	private static final String METHOD_NAME = "method";
	private static final String PARAM = "param";
	public static final String ISGZIP = "isGzip";
	private static Log log = LogFactory.getLog(ExcelApi.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		ExcelApiCommon.doLog((String) params.get("method"),log);
		Object backData = null;
		ApiResult result = new ApiResult();
		ApiResponseModel response = new ApiResponseModel();
		try {
			String methodName = (String) params.get(METHOD_NAME);
			// A missing method name throws NullPointerException here, which the catch below turns
			// into an error response.
			if (!methodName.equalsIgnoreCase("checkLicense")) {
				ExcelApiService service = new ExcelApiService();
				LicenseCheckResult checkResult = service.checkLicense();
				if (!checkResult.getHasLicense()) {
					throw new KDBizException(checkResult.getMsg());
				}
			}
			backData = invoke(params);
			// Compression is skipped when the isGzip key is absent or the result is null; the
			// key's value must be a Boolean.
			if (params.containsKey(ISGZIP) && (Boolean) params.get(ISGZIP) && null != backData) {
				backData = ObjectSerialUtil.compress4GZip(
						JSON.toJSONStringWithDateFormat(backData, "yyyy-MM-dd HH:mm:ss", new SerializerFeature[0]));// 使用GZip算法压缩
			}
			ExcelApiCommon.doLog("After_"+(String) params.get("method"),log);
		} catch (Exception e) {
			response.setSuccess(false);
			backData = "errorMessage:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20);
		}
		response.setBackData(backData);
		result.setData(response);
		return result;
	}

	private Object invoke(Map<String, Object> params) throws Exception {
		String methodName = (String) params.get(METHOD_NAME);
		Object param = params.get(PARAM);
		try {
			Class<?> clazz = Class.forName("kd.epm.eb.formplugin.excel.ExcelApiService");
			Object ob = clazz.newInstance();
			Method[] methods = clazz.getMethods();
			for (Method m : methods) {
				if (m.getName().equals(methodName)) {
					// Argument count derived from param: a List of 3 gives 3, an Object[] its
					// length, any other non-null value 1, and null 0.
					int paramCount = 0;
					int count = m.getParameterCount();
					if (param instanceof List) {
						paramCount = ((List<?>) param).size();
					} else if (param instanceof Object[]) {
						paramCount = ((Object[]) param).length;
					} else if (param != null) {
						paramCount = 1;
					}
					// The first method in getMethods order that has a matching name and a matching
					// count, or a single parameter whose type accepts param, is invoked.
					if (count == paramCount || count == 1 && m.getParameterTypes()[0].isInstance(param)) {
						if (count == 0) {
							return m.invoke(ob);
						} else {
							return m.invoke(ob, param);
						}
					}
				}
			}
			// No method with a matching name and arguments yields a null result, not an error.
			return null;
		} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | InstantiationException e) {
			// Rethrown unchanged so doCustomService reports it.
			throw e;
		}
	}
}

/*
 * Runs the budget close operation for a web API call. The "data" parameter may arrive either as a
 * list of maps or as a JSON array string, and either form becomes the list passed to
 * BgControlCallerImpl.closeBudget. A null or empty params map, or data that yields no entries,
 * returns a fail result with a localized message. The outcome of the call is reported as
 * ReturnAndCloseEnum's SUCCESS alias, or as a fail result carrying the FAIL alias followed by the
 * exception message.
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

public class BudgetCloseApi implements IBillWebApiPlugin {


    private static final Log log = LogFactory.getLog(BudgetCloseApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        if (params == null || params.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetCloseApi_0", "epm-eb-formplugin", new Object[0]));

        }

        ApiResult result =null ;

        try {
            List<Map<String, Object>> valueMaps = null;
            Object obj =params.get("data");
            // Both null checks test the same thing; a missing "data" leaves valueMaps null and
            // falls into the empty-value failure.
            if(null!=obj && !Objects.isNull(obj)) {
                if (obj instanceof List) {
                    valueMaps = (List<Map<String, Object>>) obj;
                }else{
                    // A value that is neither a List nor a String throws ClassCastException here,
                    // and the Throwable branch handles it.
                    String param = (String) obj;
                    if(param != null && !StringUtils.isBlank(param)){
                        valueMaps =(List<Map<String, Object>>) JSON.parse(param);
                    }
                }
            }
            if (valueMaps == null || valueMaps.isEmpty()) {
                result = ApiResult.fail(ResManager.loadKDString("字段值为空", "BudgetCloseApi_1", "epm-eb-formplugin", new Object[0]));
            } else {

                BgControlCallerImpl bc =new BgControlCallerImpl();
                try{
                    bc.closeBudget(valueMaps);
                    result = ApiResult.success(ReturnAndCloseEnum.SUCCESS.getAlis());
                }catch(Exception ex){
                    // Every Exception from closeBudget ends here, so the outer handlers only see
                    // failures from the input handling or from creating the caller, and throwables
                    // that are not Exceptions.
                    result = ApiResult.fail(ReturnAndCloseEnum.FAIL.getAlis()+ex.getMessage());
                }

            }

        } catch (KDBizException ex) {
            log.info("BudgetCloseApi-Exception", ex);
            result = ApiResult.ex(ex);
        }catch (Throwable ex) {
            log.info("BudgetCloseApi-Exception", ex);
            result = ApiResult.ex(ControlException.erorrOther(ex));
        }
        return  result;

    }
}

/*
 * Runs the budget reopen operation for a web API call, with the same input handling as the close
 * API. "data" may be a list of maps or a JSON array string, and a null or empty params map or no
 * resulting entries returns a fail result. The parsed list goes to
 * BgControlCallerImpl.reopenBudget. Success is reported with ReturnAndCloseEnum's SUCCESS alias,
 * and a failure of the call as a fail result holding only the exception message.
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

public class BudgetReopenApi  implements IBillWebApiPlugin {


    private static final Log log = LogFactory.getLog(BudgetReopenApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        if (params == null || params.isEmpty()) {
            // The messages reuse the BudgetCloseApi resource keys, so reopen failures show the
            // same texts as close failures.
            return ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetCloseApi_0", "epm-eb-formplugin", new Object[0]));

        }

        ApiResult result =null ;

        try {
            List<Map<String, Object>> valueMaps = null;
            Object obj =params.get("data");
            if(null!=obj && !Objects.isNull(obj)) {
                if (obj instanceof List) {
                    valueMaps = (List<Map<String, Object>>) obj;
                }else{
                    String param = (String) obj;
                    // A blank string leaves valueMaps null and is reported as an empty field value.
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
                    bc.reopenBudget(valueMaps);
                    result = ApiResult.success(ReturnAndCloseEnum.SUCCESS.getAlis());
                }catch(Exception ex){
                    // Unlike the close API, no FAIL alias is prepended. Every Exception from
                    // reopenBudget is caught here, so the outer handlers only see input-handling
                    // failures and throwables that are not Exceptions.
                    result = ApiResult.fail(ex.getMessage());
                }

            }

        } catch (KDBizException ex) {
            log.info("BudgetReopenApi-Exception", ex);
            result = ApiResult.ex(ex);
        }catch (Throwable ex) {
            log.info("BudgetReopenApi-Exception", ex);
            result = ApiResult.ex(ControlException.erorrOther(ex));
        }
        return  result;

    }
}

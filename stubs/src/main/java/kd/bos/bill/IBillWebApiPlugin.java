// Stand-in for the host platform: a web API the host serves: doCustomService takes the request's parameters.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    default ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }
}

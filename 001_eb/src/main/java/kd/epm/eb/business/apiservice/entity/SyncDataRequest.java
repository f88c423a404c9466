/*
 * Request body for syncing budget data to a model, holding the model number and data rows of
 * string maps through plain getters and setters with no checks.
 */
package kd.epm.eb.business.apiservice.entity;

import java.util.List;
import java.util.Map;

/**
 * 同步预算数据的请求：模型编码与数据行（维度编码 -> 成员编码，以及值）
 */
public class SyncDataRequest {

    private String modelNumber;
    private List<Map<String,String>> datas;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public List<Map<String,String>> getDatas() {
        return datas;
    }

    public void setDatas(List<Map<String,String>> datas) {
        this.datas = datas;
    }
}

/*
 * Request body for syncing budget data within a business model. It holds the model number, the
 * business model number and data rows as string maps, through plain getters and setters with no
 * validation.
 */
package kd.epm.eb.business.apiservice.entity;

import java.util.List;
import java.util.Map;

/**
 * 同步预算数据的请求（按业务模型）：模型编码、业务模型编码与数据行
 */
public class SyncBgmDataRequest {

    private String modelNumber;
    private String bizModelNumber;
    /**
     * Each row maps field names to string values; the list stays null until it is set.
     */
    private List<Map<String,String>> datas;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public List<Map<String,String>> getDatas() {
        return datas;
    }

    public void setDatas(List<Map<String,String>> datas) {
        this.datas = datas;
    }
}

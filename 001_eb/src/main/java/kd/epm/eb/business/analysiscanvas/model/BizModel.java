/*
 * Model for a metric card, holding a list of metric entries.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 指标卡模型
 */
public class BizModel extends BaseModel {

    private List<BizValue> bizConfig;

    public List<BizValue> getBizConfig() {
        return bizConfig;
    }

    public void setBizConfig(List<BizValue> bizConfig) {
        this.bizConfig = bizConfig;
    }
}

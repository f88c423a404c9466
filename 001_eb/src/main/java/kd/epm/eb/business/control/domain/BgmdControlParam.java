/*
 * Carries a model id, a business model id and a list of control dimension ids as a serializable
 * parameter for data-save control. The getters and setters read and replace the fields without
 * checks, and the setter keeps the list reference it is given.
 */
package kd.epm.eb.business.control.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 数据保存控制　参数对象
 */
public class BgmdControlParam implements Serializable {

    private static final long serialVersionUID = -1764545944711873052L;
    long modelId;

    long businessmodelid;

    List<Long> controlDimension;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBusinessmodelid() {
        return businessmodelid;
    }

    public void setBusinessmodelid(long businessmodelid) {
        this.businessmodelid = businessmodelid;
    }

    public List<Long> getControlDimension() {
        return controlDimension;
    }

    public void setControlDimension(List<Long> controlDimension) {
        this.controlDimension = controlDimension;
    }
}

/*
 * Passes the two ids that identify where a rule execution case is opened, as nullable Long values
 * set and read without checks; an unset id is null, not 0.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * The model and business model a rule execution case is opened for.
 */
public class ExecuteRuleCasePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelIdLong;
    private Long businessModelIdLong;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }
}

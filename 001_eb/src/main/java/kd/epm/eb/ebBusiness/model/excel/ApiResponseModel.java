package kd.epm.eb.ebBusiness.model.excel;

import java.io.Serializable;

/**
 * What a web API of the Excel client answers: whether the call succeeded and the data it gives back (the
 * message of the error when it failed).
 */
public class ApiResponseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A response counts as successful unless setSuccess(false) is called. On failure, backData
     * holds the error message.
     */
    private boolean success = true;
    private Object backData;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getBackData() {
        return backData;
    }

    public void setBackData(Object backData) {
        this.backData = backData;
    }
}

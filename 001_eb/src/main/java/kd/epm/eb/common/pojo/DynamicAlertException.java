package kd.epm.eb.common.pojo;

/**
 * Thrown to stop an operation and show its alert to the user (KdUtils.dealCustomException opens it).
 */
public class DynamicAlertException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Final, so the alert cannot be swapped once the exception exists.
     */
    private final DynamicAlertPojo dynamicAlertPojo;

    public DynamicAlertException(DynamicAlertPojo dynamicAlertPojo) {
        // A null pojo gives a null message rather than a NullPointerException.
        super(dynamicAlertPojo == null ? null : dynamicAlertPojo.getMessageString());
        this.dynamicAlertPojo = dynamicAlertPojo;
    }

    public DynamicAlertPojo getDynamicAlertPojo() {
        return dynamicAlertPojo;
    }
}

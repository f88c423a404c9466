package kd.epm.eb.common.pojo;

/**
 * An unchecked wrapper for a failure while reading or formatting data, keeping the failure as its cause.
 */
public class KdFormatException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KdFormatException(Throwable cause) {
        // A null cause gives a null message; otherwise the cause's message is reused.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}

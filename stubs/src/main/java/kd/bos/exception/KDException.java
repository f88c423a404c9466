// Stand-in for the host platform: the platform's base runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    /** An exception with a message only (no error code of its own). */
    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(message(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String message(ErrorCode code, Object... args) {
        if (args != null && args.length > 0 && args[0] instanceof String && (code == null || code.getMessage() == null || code.getMessage().isEmpty())) {
            return (String) args[0];
        }
        String msg = code == null ? "" : code.getMessage();
        return msg == null ? "" : String.format(msg.replaceAll("%(\\d+)", "%s"), args == null ? new Object[0] : args);
    }
}

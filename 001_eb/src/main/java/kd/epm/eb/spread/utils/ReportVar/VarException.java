package kd.epm.eb.spread.utils.ReportVar;

/**
 * Thrown when a template or rule variable has no value to stand for.
 */
public class VarException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so throwing methods need not declare it.
     */
    public VarException(String message) {
        super(message);
    }
}

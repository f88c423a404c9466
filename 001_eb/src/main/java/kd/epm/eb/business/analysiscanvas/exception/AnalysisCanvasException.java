/*
 * Business exception for analysis canvas failures. Each constructor hands its arguments to
 * KDBizException: a plain message, an error code with format arguments, or a cause plus a code.
 */
package kd.epm.eb.business.analysiscanvas.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class AnalysisCanvasException extends KDBizException {
    public AnalysisCanvasException(final String message) {
        super(message);
    }

    public AnalysisCanvasException(final ErrorCode errorCode, final Object... args) {
        super(errorCode, args);
    }

    public AnalysisCanvasException(final Throwable cause, final ErrorCode errorCode, final Object... args) {
        super(cause, errorCode, args);
    }

}

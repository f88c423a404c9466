package kd.epm.eb.common.ebcommon.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Texts of exceptions for messages and logs.
 */
public class ThrowableHelper {

    private ThrowableHelper() {
    }

    /** The message of the innermost cause that has one (the exception's own class name when none has). */
    public static String getMessage(Throwable throwable) {
        String message = null;
        // A cause that is its own cause ends the walk, so such a chain does not loop forever.
        for (Throwable cause = throwable; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (cause.getMessage() != null) {
                // Each deeper non-null message replaces the earlier one, so the innermost message
                // wins.
                message = cause.getMessage();
            }
        }
        // A null throwable gives an empty string; a chain with no messages gives the outer class
        // name.
        return message != null ? message : (throwable == null ? "" : throwable.getClass().getName());
    }

    /** The stack trace of the exception as text. */
    public static String toString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter text = new StringWriter();
        // The PrintWriter writes into the StringWriter, so nothing goes to stderr.
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /** Same as {@link #toString(Throwable)}, for logs. */
    public static String printError(Throwable throwable) {
        return toString(throwable);
    }

    /**
     * The first cause's class and message followed by at most the given number of stack lines of the thread's own
     * (product) frames.
     */
    public static String generateFirstThreadCauseMessageInfo(Throwable throwable, int lines) {
        if (throwable == null) {
            return "";
        }
        Throwable first = throwable;
        // Same self-cause guard as getMessage; the result is the innermost cause.
        while (first.getCause() != null && first.getCause() != first) {
            first = first.getCause();
        }
        StringBuilder text = new StringBuilder(first.toString());
        StackTraceElement[] stack = first.getStackTrace();
        // A lines value of 0 or less gives only the class and message line.
        for (int i = 0; i < stack.length && i < lines; i++) {
            text.append("\n\tat ").append(stack[i]);
        }
        return text.toString();
    }
}

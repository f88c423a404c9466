package kd.epm.eb.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * General helpers shared by the services.
 */
public class CommonServiceHelper {

    private CommonServiceHelper() {
    }

    /**
     * The stack trace of the throwable as text, as printStackTrace would write it.
     */
    public static String getStackTraceStr(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        try (PrintWriter printWriter = new PrintWriter(writer)) {
            throwable.printStackTrace(printWriter);
        }
        return writer.toString();
    }
}

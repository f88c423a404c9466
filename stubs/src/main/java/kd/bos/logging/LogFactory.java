// Stand-in for the host platform: loggers that write to standard error.
package kd.bos.logging;

import java.io.PrintStream;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void out(String level, String msg, Throwable t) {
                PrintStream err = System.err;
                err.println("[" + level + "] " + name + ": " + msg);
                if (t != null) {
                    t.printStackTrace(err);
                }
            }

            private String format(String format, Object... args) {
                StringBuilder sb = new StringBuilder();
                int from = 0;
                int i = 0;
                int at;
                while ((at = format.indexOf("{}", from)) >= 0 && i < args.length) {
                    sb.append(format, from, at).append(args[i++]);
                    from = at + 2;
                }
                return sb.append(format.substring(from)).toString();
            }

            private Throwable last(Object... args) {
                return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
            }

            public void info(String msg) {
                out("INFO", msg, null);
            }

            public void info(String format, Object... args) {
                out("INFO", format(format, args), last(args));
            }

            public void warn(String msg) {
                out("WARN", msg, null);
            }

            public void warn(String format, Object... args) {
                out("WARN", format(format, args), last(args));
            }

            public void warn(Throwable t) {
                out("WARN", String.valueOf(t), t);
            }

            public void error(String msg) {
                out("ERROR", msg, null);
            }

            public void error(Throwable t) {
                out("ERROR", String.valueOf(t), t);
            }

            public void error(String msg, Throwable t) {
                out("ERROR", msg, t);
            }

            public void error(String format, Object... args) {
                out("ERROR", format(format, args), last(args));
            }

            // Debug output is always dropped here and isDebugEnabled is always false, while the
            // platform's logger follows its configured log level.
            public void debug(String msg) {
            }

            public void debug(String format, Object... args) {
            }

            public boolean isDebugEnabled() {
                return false;
            }

            public boolean isInfoEnabled() {
                return true;
            }
        };
    }
}

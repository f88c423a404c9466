package kd.epm.eb.common.shrek.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;

/**
 * Helpers around the host's OLAP connections and readers.
 */
public class ShrekOlapUtils {

    private static final Log log = LogFactory.getLog(ShrekOlapUtils.class);

    private ShrekOlapUtils() {
    }

    /** Closes the reader; a null reader is skipped and a failure only logged. */
    public static void close(OlapDataReader reader) {
        if (reader != null) {
            try {
                // Failures are logged, not thrown, so this can run in a finally block without
                // hiding the first exception.
                reader.Close();
            } catch (Exception ex) {
                log.error("close olap reader error:", ex);
            }
        }
    }

    /** Closes the connection (flushing what its writers hold); a null one is skipped, a failure only logged. */
    public static void close(OlapConnection connection) {
        if (connection != null) {
            try {
                // The failure is only logged; a caller that must know whether the close succeeded
                // calls Close itself.
                connection.Close();
            } catch (Exception ex) {
                log.error("close olap connection error:", ex);
            }
        }
    }

    /** Closes any other resource the same way. */
    public static void close(AutoCloseable closeable) {
        // Readers and connections go to their own overloads by static type, since they close
        // through Close, not close.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ex) {
                log.error("close olap resource error:", ex);
            }
        }
    }
}

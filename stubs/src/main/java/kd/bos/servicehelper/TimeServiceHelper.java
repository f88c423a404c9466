// Stand-in for the host platform: the server's clock (here the JVM's).
package kd.bos.servicehelper;

import java.util.Calendar;
import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }

    /** Today at midnight. */
    public static Date today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getCurrentSystemTime() {
        return now();
    }

    /** Milliseconds since the epoch. */
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }
}

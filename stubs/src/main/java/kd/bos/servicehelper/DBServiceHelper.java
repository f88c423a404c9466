// Stand-in for the host platform: ids for new rows, from the JVM's one id counter.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    /** Ids for rows of the given table (the counter is global, so the table does not change them). */
    public static long[] genLongIds(String tableName, int count) {
        return ID.genLongIds(count);
    }

    public static String genStringId() {
        return ID.genStringId();
    }
}

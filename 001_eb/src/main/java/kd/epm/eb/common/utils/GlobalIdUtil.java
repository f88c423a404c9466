package kd.epm.eb.common.utils;

import kd.bos.id.ID;

/**
 * Ids that are unique across the whole system, taken from the host's id generator.
 */
public class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    /**
     * Takes all count ids from the generator in one call, instead of count separate calls.
     */
    public static long[] genGlobalLongIds(int count) {
        return ID.genLongIds(count);
    }

    public static String genStringId() {
        return ID.genStringId();
    }
}

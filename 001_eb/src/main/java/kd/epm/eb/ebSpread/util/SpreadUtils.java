package kd.epm.eb.ebSpread.util;

/**
 * Spread library settings. The workbooks are written with Apache POI, which takes no licence key,
 * so this only records whether the caller asked for the licensed mode.
 */
public class SpreadUtils {

    /**
     * Volatile, so a value set on one thread is seen on the others.
     */
    private static volatile boolean licenseKeySet;

    private SpreadUtils() {
    }

    public static void SetLicenseKey(boolean set) {
        licenseKeySet = set;
    }
}

package kd.epm.eb.common.datalock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockPeriodPolymer;

/**
 * The model's old-style data locks (eb_datalock): each holds its locked periods as a bit string in
 * periodbinary, a marker bit and then one bit per period member of the model, in the order of
 * {@code DataLockUtils.getPeriods}.
 */
public class DataLockService {

    private static final String DATA_LOCK = "eb_datalock";

    private static final DataLockService INSTANCE = new DataLockService();

    private DataLockService() {
    }

    public static DataLockService getInstance() {
        return INSTANCE;
    }

    /**
     * Rewrites the model's locks after its period members changed from periods to newPeriods (both in
     * lock bit order): a period kept keeps its bit, and a period added (a quarter, a half year) is
     * locked when all of its periods below are.
     */
    public void updatePeriods(Long modelId, List<String> periods, List<String> newPeriods) {
        // Equal lists leave the lock bits as they are, so nothing is loaded or saved.
        if (periods == null || newPeriods == null || periods.equals(newPeriods)) {
            return;
        }
        // Keyed by period key, because getPeriodChildren answers in keys and the new member
        // numbers must be looked up from them.
        Map<String, String> newNumbers = new HashMap<>(newPeriods.size() * 2);
        for (String number : newPeriods) {
            newNumbers.put(periodKey(number), number);
        }
        Set<String> oldNumbers = new HashSet<>(periods);
        DynamicObject[] locks = BusinessDataServiceHelper.load(DATA_LOCK, "id,periodbinary",
                new QFilter[]{new QFilter("model", "=", modelId)});
        for (DynamicObject lock : locks) {
            // toBinaryString drops leading zeros, so the leading marker 1 keeps positions fixed:
            // character 0 is the marker and character i+1 is periods[i]. Example: periods
            // [M1,M2,M3] with value 13 give "1101", so M1 and M3 are locked.
            String bits = Integer.toBinaryString(lock.getInt("periodbinary"));
            Set<String> locked = new HashSet<>(16);
            // When the bit string is shorter than the list, the periods past its end count as
            // unlocked.
            for (int i = 0; i < periods.size() && i + 1 < bits.length(); i++) {
                if (bits.charAt(i + 1) == '1') {
                    locked.add(periods.get(i));
                }
            }
            StringBuilder newBits = new StringBuilder("1");
            for (String number : newPeriods) {
                newBits.append(isLocked(number, locked, oldNumbers, newNumbers) ? '1' : '0');
            }
            // The bits must fit an int, that is the marker plus at most 30 periods; otherwise
            // parseInt throws.
            lock.set("periodbinary", Integer.parseInt(newBits.toString(), 2));
        }
        if (locks.length > 0) {
            SaveServiceHelper.save(locks);
        }
    }

    private static boolean isLocked(String number, Set<String> locked, Set<String> oldNumbers, Map<String, String> newNumbers) {
        // A period that already existed keeps its old bit, even if it has children.
        if (oldNumbers.contains(number)) {
            return locked.contains(number);
        }
        String[] children = BgmdDataLockPeriodPolymer.getPeriodChildren(periodKey(number));
        boolean any = false;
        if (children != null) {
            for (String child : children) {
                String childNumber = newNumbers.get(child);
                if (childNumber != null) {
                    if (!isLocked(childNumber, locked, oldNumbers, newNumbers)) {
                        return false;
                    }
                    any = true;
                }
            }
        }
        // A new period is locked only when at least one of its children exists among the new
        // periods and every such child is locked, checked recursively. With no child found, it is
        // unlocked.
        return any;
    }

    /**
     * The period key of a period member: its number in lower case, after the prefix ("M_Q1" gives "q1").
     */
    private static String periodKey(String number) {
        String key = number.toLowerCase();
        // Without '_', the whole number in lower case is the key.
        return key.substring(key.lastIndexOf('_') + 1);
    }
}

package kd.epm.eb.common.bgmddatalock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The 19 periods of a year that a data lock covers (year total, halves, quarters and months, by
 * their lower-case period key), in the order of the lock's bit string (each parent before its
 * children: yeartotal, hf1, q1, m01, m02, m03, q2, ...), and which periods make up each aggregate.
 */
public class BgmdDataLockPeriodPolymer {

    private static final Map<String, String[]> CHILDREN = new LinkedHashMap<>(8);
    private static final List<String> ORDER;

    static {
        CHILDREN.put("yeartotal", new String[]{"hf1", "hf2"});
        CHILDREN.put("hf1", new String[]{"q1", "q2"});
        CHILDREN.put("hf2", new String[]{"q3", "q4"});
        CHILDREN.put("q1", new String[]{"m01", "m02", "m03"});
        CHILDREN.put("q2", new String[]{"m04", "m05", "m06"});
        CHILDREN.put("q3", new String[]{"m07", "m08", "m09"});
        CHILDREN.put("q4", new String[]{"m10", "m11", "m12"});
        // Depth-first walk from yeartotal gives 1 + 2 + 4 + 12 = 19 positions, each parent before
        // its children: yeartotal 0, hf1 1, q1 2, m01 3, m03 5, q2 6, hf2 10, q4 15, m12 18.
        List<String> order = new ArrayList<>(19);
        addInOrder("yeartotal", order);
        ORDER = Collections.unmodifiableList(order);
    }

    private BgmdDataLockPeriodPolymer() {
    }

    private static void addInOrder(String period, List<String> order) {
        order.add(period);
        String[] children = CHILDREN.get(period);
        if (children != null) {
            for (String child : children) {
                addInOrder(child, order);
            }
        }
    }

    /**
     * The period at this position of the lock's bit string (0 to 18), or null.
     */
    public static String getPeriodNumber(int index) {
        // Out of range gives null, and callers stop their scan over all positions there.
        return index >= 0 && index < ORDER.size() ? ORDER.get(index) : null;
    }

    /**
     * The direct children of an aggregate period (e.g. q1 gives m01, m02, m03); null for a month or
     * an unknown key.
     */
    public static String[] getPeriodChildren(String period) {
        // Keys are lower-case, so "Q1" also finds q1; the copy keeps callers from changing the
        // shared table.
        String[] children = period == null ? null : CHILDREN.get(period.toLowerCase());
        return children == null ? null : Arrays.copyOf(children, children.length);
    }
}

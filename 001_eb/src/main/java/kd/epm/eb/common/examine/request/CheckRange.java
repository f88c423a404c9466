/*
 * A numbered check range, built through its constructor and read through getters, with toLogString
 * producing a short summary for logs.
 */
package kd.epm.eb.common.examine.request;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 一个检查范围：序号、各维度所用的视图（可为空）及各维度参与检查的成员编码。
 */
public class CheckRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private int seq;
    private Map<String, Long> dimensionViews;
    private Map<String, Set<String>> checkRange;

    /**
     * Leaves seq at 0 and both maps null, so toLogString then returns just seq:0.
     */
    public CheckRange() {
    }

    public CheckRange(int seq, Map<String, Long> dimensionViews, Map<String, Set<String>> checkRange) {
        this.seq = seq;
        this.dimensionViews = dimensionViews;
        this.checkRange = checkRange;
    }

    public int getSeq() {
        return seq;
    }

    public Map<String, Long> getDimensionViews() {
        return dimensionViews;
    }

    public Map<String, Set<String>> getCheckRange() {
        return checkRange;
    }

    /**
     * 日志用的概要：序号及各维度的成员数（成员不多于 5 个时列出成员），如 seq:1,Entity:[E1],Account:120。
     */
    public String toLogString() {
        StringBuilder sb = new StringBuilder("seq:").append(seq);
        if (checkRange != null) {
            // Copying into a TreeMap sorts dimensions by key, so the text is stable for any input
            // map. For seq 1 with Entity {E1} and 120 Account members the result is
            // seq:1,Account:120,Entity:[E1]. A null dimension key makes this copy throw
            // NullPointerException.
            for (Map.Entry<String, Set<String>> entry : new TreeMap<>(checkRange).entrySet()) {
                Set<String> members = entry.getValue();
                sb.append(',').append(entry.getKey()).append(':');
                // A null member set prints 0, while an empty set falls into the next branch and
                // prints [].
                if (members == null) {
                    sb.append(0);
                } else if (members.size() <= 5) {
                    sb.append(members);
                } else {
                    sb.append(members.size());
                }
            }
        }
        return sb.toString();
    }
}

package kd.epm.eb.common.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing statistics of one run for the log: free messages and a line of steps, each step lasting
 * from its creation to the next step's (the last one to the time the stats are written).
 */
public class Stats {

    private final String name;
    /**
     * Taken at construction; the total cost printed by toString runs from here.
     */
    private final long start = System.currentTimeMillis();
    private final List<String> messages = new ArrayList<>(4);
    private final List<StatItem> items = new ArrayList<>(8);

    public Stats(String name) {
        this.name = name;
    }

    public void appendMessage(String message) {
        messages.add(message);
    }

    /** Starts the next step, ending the one before. */
    public StatItem createLinearStatItem(String itemName) {
        long now = System.currentTimeMillis();
        if (!items.isEmpty()) {
            // The previous step ends at the same instant the new one starts, so there are no gaps
            // and the step costs add up to the time since the first step.
            items.get(items.size() - 1).end(now);
        }
        StatItem item = new StatItem(itemName, now);
        items.add(item);
        return item;
    }

    public String toString(String tag) {
        long now = System.currentTimeMillis();
        // A null tag prints as nothing. The tag goes directly before the name, with no separator.
        StringBuilder text = new StringBuilder(tag == null ? "" : tag).append(name)
                .append(" cost ").append(now - start).append("ms");
        for (String message : messages) {
            text.append("; ").append(message);
        }
        for (StatItem item : items) {
            // A step not yet ended (the last one) is costed to the same now as the total, so all
            // figures are taken at one instant.
            text.append("; ").append(item.name).append(' ').append(item.cost(now)).append("ms");
            if (item.detail.length() > 0) {
                text.append(" (").append(item.detail).append(')');
            }
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return toString("");
    }

    /** A step of the run, with notes. */
    public static class StatItem {
        private final String name;
        private final long start;
        private long end = -1L;
        private final StringBuilder detail = new StringBuilder();

        StatItem(String name, long start) {
            this.name = name;
            this.start = start;
        }

        void end(long time) {
            // Only the first end counts; a later call cannot stretch a finished step.
            if (end < 0) {
                end = time;
            }
        }

        long cost(long now) {
            return (end < 0 ? now : end) - start;
        }

        public StatItem append(Object note) {
            // Notes are joined with ", " and added through their string form, a null note as
            // "null".
            if (detail.length() > 0) {
                detail.append(", ");
            }
            detail.append(note);
            return this;
        }
    }
}

// Stand-in for the host platform: rows of an entry moved: their old indexes and the steps each moved.
package kd.bos.entity.datamodel.events;

import java.util.List;

import kd.bos.entity.property.EntryProp;

public class AfterMoveEntryEventArgs {
    private final EntryProp entryProp;
    private final int[] rowIndexs;
    private final List<Integer> steps;

    public AfterMoveEntryEventArgs(EntryProp entryProp, int[] rowIndexs, List<Integer> steps) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
        this.steps = steps;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    /** How far each moved row went (negative up, positive down), in the order of getRowIndexs. */
    public List<Integer> getSteps() {
        return steps;
    }
}

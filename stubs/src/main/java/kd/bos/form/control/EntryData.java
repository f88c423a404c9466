// Stand-in for the host platform: the rows an entry grid shows on its current page: their range and the rows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final int startIndex;
    private final int endIndex;
    private final DynamicObject[] dataEntitys;

    public EntryData(int startIndex, int endIndex, DynamicObject[] dataEntitys) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.dataEntitys = dataEntitys == null ? new DynamicObject[0] : dataEntitys;
    }

    /** The index of the page's first row in the entry. */
    public int getStartIndex() {
        return startIndex;
    }

    /** The index after the page's last row. */
    public int getEndIndex() {
        return endIndex;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys.clone();
    }
}

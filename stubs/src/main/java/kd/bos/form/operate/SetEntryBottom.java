// Stand-in for the host platform: moves the selected rows of an entry to its bottom.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class SetEntryBottom extends EntryOperate {
    public SetEntryBottom() {
        super("setentrybottom");
    }

    public SetEntryBottom(String entryKey, IFormView view) {
        super("setentrybottom", entryKey, view);
    }
}

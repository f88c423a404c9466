// Stand-in for the host platform: moves the selected rows of an entry one row up.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class MoveEntryUp extends EntryOperate {
    public MoveEntryUp() {
        super("moveentryup");
    }

    public MoveEntryUp(String entryKey, IFormView view) {
        super("moveentryup", entryKey, view);
    }
}

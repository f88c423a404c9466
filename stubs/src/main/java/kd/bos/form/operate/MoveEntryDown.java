// Stand-in for the host platform: moves the selected rows of an entry one row down.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class MoveEntryDown extends EntryOperate {
    public MoveEntryDown() {
        super("moveentrydown");
    }

    public MoveEntryDown(String entryKey, IFormView view) {
        super("moveentrydown", entryKey, view);
    }
}

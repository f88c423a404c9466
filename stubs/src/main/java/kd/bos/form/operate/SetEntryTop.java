// Stand-in for the host platform: moves the selected rows of an entry to its top.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class SetEntryTop extends EntryOperate {
    public SetEntryTop() {
        super("setentrytop");
    }

    public SetEntryTop(String entryKey, IFormView view) {
        super("setentrytop", entryKey, view);
    }
}
